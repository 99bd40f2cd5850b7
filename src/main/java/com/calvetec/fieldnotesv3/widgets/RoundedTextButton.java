/*
 * A text view that uses a drawable resource as its background and lets callers recolour that
 * background's pressed and normal states. init installs the resource, and
 * setBackgroundPressedColor later changes the colours inside it.
 */
package com.calvetec.fieldnotesv3.widgets;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.calvetec.fieldnotesv3.R;

public class RoundedTextButton extends AppCompatTextView {

    public RoundedTextButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public RoundedTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedTextButton(Context context) {
        super(context);
        init();
    }

    private void init() {
        setBackgroundResource(R.drawable.button_background);
    }

    public void setBackgroundPressedColor(int normalColor, int pressedColor) {
        // Set the background colours of the pressed and the default state
        StateListDrawable stateListDrawable = ((StateListDrawable) this.getBackground());
        // Each setState chooses the child that getCurrent returns next: pressed gets pressedColor,
        // and the empty state gets normalColor.
        stateListDrawable.setState(new int[]{android.R.attr.state_pressed});
        GradientDrawable gradientDrawable =
                (GradientDrawable) stateListDrawable.getCurrent();
        gradientDrawable.setColor(pressedColor);

        stateListDrawable.setState(new int[0]);
        gradientDrawable =
                (GradientDrawable) stateListDrawable.getCurrent();
        gradientDrawable.setColor(normalColor);
    }
}
