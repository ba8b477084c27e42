/*
 * Stand-in for the host program's API (com.fendanex.sfi): the dataset in memory, a frame of its
 * own (see Frame), with strL cell I/O and the varlist, if and in that the host parsed for the
 * running javacall. Variables and observations are 1-based.
 */
package com.fendanex.sfi;

import java.nio.charset.StandardCharsets;
import java.util.function.LongPredicate;

public class Data
{
    static final Frame data = new Frame("default");

    private static int[] parsedVars = new int[0];
    private static long parsedIn1 = 0;
    private static long parsedIn2 = 0;
    private static LongPredicate parsedIf = null;

    public static int addVarByte(String name)
    {
        return data.addVar(name, 1, 0);
    }

    public static int addVarInt(String name)
    {
        return data.addVar(name, 2, 0);
    }

    public static int addVarLong(String name)
    {
        return data.addVar(name, 3, 0);
    }

    public static int addVarFloat(String name)
    {
        return data.addVar(name, 4, 0);
    }

    public static int addVarDouble(String name)
    {
        return data.addVar(name, 5, 0);
    }

    public static int addVarStr(String name, int width)
    {
        return data.addVarStr(name, width);
    }

    public static int addVarStrL(String name)
    {
        return data.addVar(name, 101, 0);
    }

    public static void dropVar(int var)
    {
        data.dropVar(var);
    }

    public static int getVarCount()
    {
        synchronized (data) {
            return data.vars.size();
        }
    }

    public static long getObsTotal()
    {
        return data.getObsTotal();
    }

    /** The 1-based index of a variable, 0 when there is none. */
    public static int getVarIndex(String name)
    {
        return data.getVarIndex(name);
    }

    public static String getVarName(int var)
    {
        Frame.Var v = data.var(var);
        return v == null ? null : v.name;
    }

    public static int getType(int var)
    {
        Frame.Var v = data.var(var);
        return v == null ? 0 : v.type;
    }

    /** The smallest storage type that holds the value: 1 byte, 2 int, 3 long, 4 float, 5 double. */
    public static int getBestType(double value)
    {
        if (Missing.isMissing(value)) return 1;
        if (value == Math.rint(value)) {
            if (value >= -127 && value <= 100) return 1;
            if (value >= -32767 && value <= 32740) return 2;
            if (value >= -2147483647 && value <= 2147483620) return 3;
        }
        return (double) (float) value == value ? 4 : 5;
    }

    public static boolean isVarTypeStrL(int var)
    {
        return getType(var) == 101;
    }

    /** The width of a str variable in bytes. */
    public static int getStrVarWidth(int var)
    {
        Frame.Var v = data.var(var);
        return v == null ? 0 : v.width;
    }

    /** The widest str variable; longer text needs a strL. */
    public static int getMaxStrLength()
    {
        return 2045;
    }

    public static String getVarFormat(int var)
    {
        Frame.Var v = data.var(var);
        return v == null ? null : v.format;
    }

    public static int setVarFormat(int var, String format)
    {
        Frame.Var v = data.var(var);
        if (v == null) return 111;
        v.format = format;
        return 0;
    }

    /** The name of the value label attached to a variable; null when there is none. */
    public static String getVarValueLabel(int var)
    {
        Frame.Var v = data.var(var);
        return v == null ? null : v.valueLabel;
    }

    /** The text that a value label gives a value; null when it gives none. */
    public static String getValueLabel(String label, double value)
    {
        synchronized (data) {
            java.util.TreeMap<Integer, String> l = data.valueLabels.get(label);
            return l == null || value != Math.rint(value) || Math.abs(value) > Integer.MAX_VALUE ? null : l.get((int) value);
        }
    }

    public static int setVarLabel(int var, String label)
    {
        return data.setVarLabel(var, label);
    }

    public static int setObsTotal(long obs)
    {
        return data.setObsTotal(obs);
    }

    public static int storeNum(int var, long obs, double value)
    {
        return data.storeNum(var, obs, value);
    }

    /** Stores without promoting; safe from several threads for distinct cells. */
    public static int storeNumFast(int var, long obs, double value)
    {
        return data.storeNumFast(var, obs, value);
    }

