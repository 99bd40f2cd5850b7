package com.calvetec.fieldnotesv3.util;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

public class TileHelper {
    /**
     * The view's background must be a shape; it is mutated so that other views sharing the
     * drawable keep their own border.
     */
    public static void setTileBackgroundStroke(View view, int width, int color) {
        GradientDrawable background = (GradientDrawable) view.getBackground().mutate();
        background.setStroke(width, color);
    }
}
