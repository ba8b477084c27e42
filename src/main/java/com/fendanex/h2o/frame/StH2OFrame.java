/*
 * Keeps a local copy of one H2O frame and prints or exports it for Stata. load fetches
 * /3/Frames/<id> through the cluster connection, passing a row count and offset. It parses the
 * reply's per-column metadata, statistics and first rows into arrays indexed by column position,
 * plus one value list per column. summarize, describe and display read those fields directly, so a
 * load must have completed before they run. The getters for row count, column count, types, names
 * and data load ten rows themselves while their field is still empty. The static methods and the
 * level, table and histogram queries build Rapids expressions, run them on the cluster, and read
 * results back through temporary frames. toStataFrame reloads the requested rows and copies them
 * into a host frame.
 */
package com.fendanex.h2o.frame;

import com.fendanex.h2o.StH2OUtil;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Data;
import com.fendanex.sfi.Frame;
import com.fendanex.sfi.Matrix;
import com.fendanex.sfi.Missing;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.Scalar;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Holds a local copy of one H2O frame's shape, per-column statistics and a slice of its rows, and
 * prints them as Stata output or stores them as Stata results. It is filled over the REST API.
 */
public class StH2OFrame {

    //
    // Data members
    //
    private String id = null;
    /**
     * Negative means not loaded yet. nrows is the frame's row count.
     */
    private long nrows = -1;
    /**
     * Set by load_remote to the number of rows it parsed, which is at most the requested row
     * count. getColWidth, display and toStataFrame loop up to this count, so every column's list
     * in data must hold at least this many entries.
     */
    private long nrows2 = -1; // number of rows actually loaded into data
    /**
     * -1 until a load succeeds; display sizes its widths array from it, so display needs a
     * completed load.
     */
    private int ncols = -1;
    /**
     * H2O type names as the server reports them. The code branches on "int", "real", "enum",
     * "string", "uuid", "time" and "bad"; any other name gets an empty value list in load_remote.
     */
    private String[] colTypes = null;
    private String[] colNames = null;
    private long byteSize = -1;

    /**
     * These parallel arrays are indexed by column position, in the same order as colNames, and are
     * replaced together on each successful load.
     */
    private long[] naCnt = null;
    private long[] zeroCnt = null;
    private long[] posCnt = null; // positive infinity count
    private long[] negCnt = null; // negative infinity count

    /**
     * Only read for columns whose type is "enum"; describe writes missing or a blank for every
     * other type.
     */
    private int[] cardinality;
    /**
     * A statistic that H2O reports as NaN is stored as the Stata missing value, so summarize can
     * pass it on to matrices unchanged.
     */
    private double[] means = null;
    private double[] stds = null;
    private double[] maxs = null;
    private double[] mins = null;

    // one list of values per column
    private ArrayList<ArrayList<Object>> data = null;

    /**
     * Supplies the REST connection (stconn), Rapids execution, temporary frame removal and the
     * time zone used to format time columns.
     */
    private StH2OCluster stcluster;

    /**
     * Default row count for lazy loads and for load calls with a negative row count; display's
     * note prints the literal 10, so the two must stay equal.
     */
    private static final int ROWS_TO_DISPLAY = 10;
    /**
     * Must equal the strings H2O sends for non-finite numbers, because load_remote compares each
     * JSON value's text with them; display prints the same strings.
     */
    private static final String INFINITY = "Infinity";
    private static final String MINUS_INFINITY = "-Infinity";
    //
    // Construction
    //

    public StH2OFrame(StH2OCluster stcluster) {
        // No request is made here. setId must be called before any getter that loads, because
        // load_remote builds its request path from id.
        this.stcluster = stcluster;
    }

    //
    // frame id
    //

    public String getId() {
        return id;
    }

    public void setId(String id) {
        // Fields loaded for an earlier id are kept, so the lazy getters will not reload after the
        // id changes.
        this.id = id;
    }

    //
    // nrows
    //
    private boolean isNrowsFilled() {
        // nrows starts at -1 and is only set from a server reply, so a negative value means no
        // load has got that far.
        if (nrows < 0) {
            return false;
        } else {
            return true;
        }
    }

    public long getNrows() {
        // A failed load leaves nrows at -1, so this getter then returns -1 rather than throwing.
        if (isNrowsFilled() == false) {
            // Offset -1 tells load_remote to start at row 0, so this fetches the first ten rows
            // together with the metadata.
            load(StH2OFrame.ROWS_TO_DISPLAY, -1);
        }
        return nrows;
    }

    public void setNrows(long nrows) {
        this.nrows = nrows;
    }

    // number of rows held in data
    public long getNrows2() {
        // No lazy load here: the value is -1 until a load runs, then the number of rows actually
        // held in data.
        return nrows2;
    }

    public void setNrows2(long nrows2) {
        this.nrows2 = nrows2;
    }

    //
    // ncols
    //
    private boolean isNcolsFilled() {
        if (ncols < 0) {
            return false;
        } else {
            return true;
        }
    }

    public int getNcols() {
        // Same lazy pattern as getNrows: one load fills ncols, names, types, statistics and data
        // together.
        if (isNcolsFilled() == false) {
            load(StH2OFrame.ROWS_TO_DISPLAY, -1);
        }
        return ncols;
    }

    public void setNcols(int ncols) {
        this.ncols = ncols;
    }

    //
    // col type
    //
    private boolean isColTypesFilled() {
        if (colTypes == null) {
            return false;
        } else {
            return true;
        }
    }

    public String[] getColTypes() {
        // Loads only while colTypes is null; after a successful load the array is never reset to
        // null.
        if (isColTypesFilled() == false) {
            load(StH2OFrame.ROWS_TO_DISPLAY, -1);
        }
        return colTypes;
    }

    public void setColTypes(String[] colTypes) {
        this.colTypes = colTypes;
    }

    //
    // col names
    //
    private boolean isColNamesFilled() {
        if (colNames == null) {
            return false;
        } else {
            return true;
        }
    }

    public String[] getColNames() {
        // getColumnIndex and getColumnIndices reach the server through this getter when names are
        // not yet known.
        if (isColNamesFilled() == false) {
            load(StH2OFrame.ROWS_TO_DISPLAY, -1);
        }
        return colNames;
    }

    public void setColNames(String[] colNames) {
        this.colNames = colNames;
    }

    //
    // byte_size
    //
    public long getByteSize() {
        // Not lazily loaded: -1 until a load reads byte_size from the reply.
        return byteSize;
    }

    public void setByteSize(long byteSize) {
        this.byteSize = byteSize;
    }

    //
    // na cnt
    //
    public long[] getNaCnt() {
        // The statistic getters return the stored array itself and never load, so they return null
        // until a load has succeeded.
        return naCnt;
    }

    public void setNaCnt(long[] naCnt) {
        this.naCnt = naCnt;
    }

    //
    // zero cnt
    //
    public long[] getZeroCnt() {
        return zeroCnt;
    }

    public void setZeroCnt(long[] zeroCnt) {
        this.zeroCnt = zeroCnt;
    }

    //
    // pos cnt
    //
    public long[] getPosCnt() {
        return posCnt;
    }

    public void setPosCnt(long[] posCnt) {
        this.posCnt = posCnt;
    }

    //
    // neg count
    //
    public long[] getNegCnt() {
        return negCnt;
    }

    public void setNegCnt(long[] negCnt) {
        this.negCnt = negCnt;
    }

    //
    // cardinality
    //
    public int[] getCardinality() {
        return cardinality;
    }

    public void setCardinality(int[] cardinality) {
        this.cardinality = cardinality;
    }

    //
    // mean
    //
    public double[] getMeans() {
        return means;
    }

    public void setMeans(double[] means) {
        this.means = means;
    }

    //
    // std
    //
    public double[] getStds() {
        return stds;
    }

    public void setStds(double[] stds) {
        this.stds = stds;
    }

    //
    // max
    //
    public double[] getMaxs() {
        return maxs;
    }

