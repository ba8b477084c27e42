/*
 * Runs the frame commands against an H2O cluster by building Rapids expressions and REST requests,
 * and keeps a session view of frames in two shared static fields: h2oframes, the known ids, and
 * curframe, the current one. Most commands load the current frame to read its column names and
 * types, expand a column list, build one expression, and pass it to assignCurrent, which writes
 * the result back under curframe and re-registers it. Commands that take "[varlist] [if] [in]"
 * call parseLhs and then select, whose result must be removed by the caller unless it equals
 * curframe. File input goes through upload or ImportFiles and then parse; dataset output goes
 * through toDataset.
 */
package com.fendanex.h2o.frame;

import com.fendanex.h2o.StH2OError;
import com.fendanex.h2o.StH2OJob;
import com.fendanex.h2o.StH2OParser;
import com.fendanex.h2o.StH2OUtil;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Data;
import com.fendanex.sfi.Missing;
import com.fendanex.sfi.SFIToolkit;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The frame commands. Each works on the cluster it is given, mostly on the current frame, through
 * Rapids expressions and REST calls. Every frame the commands create, find or change is kept in
 * h2oframes under its id; a changed frame gets a fresh, unloaded entry, so the next reader loads it
 * again. Each method returns 0 on success or the return code of the error it printed.
 */
public class StH2OFrameDriver {

    /**
     * The id of the current working frame; null when none is set.
     */
    public static String curframe = null;

    /**
     * The frames known to this session, by id. A frame that is not in the map counts as not found.
     */
    public static Map<String, StH2OFrame> h2oframes = new HashMap<>();

    /**
     * Rows fetched per request when a frame is copied into the dataset.
     */
    private static final int ROWS_PER_CHUNK = 10000;

    /**
     * The dataset's time origin, 01jan1960 00:00:00.
     */
    private static final LocalDateTime TIME_ORIGIN = LocalDateTime.of(1960, 1, 1, 0, 0, 0);

    /**
     * All members are static, so no instance is ever made.
     */
    private StH2OFrameDriver() {
    }

    //
    // helpers
    //

    /**
     * Puts a fresh, unloaded entry for id into h2oframes, replacing any old one.
     */
    private static StH2OFrame register(StH2OCluster stcluster, String id) {
        // A new object is built instead of clearing the old entry, so the old object is left as it
        // was while the map points at the fresh, unloaded one.
        StH2OFrame fr = new StH2OFrame(stcluster);
        fr.setId(id);
        h2oframes.put(id, fr);
        return fr;
    }

    /**
     * Removes id from h2oframes, and clears curframe when it was the current frame.
     */
    private static void unregister(String id) {
        h2oframes.remove(id);
        // equals is called on id, so a null curframe simply never matches.
        if (id.equals(curframe)) {
            curframe = null;
        }
    }

    /**
     * Loads the current frame from the cluster and stores it back in h2oframes. Returns null after
     * printing an error when no current frame is set or it cannot be loaded.
     */
    private static StH2OFrame loadCurrent(StH2OCluster stcluster) {
        if (curframe == null) {
            StH2OError.noCurrentFrameSet();
            return null;
        }
        // Delegates to loadFrame, so a current frame that is no longer in h2oframes is reported as
        // not found instead of being loaded.
        return loadFrame(stcluster, curframe);
    }

    /**
     * Loads frame id, which must be in h2oframes, and stores the loaded object back.
     */
    private static StH2OFrame loadFrame(StH2OCluster stcluster, String id) {
        if (!h2oframes.containsKey(id)) {
            StH2OError.frameNotFound(id);
            return null;
        }
        // A fresh object is loaded instead of reusing the map entry, so each call re-reads the
        // frame from the cluster; on a failed load the map keeps its previous entry and null is
        // returned.
        StH2OFrame fr = new StH2OFrame(stcluster);
        fr.setId(id);
        if (fr.load(-1, -1) > 0) {
            return null;
        }
        // Storing the loaded object lets later lookups in h2oframes see its metadata until the
        // next register replaces it.
        h2oframes.put(id, fr);
        return fr;
    }

    /**
     * Expands a column list against colNames. Returns the expanded list, or null after printing an
     * error; the return code is then left in rc[0].
     */
    private static String expandVarlist(String[] colNames, String list, String frameid, int[] rc) {
        // result is read only for the keys "rc" and "varlist". rc is an out-parameter because the
        // return value carries the list, so callers test for null and then return rc[0].
        Map<String, Object> result = StH2OParser.getVarlist(colNames, list, frameid, false, false);
        rc[0] = (int) result.get("rc");
        if (rc[0] > 0) {
            return null;
        }
        return (String) result.get("varlist");
    }

    /**
     * Runs expr, printing msg when the cluster refuses it.
     */
    private static int rapids(StH2OCluster stcluster, String expr, String msg) {
        // Any positive code counts as failure; msg is printed only then, and the code is returned
        // either way so that callers can pass it up.
        int rc = stcluster.rapids(expr);
        if (rc > 0) {
            SFIToolkit.errorln(msg);
        }
        return rc;
    }

    /**
     * Replaces the current frame with the result of expr, an expression over the current frame.
     */
    private static int assignCurrent(StH2OCluster stcluster, String expr) {
        // expr may itself refer to curframe, as every caller's does, and assign stores the result
        // under the same id. On failure the map entry is left untouched.
        int rc = rapids(stcluster, "(assign " + curframe + " " + expr + ")",
                "failed to modify H2O frame {bf:" + curframe + "}");
        if (rc > 0) {
            return rc;
        }
        // The stale entry is replaced so that the next loadCurrent reads the changed columns and
        // sizes.
        register(stcluster, curframe);
        return 0;
    }

    /**
     * Binds the rows and columns that a parsed "[varlist] [if] [in]" selects from fr to a new
     * temporary frame and returns its id. When nothing is selected, fr's own id is returned. On
     * failure null is returned after an error was printed. varlist is already expanded, or null.
     */
    private static String select(StH2OCluster stcluster, StH2OFrame fr, StH2OParser parser, String varlist) {
        // tmpfr is allocated before the call because generateIfInExpr binds any in-range to it;
        // the names passed are fr's, so columns in the if condition are looked up there.
        String[] colNames = fr.getColNames();
        String tmpfr = StH2OUtil.getTempFrame();
        String rowexpr = parser.generateIfInExpr(fr.getId(), tmpfr, colNames, parser.ifstr, parser.nobs);
        if (rowexpr == null) {
            return null;
        }
        rowexpr = rowexpr.trim();
        // An empty row expression means neither if nor in was given, so the source is the frame
        // itself; with a varlist it is then wrapped as (cols source indices).
        String src = rowexpr.equals("") ? fr.getId() : rowexpr;
        if (varlist != null) {
            src = "(cols " + src + " " + StH2OFrameUtil.getColumnListIndex(colNames, varlist) + ")";
        }
        // Only when neither rows nor columns were selected does src stay equal to the frame id. No
        // copy is made then, and callers compare the result with curframe to know they must not
        // remove it.
        if (src.equals(fr.getId())) {
            return src;
        }
        String selfr = StH2OUtil.getTempFrame();
        // tmp= gives the selection the temporary key selfr, which the caller removes after use.
        int rc = rapids(stcluster, "(tmp= " + selfr + " " + src + ")", "failed to select the data of H2O frame {bf:"
                + fr.getId() + "}");
        // With both if and in, the in-range was bound to tmpfr first.
        if (parser.nobs != null && !parser.ifstr.equals("")) {
            stcluster.rmFrame(tmpfr);
        }
        // When the cluster refused the selection, selfr was not created, and null tells the caller
        // an error was already printed.
        if (rc > 0) {
            return null;
        }
        return selfr;
    }

    /**
     * Parses "[varlist] [if] [in]" of the current frame fr into parser and returns the expanded
     * varlist in sel[0] (null for all columns). Returns a return code.
     */
    private static int parseLhs(StH2OFrame fr, StH2OParser parser, String[] sel) {
        // The steps run in order: syntax, then the in-range checked against the frame's row count,
        // then the varlist expanded against its names. The first positive code stops the sequence.
        int rc = parser.parseSyntax();
        if (rc > 0) {
            return rc;
        }
        rc = parser.parseObs(fr.getNrows());
        if (rc > 0) {
            return rc;
        }
        // sel[0] is reset so that it holds null, meaning all columns, whenever no varlist was
        // typed.
        sel[0] = null;
        if (!parser.colstr.equals("")) {
            int[] vrc = new int[1];
            sel[0] = expandVarlist(fr.getColNames(), parser.colstr, fr.getId(), vrc);
            if (sel[0] == null) {
                return vrc[0];
            }
        }
        return 0;
    }

