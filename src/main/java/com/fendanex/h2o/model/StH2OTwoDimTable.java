/*
 * Converts a JSON table, made of a list of column descriptors, a row count and data stored column
 * by column, into headers, column types and a row-major cell grid, and writes such tables out
 * through the sfi Data, Matrix and Frame calls. getTwoDimTable must build the table first, since
 * every other method reads its fields. getCustomizeScoreHistory and getCustomizeCVSummary read
 * those fields and return new tables that drop or reorder rows and columns. The store and save
 * methods then copy the table into a named matrix, the current dataset or a given frame. Cells
 * hold String for columns typed "string" and Double otherwise, and the writers cast every cell to
 * Double.
 */
package com.fendanex.h2o.model;

import com.fendanex.h2o.frame.StH2OFrameUtil;
import com.fendanex.sfi.Data;
import com.fendanex.sfi.Frame;
import com.fendanex.sfi.Matrix;
import com.fendanex.sfi.Missing;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.Scalar;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class StH2OTwoDimTable {

    private int nrows = 0;
    private int ncols = 0;
    private String[] colHeaders = null;
    private String[] rowHeaders = null;
    private String[] colTypes = null;
    /**
     * Indexed [row][column]; its column order matches colHeaders and colTypes.
     */
    private Object[][] cellValues = null;
    /**
     * Variable labels parallel to colHeaders; only the metric layout of saveMetricToStata that
     * takes neither threshold nor all reads it.
     */
    private String[] colHeaderLabel = null;

    public StH2OTwoDimTable() {
        super();
    }

    public int getNrows() {
        return nrows;
    }

    public void setNrows(int nrows) {
        this.nrows = nrows;
    }

    public int getNcols() {
        return ncols;
    }

    public void setNcols(int ncols) {
        this.ncols = ncols;
    }

    public String[] getColHeaders() {
        return colHeaders;
    }

    /**
     * Rewrites the caller's array in place before storing it, so the array passed in is changed
     * too. With proper true each header goes through getProperColHeader, otherwise through
     * getFormalizedColHeader.
     */
    public void setColHeaders(String[] colHeaders, boolean proper) {
        for (int i = 0; i < colHeaders.length; i++) {
            if (proper)
                colHeaders[i] = getProperColHeader(colHeaders[i]);
            else
                colHeaders[i] = getFormalizedColHeader(colHeaders[i]);
        }
        this.colHeaders = colHeaders;
    }

    public void setColHeaders(String[] colHeaders) {
        this.colHeaders = colHeaders;
    }

    public String[] getRowHeaders() {
        return rowHeaders;
    }

    public void setRowHeaders(String[] rowHeaders) {
        this.rowHeaders = rowHeaders;
    }

    public String[] getColTypes() {
        return colTypes;
    }

    public void setColTypes(String[] colTypes) {
        this.colTypes = colTypes;
    }

    public Object[][] getCellValues() {
        return cellValues;
    }

    public void setCellValues(Object[][] cellValues) {
        this.cellValues = cellValues;
    }

    public String[] getColHeaderLabel() {
        return colHeaderLabel;
    }

    public void setColHeaderLabel(String[] colHeaderLabel) {
        this.colHeaderLabel = colHeaderLabel;
    }

    /**
     * Splits on single spaces and rebuilds the header. The first word gets an upper-case first
     * letter and every later word is lower-cased, each word before formalizeMetric, for example
     * "training RMSE" becomes formalizeMetric("Training") + " " + formalizeMetric("rmse").
     */
    private String getProperColHeader(String s) {
        String[] arr = null;
        String prop = "";
        arr = s.split(" ");
        for (int i = 0; i < arr.length; i++) {
            if (i == 0)
                prop = prop + StH2OModelGlobal.formalizeMetric(arr[i].substring(0, 1).toUpperCase()
                        + arr[i].substring(1));
            else
                prop = prop + " " + StH2OModelGlobal.formalizeMetric(arr[i].toLowerCase());
        }
        return prop;
    }

    /**
     * Same split and rejoin as getProperColHeader, but each word goes to formalizeMetric with its
     * case unchanged.
     */
    private String getFormalizedColHeader(String s) {
        String[] arr = null;
        String prop = "";
        arr = s.split(" ");
        for (int i = 0; i < arr.length; i++) {
            if (i == 0)
                prop = prop + StH2OModelGlobal.formalizeMetric(arr[i]);
            else
                prop = prop + " " + StH2OModelGlobal.formalizeMetric(arr[i]);
        }
        return prop;
    }

    /**
     * Turns one JSON cell into a table cell: strings keep their text, and numbers become doubles,
     * with the missing value from Missing.getValue() for anything that cannot be parsed.
     */
    private static Object getCellValue(Object obj, boolean strType) {
        double value = Missing.getValue();
        String s = null;

        // null, len = 0 string
        if (obj == null) {
            // A null cell becomes "" in a string column and the missing value in a numeric one.
            if (strType)
                return "";
            else
                return Missing.getValue();
        }

        if (strType)
            return obj.toString();
        else {
            // nan, +/-infinity
            s = obj.toString();
            // These are the texts Double.toString gives for non-finite values, and they are mapped
            // to the missing value instead of being parsed.
            if (s.equals("NaN") || s.equals("-Infinity") || s.equals("Infinity")) {
                return value;
            }
            // Any other text that does not parse, for example "abc", also becomes the missing
            // value, while "1.5" becomes 1.5.
            try {
                value = Double.parseDouble(s);
            } catch (Exception e) {
                value = Missing.getValue();
            }
            return value;
        }
    }

    /**
     * With tableName null, joutput itself is read as the table; otherwise the member of that name
     * is read, and null is returned if it is absent. The "data" array holds one JSON array per
     * column, so data[0] is the first column, which also serves as the row headers when there are
     * any.
     */
    public static StH2OTwoDimTable getTwoDimTable(JSONObject joutput, String tableName, boolean proper) {
        JSONObject jtable = null;

        if (tableName != null)
            jtable = (JSONObject) joutput.get(tableName);
        else
            jtable = joutput;

        if (jtable == null) {
            return null;
        }

        StH2OTwoDimTable sttdt = new StH2OTwoDimTable();
        String[] colHeaders = null;
        String[] rowHeaders = null;
        String[] colTypes = null;
        Object[][] cellValues = null;
        int ncols = 0;
        int nrows = 0;

        JSONArray jcolumns = (JSONArray) jtable.get("columns");
        // rowcount arrives as a JSON integer, which the parser yields as Long, and it sets the row
        // size of the cell grid.
        nrows = (int) ((Long) jtable.get("rowcount")).longValue();
        JSONArray jdata = (JSONArray) jtable.get("data");
        JSONArray jcol = (JSONArray) jdata.get(0);

        boolean rowHeader = false;
        int colStart = 0;
        JSONObject jcolumn = null;

        // leading columns are skipped: a row header column (empty description),
        // or the first three columns of the scoring history
        if (tableName != null) {
            // variable_importances always treats its first column as row headers, and
            // scoring_history always drops its first three columns without keeping row headers.
            if (tableName.equals("variable_importances")) {
                rowHeader = true;
                colStart = 1;
            }
            else if (tableName.equals("scoring_history")) {
                rowHeader = false;
                colStart = 3;
            }
            else {
                jcolumn = (JSONObject) jcolumns.get(0);
                // For any other table, a first column with an empty description is taken as the
                // row header column.
                if (((String) (jcolumn.get("description"))).equals("")) {
                    rowHeader = true;
                    colStart = 1;
                }
            }
        }
        else {
            jcolumn = (JSONObject) jcolumns.get(0);
            if (((String) (jcolumn.get("description"))).equals("")) {
                rowHeader = true;
                colStart = 1;
            }
        }

        // Example: 5 column descriptors with a row header column give colStart 1 and ncols 4.
        ncols = jcolumns.size() - colStart;

        colHeaders = new String[ncols];
        colTypes = new String[ncols];
        cellValues = new Object[nrows][ncols];

        if (rowHeader) {
            rowHeaders = new String[nrows];

            // Row headers are read from data[0], which is the skipped first column, and null
            // entries become "".
            for (int i = 0; i < jcol.size(); i++) {
                if (jcol.get(i) == null)
                    rowHeaders[i] = "";
                else
                    rowHeaders[i] = (String) (jcol.get(i));
            }
        }

        // Headers and types are shifted by colStart, so descriptor j lands at index j - colStart.
        for (int j = colStart; j < jcolumns.size(); j++) {
            jcolumn = (JSONObject) jcolumns.get(j);
            colHeaders[j - colStart] = (String) (jcolumn.get("description"));
            colTypes[j - colStart] = (String) (jcolumn.get("type"));
        }

        // Headers are normalised here, before the cells are read, but the cell loop below reads
        // colTypes, which setColHeaders does not touch.
        sttdt.setColHeaders(colHeaders, proper);
        sttdt.setColTypes(colTypes);
        sttdt.setNcols(ncols);
        sttdt.setNrows(nrows);
        // data is stored column by column
        int k = 0;
        // Transposes the column-wise JSON into row-major cells: with colStart 1, data[3][i] goes
        // to cellValues[i][2]. A column's "string" type decides whether its cells are kept as
        // text.
        for (int j = colStart; j < jdata.size(); j++) {
            jcol = (JSONArray) jdata.get(j);
            k = j - colStart;
            for (int i = 0; i < jcol.size(); i++) {
                cellValues[i][k] = getCellValue(jcol.get(i), colTypes[k].equals("string"));
            }
        }

        if (rowHeader)
            sttdt.setRowHeaders(rowHeaders);
        sttdt.setCellValues(cellValues);
        return sttdt;
    }

    /**
     * Returns a copy without the lift columns, and for multinomial models also without the auc and
     * aucpr columns. For algorithm "drf" the first row is dropped too, so a table of 10 rows gives
     * 9. Headers are matched exactly, so this expects the capitalisation produced by the proper
     * form of setColHeaders.
     */
    public StH2OTwoDimTable getCustomizeScoreHistory(String algorithm, StH2OModelGlobal.ModelCategory modelCat) {
        StH2OTwoDimTable newTable = new StH2OTwoDimTable();
        int startRow = 0;
        int startColumn = 0;
        int ignoreColumnCount = 0;
        HashSet<Integer> ignoreColumnIndices = new HashSet<Integer>();

        if (algorithm.equals("drf")) {
            startRow = 1;
        }

        // Each header can match at most one of the tested names, so each dropped column is counted
        // once and ignoreColumnCount equals the set size. Example: 10 columns with both lift
        // columns give 8 kept columns.
        for (int j = 0; j < colHeaders.length; j++) {
            if (colHeaders[j].equals("Training lift") || colHeaders[j].equals("Validation lift")) {
                ignoreColumnCount++;
                ignoreColumnIndices.add(j);
            }
            if (modelCat.equals(StH2OModelGlobal.ModelCategory.MULTINOMIAL)) {
                if (colHeaders[j].equals("Training auc") || colHeaders[j].equals("Validation auc")
                        || colHeaders[j].equals("Training aucpr") || colHeaders[j].equals("Validation aucpr")) {
                    ignoreColumnCount++;
                    ignoreColumnIndices.add(j);
                }
            }
        }

        // These locals hide the fields of the same names, so from here the fields are read only
        // through this.
        String[] colHeaders = new String[this.colHeaders.length - ignoreColumnCount];
        String[] colTypes = new String[this.colHeaders.length - ignoreColumnCount];
        for (int j = 0; j < this.colHeaders.length; j++) {
            if (!ignoreColumnIndices.contains(j)) {
                colHeaders[startColumn] = this.colHeaders[j];
                colTypes[startColumn] = this.colTypes[j];
                startColumn++;
            }
        }

        newTable.setColHeaders(colHeaders);
        newTable.setColTypes(colTypes);

        newTable.setNcols(colHeaders.length);
        newTable.setNrows(cellValues.length - startRow);

        Object[][] cellValues = new Object[newTable.getNrows()][newTable.getNcols()];
        // startColumn is reset on each row so every kept column packs left, and source row i goes
        // to row i - startRow.
        for (int i = startRow; i < this.cellValues.length; i++) {
            startColumn = 0;
            for (int j = 0; j < this.cellValues[0].length; j++) {
                if (!ignoreColumnIndices.contains(j)) {
                    cellValues[i - startRow][startColumn++] = this.cellValues[i][j];
                }
            }
        }

        newTable.setCellValues(cellValues);

        // The new table shares this table's row header array rather than copying it.
        newTable.setRowHeaders(this.getRowHeaders());

        return newTable;
    }

    /**
     * Builds a cross-validation summary whose rows are chosen and ordered by the category's metric
     * list, not by their order in this table. A row is kept when getMetricDescription of its
     * header equals that metric's description, and the description becomes its new header.
     */
    public StH2OTwoDimTable getCustomizeCVSummary(StH2OModelGlobal.ModelCategory modelCat) {
        StH2OTwoDimTable newTable = new StH2OTwoDimTable();
        int startRow = 0;
        int rowCount = 0;
        Vector<Integer> rowIndicesVec = new Vector<Integer>();
        Vector<String> rowHeadersVec = new Vector<String>();

        String label = null;
        // cv_summary
        // metrics vertical
        if (modelCat.equals(StH2OModelGlobal.ModelCategory.BINOMIAL)) {
            for (int i = 0; i < StH2OModelGlobal.Metrics.CVSUMMARY_BINARY.length; i++) {
                for (int j = 0; j < rowHeaders.length; j++) {
                    label = StH2OModelGlobal.getMetricDescription(rowHeaders[j]);
                    if (label.equals(StH2OModelGlobal.Metrics.getDescription(StH2OModelGlobal.Metrics.CVSUMMARY_BINARY[i]))) {
                        rowCount++;
                        rowIndicesVec.add(j);
                        rowHeadersVec.add(label);
                    }
                }
            }
        }
        else if (modelCat.equals(StH2OModelGlobal.ModelCategory.MULTINOMIAL)) {
            // For multinomial models, the host scalar e(auc) picks the list: exactly 1 selects the
            // list with AUC, while a missing or other value selects the list without it.
            if (Scalar.getValue("e(auc)") != null && Scalar.getValue("e(auc)") == 1d) {
                for (int i = 0; i < StH2OModelGlobal.Metrics.CVSUMMARY_MULTINOMIAL.length; i++) {
                    for (int j = 0; j < rowHeaders.length; j++) {
                        label = StH2OModelGlobal.getMetricDescription(rowHeaders[j]);
                        if (label.equals(StH2OModelGlobal.Metrics.getDescription(StH2OModelGlobal.Metrics.CVSUMMARY_MULTINOMIAL[i]))) {
                            rowCount++;
                            rowIndicesVec.add(j);
                            rowHeadersVec.add(label);
                        }
                    }
                }
            }
            else {
                for (int i = 0; i < StH2OModelGlobal.Metrics.CVSUMMARY_MULTINOMIAL_NOAUC.length; i++) {
                    for (int j = 0; j < rowHeaders.length; j++) {
                        label = StH2OModelGlobal.getMetricDescription(rowHeaders[j]);
                        if (label.equals(StH2OModelGlobal.Metrics.getDescription(StH2OModelGlobal.Metrics.CVSUMMARY_MULTINOMIAL_NOAUC[i]))) {
                            rowCount++;
                            rowIndicesVec.add(j);
                            rowHeadersVec.add(label);
                        }
                    }
                }
            }
        }
        else {
            for (int i = 0; i < StH2OModelGlobal.Metrics.CVSUMMARY_REGRESS.length; i++) {
                for (int j = 0; j < rowHeaders.length; j++) {
                    label = StH2OModelGlobal.getMetricDescription(rowHeaders[j]);
                    // In regression, a residual_deviance row is matched to the metric described
                    // "Deviance" and labelled "Deviance", whatever getMetricDescription returns
                    // for it.
                    if (rowHeaders[j].equals("residual_deviance")) {
                        if ("Deviance".equals(StH2OModelGlobal.Metrics.getDescription(StH2OModelGlobal.Metrics.CVSUMMARY_REGRESS[i]))) {
                            rowCount++;
                            rowIndicesVec.add(j);
                            rowHeadersVec.add("Deviance");
                        }
                    }
                    else if (label.equals(StH2OModelGlobal.Metrics.getDescription(StH2OModelGlobal.Metrics.CVSUMMARY_REGRESS[i]))) {
                        rowCount++;
                        rowIndicesVec.add(j);
                        rowHeadersVec.add(label);
                    }
                }
            }
        }

        String[] rowHeaders = new String[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rowHeaders[i] = rowHeadersVec.get(i);
        }
        newTable.setRowHeaders(rowHeaders);

        String col = null;
        String[] colHeaders = new String[this.colHeaders.length];
        // Renames "sd" to "Std. dev." and fold columns by the text between the first and last
        // underscore, so "cv_12_valid" becomes "Fold 12". Other headers are kept as they are.
        for (int j = 0; j < this.colHeaders.length; j++) {
            col = this.colHeaders[j].toLowerCase();
            if (col.equals("sd"))
                colHeaders[j] = "Std. dev.";
            else if (col.startsWith("cv_") && col.endsWith("_valid")) {
                colHeaders[j] = "Fold " + col.substring(col.indexOf("_") + 1, col.lastIndexOf("_"));
            }
            else {
                colHeaders[j] = this.colHeaders[j];
            }
        }

        newTable.setColHeaders(colHeaders);
        // The column types array is shared with this table, which is sound because the column set
        // is unchanged.
        newTable.setColTypes(this.getColTypes());

        newTable.setNcols(this.colHeaders.length);
        newTable.setNrows(rowCount);

        Object[][] cellValues = new Object[newTable.getNrows()][newTable.getNcols()];
        // Copies the selected rows, in list order, across all columns; rowIndicesVec maps each new
        // row to its source row.
        for (int j = 0; j < this.cellValues[0].length; j++) {
            startRow = 0;
            for (int i = 0; i < rowCount; i++) {
                cellValues[startRow][j] = this.cellValues[rowIndicesVec.get(i)][j];
                startRow++;
            }
        }

        newTable.setCellValues(cellValues);

        return newTable;
    }

    /**
     * Optionally maps the name through getMetricStripName, then passes any name over 32 characters
     * to Data.makeVarName. Shorter names are returned as they are.
     */
    private static String makeMatStripName(String s, boolean checkMetricName) {
        if (checkMetricName)
            s = StH2OModelGlobal.getMetricStripName(s);
        if (s.length() > 32)
            return (Data.makeVarName(s, true));
        else
            return (s);
    }

    /**
     * Creates the matrix filled with the missing value, names its columns and rows, stores every
     * cell, then makes the matrix a returned result. It stops at the first nonzero return code and
     * returns it, and returns 0 when all steps succeed. Every cell must hold a Double because it
     * is cast.
     */
    public int storeRetMatrix(String matName, boolean confmatrix, boolean checkMetricName) {
        int rc = Matrix.createMatrix(matName, cellValues.length, colHeaders.length, Missing.getValue());

        if (rc > 0)
            return rc;

        String[] colNames = new String[colHeaders.length];
        for (int i = 0; i < colHeaders.length; i++) {
            // Ordinary headers become lower-case names joined by underscores, for example
            // "Training RMSE" becomes "training_rmse". Confusion matrices get "predicted:class_1",
            // "predicted:class_2", and so on.
            if (!confmatrix)
                colNames[i] = String.join("_", colHeaders[i].split(" ")).toLowerCase();
            else
                colNames[i] = "predicted:class_" + (i + 1);
            colNames[i] = makeMatStripName(colNames[i], checkMetricName);
        }

        rc = Matrix.setMatrixColNames(matName, colNames);
        if (rc > 0)
            return rc;

        if (rowHeaders != null) {
            String[] rowNames = new String[rowHeaders.length];
            for (int i = 0; i < rowHeaders.length; i++) {
                if (!confmatrix)
                    rowNames[i] = String.join("_", rowHeaders[i].split(" ")).toLowerCase();
                else
                    rowNames[i] = "actual:class_" + (i + 1);
                rowNames[i] = makeMatStripName(rowNames[i], checkMetricName);
            }
            // Row naming is skipped when there are no row headers, and its code is added to rc so
            // that the single check below covers both cases.
            rc += Matrix.setMatrixRowNames(matName, rowNames);
        }

        if (rc > 0)
            return rc;

        for (int i = 0; i < cellValues.length; i++)
            for (int j = 0; j < colHeaders.length; j++) {
                rc = Matrix.storeMatrixAt(matName, i, j, (Double) cellValues[i][j]);
                if (rc > 0)
                    return rc;
            }

        // This runs only after every cell is stored, and it copies the matrix into the returned
        // results under the same name.
        SFIToolkit.executeCommand("return matrix " + matName + " = " + matName, false);
        return 0;
    }

    /**
     * Sets the observation count to the row count, then adds one variable per column, after an
     * optional string row header variable. Variables and observations are addressed from 1, so
     * with row headers the table's column i goes to variable i + 2.
     */
    public void saveTableToStata(String rowHeaderVar) {
        Data.setObsTotal(cellValues.length);
        String[] colTypes = getColTypes();
        int rowHeader = 0;
        int varCount = 1;

        if (rowHeaders != null) {
            // The row header variable takes rowHeaderVar as its label, and its name is
            // rowHeaderVar with spaces replaced by underscores and passed through makeColName.
            Data.addVarStr(StH2OFrameUtil.makeColName(String.join("_", rowHeaderVar.split(" ")), false), 9);
            Data.setVarLabel(varCount++, rowHeaderVar);
            for (int i = 0; i < rowHeaders.length; i++) {
                Data.storeStr(1, i + 1, rowHeaders[i]);
            }
            rowHeader = 1;
        }

        for (int i = 0; i < colHeaders.length; i++) {
            // Columns typed "int" become integer variables and all others doubles, but their
            // values are always stored through storeNum as Double.
            if (colTypes[i].equals("int")) {
                Data.addVarInt(StH2OFrameUtil.makeColName(String.join("_", colHeaders[i].split(" ")), false));
            }
            else {
                Data.addVarDouble(StH2OFrameUtil.makeColName(String.join("_", colHeaders[i].split(" ")), false));
            }
            Data.setVarLabel(varCount++, colHeaders[i]);
            for (int j = 0; j < cellValues.length; j++) {
                Data.storeNum(i + 1 + rowHeader, j + 1, (Double) cellValues[j][i]);
            }
        }
    }

    /**
     * Writes one of three layouts. With threshold, a "metric" string variable is followed by
     * threshold1, threshold2 and so on, labelled "threshold=" plus the header. With all, there is
     * one lower-cased double variable per column and no metric variable. Otherwise a "metric"
     * variable is followed by lower-cased headers labelled from colHeaderLabel, which must then be
     * set.
     */
    public void saveMetricToStata(boolean threshold, boolean all) {
        Data.setObsTotal(cellValues.length);
        if (threshold) {
            Data.addVarStr("metric", 9);
            Data.setVarLabel(1, "Metric");
            for (int i = 0; i < colHeaders.length; i++) {
                Data.addVarDouble("threshold" + (i + 1));
                Data.setVarLabel(i + 2, "threshold=" + colHeaders[i]);
            }

            for (int j = 0; j < rowHeaders.length; j++) {
                Data.storeStr(1, j + 1, rowHeaders[j]);
            }

            for (int i = 0; i < colHeaders.length; i++) {
                for (int j = 0; j < cellValues.length; j++) {
                    // Variable i + 2 because variable 1 holds the metric names.
                    Data.storeNum(i + 2, j + 1L, (Double) cellValues[j][i]);
                }
            }
        }
        else {
            if (all) {
                for (int i = 0; i < colHeaders.length; i++) {
                    Data.addVarDouble(String.join("_", colHeaders[i].split(" ")).toLowerCase());
                    Data.setVarLabel(i + 1, colHeaders[i]);
                }

                for (int i = 0; i < colHeaders.length; i++) {
                    for (int j = 0; j < cellValues.length; j++) {
                        Data.storeNum(i + 1, j + 1L, (Double) cellValues[j][i]);
                    }
                }
            }
            else {
                Data.addVarStr("metric", 9);
                Data.setVarLabel(1, "Metric");

                for (int i = 0; i < colHeaders.length; i++) {
                    Data.addVarDouble(colHeaders[i].toLowerCase());
                    Data.setVarLabel(i + 2, colHeaderLabel[i]);
                }

                for (int j = 0; j < rowHeaders.length; j++) {
                    Data.storeStr(1, j + 1, rowHeaders[j]);
                }

                for (int i = 0; i < colHeaders.length; i++) {
                    for (int j = 0; j < cellValues.length; j++) {
                        Data.storeNum(i + 2, j + 1L, (Double) cellValues[j][i]);
                    }
                }
            }
        }
    }

    /**
     * Works like saveTableToStata but writes into the given frame. Here the row header variable is
     * added whenever rowHeaderVar is non-null, so rowHeaders must then be set.
     */
    public void saveTableToStataFrame(Frame frame, String rowHeaderVar) {
        int total = cellValues.length;
        String[] colTypes = getColTypes();
        int rowHeader = 0;
        int varCount = 1;

        frame.setObsTotal(total);
        if (rowHeaderVar != null) {
            frame.addVarStr(StH2OFrameUtil.makeColName(String.join("_", rowHeaderVar.split(" ")), false), 9);
            frame.setVarLabel(varCount++, rowHeaderVar);
            for (int i = 0; i < rowHeaders.length; i++) {
                frame.storeStr(1, i + 1, rowHeaders[i]);
            }
            rowHeader = 1;
        }

        for (int i = 0; i < colHeaders.length; i++) {
            if (colTypes[i].equals("int")) {
                frame.addVarInt(StH2OFrameUtil.makeColName(String.join("_", colHeaders[i].split(" ")), false));
            }
            else {
                frame.addVarDouble(StH2OFrameUtil.makeColName(String.join("_", colHeaders[i].split(" ")), false));
            }
            frame.setVarLabel(varCount++, colHeaders[i]);
            for (int j = 0; j < cellValues.length; j++) {
                frame.storeNum(i + 1 + rowHeader, j + 1, (Double) cellValues[j][i]);
            }
        }
    }

    /**
     * Adds one column of this table to the frame as a new variable, integer or double from its
     * type. Its position is looked up by name afterwards, so it does not have to be the last
     * variable.
     */
    public void saveMetricToStataFrame(Frame frame, int index, String colName, String colLabel) {
        int colIndex = -1;

        if (colTypes[index].equals("int"))
            frame.addVarInt(colName);
        else
            frame.addVarDouble(colName);

        colIndex = frame.getVarIndex(colName);
        frame.setVarLabel(colIndex, colLabel);
        for (int j = 0; j < cellValues.length; j++) {
            frame.storeNum(colIndex, j + 1L, (Double) cellValues[j][index]);
        }
    }

    // get metric:index map
    public LinkedHashMap<String, String> getMetric(String timestep) {
        LinkedHashMap<String, String> metric = new LinkedHashMap<String, String>();
        String[] colNames = getColHeaders();
        for (int i = 0; i < colNames.length; i++) {
            if (!Data.makeVarName((colNames[i]), false).equals(timestep)) {
                String[] names = colNames[i].split(" ");
                // The first word, such as the Training or Validation prefix, is dropped and the
                // rest is joined by underscores. For example, "Validation misclassification error"
                // becomes "misclassification_error" and then "misclassification".
                String name = String.join("_", Arrays.copyOfRange(names, 1, names.length));
                if (name.equals("misclassification_error"))
                    name = "misclassification";
                String index = null;
                if (metric.containsKey(name)) {
                    // same metric in several columns
                    index = metric.get(name);
                    // Example: "Training rmse" at column 2 and "Validation rmse" at column 5 give
                    // rmse mapped to "2 5".
                    index = index + " " + i;
                }
                else {
                    index = String.valueOf(i);
                }
                metric.put(name, index);
            }
        }
        return metric;
    }

}