    public static int storeStr(int var, long obs, String value)
    {
        return data.storeStr(var, obs, value);
    }

    /** Stores without widening; safe from several threads for distinct cells. */
    public static int storeStrfFast(int var, long obs, String value)
    {
        return data.storeStrfFast(var, obs, value);
    }

    public static double getNum(int var, long obs)
    {
        return data.getNum(var, obs);
    }

    public static String getStr(int var, long obs)
    {
        return data.getStr(var, obs);
    }

    /**
     * A valid variable name made from s: lower case unless retainCase, blanks dropped, other
     * characters that a name cannot hold replaced by "_", at most 32 characters.
     */
    public static String makeVarName(String s, boolean retainCase)
    {
        String name = (retainCase ? s : s.toLowerCase()).replaceAll("\\s", "").replaceAll("[^A-Za-z0-9_]", "_");
        if (name.isEmpty() || Character.isDigit(name.charAt(0))) name = "_" + name;
        return name.length() > 32 ? name.substring(0, 32) : name;
    }

    /** The value of a number or a missing literal such as ".a"; null for other text. */
    public static Double getRealOfString(String s)
    {
        if (s == null) return null;
        s = s.trim();
        if (Missing.parseIsMissing(s)) return Missing.valueOf(s);
        if (!s.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")) return null;
        return Double.valueOf(s);
    }

    /** The number of variables in the parsed varlist. */
    public static int getParsedVarCount()
    {
        return parsedVars.length;
    }

    /** The dataset index of the i-th (1-based) variable of the parsed varlist. */
    public static int mapParsedVarIndex(int i)
    {
        return i >= 1 && i <= parsedVars.length ? parsedVars[i - 1] : 0;
    }

    /** The first observation of the parsed in range; 0 when nothing was parsed. */
    public static long getObsParsedIn1()
    {
        return parsedIn1;
    }

    public static long getObsParsedIn2()
    {
        return parsedIn2;
    }

    public static boolean isParsedIfTrue(long obs)
    {
        return parsedIf == null || parsedIf.test(obs);
    }

    /**
     * Sets what the host parsed for the next javacall: the varlist as dataset indices, the in
     * range (0, 0 when nothing was parsed) and the if condition (null when there is none).
     */
    public static void setParsed(int[] vars, long in1, long in2, LongPredicate ifTrue)
    {
        parsedVars = vars;
        parsedIn1 = in1;
        parsedIn2 = in2;
        parsedIf = ifTrue;
    }

    /** Starts writing a strL cell of the given size in bytes. */
    public static int allocateStrL(StrLConnector c, long size, boolean binary)
    {
        if (getType(c.var) != 101) return 109;
        if (size < 0 || size > Integer.MAX_VALUE - 8) return 198;
        c.buffer = new byte[(int) size];
        c.binary = binary;
        c.position = 0;
        return store(c);
    }

    public static int writeBytes(StrLConnector c, byte[] bytes)
    {
        return writeBytes(c, bytes, 0, bytes.length);
    }

    public static int writeBytes(StrLConnector c, byte[] bytes, int off, int len)
    {
        if (c.buffer == null || c.position + len > c.buffer.length) return 198;
        System.arraycopy(bytes, off, c.buffer, c.position, len);
        c.position += len;
        return store(c);
    }

    /** Reads the next bytes of a strL cell; -1 at the end. */
    public static int readBytes(StrLConnector c, byte[] bytes)
    {
        byte[] cell = c.bytes();
        if (c.position >= cell.length) return -1;
        int n = Math.min(bytes.length, cell.length - c.position);
        System.arraycopy(cell, c.position, bytes, 0, n);
        c.position += n;
        return n;
    }

    private static int store(StrLConnector c)
    {
        synchronized (data) {
            Frame.Var v = data.var(c.var);
            if (c.obs < 1 || c.obs > data.nobs) return 198;
            v.str[(int) c.obs - 1] = c.binary ? c.buffer : new String(c.buffer, 0, c.position, StandardCharsets.UTF_8);
            return 0;
        }
    }
}