    /**
     * Quotes a Rapids string literal.
     */
    private static String quote(String s) {
        // Backslashes are doubled before quotes are escaped, because the other order would double
        // the backslash added for each quote. For example, a"b becomes "a\"b".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Sends a parse of the raw source frames: ParseSetup guesses the layout, then Parse builds
     * dest. names and types, when not null, replace the guessed column names and types.
     */
    private static int parse(StH2OCluster stcluster, String[] sources, String dest, int header, String delimiter,
            String nastring, String skipcols, String[] names, String[] types) {
        // A negative result marks an unknown delimiter; it is checked before any request, so
        // nothing is sent to the cluster.
        int sep = StH2OUtil.getDelimiter(delimiter);
        if (sep < 0) {
            SFIToolkit.errorln("invalid delimiter");
            return 198;
        }
        // srclist is built once and sent in both requests, so ParseSetup and Parse see the same
        // source frames in the same order.
        String srclist = StH2OFrameUtil.getDoubleQuotedList(sources);

        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("source_frames", srclist);
        params.put("check_header", header);
        params.put("separator", sep);
        // ParseSetup gets only the sources, the header choice and the separator; its reply
        // supplies the guesses that are reused in the Parse request.
        JSONObject setup = stcluster.stconn.doH2ORequest("/3/ParseSetup", "POST", params, null);
        if (setup == null) {
            SFIToolkit.errorln("failed to parse the file");
            return 198;
        }

        try {
            JSONArray jnames = (JSONArray) setup.get("column_names");
            JSONArray jtypes = (JSONArray) setup.get("column_types");
            // number_columns arrives as a JSON long, hence the cast through long. A missing key or
            // a wrong type throws, which the catch below reports.
            int ncols = (int) (long) setup.get("number_columns");
            String[] colnames = new String[ncols];
            String[] coltypes = new String[ncols];
            for (int j = 0; j < ncols; j++) {
                // Without column_names in the reply, names default to C1, C2 and so on by 1-based
                // position, so column j = 0 is named C1.
                colnames[j] = (jnames == null) ? ("C" + (j + 1)) : (String) jnames.get(j);
                coltypes[j] = (String) jtypes.get(j);
            }
            // Caller-supplied names and types replace the guessed arrays as a whole; putfr passes
            // one entry per variable, the same names it wrote as the CSV header.
            if (names != null) {
                colnames = names;
            }
            if (types != null) {
                coltypes = types;
            }

            params = new LinkedHashMap<>();
            params.put("destination_frame", dest);
            params.put("source_frames", srclist);
            params.put("parse_type", setup.get("parse_type"));
            params.put("separator", sep);
            params.put("number_columns", ncols);
            params.put("single_quotes", setup.get("single_quotes"));
            params.put("column_names", StH2OFrameUtil.getDoubleQuotedList(colnames));
            params.put("column_types", StH2OFrameUtil.getDoubleQuotedList(coltypes));
            // A header value of 0 lets the setup's own check_header guess stand; any other value
            // is sent as given.
            params.put("check_header", header == 0 ? setup.get("check_header") : header);
            params.put("chunk_size", setup.get("chunk_size"));
            // delete_on_done asks the cluster to delete the raw source frames once the parse is
            // done; on failure the callers remove those frames themselves.
            params.put("delete_on_done", true);

            // skipcols holds column names or 1-based column numbers.
            if (skipcols != null) {
                // Each token is tried as a column name first and then as a 1-based number. With
                // columns a b c, "b 3" gives indices 1 and 2, while "0" or "4" falls outside 0..2
                // and stops with 111.
                String[] skips = skipcols.trim().split("\\s+");
                int[] skipidx = new int[skips.length];
                for (int j = 0; j < skips.length; j++) {
                    int idx = StH2OFrameUtil.getColumnIndex(colnames, skips[j]);
                    if (idx < 0) {
                        try {
                            idx = Integer.parseInt(skips[j]) - 1;
                        } catch (NumberFormatException e) {
                            idx = -1;
                        }
                    }
                    if (idx < 0 || idx >= ncols) {
                        SFIToolkit.errorln("column {bf:" + skips[j] + "} not found in the file");
                        return 111;
                    }
                    skipidx[j] = idx;
                }
                params.put("skipped_columns", StH2OFrameUtil.getNumList(skipidx, ","));
            }

            if (nastring != null) {
                // Every column gets the same single NA string, so with three columns and nastring
                // NA the value is [["NA"],["NA"],["NA"]].
                String na = "[";
                for (int j = 0; j < ncols; j++) {
                    na += (j == 0 ? "" : ",") + "[" + quote(nastring) + "]";
                }
                params.put("na_strings", na + "]");
            }
        } catch (Exception e) {
            SFIToolkit.errorln("failed to parse the file");
            return 198;
        }

        JSONObject jobObject = stcluster.stconn.doH2ORequest("/3/Parse", "POST", params, null);
        if (jobObject == null) {
            SFIToolkit.errorln("failed to parse the file");
            return 198;
        }
        // The Parse reply describes a job, and poll's return code decides success; the job's
        // exception text is printed in place of the generic message when there is one.
        StH2OJob job = new StH2OJob(stcluster, jobObject);
        int rc = job.poll();
        if (rc > 0) {
            if (job.getException() != null) {
                SFIToolkit.errorln(job.getException());
            } else {
                SFIToolkit.errorln("failed to parse the file");
            }
            return rc;
        }
        return 0;
    }

    /**
     * Checks that frame id may be created: it must not exist unless replace is set, in which case
     * the old frame is removed.
     */
    private static int checkNewFrame(StH2OCluster stcluster, String id, boolean replace) {
        // Only ids in h2oframes count as existing, so a frame on the cluster that this session has
        // not seen is not detected here. With replace, the old frame is removed from the cluster
        // and the map before the new one is made, so if the later import or parse fails, the old
        // frame is already gone.
        if (h2oframes.containsKey(id)) {
            if (!replace) {
                return StH2OError.alreadyExist("H2O frame", id);
            }
            stcluster.rmFrame(id);
            h2oframes.remove(id);
        }
        return 0;
    }

    /**
     * Records a newly created frame and makes it current when asked.
     */
    private static void created(StH2OCluster stcluster, String id, boolean current) {
        // The frame is made current only after register, so curframe names an id that is in the
        // map.
        register(stcluster, id);
        if (current) {
            curframe = id;
        }
    }

    /**
     * Returns the default frame id for a file: its name without extension, made a valid name.
     */
    private static String getFrameIdByFile(String path) {
        // Only the last extension is stripped, and a leading dot is kept: data.tar.gz gives
        // data.tar, and .csv stays .csv because its dot is at position 0. makeColName then adjusts
        // the result.
        String name = new File(path).getName();
        int pos = name.lastIndexOf('.');
        if (pos > 0) {
            name = name.substring(0, pos);
        }
        return StH2OFrameUtil.makeColName(name, true);
    }

    /**
     * Shows a list of values and returns it in r(levels). Strings are put in compound quotes unless
     * clean is set.
     */
    private static int showLevels(ArrayList<String> values, boolean isstr, boolean clean, String separator) {
        // Values are joined with separator, and strings are wrapped in compound quotes unless
        // clean is set; a and b with a space separator give `"a"' `"b"'.
        String res = "";
        for (int i = 0; i < values.size(); i++) {
            String v = values.get(i);
            if (isstr && !clean) {
                v = "`\"" + v + "\"'";
            }
            res += (i == 0 ? "" : separator) + v;
        }
        StH2OUtil.textln(res, true);
        // r() is cleared first, then r(r) gets the count and r(levels) the joined text. That text
        // is wrapped in compound quotes so that the quotes inside it survive.
        SFIToolkit.executeCommand("return clear", false);
        SFIToolkit.executeCommand("return scalar r =" + values.size(), false);
        SFIToolkit.executeCommand("return local levels `\"" + res + "\"'", false);
        return 0;
    }

    /**
     * Collects the distinct values of the one-column expression colexpr, of column type type, in
     * ascending order. Returns null after printing an error.
     */
    private static ArrayList<String> getDistinct(StH2OCluster stcluster, String colexpr, String type,
            boolean missing) {
        // The cluster finds no distinct values of a string column, only of its levels.
        if (type.equals("string")) {
            colexpr = "(as.factor " + colexpr + ")";
        }
        String tmpfr = StH2OUtil.getTempFrame();
        // unique takes the missing flag as True or False; the result is sorted on column 0, with
        // [1] for ascending order, and kept under the temporary key tmpfr.
        String expr = "(tmp= " + tmpfr + " (sort (unique " + colexpr + " " + (missing ? "True" : "False")
                + ") [0] [1]))";
        if (rapids(stcluster, expr, "failed to get the distinct values") > 0) {
            return null;
        }
        StH2OFrame fr = new StH2OFrame(stcluster);
        fr.setId(tmpfr);
        ArrayList<String> values = new ArrayList<>();
        // The first load is called with -1, -1 before the row count is read. The second fetches
        // nrows rows from offset 0, in the (count, offset) order that toDataset also uses. With
        // zero rows the second load is skipped and an empty list is returned.
        int rc = fr.load(-1, -1);
        long nrows = fr.getNrows();
        if (rc == 0 && nrows > 0) {
            rc = fr.load(nrows, 0);
        }
        if (rc > 0) {
            // tmpfr is removed on the load-failure path as well as on success; when the rapids
            // call itself failed, no frame had been made.
            stcluster.rmFrame(tmpfr);
            return null;
        }
        // The cluster keeps the missing value of a numeric column even when told to drop it.
        String vtype = fr.getColTypes()[0];
        boolean hasmiss = false;
        // Only the first column of the loaded data is read. Numbers are formatted with %18.0g and
        // trimmed. Missing numbers are dropped, or, with missing set, only noted, so that one "."
        // is added after the loop.
        for (Object o : fr.getData().get(0)) {
            if (vtype.equals("int") || vtype.equals("real")) {
                double d = (double) o;
                if (!Missing.isMissing(d)) {
                    values.add(SFIToolkit.formatValue(d, "%18.0g").trim());
                } else if (missing) {
                    hasmiss = true;
                }
            } else {
                // Any other column type, including the levels of a string column made categorical
                // above, is added as the string the load returned.
                values.add((String) o);
            }
        }
        // The cluster sorts a missing value first; the host sorts it after every number.
        if (hasmiss) {
            values.add(".");
        }
        stcluster.rmFrame(tmpfr);
        return values;
    }

    /**
     * Converts columns with op (as.factor, as.numeric or as.character), in place or into new
     * columns.
     */
    private static int convert(StH2OCluster stcluster, String op, String colnames, String newnames, boolean replace) {
        StH2OFrame fr = loadCurrent(stcluster);
        if (fr == null) {
            return 198;
        }
        String[] colNames = fr.getColNames();
        int[] rc = new int[1];
        String cols = expandVarlist(colNames, colnames, curframe, rc);
        if (cols == null) {
            return rc[0];
        }
        // The expanded list is separated by single spaces, so splitting on one space gives one
        // name per column.
        String[] acols = cols.split(" ");

        String[] anew = null;
        if (newnames != null) {
            // getNewVarlist returns null for a bad list. The new names must match the converted
            // columns one to one, so two columns need two new names.
            String news = StH2OFrameUtil.getNewVarlist(newnames);
            if (news == null) {
                return 198;
            }
            anew = news.split(" ");
            if (anew.length != acols.length) {
                SFIToolkit.errorln("number of new column names does not match number of columns");
                return 198;
            }
            for (int j = 0; j < anew.length; j++) {
                // A new name may not be the name of any existing column of the frame.
                if (StH2OFrameUtil.isValidColumn(colNames, anew[j])) {
                    return StH2OError.alreadyExist("column", anew[j]);
                }
            }
        } else if (!replace) {
            SFIToolkit.errorln("option {bf:generate()} or {bf:replace} required");
            return 198;
        }

        // expr starts as the frame id, and each column wraps it once more. Converting columns 0
        // and 2 in place gives (:= (:= fr conv0 [0] []) conv2 [2] []), which is applied in a
        // single assign. Each conv reads the column from the unchanged frame.
        String expr = curframe;
        for (int j = 0; j < acols.length; j++) {
            int idx = StH2OFrameUtil.getColumnIndex(colNames, acols[j]);
            String conv = "(" + op + " (cols " + curframe + " [" + idx + "]))";
            if (anew != null) {
                expr = "(append " + expr + " " + conv + " " + quote(anew[j]) + ")";
            } else {
                // The empty row list [] stands for every row, whereas imputefr passes a row mask
                // in this position.
                expr = "(:= " + expr + " " + conv + " [" + idx + "] [])";
            }
        }
        return assignCurrent(stcluster, expr);
    }

    /**
     * Binds the frames by columns or by rows into frinto, or into the first frame.
     */
    private static int bind(StH2OCluster stcluster, String[] frames, String frinto, boolean byRow) {
        // Every id must be known before any frame is loaded, so an unknown later id fails before
        // any cluster work is done.
        for (int i = 0; i < frames.length; i++) {
            if (!h2oframes.containsKey(frames[i])) {
                return StH2OError.frameNotFound(frames[i]);
            }
        }
        // Only row binding is checked here, for the same column count, names and types as the
        // first frame; column binding goes to StH2OFrame.bind without these checks.
        if (byRow) {
            StH2OFrame first = loadFrame(stcluster, frames[0]);
            if (first == null) {
                return 198;
            }
            for (int i = 1; i < frames.length; i++) {
                StH2OFrame fr = loadFrame(stcluster, frames[i]);
                if (fr == null) {
                    return 198;
                }
                if (fr.getNcols() != first.getNcols()
                        || !StH2OFrameUtil.compareArr(first.getColNames(), fr.getColNames())) {
                    SFIToolkit.errorln("column names of H2O frame {bf:" + frames[i]
                            + "} do not match those of H2O frame {bf:" + frames[0] + "}");
                    return 198;
                }
                if (!StH2OFrameUtil.compareColTypes(first.getColTypes(), fr.getColTypes())) {
                    SFIToolkit.errorln("column types of H2O frame {bf:" + frames[i]
                            + "} do not match those of H2O frame {bf:" + frames[0] + "}");
                    return 198;
                }
            }
        }
        int rc = StH2OFrame.bind(stcluster, frames, frinto, byRow);
        if (rc > 0) {
            return rc;
        }
        // Without frinto the result takes the first frame's id, so that id's entry is replaced
        // with an unloaded one.
        register(stcluster, frinto == null ? frames[0] : frinto);
        return 0;
    }

    //
    // frame commands
    //

    /**
     * Gives frame oldname the id newname.
     */
    public static int assignfr(StH2OCluster stcluster, String oldname, String newname) {
        if (!h2oframes.containsKey(oldname)) {
            return StH2OError.frameNotFound(oldname);
        }
        if (h2oframes.containsKey(newname)) {
            return StH2OError.alreadyExist("H2O frame", newname);
        }
        // Renaming is a copy under newname followed by removal of oldname; if the copy fails,
        // nothing is removed.
        int rc = rapids(stcluster, "(assign " + newname + " " + oldname + ")",
                "failed to assign H2O frame {bf:" + oldname + "} to {bf:" + newname + "}");
        if (rc > 0) {
            return rc;
        }
        // The return code of rmFrame is not checked, so the rename counts as done once the copy
        // has succeeded.
        stcluster.rmFrame(oldname);
        h2oframes.remove(oldname);
        register(stcluster, newname);
        // The current frame follows its rename, so curframe keeps naming an id that is in the map.
        if (oldname.equals(curframe)) {
            curframe = newname;
        }
        return 0;
    }

    public static int cbindfr(StH2OCluster stcluster, String[] frames, String frinto) {
        return bind(stcluster, frames, frinto, false);
    }

    public static int rbindfr(StH2OCluster stcluster, String[] frames, String frinto) {
        return bind(stcluster, frames, frinto, true);
    }

    /**
     * Makes frameid the current frame. A frame this session has not seen is looked up on the
     * cluster only with force.
     */
    public static int changefr(StH2OCluster stcluster, String frameid, boolean force) {
        // A known id is made current without contacting the cluster.
        if (!h2oframes.containsKey(frameid)) {
            if (!force) {
                return StH2OError.frameNotFound(frameid);
            }
            StH2OFrame fr = new StH2OFrame(stcluster);
            fr.setId(frameid);
            // With force, the frame is loaded to prove that it exists; a load that succeeds but
            // reports fewer than zero columns is treated as not found as well.
            if (fr.load(-1, -1) > 0 || fr.getNcols() < 0) {
                return StH2OError.frameNotFound(frameid);
            }
            // The loaded object is stored in the map, so later commands treat this frame as known.
            h2oframes.put(frameid, fr);
        }
        curframe = frameid;
        return 0;
    }

    public static int copyfr(StH2OCluster stcluster, String oldname, String newname, boolean replace) {
        if (!h2oframes.containsKey(oldname)) {
            return StH2OError.frameNotFound(oldname);
        }
        // Unlike checkNewFrame, replace does not remove the old target first; the assign is sent
        // straight to newname.
        if (h2oframes.containsKey(newname) && !replace) {
            return StH2OError.alreadyExist("H2O frame", newname);
        }
        int rc = rapids(stcluster, "(assign " + newname + " " + oldname + ")",
                "failed to copy H2O frame {bf:" + oldname + "} to {bf:" + newname + "}");
        if (rc > 0) {
            return rc;
        }
        // Only newname gets a fresh entry; oldname keeps its entry, and curframe is unchanged even
        // when it names oldname.
        register(stcluster, newname);
        return 0;
    }

    /**
     * Creates a frame of random data through /3/CreateFrame. The column-type fractions not given
     * share the rest in proportion to their defaults; real columns take what the others leave.
     */
    public static int createfr(StH2OCluster stcluster, String frname, long rows, int cols, String seed,
            String coltypeseed, boolean randomize, long value, String realfr, long realr, String catfr, int factors,
            String intfr, long intr, String binfr, double binonefr, String timefr, String strfr, double missfr,
            boolean response, int resfactors, boolean current) {
        // Only the session map is checked; the cluster is not asked whether frname exists.
        if (h2oframes.containsKey(frname)) {
            return StH2OError.alreadyExist("H2O frame", frname);
        }
        // fracs is read by position: index 0 is not sent, since real columns take whatever the
        // others leave, and indices 1 to 5 go out as the categorical, integer, binary, time and
        // string fractions.
        double[] fracs = StH2OFrameUtil.getColumnFractions(realfr, catfr, intfr, binfr, timefr, strfr);
        if (fracs == null) {
            return 198;
        }

        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("dest", frname);
        params.put("rows", rows);
        params.put("cols", cols);
        // Each seed is left out of the request when it is null.
        if (seed != null) {
            params.put("seed", seed);
        }
        if (coltypeseed != null) {
            params.put("seed_for_column_types", coltypeseed);
        }
        params.put("randomize", randomize);
        params.put("value", value);
        params.put("real_range", realr);
        params.put("categorical_fraction", fracs[1]);
        params.put("factors", factors);
        params.put("integer_fraction", fracs[2]);
        params.put("integer_range", intr);
        params.put("binary_fraction", fracs[3]);
        params.put("binary_ones_fraction", binonefr);
        params.put("time_fraction", fracs[4]);
        params.put("string_fraction", fracs[5]);
        params.put("missing_fraction", missfr);
        params.put("has_response", response);
        params.put("response_factors", resfactors);

        JSONObject jobObject = stcluster.stconn.doH2ORequest("/3/CreateFrame", "POST", params, null);
        if (jobObject == null) {
            SFIToolkit.errorln("failed to create H2O frame {bf:" + frname + "}");
            return 198;
        }
        // CreateFrame replies with a job, and the frame is recorded only after poll reports
        // success.
        StH2OJob job = new StH2OJob(stcluster, jobObject);
        int rc = job.poll();
        if (rc > 0) {
            if (job.getException() != null) {
                SFIToolkit.errorln(job.getException());
            } else {
                SFIToolkit.errorln("failed to create H2O frame {bf:" + frname + "}");
            }
            return rc;
        }
        created(stcluster, frname, current);
        return 0;
    }

    /**
     * Describes the columns of the current frame.
     */
    public static int describefr(StH2OCluster stcluster, String collist, boolean simple, boolean fullnames,
            boolean numbers, boolean replace, boolean columnlist) {
        StH2OFrame fr = loadCurrent(stcluster);
        if (fr == null) {
            return 198;
        }
        // collist is expanded only when given; otherwise null is passed on to describe unchanged.
        if (collist != null) {
            int[] rc = new int[1];
            collist = expandVarlist(fr.getColNames(), collist, curframe, rc);
            if (collist == null) {
                return rc[0];
            }
        }
        fr.describe(collist, simple, fullnames, numbers, replace, columnlist);
        return 0;
    }

    /**
     * Lists the frames on the cluster and makes h2oframes match them.
     */
    public static int dirfr(StH2OCluster stcluster, boolean fullnames) {
        JSONObject jsonObject = stcluster.stconn.doH2ORequest("/3/Frames", "GET", null, null);
        if (jsonObject == null) {
            return StH2OError.failedToRetrieveFromH2O("the list of frames");
        }
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> lines = new ArrayList<>();
        // width starts at 32 and grows to the longest id only with fullnames; otherwise the column
        // stays 32 wide, and getFormatNameByWidth also receives any longer ids.
        int width = 32;
        try {
            JSONArray jframes = (JSONArray) jsonObject.get("frames");
            // Two passes are made: the first collects the ids and the final width, so the second
            // can format every line with that width.
            for (int i = 0; i < jframes.size(); i++) {
                JSONObject jfr = (JSONObject) jframes.get(i);
                String id = (String) ((JSONObject) jfr.get("frame_id")).get("name");
                ids.add(id);
                if (fullnames && id.length() > width) {
                    width = id.length();
                }
            }
            for (int i = 0; i < jframes.size(); i++) {
                JSONObject jfr = (JSONObject) jframes.get(i);
                String id = ids.get(i);
                String name = (id.equals(curframe) ? "* " : "  ")
                        + StH2OUtil.getFormatNameByWidth(id, width, true);
                // rows, columns and byte_size are JSON longs; if any is missing, an exception is
                // thrown and the whole listing is reported as a failed retrieval.
                lines.add(name + String.format("%12d%8d", (long) jfr.get("rows"), (long) jfr.get("columns"))
                        + "  " + StH2OUtil.getMemSize((long) jfr.get("byte_size")));
            }
        } catch (Exception e) {
            return StH2OError.failedToRetrieveFromH2O("the list of frames");
        }

        // The map is made to match the cluster: ids the cluster no longer has are dropped,
        // curframe is cleared if it was among them, and new ids get unloaded entries. This happens
        // before any output, including when the list is empty.
        Iterator<String> it = h2oframes.keySet().iterator();
        while (it.hasNext()) {
            if (!ids.contains(it.next())) {
                it.remove();
            }
        }
        if (curframe != null && !ids.contains(curframe)) {
            curframe = null;
        }
        for (String id : ids) {
            if (!h2oframes.containsKey(id)) {
                register(stcluster, id);
            }
        }

        if (ids.size() == 0) {
            StH2OUtil.textln("(no H2O frames)");
            return 0;
        }
        StH2OUtil.newline();
        StH2OUtil.textln("  " + String.format("%-" + width + "s%12s%8s  %s", "Frame", "Rows", "Cols", "Size"));
        // width + 32 covers the name column plus the fixed-width columns printed after it.
        StH2OUtil.lineln(width + 32);
        for (String line : lines) {
            StH2OUtil.textln(line, true);
        }
        StH2OUtil.lineln(width + 32);
        return 0;
    }

    /**
     * Drops columns of the current frame.
     */
    public static int dropfr(StH2OCluster stcluster, String cols) {
        StH2OFrame fr = loadCurrent(stcluster);
        if (fr == null) {
            return 198;
        }
        String[] colNames = fr.getColNames();
        int[] rc = new int[1];
        String drop = expandVarlist(colNames, cols, curframe, rc);
        if (drop == null) {
            return rc[0];
        }
        // Columns are kept by position: each column not in the drop list adds its index, so
        // dropping b from a b c sends (cols fr [0 2]).
        String[] adrop = drop.split(" ");
        String keep = "";
        for (int j = 0; j < colNames.length; j++) {
            if (!StH2OFrameUtil.isValidColumn(adrop, colNames[j])) {
                keep += " " + j;
            }
        }
        return assignCurrent(stcluster, "(cols " + curframe + " [" + keep.trim() + "])");
    }

    /**
     * Keeps the columns and rows that "[varlist] [if] [in]" selects in the current frame.
     */
    public static int keepfr(StH2OCluster stcluster, String lhs) {
        StH2OFrame fr = loadCurrent(stcluster);
        if (fr == null) {
            return 198;
        }
        // ifable and inable are set before parsing so that the parser accepts if and in, as in
        // every command here that takes them.
        StH2OParser parser = new StH2OParser(lhs);
        parser.ifable = true;
        parser.inable = true;
        String[] sel = new String[1];
        int rc = parseLhs(fr, parser, sel);
        if (rc > 0) {
            return rc;
        }
        String selfr = select(stcluster, fr, parser, sel[0]);
        if (selfr == null) {
            return 198;
        }
        // select returned the frame's own id, so nothing was selected; the frame is left as it is,
        // and there is no temporary to remove.
        if (selfr.equals(curframe)) {
            return 0;
        }
        // The selection is copied over curframe by assign, and selfr is then removed whatever the
        // result, since it is a temporary.
        rc = assignCurrent(stcluster, selfr);
        stcluster.rmFrame(selfr);
        return rc;
    }

    /**
     * Writes the part of the current frame that "[varlist] [if] [in] using file" selects to a
     * file on this machine.
     */
    public static int exportfr(StH2OCluster stcluster, String lhs, boolean replace) {
        StH2OFrame fr = loadCurrent(stcluster);
        if (fr == null) {
            return 198;
        }
        StH2OParser parser = new StH2OParser(lhs);
        parser.ifable = true;
        parser.inable = true;
        // usable lets the parser take a using clause, which is read afterwards from usestr.
        parser.usable = true;
        String[] sel = new String[1];
        int rc = parseLhs(fr, parser, sel);
        if (rc > 0) {
            return rc;
        }
        // The target file is checked before any selection is made, so an existing file without
        // replace causes no cluster work.
        File file = SFIToolkit.resolvePath(parser.usestr);
        if (file.exists() && !replace) {
            SFIToolkit.errorln("file " + parser.usestr + " already exists");
            return 602;
        }
        String selfr = select(stcluster, fr, parser, sel[0]);
        if (selfr == null) {
            return 198;
        }
        try {
            // The id of the selection is URL-encoded into the query, and the download is written
            // on this machine at the file's absolute path.
            rc = stcluster.stconn.doH2OExport("/3/DownloadDataset?frame_id=" + URLEncoder.encode(selfr, "UTF-8"),
                    "GET", file.getAbsolutePath());
        } catch (Exception e) {
            rc = 198;
        }
        // Only a temporary selection is removed; when select returned curframe itself, that frame
        // must be kept.
        if (!selfr.equals(curframe)) {
            stcluster.rmFrame(selfr);
        }
        if (rc > 0) {
            // The message names curframe even when only a selection of it was being exported.
            SFIToolkit.errorln("failed to export H2O frame {bf:" + curframe + "}");
            return rc;
        }
        StH2OUtil.textln("file " + parser.usestr + " saved");
        return 0;
    }

    /**
     * Adds column colname to the current frame, computed from expr.
     */
    public static int generatefr(StH2OCluster stcluster, String colname, String expr) {
        StH2OFrame fr = loadCurrent(stcluster);
        if (fr == null) {
            return 198;
        }
        String[] colNames = fr.getColNames();
        // The name is checked for validity before it is checked against the existing columns.
        if (!SFIToolkit.isValidName(colname)) {
            return StH2OError.invalidName(colname);
        }
        if (StH2OFrameUtil.isValidColumn(colNames, colname)) {
            return StH2OError.alreadyExist("column", colname);
        }
        // buildExpr gets the current frame, a temporary id and the column names, and returns null
        // after printing an error.
        String tmpfr = StH2OUtil.getTempFrame();
        String e = new StH2OParser(null).buildExpr(expr, curframe, tmpfr, colNames, null);
        if (e == null) {
            return 198;
        }
        // append adds the computed column after the existing ones, under the quoted colname.
        return assignCurrent(stcluster, "(append " + curframe + " " + e + " " + quote(colname) + ")");
    }

    /**
     * Replaces the values of column colname of the current frame with expr.
     */
    public static int replacefr(StH2OCluster stcluster, String colname, String expr) {
        StH2OFrame fr = loadCurrent(stcluster);
        if (fr == null) {
            return 198;
        }
        String[] colNames = fr.getColNames();
        int idx = StH2OFrameUtil.getColumnIndex(colNames, colname);
        // The code from varNotFound is not used; 111 is returned instead.
        if (idx < 0) {
            StH2OError.varNotFound(colname, curframe, false);
            return 111;
        }
        String tmpfr = StH2OUtil.getTempFrame();
        String e = new StH2OParser(null).buildExpr(expr, curframe, tmpfr, colNames, null);
        if (e == null) {
            return 198;
        }
        // The expression is written into column idx for every row, with [] as the row list.
        return assignCurrent(stcluster, "(:= " + curframe + " " + e + " [" + idx + "] [])");
    }

    /**
     * Sorts the current frame in ascending order of the columns.
     */
    public static int sortfr(StH2OCluster stcluster, String colnames) {
        StH2OFrame fr = loadCurrent(stcluster);
        if (fr == null) {
            return 198;
        }
        int[] rc = new int[1];
        String cols = expandVarlist(fr.getColNames(), colnames, curframe, rc);
        if (cols == null) {
            return rc[0];
        }
        String[] acols = cols.split(" ");
        // Every sort key is ascending: asc holds 1 per key, so two keys give {1, 1}.
        int[] asc = new int[acols.length];
        for (int j = 0; j < asc.length; j++) {
            asc[j] = 1;
        }
        // sort returns the id of a frame holding the sorted rows, or null; that frame is copied
        // over curframe and then removed.
        String sorted = StH2OFrame.sort(stcluster, curframe, acols, asc);
        if (sorted == null) {
            return 198;
        }
        rc[0] = assignCurrent(stcluster, sorted);
        stcluster.rmFrame(sorted);
        return rc[0];
    }

    /**
     * Imports files that the cluster can read, by path and an optional pattern, and parses them
     * into one frame.
     */
    public static int importfr(StH2OCluster stcluster, String path, int header, String delimiter, String nastring,
            String pattern, String skipcols, String destframe, boolean current, boolean replace) {
        // Without destframe the id comes from the file name, so sales.csv gives sales before
        // makeColName adjusts it.
        if (destframe == null) {
            destframe = getFrameIdByFile(path);
        }
        int rc = checkNewFrame(stcluster, destframe, replace);
        if (rc > 0) {
            return rc;
        }

        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("path", path);
        if (pattern != null) {
            params.put("pattern", pattern);
        }
        // ImportFiles answers with one raw frame id per file found. A null reply or a missing
        // destination_frames throws, which is treated the same as finding no files and returns
        // 601.
        JSONObject jsonObject = stcluster.stconn.doH2ORequest("/3/ImportFiles", "GET", params, null);
        String[] sources = null;
        try {
            JSONArray jdest = (JSONArray) jsonObject.get("destination_frames");
            sources = new String[jdest.size()];
            for (int i = 0; i < sources.length; i++) {
                sources[i] = (String) jdest.get(i);
            }
        } catch (Exception e) {
            sources = null;
        }
        if (sources == null || sources.length == 0) {
            SFIToolkit.errorln("file " + path + " not found");
            return 601;
        }

        rc = parse(stcluster, sources, destframe, header, delimiter, nastring, skipcols, null, null);
        if (rc > 0) {
            // On a failed parse every raw source frame is removed; after a successful one they are
            // left alone here, since parse asked for delete_on_done.
            for (int i = 0; i < sources.length; i++) {
                stcluster.rmFrame(sources[i]);
            }
            return rc;
        }
        created(stcluster, destframe, current);
        return 0;
    }

    /**
     * Sends a file from this machine to the cluster and parses it into a frame.
     */
    public static int uploadfr(StH2OCluster stcluster, String path, int header, String delimiter, String nastring,
            String skipcols, String destframe, boolean current, boolean replace) {
        // The local file must exist; this is checked before any frame id is chosen or an old frame
        // removed.
        File file = SFIToolkit.resolvePath(path);
        if (!file.exists()) {
            SFIToolkit.errorln("file " + path + " not found");
            return 601;
        }
        if (destframe == null) {
            destframe = getFrameIdByFile(path);
        }
        int rc = checkNewFrame(stcluster, destframe, replace);
        if (rc > 0) {
            return rc;
        }
        // upload returns the raw frame's temporary id, which parse turns into destframe; on
        // failure the raw frame is removed.
        String rawfr = upload(stcluster, file.getAbsolutePath());
        if (rawfr == null) {
            return 198;
        }
        rc = parse(stcluster, new String[]{rawfr}, destframe, header, delimiter, nastring, skipcols, null, null);
        if (rc > 0) {
            stcluster.rmFrame(rawfr);
            return rc;
        }
        created(stcluster, destframe, current);
        return 0;
    }

    /**
     * Posts a file to the cluster as a raw frame and returns its id, or null after printing an
     * error.
     */
    private static String upload(StH2OCluster stcluster, String filename) {
        // The raw frame id is chosen here and sent as destination_frame, so the id returned is the
        // one the cluster stored the file under. A failing encoder and a failed request both lead
        // to null.
        String rawfr = StH2OUtil.getTempFrame();
        JSONObject jsonObject = null;
        try {
            jsonObject = stcluster.stconn.doH2ORequest("/3/PostFile?destination_frame="
                    + URLEncoder.encode(rawfr, "UTF-8"), "POST", null, filename);
        } catch (Exception e) {
            jsonObject = null;
        }
        if (jsonObject == null) {
            SFIToolkit.errorln("failed to upload the file to the H2O cluster");
            return null;
        }
        return rawfr;
    }

    /**
     * Fills the missing values of a column: with value when given, else by h2o.impute with
     * method and combine, optionally by groups.
     */
    public static int imputefr(StH2OCluster stcluster, String colname, String method, String combine, String groupby,
            String value) {
        StH2OFrame fr = loadCurrent(stcluster);
        if (fr == null) {
            return 198;
        }
        String[] colNames = fr.getColNames();
        int idx = StH2OFrameUtil.getColumnIndex(colNames, colname);
        if (idx < 0) {
            StH2OError.varNotFound(colname, curframe, false);
            return 111;
        }
        // col selects column idx of curframe and serves as the row mask when a fixed value is
        // written.
        String col = "(cols " + curframe + " [" + idx + "])";
        if (value != null) {
            String v = value;
            // A categorical or string column gets the value as a quoted string, while other types
            // get it as written: value 0 stays 0 for an int column but becomes "0" for an enum
            // one.
            if (fr.getColTypes()[idx].equals("enum") || fr.getColTypes()[idx].equals("string")) {
                v = quote(value);
            }
            // Only rows where the column is missing are assigned, because (is.na col) is passed as
            // the row selector.
            return assignCurrent(stcluster, "(:= " + curframe + " " + v + " [" + idx + "] (is.na " + col + "))");
        }
        // Without groupby, the empty list [] is sent, meaning no grouping columns.
        String gb = "[]";
        if (groupby != null) {
            int[] rc = new int[1];
            String gbs = expandVarlist(colNames, groupby, curframe, rc);
            if (gbs == null) {
                return rc[0];
            }
            gb = StH2OFrameUtil.getColumnListIndex(colNames, gbs);
        }
        // No assign wraps h2o.impute, yet the map entry is replaced afterwards, as for any changed
        // frame.
        int rc = rapids(stcluster, "(h2o.impute " + curframe + " " + idx + " " + quote(method) + " "
                + quote(combine) + " " + gb + " _ _)", "failed to impute column {bf:" + colname + "}");
        if (rc > 0) {
            return rc;
        }
        register(stcluster, curframe);
        return 0;
    }

    /**
     * Shows the levels of a categorical column, or the distinct values of another, and returns
     * them in r(levels).
     */
    public static int levelsfr(StH2OCluster stcluster, String colname, boolean clean, String separator) {
        StH2OFrame fr = loadCurrent(stcluster);
        if (fr == null) {
            return 198;
        }
        String[] colNames = fr.getColNames();
        int idx = StH2OFrameUtil.getColumnIndex(colNames, colname);
        if (idx < 0) {
            StH2OError.varNotFound(colname, curframe, false);
            return 111;
        }
        String type = fr.getColTypes()[idx];
        ArrayList<String> values;
        // A categorical column gives its levels from fr.levels, in the key order of the returned
        // map; any other type falls back to getDistinct without missing values.
        if (type.equals("enum")) {
            Map<String, Integer> levels = fr.levels(colname);
            if (levels == null) {
                return StH2OError.failedToRetrieveFromH2O("the levels");
            }
            values = new ArrayList<>(levels.keySet());
        } else {
            values = getDistinct(stcluster, "(cols " + curframe + " [" + idx + "])", type, false);
            if (values == null) {
                return 198;
            }
        }
        // Quoting applies to every type except int and real, so levels of categorical or string
        // columns come back in compound quotes unless clean is set.
        return showLevels(values, !(type.equals("int") || type.equals("real")), clean, separator);
    }

    /**
     * The index of the categorical column colname of fr, or minus the return code after the
     * error is shown.
     */
    private static int enumColumnIndex(StH2OFrame fr, String colname) {
        // Error codes are returned negated so that they cannot be confused with an index; a column
        // that is not categorical gives -109, and the caller returns 109.
        int idx = StH2OFrameUtil.getColumnIndex(fr.getColNames(), colname);
        if (idx < 0) {
            StH2OError.varNotFound(colname, curframe, false);
            return -111;
        }
        if (!fr.getColTypes()[idx].equals("enum")) {
            SFIToolkit.errorln("column {bf:" + colname + "} is not categorical");
            return -109;
        }
        return idx;
    }

    /**
     * Makes reflevel the first level of a categorical column.
     */
    public static int relevelfr(StH2OCluster stcluster, String colname, String reflevel) {
        StH2OFrame fr = loadCurrent(stcluster);
        if (fr == null) {
            return 198;
        }
        int idx = enumColumnIndex(fr, colname);
        if (idx < 0) {
            return -idx;
        }
        // The relevelled column is written back at its own index for every row.
        return assignCurrent(stcluster, "(:= " + curframe + " (relevel (cols " + curframe + " [" + idx + "]) "
                + quote(reflevel) + ") [" + idx + "] [])");
    }

    /**
     * Renames the levels of a categorical column, in level order.
     */
    public static int setlevelfr(StH2OCluster stcluster, String colname, String levels) {
        StH2OFrame fr = loadCurrent(stcluster);
        if (fr == null) {
            return 198;
        }
        int idx = enumColumnIndex(fr, colname);
        if (idx < 0) {
            return -idx;
        }
        // The new names must equal the column's cardinality in number, so a three-level column
        // needs three. They are quoted and joined with spaces into a list such as ["lo" "mid"
        // "hi"].
        String[] alevels = StH2OUtil.parseQuotedStr(levels.trim());
        if (alevels.length != fr.getCardinality()[idx]) {
            SFIToolkit.errorln("number of levels does not match the number of levels of column {bf:" + colname
                    + "}");
            return 198;
        }
        String dom = "[";
        for (int j = 0; j < alevels.length; j++) {
            dom += (j == 0 ? "" : " ") + quote(alevels[j]);
        }
        dom += "]";
        // setDomain is given False and the new list, and the result replaces the column at its own
        // index.
        return assignCurrent(stcluster, "(:= " + curframe + " (setDomain (cols " + curframe + " [" + idx
                + "]) False " + dom + ") [" + idx + "] [])");
    }

    /**
     * Lists rows of the current frame: the first 10 rows, or those that "[varlist] [if] [in]"
     * selects.
     */
    public static int listfr(StH2OCluster stcluster, String lhs, int abbreviate, int strlen, boolean noobs) {
        StH2OFrame fr = loadCurrent(stcluster);
        if (fr == null) {
            return 198;
        }
        StH2OParser parser = new StH2OParser(lhs);
        parser.ifable = true;
        parser.inable = true;
        String[] sel = new String[1];
        int rc = parseLhs(fr, parser, sel);
        if (rc > 0) {
            return rc;
        }
        // hasifin is taken before select and records whether any rows were asked for; it decides
        // both the full row fetch and how display is called.
        boolean hasifin = parser.nobs != null || !parser.ifstr.equals("");
        String selfr = select(stcluster, fr, parser, sel[0]);
        if (selfr == null) {
            return 198;
        }
        StH2OFrame lfr = fr;
        // Only a temporary selection needs loading here, since loadCurrent already loaded the
        // current frame.
        if (!selfr.equals(curframe)) {
            lfr = new StH2OFrame(stcluster);
            lfr.setId(selfr);
            rc = lfr.load(-1, -1);
        }
        // Rows are fetched in full only when if or in was given; otherwise display gets the frame
        // as loaded with -1, -1.
        if (rc == 0 && hasifin && lfr.getNrows() > 0) {
            rc = lfr.load(lfr.getNrows(), 0);
        }
        if (rc == 0) {
            lfr.display(abbreviate, strlen, noobs, hasifin);
        }
        // The temporary is removed even when loading failed, and the load's code is returned.
        if (!selfr.equals(curframe)) {
            stcluster.rmFrame(selfr);
        }
        return rc;
    }

    /**
     * Joins two frames on key columns into frinto, or into the first frame. Other columns the two
     * frames share get suffix on the second frame's side.
     */
    public static int mergefr(StH2OCluster stcluster, String frames, boolean allx, boolean ally, String onx,
            String ony, String method, String suffix, String frinto) {
        // frames must hold exactly two ids separated by white space; the first is the x side and
        // the second the y side.
        String[] frs = frames.trim().split("\\s+");
        if (frs.length != 2) {
            SFIToolkit.errorln("two H2O frame names are required");
            return 198;
        }
        StH2OFrame frx = loadFrame(stcluster, frs[0]);
        if (frx == null) {
            return 198;
        }
        StH2OFrame fry = loadFrame(stcluster, frs[1]);
        if (fry == null) {
            return 198;
        }
        String[] colsx = frx.getColNames();
        String[] colsy = fry.getColNames();
        int[] rc = new int[1];
        String byx, byy;
        // With neither onx nor ony, the keys are the columns both frames share. If only one is
        // given, it is used for both sides, so onx(id) alone also expands id against y.
        if (onx == null && ony == null) {
            byx = String.join(" ", StH2OFrameUtil.getCommonCols(colsx, colsy));
            if (byx.equals("")) {
                SFIToolkit.errorln("no common columns in H2O frames {bf:" + frs[0] + "} and {bf:" + frs[1] + "}");
                return 198;
            }
            byy = byx;
        } else {
            byx = expandVarlist(colsx, onx == null ? ony : onx, frs[0], rc);
            if (byx == null) {
                return rc[0];
            }
            byy = expandVarlist(colsy, ony == null ? onx : ony, frs[1], rc);
            if (byy == null) {
                return rc[0];
            }
        }
        // Keys pair up by position, so both lists must have the same length.
        if (byx.split(" ").length != byy.split(" ").length) {
            SFIToolkit.errorln("number of key columns do not match");
            return 198;
        }

        String yfr = frs[1];
        String tmpfr = null;
        if (suffix != null) {
            // Only shared columns that are not keys are renamed, and only on a copy of y, so y
            // keeps its names. With key id, shared column v and suffix _y, the copy's v becomes
            // v_y.
            String[] common = StH2OFrameUtil.getRemainCommonCols(colsx, colsy, byx.split(" "), byy.split(" "))
                    .toArray(new String[0]);
            if (common.length > 0) {
                tmpfr = StH2OUtil.getTempFrame();
                // A copy under a key of its own, since a temporary of the session cannot be reassigned.
                if (rapids(stcluster, "(assign " + tmpfr + " " + yfr + ")", "failed to merge the H2O frames") > 0) {
                    return 198;
                }
                int[] idx = new int[common.length];
                String[] names = new String[common.length];
                for (int j = 0; j < common.length; j++) {
                    idx[j] = StH2OFrameUtil.getColumnIndex(colsy, common[j]);
                    names[j] = common[j] + suffix;
                }
                // rename gets the positions of those columns in y and their suffixed names; on
                // failure the copy is removed.
                if (StH2OFrame.rename(stcluster, tmpfr, idx, names) > 0) {
                    stcluster.rmFrame(tmpfr);
                    return 198;
                }
                yfr = tmpfr;
            }
        }

        if (frinto == null) {
            frinto = frs[0];
        }
        // allx and ally become True or False, the keys go as index lists of each frame, and the
        // result is assigned to frinto.
        String expr = "(assign " + frinto + " (merge " + frs[0] + " " + yfr + " " + (allx ? "True" : "False") + " "
                + (ally ? "True" : "False") + " " + StH2OFrameUtil.getColumnListIndex(colsx, byx) + " "
                + StH2OFrameUtil.getColumnListIndex(colsy, byy) + " " + quote(method) + "))";
        int rc2 = rapids(stcluster, expr, "failed to merge the H2O frames");
        // The copy of y is removed whether or not the merge succeeded.
        if (tmpfr != null) {
            stcluster.rmFrame(tmpfr);
        }
        if (rc2 > 0) {
            return rc2;
        }
        register(stcluster, frinto);
        return 0;
    }

    /**
     * Copies the dataset in memory into a new frame: the data go to a temporary CSV file that is
     * uploaded and parsed with the columns' types. Value-labeled variables become categorical
     * columns of their labels when useLabel is set, and date and time variables become time
     * columns. coltypes, when given, holds one H2O column type per variable.
     */
    public static int putfr(StH2OCluster stcluster, String frinto, boolean useLabel, String coltypes, boolean current,
            boolean replace) {
        int nvars = Data.getVarCount();
        long nobs = Data.getObsTotal();
        // A dataset with no variables is refused, but zero observations are allowed and produce a
        // file with only a header.
        if (nvars == 0) {
            SFIToolkit.errorln("no variables defined");
            return 111;
        }
        int rc = checkNewFrame(stcluster, frinto, replace);
        if (rc > 0) {
            return rc;
        }

        String[] names = new String[nvars];
        String[] types = new String[nvars];
        String[] vlabels = new String[nvars];
        for (int j = 0; j < nvars; j++) {
            int var = j + 1;
            names[j] = Data.getVarName(var);
            String fmt = Data.getVarFormat(var);
            vlabels[j] = null;
            // Types are chosen per variable in this order: a type code of 100 or more gives
            // string, a display format starting %tc, %tC or %td gives time, a value label with
            // useLabel set gives enum, and anything else gives numeric. A variable formatted
            // %tdD_m_Y is therefore time.
            if (Data.getType(var) >= 100) {
                types[j] = "string";
            } else if (fmt != null && fmt.length() > 2 && fmt.charAt(1) == 't'
                    && (fmt.charAt(2) == 'c' || fmt.charAt(2) == 'C' || fmt.charAt(2) == 'd')) {
                types[j] = "time";
            } else if (useLabel && Data.getVarValueLabel(var) != null && !Data.getVarValueLabel(var).equals("")) {
                vlabels[j] = Data.getVarValueLabel(var);
                types[j] = "enum";
            } else {
                types[j] = "numeric";
            }
        }
        // coltypes overrides every chosen type. A numeric type name drops the value label, so that
        // variable is written as numbers, while other overrides keep any label.
        if (coltypes != null) {
            String[] ctypes = coltypes.trim().split("\\s+");
            if (ctypes.length != nvars) {
                SFIToolkit.errorln("number of column types does not match number of variables");
                return 198;
            }
            for (int j = 0; j < nvars; j++) {
                types[j] = ctypes[j];
                if (types[j].toLowerCase().matches("numeric|int|long|real|float|double")) {
                    vlabels[j] = null;
                }
            }
        }

        DateTimeFormatter tfmt = DateTimeFormatter.ofPattern(StH2OFrameUtil.DATETIME_H2O);
        String csv = SFIToolkit.getTempFile();
        // The first row holds the variable names, which is why parse is later called with header
        // 1.
        try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csv), "UTF-8"))) {
            for (int j = 0; j < nvars; j++) {
                out.write((j == 0 ? "" : ",") + csvQuote(names[j]));
            }
            out.newLine();
            for (long i = 1; i <= nobs; i++) {
                for (int j = 0; j < nvars; j++) {
                    int var = j + 1;
                    String cell = "";
                    if (Data.getType(var) >= 100) {
                        cell = csvQuote(Data.getStr(var, i));
                    } else {
                        double d = Data.getNum(var, i);
                        // Missing numbers leave the cell empty.
                        if (!Missing.isMissing(d)) {
                            String fmt = Data.getVarFormat(var);
                            if (types[j].equals("time") && fmt != null && fmt.length() > 2 && fmt.charAt(1) == 't') {
                                // A %td value counts days, so one day becomes 86400000 ms from
                                // TIME_ORIGIN, while %tc and %tC values are already milliseconds
                                // and are only rounded. The result is written as text in the
                                // DATETIME_H2O pattern.
                                long ms = fmt.charAt(2) == 'd' ? Math.round(d * 86400000.0) : Math.round(d);
                                cell = TIME_ORIGIN.plus(Duration.ofMillis(ms)).format(tfmt);
                            } else if (vlabels[j] != null && Data.getValueLabel(vlabels[j], d) != null) {
                                // A value with no label falls through to the number below, so
                                // value 3 with labels only for 1 and 2 is written as 3.
                                cell = csvQuote(Data.getValueLabel(vlabels[j], d));
                            } else if (d == Math.rint(d) && Math.abs(d) < 1e15) {
                                // Whole numbers smaller than 1e15 in size are written without a
                                // decimal point, so 42.0 becomes 42; other values use
                                // Double.toString, such as 0.5.
                                cell = Long.toString((long) d);
                            } else {
                                cell = Double.toString(d);
                            }
                        }
                    }
                    out.write((j == 0 ? "" : ",") + cell);
                }
                out.newLine();
            }
        } catch (Exception e) {
            // On a write failure the partly written temporary file is deleted before returning.
            new File(csv).delete();
            SFIToolkit.errorln("failed to write the data to a temporary file");
            return 198;
        }

        // The CSV is deleted as soon as upload returns, whether or not the upload worked.
        String rawfr = upload(stcluster, csv);
        new File(csv).delete();
        if (rawfr == null) {
            return 198;
        }
        // Header 1, a comma delimiter, and the names and types gathered above replace the
        // cluster's guesses.
        rc = parse(stcluster, new String[]{rawfr}, frinto, 1, ",", null, null, names, types);
        if (rc > 0) {
            stcluster.rmFrame(rawfr);
            return rc;
        }
        created(stcluster, frinto, current);
        return 0;
    }

    /**
     * Quotes a CSV cell when it holds a delimiter, a quote or a line break.
     */
    private static String csvQuote(String s) {
        // A null string becomes an empty cell.
        if (s == null) {
            return "";
        }
        if (s.indexOf(',') >= 0 || s.indexOf('"') >= 0 || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0) {
            // Inner quotes are doubled inside the wrapping quotes, so a"b becomes "a""b"; a comma
            // alone only adds the wrapping, so x,y gives "x,y".
            return "\"" + s.replace("\"", "\"\"") + "\"";
        }
        return s;
    }

    /**
     * Shows the current frame's id and returns it in r(frame).
     */
    public static int pwffr(StH2OCluster stcluster) {
        if (curframe == null) {
            return StH2OError.noCurrentFrameSet();
        }
        StH2OUtil.textln("current H2O frame: " + curframe);
        SFIToolkit.executeCommand("return clear", false);
        // r() is cleared before r(frame) is set, so earlier results do not linger next to it.
        SFIToolkit.executeCommand("return local frame \"" + curframe + "\"", false);
        return 0;
    }

    /**
     * Removes frames from the cluster; frameid holds one or more ids.
     */
    public static int removefr(StH2OCluster stcluster, String frameid) {
        // Every id is checked before any is removed, so a single unknown id means nothing is
        // removed.
        String[] ids = frameid.trim().split("\\s+");
        for (int i = 0; i < ids.length; i++) {
            if (!h2oframes.containsKey(ids[i])) {
                return StH2OError.frameNotFound(ids[i]);
            }
        }
        for (int i = 0; i < ids.length; i++) {
            // Removal stops at the first failure; frames removed before it stay removed and
            // unregistered.
            int rc = stcluster.rmFrame(ids[i]);
            if (rc > 0) {
                SFIToolkit.errorln("failed to remove H2O frame {bf:" + ids[i] + "}");
                return rc;
            }
            // unregister also clears curframe when the current frame is among the removed ones.
            unregister(ids[i]);
        }
        return 0;
    }

    /**
     * Renames columns of the current frame: names holds "old new", or "(old ...) (new ...)"; with
     * cases, the listed columns (all when names is null) are put in upper, lower or proper case.
     */
    public static int renamefr(StH2OCluster stcluster, String names, String cases) {
        StH2OFrame fr = loadCurrent(stcluster);
        if (fr == null) {
            return 198;
        }
        String[] colNames = fr.getColNames();
        String[] olds;
        String[] news;
        int[] rc = new int[1];
        if (cases != null) {
            // With cases and no names, every column is recased; otherwise only the listed columns
            // are.
            String cols = names == null ? String.join(" ", colNames) : expandVarlist(colNames, names, curframe, rc);
            if (cols == null) {
                return rc[0];
            }
            olds = cols.split(" ");
            news = new String[olds.length];
            for (int j = 0; j < olds.length; j++) {
                news[j] = StH2OFrameUtil.getColNameByCase(olds[j], cases);
            }
        } else {
            // Without parentheses, names splits on white space and must give exactly one old and
            // one new token; with them, parseParentheses must give two groups, as in (a b) (x y).
            String[] groups = names.indexOf("(") >= 0 ? StH2OFrameUtil.parseParentheses(names)
                    : names.trim().split("\\s+");
            if (groups.length != 2) {
                SFIToolkit.errorln("invalid syntax");
                return 198;
            }
            String cols = expandVarlist(colNames, groups[0].trim(), curframe, rc);
            if (cols == null) {
                return rc[0];
            }
            olds = cols.split(" ");
            news = groups[1].trim().split("\\s+");
            if (olds.length != news.length) {
                SFIToolkit.errorln("number of old and new column names do not match");
                return 198;
            }
        }
        int[] idx = new int[olds.length];
        for (int j = 0; j < olds.length; j++) {
            if (!SFIToolkit.isValidName(news[j])) {
                return StH2OError.invalidName(news[j]);
            }
            // A new name clashes when it is an existing column that is not itself being renamed,
            // or when it repeats an earlier new name. Swapping a and b is allowed because both are
            // among the old names.
            if ((StH2OFrameUtil.isValidColumn(colNames, news[j]) && !StH2OFrameUtil.isValidColumn(olds, news[j]))
                    || StH2OFrameUtil.getColumnIndex(news, news[j]) < j) {
                return StH2OError.alreadyExist("column", news[j]);
            }
            // Indices come from the frame's original names, so the rename is applied by position.
            idx[j] = StH2OFrameUtil.getColumnIndex(colNames, olds[j]);
        }
        int rc2 = StH2OFrame.rename(stcluster, curframe, idx, news);
        if (rc2 > 0) {
            return rc2;
        }
        register(stcluster, curframe);
        return 0;
    }

    /**
     * Centers and scales numeric columns of the current frame: by their means and standard
     * deviations, by the given values, or not at all (nocenter, noscale).
     */
    public static int scalefr(StH2OCluster stcluster, String collist, boolean nocenter, String center,
            boolean noscale, String scale) {
        StH2OFrame fr = loadCurrent(stcluster);
        if (fr == null) {
            return 198;
        }
        String[] colNames = fr.getColNames();
        int[] rc = new int[1];
        String cols = expandVarlist(colNames, collist, curframe, rc);
        if (cols == null) {
            return rc[0];
        }
        String[] acols = cols.split(" ");
        String[] types = fr.getColTypes();
        // Only int and real columns may be scaled; the first column of any other type stops with
        // 109 before any change is made.
        for (int j = 0; j < acols.length; j++) {
            String type = types[StH2OFrameUtil.getColumnIndex(colNames, acols[j])];
            if (!type.equals("int") && !type.equals("real")) {
                SFIToolkit.errorln("column {bf:" + acols[j] + "} is not numeric");
                return 109;
            }
        }
        // center and scale start as True or False and are replaced by bracketed value lists when
        // given, one value per column in the expanded order; center(1 2) for two columns sends [1
        // 2].
        String c = nocenter ? "False" : "True";
        if (center != null) {
            if (center.trim().split("\\s+").length != acols.length) {
                SFIToolkit.errorln("number of values in {bf:center()} does not match number of columns");
                return 198;
            }
            c = "[" + center.trim().replaceAll("\\s+", " ") + "]";
        }
        String s = noscale ? "False" : "True";
        if (scale != null) {
            if (scale.trim().split("\\s+").length != acols.length) {
                SFIToolkit.errorln("number of values in {bf:scale()} does not match number of columns");
                return 198;
            }
            // The cluster multiplies by the values it is given, so the divisors are inverted.
            s = "[" + StH2OFrameUtil.getInverse(scale.trim().replaceAll("\\s+", " ")) + "]";
        }
        // The same index list picks the columns to scale and the positions the scaled columns are
        // written back to, for every row.
        String idx = StH2OFrameUtil.getColumnListIndex(colNames, cols);
        return assignCurrent(stcluster, "(:= " + curframe + " (scale (cols " + curframe + " " + idx + ") " + c + " "
                + s + ") " + idx + " [])");
    }

    /**
     * Splits frame frname into the frames frinto by a uniform random draw per row: frame k takes
     * the rows whose draw falls in [bounds[k-1], bounds[k]). With stratify, the two frames keep the
     * class shares of that column.
     */
    public static int splitfr(StH2OCluster stcluster, String frname, String[] frinto, double[] bounds,
            String stratify, long seed, boolean replace) {
        // frname is loaded through loadFrame, so it need not be the current frame but must be
        // known.
        StH2OFrame fr = loadFrame(stcluster, frname);
        if (fr == null) {
            return 198;
        }
        // The targets are checked up front; with replace, existing targets are overwritten by
        // assign without being removed first.
        for (int k = 0; k < frinto.length; k++) {
            if (h2oframes.containsKey(frinto[k]) && !replace) {
                return StH2OError.alreadyExist("H2O frame", frinto[k]);
            }
        }
        String ufr = StH2OUtil.getTempFrame();
        String expr;
        // With stratify, the temporary holds a train or test label for each row, and 1 - bounds[0]
        // is passed, so bounds[0] = 0.75 sends 0.25. Without it, the temporary holds one uniform
        // draw per row from h2o.runif with the seed.
        if (stratify != null) {
            int idx = StH2OFrameUtil.getColumnIndex(fr.getColNames(), stratify);
            if (idx < 0) {
                StH2OError.varNotFound(stratify, frname, false);
                return 111;
            }
            expr = "(tmp= " + ufr + " (h2o.random_stratified_split (cols " + frname + " [" + idx + "]) "
                    + (1 - bounds[0]) + " " + seed + "))";
        } else {
            expr = "(tmp= " + ufr + " (h2o.runif " + frname + " " + seed + "))";
        }
        int rc = rapids(stcluster, expr, "failed to split H2O frame {bf:" + frname + "}");
        if (rc > 0) {
            return rc;
        }
        // The first target takes draws below bounds[0], the last takes draws at or above its lower
        // bound, and each middle target takes the range between. Bounds {0.6, 0.8} with three
        // targets give < 0.6, [0.6, 0.8) and >= 0.8. With stratify, target 0 gets the train rows
        // and every other target the test rows.
        for (int k = 0; k < frinto.length; k++) {
            String cond;
            if (stratify != null) {
                cond = "(== " + ufr + " " + quote(k == 0 ? "train" : "test") + ")";
            } else if (k == 0) {
                cond = "(< " + ufr + " " + bounds[0] + ")";
            } else if (k == frinto.length - 1) {
                cond = "(>= " + ufr + " " + bounds[k - 1] + ")";
            } else {
                cond = "(& (>= " + ufr + " " + bounds[k - 1] + ") (< " + ufr + " " + bounds[k] + "))";
            }
            rc = rapids(stcluster, "(assign " + frinto[k] + " (rows " + frname + " " + cond + "))",
                    "failed to split H2O frame {bf:" + frname + "}");
            // A failure ends the loop after removing the draw frame; targets already assigned stay
            // registered.
            if (rc > 0) {
                stcluster.rmFrame(ufr);
                return rc;
            }
            register(stcluster, frinto[k]);
        }
        stcluster.rmFrame(ufr);
        return 0;
    }

    /**
     * Returns summary statistics of the columns, and rows, that "[varlist] [if] [in]" selects.
     */
    public static int summarizefr(StH2OCluster stcluster, String lhs, int separator, boolean table) {
        StH2OFrame fr = loadCurrent(stcluster);
        if (fr == null) {
            return 198;
        }
        StH2OParser parser = new StH2OParser(lhs);
        parser.ifable = true;
        parser.inable = true;
        String[] sel = new String[1];
        int rc = parseLhs(fr, parser, sel);
        if (rc > 0) {
            return rc;
        }
        boolean hasifin = parser.nobs != null || !parser.ifstr.equals("");
        // Without if or in, the loaded current frame is summarized directly, with the varlist
        // passed through.
        if (!hasifin) {
            fr.summarize(sel[0], separator, table);
            return 0;
        }
        // Rows are selected with all columns, passing a null varlist, and the varlist goes to
        // summarize instead.
        String selfr = select(stcluster, fr, parser, null);
        if (selfr == null) {
            return 198;
        }
        StH2OFrame sfr = new StH2OFrame(stcluster);
        sfr.setId(selfr);
        rc = sfr.load(-1, -1);
        if (rc == 0) {
            sfr.summarize(sel[0], separator, table);
        }
        stcluster.rmFrame(selfr);
        return rc;
    }

    public static int toenumfr(StH2OCluster stcluster, String colnames, String newnames, boolean replace) {
        return convert(stcluster, "as.factor", colnames, newnames, replace);
    }

    public static int tonumericfr(StH2OCluster stcluster, String colnames, String newnames, boolean replace) {
        return convert(stcluster, "as.numeric", colnames, newnames, replace);
    }

    public static int tostringfr(StH2OCluster stcluster, String colnames, String newnames, boolean replace) {
        return convert(stcluster, "as.character", colnames, newnames, replace);
    }

    /**
     * Shows the distinct values of the column that "column [if] [in]" selects and returns them in
     * r(levels); missing values count only with bmiss.
     */
    public static int uniquefr(StH2OCluster stcluster, String lhs, boolean bclean, boolean bmiss, String separator) {
        StH2OFrame fr = loadCurrent(stcluster);
        if (fr == null) {
            return 198;
        }
        StH2OParser parser = new StH2OParser(lhs);
        parser.ifable = true;
        parser.inable = true;
        String[] sel = new String[1];
        int rc = parseLhs(fr, parser, sel);
        if (rc > 0) {
            return rc;
        }
        // Exactly one column must be named; no varlist, or one that expands to two or more names,
        // is refused.
        if (sel[0] == null || sel[0].split(" ").length != 1) {
            SFIToolkit.errorln("one column name required");
            return 198;
        }
        String selfr = select(stcluster, fr, parser, sel[0]);
        if (selfr == null) {
            return 198;
        }
        // The column type is read from the current frame, not from the selection.
        String type = fr.getColTypes()[StH2OFrameUtil.getColumnIndex(fr.getColNames(), sel[0])];
        // Because a column is always named here, select returns a one-column temporary, and
        // getDistinct reads that temporary's id as its expression.
        ArrayList<String> values = getDistinct(stcluster, selfr, type, bmiss);
        if (!selfr.equals(curframe)) {
            stcluster.rmFrame(selfr);
        }
        if (values == null) {
            return 198;
        }
        return showLevels(values, !(type.equals("int") || type.equals("real")), bclean, separator);
    }

    /**
     * Replaces the dataset in memory with the part of the current frame that "[varlist] [if]
     * [in]" selects. Categorical, string and uuid columns become string variables, time columns
     * %tc variables; integer columns are stored as long and real ones as double, or all numeric
     * columns as float (asfloat) or double (asdouble). Names follow vcase.
     */
    public static int getfr(StH2OCluster stcluster, String lhs, String vcase, boolean asfloat, boolean asdouble) {
        StH2OFrame fr = loadCurrent(stcluster);
        if (fr == null) {
            return 198;
        }
        StH2OParser parser = new StH2OParser(lhs);
        parser.ifable = true;
        parser.inable = true;
        String[] sel = new String[1];
        int rc = parseLhs(fr, parser, sel);
        if (rc > 0) {
            return rc;
        }
        String selfr = select(stcluster, fr, parser, sel[0]);
        if (selfr == null) {
            return 198;
        }
        // toDataset reads the selection, and a temporary selection is removed afterwards whatever
        // the result.
        rc = toDataset(stcluster, selfr, vcase, asfloat, asdouble);
        if (!selfr.equals(curframe)) {
            stcluster.rmFrame(selfr);
        }
        return rc;
    }

    /**
     * Loads frame id in chunks into a cleared dataset.
     */
    private static int toDataset(StH2OCluster stcluster, String id, String vcase, boolean asfloat, boolean asdouble) {
        StH2OFrame fr = new StH2OFrame(stcluster);
        fr.setId(id);
        // The first load, with -1, -1, comes before the size, names and types are read; the rows
        // themselves are loaded chunk by chunk below.
        if (fr.load(-1, -1) > 0) {
            return StH2OError.failedToRetrieveFrame(id);
        }
        long nrows = fr.getNrows();
        int ncols = fr.getNcols();
        String[] colNames = fr.getColNames();
        String[] colTypes = fr.getColTypes();

        // The dataset is cleared before any rows are read, so a failure further on leaves it empty
        // or partly filled.
        SFIToolkit.executeCommand("clear", false);
        int rc = Data.setObsTotal(nrows);
        if (rc != 0) {
            return rc;
        }
        for (int j = 0; j < ncols; j++) {
            // Names are recased by vcase and made valid; when the name changes, the frame's
            // original name becomes the variable label.
            String name = StH2OFrameUtil.makeColName(StH2OFrameUtil.getColNameByCase(colNames[j], vcase), true);
            switch (colTypes[j]) {
                case "enum":
                case "string":
                case "uuid":
                    rc = Data.addVarStr(name, 1);
                    break;
                case "int":
                    // int columns become long by default, float with asfloat, and double with
                    // asdouble; asfloat wins when both are set. real columns become float or
                    // double, and any other type double.
                    rc = asfloat ? Data.addVarFloat(name) : (asdouble ? Data.addVarDouble(name) : Data.addVarLong(name));
                    break;
                case "real":
                    rc = asfloat ? Data.addVarFloat(name) : Data.addVarDouble(name);
                    break;
                default:
                    rc = Data.addVarDouble(name);
                    break;
            }
            if (rc != 0) {
                SFIToolkit.errorln("failed to create variable {bf:" + name + "}");
                return rc;
            }
            if (!name.equals(colNames[j])) {
                Data.setVarLabel(j + 1, colNames[j]);
            }
            // Time columns are stored as milliseconds from TIME_ORIGIN, which is why they get the
            // %tc format.
            if (colTypes[j].equals("time")) {
                Data.setVarFormat(j + 1, "%tc");
            }
        }

        DateTimeFormatter tfmt = DateTimeFormatter.ofPattern(StH2OFrameUtil.DATETIME_H2O);
        // Rows are copied in chunks of ROWS_PER_CHUNK, so 25000 rows load as 10000 at offset 0,
        // 10000 at 10000, and 5000 at 20000.
        for (long off = 0; off < nrows; off += ROWS_PER_CHUNK) {
            long count = Math.min(ROWS_PER_CHUNK, nrows - off);
            if (fr.load(count, off) > 0) {
                return StH2OError.failedToRetrieveFrame(id);
            }
            ArrayList<ArrayList<Object>> data = fr.getData();
            for (int j = 0; j < ncols; j++) {
                ArrayList<Object> col = data.get(j);
                for (int i = 0; i < count; i++) {
                    // Observations are 1-based, so row i of the chunk at offset off goes to
                    // observation off + i + 1.
                    long obs = off + i + 1;
                    switch (colTypes[j]) {
                        case "enum":
                        case "string":
                        case "uuid":
                            Data.storeStr(j + 1, obs, (String) col.get(i));
                            break;
                        case "int":
                        case "real":
                            double d = (double) col.get(i);
                            // Infinite values are stored as the missing value, and any other
                            // double is stored unchanged.
                            Data.storeNum(j + 1, obs, Double.isInfinite(d) ? Missing.getValue() : d);
                            break;
                        case "time":
                            String s = (String) col.get(i);
                            // An empty time string stores nothing for that observation; any other
                            // string is parsed with DATETIME_H2O and stored as milliseconds from
                            // TIME_ORIGIN.
                            if (!s.equals("")) {
                                LocalDateTime t = LocalDateTime.parse(s, tfmt);
                                Data.storeNum(j + 1, obs, Duration.between(TIME_ORIGIN, t).toMillis());
                            }
                            break;
                        // Other column types got a double variable above but receive no values
                        // from this loop.
                        default:
                            break;
                    }
                }
            }
            // pollnow is checked after each chunk; a nonzero result ends the copy with 1 and keeps
            // the rows stored so far.
            if (SFIToolkit.pollnow() != 0) {
                return 1;
            }
        }
        return 0;
    }
}