    public void setMaxs(double[] maxs) {
        this.maxs = maxs;
    }

    //
    // min
    //
    public double[] getMins() {
        return mins;
    }

    public void setMins(double[] mins) {
        this.mins = mins;
    }

    //
    // data
    //
    private boolean isDataFilled() {
        if (data == null) {
            return false;
        } else {
            return true;
        }
    }

    public ArrayList<ArrayList<Object>> getData() {
        // Triggers a ten-row load on first use; callers wanting more rows must call load
        // themselves first.
        if (isDataFilled() == false) {
            load(StH2OFrame.ROWS_TO_DISPLAY, -1);
        }
        return data;
    }

    public void setData(ArrayList<ArrayList<Object>> data) {
        // The previous list is emptied before the field is repointed, so a caller still holding
        // the list from an earlier getData sees it become empty.
        if (isDataFilled() == true) {
            this.data.clear();
        }

        this.data = data;
    }

    //
    // functionalities
    //
    public boolean isComplete() {
        // Checks only the lazily loaded fields; load_remote sets the statistics arrays in the same
        // pass as these, so they are filled whenever this returns true.
        if (isNrowsFilled() == false) {
            return false;
        }

        if (isNcolsFilled() == false) {
            return false;
        }

        if (isColTypesFilled() == false) {
            return false;
        }

        if (isColNamesFilled() == false) {
            return false;
        }

        if (isDataFilled() == false) {
            return false;
        }

        return true;
    }

    /**
     * Returns r(k) plus sum, max, min, sd, Var, mean and N row matrices. varlist names are split
     * on single spaces and looked up by name. When varlist is null, every column is used in frame
     * order. Fields are read directly, so the frame must already be loaded. With show, the
     * statistics are also displayed as a table, with a divider every separator columns.
     */
    public void summarize(String varlist, int separator, boolean show) {
        // Either colNames itself or the names split from varlist; in both cases position j here is
        // column j of the result matrices.
        String[] dispcol = null; // expanded column list

        // convert varlist to dispcol
        if (varlist == null) {
            // Reads the field directly, so with no load yet dispcol is null and dispcol.length
            // fails.
            dispcol = colNames;
        } else {
            // split varlist into dispcol
            dispcol = varlist.split(" ");
        }

        // The header widths 15, 1 for the bar, 11, 11, 12, 11 and 11 match the widths used for
        // each data row below, so the columns line up.
        if (show == true) {
            // display header
            StH2OUtil.newline();
            StH2OUtil.text("Column", 15);
            StH2OUtil.vbar();
            StH2OUtil.text("Obs", 11);
            StH2OUtil.text("Mean", 11);
            StH2OUtil.text("Std. dev.", 12);
            StH2OUtil.text("Min", 11);
            StH2OUtil.text("Max", 11);
            StH2OUtil.newline();
        }
        // Clears earlier r() results so that only the values set below are returned.
        SFIToolkit.executeCommand("return clear", false);

        // create result matrices
        Matrix.createMatrix("_h2o_sum", 1, dispcol.length, Missing.getValue());
        // Every matrix starts filled with missing, so string and bad columns, and cells skipped
        // when nrows is 0, keep missing.
        Matrix.createMatrix("_h2o_max", 1, dispcol.length, Missing.getValue());
        Matrix.createMatrix("_h2o_min", 1, dispcol.length, Missing.getValue());
        Matrix.createMatrix("_h2o_sd", 1, dispcol.length, Missing.getValue());
        Matrix.createMatrix("_h2o_Var", 1, dispcol.length, Missing.getValue());
        Matrix.createMatrix("_h2o_mean", 1, dispcol.length, Missing.getValue());
        Matrix.createMatrix("_h2o_N", 1, dispcol.length, Missing.getValue());
        // display content and fill the matrices
        int idx = 0;
        // Non-missing count for the column being displayed; recomputed for each numeric column.
        long count = 0;
        // j indexes the output position, idx the frame position; they differ only when varlist
        // reorders or selects columns.
        for (int j = 0; j < dispcol.length; j++) {
            if (varlist == null) {
                idx = j;
            } else {
                // Looks the name up in colNames; the returned position indexes every per-column
                // array below.
                idx = StH2OFrameUtil.getColumnIndex(colNames, dispcol[j]);
            }
            if (show == true) {
                // display divider if needed; separator 0 leaves only the one under the header
                if (j == 0 || (separator > 0 && (j % separator) == 0)) {
                    // The divider goes before the first row and before every separator-th row
                    // after it: separator 5 draws it before rows 0, 5, 10 and so on.
                    StH2OUtil.divider(15, 45 + 11, 2);
                    StH2OUtil.newline();
                }

                // String and bad columns carry no numeric statistics, so they get the short row
                // below instead.
                if ((colTypes[idx].equals("string") == false) && (colTypes[idx].equals("bad") == false)) {
                    // Observations are rows minus missing: a 1,000-row column with 12 missing
                    // gives 988.
                    count = nrows - naCnt[idx];
                    StH2OUtil.text(StH2OUtil.getFormatNameByWidth(colNames[idx], 15, false));
                    StH2OUtil.vbar();
                    StH2OUtil.text(SFIToolkit.formatValue(count, "%11.0fc"), 11, true);

                    // With no non-missing values only the Obs cell is printed, leaving the
                    // statistic cells blank.
                    if (count > 0) {
                        StH2OUtil.text(SFIToolkit.formatValue(means[idx], "%9.0g"), 11, true);
                        StH2OUtil.text(SFIToolkit.formatValue(stds[idx], "%9.0g"), 12, true);
                        StH2OUtil.text(SFIToolkit.formatValue(mins[idx], "%9.0g"), 11, true);
                        StH2OUtil.text(SFIToolkit.formatValue(maxs[idx], "%9.0g"), 11, true);
                    }
                } else {
                    // Same name cell as numeric columns, but Obs is shown as 0 because these types
                    // are not counted.
                    StH2OUtil.text(StH2OUtil.getFormatNameByWidth(colNames[idx], 15, false));
                    StH2OUtil.vbar();
                    StH2OUtil.text("0", 11, true);
                }
                StH2OUtil.newline();
            }
            // store sum, max, min, sd, Var, mean and N
            if ((colTypes[idx].equals("string") == false) && (colTypes[idx].equals("bad") == false)) {
                // An empty frame stores only sum and N (both 0 here, since naCnt cannot exceed
                // zero rows); max, min, sd, Var and mean stay missing.
                if (nrows == 0) {
                    Matrix.storeMatrixAt("_h2o_sum", 0, j, means[idx] * (nrows - naCnt[idx]));
                    Matrix.storeMatrixAt("_h2o_N", 0, j, nrows - naCnt[idx]);
                } else {
                    // The sum is rebuilt from mean times count: a mean of 2.5 over 988 values
                    // gives 2470. A missing mean yields a missing sum.
                    Matrix.storeMatrixAt("_h2o_sum", 0, j, means[idx] * (nrows - naCnt[idx]));

                    Matrix.storeMatrixAt("_h2o_max", 0, j, maxs[idx]);
                    Matrix.storeMatrixAt("_h2o_min", 0, j, mins[idx]);
                    Matrix.storeMatrixAt("_h2o_sd", 0, j, stds[idx]);
                    // Var is sd squared, so sd 3 gives 9; a missing sd stays missing instead of
                    // being squared.
                    Matrix.storeMatrixAt("_h2o_Var", 0, j, Missing.isMissing(stds[idx]) ? Missing.getValue() : Math.pow(stds[idx], 2.0));
                    Matrix.storeMatrixAt("_h2o_mean", 0, j, means[idx]);
                    Matrix.storeMatrixAt("_h2o_N", 0, j, nrows - naCnt[idx]);
                }
            } else {
                // string and bad columns have no observations
                Matrix.storeMatrixAt("_h2o_N", 0, j, 0);
            }
        }
        // output matrixes
        SFIToolkit.executeCommand("return scalar k =" + dispcol.length, false);
        // Each named matrix is handed to Stata as an r() matrix under the short name, so the seven
        // r() matrices line up with r(k) columns.
        SFIToolkit.executeCommand("return matrix sum = _h2o_sum", false);
        SFIToolkit.executeCommand("return matrix max = _h2o_max", false);
        SFIToolkit.executeCommand("return matrix min = _h2o_min", false);
        SFIToolkit.executeCommand("return matrix sd = _h2o_sd", false);
        SFIToolkit.executeCommand("return matrix Var = _h2o_Var", false);
        SFIToolkit.executeCommand("return matrix mean = _h2o_mean", false);
        SFIToolkit.executeCommand("return matrix N = _h2o_N", false);
    }

