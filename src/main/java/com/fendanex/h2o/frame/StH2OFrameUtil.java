/*
 * Static helpers that resolve, compare and format the column names and types of a frame.
 * getVarlist turns a space-separated list that may hold ranges (a-b), wildcards (* and ?), ~
 * abbreviations and prefixes into exact names from a given column array. getNewVarlist expands
 * numbered ranges such as v1-v3 into new names, and several methods render names or indices as
 * bracketed strings. No state is shared; each method works only on its arguments. Validation
 * failures are reported through SFIToolkit.errorln and signalled by a null return, so callers must
 * check for null before using a result.
 */
package com.fendanex.h2o.frame;

import com.fendanex.sfi.Data;
import com.fendanex.sfi.SFIToolkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;

public class StH2OFrameUtil {

  /**
   * Paired with DATETIME_H2O; both spell a year-month-day plus hour-minute-second layout, each in
   * its own format syntax.
   */
  public static final String DATETIME_STATA = "%tcCCYY-NN-DD_HH:MM:SS";
  public static final String DATETIME_H2O = "yyyy-MM-dd HH:mm:ss";

  /**
   * The result is a new HashSet, so duplicate names collapse and the order of colsx is not kept;
   * the input arrays are left unchanged.
   */
  public static Set<String> getCommonCols(String[] colsx, String[] colsy) {
    Set<String> setx = new HashSet<String>(Arrays.asList(colsx));
    Set<String> sety = new HashSet<String>(Arrays.asList(colsy));
    setx.retainAll(sety);
    return setx;
  }

  /**
   * By-columns are removed from each side before intersecting. For example, colsx {id,a,b}, colsy
   * {key,a,c}, byxs {id} and byys {key} give {a}.
   */
  public static Set<String> getRemainCommonCols(String[] colsx, String[] colsy, 
                                                String[] byxs, String[] byys) {
    Set<String> setcolsx = new HashSet<String>(Arrays.asList(colsx));
    Set<String> setcolsy = new HashSet<String>(Arrays.asList(colsy));
    Set<String> setbyxs = new HashSet<String>(Arrays.asList(byxs));
    Set<String> setbyys = new HashSet<String>(Arrays.asList(byys));

    setcolsx.removeAll(setbyxs);
    setcolsy.removeAll(setbyys);
    setcolsx.retainAll(setcolsy);

    return setcolsx;
  }

  /**
   * Only the first arr1.length entries are compared, so arr2 must be at least that long, and any
   * extra entries in arr2 do not affect the result.
   */
  public static boolean compareArr(String[] arr1, String[] arr2) {
    for (int i = 0; i < arr1.length; i++) {
      if (!arr1[i].equals(arr2[i]))
        return false;
    }
    return true;
  }

  /**
   * The else branch makes the int/real rule hold in both directions: "real" against "enum" fails
   * at the inner check, and "enum" against "int" fails the exact-match check. arr2 must be at
   * least as long as arr1.
   */
  public static boolean compareColTypes(String[] colTypes1, String[] colTypes2) {
    for (int i = 0; i < colTypes1.length; i++) {
      // int and real are treated as compatible numeric types
      if (!(colTypes1[i].equals("int") || (colTypes1[i].equals("real")))) {
        if (!colTypes1[i].equals(colTypes2[i])) {
          return false;
        }
      } else {
        if (!(colTypes2[i].equals("int") || (colTypes2[i].equals("real")))) {
          return false;
        }
      }
    }
    return true;
  }

  public static boolean isValidColumn(String[] colnames, String col) {
    for (int i = 0; i < colnames.length; i++) {
      if (colnames[i].equals(col))
        return true;
    }
    return false;
  }

  /**
   * Returns the first matching position, so with duplicate names later copies are never found; -1
   * means absent.
   */
  public static int getColumnIndex(String[] colnames, String col) {
    for (int i = 0; i < colnames.length; i++) {
      if (colnames[i].equals(col))
        return i;
    }
    return -1;
  }
  
