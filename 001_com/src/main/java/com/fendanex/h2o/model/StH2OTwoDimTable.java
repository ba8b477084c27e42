/*
 * Holds a two-dimensional table of double cell values, with row headers, column headers, column
 * types and a separate header for the first column. All members are plain getters and setters
 * except setColHeaders. It rewrites each column header into sentence case in place before storing
 * the array, so the caller's array is changed too.
 */
package com.fendanex.h2o.model;

public class StH2OTwoDimTable {
	
	private int nrows = 0;
	private int ncols = 0;
	private String[] colheaders = null;
	private String[] rowheaders = null;
	private String colheader0 = null;
	private String[] coltypes = null;
	private double[][] cellvalues = null;
	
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
		return colheaders;
	}
	public void setColHeaders(String[] colheaders) {
		for(int i=0; i<colheaders.length; i++) {
			colheaders[i] = getProperColHeader(colheaders[i]);
		}
		this.colheaders = colheaders;
	}
	public String getColHeader0() {
		return colheader0;
	}
	public void setColHeader0(String colheader0) {
		this.colheader0 = colheader0;
	}
	public String[] getRowHeaders() {
		return rowheaders;
	}
	public void setRowHeaders(String[] rowheaders) {
		this.rowheaders = rowheaders;
	}
	public String[] getColTypes() {
		return coltypes;
	}
	public void setColTypes(String[] coltypes) {
		this.coltypes = coltypes;
	}
	public double[][] getCellValues() {
		return cellvalues;
	}
	public void setCellValues(double[][] cellvalues) {
		this.cellvalues = cellvalues;
	}
	
	// Capitalizes the first word and lowercases the remaining words
	private String getProperColHeader(String s) {
		String[] sarr = s.split(" ");
		String prop = "";
		// For "Mean Squared ERROR" the result is "Mean squared error". split drops trailing
		// spaces, and a double space inside leaves an empty word that is rejoined as an extra
		// space.
		for(int i=0; i<sarr.length; i++) {
			// An empty first word, for example with an empty header or a leading space, is kept
			// as is.
			if (i == 0) prop += sarr[i].isEmpty() ? "" : sarr[i].substring(0, 1).toUpperCase() + sarr[i].substring(1);
			else prop = prop + " " + sarr[i].toLowerCase();
		}
		return prop;
	}

}
