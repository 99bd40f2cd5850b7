/*
 * Upper-cases the first character only; null and empty strings return unchanged.
 */
package com.calvetec.fieldnotesv3.util;

public class TextHelper {
    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }
}