  /**
   * Matching positions are gathered as a space-joined string and parsed back. For example, {a,b,a}
   * with "a" builds "0 2" and returns [0,2]; no match returns null rather than an empty array.
   */
  public static int[] getColumnIndices(String[] colnames, String col) {
    String res = "";
    for (int i = 0; i < colnames.length; i++) {
      if (colnames[i].equals(col))
        res += i + " ";
    }
    res = res.trim();
    if (res.length() == 0) return null;
    String[] sres = res.split(" ");
    int[] ires = new int[sres.length];
    for (int i = 0; i < sres.length; i++) {
      ires[i] = Integer.parseInt(sres[i]);
    }
    return ires;
  }

  /**
   * Output is space-separated inside brackets, with -1 for names not found. For example, colnames
   * {x,y,z} with "z q" gives "[2 -1]".
   */
  public static String getColumnListIndex(String[] colnames, String cols) {
    String[] carr = cols.split(" ");
    String res = "[";
    for (int i = 0; i < carr.length; i++) {
      if (i == 0) {
        res += getColumnIndex(colnames, carr[i]);
      } else {
        res += " " + getColumnIndex(colnames, carr[i]);
      }
    }
    res += "]";
    return res;
  }

  public static String[] appendToArr(String[] arr, String s) {
    String[] res = new String[arr.length + 1];
    for (int i = 0; i < arr.length; i++) {
      res[i] = arr[i];
    }
    res[arr.length] = s;
    return res;
  }

  /**
   * Entries of arr1 come first, then those of arr2, each in its original order.
   */
  public static String[] combineArrs(String[] arr1, String[] arr2) {
    String[] res = new String[arr1.length + arr2.length];
    for (int i = 0; i < arr1.length; i++) {
      res[i] = arr1[i];
    }
    for (int i = 0; i < arr2.length; i++) {
      res[arr1.length+i] = arr2[i];
    }
    return res;
  }

  /**
   * Entries follow the order of index, so repeated or reordered indices are allowed; each index
   * must lie within arr.
   */
  public static String[] getSubArr(String[] arr, int[] index) {
    String[] res = new String[index.length];

    for (int i = 0; i < index.length; i++) {
      res[i] = arr[index[i]];
    }
    return res;
  }

  /**
   * When arr1 is no longer than arr2, every index of arr1 is returned. Otherwise the result has
   * exactly ndiff slots for the positions of arr1 names absent from arr2, which assumes every arr2
   * name appears in arr1. For example, {a,b,c,d} against {b,d} gives ndiff 2 and [0,2].
   */
  public static int[] getKeepIndex(String[] arr1, String[] arr2) {
    int ndiff = arr1.length - arr2.length;
    int[] res = null;
    if (ndiff <= 0) {
      res = new int[arr1.length];
      for (int i = 0; i < arr1.length; i++) {
        res[i] = i;
      }
      return res;
    }

    res = new int[ndiff];
    int count = 0, idx;

    for (int i = 0; i < arr1.length; i++) {
      idx = getColumnIndex(arr2, arr1[i]);
      if (idx < 0) {
        res[count] = i;
        count++;
      }
    }
    return res;
  }

  /**
   * The range is inclusive and taken by position, and each name is preceded by a space, so callers
   * trim or add to a space-joined list. Both names are expected to exist; getVarlist checks this
   * first.
   */
  public static String getBetween(String[] colNames, String col1, String col2) {
    int idx1 = getColumnIndex(colNames, col1);
    int idx2 = getColumnIndex(colNames, col2);

    if (idx1 > idx2) {
      SFIToolkit.errorln("columns out of order");
      return null;
    }
    String res = "";
    for (int i = idx1; i <= idx2; i++) {
      res += " " + colNames[i];
    }
    return res;
  }

