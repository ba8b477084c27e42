/*
 * Stand-in for the host program's API (com.fendanex.sfi): missing values. The system missing
 * value "." is 2^1023; the extended missing values ".a" to ".z" lie above it.
 */
package com.fendanex.sfi;

public class Missing
{
    private static final double MISSING = Math.scalb(1.0, 1023);

    /** The system missing value ".". */
    public static double getValue()
    {
        return MISSING;
    }

    /** True for ".", ".a" to ".z" and NaN. */
    public static boolean isMissing(double value)
    {
        return value >= MISSING || Double.isNaN(value);
    }

    /** True for the literals ".", ".a", ..., ".z". */
    public static boolean parseIsMissing(String s)
    {
        return s != null && s.matches("\\.[a-z]?");
    }

    /** The value of a missing literal; parseIsMissing(s) must hold. */
    static double valueOf(String s)
    {
        return s.length() == 1 ? MISSING : MISSING + (s.charAt(1) - 'a' + 1) * Math.ulp(MISSING);
    }
}
