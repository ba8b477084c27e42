/*
 * Stand-in for the host program's API (com.fendanex.sfi): output, command execution, value
 * formatting, names, temporary files and paths. Output goes to System.out, errors to
 * System.err, with the host's {...} markup printed as it is. executeCommand understands the
 * host commands that the plug-ins issue and those that a runner script uses to show results.
 */
package com.fendanex.sfi;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Commands are matched by trimming them and trying a fixed series of regular expressions in turn,
 * where the first match wins; a "frame name:" prefix sends the rest to frameCommand on that frame,
 * and any other unmatched text goes to frameCommand on the dataset, which gives 198 when it
 * matches nothing either. Result commands write into the 'r', 'e' or 's' stores of Scalar, Macro
 * and Matrix under each class's lock, and "return matrix" moves a matrix out of the plain store
 * 'g'. The listings fill a grid of cells, pad each column to its widest cell and trim trailing
 * spaces. The display mode is ignored, the polls return a fixed 0 and callGC does nothing.
 */
public class SFIToolkit
{
    private static int tempNames = 0;

    public static void display(String s)
    {
        System.out.print(s);
        System.out.flush();
    }

    public static void displayln(String s)
    {
        System.out.println(s);
        System.out.flush();
    }

    public static void displayln(String s, DisplayMode mode)
    {
        displayln(s);
    }

    public static void error(String s)
    {
        System.err.print(s);
        System.err.flush();
    }

    public static void errorln(String s)
    {
        System.err.println(s);
        System.err.flush();
    }

    /** Prints the text as an error when c(debug) is "on"; true when it printed. */
    public static boolean errorDebug(String s)
    {
        if (!"on".equals(Macro.getGlobal("c(debug)"))) return false;
        errorln(s);
        return true;
    }

    public static boolean errorDebug(Throwable t)
    {
        return errorDebug(stackTraceToString(t));
    }