  /**
   * Keeps the first occurrence of each word in its original order. After a removal, i is stepped
   * back so that the word shifted into slot i is checked next. For example, "a b a c b" becomes "a
   * b c".
   */
  private static String getUniqueList(String s) {
    String[] words = s.split(" ");
    List<String> uniqueWords = new ArrayList<String>(Arrays.asList(words));
    for (int i = 1; i < uniqueWords.size(); i++) {
      for (int j = 0; j < i; j++) {
        if (uniqueWords.get(i).equals(uniqueWords.get(j))) {
          uniqueWords.remove(i);
          i--;
          break;
        }
      }
    }
    String res = "";
    for (int i = 0; i < uniqueWords.size(); i++) {
      if (i == 0)
        res += uniqueWords.get(i);
      else
        res += " " + uniqueWords.get(i);
    }
    return res;
  }

  /**
   * matches() requires the whole name to fit the pattern, not just a part of it.
   * UNICODE_CHARACTER_CLASS lets \w cover non-ASCII letters and digits. Hits are space-joined in
   * column order; none gives "".
   */
  private static String getMatches(String[] colNames, String pattern) {
    String res = "";
    Pattern p = Pattern.compile(pattern, Pattern.UNICODE_CHARACTER_CLASS);
    for (int i = 0; i < colNames.length; i++) {
      if (p.matcher(colNames[i]).matches()) {
        if (res.equals("")) {
          res += colNames[i];
        } else {
          res += " " + colNames[i];
        }
      }
    }
    return res;
  }

  /**
   * Positions are 1-based and counted within cols (the varlist order), not within colnames. For
   * example, varlist "b a" with colnames {a,b} and coltypes {enum,real} gives "2". Every listed
   * name must exist in colnames, and null means no enum column.
   */
  public static String getCatColumnIndices(String[] colnames, String[] coltypes, String varlist) {
    String[] cols = null;
    if (varlist == null) {
      cols = colnames;
    } else {
      cols = varlist.split(" ");
    }

    String res = "";
    int idx = -1;
    for (int i = 0; i < cols.length; i++) {
      idx = getColumnIndex(colnames, cols[i]);
      if (coltypes[idx].equals("enum")) {
        res += " " + (i + 1);
      }
    }
    if (res.length() == 0) return null;
    else return res.trim();
  }

