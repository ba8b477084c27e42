/*
 * Holds the training-frame and validation settings for a model run, and parses option strings for
 * cross-validation folds and early stopping. Both parsers scan for fixed keywords. Each returns a
 * three-slot array holding the text inside the parentheses after each keyword, or null in a slot
 * whose keyword is absent.
 */
package com.fendanex.h2o.model;

import com.fendanex.h2o.frame.StH2OFrame;

import java.util.Map;

public class StH2OParameters {

	public String trainingFrame = null;
	public StH2OFrame trainingH2OFrame = null;
	public String validationFrame = null;
	public String responseCol = null;
	public String predictCols = null;
	public boolean calculateAuc = false;
	public boolean balanceClass = false;

	public String grid = null;
	
	public String getTrainingFrame() {
		return trainingFrame;
	}

	public void setTrainingFrame(String trainingFrame) {
		this.trainingFrame = trainingFrame;
	}

	public StH2OFrame getTrainingH2OFrame() {
		return trainingH2OFrame;
	}

	public void setTrainingH2OFrame(StH2OFrame trainingH2OFrame) {
		this.trainingH2OFrame = trainingH2OFrame;
	}

	public String getValidationFrame() {
		return validationFrame;
	}

	public void setValidationFrame(String validationFrame) {
		this.validationFrame = validationFrame;
	}

	public String getResponseCol() {
		return null;
	}

	public void setResponseCol(String responseCol) {

	}

	public String getPredictorCols() {
		return null;
	}

	public void setPredictorCols(String predictCols) {

	}

	public boolean calculateAuc() {

		return false;
	}

	public boolean getBalanceClass() {
		return false;
	}

	public String getGrid() {
		return null;
	}

	public void setGrid(String grid) {

	}

	/**
	 * The slots are folds, strategy and column. Each keyword must be preceded by a space, so "x
	 * folds(5) strategy(random)" gives {"5", "random", null}.
	 */
	public String[] parseFold(String foldopts) {
		int pos, pos1, pos2;
		String[] foldSpecs = new String[3];

		pos = foldopts.indexOf(" folds");
		if (pos >= 0) {
			// Both parentheses are searched from the keyword's position onward, so parentheses
			// belonging to an earlier option are not picked up.
			pos1 = foldopts.indexOf("(", pos);
			pos2 = foldopts.indexOf(")", pos);
			foldSpecs[0] = foldopts.substring(pos1 + 1, pos2);
		} else {
			foldSpecs[0] = null;
		}
		pos = foldopts.indexOf(" strategy");
		if (pos >= 0) {
			pos1 = foldopts.indexOf("(", pos);
			pos2 = foldopts.indexOf(")", pos);
			foldSpecs[1] = foldopts.substring(pos1 + 1, pos2);
		} else {
			foldSpecs[1] = null;
		}
		pos = foldopts.indexOf(" column");
		if (pos >= 0) {
			pos1 = foldopts.indexOf("(", pos);
			pos2 = foldopts.indexOf(")", pos);
			foldSpecs[2] = foldopts.substring(pos1 + 1, pos2);
		} else {
			foldSpecs[2] = null;
		}
		return foldSpecs;
	}

	/**
	 * The slots are rounds, metric and tolerance, and these keywords need no leading space. For
	 * example, "round(3) metric(logloss)" gives {"3", "logloss", null}.
	 */
	public String[] parseEarlyStopping(String stopopts, StH2OModelGlobal.ModelCategory modelCat) {
		int pos, pos1, pos2;
		String[] stopSpecs = new String[3];

		pos = stopopts.indexOf("round");
		if (pos >= 0) {
			pos1 = stopopts.indexOf("(", pos);
			pos2 = stopopts.indexOf(")", pos);
			stopSpecs[0] = stopopts.substring(pos1 + 1, pos2);
		} else {
			stopSpecs[0] = null;
		}
		pos = stopopts.indexOf("metric");
		if (pos >= 0) {
			pos1 = stopopts.indexOf("(", pos);
			pos2 = stopopts.indexOf(")", pos);
			stopSpecs[1] = stopopts.substring(pos1 + 1, pos2);
			// A positive result from checkStoppingMetric rejects the metric for this model
			// category. The whole parse then returns null before tolerance is read.
			if (StH2OModelGlobal.checkStoppingMetric(modelCat, stopSpecs[1]) > 0) {
				return null;
			}
		} else {
			stopSpecs[1] = null;
		}
		pos = stopopts.indexOf("tolerance");
		if (pos >= 0) {
			pos1 = stopopts.indexOf("(", pos);
			pos2 = stopopts.indexOf(")", pos);
			stopSpecs[2] = stopopts.substring(pos1 + 1, pos2);
		} else {
			stopSpecs[2] = null;
		}
		return stopSpecs;
	}
	public Map<String,Object> buildParms() {
		return null;

	}    
}
