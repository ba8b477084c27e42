/*
 * Stand-in for the host program's API (com.fendanex.sfi): scalars, kept per result class like
 * the globals (see Stores). An unset scalar reads as null.
 */
package com.fendanex.sfi;

public class Scalar
{
    static final Stores<Double> scalars = new Stores<>();

    static {
        scalars.of('c').put("linesize", 80.0);
    }

    /** A plain scalar, or "r(x)", "e(x)", "s(x)", "c(x)"; null when unset. */
    public static synchronized Double getValue(String name)
    {
        return scalars.of(name).get(Stores.keyOf(name));
    }

    /** Sets a scalar named with its class, e.g. "e(x)". */
    public static synchronized int setValue(String name, double value)
    {
        scalars.of(name).put(Stores.keyOf(name), value);
        return 0;
    }

    /** Sets x in the class of the type code (1 plain, 2 r(), 3, 4 e(), 5 c(), 6 s()). */
    public static synchronized int setValue(String name, double value, int type)
    {
        scalars.of(Stores.classOf(type)).put(name, value);
        return 0;
    }

    public static int setValue(String name, double value, int type, int flag)
    {
        return setValue(name, value, type);
    }
}