  /**
   * Each token is tried in turn as an exact name, a range containing '-', a ~ pattern needing one
   * match, a * or ? pattern keeping all matches, and finally a prefix needing one match. The
   * joined result is deduplicated, so "a a-c" over columns a b c yields "a b c".
   */
  public static String getVarlist(String[] colNames, String varlist, String frameid) {
    String res = "";

    String s = null, s1 = null, s2 = null, pattern = null;
    int pos = 0;
    String bet;

    String[] cols = varlist.split(" ");

    for (int i = 0; i < cols.length; i++) {
      s = cols[i];

      // valid column
      if (isValidColumn(colNames, s)) {
        res = res + " " + s;
        continue;
      } else {
        // A token that is itself a column name never reaches this point, even if it contains '-'.
        // Wildcards cannot be mixed with a range.
        pos = s.indexOf("-");
        if (pos >= 0) {
          if (s.indexOf("*") >= 0 || s.indexOf("?") >= 0 || s.indexOf("~") >= 0) {
            SFIToolkit.errorln("- invalid name");
            return null;
          }
          
          if (pos == s.length()-1) {
            SFIToolkit.errorln("column {bf:"+s+"} not found in {bf:" + frameid + "} H2O frame");
            return null;
          }

          // The split is at the first '-', and both ends must be exact column names.
          s1 = s.substring(0, pos);
          s2 = s.substring(pos + 1);

          if (!isValidColumn(colNames, s1)) {
            SFIToolkit.errorln("column {bf:"+s1+"} not found in {bf:" + frameid + "} H2O frame");
            return null;
          }

          if (!isValidColumn(colNames, s2)) {
            SFIToolkit.errorln("column {bf:"+s2+"} not found in {bf:" + frameid + "} H2O frame");
            return null;
          }

          bet = getBetween(colNames, s1, s2);
          if (bet == null)
            return null;

          res = res + " " + bet;

          continue;
        }

        if (s.indexOf("~") >= 0) {
          if (s.indexOf("*") >= 0 || s.indexOf("?") >= 0) {
            SFIToolkit.errorln(s
                + ": may not combine ~ and *-or-? notation");
            return null;
          }

          // Each ~ becomes \w*, so "in~e" matches "income", and exactly one column may match.
          pattern = s.replace("~", "\\w*");
          String match1 = getMatches(colNames, pattern);
          if (match1.equals("")) {
            SFIToolkit.errorln("column {bf:"+s+"} not found in {bf:" + frameid + "} H2O frame");
            return null;
          }
          if (match1.split(" ").length >= 2) {
            SFIToolkit.errorln(s + "* ambiguous abbreviation");
            return null;
          }

          res = res + " " + match1;
          continue;
        }

        if (s.indexOf("*") >= 0 || s.indexOf("?") >= 0) {
          // A * becomes \w* and a ? becomes exactly one \w, so "x?" matches "x1" but not "x12".
          // All matches are kept in column order.
          pattern = s.replace("*", "\\w*").replace("?", "\\w");

          String match2 = getMatches(colNames, pattern);
          if (match2.equals("")) {
            SFIToolkit.errorln("column {bf:"+s+"} not found in {bf:" + frameid + "} H2O frame");
            return null;
          }
          String[] matches = match2.split(" ");
          for (int j = 0; j < matches.length; j++) {
            res += " " + matches[j]; 
          }
          continue;
        }

        // single abbreviation
        pattern = s + "\\w+";
        // The trailing \w+ needs at least one more character, which is consistent with exact names
        // having been accepted earlier. "inc" over income and inches is rejected as ambiguous.
        String matches3 = getMatches(colNames, pattern);
        if (matches3.equals("")) {
          SFIToolkit.errorln("column {bf:"+s+"} not found in {bf:" + frameid + "} H2O frame");
          return null;
        }
        if (matches3.split(" ").length >= 2) {
          SFIToolkit.errorln(s + " ambiguous abbreviation");
          return null;
        }

        res = res + " " + matches3;
        continue;
      }
    }

    //unique list
    return getUniqueList(res.trim());
  }

  /**
   * The scan walks back while single characters parse as digits. "x12" gives {"x","12"}, "123"
   * gives {"","123"}, and a name with no trailing digit gives null.
   */
  public static String[] parseVariableSuffixWithNumber(String s) {
    String[] res = new String[2];

    int i = -1;
    i = s.length() - 1;
    while (i >= 0) {
      String ch = s.substring(i, i + 1);
      try {
        Integer.parseInt(ch);
        i--;
        continue;
      } catch (Exception e) {
        break;
      }
    }

    if (i == (s.length() - 1))
      return null; // no suffix number

    res[0] = s.substring(0, i + 1);
    res[1] = s.substring(i + 1);

    return res;
  }