    /**
     * ************************************************
     * for describe
     ***************************************************
     */
    private int getMaxColNameWidth(String[] collist) {
        // Returns the longest name length in characters; 0 for an empty array.
        int max = 0;
        for (int i = 0; i < collist.length; i++) {
            if (collist[i].length() > max) {
                max = collist[i].length();
            }
        }
        return max;
    }

    /**
     * Describes the columns of the frame, either as a compact list of names, as a new
     * dataset replacing the data in memory, or as a formatted table.
     */
    public void describe(String collist, boolean simple, boolean fullnames, boolean numbers, boolean replace, boolean columnlist) {
        // Either colNames or the split collist; positions here follow the requested order, not the
        // frame order.
        String[] dispcol = null; // expanded column list

        if (collist == null) {
            dispcol = colNames;
        } else {
            dispcol = collist.split(" ");
        }

        /*================================================================
         Display a compact list of the column names
         ================================================================*/
        int maxwid = 0;
        // Prints the names in columns, filled top to bottom and then left to right, and returns
        // without setting r() results.
        if (simple == true) {
            // Names longer than 12 characters are cut to that width by the formatting helper.
            maxwid = getMaxColNameWidth(dispcol);
            if (maxwid > 12) {
                maxwid = 12;
            }
            // Stata's current line size decides how many name columns fit.
            int linesize = (int) Scalar.getValue("c(linesize)").doubleValue();
            // Each name takes maxwid plus two spaces: line size 79 and maxwid 12 give 80 / 14 = 5
            // columns.
            int cols = (linesize + 1) / (maxwid + 2);
            int lines;

            // Rows are the rounded-up quotient: 23 names in 5 columns give 4, and 4 * 5 = 20 < 23
            // raises it to 5.
            lines = dispcol.length / cols;
            if ((lines * cols) < dispcol.length) {
                lines += 1;
            }

            for (int i = 0; i < lines; i++) {
                for (int j = 0; j < cols; j++) {
                    // Column-major index: with 5 lines, column 1 starts at name 5, and positions
                    // past the last name are skipped.
                    if ((i + lines * j) >= dispcol.length) {
                        // do nothing
                    } else {
                        StH2OUtil.text(StH2OUtil.getFormatNameByWidth(dispcol[i + lines * j], maxwid + 2, true));
                    }
                }
                StH2OUtil.newline();
            }

            // The simple list ends the method, so replace and the formatted table are never
            // reached in this mode.
            return;
        }

        /*================================================================
         Replace the data in memory with the column description
         ================================================================*/
        if (replace == true) {
            // The dataset in memory is dropped and rebuilt with one observation per described
            // column.
            SFIToolkit.executeCommand("clear", false);
            Data.setObsTotal(dispcol.length);
            // The column-name variable is made just wide enough for the longest listed name.
            maxwid = getMaxColNameWidth(dispcol);
            // Variables are added in this order so that the indices 1 to 8 used by setVarLabel and
            // the store calls refer to them.
            Data.addVarInt("position");
            Data.setVarLabel(1, "Index");
            Data.addVarStr("column", maxwid);
            Data.setVarLabel(2, "Name");
            Data.addVarStr("type", 9);
            Data.setVarLabel(3, "Data type");
            Data.addVarLong("missing");
            Data.setVarLabel(4, "Missing count");
            Data.addVarLong("zeros");
            Data.setVarLabel(5, "Zero count");
            Data.addVarLong("pinf");
            Data.setVarLabel(6, "Positive infinity count");
            Data.addVarLong("ninf");
            Data.setVarLabel(7, "Negative infinity count");
            Data.addVarLong("cardinality");
            Data.setVarLabel(8, "Domain cardinality");
            // fill in data
            int idx = 0;
            // Stata observations are 1-based, so observation j + 1 holds the j-th listed column.
            long longj = 0;
            for (int j = 0; j < dispcol.length; j++) {
                if (collist == null) {
                    idx = j;
                } else {
                    idx = StH2OFrameUtil.getColumnIndex(colNames, dispcol[j]);
                }

                longj = j + 1;
                // position stores the column's 1-based place in the frame, which differs from the
                // observation number when collist reorders columns.
                Data.storeNum(1, longj, idx + 1);
                Data.storeStr(2, longj, colNames[idx]);
                Data.storeStr(3, longj, colTypes[idx]);
                Data.storeNum(4, longj, naCnt[idx]);

                Data.storeNum(5, longj, zeroCnt[idx]);
                Data.storeNum(6, longj, posCnt[idx]);

                Data.storeNum(7, longj, negCnt[idx]);

                // Only enum columns have a meaningful domain cardinality; other types get missing.
                if (colTypes[idx].equals("enum")) {
                    Data.storeNum(8, longj, cardinality[idx]);
                } else {
                    Data.storeNum(8, longj, Missing.getValue());
                }
            }

            // Replacing the data ends the method without printing the table or setting r()
            // results.
            return;
        }

        /*================================================================
         Display formatted description of data
         ================================================================*/
        StH2OUtil.newline();
        // The frame's row and column counts are printed only when the whole frame is described.
        if (collist == null) {
            StH2OUtil.text("Rows:", 15, false);
            // nrows and ncols are read directly, so they show -1 when no load has happened.
            StH2OUtil.text("" + nrows, 10, true);
            StH2OUtil.newline();

            // Display the number of columns
            StH2OUtil.text("Cols:", 15, false);
            StH2OUtil.text("" + ncols, 10, true);
            StH2OUtil.newline();

            StH2OUtil.newline();
        }
        // The rule width equals the header cells: 16 + 9 + 4 * 10 + 13 = 78.
        StH2OUtil.lineln(78);
        StH2OUtil.text("Column", 16, false, true);
        StH2OUtil.text("Type", 9, false, true);
        StH2OUtil.text("Missing", 10);
        StH2OUtil.text("Zeros", 10);
        StH2OUtil.text("+Inf", 10);
        StH2OUtil.text("-Inf", 10);
        StH2OUtil.text("Cardinality", 13);
        StH2OUtil.newline();
        StH2OUtil.lineln(78);

        // Frame position of the column described on this row.
        int idx = 0;
        // Built only when columnlist is set, then returned as r(columnlist).
        String colvarlist = ""; // extract column names for optional 'return local columnlist'
        // Width of a number prefix such as "150. ": ncols 150 gives floor(log10 150) = 2, plus 1
        // digit, plus 2 for the period and space, i.e. 5.
        int obswidth = (int) Math.log10(ncols) + 1 + 1 + 1;
        for (int j = 0; j < dispcol.length; j++) {
            if (collist == null) {
                idx = j;
            } else {
                idx = StH2OFrameUtil.getColumnIndex(colNames, dispcol[j]);
            }

            // index. and name
            if (fullnames == true) {
                // A name longer than 15 characters goes on its own line, and the next line is
                // indented 16 spaces so the type still starts in its column.
                if (colNames[idx].length() > 15) {
                    StH2OUtil.text(colNames[idx], -1, true, true);
                    StH2OUtil.newline();
                    StH2OUtil.text(" ", 16);
                } else {
                    StH2OUtil.text(StH2OUtil.getFormatNameByWidth(colNames[idx], 15, true), 16, true, true);
                }
            } else if (numbers == true) {
                // The number fills obswidth characters and the name gets the rest of the
                // 16-character cell: with obswidth 5 the name is cut to 10 characters.
                StH2OUtil.text(StH2OUtil.getFormatNameByWidth(((idx + 1) + ". "), obswidth, true), false);
                StH2OUtil.text(StH2OUtil.getFormatNameByWidth(colNames[idx], 15 - obswidth, true), 16 - obswidth, true, true);
            } else {
                StH2OUtil.text(StH2OUtil.getFormatNameByWidth(colNames[idx], 15, true), 16, true, true);
            }

            // data type
            StH2OUtil.text(colTypes[idx], 9, true, true);

            // missing, zeros, positive inf, negative inf, cardinality
            StH2OUtil.text(SFIToolkit.formatValue(naCnt[idx], "%8.0g"), 10, true);
            // Zero, +Inf and -Inf counts use the same %8.0g format in 10-character cells as the
            // missing count.
            StH2OUtil.text(SFIToolkit.formatValue(zeroCnt[idx], "%8.0g"), 10, true);
            StH2OUtil.text(SFIToolkit.formatValue(posCnt[idx], "%8.0g"), 10, true);
            StH2OUtil.text(SFIToolkit.formatValue(negCnt[idx], "%8.0g"), 10, true);

            // The cardinality cell is blank for non-enum columns, matching the missing value
            // stored by the replace branch.
            if (colTypes[idx].equals("enum")) {
                StH2OUtil.text(SFIToolkit.formatValue(cardinality[idx], "%8.0g"), 13, true);
            } else {
                StH2OUtil.text("", 13, true);
            }

            StH2OUtil.newline();

            // column list
            if (columnlist) {
                // Names are joined by single spaces without a leading space, in the order they
                // were described.
                if (j == 0) {
                    colvarlist = colvarlist + colNames[idx];
                } else {
                    colvarlist = colvarlist + (" " + colNames[idx]);
                }
            }
        }
        StH2OUtil.lineln(78);

        // return values in Stata
        SFIToolkit.executeCommand("return clear", false);
        // These getters find the fields already loaded, so no request is made here.
        SFIToolkit.executeCommand("return scalar k =" + getNcols(), false);
        SFIToolkit.executeCommand("return scalar N =" + getNrows(), false);

        if (columnlist) {
            // The list is wrapped in double quotes so that Stata stores it as a single local.
            SFIToolkit.executeCommand("return local columnlist \"" + colvarlist + "\"", false);
        }
    }

