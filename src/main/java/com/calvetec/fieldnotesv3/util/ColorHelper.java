/*
 * Darkens a color by scaling its HSV value component to 80%, so a value of 1.0 becomes 0.8.
 */
package com.calvetec.fieldnotesv3.util;

import android.graphics.Color;

public class ColorHelper {
    public static int makeDarkerColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f; // value component
        color = Color.HSVToColor(hsv);
        return color;
    }
}