  /**
   * Tokens that are valid names pass through unchanged. Otherwise a token must be
   * stem+num1-stem+num2 with the same stem and num1 <= num2. "v2-v4" gives "v2 v3 v4", and
   * "v01-v03" gives "v1 v2 v3" because the numbers lose their leading zeros.
   */
  public static String getNewVarlist(String varlist) {
    String res = "";

    String s = null, s1 = null, s2 = null;

    int pos = 0;
    int num1 = 0, num2 = 0;
    String[] twoparts1, twoparts2;

    String[] cols = varlist.split(" ");

    for (int i = 0; i < cols.length; i++) {
      s = cols[i];

      // valid column
      if (SFIToolkit.isValidName(s)) {
        res = res + " " + s;
        continue;
      } else {
        // A token that is not a valid name and has no '-' cannot be a range, so it fails here.
        pos = s.indexOf("-");
        if (pos < 0) {
          SFIToolkit.errorln("column {bf:"+s+"} not found");
          return null;
        }

        if (pos == s.length() - 1) {
          SFIToolkit.errorln(s + " invalid name");
          return null;
        }

        s1 = s.substring(0, pos);
        s2 = s.substring(pos + 1);

        if (!SFIToolkit.isValidName(s1)) {
          SFIToolkit.errorln(s1 + " invalid name");
          return null;
        }

        if (!SFIToolkit.isValidName(s2)) {
          SFIToolkit.errorln(s2 + " invalid name");
          return null;
        }

        twoparts1 = parseVariableSuffixWithNumber(s1);
        if (twoparts1 == null) {
          SFIToolkit.errorln("illegal names specified");
          return null;
        }
        s1 = twoparts1[0];
        // A digit suffix beyond int range makes parseInt throw NumberFormatException instead of
        // returning null.
        num1 = Integer.parseInt(twoparts1[1]);

        twoparts2 = parseVariableSuffixWithNumber(s2);
        if (twoparts2 == null) {
          SFIToolkit.errorln("illegal names specified");
          return null;
        }
        s2 = twoparts2[0];
        num2 = Integer.parseInt(twoparts2[1]);

        if (!s1.equals(s2)) {
          SFIToolkit.errorln("illegal names specified");
          return null;
        }

        if (num1 > num2) {
          SFIToolkit.errorln("illegal names specified");
          return null;
        }

        for (int j = num1; j <= num2; j++) {
          res = res + " " + s1 + j;
        }
      }
    }
    return res.trim();
  }

  public static String makeColName(String s) {
    return makeColName(s, true);
  }

  /**
   * Valid names are returned as given. Otherwise a leading digit gets "_" prepended before
   * Data.makeVarName is applied.
   */
  public static String makeColName(String s, boolean retainCase) {

    if (SFIToolkit.isValidName(s)) {
      return s;
    }

    char s0 = s.charAt(0);

    if (s0 >= '0' && s0 <= '9') {
      return Data.makeVarName("_"+ s, retainCase);
    } else {
      return Data.makeVarName(s, retainCase);
    }
  }

  /**
   * Builds a JSON-style array with commas and no spaces. Every element is cast to String, and with
   * isvar set each one first passes through makeColName.
   */
  public static String getQuotedList(JSONArray arr, boolean isvar) {
    String res = "[";
    for (int i = 0; i < arr.size(); i++) {
      if (i > 0)
        res += ",";
      if (isvar) {
        res += "\"" + makeColName((String) arr.get(i)) + "\"";
      } else {
        res += "\"" + (String) arr.get(i) + "\"";
      }
    }
    res += "]";
    return res;
  }

  /**
   * Separated by spaces, unlike getDoubleQuotedList: {a,b} gives "['a' 'b']", but "[\"a\",\"b\"]"
   * there.
   */
  public static String getSingleQuotedList(String[] arr) {
    String res = "[";
    for (int i = 0; i < arr.length; i++) {
      if (i == 0) {
        res += "'" + arr[i] + "'";
      } else {
        res += " '" + arr[i] + "'";
      }
    }
    res += "]";
    return res;
  }

  public static String getDoubleQuotedList(String[] arr) {
    String res = "[";
    for (int i = 0; i < arr.length; i++) {
      if (i == 0) {
        res += "\"" + arr[i] + "\"";
      } else {
        res += ",\"" + arr[i] + "\"";
      }
    }
    res += "]";
    return res;
  }

  /**
   * sep goes between numbers only. For example, [1,2] with ", " gives "[1, 2]", and an empty array
   * gives "[]".
   */
  public static String getNumList(int[] arr, String sep) {
    String res = "[";
    for (int i = 0; i < arr.length; i++) {
      if (i == 0) {
        res += arr[i];
      } else {
        res += sep + arr[i];
      }
    }
    res += "]";
    return res;
  }

