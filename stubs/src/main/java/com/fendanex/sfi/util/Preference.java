/*
 * Stand-in for the host program's API (com.fendanex.sfi.util): saved preferences, kept as
 * "section.key" entries in ~/.fendanex/prefs.properties.
 */
package com.fendanex.sfi.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class Preference
{
    private static File file()
    {
        return new File(new File(System.getProperty("user.home"), ".fendanex"), "prefs.properties");
    }

    private static Properties load() throws IOException
    {
        Properties p = new Properties();
        if (file().isFile()) {
            try (InputStream in = new FileInputStream(file())) {
                p.load(in);
            }
        }
        return p;
    }

    /** The saved value, or dflt when there is none. */
    public static synchronized String getSavedPref(String section, String key, String dflt)
    {
        try {
            return load().getProperty(section + "." + key, dflt);
        } catch (IOException e) {
            return dflt;
        }
    }

    /** Saves the value; false when the file cannot be written. */
    public static synchronized boolean setSavedPref(String section, String key, String value)
    {
        try {
            Properties p = load();
            p.setProperty(section + "." + key, value);
            file().getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file())) {
                p.store(out, null);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
