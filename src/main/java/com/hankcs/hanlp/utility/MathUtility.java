/*
 * Gives a as a percent of b, so 1 and 4 yield 25.0.
 */
package com.hankcs.hanlp.utility;

public class MathUtility
{
    public static double percentage(double a, double b)
    {
        return a / b * 100;
    }
}