    public static String stackTraceToString(Throwable t)
    {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static int pollstd()
    {
        return 0;
    }

    public static int pollnow()
    {
        return 0;
    }

    public static void callGC()
    {
    }

    /** The host would load its proxy settings into the JVM here; the stand-in has none. */
    public static void loadStataProxySettings()
    {
    }

    /** A name of 1 to 32 letters, digits and "_", not starting with a digit. */
    public static boolean isValidName(String s)
    {
        return s != null && s.matches("[A-Za-z_][A-Za-z0-9_]{0,31}");
    }

    public static boolean isValidVariableName(String s)
    {
        return isValidName(s);
    }

    /** A new name on every call, valid for variables, matrices and frames. */
    public static synchronized String getTempName()
    {
        return String.format("__%06d", ++tempNames);
    }

    /** The path of a new file in the temporary directory. */
    public static String getTempFile()
    {
        try {
            File f = File.createTempFile("St_", ".tmp");
            f.deleteOnExit();
            return f.getAbsolutePath();
        } catch (IOException e) {
            return new File(System.getProperty("java.io.tmpdir"), "St" + System.nanoTime() + ".tmp").getAbsolutePath();
        }
    }

    /** The path resolved against the working directory. */
    public static File resolvePath(String path)
    {
        File f = new File(path);
        return f.isAbsolute() ? f : new File(System.getProperty("user.dir"), path);
    }

    /**
     * Formats a number as "%w.dg" (general: as many significant digits as fit in w),
     * "%w.df" or "%w.dfc" (with thousands separators), right-justified in w; missing gives ".".
     */
    public static String formatValue(double value, String fmt)
    {
        Matcher m = Pattern.compile("%(-?)(\\d+)\\.(\\d+)([gf])(c?)").matcher(fmt);
        if (!m.matches()) return String.valueOf(value);
        int w = Integer.parseInt(m.group(2));
        String s;
        if (Missing.isMissing(value)) s = ".";
        else if (m.group(4).equals("f")) s = String.format(Locale.US, "%" + (m.group(5).isEmpty() ? "" : ",") + "." + m.group(3) + "f", value);
        else s = general(value, w);
        while (s.length() < w) s = m.group(1).isEmpty() ? " " + s : s + " ";
        return s;
    }

    private static String general(double value, int w)
    {
        if (value == Math.rint(value) && Math.abs(value) < 1e15 && Long.toString((long) value).length() <= w) {
            return Long.toString((long) value);
        }
        for (int p = Math.min(w, 16); p >= 1; p--) {
            String s = new BigDecimal(value).round(new MathContext(p)).stripTrailingZeros().toPlainString();
            if (s.length() <= w) return s;
        }
        String s = "";
        for (int p = Math.min(w, 16); p >= 1; p--) {
            s = String.format(Locale.US, "%." + (p - 1) + "e", value).replaceAll("\\.?0+e", "e");
            if (s.length() <= w) return s;
        }
        return s;
    }

    /**
     * Runs a host command; 0 on success, a positive return code on failure, 198 for a command
     * the stand-in does not understand.
     */
    public static int executeCommand(String cmd, boolean echo)
    {
        if (echo) displayln(". " + cmd);
        String c = cmd.trim();
        Matcher m;
        if (c.equals("clear")) {
            Data.data.clear();
            return 0;
        }
        if (c.equals("ereturn post")) return clearResults('e');
        if ((m = match("(return|ereturn|sreturn) clear", c)) != null) return clearResults(m.group(1).charAt(0));
        if ((m = match("(return|ereturn|sreturn) list", c)) != null) return listResults(m.group(1).charAt(0));
        if ((m = match("(return|ereturn) scalar (\\w+) *= *(\\S+)", c)) != null) {
            Double d = Data.getRealOfString(m.group(3));
            if (d == null) return 198;
            synchronized (Scalar.class) {
                Scalar.scalars.of(m.group(1).charAt(0)).put(m.group(2), d);
            }
            return 0;
        }
        if ((m = match("(return|ereturn|sreturn) local (\\w+) *=? *(.*)", c)) != null) {
            String v = m.group(3);
            if (v.length() >= 4 && v.startsWith("`\"") && v.endsWith("\"'")) v = v.substring(1, v.length() - 1);
            if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
            v = v.replace("\\`", "`").replace("\\$", "$");
            synchronized (Macro.class) {
                if (v.isEmpty()) Macro.globals.of(m.group(1).charAt(0)).remove(m.group(2));
                else Macro.globals.of(m.group(1).charAt(0)).put(m.group(2), v);
            }
            return 0;
        }
        if ((m = match("(return|ereturn) matrix (\\w+) *= *(\\w+)", c)) != null) {
            synchronized (Matrix.class) {
                Matrix x = Matrix.matrices.of('g').remove(m.group(3));
                if (x == null) return 111;
                Matrix.matrices.of(m.group(1).charAt(0)).put(m.group(2), x);
            }
            return 0;
        }
        if ((m = match("matrix drop (\\w+)", c)) != null) {
            synchronized (Matrix.class) {
                return Matrix.matrices.of('g').remove(m.group(1)) == null ? 111 : 0;
            }
        }
        if ((m = match("matrix (coleq|roweq) (\\w+) *= *(.*)", c)) != null) {
            String eq = m.group(3).replaceAll("^\"(.*)\"$", "$1");
            synchronized (Matrix.class) {
                Matrix x = Matrix.find(m.group(2));
                if (x == null) return 111;
                Arrays.fill(m.group(1).equals("coleq") ? x.colEqs : x.rowEqs, eq);
            }
            return 0;
        }
        if ((m = match("matrix list (\\S+)", c)) != null) return listMatrix(m.group(1));
        if ((m = match("matrix (\\w+) *= *\\((.*)\\)", c)) != null) {
            String[] rows = m.group(2).split("\\\\");
            int ncols = rows[0].split(",").length;
            if (Matrix.createMatrix(m.group(1), rows.length, ncols, 0) != 0) return 198;
            for (int i = 0; i < rows.length; i++) {
                String[] cells = rows[i].split(",");
                if (cells.length != ncols) return 503;
                for (int j = 0; j < ncols; j++) {
                    Double d = Data.getRealOfString(cells[j]);
                    if (d == null) return 198;
                    Matrix.storeMatrixAt(m.group(1), i, j, d);
                }
            }
            return 0;
        }
        if (c.equals("macro list")) return listMacros();
        if ((m = match("set debug (on|off)", c)) != null) return Macro.setGlobal("debug", m.group(1), 5);
        if (c.equals("list")) return list(Data.data);
        if ((m = match("frame (\\w+) *: *(.*)", c)) != null) {
            Frame f = Frame.find(m.group(1));
            if (f == null) return 111;
            synchronized (f) {
                return frameCommand(f, m.group(2).trim());
            }
        }
        synchronized (Data.data) {
            return frameCommand(Data.data, c);
        }
    }

    private static Matcher match(String regex, String s)
    {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.matches() ? m : null;
    }

    /** Clears the scalars, macros and matrices of one result class, 'r', 'e' or 's'. */
    private static int clearResults(char cls)
    {
        synchronized (Scalar.class) {
            Scalar.scalars.of(cls).clear();
        }
        synchronized (Macro.class) {
            Macro.globals.of(cls).clear();
        }
        synchronized (Matrix.class) {
            Matrix.matrices.of(cls).clear();
        }
        return 0;
    }

    /** The commands on a frame or the dataset: label define, encode, drop, order, rename, list. */
    private static int frameCommand(Frame f, String c)
    {
        Matcher m;
        if (c.equals("list")) return list(f);
        if ((m = match("label define (\\w+) (.*?)(, *replace)? *", c)) != null) {
            if (f.valueLabels.containsKey(m.group(1)) && m.group(3) == null) return 110;
            TreeMap<Integer, String> label = new TreeMap<>();
            Matcher p = Pattern.compile("\\G *(-?\\d+) +(\"[^\"]*\"|[^ \"]+)").matcher(m.group(2));
            int end = 0;
            while (p.find()) {
                label.put(Integer.valueOf(p.group(1)), p.group(2).replaceAll("^\"(.*)\"$", "$1"));
                end = p.end();
            }
            if (!m.group(2).substring(end).isBlank()) return 198;
            f.valueLabels.put(m.group(1), label);
            return 0;
        }
        if ((m = match("encode (\\w+) *, *generate\\((\\w+)\\) +label\\((\\w+)\\)", c)) != null) {
            int src = f.getVarIndex(m.group(1));
            if (src == 0) return 111;
            if (!f.var(src).isStr()) return 109;
            TreeMap<Integer, String> label = f.valueLabels.computeIfAbsent(m.group(3), k -> new TreeMap<>());
            TreeSet<String> values = new TreeSet<>();
            for (long i = 1; i <= f.nobs; i++) values.add(f.getStr(src, i));
            values.remove("");
            values.removeAll(label.values());
            for (String v : values) label.put(label.isEmpty() ? 1 : label.lastKey() + 1, v);
            int rc = f.addVar(m.group(2), 3, 0);
            if (rc != 0) return rc;
            int dst = f.vars.size();
            f.var(dst).valueLabel = m.group(3);
            for (long i = 1; i <= f.nobs; i++) {
                String s = f.getStr(src, i);
                for (Map.Entry<Integer, String> e : label.entrySet()) {
                    if (e.getValue().equals(s)) f.storeNum(dst, i, e.getKey());
                }
            }
            return 0;
        }
        if ((m = match("drop (.+)", c)) != null) {
            List<Frame.Var> drop = new ArrayList<>();
            for (String name : m.group(1).trim().split(" +")) {
                int i = f.getVarIndex(name);
                if (i == 0) return 111;
                drop.add(f.var(i));
            }
            f.vars.removeAll(drop);
            if (f.vars.isEmpty()) f.nobs = 0;
            return 0;
        }
        if ((m = match("order (\\w+) *, *(first|before\\((\\w+)\\))", c)) != null) {
            int i = f.getVarIndex(m.group(1));
            if (i == 0 || (m.group(3) != null && f.getVarIndex(m.group(3)) == 0)) return 111;
            Frame.Var v = f.vars.remove(i - 1);
            f.vars.add(m.group(3) == null ? 0 : f.getVarIndex(m.group(3)) - 1, v);
            return 0;
        }
        if ((m = match("rename (\\w+) +(\\w+)", c)) != null) {
            int i = f.getVarIndex(m.group(1));
            if (i == 0) return 111;
            if (f.getVarIndex(m.group(2)) > 0) return 110;
            if (!isValidVariableName(m.group(2))) return 198;
            f.var(i).name = m.group(2);
            return 0;
        }
        return 198;
    }

    /** A number as the lists show it: missing as "." or ".a", integers without a decimal point. */
    private static String num(double v)
    {
        if (Missing.isMissing(v)) {
            if (Double.isNaN(v) || v == Missing.getValue()) return ".";
            long k = Math.round((v - Missing.getValue()) / Math.ulp(Missing.getValue()));
            return k >= 1 && k <= 26 ? "." + (char) ('a' + k - 1) : ".";
        }
        if (v == Math.rint(v) && Math.abs(v) < 1e15) return Long.toString((long) v);
        return Double.toString(v);
    }

    /** Prints a frame: one line per observation, value labels shown for labelled values. */
    private static int list(Frame f)
    {
        synchronized (f) {
            int n = f.vars.size();
            if (n == 0) return 0;
            String[][] cells = new String[(int) f.nobs + 1][n];
            boolean[] right = new boolean[n];
            int[] width = new int[n];
            for (int j = 0; j < n; j++) {
                Frame.Var v = f.vars.get(j);
                cells[0][j] = v.name;
                right[j] = !v.isStr();
                for (int i = 1; i <= f.nobs; i++) {
                    if (v.isStr()) {
                        cells[i][j] = v.str[i - 1] instanceof byte[] ? "[binary]" : (String) v.str[i - 1];
                    } else {
                        double x = v.num[i - 1];
                        TreeMap<Integer, String> label = v.valueLabel == null ? null : f.valueLabels.get(v.valueLabel);
                        String text = label != null && x == Math.rint(x) && Math.abs(x) < 1e9 ? label.get((int) x) : null;
                        cells[i][j] = text != null ? text : num(x);
                    }
                }
                for (String[] row : cells) width[j] = Math.max(width[j], row[j].length());
            }
            int w = Long.toString(f.nobs).length() + 1;
            for (int i = 0; i <= f.nobs; i++) {
                StringBuilder sb = new StringBuilder(pad(i == 0 ? "" : i + ".", w, true));
                for (int j = 0; j < n; j++) sb.append("  ").append(pad(cells[i][j], width[j], right[j]));
                displayln(sb.toString().replaceAll(" +$", ""));
            }
        }
        return 0;
    }

    private static String pad(String s, int w, boolean right)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < w; i++) sb.append(' ');
        return right ? sb + s : s + sb;
    }

    /** Prints a matrix with its row and column names, "eq:name" where an equation is set. */
    private static int listMatrix(String name)
    {
        synchronized (Matrix.class) {
            Matrix x = Matrix.find(name);
            if (x == null) return 111;
            displayln(name + "[" + x.rows + "," + x.cols + "]");
            String[][] cells = new String[x.rows + 1][x.cols + 1];
            cells[0][0] = "";
            for (int j = 0; j < x.cols; j++) cells[0][j + 1] = (x.colEqs[j].isEmpty() ? "" : x.colEqs[j] + ":") + x.colNames[j];
            for (int i = 0; i < x.rows; i++) {
                cells[i + 1][0] = (x.rowEqs[i].isEmpty() ? "" : x.rowEqs[i] + ":") + x.rowNames[i];
                for (int j = 0; j < x.cols; j++) cells[i + 1][j + 1] = num(x.values[i * x.cols + j]);
            }
            int[] width = new int[x.cols + 1];
            for (String[] row : cells) {
                for (int j = 0; j <= x.cols; j++) width[j] = Math.max(width[j], row[j].length());
            }
            for (String[] row : cells) {
                StringBuilder sb = new StringBuilder(pad(row[0], width[0], false));
                for (int j = 1; j <= x.cols; j++) sb.append("  ").append(pad(row[j], width[j], true));
                displayln(sb.toString().replaceAll(" +$", ""));
            }
        }
        return 0;
    }

    /** Prints the scalars, macros and matrices of one result class, 'r', 'e' or 's'. */
    private static int listResults(char cls)
    {
        List<String> lines = new ArrayList<>();
        synchronized (Scalar.class) {
            section(lines, "scalars:", cls, Scalar.scalars.of(cls), " = ");
        }
        synchronized (Macro.class) {
            section(lines, "macros:", cls, Macro.globals.of(cls), " : ");
        }
        synchronized (Matrix.class) {
            section(lines, "matrices:", cls, Matrix.matrices.of(cls), " : ");
        }
        for (String s : lines) displayln(s);
        return 0;
    }

    private static void section(List<String> lines, String title, char cls, Map<String, ?> store, String sep)
    {
        if (store.isEmpty()) return;
        lines.add(title);
        for (Map.Entry<String, ?> e : store.entrySet()) {
            Object v = e.getValue();
            String text = v instanceof Double ? num((Double) v)
                : v instanceof Matrix ? ((Matrix) v).rows + " x " + ((Matrix) v).cols
                : "\"" + v + "\"";
            lines.add("  " + cls + "(" + e.getKey() + ")" + sep + text);
        }
    }

    /** Prints the globals (plain, then those set with type 3) and the locals, "_name". */
    private static int listMacros()
    {
        synchronized (Macro.class) {
            for (char cls : new char[] { 'g', '3' }) {
                for (Map.Entry<String, String> e : Macro.globals.of(cls).entrySet()) displayln(e.getKey() + ": " + e.getValue());
            }
            for (Map.Entry<String, String> e : Macro.locals.entrySet()) displayln("_" + e.getKey() + ": " + e.getValue());
        }
        return 0;
    }
}
