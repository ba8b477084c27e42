package com.fendanex.h2o;

import com.fendanex.sfi.SFIToolkit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * StH2OUtil provides utility functions
 */

public class StH2OUtil {
    /** The default IP of H2O cloud */
    public static final String DEFAULT_IP = "127.0.0.1";

    /**
     * Get cluster uptime in a readable format
     *
     * @param	time_ms		Uptime in milliseconds
     *
     * @return			Uptime string
     */
    public static String getClusterUpTime(long time_ms) {
        String res = "";

        long ms = time_ms % 1000;
        long secs = (time_ms / 1000) % 60;
        long mins = ((time_ms / (1000 *60)) % 60);
        long hrs = ((time_ms / (1000 *60 * 60)) % 24);
        long days = ((time_ms / (1000 *60 * 60 * 24)));

        if (days > 1)
            res = res + days + " days ";
        else if (days == 1)
            res = res + days + " day ";
        if (hrs > 1 || (hrs == 0 && res != ""))
            res = res + hrs + " hours ";
        else if (hrs == 1)
            res = res + hrs + " hour ";

        if (mins > 1 || (mins == 0 && res != ""))
            res = res + mins + " mins ";
        else if (mins == 1)
            res = res + mins + " min ";

        if (days == 0 && hrs == 0) {
            if (secs > 1)
                res = res + secs + " secs ";
            else if (secs == 1)
                res = res + secs + " sec ";
        }

        if (res == "") 
            res = ms + " millis";

        return res.trim();
    }


    /**
     * Get memory size in a readable format
     *
     * @param	size	Memory size in bytes
     * @return		Memory size string
     */
    public static String getMemSize(long size) {
        String res = "";
        String suffixes = "PTGMK";
        int slen = suffixes.length();
        int shift = 0;
        int ndigits = 0;
        String format = "";

        // Return immediately
        if (size == 0) {
            return "0 Kb";
        }

        for (int i = 0; i < slen; ++i) {
            shift = (slen - i) *10;
            if (size >> shift == 0) continue;

            ndigits = 0;
            for (int nd = 3; nd >= 1; --nd) {
                if (size >> (shift +12-nd *3) == 0) {
                    ndigits = nd;
                    break;
                }
            }

            if (ndigits != 0 && size != (size >> shift <<shift)) {
                format = "%." + ndigits + "f%n";
                res = String.format(format, size *1.0/(1L<<shift)).trim();
            }
            else {
                res = ""+(size >> shift);
            }

            res += " "+suffixes.charAt(i)+"b";

            return res;
        }

        if (res.equals(""))
            res = size + " b";

        return res;
    }


    /**
     * Get memory size in megabytes from a size with an optional unit
     *
     * @param   size        Size, e.g. 2, 2g, 512MB or 1.5GB
     * @param   defunit     Unit of a size without one: KB, MB, GB or TB
     * @param   option      Option name for the error message
     * @return              Size in megabytes; -1 after an error message
     */
    public static long getMemSize(String size, String defunit, String option) {
        Matcher matcher = Pattern.compile("^(\\d+(?:\\.\\d+)?)\\s*([kKmMgGtT][bB]?)?$").matcher(size);

        if (!matcher.matches()) {
            SFIToolkit.errorln("invalid {bf:" + option + "()} specified");
            return -1;
        }

        String unit = (matcher.group(2) == null) ? defunit : matcher.group(2);
        double mb = Double.parseDouble(matcher.group(1));

        switch (Character.toUpperCase(unit.charAt(0))) {
            case 'K': mb = mb / 1024; break;
            case 'G': mb = mb * 1024; break;
            case 'T': mb = mb * 1024 * 1024; break;
            default: break;
        }

        // less than 1 MB cannot be given as a whole number of MB
        if (mb < 1) {
            SFIToolkit.errorln("invalid {bf:" + option + "()} specified");
            return -1;
        }

        return (long)mb;
    }


