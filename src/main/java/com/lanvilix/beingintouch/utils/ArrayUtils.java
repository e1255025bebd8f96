package com.lanvilix.beingintouch.utils;

public abstract class ArrayUtils {

    /**
     * An empty array returns false, not true. A null array throws.
     */
    public static boolean allZero(int[] textArray) {
        boolean allZero = false;

        if (textArray.length >= 1) {
            allZero = true;
            for (int point : textArray)
                if (point != 0) {
                    allZero = false;
                    break;
                }
        }
        return allZero;
    }
}
