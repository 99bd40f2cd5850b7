package com.calvetec.fieldnotesv3.util;

import java.lang.reflect.Array;
import java.util.Objects;

public class ArrayHelper {

    /**
     * Returns a new array containing all the elements in 'array', except for the first occurrence of 'oldElement'.
     * If this array doesn't contain 'oldElement', the original array is returned.
     * If 'oldElement' is the only element, null is returned.
     */
    public static <T> T[] removeElement(Class<T> elementClass, T[] array, T oldElement) {
        // A null array is returned as null.
        if (array != null) {
            if (!contains(array, oldElement)) {
                return array;
            }

            int oldLength = array.length;
            for (int i = 0; i < oldLength; i++) {
                // Objects.equals lets a null oldElement match a null element.
                if (Objects.equals(array[i], oldElement)) {
                    // Removing the only element yields null, not an empty array.
                    if (oldLength == 1) {
                        return null;
                    }
                    // elementClass supplies the element type, because a generic T[] can't be created
                    // directly.
                    T[] newArray = (T[]) Array.newInstance(elementClass, oldLength - 1);
                    System.arraycopy(array, 0, newArray, 0, i);
                    // Copies around index i. For example, removing b from [a, b, c] copies [a] and
                    // then [c], giving [a, c].
                    System.arraycopy(array, i + 1, newArray, i, oldLength - i - 1);
                    return newArray;
                }
            }
        }

        return array;
    }

    private static <T> boolean contains(T[] array, T valueToFind) {
        return indexOf(array, valueToFind) != -1;
    }

    public static <T> int indexOf(T[] array, T valueToFind) {
        if (array == null) return -1;
        for (int i = 0; i < array.length; i++) {
            if (Objects.equals(array[i], valueToFind)) return i;
        }
        return -1;
    }
}
