/*
 * Stand-in for the host program's API (com.fendanex.sfi): named frames, datasets held in memory
 * beside the dataset of Data, which is itself a frame. Variables and observations are 1-based;
 * variable types are 1 byte, 2 int, 3 long, 4 float, 5 double, 100 str, 101 strL. A frame
 * lives until it is dropped.
 */
package com.fendanex.sfi;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Frame
{
    static final Map<String, Frame> frames = new TreeMap<>();

    final String name;
    final List<Var> vars = new ArrayList<>();
    final Map<String, TreeMap<Integer, String>> valueLabels = new TreeMap<>();
    long nobs = 0;

    static final class Var
    {
        String name;
        int type;
        int width;
        String label = "";
        String format;
        String valueLabel;
        double[] num;
        Object[] str;   // String, or byte[] for a binary strL

        boolean isStr()
        {
            return type >= 100;
        }
    }

    Frame(String name)
    {
        this.name = name;
    }

    /** Creates an empty frame; fails when the name is invalid or taken. */
    public static Frame create(String name) throws FrameException
    {
        if (!SFIToolkit.isValidName(name)) throw new FrameException(name + " invalid frame name");
        synchronized (frames) {
            if (frames.containsKey(name)) throw new FrameException("frame " + name + " already exists");
            Frame f = new Frame(name);
            frames.put(name, f);
            return f;
        }
    }

    static Frame find(String name)
    {
        synchronized (frames) {
            return frames.get(name);
        }
    }

    public void drop()
    {
        synchronized (frames) {
            frames.remove(name);
        }
    }

    public int addVarDouble(String name)
    {
        return addVar(name, 5, 0);
    }

    public int addVarInt(String name)
    {
        return addVar(name, 2, 0);
    }

    public int addVarLong(String name)
    {
        return addVar(name, 3, 0);
    }

    public int addVarStr(String name, int width)
    {
        return addVar(name, 100, Math.max(width, 1));
    }

    /** Appends a variable, all missing; 110 when the name exists, 198 when it is invalid. */
    synchronized int addVar(String name, int type, int width)
    {
        if (!SFIToolkit.isValidVariableName(name)) return 198;
        if (getVarIndex(name) > 0) return 110;
        Var v = new Var();
        v.name = name;
        v.type = type;
        v.width = width;
        v.format = type == 100 ? "%" + width + "s" : type == 101 ? "%9s" : "%9.0g";
        int n = capacity();
        if (v.isStr()) {
            v.str = new Object[n];
            Arrays.fill(v.str, "");
        } else {
            v.num = new double[n];
            Arrays.fill(v.num, Missing.getValue());
        }
        vars.add(v);
        return 0;
    }

    synchronized void dropVar(int var)
    {
        if (var(var) == null) return;
        vars.remove(var - 1);
        if (vars.isEmpty()) nobs = 0;
    }

    public synchronized int setVarLabel(int var, String label)
    {
        Var v = var(var);
        if (v == null) return 111;
        v.label = label == null ? "" : label;
        return 0;
    }

    /** Raises the number of observations; new ones are missing. It never drops observations. */
    public synchronized int setObsTotal(long obs)
    {
        if (obs < 0 || obs > Integer.MAX_VALUE - 8) return 198;
        int old = capacity();
        if (obs > old) {
            int n = (int) Math.min(Integer.MAX_VALUE - 8, Math.max(obs, 2L * old));
            for (Var v : vars) {
                if (v.isStr()) {
                    v.str = Arrays.copyOf(v.str, n);
                    Arrays.fill(v.str, old, n, "");
                } else {
                    v.num = Arrays.copyOf(v.num, n);
                    Arrays.fill(v.num, old, n, Missing.getValue());
                }
            }
        }
        nobs = Math.max(nobs, obs);
        return 0;
    }

    public synchronized long getObsTotal()
    {
        return nobs;
    }

    public synchronized int getVarIndex(String name)
    {
        for (int i = 0; i < vars.size(); i++) {
            if (vars.get(i).name.equals(name)) return i + 1;
        }
        return 0;
    }

    /** Stores a number, promoting the storage type so that the value fits. */
    public synchronized int storeNum(int var, long obs, double value)
    {
        Var v = var(var);
        if (v == null || !inRange(obs)) return 198;
        if (v.isStr()) return 109;
        if (!Missing.isMissing(value)) v.type = Math.max(v.type, Data.getBestType(value));
        v.num[(int) obs - 1] = value;
        return 0;
    }

    /** Stores a number as it is, without promoting. */
    synchronized int storeNumFast(int var, long obs, double value)
    {
        Var v = var(var);
        if (v == null || !inRange(obs)) return 198;
        if (v.isStr()) return 109;
        v.num[(int) obs - 1] = value;
        return 0;
    }

    /** Stores a string, widening a str variable (to a strL beyond the widest str). */
    public synchronized int storeStr(int var, long obs, String value)
    {
        Var v = var(var);
        if (v == null || !inRange(obs)) return 198;
        if (!v.isStr()) return 109;
        if (value == null) value = "";
        int w = value.getBytes(StandardCharsets.UTF_8).length;
        if (v.type == 100 && w > v.width) {
            if (w > Data.getMaxStrLength()) {
                v.type = 101;
                v.format = "%9s";
            } else {
                v.width = w;
                v.format = "%" + w + "s";
            }
        }
        v.str[(int) obs - 1] = value;
        return 0;
    }

    /** Stores a string as it is, without widening. */
    synchronized int storeStrfFast(int var, long obs, String value)
    {
        Var v = var(var);
        if (v == null || !inRange(obs)) return 198;
        if (!v.isStr()) return 109;
        v.str[(int) obs - 1] = value == null ? "" : value;
        return 0;
    }

    /** The number at a cell; missing for a string variable or a cell out of range. */
    public synchronized double getNum(int var, long obs)
    {
        Var v = var(var);
        if (v == null || v.isStr() || !inRange(obs)) return Missing.getValue();
        return v.num[(int) obs - 1];
    }

    /** The string at a cell; "" for a numeric variable or a cell out of range. */
    public synchronized String getStr(int var, long obs)
    {
        Var v = var(var);
        if (v == null || !v.isStr() || !inRange(obs)) return "";
        Object s = v.str[(int) obs - 1];
        return s instanceof byte[] ? new String((byte[]) s, StandardCharsets.UTF_8) : (String) s;
    }

    /** The variable at a 1-based index, or null. */
    synchronized Var var(int var)
    {
        return var >= 1 && var <= vars.size() ? vars.get(var - 1) : null;
    }

    /** Empties the frame. */
    synchronized void clear()
    {
        vars.clear();
        valueLabels.clear();
        nobs = 0;
    }

    private boolean inRange(long obs)
    {
        return obs >= 1 && obs <= nobs;
    }

    private int capacity()
    {
        if (vars.isEmpty()) return (int) nobs;
        Var v = vars.get(0);
        return v.isStr() ? v.str.length : v.num.length;
    }
}