    /**
     * Display width of a column: starts at colwidth (the header width), grows to the widest loaded
     * value among the first nrows2 rows, and is capped at maxwidth.
     */
    private int getColWidth(int col, int colwidth, int maxwidth) {
        String type = this.colTypes[col];
        int wid = colwidth;
        int tmp = 0;

        // At least one and at most seven decimals: 1.25 formats as "1.25" and 2.0 as "2.0".
        // display uses the same pattern, so measured and printed widths agree.
        DecimalFormat df = new DecimalFormat("#.0######");

        ArrayList<Object> udata = null;
        switch (type) {
            case "bad":
                // Bad columns have no values to measure, so only the header width counts.
                wid = colwidth > maxwidth ? maxwidth : colwidth;
                break;
            case "uuid":
                wid = colwidth;
                udata = this.data.get(col);
                tmp = 0;
                // An empty uuid does not reset tmp, so that row counts with the previous row's
                // length.
                for (int i = 0; i < nrows2; i++) {
                    String sdata = (String) udata.get(i); // uuid is a string always
                    if (sdata.equals("") == false) {
                        tmp = sdata.length();
                    }
                    wid = tmp > wid ? tmp : wid;
                }
                wid = wid > maxwidth ? maxwidth : wid;
                break;
            case "int": //numerical
                wid = colwidth;
                udata = this.data.get(col);
                tmp = 0;
                // Each value is a Double, and its default text is measured: 42.0 gives "42.0", 4
                // characters.
                for (int i = 0; i < nrows2; i++) {
                    Object odata = udata.get(i);
                    // The cast needs the value to be a Double, which load stores for int and real
                    // columns.
                    double ddata = (double) odata;
                    // 8 and 9 are the lengths of "Infinity" and "-Infinity", the texts display
                    // prints for infinite values.
                    if (ddata == Double.POSITIVE_INFINITY) {
                        tmp = 8;
                    } else if (ddata == Double.NEGATIVE_INFINITY) {
                        tmp = 9;
                    } else if(Missing.isMissing(ddata) == false) { // not missing
                        tmp = ("" + odata).length();
                    }
                    wid = tmp > wid ? tmp : wid;
                }
                wid = wid > maxwidth ? maxwidth : wid;
                break;
            case "real": //numerical
                wid = colwidth;
                udata = this.data.get(col);
                tmp = 0;
                for (int i = 0; i < nrows2; i++) {
                    Object odata = udata.get(i);
                    double ddata = (double) odata;
                    if (ddata == Double.POSITIVE_INFINITY) {
                        tmp = 8;
                    } else if (ddata == Double.NEGATIVE_INFINITY) {
                        tmp = 9;
                    } else if(Missing.isMissing(ddata) == false) { // not missing
                        // Real values are measured as formatted by the shared pattern, the same
                        // text display prints.
                        tmp = df.format(odata).length();
                    }
                    wid = tmp > wid ? tmp : wid;
                }
                wid = wid > maxwidth ? maxwidth : wid;
                break;
            case "time":
                // "yyyy-MM-dd HH:mm:ss"
                wid = colwidth > 19 ? colwidth : 19;
                wid = wid > maxwidth ? maxwidth : wid;
                break;
            case "enum":
            case "string":
                wid = colwidth;
                udata = this.data.get(col);
                tmp = 0;
                for (int i = 0; i < nrows2; i++) {
                    String sdata = (String) udata.get(i);
                    if (sdata.equals("") == false) {
                        // Enum levels and strings are measured with the display-width helper
                        // instead of String.length; empty values are skipped as for uuid.
                        tmp = StH2OUtil.getStringWidth(sdata);
                    }

                    wid = tmp > wid ? tmp : wid;
                }
                wid = wid > maxwidth ? maxwidth : wid;
                break;
        }
        return wid;
    }