    /**
     * Detect whether the IP address refers to the local machine
     *
     * @param	ip 	IP address
     * @return		true if ip is localhost or 127.0.0.1; false otherwise
     */
    public static boolean isLocalServer(String ip) {
        if (!"localhost".equals(ip) && !"127.0.0.1".equals(ip)) 
            return false;

        return true;
    }

    
    /**
     * Get n spaces
     *
     * @param	num	Number of spaces
     * @return		A string of num spaces
     */
    public static String getSpaces(int num) {
        String s = "";

        for (int i = 0; i < num; ++i) {
            s = s + " ";
        }

        return s;
    }


    /**
     * Get a string's width (how many characters it takes to print it).
     * 
     * Note that double space characters (e.g, the Chinese ideographic space U+3000) 
     * and full width form variants (e.g, U+FF01) count 2 while half width form 
     * variants (e.g, U+FF61) count 1.
     *
     * The Unicode fullwidth forms are in the range U+FF00—U+FFEF.
     *
     * @param   s  A string
     * @return     The string's width
     */
    public static int getStringWidth(String s) {
        char[] arr = s.toCharArray();
        int count = 0;

        for (int i = 0; i < arr.length; i++) {
            char c = arr[i];
            if ( ('\u0000' <= c && c <= '\u2E80') || 
                 ('\uFF61' <= c && c <= '\uFFDC') || 
                 ('\uFFE8' <= c && c <= '\uFFEE') ) {
                count += 1;
            }
            else {
                count += 2;
            }
        }

        return count;
    }


    /**
     * Get formatted frame name by width
     *
     * @param   str             String
     * @param   width           Column width
     * @param   left            Left bound?
     * @return                  Formatted string
     */
    public static String getFormatNameByWidth(String str, int width, boolean left) {
        int slen = str.length();

        if (slen > width)
            return str.substring(0, width-2) + "~" + str.substring(slen-1, slen);
        else {
            if (left)
                return String.format("%-"+width+"s", str);
            else 
                return String.format("%"+width+"s", str);
        }
    }


    /**
     * Get formatted value by width
     *
     * @param   str             String
     * @param   width           Column width
     * @param   left            Left bound?
     * @return                  Formatted string
     */
    public static String getFormatValueByWidth(String str, int width, boolean left) {
        int slen = str.length();

        if (slen > width)
            return str.substring(0, width-2) + "..";
        else {
            if (left)
                return String.format("%-"+width+"s", str);
            else 
                return String.format("%"+width+"s", str);
        }
    }


    /**
     * Get formatted string by width
     *
     * @param   str             String may including double-space characters or
     *                          full-width form variants (see getStringWidth())
     * @param   width           Column width
     * @param   left            Left bound?
     * @return                  Formatted string
     */
    public static String getFormatStringByWidth(String str, int width, boolean left) {
        int swidth = getStringWidth(str);

        if (swidth > width)
            return str.substring(0, getPrefixEnd(str, width-2)) + "..";
        else {
            int slen = str.length();

            if (left)
                return String.format("%-"+(width-swidth+slen)+"s", str);
            else 
                return String.format("%"+(width-swidth+slen)+"s", str);
        }
    }


    /**
     * Get the end index of the longest prefix whose width fits in maxwidth
     */
    private static int getPrefixEnd(String s, int maxwidth) {
        int end = 0;
        while (end < s.length() && getStringWidth(s.substring(0, end + 1)) <= maxwidth)
            end++;
        return end;
    }


    /**
     * Get formatted value
     *
     * @param   val             value
     * @param   width           width
     * @param   isna            isna?
     * @param   isdouble        isdouble?
     * @return                  string
     */
    public static String getFormatValue(double val, int width, boolean isna, boolean isdouble) {
        if (isna) return String.format("%"+width+"s", ".");

        if (isdouble) return String.format("%"+width+"g", val);
        else return String.format("%"+width+"d", (long)val);
    }


    /**
     * Get delimiter
     *
     * @param   s               delimiter string
     * @return                  delimiter character
     */
    public static int getDelimiter(String s) {
        if (s == null) return ',';

        if (s.length() <= 2 && s.length() >= 1) {
            if (s.length() == 2) {
                if (s.contains("\\t"))
                    return '\t';
                else
                    return -1;
            }
            else {
                return (int)s.charAt(0);
            }
        }
        else {
            return -1;
        }
    }


