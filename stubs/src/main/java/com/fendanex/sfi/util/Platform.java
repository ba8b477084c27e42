/*
 * Stand-in for the host program's API (com.fendanex.sfi.util): the operating system the host
 * runs on, read from the JVM's os.name and os.version.
 */
package com.fendanex.sfi.util;

public class Platform
{
    public static boolean isMac()
    {
        return System.getProperty("os.name", "").startsWith("Mac");
    }

    /** True on macOS at or above the given version, e.g. "10.12". */
    public static boolean isMac(String minVersion)
    {
        if (!isMac()) return false;
        String[] have = System.getProperty("os.version", "0").split("\\.");
        String[] want = minVersion.split("\\.");
        for (int i = 0; i < want.length; i++) {
            int h = i < have.length ? Integer.parseInt(have[i].replaceAll("\\D.*", "0")) : 0;
            int w = Integer.parseInt(want[i]);
            if (h != w) return h > w;
        }
        return true;
    }

    public static boolean isWindows()
    {
        return System.getProperty("os.name", "").startsWith("Windows");
    }
}