    /**
     * *************************************************
     * for display
     ***************************************************
     */
    public void display(int abbreviate, int strlen, boolean noobs, boolean hasifin) {
        // The block layout below fits columns into Stata's current line size.
        int linesize = (int) Scalar.getValue("c(linesize)").doubleValue();
        // Sized from ncols, so display needs a completed load.
        int[] widths = new int[ncols]; // width for each column
        // Collects, as space-separated text, the indexes of the columns that start a new block of
        // output.
        String cut = ""; // column indexes where a new block of columns starts
        int j = 0;
        int wid = 0;
        int k = 0;
        int i = 0;
        double ddata = 0;
        String sdata = "";

        // Same pattern as getColWidth, so printed real values fit the widths computed there.
        DecimalFormat df = new DecimalFormat("#.0######");

        // An empty frame prints nothing at all, not even the size line at the end.
        if (nrows == 0) { //no obs
            return;
        }

        // 1. calculate widths
        // 1.1 obs width
        int obswidth = 0;
        if (noobs == false) {
            // Digits of the largest row number shown: 10 loaded rows give floor(log10 10) + 1 = 2.
            // With noobs the row-number column takes no space.
            obswidth = (int) Math.log10(nrows2) + 1;
        }

        // Line size 80 with obswidth 2 leaves 77 characters for the data columns.
        int totalcolwidth = linesize - obswidth - 1;  // leading space before data

        // Header abbreviation never exceeds the space left after the two-space gap.
        if (abbreviate > totalcolwidth - 2) {
            abbreviate = totalcolwidth - 2;
        }

        // A non-positive strlen means string values are limited only by the line width.
        if (strlen > totalcolwidth - 2 || strlen <= 0) {
            strlen = totalcolwidth - 2;
        }

        // 1.2 cols width and varlist cut
        int colnamewidth = 0;
        int strcolwidth = strlen;
        for (j = 0; j < ncols; j++) {
            // The header width is the name length, or abbreviate when the name is longer.
            if (abbreviate > colNames[j].length()) {
                colnamewidth = colNames[j].length();
            } else {
                colnamewidth = abbreviate;
            }

            // String columns are capped at strlen but never made narrower than their header.
            if (colTypes[j].equals("string")) {
                strcolwidth = strlen;
                if (strlen < colnamewidth) {
                    strcolwidth = colnamewidth;
                }

                // maximum is strlen
                widths[j] = getColWidth(j, colnamewidth, strcolwidth);
            } else {
                // Other types may use nearly the whole line, less the two-space gap.
                widths[j] = getColWidth(j, colnamewidth, totalcolwidth - 2);
            }

            // Each column takes its width plus two spaces. With 77 available and widths 30, 30,
            // 30, the sums are 32 and 64; 64 + 32 = 96 does not fit, so column 2 starts a new
            // block.
            if (wid + (widths[j] + 2) < totalcolwidth) {
                wid += widths[j] + 2;
            } else {
                // A full-line first column can add index 0 here, giving an empty first block that
                // the loop below skips.
                cut += (" " + j);
                // The new block's running width starts at this column's width.
                wid = widths[j];
            }
        }

        // 2. display
        if (hasifin == false && nrows > ROWS_TO_DISPLAY) {
            // Shown when the default ten-row load was used on a larger frame and the caller passed
            // no if/in.
            StH2OUtil.textln("(note: only the first 10 observations were listed by default)");
        }
        StH2OUtil.newline();
        String tmp = null;
        int startcol;
        int endcol;

        // Removes the leading space that each appended cut carries.
        cut = cut.trim();
        if (cut.length() == 0) {
            // With no cuts, a single cut at ncols makes one block of all columns plus an empty one
            // that is skipped.
            cut = String.valueOf(ncols);
        }

        String[] cuts = cut.split(" ");
        // n cuts give n + 1 blocks: from 0 to the first cut, between consecutive cuts, and from
        // the last cut to ncols.
        for (k = 0; k < cuts.length + 1; k++) {
            startcol = 0;
            endcol = 0;
            if (k == 0) {
                startcol = 0;
                endcol = Integer.parseInt(cuts[k]);
            } else if (k == cuts.length) {
                startcol = Integer.parseInt(cuts[k - 1]);
                endcol = ncols;
            } else {
                startcol = Integer.parseInt(cuts[k - 1]);
                endcol = Integer.parseInt(cuts[k]);
            }

            // Skips empty blocks, such as the trailing one when the only cut equals ncols.
            if (startcol != endcol) {
                // show column names. empty for obs width
                tmp = StH2OUtil.getSpaces(obswidth + 1);
                for (j = startcol; j < endcol; j++) {
                    // Each type passes the same boolean to the name formatter as to its value
                    // formatter below, so headers line up with their values.
                    switch (colTypes[j]) {
                        case "string":
                        case "uuid":
                            tmp += StH2OUtil.getFormatNameByWidth(colNames[j], widths[j], true);
                            break;
                        case "time": // time is a string width length 19
                        case "int":
                        case "real":
                        case "enum":
                        case "bad":
                            tmp += StH2OUtil.getFormatNameByWidth(colNames[j], widths[j], false);
                            break;
                    }

                    // Two spaces separate columns, and none follows the last column of a block.
                    if (j != endcol - 1) {
                        tmp += (StH2OUtil.getSpaces(2));
                    }
                }
                StH2OUtil.textln(tmp, true);
                // Each block prints every loaded row before the next block starts, so a wide frame
                // is shown as stacked sections.
                for (i = 0; i < nrows2; i++) {
                    // show row number
                    if (noobs == false) {
                        // Row numbers are right-aligned in obswidth characters, e.g. format
                        // "%2.0f" when obswidth is 2.
                        StH2OUtil.text(SFIToolkit.formatValue((i + 1), "%" + obswidth + ".0f"), obswidth);
                        StH2OUtil.text(" ", 1); // separation empty space between obs and data
                    } else {
                        // With noobs only the single leading space remains, matching the header's
                        // obswidth + 1 = 1.
                        StH2OUtil.text(" ", 1);
                    }

                    // data
                    tmp = "";
                    for (j = startcol; j < endcol; j++) {
                        switch (colTypes[j]) {
                            case "bad":
                                // Bad columns have no values, so a blank cell of the computed
                                // width keeps alignment.
                                tmp += (StH2OUtil.getFormatValueByWidth(" ", widths[j], false));
                                break;
                            case "uuid": // uuid is a string
                                sdata = (String) data.get(j).get(i);
                                tmp += (StH2OUtil.getFormatValueByWidth(sdata, widths[j], true));
                                break;
                            case "time":
                                sdata = (String) data.get(j).get(i);
                                tmp += (StH2OUtil.getFormatValueByWidth(sdata, widths[j], false));
                                break;
                            case "real":
                                // Infinities print as their names, missing as ".", and other
                                // values through the shared decimal pattern.
                                ddata = (double) data.get(j).get(i);
                                if (ddata == Double.POSITIVE_INFINITY) {
                                    tmp += (StH2OUtil.getFormatValueByWidth(INFINITY, widths[j], false));
                                } else if (ddata == Double.NEGATIVE_INFINITY) {
                                    tmp += (StH2OUtil.getFormatValueByWidth(MINUS_INFINITY, widths[j], false));
                                } else if(Missing.isMissing(ddata)) {
                                    tmp += (StH2OUtil.getFormatValueByWidth(".", widths[j], false));
                                } else {
                                    tmp += (StH2OUtil.getFormatValueByWidth(df.format(ddata), widths[j], false));
                                }
                                break;
                            case "int":
                                // Int columns show non-finite and missing values the same way as
                                // real, and other values through the numeric formatting helper.
                                ddata = (double) data.get(j).get(i);
                                if (ddata == Double.POSITIVE_INFINITY) {
                                    tmp += (StH2OUtil.getFormatValueByWidth(INFINITY, widths[j], false));
                                } else if (ddata == Double.NEGATIVE_INFINITY) {
                                    tmp += (StH2OUtil.getFormatValueByWidth(MINUS_INFINITY, widths[j], false));
                                } else if (Missing.isMissing(ddata)) {
                                    tmp += (StH2OUtil.getFormatValueByWidth(".", widths[j], false));
                                } else {
                                    tmp += (StH2OUtil.getFormatValue(ddata, widths[j], Missing.isMissing(ddata), false));
                                }

                                break;
                            case "enum": // enum type is a string
                                // Enum cells hold the level text that load_remote resolved from
                                // the domain.
                                sdata = (String) data.get(j).get(i);
                                tmp += (StH2OUtil.getFormatStringByWidth(sdata, widths[j], false));
                                break;
                            case "string":
                                sdata = (String) data.get(j).get(i);
                                tmp += (StH2OUtil.getFormatStringByWidth(sdata, widths[j], true));
                                break;
                        }

                        if (j != endcol - 1) {
                            tmp += (StH2OUtil.getSpaces(2));
                        }
                    }
                    StH2OUtil.textln(tmp, true);
                }
                StH2OUtil.newline();
            }
        }

        // The size line reports the whole frame's rows, not the number of rows loaded.
        StH2OUtil.text("[", true);
        if (nrows > 1) {
            // nrows of 1 gets the singular "row"; 0 never gets here because of the early return.
            StH2OUtil.text(nrows + " rows", true);
        } else {
            StH2OUtil.text(nrows + " row", true);
        }
        StH2OUtil.text(" x ", true);
        if (ncols > 1) {
            StH2OUtil.text(ncols + " columns", true);
        } else {
            StH2OUtil.text(ncols + " column", true);
        }
        StH2OUtil.textln("]", true);
    }