    /**
     * Check IP is valid?
     *
     * @param   ip		ip
     * @return			Return true if ip valid.
     */
    public static boolean isValidIp(String ip) {
        final String ip_pattern =
            "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + //0-255
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

        if (ip.equals("localhost"))
            return true;

        Pattern pattern = Pattern.compile(ip_pattern);
        Matcher matcher = pattern.matcher(ip);

        if (matcher.matches()) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Get url by addr
     *
     * @param   url		addr
     * @return			url
     */
    public static String getUrlByAddr(String url) {
        final String url_pattern = "^(https?)://((?:[\\w-]+\\.)*[\\w-]+):(\\d+)/?((/[\\w-]+)+)?$";

        Pattern pattern = Pattern.compile(url_pattern);
        Matcher matcher = pattern.matcher(url);

        if (matcher.matches()) {
            return matcher.group().replaceFirst("/$", "");
        } else {
            return null;
        }
    }


    /**
     * Get URL by IP
     *
     * @param ip                  IP address
     * @param port                port
     * @param https               if use https
     * @return                    url
     */
    public static String getUrlByIp(String ip, String port, boolean https) {
        String res = null;

        if (https)
            res = "https://" + ip + ":" + port;
        else
            res = "http://" + ip + ":" + port;

        return res;
    }


    /**
     * Get port from URL
     *
     * @param   url             url, e.g. http://127.0.0.1:54321
     * @return                  port; -1 if url has none; 0 if it is too large a number
     */
    public static int getPort(String url) {
        Matcher matcher = Pattern.compile("^https?://[^:/]+:(\\d+)").matcher(url);

        if (!matcher.find()) return -1;

        try {
            return Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }


    /**
     * Print a divider
     *
     * pos:
     *   1: top
     *   2: middle
     *   else: bottom
     */
    public static void divider(int stubwid, int rightwid, int pos) {
        String fmt = null;

        if (pos == 1) {
           fmt = String.format("{hline %d}{c TT}{hline %d}", stubwid+1, rightwid);
        }
        else if (pos == 2) {
           fmt = String.format("{hline %d}{c +}{hline %d}", stubwid+1, rightwid);
        }
        else {
           fmt = String.format("{hline %d}{c BT}{hline %d}", stubwid+1, rightwid);
        }

        SFIToolkit.display(fmt);
    }


    /**
     * Print a divider
     *
     * pos:
     *   1: top
     *   2: middle
     *   else: bottom
     */
    public static void divider(int stubwid, int pos) {
        String fmt = null;

        if (pos == 1) {
           fmt = String.format("{hline %d}{c TT}", stubwid+1);
        }
        else if (pos == 2) {
           fmt = String.format("{hline %d}{c +}", stubwid+1);
        }
        else {
           fmt = String.format("{hline %d}{c BT}", stubwid+1);
        }

        SFIToolkit.display(fmt);
    }


    public static void line(int width) {

        SFIToolkit.display("{hline "+width+"}");
    }


    public static void lineln(int width) {

        SFIToolkit.displayln("{hline "+width+"}");
    }


    public static void lineln(int width, int col) {

        SFIToolkit.displayln("{col "+col+"}{hline "+width+"}");
    }


    public static void line(int n1, int n2, int n3, int type) {
        String fmt = null;

        if (type == 1) {
            fmt = String.format("{hline %d}{c +}{hline %d}{c RT}{hline %d}", n1, n2, n3);
        }
        else if (type == 2) {
            fmt = String.format("{hline %d}{c BT}{hline %d}{c BT}{hline %d}", n1, n2, n3);
        }
        else if (type == 3) {
            fmt = String.format("{hline %d}{c BT}{hline %d}{c BRC}{hline %d}", n1, n2, n3);
        }
        else {
            fmt = String.format("{hline %d}{c +}{hline %d}{c +}{hline %d}", n1, n2, n3);
        }

        SFIToolkit.display(fmt);
    }


    public static void vbar() {

        SFIToolkit.display(" {c |}");
    }


    public static void moveto(int col) {

        SFIToolkit.display("{col "+col+"}");
    }


    /**
     * Print text
     */
    private static void text(String s, int width, boolean bold, boolean left, boolean newline) {
        String fmt = null;

        if (width < 0)
            fmt = s;
        else {
            if (left)
                fmt = String.format("%-"+width+"s", s);
            else 
                fmt = String.format("%"+width+"s", s);
        }

        if (bold == false)
            fmt = "{txt}" + fmt;

        if (newline)
            SFIToolkit.displayln(fmt);
        else
            SFIToolkit.display(fmt);
    }


    public static void text(String s) {
        text(s, -1, false, false, false);
    }


    public static void textln(String s) {
        text(s, -1, false, false, true);
    }


    public static void text(String s, int width) {
        text(s, width, false, false, false);
    }


    public static void textln(String s, int width) {
        text(s, width, false, false, true);
    }


    public static void text(String s, boolean bold) {
        text(s, -1, bold, false, false);
    }


    public static void textln(String s, boolean bold) {
        text(s, -1, bold, false, true);
    }


    public static void text(String s, int width, boolean bold) {
        text(s, width, bold, false, false);
    }


    public static void textln(String s, int width, boolean bold) {
        text(s, width, bold, false, true);
    }


    public static void text(String s, int width, boolean bold, boolean left) {
        text(s, width, bold, left, false);
    }


    public static void textln(String s, int width, boolean bold, boolean left) {
        text(s, width, bold, left, true);
    }


    public static String formattext(String s, int width) {

        return String.format("%"+width+"s", s);
    }


    public static void dupblnk(int width, boolean vbar) {
        if(vbar)
            SFIToolkit.display(formattext(" ", width) + " {c |}");
        else
            SFIToolkit.display(formattext(" ", width));
    }


    public static String dupblnk(int width) {

        return getSpaces(width);
    }


    public static void newline() {

        SFIToolkit.displayln("");
    }


    /**
     * Print formatted paragraph
     */
    public static void paragraph(int left, int width, String s) {
        int pos = 0;
        int nline = 0;
        int pos1 = 0;
        int slen = s.length();
        String ss;
        char ch;

        if (slen < width) {
            SFIToolkit.displayln(s);
        }
        else {
            while (pos < slen) {
                ss = s.substring(pos);

                if (ss.length() > width) {
                    ch = ss.charAt(width);
                    if (ch == ' ') {
                        if (nline != 0)
                            dupblnk(left, false);
                        SFIToolkit.displayln(s.substring(pos, pos+width).trim());

                        nline ++;
                        pos += width;
                    }
                    else {
                        pos1 = pos + s.substring(pos, pos+width).lastIndexOf(" ");
                        // No break point inside the line; break at the width
                        if (pos1 <= pos)
                            pos1 = pos + width;
                        if (nline != 0)
                            dupblnk(left, false);
                        SFIToolkit.displayln(s.substring(pos, pos1).trim());
                        nline ++;
                        pos = pos1;
                    }
                }
                else {
                    if (nline != 0)
                        dupblnk(left, false);
                    SFIToolkit.displayln(ss.trim());
                    break;
                }
            }
        }
    }


    /**
     * Parse quoted strings from a string
     *
     * @param   str             String
     * @return                  Return quoted strings
     */
    public static String [] parseQuotedStr(String str) {
        List<String> strlist = new ArrayList<String>(); 
        Matcher m = Pattern.compile("([^\"]\\S*|\".+?\")\\s*").matcher(str);

        while (m.find()) {
            strlist.add(m.group(1).replace("\"",""));
        }

        String[] res = new String[strlist.size()];

        for (int i = 0; i < strlist.size(); i++) 
            res[i] = strlist.get(i);

        return res;
    }

    /**
     * Get an array with unique elements
     *
     * @param   arr		Input list separated with space
     * @return		Return an array with unique elements
     */
    public static String [] getUnique(String arr) {
        String[] s = arr.split(" ");
        String res = "";

        for (int i = 0; i < s.length; i++) {
            if (i == 0) res = s[i] + " ";
            else {
                if ( (" " + res).indexOf(" "+s[i]+" ") < 0 ) {
                    res = res + s[i] + " ";
                }
            }
        }

        return res.trim().split(" ");
    }


    /**
     * Get a list separated with space
     *
     * @param   arr	Input array
     * @return		Return a list separated with space
     */
    public static String getListWithSpace(String[] arr) {
        String res = "";

        for (int i = 0; i < arr.length; i++) {
            res += " ";
            res += arr[i];
        }

        return res.trim();
    }


    /**
     * Get a list separated with space
     *
     * @param   arr	Input array
     * @return		Return a list separated with space
     */
    public static String getListWithSpace(int[] arr) {
        String res = "";

        for (int i = 0; i < arr.length; i++) {
            res += " ";
            res += arr[i];
        }

        return res.trim();
    }


    /**
     * Get a list of quoted elements
     *
     * @param   arr	Input array
     * @param   q	Quotes: 1, compound double quotes (`"a"'); 2, double quotes ("a")
     * @param   sep	Separator
     * @return		Return a list of quoted elements, e.g. `"a"' `"b"' or "a","b"
     */
    public static String getQuotedList(String[] arr, int q, String sep) {
        String open = (q == 1) ? "`\"" : "\"";
        String close = (q == 1) ? "\"'" : "\"";
        String res = "";

        for (int i = 0; i < arr.length; i++) {
            if (i > 0) res += sep;
            res += open + arr[i] + close;
        }

        return res;
    }


    /**
     * Get a list of quoted elements in brackets
     *
     * @param   arr	Input array
     * @param   q	Quotes, as in getQuotedList()
     * @param   sep	Separator
     * @return		Return a list of quoted elements in brackets, e.g. ["a","b"]
     */
    public static String getQuotedListInBracket(String[] arr, int q, String sep) {

        return "[" + getQuotedList(arr, q, sep) + "]";
    }


    /**
     * Join an array with space
     *
     * @param   arr	Input array
     * @return		Return a list separated with space
     */
    public static String joinArray(String[] arr) {

        return String.join(" ", arr);
    }


    public static String joinArray(int[] arr) {
        String res = "";

        for (int i = 0; i < arr.length; i++) {
            if (i > 0) res += " ";
            res += arr[i];
        }

        return res;
    }


    public static String joinArray(double[] arr) {
        String res = "";

        for (int i = 0; i < arr.length; i++) {
            if (i > 0) res += " ";
            res += arr[i];
        }

        return res;
    }


    /**
     * Get temporary directory
     *
     * @return              path
     */
    public static String getTempDirectory() {
        String uuid = UUID.randomUUID().toString().replaceAll("-", "_");
        String tmpf = (new File(SFIToolkit.getTempFile())).getParent();

        if (uuid.length() >= 13) 
            return (tmpf + File.separator + "ST_" + uuid.substring(0,13)); 
        else
            return (tmpf + File.separator + "ST_" + uuid);
    }


    /**
     * Get temporary frame name
     *
     * @return              name
     */
    public static String getTempFrame() {

        return SFIToolkit.getTempName() + UUID.randomUUID().toString();
    }


    /**
     * Print a not found message
     *
     * @param	context	Printed message
     * @param	name    Variable
     * @return      return code of the error
     */
    public static int notFound(String context, String name) {
        SFIToolkit.errorln(context + " {bf:" + name + "} not found");
        return 111;
    }


    /**
     * Print a column not found message in a frame
     *
     * @param	frameid	frame id
     * @param   name    column name
     * @return      return code of the error
     */
    public static int columnNotFoundinFrame(String frameid, String name) {
        SFIToolkit.errorln("column {bf:"+name+"} not found in "+frameid+" H2O frame");
        return 111;
    }


    /**
     * Print a frame not found message
     *
     * @param	name	frame name
     * @return      return code of the error
     */
    public static int frameNotFound(String name) {
        SFIToolkit.errorln("H2O frame {bf:"+name+"} not found due to one of the following reasons:");
        SFIToolkit.errorln("    1. The frame you specified does not exist.");
        SFIToolkit.errorln("    2. The frame does exist in a remote H2O server and you are connecting to ");
        SFIToolkit.errorln("       the server through Stata. Stata has not detected the frame on the H2O ");
        SFIToolkit.errorln("       cluster in current session. You can type {bf:_h2oframe _dir} to refresh the ");
        SFIToolkit.errorln("       list of frames that are currently found on the cluster and then try ");
        SFIToolkit.errorln("       again.");

        return 111;
    }


    /**
     * Print a current working frame not set message
     *
     * @return      return code of the error
     */
    public static int noCurrentFrameSet() {
        SFIToolkit.errorln("current working H2O frame is not set");

        return 198;
    }


    /**
     * Print an invalid name message
     *
     * @param   name	The invalid name
     * @return      return code of the error
     */
    public static int invalidName(String name) {
        SFIToolkit.errorln(name + " invalid name");

        return 198;
    }


    /**
     * Print a frame/model/column already exist message
     *
     * @param	context	Printed message
     * @param	name    Variable
     * @return      return code of the error
     */
    public static int alreadyExist(String context, String name) {
        SFIToolkit.errorln(context + " {bf:" + name + "} already exist");
        return 110;
    }


    /**
     * Print a last estimate not found message
     *
     * @return      return code of the error
     */
    public static int lastEstimateNotFound() {
        SFIToolkit.errorln("last estimates not found");
        return 301;
    }


    /**
     * Print an estat only available for a model type message
     *
     * @param	estat   estat subcommand
     * @param	type    model type
     * @return      return code of the error
     */
    public static int estatOnlyAvailable(String estat, String type) {
        SFIToolkit.errorln("{bf:estat " + estat + "} only available for "+type+" model");
        return 198;
    }


    /**
     * Print a graph only available for a model type message
     *
     * @param	graph   graph name
     * @param	type    model type
     * @return      return code of the error
     */
    public static int graphOnlyAvailable(String graph, String type) {
        SFIToolkit.errorln("{bf:h2ograph " + graph + "} only available for "+type+" model");
        return 198;
    }


    /**
     * Print an option only available for a model type message
     *
     * @param	option  option name
     * @param	type    model type
     * @return      return code of the error
     */
    public static int optionOnlyAvailable(String option, String type) {
        SFIToolkit.errorln("option {bf:" + option + "} only available for "+type+" model");
        return 198;
    }


    /**
     * Print a validation is not performed message
     *
     * @return      return code of the error
     */
    public static int validationNotPerformed() {
        SFIToolkit.errorln("no validation is performed");
        return 198;
    }


    /**
     * Print a cross validation is not performed message
     *
     * @return      return code of the error
     */
    public static int cvNotPerformed() {
        SFIToolkit.errorln("no cross-validation is performed");
        return 198;
    }


    /**
     * Print a grid search is not performed message
     *
     * @return      return code of the error
     */
    public static int gridSearchNotPerformed() {
        SFIToolkit.errorln("no grid search is performed");
        return 198;
    }


    /**
     * Print a no test frame is specified message
     *
     * @return      return code of the error
     */
    public static int testFrameNotSpecified(String cmd) {
        SFIToolkit.errorln("no test H2O frame is specified");
        SFIToolkit.errorln("    Current working H2O frame is the same as training frame; type ");
        SFIToolkit.errorln("    {bf:_h2oframe _change} {it:framename} to specify a different frame and then ");
        SFIToolkit.errorln("    type {bf:"+cmd+"} to evaluate the model on the specified test dataset.");
        return 198;
    }


    /**
     * Print a postestimation is not valid message
     *
     * @return      return code of the error
     */
    public static int postestimationNotValid(String postcmd) {
        SFIToolkit.errorln("{bf:"+postcmd+"} not valid");
        return 321;
    }


    /**
     * Print an invalid argument message
     *
     * @return      null
     */
    public static Object invalidArgument(String fn) {
        SFIToolkit.errorln("invalid argument specified in function {bf:"+fn+"()}");
        return null;
    }


    /**
     * Print a type mismatch message
     *
     * @return      null
     */
    public static Object typeMismatch() {
        SFIToolkit.errorln("type mismatch");
        return null;
    }
}