  /**
   * Given fractions are kept as they are. The unspecified ones share 1 minus the given sum in
   * proportion to the defaults. For example, real 0.6 alone leaves 0.4 with sum_remain 0.5, giving
   * categorical 0.16, integer 0.16, binary 0.08, and time and string 0. A sum more than 1e-6 above
   * 1 always fails; a short sum fails only when no unspecified fraction has a nonzero default,
   * as when all six are given or only time and string are left out.
   */
  public static double[] getColumnFractions(String realfr, String catfr, String intfr, 
      String binfr, String timefr, String strfr) {
    // Slots run real, categorical, integer, binary, time, string, in the same order as the
    // parameters; indicator marks the slots the caller supplied.
    double[] fracs = new double[]{.5,.2,.2,.1,0,0};  //  default
    double[] indicator = new double[]{0,0,0,0,0,0};
    double sum = 0, realfrac = 0, catfrac = 0, intfrac = 0, binfrac = 0;
    double timefrac = 0, strfrac = 0;
    int count = 0;
    double remain = 0.0, sum_remain = 0.0;
    
    if (realfr != null) {
      realfrac = Double.parseDouble(realfr);
      count++;
      indicator[0] = 1;
    } else {
      sum_remain += fracs[0];
    }
    
    if (catfr != null) {
      catfrac = Double.parseDouble(catfr);
      count++;
      indicator[1] = 1;
    } else {
      sum_remain += fracs[1];
    }

    if (intfr != null) {
      intfrac = Double.parseDouble(intfr);
      count++;
      indicator[2] = 1;
    } else {
      sum_remain += fracs[2];
    }
    
    if (binfr != null) {
      binfrac = Double.parseDouble(binfr);
      count++;
      indicator[3] = 1;
    } else {
      sum_remain += fracs[3];
    }

    if (timefr != null) {
      timefrac = Double.parseDouble(timefr);
      count++;
      indicator[4] = 1;
    } else {
      sum_remain += fracs[4];
    }

    if (strfr != null) {
      strfrac = Double.parseDouble(strfr);
      count++;
      indicator[5] = 1;
    } else {
      sum_remain += fracs[5];
    }
    
    sum = realfrac + catfrac + intfrac + binfrac + timefrac + strfrac;
    
    if (sum >= 1.000001) {
      SFIToolkit.errorln("sum of real, categorical, integer, binary, time, and string column fractions cannot add up to a number greater than 1");
      return null;
    }
    
    // A sum within 1e-6 of 1 skips redistribution, so unspecified fractions stay 0. For example,
    // real 0.5 and categorical 0.5 leave the other four at 0.
    if (sum < 0.999999) {
      if (count == 6 || sum_remain == 0) {
        SFIToolkit.errorln("sum of real, categorical, integer, binary, time, and string column fractions add up to a number less than 1");
        return null;
      } else {
        remain = 1.0 - sum;
        for (int i = 0; i < fracs.length; i++) {
          if (indicator[i] == 0) {
            if (i == 0) {
              realfrac = remain * fracs[i] / sum_remain;
            } else if (i == 1) {
              catfrac = remain * fracs[i] / sum_remain;
            } else if (i == 2) {
              intfrac = remain * fracs[i] / sum_remain;
            } else if (i == 3) {
              binfrac = remain * fracs[i] / sum_remain;
            } else if (i == 4) {
              timefrac = remain * fracs[i] / sum_remain;
            } else {
              strfrac = remain * fracs[i] / sum_remain;
            }
          }
        }
      }
    }
    // The defaults array is reused as the result, so every slot is overwritten here.
    fracs[0] = realfrac;
    fracs[1] = catfrac;
    fracs[2] = intfrac;
    fracs[3] = binfrac;
    fracs[4] = timefrac;
    fracs[5] = strfrac;
    return fracs;
  }

  /**
   * Each space-separated number is replaced by its reciprocal, so "2 4" gives "0.5 0.25". A "0"
   * gives Infinity under double division.
   */
  public static String getInverse(String s) {
    String[] arr = s.split(" ");
    String res = "";
    for (int i = 0; i < arr.length; i++) {
      if (i == 0) {
        res += (1/Double.parseDouble(arr[i]));
      } else {
        res += " " + (1/Double.parseDouble(arr[i]));
      }
    }
    return res;
  }
  