    /**
     * *************************************************
     * for load data
     ***************************************************
     */
    private int load_remote(long rowcount, long rowoffset) {
        // Locals shadow the fields of the same names, so the new values are assembled here and
        // installed only after all columns parse.
        int j = 0, ncols = 0, i = 0;
        JSONArray jdata;
        ArrayList<ArrayList<Object>> data = null;
        JSONArray jframes;
        JSONArray jcols;
        JSONObject jframe;
        JSONObject jcol;
        DateFormat formatter;

        String sdata;
        long maxrows = 0, bsize, nobs;
        LinkedHashMap<String, Object> params;
        JSONObject jsonObject = null;
        long[] naCnt;
        long[] zeroCnt;
        long[] posCnt;
        long[] negCnt;
        int[] cardinality;
        double[] means;
        double[] stds;
        double[] maxs;
        double[] mins;
        JSONArray jmaxs;
        JSONArray jmins;
        String omean, ostd, omax, omin;

        String[] coltypes;
        String[] colnames;

        // get rowcount, colcount, bytesize, etc
        params = new LinkedHashMap();
        // The offset and count go as query parameters; a negative offset requests from row 0.
        if (rowoffset >= 0) {
            params.put("row_count", rowcount);
            params.put("row_offset", rowoffset);
        } else {
            // Without an offset, the first rowcount rows are requested.
            params.put("row_count", rowcount);
            params.put("row_offset", 0);
        }
        // A null reply means the request itself failed, and 198 is returned before any field
        // changes.
        jsonObject = stcluster.stconn.doH2ORequest("/3/Frames/" + this.id, "GET", params, null);
        if (jsonObject == null) {
            SFIToolkit.errorln("failed to fetch the frame metadata");
            return 198;
        } else {
            try {
                jframes = (JSONArray) jsonObject.get("frames");
                if (jframes == null || jframes.size() == 0) {
                    // A reply with no frames returns 0 without touching any field, so the lazy
                    // getters still see unloaded values.
                    return 0; // no frame return
                } else {
                    jframe = (JSONObject) jframes.get(0);
                }
                // nrows
                nobs = (long) jframe.get("rows");

                // frame col
                jcols = (JSONArray) jframe.get("columns");
                // ncols comes from the columns array in the reply, not from a separate count
                // field.
                ncols = jcols.size();

                // The size fields are set before the column loop, so a parse error later leaves
                // them updated while names, types, statistics and data keep their previous values.
                this.setNrows(nobs);

                // number of rows actually loaded
                if (rowoffset >= 0) {
                    // Only the first maxrows entries of each column's data array are read, so
                    // maxrows is capped at the rows the server has from the offset on. With a
                    // 20-row frame, offset 15 and rowcount 10, maxrows is 5.
                    maxrows = rowcount > nobs - rowoffset ? Math.max(nobs - rowoffset, 0) : rowcount;
                } else {
                    // Without an offset the count is the smaller of rowcount and the frame's rows:
                    // 10 requested from a 4-row frame gives 4.
                    maxrows = nobs > rowcount ? rowcount : (int) nobs;
                }
                this.setNrows2(maxrows);

                this.setNcols(ncols);

                // get bytesize
                bsize = (long) jframe.get("byte_size");
                // byte_size, like rows, is read as a long, the integer type json-simple gives
                // integral JSON numbers.
                this.setByteSize(bsize);

                jmaxs = null;
                jmins = null;
                omean = null;
                ostd = null;
                omax = null;
                omin = null;
                // create local arrays
                naCnt = new long[ncols];
                zeroCnt = new long[ncols];
                posCnt = new long[ncols];
                negCnt = new long[ncols];
                cardinality = new int[ncols];
                means = new double[ncols];
                stds = new double[ncols];
                maxs = new double[ncols];
                mins = new double[ncols];
                coltypes = new String[ncols];
                colnames = new String[ncols];
                // Built column by column and installed through setData only at the end.
                data = new ArrayList();

                for (j = 0; j < ncols; j++) {
                    // Reply columns arrive in frame order, so j is also the frame position used by
                    // every other method.
                    jcol = (JSONObject) jcols.get(j);
                    coltypes[j] = (String) jcol.get("type");
                    colnames[j] = (String) jcol.get("label");
                    naCnt[j] = (long) jcol.get("missing_count");
                    zeroCnt[j] = (long) jcol.get("zero_count");
                    // The JSON long is narrowed to int to fit the cardinality array.
                    cardinality[j] = (int) (long) jcol.get("domain_cardinality");

                    jmaxs = (JSONArray) jcol.get("maxs");
                    jmins = (JSONArray) jcol.get("mins");
                    // toString handles both numeric values and the text NaN before parsing.
                    omean = jcol.get("mean").toString();
                    ostd = jcol.get("sigma").toString();
                    // Only the first entry of the maxs and mins arrays is used as the column's
                    // maximum and minimum.
                    omax = jmaxs.get(0).toString();
                    omin = jmins.get(0).toString();

                    // A NaN statistic becomes Stata missing.
                    if (omean.equals("NaN")) {
                        means[j] = Missing.getValue();
                    } else {
                        means[j] = Double.parseDouble(omean);
                    }

                    if (ostd.equals("NaN")) {
                        stds[j] = Missing.getValue();
                    } else {
                        stds[j] = Double.parseDouble(ostd);
                    }

                    if (omax.equals("NaN")) {
                        maxs[j] = Missing.getValue();
                    } else {
                        maxs[j] = Double.parseDouble(omax);
                    }

                    if (omin.equals("NaN")) {
                        mins[j] = Missing.getValue();
                    } else {
                        mins[j] = Double.parseDouble(omin);
                    }

                    posCnt[j] = (long) jcol.get("positive_infinity_count");
                    negCnt[j] = (long) jcol.get("negative_infinity_count");

                    ArrayList<Object> vdata = new ArrayList();
                    jdata = null;
                    sdata = null;
                    switch (coltypes[j]) {
                        case "bad":
                            // Bad columns get empty strings, so their list still has maxrows
                            // entries for the row loops elsewhere.
                            for (i = 0; i < maxrows; i++) {
                                vdata.add("");
                            }
                            break;
                        case "uuid":
                            jdata = (JSONArray) jcol.get("data");
                            for (i = 0; i < maxrows; i++) {
                                sdata = jdata.get(i).toString();
                                // Both NaN and (N/A) mark a missing uuid and become the empty
                                // string.
                                if (sdata.equals("NaN") || sdata.equals("(N/A)")) {
                                    vdata.add("");
                                } else {
                                    vdata.add(sdata);
                                }
                            }
                            break;
                        case "int":
                        case "real":
                            jdata = (JSONArray) jcol.get("data");
                            for (i = 0; i < maxrows; i++) {
                                // Non-finite numbers arrive as the strings Infinity, -Infinity and
                                // NaN. They are mapped to the infinite doubles and the missing
                                // value.
                                if ((jdata.get(i)).toString().equals(INFINITY)) {
                                    vdata.add(Double.POSITIVE_INFINITY);
                                } else if ((jdata.get(i)).toString().equals(MINUS_INFINITY)) {
                                    vdata.add(Double.NEGATIVE_INFINITY);
                                } else if ((jdata.get(i)).toString().equals("NaN")) {
                                    vdata.add(Missing.getValue());
                                } else {
                                    // Other values are cast from the parsed JSON number straight
                                    // to double.
                                    vdata.add((double) jdata.get(i));
                                }
                            }
                            break;
                        case "time":
                            // Time values are millisecond counts: each is parsed as a double,
                            // rounded to a whole number by "%.0f", parsed as a long and formatted
                            // in the cluster's data time zone.
                            formatter = new SimpleDateFormat(StH2OFrameUtil.DATETIME_H2O);
                            formatter.setTimeZone(TimeZone.getTimeZone(stcluster.getDatatimezone()));
                            jdata = (JSONArray) jcol.get("data");
                            for (i = 0; i < maxrows; i++) {
                                if ((jdata.get(i)).toString().equals("NaN")) {
                                    vdata.add("");
                                } else {
                                    vdata.add(formatter.format(Long.parseLong(String.format("%.0f", Double.parseDouble((jdata.get(i)).toString())))));
                                }
                            }
                            break;
                        case "enum":
                            jdata = (JSONArray) jcol.get("data");
                            // Enum data holds level codes; the domain array maps each code to its
                            // level text.
                            JSONArray jdomain = (JSONArray) jcol.get("domain");
                            for (i = 0; i < maxrows; i++) {
                                if (jdata.get(i).toString().equals("NaN")) {
                                    vdata.add("");
                                } else {
                                    // A code of 2.0 becomes index 2 of the domain.
                                    vdata.add((String) jdomain.get((int) (double) jdata.get(i)));
                                }
                            }
                            break;
                        case "string":
                            jdata = (JSONArray) jcol.get("string_data");
                            for (i = 0; i < maxrows; i++) {
                                // String values come from string_data, and a JSON null becomes the
                                // empty string.
                                if (jdata.get(i) == null) {
                                    vdata.add("");
                                } else {
                                    vdata.add((String) jdata.get(i));
                                }
                            }
                            break;
                        default:
                            // Unknown types get an empty list, which keeps data's list positions
                            // aligned with column positions.
                            break;
                    }
                    data.add(vdata);
                }

                //
                // column names and types
                //
                this.setColNames(colnames);
                this.setColTypes(coltypes);

                this.setNaCnt(naCnt);
                this.setZeroCnt(zeroCnt);
                this.setPosCnt(posCnt);
                this.setNegCnt(negCnt);
                this.setCardinality(cardinality);

                this.setMeans(means);
                this.setStds(stds);
                this.setMaxs(maxs);
                this.setMins(mins);

                // setData empties the previously held lists before switching to the new ones.
                this.setData(data);
            } catch (Exception e) {
                // Every cast or parse failure in the reply ends up here with the same message and
                // code 198.
                SFIToolkit.errorln("failed to fetch the frame metadata");
                return 198;
            }
        }

        return 0;
    }

