/*
 * Converts JSON table output into an in-memory table of column headers, column types, optional row
 * headers and cell values, reshapes it for particular displays, and writes it out through the sfi
 * Data, Frame and Matrix calls. getTwoDimTable and getCustomizePermImp build a table from JSON.
 * The two getCustomize instance methods return new tables with selected rows or columns. The store
 * and save methods then read the arrays directly. cellValues is indexed [row][column], and every
 * writer casts numeric cells to double, so they rely on getCellValue having produced numeric
 * values; their loop bounds come from array lengths, not from nrows and ncols.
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

/*
 * 
 * A class to store model information such as varimp, glm coefficients etc
 * 
 * */
public class StH2OTwoDimTable {
    
    /**
     * Counts recorded by the builders; the writers and customize methods size their loops from the
     * arrays instead, so changing these resizes nothing.
     */
    private int nrows = 0;
    private int ncols = 0;
    private String[] colHeaders = null;
    private String[] rowHeaders = null;
    /**
     * Type name per column as read from JSON; "string" keeps cells as text in getCellValue, "int"
     * makes the writers create integer variables, and anything else is stored as double.
     */
    private String[] colTypes = null;
    /**
     * Indexed [row][column]; numeric cells hold doubles (missing for absent or non-finite input)
     * and string-typed cells hold text.
     */
    private Object[][] cellValues = null;
    /**
     * Variable labels read only by the default branch of saveMetricToStata, which needs at least
     * as many entries as colHeaders.
     */
    private String[] colHeaderLabel = null;
    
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
     * Rewrites each header in place in the caller's array and then keeps that same array, so the
     * caller sees the changed text; proper selects getProperColHeader, otherwise
     * getFormalizedColHeader.
     */
    public void setColHeaders(String[] colHeaders, boolean proper) {
        for (int i=0; i<colHeaders.length; i++) {
            if (proper) {
                colHeaders[i] = getProperColHeader(colHeaders[i]);
            }
            else {
                colHeaders[i] = getFormalizedColHeader(colHeaders[i]);
            }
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
     * Splits on single spaces, upper-cases the first letter of the first word and lower-cases
     * every later word, passes each word through formalizeMetric and rejoins with single spaces;
     * for example "training RMSE" becomes formalizeMetric("Training") + " " +
     * formalizeMetric("rmse"). The first word must be non-empty because substring(0,1) needs one
     * character.
     */
    private String getProperColHeader(String s) {
        String arr[] = s.split(" ");
        String prop = "";
        for (int i=0; i<arr.length; i++) {
            if (i == 0) {
                prop += StH2OModelGlobal.formalizeMetric(arr[i].substring(0,1).toUpperCase()+arr[i].substring(1));
            }
            else {
                prop += " " + StH2OModelGlobal.formalizeMetric(arr[i].toLowerCase()); 
            }
        }
        return prop;
    }
    
    /**
     * Same word-by-word pass as getProperColHeader but keeps each word's case, so only
     * formalizeMetric changes the text.
     */
    private String getFormalizedColHeader(String s) {
        String arr[] = s.split(" ");
        String prop = "";
        for (int i=0; i<arr.length; i++) {
            if (i == 0) {
                prop += StH2OModelGlobal.formalizeMetric(arr[i]);
            }
            else {
                prop += " " + StH2OModelGlobal.formalizeMetric(arr[i]); 
            }
        }
        return prop;
    }
    
    /**
     * Converts one JSON cell: string columns give the value's text, or an empty string for null;
     * numeric columns give a double, with null, the texts NaN, Infinity and -Infinity, and any
     * text Double.parseDouble rejects all mapped to Missing.getValue(). For example a Long 12
     * becomes 12.0 and the text "abc" becomes missing.
     */
    public static Object getCellValue(Object obj, boolean strType) {
        double value = Missing.getValue();
        String s = null;
        
        if (obj == null) {
            if (strType) {
                return "";
            }
            else {
                return Missing.getValue();
            }
        }
        else {
            if (strType) {
                return obj.toString();
            }
            else {
                s = obj.toString();
                
                // Checked before parsing because Double.parseDouble accepts these words and would
                // return non-finite values instead of missing.
                if (s.equals("NaN") || 
                    s.equals("-Infinity") ||
                    s.equals("Infinity"))
                    return value;
                
                try {
                    value = Double.parseDouble(s);
                }
                catch (Exception e) {
                    value = Missing.getValue();
                }
                
                return value;
            }
        }
    }
    
    /**
     * Builds a table from the JSON object joutput[tableName], or from joutput itself when
     * tableName is null, and returns null if that entry is absent. The data array is column-major:
     * each element is one column, and element i of a column is row i. rowcount, columns and data
     * must be present, and data must hold at least one column, since its first element is read
     * unconditionally.
     */
    public static StH2OTwoDimTable getTwoDimTable(JSONObject joutput, String tableName, boolean proper) {
        JSONObject jcm = null;
        
        if (tableName != null) {
           jcm = (JSONObject) joutput.get(tableName);
        }
        else {
            jcm = joutput;
        }

        if(jcm == null) return null;
       
        StH2OTwoDimTable sttdt = new StH2OTwoDimTable();
        
        String[] colHeaders = null;
        String[] rowHeaders = null;
        String[] colTypes = null;
        Object[][] cellValues = null;
        int ncols = 0;
        int nrows = 0;
        
        //vi should have rowHeaders
        JSONArray jcolumns = (JSONArray) jcm.get("columns");
        // json-simple decodes JSON integers as Long, so rowcount is unboxed and narrowed to int.
        nrows = (int) ((Long) jcm.get("rowcount")).longValue();
        
        JSONArray jdata = (JSONArray) jcm.get("data");
        // The first data column is the source of row headers when rowHeader is set below.
        JSONArray jrow = (JSONArray) jdata.get(0);
        
        // whether jdata has rowHeaders
        boolean rowHeader = false;
        // starting position for column extraction
        int colStart = 0;

        JSONObject jcolumn = null;
        // variable_importances always treats column 0 as row labels, scoring_history skips its
        // first three columns and has no row labels, and any other table treats column 0 as row
        // labels only when its description is empty.
        if (tableName != null) {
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
                if (((String) jcolumn.get("description")).equals("")) { 
                    rowHeader = true;
                    colStart = 1;
                }
            }
        }
        else {
            // Without a table name the empty-description test on column 0 is the only row-label
            // check.
            jcolumn = (JSONObject) jcolumns.get(0);
            if (((String) jcolumn.get("description")).equals("")) { 
                rowHeader = true;
                colStart = 1;
            }
        }

        // Example: 6 JSON columns with colStart 1 give 5 value columns; a scoring_history table
        // with 10 columns keeps 7.
        ncols = jcolumns.size() - colStart;
        colHeaders = new String[ncols];
        colTypes = new String[ncols];
        cellValues = new Object[nrows][ncols];
        
        if (rowHeader) {
            rowHeaders = new String[nrows];
            // Sized by rowcount but filled once per entry of the first column, so that column must
            // not hold more entries than rowcount; null labels become empty strings.
            for (int i=0; i<jrow.size(); i++) {
                if (jrow.get(i) == null)
                    rowHeaders[i] = "";
                else
                    rowHeaders[i] = (String)jrow.get(i);
            }
        }
        
        // Output column j-colStart takes its header and type from JSON column j, keeping them
        // aligned with the cell columns filled below.
        for (int j=colStart; j<jcolumns.size(); j++) {
            jcolumn = (JSONObject) jcolumns.get(j);
            colHeaders[j-colStart] = (String) jcolumn.get("description");
            colTypes[j-colStart] = (String) jcolumn.get("type");
        }

        // getCustomizeScoreHistory and getCustomizeCVSummary compare against header text, so the
        // proper flag chosen here decides which spellings they can match.
        sttdt.setColHeaders(colHeaders, proper);
        sttdt.setColTypes(colTypes);
        sttdt.setNcols(ncols);
        sttdt.setNrows(nrows);
        
        int k=0;
        // Transposes column-major JSON into [row][column]: data column j fills output column
        // j-colStart and its element i fills row i, so each column needs at most rowcount entries.
        // Skipped leading columns (the row-label column or scoring_history's first three) never
        // reach cellValues.
        for (int j=colStart; j<jdata.size(); j++) {
            jrow = (JSONArray) jdata.get(j);
            k=j-colStart;
            for (int i=0; i<jrow.size(); i++) {
                cellValues[i][k] = getCellValue(jrow.get(i), colTypes[k].equals("string"));
            }
        }
        
        if (rowHeader)
            sttdt.setRowHeaders(rowHeaders);
        
        sttdt.setCellValues(cellValues);

        return sttdt;
    }
    
    /*
     * Custom: used for scoring history, drops the lift columns
     * 
     * For multinomial model, auc and aucpr columns are dropped too
     * 
     * */
    public StH2OTwoDimTable getCustomizeScoreHistory(String algorithm, 
    		                                         StH2OModelGlobal.ModelCategory modelCat) {
            
        
        // Builds a new table and leaves this one unchanged, though the new table shares this
        // table's row-header array.
        StH2OTwoDimTable newTable = new StH2OTwoDimTable();
        
        int startRow = 0;
        int startColumn = 0;
        int ignoreColumnCount = 0;
        HashSet<Integer> ignoreColumnIndices = new HashSet<Integer>();
        
        // For drf the first scoring-history row is dropped, so the new table has one row fewer.
        if (algorithm.equals("drf")) {
            startRow = 1;
        }
        
        // Header text must match exactly, including case. A header cannot equal both a lift name
        // and an auc name, so each index is counted once and ignoreColumnCount equals the set
        // size. Example: 12 headers with 2 lift and 4 auc columns in a multinomial model leave 6.
        for (int j=0; j<this.colHeaders.length; j++) {
        	/* remove lift */
        	if (this.colHeaders[j].equals("Training lift") ||
        		this.colHeaders[j].equals("Validation lift")) {
        		ignoreColumnCount++;
                ignoreColumnIndices.add(j);
        	}
        	
        	/* remove auc and aucpr for multinomial */
        	if (modelCat.equals(StH2OModelGlobal.ModelCategory.MULTINOMIAL)) {
	            if (this.colHeaders[j].equals("Training auc") ||
	                this.colHeaders[j].equals("Validation auc") ||
	                this.colHeaders[j].equals("Training aucpr") ||
	                this.colHeaders[j].equals("Validation aucpr")) {
	                ignoreColumnCount++;
	                ignoreColumnIndices.add(j);
	            }
        	}
        }
        
        // Surviving headers and types keep their original order; startColumn is the next free
        // slot.
        String[] colHeaders = new String[this.colHeaders.length-ignoreColumnCount];
        String[] colTypes = new String[this.colHeaders.length-ignoreColumnCount];
        for (int j=0; j<this.colHeaders.length; j++) {
            if (!ignoreColumnIndices.contains(j)) {
                colHeaders[startColumn] = this.colHeaders[j];
                colTypes[startColumn] = this.colTypes[j];
                startColumn++;
            }
        }
        
        newTable.setColHeaders(colHeaders);
        newTable.setColTypes(colTypes);
        newTable.setNcols(colHeaders.length);
        // The row count comes from the cell array, not nrows; a drf table with 20 rows yields 19.
        newTable.setNrows(this.cellValues.length - startRow);
        
        Object[][] cellValues = new Object[newTable.getNrows()][newTable.getNcols()];
        // Each source row is compacted with the same skip set, so cell columns stay aligned with
        // the new headers; the first row's width bounds every row, so all rows must be that wide.
        for (int i=startRow; i<this.cellValues.length; i++) {
            startColumn = 0;
            for (int j=0; j<this.cellValues[0].length; j++) {
                if (!ignoreColumnIndices.contains(j)) {
                    cellValues[i-startRow][startColumn++] = this.cellValues[i][j];
                }
            }
        }
        
        newTable.setCellValues(cellValues);
        newTable.setRowHeaders(this.getRowHeaders());
        
        return newTable;
    }
    
    /*
     * Custom: used for cross validation summary, only display selected metrics
     * 
     * */
    public StH2OTwoDimTable getCustomizeCVSummary(StH2OModelGlobal.ModelCategory modelCat) {
        StH2OTwoDimTable newTable = new StH2OTwoDimTable();
        int startRow = 0;
        int rowCount = 0;
        Vector<Integer> rowIndicesVec = new Vector<Integer>();
        Vector<String> rowHeadersVec = new Vector<String>();
        String label = null;
        
        if (modelCat.equals(StH2OModelGlobal.ModelCategory.BINOMIAL)) {
            for (int i=0; i<StH2OModelGlobal.Metrics.CVSUMMARY_BINARY.length; i++) {
                for (int j=0; j<this.rowHeaders.length; j++) {
                    label = StH2OModelGlobal.getMetricDescription(this.rowHeaders[j]);
                    if (label.equals(StH2OModelGlobal.Metrics.getDescription(StH2OModelGlobal.Metrics.CVSUMMARY_BINARY[i]))) {
                        rowCount++;
                        rowIndicesVec.add(j);
                        rowHeadersVec.add(label);
                    }
                }
            }
        }
        else if (modelCat.equals(StH2OModelGlobal.ModelCategory.MULTINOMIAL)) {
        	
            /* if e(auc) is 1, use the metric list with auc, otherwise the one without */
            if (Scalar.getValue("e(auc)") != null && Scalar.getValue("e(auc)") == 1) {                
                for (int i=0; i<StH2OModelGlobal.Metrics.CVSUMMARY_MULTINOMIAL.length; i++) {
                    for (int j=0; j<this.rowHeaders.length; j++) {
                        label = StH2OModelGlobal.getMetricDescription(this.rowHeaders[j]);
                        if (label.equals(StH2OModelGlobal.Metrics.getDescription(StH2OModelGlobal.Metrics.CVSUMMARY_MULTINOMIAL[i]))) {
                            rowCount++;
                            rowIndicesVec.add(j);
                            rowHeadersVec.add(label);
                        }
                    }
                }                    
            }
            else {
                for (int i=0; i<StH2OModelGlobal.Metrics.CVSUMMARY_MULTINOMIAL_NOAUC.length; i++) {
                    for (int j=0; j<this.rowHeaders.length; j++) {
                        label = StH2OModelGlobal.getMetricDescription(this.rowHeaders[j]);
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
            for (int i=0; i<StH2OModelGlobal.Metrics.CVSUMMARY_REGRESS.length; i++) {
                for (int j=0; j<this.rowHeaders.length; j++) {
                    label = StH2OModelGlobal.getMetricDescription(this.rowHeaders[j]);
                    /*
                     * "residual_deviance" is reported as Deviance
                     * */
                    if (this.rowHeaders[j].equals("residual_deviance")) {
                        // The raw name is tested instead of its description, so residual_deviance
                        // pairs only with the list entry described as Deviance, whatever
                        // getMetricDescription returns for it.
                        if ("Deviance".equals(StH2OModelGlobal.Metrics.getDescription(StH2OModelGlobal.Metrics.CVSUMMARY_REGRESS[i]))) {
                            rowCount++;
                            rowIndicesVec.add(j);
                            rowHeadersVec.add("Deviance");
                        }
                    }
                    else {
                        if (label.equals(StH2OModelGlobal.Metrics.getDescription(StH2OModelGlobal.Metrics.CVSUMMARY_REGRESS[i]))) {
                            rowCount++;
                            rowIndicesVec.add(j);
                            rowHeadersVec.add(label);
                        }
                    }
                }
            }
        }
        
        
        // Copies matched labels in list order; rowCount always equals both vector sizes because
        // all three grow together.
        String[] rowHeaders = new String[rowCount];
        for (int i=0; i<rowCount; i++) {
            rowHeaders[i] = rowHeadersVec.get(i);
        }
        newTable.setRowHeaders(rowHeaders);

        // Example renames: "sd" or "SD" becomes "Std. dev.", and "cv_3_valid" becomes "Fold 3"
        // (the text between the first and last underscore, so "cv_10_valid" gives "Fold 10");
        // other headers are copied unchanged.
        String[] colHeaders = new String[this.colHeaders.length];
        for (int j=0; j<this.colHeaders.length; j++) {
            label = this.colHeaders[j].toLowerCase();
            if (label.equals("sd")) {
                colHeaders[j] = "Std. dev.";
            }
            else if (label.startsWith("cv_") && label.endsWith("_valid")) {
                colHeaders[j] = "Fold " + label.substring(label.indexOf("_")+1,label.lastIndexOf("_"));
            }
            else {
                colHeaders[j] = this.colHeaders[j];
            }
        }
        
        newTable.setColHeaders(colHeaders);
        // Column types are shared with this table by reference, since no column is dropped or
        // reordered.
        newTable.setColTypes(this.getColTypes());
        newTable.setNcols(this.colHeaders.length);
        newTable.setNrows(rowCount);
        
        startRow = 0;
        Object[][] cellValues = new Object[newTable.getNrows()][newTable.getNcols()];
        // For each column, copies the selected source rows in the order held in rowIndicesVec;
        // startRow simply mirrors i.
        for (int j=0; j<this.cellValues[0].length; j++) {
            startRow = 0;
            for (int i=0; i<rowCount; i++) {
                cellValues[startRow][j] = this.cellValues[rowIndicesVec.get(i)][j];
                startRow++;
            }
        }
        
        newTable.setCellValues(cellValues);
        return newTable;
    }
    
    /**
     * Builds a permutation-importance table from the first element of joutput's frames array:
     * column 0's string_data gives the variable names and columns 1 to ncols give the values. With
     * repeat above 1 there is one real column per repeat; otherwise three fixed importance columns
     * are read. Any exception, such as a missing key or too few columns, is swallowed and null is
     * returned, as it is for an empty frames array.
     */
    public static StH2OTwoDimTable getCustomizePermImp(JSONObject joutput, int repeat) {
    	StH2OTwoDimTable newTable = new StH2OTwoDimTable();
        
        String[] colHeaders = null;
        String[] rowHeaders = null;
        String[] colTypes = null;
        Object[][] cellValues = null;
        int ncols = 0;
        int nrows = 0;

        try { 
	    	JSONArray jpframe = (JSONArray) joutput.get("frames");
			int nm = jpframe.size();
			if(nm <=0) {
				return null;
			}

			JSONObject jobj = (JSONObject) jpframe.get(0);
			JSONArray jcols = (JSONArray) jobj.get("columns");
			
			// varnames
			if(jcols != null) {
				JSONObject jrowheader = (JSONObject)jcols.get(0);
				JSONArray jrowheaders = (JSONArray) jrowheader.get("string_data");
				
				// If string_data is absent nrows stays 0, so no cells are read and a table with
				// zero rows results.
				if(jrowheaders != null) {
					nrows = jrowheaders.size();
					rowHeaders = new String[nrows];
					for(int i=0; i<nrows; i++) {
						rowHeaders[i] = (String)jrowheaders.get(i);
					}
					
					// set nobs
					newTable.setNrows(nrows);
					newTable.setRowHeaders(rowHeaders);
				}
			}
			
			// set col
			// with repeats, one column per repeat
			ncols = (repeat>1)?(repeat):(3);
			// Example: repeat 4 gives headers Rep. 1 to Rep. 4 read from JSON columns 1 to 4;
			// repeat 0 or 1 gives the three fixed headers.
			colHeaders = new String[ncols];
			colTypes = new String[ncols];
			if(repeat>1) {
				for(int j=0; j<ncols; j++) {
					colHeaders[j] = "Rep. " + (j+1);
					colTypes[j] = "real";
				}		
			}
			else {
				colHeaders = new String[] {"Relative Importance", "Scaled Importance", "Proportion Importance"};
				colTypes = new String[] {"real", "real", "real"};
			}
			
			newTable.setNcols(ncols);
			newTable.setColHeaders(colHeaders);
			newTable.setColTypes(colTypes);
			
			
			// varimp
			cellValues = new Object[nrows][ncols];
			JSONArray permData = null;
			
			for(int j=0; j<ncols; j++) {
				// Value column j sits at JSON column j+1 because column 0 holds the names, and
				// each needs at least nrows entries; every type is real, so each cell goes through
				// numeric parsing.
				JSONObject jcolumn = (JSONObject) jcols.get(j+1);
			    permData = (JSONArray) jcolumn.get("data");
				for(int i=0; i<nrows; i++) {	
					cellValues[i][j] = getCellValue(permData.get(i), colTypes[j].equals("string"));
				}
			}
			
			newTable.setCellValues(cellValues);
			return newTable;
		} catch (Exception e) {
		}
        
        return null;
    }
    
    /**
     * Optionally maps the name through getMetricStripName, then passes anything over 32 characters
     * to Data.makeVarName; names of 32 characters or fewer are returned as is.
     */
    private static String makeMatStripName(String s, boolean checkMetricName) {
    	 if (checkMetricName) {
         	s = StH2OModelGlobal.getMetricStripName(s);
         }
    	 if (s.length() > 32) 
    		 return Data.makeVarName(s, true);
    	 else
    		 return s;
    }
    
    /**
     * Creates matName with one row per cell row and one column per header, pre-filled with
     * missing, sets column and row names, stores every cell, and then runs a return matrix command
     * with the same name on both sides. A positive code from any sfi call is returned at once,
     * leaving the matrix partly filled; 0 means every step succeeded.
     */
    public int storeRetMatrix(String matName, boolean confmatrix, boolean checkMetricName) {
        int rc = Matrix.createMatrix(matName, cellValues.length, colHeaders.length, Missing.getValue());
        
        if (rc > 0)
            return rc;
        
        String[] colNames = new String[colHeaders.length];
        for (int i=0; i<colHeaders.length; i++) {
        	// Names are lower-cased with spaces turned into underscores, e.g. "Relative
        	// Importance" becomes "relative_importance"; confusion matrices instead number columns
        	// predicted:class_1, predicted:class_2 and so on by position.
        	if (!confmatrix) {
        		colNames[i] = String.join("_", colHeaders[i].split(" ")).toLowerCase();
        	}
        	else {
        		colNames[i] = "predicted:class_"+(i+1);
        	}
        	colNames[i] = makeMatStripName(colNames[i], checkMetricName);
        }
        rc = Matrix.setMatrixColNames(matName, colNames);
        
        if (rc > 0) 
            return rc;
        
        // Rows stay unnamed when there are no row headers. rc is 0 on entry here, so += acts as
        // plain assignment.
        if (rowHeaders != null) {
            String[] rowNames = new String[rowHeaders.length];
            for (int i=0; i<rowHeaders.length; i++) {
            	if (!confmatrix) {
            		rowNames[i] = String.join("_", rowHeaders[i].split(" ")).toLowerCase();
            	}
            	else {
            		rowNames[i] = "actual:class_"+(i+1);
            	}
            	rowNames[i] = makeMatStripName(rowNames[i], checkMetricName);
            }
            rc += Matrix.setMatrixRowNames(matName, rowNames);
        }
        
        if (rc > 0) 
            return rc;
        
        // Matrix positions are 0-based here, unlike the 1-based Data and Frame calls elsewhere;
        // each cell is cast to double, so a text cell throws ClassCastException.
        for (int i=0; i<cellValues.length; i++) {
            for (int j=0; j<colHeaders.length; j++) {
                rc = Matrix.storeMatrixAt(matName, i, j, (double) cellValues[i][j]);
                if (rc > 0) return rc;
            }
        }
        
        // Issued only after all names and cells were stored without error.
        SFIToolkit.executeCommand("return matrix "+matName+" = "+matName, false);
        
        return 0;
    }
    
    /**
     * Sets the dataset's observation count to the table's row count, then adds an optional str9
     * label variable filled from rowHeaders and one variable per column. Variable and observation
     * numbers are 1-based, and rowHeader shifts the value columns by one when the label variable
     * exists, so column i lands in variable i+1+rowHeader. These positions are counted from 1, so
     * they match only when the dataset starts with no variables.
     */
    public void saveTableToStata(String rowHeaderVar) {
        
        int rowHeader = 0;
        int varCount = 1, i = 0, j = 0;
        String[] colTypes = this.colTypes;
        Data.setObsTotal(this.cellValues.length);
        
        if (this.rowHeaders != null) {
            // The label variable's name is rowHeaderVar with spaces turned into underscores and
            // passed through makeColName; its original text becomes the variable label.
            Data.addVarStr(StH2OFrameUtil.makeColName(String.join("_", rowHeaderVar.split(" ")), false), 9);
            Data.setVarLabel(varCount++, rowHeaderVar);
            for (i = 0; i<this.rowHeaders.length; i++) {
                Data.storeStr(1, i+1, this.rowHeaders[i]);
            }
            rowHeader = 1;
        }
        
        for (i=0; i<this.colHeaders.length; i++) {
            // Columns typed "int" get integer variables; every other type becomes double.
            if (colTypes[i].equals("int")) {
                Data.addVarInt(StH2OFrameUtil.makeColName(String.join("_", this.colHeaders[i].split(" ")), false));
            }
            else {
                Data.addVarDouble(StH2OFrameUtil.makeColName(String.join("_", this.colHeaders[i].split(" ")), false));
            }
            
            Data.setVarLabel(varCount++, this.colHeaders[i]);
            for (j=0; j<this.cellValues.length; j++) {
                Data.storeNum(i+1+rowHeader, j+1, (double)this.cellValues[j][i]);
            }
        }
    }
    
    /**
     * Writes a metric table in one of three layouts, testing threshold before all: threshold gives
     * a metric string variable plus threshold1..n labelled threshold=<header>; all gives one
     * double per column, named from the header with underscores and no row labels; otherwise a
     * metric variable plus one double per column, named by the lower-cased header and labelled
     * from colHeaderLabel. The threshold and default layouts need rowHeaders, and all three count
     * variable positions from 1.
     */
    public void saveMetricToStata(boolean threshold, boolean all) {
        
        Data.setObsTotal(this.cellValues.length);
        
        int i = 0, j = 0;
        
        if (threshold) {
            Data.addVarStr("metric", 9);
            Data.setVarLabel(1, "Metric");
            for (i = 0; i<this.colHeaders.length; i++) {
                Data.addVarDouble("threshold"+(i+1));
                Data.setVarLabel(i+2, "threshold="+this.colHeaders[i]);
            }
            
            for (j=0; j<this.rowHeaders.length; j++) {
                Data.storeStr(1, j+1, this.rowHeaders[j]);
            }    
        
            for (i=0; i < this.colHeaders.length; i++) {
                for (j=0; j<this.cellValues.length; j++) {
                    Data.storeNum(i+2, j+1, (double)this.cellValues[j][i]);
                }
            }
        }
        else if (all) {
            for (i = 0; i<this.colHeaders.length; i++) {
                Data.addVarDouble(String.join("_", this.colHeaders[i].split(" ")).toLowerCase());
                Data.setVarLabel(1+i, this.colHeaders[i]);    
            }
            
            for (i=0; i < this.colHeaders.length; i++) {
                for (j=0; j<this.cellValues.length; j++) {
                    Data.storeNum(i+1, j+1, (double)this.cellValues[j][i]);
                }
            }
        }
        else { 
            Data.addVarStr("metric", 9);
            Data.setVarLabel(1, "Metric");
            for (i = 0; i<this.colHeaders.length; i++) {
                // The lower-cased header becomes the name without space replacement or
                // makeColName, so headers here must already be usable variable names.
                Data.addVarDouble(this.colHeaders[i].toLowerCase());
                Data.setVarLabel(i+2, this.colHeaderLabel[i]);    
            }
            
            for (j=0; j<this.rowHeaders.length; j++) {
                Data.storeStr(1, j+1, this.rowHeaders[j]);
            }    
        
            for (i=0; i < this.colHeaders.length; i++) {
                for (j=0; j<this.cellValues.length; j++) {
                    Data.storeNum(i+2, j+1, (double)this.cellValues[j][i]);
                }
            }
        }
    }
    
    /*
     * to frame
     * */
    public void saveTableToStataFrame(Frame frame, String rowHeaderVar) {
        
        // Same layout as saveTableToStata, written into the given frame, except that the label
        // variable is added whenever rowHeaderVar is non-null, so rowHeaders must then be set;
        // with rowHeaderVar null any row headers are left out.
        int rowHeader = 0;
        int varCount = 1, i = 0, j = 0;
        String[] colTypes = this.colTypes;
        int total = this.cellValues.length;
        frame.setObsTotal(total);
        
        if (rowHeaderVar != null) {
        	frame.addVarStr(StH2OFrameUtil.makeColName(String.join("_", rowHeaderVar.split(" ")), false), 9);
        	frame.setVarLabel(varCount++, rowHeaderVar);
            for (i = 0; i<this.rowHeaders.length; i++) {
            	frame.storeStr(1, i+1, this.rowHeaders[i]);
            }
            rowHeader = 1;
        }
        
        for (i=0; i<this.colHeaders.length; i++) {
            if (colTypes[i].equals("int")) {
            	frame.addVarInt(StH2OFrameUtil.makeColName(String.join("_", this.colHeaders[i].split(" ")), false));
            }
            else {
            	frame.addVarDouble(StH2OFrameUtil.makeColName(String.join("_", this.colHeaders[i].split(" ")), false));
            }
            frame.setVarLabel(varCount++, this.colHeaders[i]);
            for (j=0; j<this.cellValues.length; j++) {                
                frame.storeNum(i+1+rowHeader, j+1, (double)this.cellValues[j][i]);
            }
        }
    }
    
    /**
     * Appends one variable for table column index, integer or double by its type, and looks up its
     * position by name, so the frame may already hold variables. It writes one value per table row
     * from observation 1 but does not set the observation count, so the frame must already have
     * enough observations.
     */
    public void saveMetricToStataFrame(Frame frame, int index, String colName, String colLabel) {
      
        int j = 0, colIndex= -1;
        String[] colTypes = this.colTypes;
        
        if (colTypes[index].equals("int")) {
        	frame.addVarInt(colName);
        }
        else {
        	frame.addVarDouble(colName);
        }        
        colIndex = frame.getVarIndex(colName);
        frame.setVarLabel(colIndex, colLabel);
        
        for (j=0; j<this.cellValues.length; j++) {
            frame.storeNum(colIndex, j+1, (double)this.cellValues[j][index]);
        }
    }    
    
    /**
     * Groups the non-timestep columns by metric name, taken as the header without its first word
     * and with the remaining words joined by underscores, and maps each name to the
     * space-separated indices of its columns, in first-seen order. Example: with column 0 as the
     * timestep, headers "Training rmse" and "Validation rmse" at 1 and 2 give rmse -> "1 2", and
     * "Training misclassification error" gives the key misclassification.
     */
    public LinkedHashMap<String, String> getMetric(String timestep) {
    	
    	LinkedHashMap<String, String> metric = new LinkedHashMap<String, String>();
      String[] colNames = getColHeaders();
      for(int i=0; i<colNames.length; i++) {
    	  // skip the timestep column
    	  if(!Data.makeVarName(colNames[i], false).equals(timestep)) {
    		  String[] names = colNames[i].split(" ");
    		  String name = String.join("_", Arrays.copyOfRange(names, 1, names.length));
    		  if(name.equals("misclassification_error")) name = "misclassification";
    		  
    		  String index = null;
    		  // A repeated name appends the new index, so each value lists its matching columns in
    		  // ascending order.
    		  if(metric.containsKey(name)) {
    			  String tmpName = metric.get(name);
    			  index = tmpName+" "+i;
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
