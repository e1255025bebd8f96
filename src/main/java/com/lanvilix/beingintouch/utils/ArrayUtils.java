/*
 * Reports whether an int array holds only zeros; an empty array gives false, and a null array
 * throws NullPointerException.
 */
package com.lanvilix.beingintouch.utils;

public abstract class ArrayUtils {

    public static boolean allZero(int[] values) {
        boolean allZero = false;

        if (values.length >= 1) {
            allZero = true;
            for (int value : values)
                if (value != 0) {
                    allZero = false;
                    break;
                }
        }
        return allZero;
    }
}