    public int load(long rowcount, long rowoffset) {
        // parameters checking

        if (rowcount < 0) {
            // Negative counts fall back to ten rows; the offset is passed through, and load_remote
            // treats a negative one as 0.
            rowcount = StH2OFrame.ROWS_TO_DISPLAY;
        }

        // remotely via REST API
        return load_remote(rowcount, rowoffset);
    }

    /**
     * *************************************************
     * for frame operations through Rapids
     ***************************************************
     */

    /**
     * Returns the 0-based positions of cols in the frame, or null after printing an error when the
     * frame cannot be read or a column is absent.
     */
    private static int[] getColumnIndices(StH2OCluster stcluster, String frame, String[] cols) {
        // A throwaway instance so the caller's own fields are not touched.
        StH2OFrame fr = new StH2OFrame(stcluster);
        fr.setId(frame);
        // A row count of 0 with offset 0 fetches the column metadata without any rows.
        if (fr.load(0, 0) > 0) {
            return null;
        }

        int[] idx = new int[cols.length];
        for (int i = 0; i < cols.length; i++) {
            // The first missing name ends the search with a printed error, so callers get either
            // every position or null.
            idx[i] = StH2OFrameUtil.getColumnIndex(fr.getColNames(), cols[i]);
            if (idx[i] < 0) {
                StH2OUtil.columnNotFoundinFrame(frame, cols[i]);
                return null;
            }
        }
        return idx;
    }

