package com.calvetec.fieldnotesv3.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows a bitmap as its background and sizes its height from its width.
 */
public class HeadingImage extends View {

    private final Drawable logo = null;

    public HeadingImage(Context ctx) {
        super(ctx);
    }

    public HeadingImage(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public HeadingImage(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
    }

    /**
     * Set the background image
     */
    public void setImage(Bitmap bitmap) {
        setBackgroundDrawable(new BitmapDrawable(bitmap));
    }

    /**
     * Clear any resources uses by this view
     */
    public void release() {
        // Drops the background so this view no longer references the bitmap.
        setBackgroundDrawable(null);
    }

    /**
     * Height comes only from the width spec; the height spec is ignored.
     */
    @Override
    /**
     * Constrain the dimensions of the view such that it matches the aspect ratio of the logo
     */
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (logo != null) {
            int twidth = MeasureSpec.getSize(widthSpec);
            int theight = twidth * logo.getIntrinsicHeight() / logo.getIntrinsicWidth();

            setMeasuredDimension(twidth, theight);
        } else {

            int twidth = MeasureSpec.getSize(widthSpec);
            // A 4:3 ratio, so a width of 800 gives a height of 600.
            int height = (int) (((double) twidth) * (3.0 / 4.0));  // 4 : 3 image is default
            setMeasuredDimension(twidth, height);
        }
    }
}
