package com.fendanex.h2o.model;

import com.fendanex.sfi.Missing;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Holds one binomial metric set. The scalar fields start at 0 and the two tables start null, so an
 * unset value can't be told apart from a real 0.
 */
public class StH2OBinomialMetric extends StH2OMetric {
	private long nobs = 0;	
	private double mse = 0;
	private double rmse = 0;
	private double logloss = 0;
	private double mean_per_class_error = 0;
	private double auc = 0;
	private double aucpr = 0;
	private double gini = 0;
	
	private StH2OTwoDimTable threshmetric;
	private StH2OTwoDimTable gainslift;
	
	/**
	 * The inherited confusion matrix, domain and top-hit fields are set to null so their getters
	 * return null until a setter runs.
	 */
	public StH2OBinomialMetric() {
		super();
		cm = null;
		domain = null;
		top_hit = null;
		threshmetric = null;
		gainslift = null;
	}

	public long getNobs() {
		return nobs;
	}

	public void setNobs(long nobs) {
		this.nobs = nobs;
	}

	public double getMse() {
		return mse;
	}

	public void setMse(double mse) {
		this.mse = mse;
	}

	public double getRmse() {
		return rmse;
	}

	public void setRmse(double rmse) {
		this.rmse = rmse;
	}

	public double getLogloss() {
		return logloss;
	}

	public void setLogloss(double logloss) {
		this.logloss = logloss;
	}

	public double getMean_per_class_error() {
		return mean_per_class_error;
	}

	public void setMean_per_class_error(double mean_per_class_error) {
		this.mean_per_class_error = mean_per_class_error;
	}

	public double getAuc() {
		return auc;
	}

	public void setAuc(double auc) {
		this.auc = auc;
	}

	public double getAucpr() {
		return aucpr;
	}

	public void setAucpr(double aucpr) {
		this.aucpr = aucpr;
	}

	public double getGini() {
		return gini;
	}

	public void setGini(double gini) {
		this.gini = gini;
	}

	/**
	 * These overrides only pass the inherited field through. The stored array is returned and kept
	 * as given, so callers share it with this object.
	 */
	@Override
	public double[][] getCm() {
		return cm;
	}

	@Override
	public void setCm(double[][] cm) {
		this.cm = cm;
	}

	@Override
	public float[] getTop_hit() {
		return top_hit;
	}

	@Override
	public void setTop_hit(float[] top_hit) {
		this.top_hit = top_hit;
	}

	@Override
	public String[] getDomain() {
		return domain;
	}

	@Override
	public void setDomain(String[] domain) {
		this.domain = domain;
	}

	public StH2OTwoDimTable getThreshmetric() {
		return threshmetric;
	}

	public void setThreshmetric(StH2OTwoDimTable threshmetric) {
		this.threshmetric = threshmetric;
	}

	public StH2OTwoDimTable getGainslift() {
		return gainslift;
	}

	public void setGainslift(StH2OTwoDimTable gainslift) {
		this.gainslift = gainslift;
	}

	/**
	 * Reads the confusion matrix and its class names from "cm". If "cm" or its "table" is absent,
	 * cm and domain keep their previous values.
	 */
	@Override
	public void setConfusionMatrix(JSONObject joutput) {
		JSONObject jcm = (JSONObject) joutput.get("cm");
		if (jcm == null) return;
		JSONObject jtable = (JSONObject) jcm.get("table");
		if (jtable == null) return;

		// rowcount includes the totals row, so 2 classes give rowcount 3 and a 2x2 cm
		int nrows = (int) ((Long) jtable.get("rowcount")).longValue();
		double[][] cellvalues = new double[nrows - 1][nrows - 1];
		JSONArray jdata = (JSONArray) jtable.get("data");
		String tmp = null;
		// table data is stored column by column; the last entry of each column is the total
		for (int j = 0; j < nrows - 1; j++) {
			JSONArray jcol = (JSONArray) jdata.get(j);
			for (int i = 0; i < jcol.size() - 1; i++) {
				tmp = jcol.get(i).toString();
				if (tmp.equals("NaN")) {
					cellvalues[i][j] = Missing.getValue();
				} else {
					try {
						cellvalues[i][j] = Double.parseDouble(tmp);
					} catch (Exception e) {
						cellvalues[i][j] = Missing.getValue();
					}
				}
			}
		}
		setCm(cellvalues);

		// the last two columns (error and rate) are not classes
		JSONArray jcolumns = (JSONArray) jtable.get("columns");
		String[] domains = new String[jcolumns.size() - 2];
		for (int j = 0; j < jcolumns.size() - 2; j++) {
			JSONObject jcol = (JSONObject) jcolumns.get(j);
			domains[j] = jcol.get("name").toString();
		}
		setDomain(domains);
	}

	/**
	 * Builds the table of threshold, tns, fns, fps and tps, in columns 0 to 4, from
	 * "thresholds_and_metric_scores". Cells are Double; NaN or text that does not parse becomes
	 * missing. Returns null if the table is absent.
	 */
	public StH2OTwoDimTable getThresholdScore(JSONObject joutput) {
		JSONObject jtm = (JSONObject) joutput.get("thresholds_and_metric_scores");
		if (jtm == null) return null;

		StH2OTwoDimTable sttdt = new StH2OTwoDimTable();
		String[] colheaders = {"threshold", "tns", "fns", "fps", "tps"};
		String[] coltypes = {"double", "long", "long", "long", "long"};
		int[] colindex = new int[5];

		JSONArray jcolumns = (JSONArray) jtm.get("columns");
		int nrows = (int) ((Long) jtm.get("rowcount")).longValue();
		Object[][] cellvalues = new Object[nrows][5];

		// find the column index by name
		for (int i = 0; i < 5; i++) {
			colindex[i] = -1;
			for (int j = 0; j < jcolumns.size(); j++) {
				JSONObject jobj = (JSONObject) jcolumns.get(j);
				if (colheaders[i].equals(jobj.get("name"))) {
					colindex[i] = j;
					break;
				}
			}
			if (colindex[i] < 0) return null;
		}

		sttdt.setColHeaders(colheaders);
		sttdt.setColTypes(coltypes);
		sttdt.setNcols(5);
		sttdt.setNrows(nrows);

		// table data is stored column by column
		JSONArray jdata = (JSONArray) jtm.get("data");
		String tmp = null;
		for (int j = 0; j < 5; j++) {
			JSONArray jcol = (JSONArray) jdata.get(colindex[j]);
			for (int i = 0; i < jcol.size(); i++) {
				tmp = String.valueOf(jcol.get(i));
				try {
					cellvalues[i][j] = tmp.equals("NaN") ? Missing.getValue() : Double.parseDouble(tmp);
				} catch (Exception e) {
					cellvalues[i][j] = Missing.getValue();
				}
			}
		}
		sttdt.setCellValues(cellvalues);
		return sttdt;
	}

}