    /**
     * Evaluates expr into a temporary frame, reads the first nrows rows of its columns (-1 = all)
     * and removes it. Returns the "columns" array of the reply, or null when a step fails.
     */
    private static JSONArray getRapidsColumns(StH2OCluster stcluster, String expr, long nrows) {
        // The result gets a fresh temporary name so it can be fetched over REST and then removed.
        String tmpfr = StH2OUtil.getTempFrame();

        // tmp= binds the evaluated expression to the temporary frame name.
        if (stcluster.rapids("(tmp= " + tmpfr + " " + expr + ")") > 0) {
            return null;
        }
        LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("row_count", nrows);
        params.put("row_offset", 0);
        JSONObject jsonObject = stcluster.stconn.doH2ORequest("/3/Frames/" + tmpfr, "GET", params, null);
        // The frame is removed right after the fetch, since the reply is already in memory; it is
        // removed even when the reply is null.
        stcluster.rmFrame(tmpfr);
        try {
            // A null reply or an unexpected shape throws inside this chain and is turned into
            // null.
            return (JSONArray) ((JSONObject) ((JSONArray) jsonObject.get("frames")).get(0)).get("columns");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Binds the frames side by side, or one below the other when byrow is set, and assigns the
     * result to into, or to the first frame when into is null. Returns 0 or an error code.
     */
    public static int bind(StH2OCluster stcluster, String[] frames, String into, boolean byrow) {
        if (into == null) {
            // With no target the first frame is overwritten with the bound result.
            into = frames[0];
        }

        // Frames a and b, no target and byrow false give "(assign a (cbind a b))".
        String expr = "(assign " + into + " (" + (byrow ? "rbind" : "cbind");
        for (int i = 0; i < frames.length; i++) {
            expr += " " + frames[i];
        }
        expr += "))";

        // Only a positive code counts as failure, and the code is returned unchanged.
        int rc = stcluster.rapids(expr);
        if (rc > 0) {
            SFIToolkit.errorln("failed to bind the H2O frames");
        }
        return rc;
    }

    /**
     * Gives the columns at the 0-based positions idx the new names. Returns 0 or an error code.
     */
    public static int rename(StH2OCluster stcluster, String frame, int[] idx, String[] names) {
        // The helpers turn positions and names into Rapids list arguments; idx and names are
        // paired by position.
        String expr = "(assign " + frame + " (colnames= " + frame + " "
                + StH2OFrameUtil.getNumList(idx, " ") + " "
                + StH2OFrameUtil.getDoubleQuotedList(names) + "))";

        int rc = stcluster.rapids(expr);
        if (rc > 0) {
            SFIToolkit.errorln("failed to rename the columns of the H2O frame {bf:" + frame + "}");
        }
        return rc;
    }

    /**
     * Sorts the frame on cols into a new frame and returns its id, or null after printing an
     * error. asc holds 1 for ascending and -1 for descending, one per column. The caller removes
     * the new frame.
     */
    public static String sort(StH2OCluster stcluster, String frame, String[] cols, int[] asc) {
        // Names become 0-based positions before the Rapids call; an absent name ends here with an
        // error already printed.
        int[] idx = getColumnIndices(stcluster, frame, cols);
        if (idx == null) {
            return null;
        }

        // The sorted copy goes to a fresh temporary frame, leaving the source frame as it was.
        String sortfr = StH2OUtil.getTempFrame();
        // Positions and directions are listed in the same order, so asc[i] applies to cols[i].
        String expr = "(assign " + sortfr + " (sort " + frame + " "
                + StH2OFrameUtil.getNumList(idx, " ") + " "
                + StH2OFrameUtil.getNumList(asc, " ") + "))";
        if (stcluster.rapids(expr) > 0) {
            SFIToolkit.errorln("failed to sort the H2O frame {bf:" + frame + "}");
            return null;
        }
        return sortfr;
    }

    /**
     * Copies the rows at the 0-based positions rows into a new frame and returns its id, or null
     * after printing an error. The caller removes the new frame.
     */
    public static String sliceByRow(StH2OCluster stcluster, String frame, long[] rows) {
        String slicefr = StH2OUtil.getTempFrame();
        // Rows 0, 5 and 9 of frame f give "(assign <temp> (rows f [0 5 9]))".
        StringBuilder expr = new StringBuilder("(assign " + slicefr + " (rows " + frame + " [");
        for (int i = 0; i < rows.length; i++) {
            if (i > 0) {
                expr.append(" ");
            }
            expr.append(rows[i]);
        }
        expr.append("]))");

        // On failure no frame id is returned, so the caller has nothing to remove.
        if (stcluster.rapids(expr.toString()) > 0) {
            SFIToolkit.errorln("failed to select rows of the H2O frame {bf:" + frame + "}");
            return null;
        }
        return slicefr;
    }

    /**
     * Returns the 0-based position of col, or -1 after printing an error.
     */
    private int getColumnIndex(String col) {
        // getColNames may trigger a ten-row load when the frame has not been read yet.
        int idx = StH2OFrameUtil.getColumnIndex(getColNames(), col);
        if (idx < 0) {
            StH2OUtil.columnNotFoundinFrame(id, col);
        }
        return idx;
    }

    /**
     * Maps each level of the enum column col to its code, in code order. Returns null when the
     * column is absent or not an enum, or a request fails.
     */
    public Map<String, Integer> levels(String col) {
        // An absent column has already been reported by getColumnIndex.
        int idx = getColumnIndex(col);
        if (idx < 0) {
            return null;
        }

        // A row count of 0 is enough because only the column's domain is read from the reply.
        JSONArray jcols = getRapidsColumns(stcluster, "(levels (cols " + id + " [" + idx + "]))", 0);
        try {
            JSONArray jdomain = (JSONArray) ((JSONObject) jcols.get(0)).get("domain");
            Map<String, Integer> res = new LinkedHashMap<String, Integer>();
            for (int i = 0; i < jdomain.size(); i++) {
                // The domain's position is the level's code, and the LinkedHashMap keeps that
                // order.
                res.put((String) jdomain.get(i), i);
            }
            return res;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Maps each value of col to its count, missing values left out. Enum values are their levels.
     * Returns null when the column is absent or a request fails.
     */
    public Map<String, Double> table(String col) {
        int idx = getColumnIndex(col);
        if (idx < 0) {
            return null;
        }

        // The table result has the values in its first column and their counts in its second; -1
        // fetches every row.
        JSONArray jcols = getRapidsColumns(stcluster, "(table (cols " + id + " [" + idx + "]) False)", -1);
        try {
            // A null jcols from a failed step throws here and is turned into null.
            JSONObject jvalues = (JSONObject) jcols.get(0);
            JSONArray jvdata = (JSONArray) jvalues.get("data");
            JSONArray jdomain = (JSONArray) jvalues.get("domain");
            JSONArray jcounts = (JSONArray) ((JSONObject) jcols.get(1)).get("data");
            Map<String, Double> res = new LinkedHashMap<String, Double>();
            for (int i = 0; i < jvdata.size(); i++) {
                double value = Double.parseDouble(jvdata.get(i).toString());
                // For enum columns the value is a level code looked up in the domain; for numeric
                // columns the value's own text is the key.
                String key = jdomain != null ? (String) jdomain.get((int) value) : jvdata.get(i).toString();
                // A repeated key overwrites the earlier count in the map.
                res.put(key, Double.parseDouble(jcounts.get(i).toString()));
            }
            return res;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Maps each of the histogram's breaks to its count, in order. H2O gives the first break no
     * count, which is stored as missing. Returns null when the column is absent or a request
     * fails.
     */
    public Map<Double, Double> hist(String col, int nbins) {
        // The histogram is computed on the server from the column at this position.
        int idx = getColumnIndex(col);
        if (idx < 0) {
            return null;
        }

        // nbins is passed straight into the expression; -1 fetches every result row.
        JSONArray jcols = getRapidsColumns(stcluster, "(hist (cols " + id + " [" + idx + "]) " + nbins + ")", -1);
        try {
            // Column 0 of the result holds the breaks and column 1 the counts, read pairwise by
            // index.
            JSONArray jbreaks = (JSONArray) ((JSONObject) jcols.get(0)).get("data");
            JSONArray jcounts = (JSONArray) ((JSONObject) jcols.get(1)).get("data");
            Map<Double, Double> res = new LinkedHashMap<Double, Double>();
            for (int i = 0; i < jbreaks.size(); i++) {
                // A NaN count, such as the first break's, is stored as Stata missing.
                double count = Double.parseDouble(jcounts.get(i).toString());
                res.put(Double.parseDouble(jbreaks.get(i).toString()),
                        Double.isNaN(count) ? Missing.getValue() : count);
            }
            return res;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Keeps the rows whose enum column col holds one of its n most frequent levels, and drops the
     * other levels from the column's domain. The frame is changed in place and reloaded. Returns
     * 0 or an error code.
     */
    public int getTopNLevels(String col, int n) {
        // Counts come from table, so an absent column or failed request stops here with its own
        // message.
        Map<String, Double> counts = table(col);
        if (counts == null) {
            SFIToolkit.errorln("failed to count the levels of column {bf:" + col + "}");
            return 198;
        }
        // Already checked inside table, so the position is valid here.
        int idx = getColumnIndex(col);

        ArrayList<Map.Entry<String, Double>> entries = new ArrayList<Map.Entry<String, Double>>(counts.entrySet());
        // The sort is stable, so among equal counts the lower level comes first.
        entries.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));

        String column = "(cols " + id + " [" + idx + "])";
        String cond = null;
        // Builds an OR chain: top levels a and b give "(| (== col "a") (== col "b"))". Fewer than
        // n levels are all kept.
        for (int i = 0; i < n && i < entries.size(); i++) {
            String test = "(== " + column + " \"" + entries.get(i).getKey() + "\")";
            cond = cond == null ? test : "(| " + cond + " " + test + ")";
        }

        // The row filter runs first; thanks to short-circuiting, the factor rebuild only runs if
        // it succeeded.
        if (stcluster.rapids("(assign " + id + " (rows " + id + " " + cond + "))") > 0
                || stcluster.rapids("(assign " + id + " (:= " + id + " (as.factor (as.character " + column + ")) ["
                        + idx + "] []))") > 0) {
            SFIToolkit.errorln("failed to keep the top levels of column {bf:" + col + "}");
            return 198;
        }
        // Reloads with defaults (ten rows from offset 0) so the local fields match the changed
        // frame; its code is the return value.
        return load(-1, -1);
    }

    /**
     * Writes the first nrows rows into the host frame df, one variable per column, named after the
     * column: int and real columns as doubles, with infinities as missing, and the other types as
     * strings. Returns 0, or the load's error code.
     */
    public int toStataFrame(Frame df, long nrows) {
        // Loads from row 0, replacing any rows loaded before, so nrows2 below reflects this
        // request.
        int rc = load(nrows, 0);
        if (rc > 0) {
            return rc;
        }

        // Uses the number of rows actually loaded, which may be fewer than requested.
        df.setObsTotal(nrows2);
        for (int j = 0; j < ncols; j++) {
            // Column labels are turned into variable names by the helper, and the name is then
            // used to find the variable's index.
            String name = StH2OFrameUtil.makeColName(colNames[j]);
            ArrayList<Object> vdata = data.get(j);
            if (colTypes[j].equals("int") || colTypes[j].equals("real")) {
                // Int and real values are stored as Stata doubles.
                df.addVarDouble(name);
                int var = df.getVarIndex(name);
                for (int i = 0; i < vdata.size(); i++) {
                    double ddata = (double) vdata.get(i);
                    // Infinities become missing, and NaN was already stored as missing during the
                    // load.
                    df.storeNum(var, i + 1, Double.isInfinite(ddata) ? Missing.getValue() : ddata);
                }
            } else {
                // The string width is the longest UTF-8 byte length, at least 1, so "é" needs 2
                // bytes. bad and unknown types have no values and get width 1.
                int width = 1;
                for (int i = 0; i < vdata.size(); i++) {
                    width = Math.max(width, ((String) vdata.get(i)).getBytes(StandardCharsets.UTF_8).length);
                }
                df.addVarStr(name, width);
                int var = df.getVarIndex(name);
                for (int i = 0; i < vdata.size(); i++) {
                    // Stata observations are 1-based, so list index i goes to observation i + 1.
                    df.storeStr(var, i + 1, (String) vdata.get(i));
                }
            }
        }
        return 0;
    }
}
