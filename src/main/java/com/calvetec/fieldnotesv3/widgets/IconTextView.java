/*
 * A text view drawn in a font loaded from the app's assets, with helpers that set pressed and
 * normal colours for its text and background. Text colours come from a two-entry ColorStateList in
 * which the pressed entry is checked before the catch-all entry. setAllWithStateListDrawable
 * changes the colours inside an existing state-list background, while setTextColorAndBackground
 * replaces the background with a new one.
 */
package com.calvetec.fieldnotesv3.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class IconTextView extends AppCompatTextView {

    public IconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IconTextView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // The font is loaded from assets on every construction and must be present under this
        // path.
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/fontawesome.ttf");
        setTypeface(tf);
    }


    public void setAllWithStateListDrawable(int normalColor, int pressedColor) {
        ColorStateList csl;
        // Entries are matched in order and the empty state set matches anything, so it has to come
        // last; pressed gives pressedColor, and any other state gives normalColor.
        csl = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_pressed},
                        new int[0]},
                new int[]{pressedColor, normalColor}
        );
        setTextColor(csl);

        // Set the background colours of the pressed and the default state
        StateListDrawable stateListDrawable = ((StateListDrawable) this.getBackground());
        // Setting the state picks which child getCurrent returns, so each colour is written to the
        // child chosen by the state set just before it.
        stateListDrawable.setState(new int[]{android.R.attr.state_pressed});
        GradientDrawable gradientDrawable =
                (GradientDrawable) stateListDrawable.getCurrent();
        gradientDrawable.setColor(normalColor);

        stateListDrawable.setState(new int[0]);
        gradientDrawable =
                (GradientDrawable) stateListDrawable.getCurrent();
        gradientDrawable.setColor(pressedColor);
    }

    // to set text and background and reverse on press
    public void setTextColorAndBackground(int color) {
        ColorStateList csl;
        // Pressed shows white text over the given colour; not pressed shows the colour as text
        // over a transparent background.
        csl = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_pressed},
                        new int[0]},
                new int[]{Color.WHITE, color}
        );
        setTextColor(csl);

        setBackgroundPressedColor(color);
    }

    public void setBackgroundPressedColor(int color) {
        // The children here are ColorDrawables, so calling setAllWithStateListDrawable afterwards
        // would fail on its GradientDrawable cast.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(color));
        background.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));

        setBackgroundDrawable(background);
    }
}
