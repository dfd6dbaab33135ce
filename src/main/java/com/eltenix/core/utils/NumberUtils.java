/*
 * Rounds half up to the given decimal places; for example, 3.14159 at precision 2 gives 314.159,
 * then 314, then 3.14.
 */
package com.eltenix.core.utils;

public class NumberUtils {

    public static double round(double value, int precision) {
        if (precision < 0) throw new IllegalArgumentException();

        long powerOf10 = (long) Math.pow(10, precision);
        value *= powerOf10;
        double tmp = Math.round(value);
        return tmp / powerOf10;
    }
}