  /**
   * Collects the text inside each unquoted (...) group. After a group closes, s is cut after the
   * ')' and i jumps to the next '(', so text between groups is skipped. For example, "f(x y) g(z)"
   * gives {"x y","z"}. A " pair protects ')', and so does a `"...' compound quote. Inside a
   * compound quote the " characters do not toggle hasquote. Quote characters are kept in the
   * output.
   */
  public static String[] parseParentheses(String s) {
    Vector<String> v = new Vector<String>();
    Object[] array = null;
    char ch;
    boolean hasdoublequote = false;
    boolean hasquote = false;
    String tmp = "";
    int pos = s.indexOf("(");
    for (int i = pos+1; i < s.length(); i++) {
      ch = s.charAt(i);
      if (ch == '`') {
        if (i < s.length() - 1) {
          if (s.charAt(i+1) == '"') {
            hasdoublequote = true;
          }
        }
        tmp += ch;
        
      } else if (ch == '"') {
        if (i < s.length() - 1) {
          if (s.charAt(i+1) == '\'') {
            hasdoublequote = false;
            tmp += ch; 
            continue;
          }
        }
        if (!hasdoublequote) {
          if (hasquote) {
            hasquote = false;
          } else {
            hasquote = true;
          }
        }
        tmp += ch;
      } else if (ch == ')') {
        if (hasdoublequote || hasquote) {
          tmp += ch;
        } else {
          v.add(tmp);
          tmp = "";
          s = s.substring(i+1);
          pos = s.indexOf("(");
          i = pos;
        }
      } else {
        tmp += ch;
      }
    }
    array = v.toArray();
    return (Arrays.copyOf(array, array.length, String[].class));
  }
  
  /**
   * "proper" uppercases the first character and lowercases the rest, so "inCOME" becomes "Income".
   * Any other cases value returns colname unchanged.
   */
  public static String getColNameByCase(String colname, String cases) {
    if (cases.equals("upper")) 
      return colname.toUpperCase();
    if (cases.equals("lower"))
      return colname.toLowerCase();
    if (cases.equals("proper"))
      return colname.substring(0, 1).toUpperCase() + colname.substring(1).toLowerCase();
    
    return colname;
  }

  /**
   * ndigits is a count of hex digits. A 1 bit placed just above them forces zero padding, and
   * substring(1) then drops it. For example, val 0xAB with ndigits 4 gives 0x100AB, then "100ab",
   * then "00ab". ndigits must stay below 16, since a shift by 64 wraps to a shift by 0.
   */
  private static String getUUIDHex(long val, int ndigits) {
    long high = 1L << (ndigits*4);
    return Long.toHexString(high | (val & (high - 1))).substring(1); 
  }
  
  // 16 bytes together to get the uuid high bits and low bits
  public static String getUUID(long lowbit, long highbit) {
    // Field widths are 8-4-4-4-12 hex digits. hi0, hi1 and hi2 take bits 63-32, 31-16 and 15-0 of
    // highbit, lo0 takes bits 63-48 of lowbit, and lo1 its low 48. The arithmetic shifts may
    // sign-extend, but getUUIDHex masks to ndigits so extra bits never appear.
    String hi0 = getUUIDHex(highbit >> 32, 8);
    String hi1 = getUUIDHex(highbit >> 16, 4);
    String hi2 = getUUIDHex(highbit, 4);
    String lo0 = getUUIDHex(lowbit >> 48, 4);
    String lo1 = getUUIDHex(lowbit, 12);
    
    return hi0+"-"+hi1+"-"+hi2+"-"+lo0+"-"+lo1;
  }
  
  /**
   * A single-quoted string gets the four characters backslash, x, 0, 0 inserted before its closing
   * quote, so 'abc' becomes 'abc\x00'. Other strings are returned as they are. A lone "'" passes
   * both tests and makes substring throw.
   */
  public static String encodeStr(String s) {
    if (s.startsWith("'") && s.endsWith("'")) {
      return "'" + s.substring(1,s.length()-1) + "\\x00'";
    } else {
      return s;
    }
  }
}
