/*
 * Stand-in for the host program's API (com.fendanex.sfi): local and global macros. Locals are
 * those of the running script; globals are kept per result class (see Stores). An unset or
 * empty macro reads as null.
 */
package com.fendanex.sfi;

import java.util.Map;
import java.util.TreeMap;

public class Macro
{
    static final Map<String, String> locals = new TreeMap<>();
    static final Stores<String> globals = new Stores<>();

    static {
        globals.of('c').put("java_home", System.getProperty("java.home"));
        globals.of('c').put("debug", "off");
        globals.of('c').put("linesize", "80");
    }

    public static synchronized String getLocal(String name)
    {
        return emptyToNull(locals.get(name));
    }

    public static String getLocalSafe(String name)
    {
        String s = getLocal(name);
        return s == null ? "" : s;
    }

    /** Sets a local; null or "" clears it. */
    public static synchronized int setLocal(String name, String value)
    {
        return put(locals, name, value);
    }

    /** A plain global, or "r(x)", "e(x)", "s(x)", "c(x)". */
    public static synchronized String getGlobal(String name)
    {
        return emptyToNull(globals.of(name).get(Stores.keyOf(name)));
    }

    public static String getGlobalSafe(String name)
    {
        String s = getGlobal(name);
        return s == null ? "" : s;
    }

    public static synchronized String getGlobalSafe(String name, int type)
    {
        String s = emptyToNull(globals.of(Stores.classOf(type)).get(name));
        return s == null ? "" : s;
    }

    /** Sets a global named with its class, e.g. "e(x)"; null or "" clears it. */
    public static synchronized int setGlobal(String name, String value)
    {
        return put(globals.of(name), Stores.keyOf(name), value);
    }

    /** Sets x in the class of the type code (1 plain, 2 r(), 3, 4 e(), 5 c(), 6 s()). */
    public static synchronized int setGlobal(String name, String value, int type)
    {
        return put(globals.of(Stores.classOf(type)), name, value);
    }

    public static int setGlobal(String name, String value, int type, int flag)
    {
        return setGlobal(name, value, type);
    }

    private static int put(Map<String, String> store, String name, String value)
    {
        if (name == null || name.isEmpty()) return 198;
        if (value == null || value.isEmpty()) store.remove(name);
        else store.put(name, value);
        return 0;
    }

    private static String emptyToNull(String s)
    {
        return s == null || s.isEmpty() ? null : s;
    }
}
