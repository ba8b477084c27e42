/*
 * Runs the h2oml random forest and GBM workflow on an H2O cluster: training and grid search,
 * replay, prediction, postestimation tables, and the data behind graphs. Most public methods first
 * check that e(cmd) names an h2oml estimate. They then read e(method) to cast the shared static
 * current_model to StH2ORandomForestModel or StH2OGBMModel, and hand off to a private helper or to
 * the model's evaluate, test or predict calls. Results go back as r() matrices, scalars and
 * macros, or as temporary frames whose names are put in local macros for the calling command to
 * plot. State is shared through current_model and static fields of StH2OPostest, StH2OGrid,
 * StH2OFrameDriver and StH2OEstimatesDriver, so training or replay must set a current model before
 * postestimation runs, and clearCache resets that state. Most int methods return 0 on success and
 * a positive return code on failure; getPDPCount returns a count or a negated code instead.
 */
package com.fendanex.h2o.model;

import com.fendanex.h2o.StH2OError;
import com.fendanex.h2o.StH2OJob;
import com.fendanex.h2o.StH2OParser;
import com.fendanex.h2o.StH2OUtil;
import com.fendanex.h2o.frame.StH2OFrame;
import com.fendanex.h2o.frame.StH2OFrameDriver;
import com.fendanex.h2o.frame.StH2OFrameUtil;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Data;
import com.fendanex.sfi.Frame;
import com.fendanex.sfi.FrameException;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.Missing;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.Scalar;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Holds only static methods over shared static state; it keeps no per-instance data.
 */
public class StH2OModelDriver {

	/**
	 * The model that postestimation acts on. doRandomForest, doGBM, doReplay, doPostestFrame and
	 * doSelect with post replace it, and clearCache sets it to null. Methods that use it cast it
	 * according to e(method), so it has to hold the subclass that e(method) names.
	 */
	public static StH2OModel	current_model = null;

	/**
	 * Private so that the class cannot be instantiated; callers use the static methods only.
	 */
	private StH2OModelDriver() {
	}

	/**
	 * Reports the storage type of a single response column of the current H2O frame through s()
	 * results. resptype holds the trimmed column type. resplevel is set only for enum columns and
	 * holds the column's cardinality. The name is resolved through StH2OParser first, so the
	 * column actually looked up is the parser's match rather than the raw text. Returns the code
	 * of the first failing check, or 0.
	 */
	public static int getResponseType ( StH2OCluster stcluster, 
										String response ) {
		if (StH2OFrameDriver.curframe == null) {
			return StH2OError.noCurrentFrameSetForH2OML();
		}

		// Splitting on single spaces: "y" gives one piece, while "y x" gives two and fails with
		// 103.
		if (response.split(" ").length > 1) { //only 1 variable allowed
			SFIToolkit.errorln("too many variables specified");
			return 103;
		}

		StH2OFrame curfr = StH2OFrameDriver.h2oframes.get(StH2OFrameDriver.curframe);
		// Column names, types and cardinality are read below, so an incomplete frame is loaded in
		// full first. A positive code from load ends the call with 198.
		if (!curfr.isComplete()) {
			if (curfr.load(-1L, -1L) > 0) {
				return 198;
			}
			// The loaded object is put back under the current frame's key, so later lookups in
			// h2oframes see the complete frame.
			StH2OFrameDriver.h2oframes.replace(StH2OFrameDriver.curframe, curfr);
		}

		String[] colNames = curfr.getColNames();
		String[] colTypes = curfr.getColTypes();
		int[] colCards = curfr.getCardinality();

		// get varlist using StH2OParser
		Map<String, Object> result = StH2OParser.getVarlist(colNames, response, 
															null, true, false);
		// A positive rc from the parser means the name could not be matched, and that code is
		// returned unchanged. Otherwise the matched name replaces the user's text before the index
		// lookup.
		int rc = (int) result.get("rc");
		if(rc > 0) {
			return rc;
		}
		response = (String) result.get("varlist");

		// get column index from colNames
		int colidx = StH2OFrameUtil.getColumnIndex(colNames, response);

		// store response type
		SFIToolkit.executeCommand("sreturn local resptype \"" + colTypes[colidx].trim() + "\"", false);

		// store number of classes
		if (colTypes[colidx].equals("enum")) {
			// Example: an enum response with levels no and yes sets resplevel to 2. A real or int
			// response leaves resplevel unset.
			SFIToolkit.executeCommand("sreturn local resplevel " + colCards[colidx], false);
		}

		return 0;
	}

	/**
	 * Trains a random forest and makes it the current estimate. Without a grid specification, one
	 * model is trained. With one, StH2OGrid parses the grid from the same parameters, trains it
	 * and returns the model ID to keep, and the grid is attached to the model. The model is then
	 * fetched from the cluster by that ID and posted as e() results. Postestimation and
	 * grid-summary state are reset so that nothing from the previous estimate carries over.
	 * Returns 198 when grid parsing or training fails.
	 */
	public static int doRandomForest ( StH2OCluster stcluster, 
									   StH2ORandomForestParameters drfargs ) {

		StH2ORandomForestModel stdrf = new StH2ORandomForestModel();
		stdrf.set_Parms(drfargs);
		stdrf.setAlgoName("drf");
		stdrf.showBalanceClass();

		String modelid = null;

		if (drfargs.getGrid() == null) {
			modelid = stdrf.train(stcluster);
		}
		else {
			StH2OGrid stgrid = new StH2OGrid();
			// A positive code from parseGrid stops the call before any training request is made.
			if (stgrid.parseGrid(drfargs) > 0) {
				return 198;
			}
			modelid = stgrid.train(stcluster, stdrf);
			stdrf.setGrid(stgrid);
		}
		// Both training paths report failure as a null model ID, so one check covers both.
		if (modelid == null) {
			return 198;
		}
		// The returned ID is stored on the model first. getModel runs afterwards with only the
		// cluster and a flag as arguments, so the model object has to carry the ID.
		stdrf.setModelId(modelid);
		stdrf.getModel(stcluster, false);
		current_model = stdrf;

		// A null restore name posts a fresh estimate; doReplay passes e(restore) here instead.
		stdrf.storeEstimateResults(null);
		// Clears the sample chosen by doPostestFrame for the previous model, so the next
		// postestimation command does not inherit a frame that belonged to another estimate.
		StH2OPostest.resetCurrent();

		// clear grid
		StH2OGrid.current_grid_models = null;
		// After this reset, doSelect reads a null current_grid_models and reports that no grid
		// summary has been run, until one is produced for the new estimate.
		StH2OGrid.current_grid_max_id = 0;

		return 0;
	}

	/**
	 * Trains a GBM and makes it the current estimate. It follows the same steps as doRandomForest,
	 * using StH2OGBMModel, StH2OGBMParameters and the algorithm name "gbm": a single fit or a grid
	 * search, fetching the model by the returned ID, posting e() results, and resetting
	 * postestimation and grid-summary state. Returns 198 when grid parsing or training fails.
	 */
	public static int doGBM ( StH2OCluster stcluster, 
							  StH2OGBMParameters gbmargs ) {

		StH2OGBMModel stgbm = new StH2OGBMModel();
		stgbm.set_Parms(gbmargs);
		stgbm.setAlgoName("gbm");
		stgbm.showBalanceClass();

		String modelid = null;

		if (gbmargs.getGrid() == null) {
			modelid = stgbm.train(stcluster);
		}
		else {
			StH2OGrid stgrid = new StH2OGrid();
			// A grid that fails to parse ends the call before any training request.
			if (stgrid.parseGrid(gbmargs) > 0) {
				return 198;
			}
			modelid = stgrid.train(stcluster, stgbm);
			stgbm.setGrid(stgrid);
		}
		// A null ID from either path means training failed.
		if (modelid == null) {
			return 198;
		}
		stgbm.setModelId(modelid);
		stgbm.getModel(stcluster, false);
		// The new GBM replaces whatever model was current, including one from a different method.
		current_model = stgbm;

		stgbm.storeEstimateResults(null);
		StH2OPostest.resetCurrent();

		// clear grid
		StH2OGrid.current_grid_models = null;
		StH2OGrid.current_grid_max_id = 0;

		return 0;
	}

	/**
	 * Reposts the last h2oml estimate. When e(restore) names an entry in
	 * StH2OEstimatesDriver.models, that stored model object is reposted as it is. Otherwise a new
	 * model object of the type named by e(method) is built from e(model_id), the current model's
	 * parameters and, when e(grid_id) is set, its grid, and is then fetched from the cluster. Test
	 * metrics and the test frame are removed before posting, and the reposted model becomes
	 * current_model. Returns the last-estimate-not-found code for a non-h2oml e(cmd), a missing
	 * model, or an unknown method.
	 */
	public static int doReplay(StH2OCluster stcluster) {
		String estcmd = Macro.getGlobal("e(cmd)");
		String estmethod = Macro.getGlobal("e(method)");
		String modelid = Macro.getGlobal("e(model_id)");
		String gridid = Macro.getGlobal("e(grid_id)");
		String restoreName = Macro.getGlobal("e(restore)");

		if (estcmd == null || !estcmd.startsWith("h2oml")) {
			return StH2OError.lastEstimateNotFound();
		}
		StH2OGrid stgrid = null;
		// The grid object lives only on the in-memory model. It is carried over only when the
		// estimate had a grid and a current model exists to take it from.
		if (gridid != null && current_model != null) {
			stgrid = current_model.getGrid();
		}

		StH2OModel restoreModel = null;
		// A stored estimate takes precedence. Without one, current_model is the only source of
		// parameters for rebuilding, so its absence ends the call.
		if (restoreName != null && StH2OEstimatesDriver.models.containsKey(restoreName)) {
			restoreModel = StH2OEstimatesDriver.models.get(restoreName);
		}
		else if (current_model == null) {
			return StH2OError.lastEstimateNotFound();
		}

		if (estmethod.equals("randomforest")) {
			StH2ORandomForestModel stdrf = null;
			if (restoreModel != null) {
				stdrf = (StH2ORandomForestModel)restoreModel;
			}
			else {
				stdrf = new StH2ORandomForestModel();
				stdrf.setAlgoName("drf");
				stdrf.setModelId(modelid);
				// The parameters come from current_model, which must be a random forest model here
				// for the cast to succeed.
				stdrf.set_Parms((StH2ORandomForestParameters)current_model.get_Parms());
				stdrf.setGrid(stgrid);
				stdrf.getModel(stcluster, false);
			}

			// remove previous test metrics
			stdrf.setTestMetric(null);
			stdrf.setTestFrame(null);

			// Replaying makes the reposted model current, so the following postestimation commands
			// act on it.
			current_model = stdrf;

			// restoreName is passed through unchanged; it is null when no stored estimate was
			// named.
			stdrf.storeEstimateResults(restoreName);
		} 
		else if (estmethod.equals("gbm")) {
			StH2OGBMModel stgbm = null;
			if (restoreModel != null) {
				stgbm = (StH2OGBMModel)restoreModel;
			}
			else {
				stgbm = new StH2OGBMModel();
				stgbm.setAlgoName("gbm");
				stgbm.setModelId(modelid);
				stgbm.set_Parms((StH2OGBMParameters)current_model.get_Parms());
				stgbm.setGrid(stgrid);
				stgbm.getModel(stcluster, false);
			}

			// remove previous test metrics
			stgbm.setTestMetric(null);
			stgbm.setTestFrame(null);

			current_model = stgbm;

			stgbm.storeEstimateResults(restoreName);
		}
		else {
			// Any e(method) other than randomforest or gbm is treated as having no replayable
			// estimate.
			return StH2OError.lastEstimateNotFound();
		}

		return 0;
	}

	/**
	 * Writes predictions from the current model for a frame. The frame is chosen in this order:
	 * the frame argument; then, with the DEFAULT postest type, the current H2O frame; otherwise
	 * the frame set by doPostestFrame, then e(train_frame) for TRAIN or e(valid_frame) for VALID.
	 * A cross-validation sample is rejected because it names no frame to score. A frame other than
	 * the training frame is checked against the model's parameters. model.predict then receives
	 * every option unchanged.
	 */
	public static int doPredict(StH2OCluster stcluster, String preds, boolean bmu,
								boolean bpr, boolean bclass, double threshold,
								String outcome, String frame) {

		String estcmd = Macro.getGlobal("e(cmd)");
		String estmethod = Macro.getGlobal("e(method)");

		if (estcmd == null || !estcmd.startsWith("h2oml") || current_model == null) {
			return StH2OError.lastEstimateNotFound();
		}

		if (frame == null) {
			// Example: with no frame argument, a DEFAULT type and current frame "train",
			// predictions are made on "train".
			if (StH2OPostest.current_type == StH2OPostest.PostestType.DEFAULT) {
				if (StH2OFrameDriver.curframe == null) {
					return StH2OError.noCurrentFrameSetForH2OML();
				}

				frame = StH2OFrameDriver.curframe;
			}
			else {
				if (StH2OPostest.current_frame != null) {
					frame = StH2OPostest.current_frame;
				}
				else {
					// For VALID, an estimate without a validation frame has nothing to fall back
					// on, so the error is raised here instead of at the frame lookup below.
					if (StH2OPostest.current_type == StH2OPostest.PostestType.TRAIN) {
						frame = Macro.getGlobal("e(train_frame)");
					}
					else if (StH2OPostest.current_type == StH2OPostest.PostestType.VALID) {
						frame = Macro.getGlobal("e(valid_frame)");
						if (frame == null) {
							return StH2OError.validationNotPerformed("current model");
						}
					}
					else if (StH2OPostest.current_type == StH2OPostest.PostestType.CV) {
						return StH2OError.cvNotValidForPredict();
					}
				}
			}
		}

		// Only frames registered in StH2OFrameDriver.h2oframes can be scored.
		if (!StH2OFrameDriver.h2oframes.containsKey(frame)) {
			return StH2OError.frameNotFound(frame);
		}

		if (estmethod.equals("randomforest")) {
			StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;

			// The training frame matches the model by construction, so only other frames go
			// through validateFrame. Example: for a model trained on "train", frame "holdout" is
			// validated first, while "train" goes straight to predict.
			if (!drf.getParms().getTrainingFrame().equals(frame)) {
				// validate prediction frame
				StH2OFrame predframe = StH2OFrameDriver.h2oframes.get(frame);

				if (StH2OModelUtil.validateFrame(drf.get_Parms(), predframe, true) > 0) {
					return 198;
				}
			}

			return drf.predict(stcluster, preds, bmu, bpr, bclass, threshold, outcome, frame);
		}
		else if (estmethod.equals("gbm")) {
			// Same check and delegation as the random forest branch, for GBM.
			StH2OGBMModel gbm = (StH2OGBMModel)current_model;

			if (!gbm.getParms().getTrainingFrame().equals(frame)) {
				// validate prediction frame
				StH2OFrame predframe = StH2OFrameDriver.h2oframes.get(frame);			

				if (StH2OModelUtil.validateFrame(gbm.get_Parms(), predframe, true) > 0) {
					return 198;
				}
			}

			return gbm.predict(stcluster, preds, bmu, bpr, bclass, threshold, outcome, frame);
		}

		// Any e(method) other than randomforest or gbm ends here.
		return StH2OError.postestimationNotValid("h2omlpredict");
	}

	/**
	 * Computes 14 binary-classification metrics from one row of confusion counts and returns them
	 * in a fixed order: f1, f2, f0point5, accuracy, precision, recall, specificity, min and mean
	 * per-class accuracy, tnr, fnr, fpr, tpr and mcc. getConfusionMatrixMetrics and
	 * doEstat_threshmetric read the result by position. Example: tns=50, fns=10, fps=5, tps=35
	 * gives precision 0.875, recall 0.7778, accuracy 0.85 and fpr 0.0909. These are plain double
	 * divisions, so a zero denominator, such as tns=fps=0 for fpr, yields NaN or an infinity, not
	 * an exception.
	 */
	private static double[] calculateMetrics(double tns, double fns, 
										     double fps, double tps) {
		double[] val = new double[14];
		double f1 = 0;
		double f2 = 0;
		double f0point5 = 0;
		double accuracy = 0;
		double precision = 0;
		double recall = 0;
		double specificity = 0;
		double mcc = 0;
		double min_per_class_accuracy = 0;
		double mean_per_class_accuracy = 0;
		double tnr = 0;
		double fnr = 0;
		double fpr = 0;
		double tpr = 0;

		/* rates */
		fpr = fps / (fps + tns);
		// tnr and fnr are the complements of fpr and tpr. fpr 0.0909 gives tnr 0.9091, and tpr
		// 0.7778 gives fnr 0.2222. Recall below is computed the same way as tpr.
		tnr = 1 - fpr;
		tpr = tps / (tps + fns);
		fnr = 1 - tpr;
		precision = tps / (tps + fps);
		recall = tps / (tps + fns);

		/* F1, F2, F0.5 */
		if (precision < 1e-6 && recall < 1e-6) {
			f1 = Missing.getValue();
			f2 = Missing.getValue();
			f0point5 = Missing.getValue();
		}
		else {
			// F-beta = (1+β²)·P·R/(β²·P+R). β=1 weighs precision and recall equally, β=2 favours
			// recall and β=0.5 favours precision. With P=0.875 and R=0.7778, this gives F1 0.8235,
			// F2 0.7955 and F0.5 0.8537.
			double beta = 1;
			f1 = (1 + Math.pow(beta, 2)) * (precision * recall)	/
				 ((Math.pow(beta, 2) * precision) + recall);

			beta = 2;
			f2 = (1 + Math.pow(beta, 2)) * (precision * recall)	/
				 ((Math.pow(beta, 2) * precision) + recall);

			beta = 0.5;
			f0point5 = (1 + Math.pow(beta, 2)) * (precision * recall)	/
					   ((Math.pow(beta, 2) * precision) + recall);
		}

		/* accuracy */
		accuracy = (tps + tns) / (tps + tns + fps + fns);

		/* specificity */
		specificity = tns / (tns + fps);

		/* mcc - matthews correlation coefficient */
		mcc = tps * tns - fps * fns;
		// The numerator is tp·tn − fp·fn. A near-zero numerator, or a near-zero product of the
		// four marginal totals, gives 0 and so avoids a division by zero. Example: 35·50 − 5·10 =
		// 1700, divided by sqrt(40·45·55·60) ≈ 2437.2, gives about 0.6975.
		if (Math.abs(mcc) < 1e-6 || Math.abs((tps + fps) * (tps + fns) * 
			(tns + fps) * (tns + fns)) < 1e-6) {
			mcc = 0;
		}
		else {
			mcc = mcc / Math.sqrt((tps + fps) * (tps + fns) * (tns + fps) * (tns + fns));
			// Clamping keeps rounding error from pushing the coefficient past ±1.
			if (mcc > 1)
				mcc = 1;
			else if (mcc < -1)
				mcc = -1;
		}

		/* min per class accuracy and mean per class accuracy */
		min_per_class_accuracy = (tnr < tpr) ? tnr : tpr;
		// Mean per-class accuracy averages tpr and specificity: 0.5·(0.7778+0.9091) ≈ 0.8434. The
		// minimum above is the smaller of tnr and tpr, 0.7778 here.
		mean_per_class_accuracy = 0.5 * ((tps / (tps + fns)) + (tns / (tns + fps)));

		/* val array */
		val[0] = f1;
		// Positions 4 and 5 hold precision and recall; the metric-name switch in
		// getConfusionMatrixMetrics reads these same positions.
		val[1] = f2;
		val[2] = f0point5;
		val[3] = accuracy;
		val[4] = precision;	// ppv
		val[5] = recall;	// sensitivity
		val[6] = specificity;
		val[7] = min_per_class_accuracy;
		val[8] = mean_per_class_accuracy;
		val[9] = tnr;
		val[10] = fnr;
		val[11] = fpr;
		val[12] = tpr;
		val[13] = mcc;

		return val;
	}

	/**
	 * Picks one row of a binomial threshold-metrics table and returns {threshold, tn, fn, fp, tp}
	 * from it. Column 0 holds the threshold and columns 1 to 4 hold the tn, fn, fp and tp counts.
	 * With a metric name, the metric is computed for each row, and the row with the lowest fn, fp,
	 * fnr or fpr, or the highest value of any other metric, is chosen. With a null metric, the row
	 * whose threshold is nearest the requested one is chosen. Comparisons are strict, so ties keep
	 * the earliest row. The table needs at least one row.
	 */
	private static double[] getConfusionMatrixMetrics(StH2OTwoDimTable sttdt, double threshold, String metric) {
		// return value array
		double[] res = new double[5];

		// selected row
		int idx = -1;

		// get cell values
		Object[][] cellv = sttdt.getCellValues();

		// get threshold values
		double[] ths = new double[cellv.length];
		for (int i = 0; i < cellv.length; i++) {
			ths[i] = (double)cellv[i][0];
		}

		int nrow = ths.length;
		double[] mvalue = new double[nrow];
		double maxv = 0;
		double minv = 0;
		double tns = 0;	//true negatives
		double fns = 0;	//false negatives
		double fps = 0;	//false positives
		double tps = 0;	//true positives

		// arrays containing metrics
		double[] values = null;

		// The metric is computed for each row so that the best row can be chosen; with a null
		// metric the values stay 0 and are not used.
		for (int i = 0; i < nrow; i++) {
			tns = (double)cellv[i][1];
			fns = (double)cellv[i][2];
			fps = (double)cellv[i][3];
			tps = (double)cellv[i][4];

			values = calculateMetrics(tns, fns, fps, tps);

			if (metric != null) {
				// The names are H2O metric names: doEstat_confusionmat passes the result of
				// StH2OModelGlobal.getH2OMetric, or "f1". A name not listed leaves every value at
				// 0, so the maximum search below settles on row 0.
				switch (metric) {
					case "f1":
						mvalue[i] = values[0]; break;
					case "f2":
						mvalue[i] = values[1]; break;
					case "f0point5":
						mvalue[i] = values[2]; break;
					case "accuracy":
						mvalue[i] = values[3]; break;
					case "precision":
						mvalue[i] = values[4]; break;
					case "recall":
						mvalue[i] = values[5]; break;
					case "specificity":
						mvalue[i] = values[6]; break;
					case "min_per_class_accuracy":
						mvalue[i] = values[7]; break;
					case "mean_per_class_accuracy":
						mvalue[i] = values[8]; break;
					case "tn":
						mvalue[i] = tns; break;
					case "fn":
						mvalue[i] = fns; break;
					case "fp":
						mvalue[i] = fps; break;
					case "tp":
						mvalue[i] = tps; break;
					case "tnr":
						mvalue[i] = values[9]; break;
					case "fnr":
						mvalue[i] = values[10]; break;
					case "fpr":
						mvalue[i] = values[11]; break;
					case "tpr":
						mvalue[i] = values[12]; break;
					case "mcc":
						mvalue[i] = values[13]; break;
				}
			}
		}

		if (metric != null) {
			// These four are error counts or error rates, where smaller is better. Example: fn
			// values {12, 7, 7, 9} give minv 7 at index 1, the first of the tied rows.
			if (metric.equals("fn") || metric.equals("fp") || metric.equals("fnr") || metric.equals("fpr")) {
				minv = mvalue[0];
				idx = 0;
				for (int i = 1; i < nrow; i++) {
					if (mvalue[i] < minv) {
						minv = mvalue[i];
						idx = i;
					}
				}
			}
			else {
				// For higher-is-better metrics the search starts at the first non-missing value,
				// so a missing F-score in row 0 is not taken as the starting maximum. If every
				// value is missing, start stays 0.
				int start = 0;

				// check for missing cells
				for (int i = 0; i < nrow; i++) {
					if (!Missing.isMissing(mvalue[i])) {
						start = i;
						break;
					}
				}
				start = (start >= nrow) ? 0 : start;

				maxv = mvalue[start];
				idx = start;
				// Rows before start are missing, so the isMissing check skips them even though the
				// loop begins at 1. Example: {missing, 0.4, 0.9, 0.9} gives start 1, then idx 2
				// with value 0.9.
				for (int i = 1; i < nrow; i++) {
					if (mvalue[i] > maxv && !Missing.isMissing(mvalue[i])) {
						maxv = mvalue[i];
						idx = i;
					}
				}
			}
		}
		else {
			// The threshold argument is used only on this path; a metric takes precedence over it.
			idx = getMetricIndex(ths, threshold);
		}

		// threshold
		res[0] = ths[idx];
		// tn
		res[1] = (double)cellv[idx][1];
		// fn
		res[2] = (double)cellv[idx][2];
		// fp
		res[3] = (double)cellv[idx][3];
		// tp
		res[4] = (double)cellv[idx][4];

		// doEstat_confusionmat reads positions 1 to 4 of this result to build its 2x2 table, and
		// position 0 as the threshold used.
		return res;
	}

	/**
	 * Builds the confusion matrix for the current postestimation sample and stores it as
	 * r(confmatrix). The metric set comes from the postest type; for TEST, the model's test frame
	 * becomes the postest frame when none is set. Regression is rejected, and multiclass models
	 * reject threshold() and metric(). For binary models, a threshold or metric builds a 2x2
	 * matrix from the chosen threshold row. Otherwise H2O's own matrix is used, and for two
	 * classes the max-F1 threshold is reported. Threshold, metric and label results are stored
	 * alongside.
	 */
	private static int doEstat_confusionmat(StH2OModel stmodel, StH2OPostest postest,
											double threshold, String metric, String[] labels,
											boolean browtotals, boolean bcoltotals,
											boolean berrors, boolean brate) {

		StH2OMetric stmm = null;
		String h2ometric = null;

		/* get metrics */
		if (postest.getType() == StH2OPostest.PostestType.TRAIN) {
			stmm = stmodel.getTrainMetric();
		}
		else if (postest.getType() == StH2OPostest.PostestType.VALID) {
			stmm = stmodel.getValidMetric();
		}
		else if (postest.getType() == StH2OPostest.PostestType.CV) {
			stmm = stmodel.getCvMetric();
		}
		else if (postest.getType() == StH2OPostest.PostestType.TEST) {
			stmm = stmodel.getTestMetric();

			// A test-sample request without a frame name takes the frame the model was tested on,
			// so storePostest records where the numbers come from.
			if (postest.getFrame() == null) {
				postest.setFrame(stmodel.getTestFrame());
			}
		}
		else if (postest.getType() == StH2OPostest.PostestType.NOTEST) {
			stmm = stmodel.getNoTestMetric();
		}
		else {
			stmm = stmodel.getEvaluateMetric();
		}

		// Each postest type has its own message. A missing training metric is reported as the
		// statistic being available only for classification.
		if (stmm == null) {
			if (postest.getType() == StH2OPostest.PostestType.TRAIN) {
				return StH2OError.estatOnlyAvailable("confmatrix", "classification");
			}
			else if (postest.getType() == StH2OPostest.PostestType.VALID) {
				return StH2OError.validationNotPerformed("current model");
			}
			else if (postest.getType() == StH2OPostest.PostestType.CV) {
				return StH2OError.cvNotPerformed("current model");
			}
			else if (postest.getType() == StH2OPostest.PostestType.TEST) {
				return StH2OError.testNotPerformed("current model");
			}
			else {
				return StH2OError.evaluationNotPerformed(postest.getFrame(), "current model");
			}
		}

		// Only binomial and multinomial metrics carry a confusion matrix; any other metric type is
		// reported as regression.
		if (!(stmm instanceof StH2OBinomialMetric) && 
			!(stmm instanceof StH2OMultinomialMetric)) {
			return StH2OError.estatNotAvailable("confmatrix", "regression");
		}

		if (stmm instanceof StH2OMultinomialMetric) {
			// A negative threshold means threshold() was not given. A value of 0 or more is a real
			// request, and that applies only to binary models.
			if (threshold >= 0) {
				return StH2OError.optionOnlyAvailable("{bf:threshold()}", "binary classification");
			}

			if (metric != null) {
				return StH2OError.optionOnlyAvailable("{bf:metric()}", "binary classification");
			}
		}
		else {
			if (metric != null) {
				// The user's metric name is translated to the H2O name that
				// getConfusionMatrixMetrics switches on. checkBinMetric rejects names that are not
				// valid for binary models.
				h2ometric = StH2OModelGlobal.getH2OMetric(metric);
				if (StH2OModelGlobal.checkBinMetric(h2ometric) > 0) {
					return 198;
				}
			}
		}

		String[] clslbls = stmm.getDomain();
		if (clslbls == null) {
			return StH2OError.failedToRetrieveFromH2O("confusion matrix");
		}
		// The copy lets labels() overwrite names in this local array only, leaving whatever array
		// getDomain returned as it was.
		String[] domain = new String[clslbls.length];
		for (int i = 0; i < clslbls.length; i++) {
			domain[i] = clslbls[i];
		}

		// check for labels
		if (labels != null) {
			// Labels replace class names position by position. Example: classes 0 and 1 with
			// labels(No Yes) show No and Yes, while three labels for two classes give 198.
			if (labels.length != domain.length) {
				SFIToolkit.errorln("number of labels specified in option " +
						"{bf:labels()} must be equal to number of categories in " +
						"the response variable");
				return 198;
			}

			for (int i = 0; i < labels.length; i++) {
				domain[i] = labels[i];
			}
		}
		
		// numclasses
		int nclasses = domain.length;

		double[][] confval = null;
		double threshval = -1;
		double[] mvalues = null;

		// This branch is entered when a threshold of 0 or more, or a metric, was given.
		// Multinomial metrics already returned in both cases, so the cast reaches only binomial
		// metrics. Rows are actual classes and columns are predictions: mvalues {0.42, 50, 10, 5,
		// 35} give [[50, 5], [10, 35]] at threshold 0.42.
		if (!(threshold < 0) || metric != null) {
			mvalues = getConfusionMatrixMetrics(((StH2OBinomialMetric)stmm).getThreshmetric(), 
												threshold, h2ometric);
			
			// confmatrix
			confval = new double[2][2];
			confval[0][0] = mvalues[1];
			confval[0][1] = mvalues[3];
			confval[1][0] = mvalues[2];
			confval[1][1] = mvalues[4];

			// threshold
			threshval = mvalues[0];
		}
		else {
			// Without a threshold or metric, the matrix H2O computed is used as it is.
			confval = stmm.getCm();
			// For two classes, the threshold reported next to H2O's matrix is the one that
			// maximizes F1. The -1 threshold passed here is not read, because a metric is given.
			if(nclasses == 2) {
				mvalues = getConfusionMatrixMetrics(((StH2OBinomialMetric)stmm).getThreshmetric(), -1, "f1");
				threshval = mvalues[0];
			}
		}

		// create StH2OTwoDimTable object
		StH2OTwoDimTable confusionmatrix = new StH2OTwoDimTable();
		// The table is square, with class names or labels as both row and column headers.
		confusionmatrix.setNrows(nclasses);
		confusionmatrix.setNcols(nclasses);
		confusionmatrix.setColHeaders(domain, false);
		confusionmatrix.setRowHeaders(domain);

		Double[][] cellvalues = new Double[nclasses][nclasses];
		for (int i = 0; i < nclasses; i++) {
			for (int j = 0; j < nclasses; j++) {
				cellvalues[i][j] = confval[i][j];
			}
		}
		confusionmatrix.setCellValues(cellvalues);

		// clear existing r() results
		SFIToolkit.executeCommand("return clear", false);

		// store confmatrix
		if (confusionmatrix.storeRetMatrix("confmatrix", true, false) > 0) {
			// A failed store ends the call before the threshold and label results are written.
			return StH2OError.failedToStorePostestTable("r(confmatrix)");
		}

		// store threshold
		if (nclasses == 2) {
			// threshold_a holds the threshold actually used, which is the nearest table value and
			// not necessarily the requested one. For example, a request of 0.5 might use 0.4973.
			Scalar.setValue("threshold_a", threshval, 2);

			// Without a requested threshold, the threshold came from a metric, so the metric name
			// and description are stored. The default is F1, matching the max-F1 choice above.
			if (threshold < 0) {
				if (metric != null) {
					Macro.setGlobal("metric", metric, 2);
					Macro.setGlobal("metric_desc", StH2OModelGlobal.getBinMetricDescription(h2ometric), 2, 2);
				}
				else {
					Macro.setGlobal("metric", "f1", 2);
					Macro.setGlobal("metric_desc", "F1", 2, 2);
				}
			}
			else {
				// threshold holds the requested value, stored next to the snapped threshold_a.
				Scalar.setValue("threshold", threshold, 2);
			}
		}

		// Labels are stored in class order as one quoted, space-separated list.
		Macro.setGlobal("labels", StH2OUtil.getQuotedList(domain, 1, " "), 2, 2);

		// store postest
		postest.storePostest();

		return 0;
	}

	/**
	 * Entry point for the confusion-matrix statistic. It records the requested sample in a new
	 * StH2OPostest and checks the frame label. When a frame or test frame is named, it evaluates
	 * the current model on it first, so the evaluation metrics exist before doEstat_confusionmat
	 * reads them; frame takes precedence over testframe. The remaining options pass through
	 * unchanged.
	 */
	public static int doEstatConfusionMatrix(StH2OCluster stcluster, boolean train, boolean valid, 
									   boolean cv, boolean test, String testframe, String frame, 
									   String framelabel, double threshold, String metric,
									   String[] labels, boolean browtotals, boolean bcoltotals,
									   boolean berrors, boolean brate) {
		String estcmd = Macro.getGlobal("e(cmd)");
		String estmethod = Macro.getGlobal("e(method)");
		int rc = 0;

		if (estcmd == null || !estcmd.startsWith("h2oml")) {
			return StH2OError.lastEstimateNotFound();
		}

		// get postest type
		StH2OPostest postest = new StH2OPostest();
		// getPostest receives every sample option, and the type it sets decides which metrics
		// doEstat_confusionmat reads.
		postest.getPostest(train, valid, cv, test, testframe, frame, framelabel);
		
		// check frame label
		rc = postest.checkFrameLabel(framelabel);
		if (rc > 0) {
			return rc;
		}

		if (estmethod.equals("randomforest")) {
			StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;

			// if frame is set, compute metrics on it
			if (frame != null) {
				// Evaluation has to come before the helper, which reads the resulting metric from
				// the same model object.
				rc = drf.evaluate(stcluster, frame);
				if (rc != 0) {
					return rc;
				}
			}
			else if (testframe != null) {
				rc = drf.evaluate(stcluster, testframe);
				if (rc != 0) {
					return rc;
				}
			}

			return doEstat_confusionmat(drf, postest, threshold, metric, 
										labels, browtotals, bcoltotals, berrors, brate);
		}
		else if (estmethod.equals("gbm")) {
			// Same evaluation order as the random forest branch, for GBM.
			StH2OGBMModel gbm = (StH2OGBMModel)current_model;

			if (frame != null) {
				rc = gbm.evaluate(stcluster, frame);
				if (rc != 0) {
					return rc;
				}
			}
			else if (testframe != null) {
				rc = gbm.evaluate(stcluster, testframe);
				if (rc != 0) {
					return rc;
				}
			}

			return doEstat_confusionmat(gbm, postest, threshold, metric, 
										labels, browtotals, bcoltotals, berrors, brate);
		}
		
		return StH2OError.postestimationNotValid("h2omlestat confmatrix");
	}

    /**
     * Stores the top-k hit ratios of a multiclass model in r(hitratio), one row per k, with k in
     * column 1 and the ratio in column 2. The metrics come from the sample given by the postest
     * type, as in the confusion matrix, and any non-multinomial metric is rejected. Example:
     * ratios {0.71, 0.88, 0.95} give rows (1, 0.71), (2, 0.88) and (3, 0.95).
     */
    private static int doEstat_hitratio(StH2OModel stmodel, StH2OPostest postest) {
        StH2OMetric stmm = null;
        if (postest.getType() == StH2OPostest.PostestType.TRAIN) {
            stmm = stmodel.getTrainMetric();
        } else if (postest.getType() == StH2OPostest.PostestType.VALID) {
            stmm = stmodel.getValidMetric();
        } else if (postest.getType() == StH2OPostest.PostestType.CV) {
            stmm = stmodel.getCvMetric();
        } else if (postest.getType() == StH2OPostest.PostestType.TEST) {
            stmm = stmodel.getTestMetric();
            if (postest.getFrame() == null)
                postest.setFrame(stmodel.getTestFrame());
        } else if (postest.getType() == StH2OPostest.PostestType.NOTEST) {
            stmm = stmodel.getNoTestMetric();
        } else {
            stmm = stmodel.getEvaluateMetric();
        }

        if (stmm == null){
            if (postest.getType() == StH2OPostest.PostestType.TRAIN)
                return StH2OError.estatOnlyAvailable("hitratio", "multiclass classification");
            else if (postest.getType() == StH2OPostest.PostestType.VALID)
                return StH2OError.validationNotPerformed("current model");
            else if (postest.getType() == StH2OPostest.PostestType.CV)
                return StH2OError.cvNotPerformed("current model");
            else if (postest.getType() == StH2OPostest.PostestType.TEST)
                return StH2OError.testNotPerformed("current model");
            else
                return StH2OError.evaluationNotPerformed(postest.getFrame(), "current model");
        }

        if (!(stmm instanceof StH2OMultinomialMetric)){
            return StH2OError.estatOnlyAvailable("hitratio", "multiclass classification");
        }

        float[] hr = stmm.getTop_hit();

        // Earlier r() results are cleared before the new matrix is stored.
        SFIToolkit.executeCommand("return clear", false);

        StH2OTwoDimTable hitratio = new StH2OTwoDimTable();
        hitratio.setNrows(hr.length);
        hitratio.setNcols(2);
        String[] colnames = {"Top k", "Hit ratio"};
        hitratio.setColHeaders(colnames, false);
        Double[][] cellvalues = new Double[hr.length][2];
        for (int i = 0; i < hr.length; i++) {
            // k is 1-based, so entry 0 of the hit-ratio array is the top-1 ratio.
            cellvalues[i][0] = (double)(i+1);
            cellvalues[i][1] = (double)hr[i];
        }
        hitratio.setCellValues(cellvalues);

        if (hitratio.storeRetMatrix("hitratio", false, false) > 0) {
            return StH2OError.failedToStorePostestTable("r(hitratio)");
        }

        postest.storePostest();
        return 0;
    }

    /**
     * Entry point for the hit-ratio statistic. It records the sample, checks the label, evaluates
     * on a named frame or test frame, and then hands the model to doEstat_hitratio, as
     * doEstatConfusionMatrix does.
     */
    public static int doEstatHitRatio(StH2OCluster stcluster, boolean train, boolean valid, boolean cv, boolean test, String testframe, String frame, String framelabel) {
        String estcmd = Macro.getGlobal("e(cmd)");
        String estmethod = Macro.getGlobal("e(method)");
        int rc = 0;

        if (estcmd == null || !estcmd.startsWith("h2oml")) {
            return StH2OError.lastEstimateNotFound();
        }

        StH2OPostest postest = new StH2OPostest();
        postest.getPostest(train, valid, cv, test, testframe, frame, framelabel);

        rc = postest.checkFrameLabel(framelabel);
        if (rc > 0)
            return rc;

        if (estmethod.equals("randomforest")) {
            StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;

            if (frame != null) {
                rc = drf.evaluate(stcluster, frame);
                if (rc != 0)
                    return rc;
            }
            else if (testframe != null) {
                rc = drf.evaluate(stcluster, testframe);
                if (rc != 0)
                    return rc;
            }

            return doEstat_hitratio(drf, postest);
        } else if (estmethod.equals("gbm")) {
            StH2OGBMModel gbm = (StH2OGBMModel)current_model;
            if (frame != null) {
                rc = gbm.evaluate(stcluster, frame);
                if (rc != 0)
                    return rc;
            }
            else if (testframe != null) {
                rc = gbm.evaluate(stcluster, testframe);
                if (rc != 0)
                    return rc;
            }

            return doEstat_hitratio(gbm, postest);
        } else {
            return StH2OError.postestimationNotValid("h2omlestat hitratio");
        }
    }

    /**
     * Maps one row label of an H2O multiclass AUC table to a display label and a matrix row name,
     * returned as {label, rowname}. Both start as the raw label, so a label matching no domain
     * entry comes back unchanged. ovr selects one-vs-rest matching; otherwise one-vs-one pairs are
     * matched. Labels without "vs" keep their text as the display label, and the row name is
     * lowercased with spaces turned into underscores: "Macro OvR" gives "macro_ovr".
     */
    private static String[] get_aucsummary_type(String[] domains, String type, boolean ovr) {
        String[] result = new String[]{type, type};
        if (ovr) {
            if (type.contains("vs")) {
                for (int i = 0; i < domains.length; i++) {
                    // The first domain whose name followed by " vs" starts the label is used.
                    if (type.startsWith(domains[i] + " vs")) {
                        result[0] = domains[i] + " vs. rest";
                        // The domain that starts the type string names the row. With domains
                        // {a,b,c}, "b vs Rest" gives {"b vs. rest", "2_vs_rest"}, using 1-based
                        // level numbers.
                        result[1] = i+1 + "_vs_rest";
                        return result;
                    }
                }
            } else {
                result[0] = type;
                result[1] = String.join("_", type.split(" ")).toLowerCase();
            }
        } else {
            if (type.contains("vs")) {
                for (int i = 0; i < domains.length; i++) {
                    for (int j = i + 1; j < domains.length; j++) {
                        // The label follows domain order. With domains {a,b,c}, "Class a vs. c"
                        // gives {"a vs. c", "1_vs_3"}.
                        if ((" " + type).contains(" " + domains[i] + " vs") && type.endsWith(" " + domains[j])) {
                            result[0] = domains[i] + " vs. " + domains[j];
                            result[1] = i+1 + "_vs_" + (j+1);
                            return result;
                        }
                    }
                }
            } else {
                result[0] = type;
                result[1] = String.join("_", type.split(" ")).toLowerCase();
            }
        }
        return result;
    }

    /**
     * Combines the multiclass AUC and AUCPR tables into r(aucmulticlass), one row per table row,
     * with auc in column 1 and aucpr in column 2. The first numOfDomain+2 rows get one-vs-rest
     * labels and the rest one-vs-one labels, both through get_aucsummary_type. Each value is read
     * from column 3. Both tables must have the same row count and, after mapping, the same labels
     * and row names at each position. Matrix rows use compact row names, while the rownames macro
     * holds the display labels and nlevels holds the class count.
     */
    private static int doEstat_aucsummary(StH2OModel stmodel, StH2OPostest postest) {
        StH2OMetric stmm = null;
        if (postest.getType() == StH2OPostest.PostestType.TRAIN) {
            stmm = stmodel.getTrainMetric();
        } else if (postest.getType() == StH2OPostest.PostestType.VALID) {
            stmm = stmodel.getValidMetric();
        } else if (postest.getType() == StH2OPostest.PostestType.CV) {
            stmm = stmodel.getCvMetric();
        } else if (postest.getType() == StH2OPostest.PostestType.TEST) {
            stmm = stmodel.getTestMetric();
            if (postest.getFrame() == null)
                postest.setFrame(stmodel.getTestFrame());
        } else if (postest.getType() == StH2OPostest.PostestType.NOTEST) {
            stmm = stmodel.getNoTestMetric();
        } else {
            stmm = stmodel.getEvaluateMetric();
        }

        if (stmm == null){
            if (postest.getType() == StH2OPostest.PostestType.TRAIN)
                return StH2OError.estatOnlyAvailable("aucmulticlass", "multiclass classification");
            else if (postest.getType() == StH2OPostest.PostestType.VALID)
                return StH2OError.validationNotPerformed("current model");
            else if (postest.getType() == StH2OPostest.PostestType.CV)
                return StH2OError.cvNotPerformed("current model");
            else if (postest.getType() == StH2OPostest.PostestType.TEST)
                return StH2OError.testNotPerformed("current model");
            else
                return StH2OError.evaluationNotPerformed(postest.getFrame(), "current model");
        }

        if (!(stmm instanceof StH2OMultinomialMetric)){
            return StH2OError.estatOnlyAvailable("aucmulticlass", "multiclass classification");
        }
        StH2OTwoDimTable aucsummary = stmm.getAuc_table();
        StH2OTwoDimTable aucprsummary = stmm.getAucpr_table();

        // Get number of domains
        int numOfDomain = stmm.getDomain().length;

        // Both tables have to exist, since their values are merged row by row.
        if (aucsummary == null || aucprsummary == null) {
            return StH2OError.aucSummaryNotPerformed();
        }

        // Values are merged by position, so the row counts must match.
        if (aucsummary.getCellValues().length != aucprsummary.getCellValues().length) {
            SFIToolkit.errorln("AUC and AUCPR table dimensions do not match");
            return 198;
        }

        Object[][] aucdata = aucsummary.getCellValues();
        String[] aucrownames1 = new String[aucdata.length];
        String[] aucrownames2 = new String[aucdata.length];
        Object[][] aucmulticlassCellvalues = new Object[aucdata.length][2];

        // AUC for OvR and OvO are separated by numOfDomain + 2
        for (int i = 0; i < numOfDomain + 2; i++) {
            // Example: with 3 classes, the first 5 rows, indices 0 to 4, get one-vs-rest labels.
            String auctype = aucdata[i][0].toString();
            String[] aucrownames = get_aucsummary_type(stmm.getDomain(), auctype, true);

            aucrownames1[i] = aucrownames[0];
            aucrownames2[i] = aucrownames[1];

            // Parsing through toString accepts the cell whether it holds a number or its text.
            double aucval = Double.parseDouble(aucdata[i][3].toString());
            aucmulticlassCellvalues[i][0] = aucval;
        }

        for (int i = numOfDomain + 2; i < aucdata.length; i++) {
            String auctype = aucdata[i][0].toString();
            String[] aucrownames = get_aucsummary_type(stmm.getDomain(), auctype, false);

            aucrownames1[i] = aucrownames[0];
            aucrownames2[i] = aucrownames[1];

            double aucval = Double.parseDouble(aucdata[i][3].toString());
            aucmulticlassCellvalues[i][0] = aucval;
        }


        Object[][] aucprdata = aucprsummary.getCellValues();
        String[] aucprrownames1 = new String[aucprdata.length];
        String[] aucprrownames2 = new String[aucprdata.length];

        // AUCPR for OvR and OvO are separated by numOfDomain + 2
        for (int i = 0; i < numOfDomain + 2; i++) {
            String aucprtype = aucprdata[i][0].toString();
            String[] aucprrownames = get_aucsummary_type(stmm.getDomain(), aucprtype, true);

            aucprrownames1[i] = aucprrownames[0];
            aucprrownames2[i] = aucprrownames[1];

            double aucprval = Double.parseDouble(aucprdata[i][3].toString());
            aucmulticlassCellvalues[i][1] = aucprval;
        }

        // The bound uses the AUC table's length, which equals the AUCPR table's length by the
        // earlier check.
        for (int i = numOfDomain + 2; i < aucdata.length; i++) {
            String aucprtype = aucprdata[i][0].toString();
            String[] aucprrownames = get_aucsummary_type(stmm.getDomain(), aucprtype, false);
            aucprrownames1[i] = aucprrownames[0];
            aucprrownames2[i] = aucprrownames[1];

            double aucprval = Double.parseDouble(aucprdata[i][3].toString());
            aucmulticlassCellvalues[i][1] = aucprval;
        }

        // Ensure row names in the both table correctly correspond
        for (int i = 0; i < aucrownames1.length; i++) {
            if (!aucrownames1[i].equals(aucprrownames1[i])) {
                SFIToolkit.errorln("AUC and AUCPR table row headers do not match");
                return 198;
            }
            if (!aucrownames2[i].equals(aucprrownames2[i])) {
                SFIToolkit.errorln("AUC and AUCPR table row headers do not match");
                return 198;
            }
        }

        StH2OTwoDimTable aucmulticlassStored = new StH2OTwoDimTable();
        String[] auccolnames = {"auc", "aucpr"};

        aucmulticlassStored.setColHeaders(auccolnames, false);
        // Compact names such as 1_vs_rest label the matrix rows; the display labels go to the
        // rownames macro below.
        aucmulticlassStored.setRowHeaders(aucrownames2);
        aucmulticlassStored.setCellValues(aucmulticlassCellvalues);

        SFIToolkit.executeCommand("return clear", false);

        // Store the combined table in return matrix
        if (aucmulticlassStored.storeRetMatrix("aucmulticlass", false, false) > 0) {
            return StH2OError.failedToStorePostestTable("r(aucmulticlass)");
        }

        Macro.setGlobal("rownames", StH2OUtil.getQuotedList(aucrownames1, 1, " "), 2 ,2);
        // nlevels records the class count that fixed the size of the one-vs-rest block.
        Scalar.setValue("nlevels", numOfDomain, 2, 2);

        postest.storePostest();

        return 0;
    }

    /**
     * Entry point for the multiclass AUC summary, with the same sample, label and evaluation steps
     * as the other estat entry points.
     */
    public static int doEstatAucSummary(StH2OCluster stcluster, boolean train, boolean valid, boolean cv, boolean test, String testframe, String frame, String framelabel) {
        String estcmd = Macro.getGlobal("e(cmd)");
        String estmethod = Macro.getGlobal("e(method)");
        int rc = 0;

        if (estcmd == null || !estcmd.startsWith("h2oml")) {
            return StH2OError.lastEstimateNotFound();
        }

        StH2OPostest postest = new StH2OPostest();
        postest.getPostest(train, valid, cv, test, testframe, frame, framelabel);

        rc = postest.checkFrameLabel(framelabel);   
        if (rc > 0)
            return rc;
        if (estmethod.equals("randomforest")) {
            StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;
            if (frame != null) {
                rc = drf.evaluate(stcluster, frame);
                if (rc > 0)
                    return rc;
            }
            else if (testframe !=null) {
                rc = drf.evaluate(stcluster, testframe);
                if (rc > 0)
                    return rc;
            }
            return doEstat_aucsummary(drf, postest);
        } else if (estmethod.equals("gbm")) {
            StH2OGBMModel gbm = (StH2OGBMModel)current_model;
            if (frame != null) {
                rc = gbm.evaluate(stcluster, frame);
                if (rc > 0)
                    return rc;
            }
            else if (testframe !=null) {
                rc = gbm.evaluate(stcluster, testframe);
                if (rc > 0)
                    return rc;
            }
            return doEstat_aucsummary(gbm, postest);
        } else {
            return StH2OError.postestimationNotValid("h2omlestat aucmulticlass");
        }
    }

    /**
     * Posts the stored estimation metrics for the chosen sample as a postestimation summary,
     * instead of computing new tables. A named frame or test frame is evaluated first. Otherwise
     * the sample is checked: valid needs e(valid_frame), cv needs e(n_cvfolds) or e(cv_varname),
     * and test needs a test frame on the model. That test frame also becomes the postest frame
     * when none is set. The model then writes the summary for the postest type, and the postest is
     * stored.
     */
    public static int doEstatEstmetrics(StH2OCluster stcluster, boolean train, boolean valid, boolean cv, boolean test, String testframe, String frame, String framelabel) {
        String estcmd = Macro.getGlobal("e(cmd)");
        String estmethod = Macro.getGlobal("e(method)");
        int rc = 0;

        if (estcmd == null || !estcmd.startsWith("h2oml")) {
            return StH2OError.lastEstimateNotFound();
        }

        StH2OPostest postest = new StH2OPostest();
        postest.getPostest(train, valid, cv, test, testframe, frame, framelabel);

        rc = postest.checkFrameLabel(framelabel);   
        if (rc > 0)
            return rc;

        if (estmethod.equals("randomforest")) {
            StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;

            if (frame != null) {
                rc = drf.evaluate(stcluster, frame);
                if (rc > 0)
                    return rc;
            }
            else if (testframe !=null) {
                rc = drf.evaluate(stcluster, testframe);
                if (rc > 0)
                    return rc;
            }
            else if (valid) {
                if (Macro.getGlobal("e(valid_frame)") == null)
                    return StH2OError.validationNotPerformed("current model");
            } 
            else if (cv) {
                // Either e(n_cvfolds) or e(cv_varname) being set counts as cross-validation having
                // run.
                if (Scalar.getValue("e(n_cvfolds)") == null && Macro.getGlobal("e(cv_varname)") == null)
                    return StH2OError.cvNotPerformed("current model");
            } 
            else if (test) {
                if (drf.getTestFrame() == null)
                    return StH2OError.testNotPerformed("current model");
                if (postest.getFrame() == null)
                        postest.setFrame(drf.getTestFrame());
            } 

            // The summary follows postest.getType(), so the checks above decide which sample's
            // numbers are shown.
            drf.storeEstimateResultsToPostestSummary(postest.getType());
            postest.storePostest();
        } else if (estmethod.equals("gbm")) {
            StH2OGBMModel gbm = (StH2OGBMModel)current_model;

            if (frame != null) {
                rc = gbm.evaluate(stcluster, frame);
                if (rc > 0)
                    return rc;
            }
            else if (testframe !=null) {
                rc = gbm.evaluate(stcluster, testframe);
                if (rc > 0)
                    return rc;
            }
            else if (valid) {
                 if (Macro.getGlobal("e(valid_frame)") == null)
                    return StH2OError.validationNotPerformed("current model");
            }
            else if (cv) {
                if (Scalar.getValue("e(n_cvfolds)") == null && Macro.getGlobal("e(cv_varname)") == null)
                    return StH2OError.cvNotPerformed("current model");
            }
            else if (test) {
                if (gbm.getTestFrame() == null)
                    return StH2OError.testNotPerformed("current model");
                if (postest.getFrame() == null)
                        postest.setFrame(gbm.getTestFrame());
            } 

            gbm.storeEstimateResultsToPostestSummary(postest.getType());
            postest.storePostest();
        } else {
            return StH2OError.postestimationNotValid("h2omlestat estmetric");
        }

        return 0;
    }

  /**
   * Sets the session-wide postestimation sample in StH2OPostest's static fields and reports it
   * through the postest_type, postest_label and postest_frame results. The names _default, _train,
   * _valid and _cv select a sample of the current estimate. Any other name is an H2O frame: a new
   * model object fetched by e(model_id) is run through test on it, with postesttest choosing the
   * TEST or NOTEST type, and that object replaces current_model and the matching stored estimate.
   * Example: _default on an estimate with validation frame "v" and no cross-validation gives type
   * VALID and frame "v".
   */
  public static int doPostestFrame(StH2OCluster stcluster, String postestframe,
                                   boolean postesttest, String postestlabel) {
    String estcmd = Macro.getGlobal("e(cmd)");
    String estmethod = Macro.getGlobal("e(method)");
    String modelid = Macro.getGlobal("e(model_id)");
    String gridid = Macro.getGlobal("e(grid_id)");
    String restoreName = Macro.getGlobal("e(restore)");

    int rc = 0;
    String postestframeOut = null;
    int postesttypeOut = -1;

    if(estcmd == null || !estcmd.startsWith("h2oml"))
      return StH2OError.lastEstimateNotFound();

    // Frame and label are cleared first. An early error return leaves them null, while
    // current_type keeps its previous value.
    StH2OPostest.current_frame = null;
    StH2OPostest.current_framelabel = null;

    if(postestframe.equals("_default")) {
      StH2OPostest.current_type = StH2OPostest.PostestType.DEFAULT;

      // Cross-validation, when present, is the default sample and has no frame. Otherwise the
      // validation frame is preferred over the training frame.
      if(Scalar.getValue("e(n_cvfolds)") == null && Macro.getGlobal("e(cv_varname)") == null) {
        if(Macro.getGlobal("e(valid_frame)") != null) {
          postesttypeOut = StH2OPostest.PostestType.VALID.value;
          postestframeOut = Macro.getGlobal("e(valid_frame)");
        }
        else {
          postesttypeOut = StH2OPostest.PostestType.TRAIN.value;
          postestframeOut = Macro.getGlobal("e(train_frame)");
        }
      }
      else
        postesttypeOut = StH2OPostest.PostestType.CV.value;
    }
    else if(postestframe.equals("_train")) {
      StH2OPostest.current_type = StH2OPostest.PostestType.TRAIN;

      postesttypeOut = StH2OPostest.PostestType.TRAIN.value;
      postestframeOut = Macro.getGlobal("e(train_frame)");
    }
    else if(postestframe.equals("_valid")) {
      // _valid and _cv are rejected when the estimate lacks that sample, before current_type
      // changes.
      if(Macro.getGlobal("e(valid_frame)") == null)
        return StH2OError.validationNotPerformed("current model");
      StH2OPostest.current_type = StH2OPostest.PostestType.VALID;

      postesttypeOut = StH2OPostest.PostestType.VALID.value;
      postestframeOut = Macro.getGlobal("e(valid_frame)");
    }
    else if(postestframe.equals("_cv")) {
      if(Scalar.getValue("e(n_cvfolds)") == null && Macro.getGlobal("e(cv_varname)") == null)
        return StH2OError.cvNotPerformed("current model");
      StH2OPostest.current_type = StH2OPostest.PostestType.CV;

      postesttypeOut = StH2OPostest.PostestType.CV.value;
    }
    else {
      // The grid object is carried to the new model only when the estimate had a grid.
      StH2OGrid stgrid = null;
      if(gridid != null) {
        stgrid = current_model.getGrid();
      }

      if(!StH2OFrameDriver.h2oframes.containsKey(postestframe))
        return StH2OError.frameNotFound(postestframe);

      if(estmethod.equals("randomforest")) {
        // A new model object is fetched instead of changing current_model in place; the
        // stored-estimate entry and current_model are then pointed at it.
        StH2ORandomForestModel stdrf = new StH2ORandomForestModel();
        stdrf.set_Parms((StH2ORandomForestParameters)current_model.get_Parms());
        stdrf.setAlgoName("drf");
        stdrf.setModelId(modelid);
        stdrf.setGrid(stgrid);
        stdrf.getModel(stcluster, false);

        if(postesttest) {
          // With postesttest, false is passed as the last argument and the type becomes TEST; the
          // else branch passes true and sets NOTEST.
          rc = stdrf.test(stcluster, postestframe, false);
          if(rc > 0)
            return rc;

          // With a restore name, the stored entry is replaced only if that name exists. Otherwise
          // getStoredModel looks up a stored name for this model ID, and a null result leaves the
          // stored estimates unchanged.
          if(restoreName != null) {
            if(StH2OEstimatesDriver.models.containsKey(restoreName))
              StH2OEstimatesDriver.models.put(restoreName, stdrf);
          }
          else {
            String storedModel = StH2OEstimatesDriver.getStoredModel(modelid);
            if(storedModel != null)
              StH2OEstimatesDriver.models.put(storedModel, stdrf);
          }
          current_model = stdrf;
          StH2OPostest.current_type = StH2OPostest.PostestType.TEST;

          postesttypeOut = StH2OPostest.PostestType.TEST.value;
        }
        else {
          rc = stdrf.test(stcluster, postestframe, true);
          if(rc > 0)
            return rc;

          if(restoreName != null) {
            if(StH2OEstimatesDriver.models.containsKey(restoreName))
              StH2OEstimatesDriver.models.put(restoreName, stdrf);
          }
          else {
            String storedModel = StH2OEstimatesDriver.getStoredModel(modelid);
            if(storedModel != null)
              StH2OEstimatesDriver.models.put(storedModel, stdrf);
          }
          current_model = stdrf;
          StH2OPostest.current_type = StH2OPostest.PostestType.NOTEST;

          postesttypeOut = StH2OPostest.PostestType.NOTEST.value;
        }
        // Later commands such as doPredict use this frame when they are given none.
        StH2OPostest.current_frame = postestframe;

        postestframeOut = postestframe;

      }
      else if(estmethod.equals("gbm")) {
        // Same steps as the random forest branch, with GBM types.
        StH2OGBMModel stgbm = new StH2OGBMModel();
        stgbm.set_Parms((StH2OGBMParameters)current_model.get_Parms());
        stgbm.setAlgoName("gbm");
        stgbm.setModelId(modelid);
        stgbm.setGrid(stgrid);
        stgbm.getModel(stcluster, false);

        if(postesttest) {
          rc = stgbm.test(stcluster, postestframe, false);
          if(rc > 0)
            return rc;

          if(restoreName != null) {
            if(StH2OEstimatesDriver.models.containsKey(restoreName))
              StH2OEstimatesDriver.models.put(restoreName, stgbm);
          }
          else {
            String storedModel = StH2OEstimatesDriver.getStoredModel(modelid);
            if(storedModel != null)
              StH2OEstimatesDriver.models.put(storedModel, stgbm);
          }
          current_model = stgbm;
          StH2OPostest.current_type = StH2OPostest.PostestType.TEST;

          postesttypeOut = StH2OPostest.PostestType.TEST.value;
        }
        else {
          rc = stgbm.test(stcluster, postestframe, true);
          if(rc > 0)
            return rc;

          if(restoreName != null) {
            if(StH2OEstimatesDriver.models.containsKey(restoreName))
              StH2OEstimatesDriver.models.put(restoreName, stgbm);
          }
          else {
            String storedModel = StH2OEstimatesDriver.getStoredModel(modelid);
            if(storedModel != null)
              StH2OEstimatesDriver.models.put(storedModel, stgbm);
          }
          current_model = stgbm;
          StH2OPostest.current_type = StH2OPostest.PostestType.NOTEST;

          postesttypeOut = StH2OPostest.PostestType.NOTEST.value;
        }

        StH2OPostest.current_frame = postestframe;

        postestframeOut = postestframe;
      }
      else
        return StH2OError.lastEstimateNotFound();
    }

    // The label is recorded for each sample choice, including the special names.
    StH2OPostest.current_framelabel = postestlabel;

    // Earlier results are cleared first. postest_frame is left unset for a cross-validation
    // sample, which has no frame.
    SFIToolkit.executeCommand("return clear", false);
    Scalar.setValue("postest_type", postesttypeOut, 2, 2);

    if(postestlabel != null)
      Macro.setGlobal("postest_label", postestlabel, 2);
    if(postestframeOut != null)
      Macro.setGlobal("postest_frame", postestframeOut, 2);

    return 0;
  }

  /**
   * Reports the current postestimation sample through StH2OPostest.queryPostest and returns 0.
   */
  public static int doPostestFrameQuery() {
    StH2OPostest.queryPostest();
    return 0;
  }

  /**
   * Stores the model's cross-validation summary, reshaped for the model category, as r(cvsummary),
   * with its row and column headers as quoted lists. A null table means the estimate was not
   * cross-validated.
   */
  private static int doEstat_cvsummary(StH2OTwoDimTable cvsummary, StH2OModelGlobal.ModelCategory modelCat) {
    if(cvsummary == null)
      return StH2OError.cvNotPerformed("current model");

    StH2OTwoDimTable newTable = cvsummary.getCustomizeCVSummary(modelCat);
    SFIToolkit.executeCommand("return clear", false);
    if(newTable.storeRetMatrix("cvsummary", false, true) > 0)
      return StH2OError.failedToStorePostestTable("r(cvsummary)");

    Macro.setGlobal("rownames", StH2OUtil.getQuotedList(newTable.getRowHeaders(), 1, " "), 2, 2);
    Macro.setGlobal("colnames", StH2OUtil.getQuotedList(newTable.getColHeaders(), 1, " "), 2, 2);

    return 0;
  }
  /**
   * Entry point that casts current_model by e(method) and passes its summary table and category to
   * doEstat_cvsummary.
   */
  public static int doEstatCVSummary(StH2OCluster stcluster) {
    String estcmd = Macro.getGlobal("e(cmd)");
    String estmethod = Macro.getGlobal("e(method)");

    if(estcmd == null || !estcmd.startsWith("h2oml"))
      return StH2OError.lastEstimateNotFound();

    if(estmethod.equals("randomforest")) {
      StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;
      return doEstat_cvsummary(drf.getCvsummary(), drf.getModelCategory());
    }
    else if(estmethod.equals("gbm")) {
      StH2OGBMModel gbm = (StH2OGBMModel)current_model;
      return doEstat_cvsummary(gbm.getCvsummary(), gbm.getModelCategory());
    }
    else
      return StH2OError.postestimationNotValid("h2omlestat cvsummary");
  }

  // Index of the threshold closest to the requested one
  private static int getMetricIndex(double[] ths, double threshold) {
    // Ties keep the earlier index, because only a strictly smaller distance moves idx. Example:
    // ths {0.9, 0.6, 0.3} with threshold 0.5 gives distances 0.4, 0.1 and 0.2, so index 1;
    // threshold 0.45 gives 0.45, 0.15 and 0.15, still index 1. ths must hold at least one value.
    int nths = ths.length;
    int idx = 0;
    double diff = Math.abs(ths[0] - threshold);

    for(int i = 1; i < nths; i++) {
      if(Math.abs(ths[i] - threshold) < diff) {
        diff = Math.abs(ths[i] - threshold);
        idx = i;
      }
    }

    return idx;
  }

  /**
   * Builds a threshold-metrics table for a binary model, computing 18 values per threshold row.
   * ball gives one row per threshold with every metric. thresholds gives one column per requested
   * threshold, snapped to the nearest available one. Otherwise there is one row per metric,
   * holding its best value, that value's threshold and, with bindex, its 1-based row. Best means
   * highest, except lowest for fns, fps, fnr and fpr. The table goes to r(threshmetric); the
   * sample and its errors are chosen as for the confusion matrix.
   */
  private static int doEstat_threshmetric(StH2OModel stmodel, StH2OPostest postest,
                                       double[] thresholds, boolean ball, boolean bindex) {
    StH2OMetric stmm = null;

    if(postest.getType() == StH2OPostest.PostestType.TRAIN)
      stmm = stmodel.getTrainMetric();
    else if(postest.getType() == StH2OPostest.PostestType.VALID)
      stmm = stmodel.getValidMetric();
    else if(postest.getType() == StH2OPostest.PostestType.CV)
      stmm = stmodel.getCvMetric();
    else if(postest.getType() == StH2OPostest.PostestType.TEST) {
      stmm = stmodel.getTestMetric();
      if(postest.getFrame() == null)
        postest.setFrame(stmodel.getTestFrame());
    }
    else if(postest.getType() == StH2OPostest.PostestType.NOTEST)
      stmm = stmodel.getNoTestMetric();
    else
      stmm = stmodel.getEvaluateMetric();

    if(stmm == null) {
      if(postest.getType() == StH2OPostest.PostestType.TRAIN)
        return StH2OError.estatOnlyAvailable("threshmetric", "binary classification");
      else if(postest.getType() == StH2OPostest.PostestType.VALID)
        return StH2OError.validationNotPerformed("current model");
      else if(postest.getType() == StH2OPostest.PostestType.CV)
        return StH2OError.cvNotPerformed("current model");
      else if(postest.getType() == StH2OPostest.PostestType.TEST)
        return StH2OError.testNotPerformed("current model");
      else
        return StH2OError.evaluationNotPerformed(postest.getFrame(), "current model");
    }
    if(!(stmm instanceof StH2OBinomialMetric))
      return StH2OError.estatOnlyAvailable("threshmetric", "binary classification");
    StH2OTwoDimTable sttdt = ((StH2OBinomialMetric)stmm).getThreshmetric();
    // A binary metric without a threshold table cannot produce this statistic.
    if(sttdt == null)
      return StH2OError.failedToRetrieveFromH2O("metrics");
    Object[][] cellv = sttdt.getCellValues();
    double[] ths = new double[cellv.length];

    for(int i = 0; i < cellv.length; i++)
      ths[i] = (Double)cellv[i][0];

    int nrow = ths.length;

    double[] f1 = new double[nrow];
    double[] f2 = new double[nrow];
    double[] f0point5 = new double[nrow];
    double[] accuracy = new double[nrow];
    double[] precision = new double[nrow];
    double[] recall = new double[nrow];
    double[] specificity = new double[nrow];
    double[] min_per_class_accuracy = new double[nrow];
    double[] mean_per_class_accuracy = new double[nrow];
    double[] tns = new double[nrow];
    double[] fns = new double[nrow];
    double[] tps = new double[nrow];
    double[] fps = new double[nrow];
    double[] tnr = new double[nrow];
    double[] fnr = new double[nrow];
    double[] tpr = new double[nrow];
    double[] fpr = new double[nrow];
    double[] mcc = new double[nrow];
    double[] values = null;

    // Maxima start at -1, and minima start at the largest count or rate, so the first real value
    // replaces them. A row wins only by strictly beating the current best, so ties keep the
    // earliest row. If nothing beats the start value, as when every mcc is exactly -1, the index
    // stays 0.
    double max_f1 = -1.0;
    int max_f1_idx = 0;
    double max_f2 = -1.0;
    int max_f2_idx = 0;
    double max_f0point5 = -1.0;
    int max_f0point5_idx = 0;
    double max_accuracy = -1.0;
    int max_accuracy_idx = 0;
    double max_precision = -1.0;
    int max_precision_idx = 0;
    double max_recall = -1.0;
    int max_recall_idx = 0;
    double max_specificity = -1.0;
    int max_specificity_idx = 0;
    double max_min_per_class_accuracy = -1.0;
    int max_min_per_class_accuracy_idx = 0;
    double max_mean_per_class_accuracy = -1.0;
    int max_mean_per_class_accuracy_idx = 0;
    double max_tns = -1.0;
    int max_tns_idx = 0;
    double min_fns = Double.MAX_VALUE;
    int min_fns_idx = 0;
    double max_tps = -1.0;
    int max_tps_idx = 0;
    double min_fps = Double.MAX_VALUE;
    int min_fps_idx = 0;
    double max_tnr = -1.0;
    int max_tnr_idx = 0;
    double min_fnr = 1.0;
    int min_fnr_idx = 0;
    double max_tpr = -1.0;
    int max_tpr_idx = 0;
    double min_fpr = 1.0;
    int min_fpr_idx = 0;
    double max_mcc = -1.0;
    int max_mcc_idx = 0;

    for(int i = 0; i < nrow; i++) {
      tns[i] = (Double)cellv[i][1];
      fns[i] = (Double)cellv[i][2];
      fps[i] = (Double)cellv[i][3];
      tps[i] = (Double)cellv[i][4];

      values = calculateMetrics(tns[i], fns[i], fps[i], tps[i]);
      f1[i] = values[0];
      f2[i] = values[1];
      f0point5[i] = values[2];
      accuracy[i] = values[3];
      precision[i] = values[4];
      recall[i] = values[5];
      specificity[i] = values[6];
      min_per_class_accuracy[i] = values[7];
      mean_per_class_accuracy[i] = values[8];
      tnr[i] = values[9];
      fnr[i] = values[10];
      fpr[i] = values[11];
      tpr[i] = values[12];
      mcc[i] = values[13];

      // Bests are tracked only for the summary mode, which is the only mode that reports them.
      if(thresholds == null && !ball) {
        // Missing F-scores are skipped so that a missing code is not chosen as a maximum.
        if(max_f1 < f1[i] && !Missing.isMissing(f1[i])) {
          max_f1 = f1[i];
          max_f1_idx = i;
        }
        if(max_f2 < f2[i] && !Missing.isMissing(f2[i])) {
          max_f2 = f2[i];
          max_f2_idx = i;
        }
        if(max_f0point5 < f0point5[i] && !Missing.isMissing(f0point5[i])) {
          max_f0point5 = f0point5[i];
          max_f0point5_idx = i;
        }
        if(max_accuracy < accuracy[i]) {
          max_accuracy = accuracy[i];
          max_accuracy_idx = i;
        }
        if(max_precision < precision[i]) {
          max_precision = precision[i];
          max_precision_idx = i;
        }
        if(max_recall < recall[i]) {
          max_recall = recall[i];
          max_recall_idx = i;
        }
        if(max_specificity < specificity[i]) {
          max_specificity = specificity[i];
          max_specificity_idx = i;
        }
        if(max_min_per_class_accuracy < min_per_class_accuracy[i]) {
          max_min_per_class_accuracy = min_per_class_accuracy[i];
          max_min_per_class_accuracy_idx = i;
        }
        if(max_mean_per_class_accuracy < mean_per_class_accuracy[i]) {
          max_mean_per_class_accuracy = mean_per_class_accuracy[i];
          max_mean_per_class_accuracy_idx = i;
        }
        if(max_tns < tns[i]) {
          max_tns = tns[i];
          max_tns_idx = i;
        }
        if(min_fns > fns[i]) {
          min_fns = fns[i];
          min_fns_idx = i;
        }
        if(max_tps < tps[i]) {
          max_tps = tps[i];
          max_tps_idx = i;
        }
        if(min_fps > fps[i]) {
          min_fps = fps[i];
          min_fps_idx = i;
        }
        if(max_tnr < tnr[i]) {
          max_tnr = tnr[i];
          max_tnr_idx = i;
        }
        if(min_fnr > fnr[i]) {
          min_fnr = fnr[i];
          min_fnr_idx = i;
        }
        if(max_tpr < tpr[i]) {
          max_tpr = tpr[i];
          max_tpr_idx = i;
        }
        if(min_fpr > fpr[i]) {
          min_fpr = fpr[i];
          min_fpr_idx = i;
        }
        if( max_mcc < mcc[i]) {
          max_mcc = mcc[i];
          max_mcc_idx = i;
        }
      }
    }

    // Row or column k of the output pairs metrics[k] with vmetrics[k], so BIN_METRICS must list
    // names in the order of vmetrics, and the loops index vmetrics up to metrics.length. The
    // counts here run tns, fns, tps, fps, unlike the tn, fn, fp, tp order of calculateMetrics.
    String[] metrics = StH2OModelGlobal.BIN_METRICS;
    double[][] vmetrics = new double[][] {f1, f2, f0point5, accuracy,
                                          precision, recall,
                                          specificity, min_per_class_accuracy,
                                          mean_per_class_accuracy, tns,
                                          fns, tps, fps, tnr, fnr, tpr,
                                          fpr, mcc};

    StH2OTwoDimTable metric = new StH2OTwoDimTable();

    if(ball) {
      String[] colheader = null;
      int k;
      // Example with bindex: the columns are Index, Threshold and the metric names, and row j
      // holds index j+1, threshold ths[j] and that row's metrics.
      if(bindex) {
        colheader = new String[2+metrics.length];
        System.arraycopy(new String[]{"Index", "Threshold"}, 0, colheader, 0, 2);
        System.arraycopy(metrics, 0, colheader, 2, metrics.length);
      }
      else {
        colheader = new String[1+metrics.length];
        System.arraycopy(new String[]{"Threshold"}, 0, colheader, 0, 1);
        System.arraycopy(metrics, 0, colheader, 1, metrics.length);
      }

      metric.setNrows(vmetrics[0].length);
      metric.setNcols(colheader.length);
      metric.setColHeaders(colheader, false);
      Double[][] cellvalues = new Double[vmetrics[0].length][colheader.length];

      int j;
      for(j = 0; j < vmetrics[0].length; j++) {

        if(bindex) {
          cellvalues[j][0] = (double)(j+1);
          cellvalues[j][1] = ths[j];
          for(k = 0; k < metrics.length; k++)
            cellvalues[j][k+2] = vmetrics[k][j];
        }
        else {
          cellvalues[j][0] = ths[j];
          for(k = 0; k < metrics.length; k++)
            cellvalues[j][k+1] = vmetrics[k][j];
        }
      }

      metric.setCellValues(cellvalues);
      SFIToolkit.executeCommand("return clear", false);
      if(metric.storeRetMatrix("threshmetric", false, true) > 0)
        return StH2OError.failedToStorePostestTable("r(threshmetric)");

      Macro.setGlobal("colnames", StH2OUtil.getQuotedList(colheader, 1, " "), 2, 2);
    }
    else if(thresholds != null) {
      // Requests are snapped to the nearest table threshold, and the column headers show the
      // snapped values. Example: table thresholds {0.9, 0.6, 0.3} with requests {0.5, 0.25} give
      // indices {1, 2} and columns "0.6" and "0.3". Two requests that snap to the same row give
      // two identical columns.
      int nindex = thresholds.length;
      int[] indices = new int[nindex];
      double[] thresholds_true = new double[nindex];

      metric.setNcols(nindex);

      for(int i = 0; i < nindex; i++) {
        indices[i] = getMetricIndex(ths, thresholds[i]);
        thresholds_true[i] = ths[indices[i]];
      }

      String[] colnames = new String[nindex];
      for(int i = 0; i < nindex; i++)
        colnames[i] = String.valueOf(thresholds_true[i]);
      metric.setColHeaders(colnames, false);

      int nmetric = metrics.length;
      metric.setNrows(nmetric);

      String[] rownames = new String[nmetric];
      for(int i = 0; i < metrics.length; i++)
        rownames[i] = metrics[i];
      metric.setRowHeaders(rownames);

      Double[][] cellvalues = new Double[nmetric][nindex];
      for(int j = 0; j < nindex; j++)
        for(int k = 0; k < metrics.length; k++)
          cellvalues[k][j] = vmetrics[k][indices[j]];

      metric.setCellValues(cellvalues);

      SFIToolkit.executeCommand("return clear", false);
      if(metric.storeRetMatrix("threshmetric", false, true) > 0)
        return StH2OError.failedToStorePostestTable("r(threshmetric)");

      // thresholds_a holds the snapped values and thresholds holds the requests. indices holds
      // 0-based table positions, unlike the 1-based Index column of the other modes.
      Macro.setGlobal("thresholds_a", StH2OUtil.joinArray(thresholds_true), 2);
      if(bindex)
        Macro.setGlobal("indices", StH2OUtil.joinArray(indices), 2, 2);
      Macro.setGlobal("thresholds", StH2OUtil.joinArray(thresholds), 2);

      Macro.setGlobal("rownames", StH2OUtil.getQuotedList(rownames, 1, " "), 2, 2);
    }
    else {
      // Positions follow vmetrics, so max_idx[k] is the best row for metric k.
      int[] max_idx = new int[]{max_f1_idx, max_f2_idx, max_f0point5_idx,
                                max_accuracy_idx, max_precision_idx, max_recall_idx,
                                max_specificity_idx, max_min_per_class_accuracy_idx,
                                max_mean_per_class_accuracy_idx, max_tns_idx,
                                min_fns_idx, max_tps_idx, min_fps_idx,
                                max_tnr_idx, min_fnr_idx, max_tpr_idx,
                                min_fpr_idx, max_mcc_idx};

      metric.setNrows(metrics.length);
      String[] colnames = null;
      if(bindex)
        colnames = new String[]{"Max/Min", "Threshold", "Index"};
      else
        colnames = new String[]{"Max/Min", "Threshold"};
      metric.setNcols(colnames.length);

      metric.setColHeaders(colnames, false);

      String[] rownames = metrics;
      metric.setRowHeaders(rownames);
      Double[][] cellvalues = new Double[metrics.length][colnames.length];
      for(int i = 0; i < metrics.length; i++) {
        // Example: if F1 peaks at table row 4 with threshold 0.37, the f1 row holds the value,
        // 0.37 and, with bindex, 5.
        cellvalues[i][0] = vmetrics[i][max_idx[i]];
        cellvalues[i][1] = ths[max_idx[i]];
        if(bindex)
          cellvalues[i][2] = (double)(max_idx[i]+1);
      }

      metric.setCellValues(cellvalues);
      SFIToolkit.executeCommand("return clear", false);
      if(metric.storeRetMatrix("threshmetric", false, true) > 0)
        return StH2OError.failedToStorePostestTable("r(threshmetric)");

      Macro.setGlobal("rownames", StH2OUtil.getQuotedList(rownames, 1, " "), 2, 2);
      Macro.setGlobal("colnames", StH2OUtil.getQuotedList(colnames, 1, " "), 2, 2);
    }

    postest.storePostest();

    return 0;
  }

    /**
     * Computes threshold metrics for the current random forest or GBM model.
     *
     * @param stcluster  Current H2O cluster object.
     * @param train  Use training data.
     * @param valid  Use validation data.
     * @param cv  Use cross-validation holdout predictions data.
     * @param test  Use test data.
     * @param testframe  Test frame.
     * @param frame  Frame for computing metrics.
     * @param framelabel  Frame label for computing metrics.
     * @param thresholds  Thresholds to display.
     * @param ball  Display all metrics for all thresholds or the maximum metrics only.
     * @param bindex  Display the index column.
     * @return int Return code (0 means OK).
     */
    public static int doEstatThreshMetric(StH2OCluster stcluster, boolean train, boolean valid, boolean cv, boolean test, String testframe, String frame, String framelabel, double[] thresholds, boolean ball, boolean bindex)
    {
        String estcmd = Macro.getGlobal("e(cmd)");
        String estmethod = Macro.getGlobal("e(method)");
        
        int rc = 0;
        
        if (estcmd == null || !estcmd.startsWith("h2oml")) {
            return StH2OError.lastEstimateNotFound();
        }

        StH2OPostest postest = new StH2OPostest();
        postest.getPostest(train, valid, cv, test, testframe, frame, framelabel);
        rc = postest.checkFrameLabel(framelabel);
        if (rc > 0) {
            return rc;
        }
        
        if (estmethod.equals("randomforest")) {
            StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;
            // Evaluation on a named frame or test frame has to finish before doEstat_threshmetric
            // reads the metrics, as in the other estat entry points.
            if (frame != null) {
                rc = drf.evaluate(stcluster, frame);
                if (rc != 0) return rc;
            } else if (testframe != null) {
                rc = drf.evaluate(stcluster, testframe);
                if (rc != 0) return rc;
            }
            return doEstat_threshmetric(drf, postest, thresholds, ball, bindex);
        } else if (estmethod.equals("gbm")) {
            StH2OGBMModel gbm = (StH2OGBMModel)current_model;
            if (frame != null) {
                rc = gbm.evaluate(stcluster, frame);
                if (rc != 0) return rc;
            } else if (testframe != null) {
                rc = gbm.evaluate(stcluster, testframe);
                if (rc != 0) return rc;
            }
            return doEstat_threshmetric(gbm, postest, thresholds, ball, bindex);
        } else {
            return StH2OError.postestimationNotValid("h2omlestat threshmetric");
        }
    }

    /**
     * Shows the grid-search summary table, sorted by a metric. An estimate without e(grid_id) is
     * rejected. With no metric given, e(tune_metric) is used, falling back to logloss for
     * classifiers and deviance otherwise. A given metric is checked against the model category and
     * rejected with 198. top passes unchanged to StH2OGrid.getCustomizeGridSummaryTable, whose
     * code is returned.
     */
    private static int doEstat_gridsummary(StH2OCluster stcluster, StH2OModel stmodel, String metric, int top)
    {
        String gridId = Macro.getGlobal("e(grid_id)");
        if (gridId == null) return StH2OError.hyperparameterTuningNotPerformed();
        
        if (metric == null) {
            metric = Macro.getGlobal("e(tune_metric)");
            if (metric == null) {
                if (stmodel.isClassifier()) metric = "logloss";
                else metric = "deviance";
            }
        } else {
            if (StH2OModelGlobal.checkGridMetric(stmodel.getModelCategory(), metric) > 0) return 198;
        }

        return StH2OGrid.getCustomizeGridSummaryTable(stcluster, gridId, metric, top);
    }

    /**
     * Displays a summary table for a grid search.
     *
     * @param stcluster  Current H2O cluster object.
     * @param metric  Metric for model sorting.
     * @param top  Display top N models.
     * @return int Return code (0 means OK).
     */
    public static int doEstatGridSummary(StH2OCluster stcluster, String metric, int top)
    {
        String estcmd = Macro.getGlobal("e(cmd)");
        String estmethod = Macro.getGlobal("e(method)");

        if (estcmd == null || !estcmd.startsWith("h2oml")) {
            return StH2OError.lastEstimateNotFound();
        }
        
        // Both branches use the cast model only for its category and classifier flag.
        if (estmethod.equals("randomforest")) {
            StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;
            return doEstat_gridsummary(stcluster, drf, metric, top);
        } else if (estmethod.equals("gbm")) {
            StH2OGBMModel gbm = (StH2OGBMModel)current_model;
            return doEstat_gridsummary(stcluster, gbm, metric, top);
        } else {
            return StH2OError.postestimationNotValid("h2omlestat gridsummary");
        }
    }

    /**
     * Select a model from a previous H2O grid search.
     *
     * @param stcluster  Current H2O cluster object.
     * @param id  A model ID specified in the grid summary table.
     * @param post  Post model estimation results.
     * @return int Return code (0 means OK).
     */
    public static int doSelect(StH2OCluster stcluster, String id, boolean post)
    {
        String estcmd = Macro.getGlobal("e(cmd)");
        String estmethod = Macro.getGlobal("e(method)");
        String gridModels = StH2OGrid.current_grid_models;

        if (estcmd == null || !estcmd.startsWith("h2oml")) return StH2OError.lastEstimateNotFound();

        if (gridModels == null) return StH2OError.gridSummaryNotPerformed(post);

        // current_grid_models is a space-separated list of model IDs, and the IDs given by the
        // user are 1-based positions in it. Example: "m1 m2 m3" with id "2" selects m2, while 0 or
        // 4 gives "invalid ID specified".
        String[] models = gridModels.split(" ");

        String[] ids = id.split(" ");
        for (int i = 0; i < ids.length; i++) {
            // Integer.parseInt throws NumberFormatException for text that is not an integer.
            int idval = Integer.parseInt(ids[i]);
            if (idval < 1 || idval > models.length) {
                SFIToolkit.errorln("invalid ID specified");
                return 198;
            }
        }
        
        if (estmethod.equals("randomforest")) {
            // Posting uses only the first ID. A new model object takes the current parameters and
            // grid and is loaded under the selected model ID, so a stored estimate that shares the
            // current model object keeps its model.
            if (post) {
                StH2ORandomForestModel stdrf = new StH2ORandomForestModel();
                stdrf.set_Parms((StH2ORandomForestParameters)current_model.get_Parms());
                stdrf.setGrid(current_model.getGrid());
                stdrf.setModelId(models[Integer.parseInt(ids[0]) - 1]);
                stdrf.setAlgoName("drf");
                stdrf.getModel(stcluster, false);
                stdrf.storeEstimateResults(null);
                current_model = stdrf;
            } else {
 
                // Without post, each selected ID becomes its own model object, fetched with true
                // as getModel's flag and without a grid. The set is passed to storeEstimatesTable
                // under the joined IDs, and current_model is left as it was.
                StH2OModel[] selmodels = new StH2OModel[ids.length];
                for (int i = 0; i < ids.length; i++) { 
                    StH2ORandomForestModel stdrf = new StH2ORandomForestModel();
                    stdrf.set_Parms((StH2ORandomForestParameters)current_model.get_Parms());
                    stdrf.setModelId(models[Integer.parseInt(ids[i]) - 1]);
                    stdrf.setAlgoName("drf");
                    stdrf.getModel(stcluster, true);
                    selmodels[i] = stdrf;
                }
                if (StH2OEstimatesDriver.storeEstimatesTable(selmodels, StH2OUtil.joinArray(ids), true, true, 
                        false, false, false, false, false, null, false, null, null) > 0) return 198;
            }
        } else if (estmethod.equals("gbm")) {
            if (post) {
                StH2OGBMModel stgbm = new StH2OGBMModel();
                stgbm.set_Parms((StH2OGBMParameters)current_model.get_Parms());
                stgbm.setGrid(current_model.getGrid());
                stgbm.setModelId(models[Integer.parseInt(ids[0]) - 1]);
                stgbm.setAlgoName("gbm");
                stgbm.getModel(stcluster, false);
                stgbm.storeEstimateResults(null);
                current_model = stgbm;
            } else {
 
                // Same non-posting path as the random forest branch, with GBM model objects.
                StH2OModel[] selmodels = new StH2OModel[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    StH2OGBMModel stgbm = new StH2OGBMModel();
                    stgbm.set_Parms((StH2OGBMParameters)current_model.get_Parms());
                    stgbm.setModelId(models[Integer.parseInt(ids[i]) - 1]);
                    stgbm.setAlgoName("gbm");
                    stgbm.getModel(stcluster, true);
                    selmodels[i] = stgbm;
                }
                if (StH2OEstimatesDriver.storeEstimatesTable(selmodels, StH2OUtil.joinArray(ids), true, true, 
                        false, false, false, false,
                        false, null, false, null, null) > 0) return 198;
            }
        } else {
            return StH2OError.postestimationNotValid("h2omlselect");
        }

        return 0;
    }

    /**
     * Writes a variable-importance table into a new temporary frame. The frame name, the
     * variable-name column, the row count to show and the headers are returned in local macros. n
     * is clamped: a negative value, or one above the table length, means every row. For example, n
     * = 20 with 12 rows gives 12.
     */
    private static int doPlot_varimp(StH2OTwoDimTable varimp, int n)
    {
        int total = varimp.getCellValues().length;
        if (n < 0 || n > total) {
            n = total;
        }

        for (int i = 0; i < varimp.getColHeaders().length; i++) {
            // A header equal to "percentage" in any case is renamed before the table is saved, so
            // the saved frame and the colnames macro both carry the new name.
            if (varimp.getColHeaders()[i].toLowerCase().equals("percentage"))
                varimp.getColHeaders()[i] = "Proportion importance";
        }

        String frname = SFIToolkit.getTempName()+"_varimp";
        Frame df = null;
        try {
            // A FrameException from create ends the call with the frame-creation error code.
            df = com.fendanex.sfi.Frame.create(frname);
        } catch (com.fendanex.sfi.FrameException e) {
            return StH2OError.failedToCreateStataFrame();
        }
        varimp.saveTableToStataFrame(df, "Variable");

        Macro.setLocal("_varimp_frame", frname);
        Macro.setLocal("_varimp_xvar", "variable");
        Macro.setLocal("_varimp_n", String.valueOf(n));
        Macro.setLocal("_varimp_colnames", StH2OUtil.getQuotedList(varimp.getColHeaders(), 1, " "));
        Macro.setLocal("_varimp_rownames", StH2OUtil.getQuotedList(varimp.getRowHeaders(), 1, " "));

        return 0;
    }

    /**
     * Create a plot of variable importance.
     *
     * @param stcluster  Current H2O cluster object.
     * @param n  Display top N features with the highest importance.
     * @return int Return code (0 means OK).
     */
    public static int doPlotVarImp(StH2OCluster stcluster, int n)
    {
        String estcmd = Macro.getGlobal("e(cmd)");
        String estmethod = Macro.getGlobal("e(method)");

        if (estcmd == null || !estcmd.startsWith("h2oml")) {
            return StH2OError.lastEstimateNotFound();
        }
        
        if (estmethod.equals("randomforest")) {
            StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;
            return doPlot_varimp(drf.getVarimp(), n);
        } else if (estmethod.equals("gbm")) {
            StH2OGBMModel gbm = (StH2OGBMModel)current_model;
            return doPlot_varimp(gbm.getVarimp(), n);
        } else {
            return StH2OError.postestimationNotValid("h2omlgraph varimp");
        }
    }

    /**
     * Turns the temporary string column column2 of frame into a labelled numeric column named
     * column. label is a value-label definition such as 0 "a" 1 "b", built by the PDP and ICE
     * code. The four commands run in order, and the first positive return code is returned: define
     * the label under the column's name, encode into the new column with that label, drop the
     * string column, then move the new column first or before the column named by before.
     */
    private static int pdp_encode_string_column(String frame, String column, String column2, String label, String before)
    {
        int rc = 0;
        String cmd = null;

// cmd = frame _h2oframe: label define name label
        cmd = "frame " + frame + ": ";
        // ", replace" lets the definition overwrite a label of the same name left from an earlier
        // column.
        cmd = cmd + "label define " + column + " " + label + ", replace";
        rc = com.fendanex.sfi.SFIToolkit.executeCommand(cmd, false);
        if (rc > 0) return rc;

// cmd = frame _h2oframe: encode string, gen(string) label(name)
        cmd = "frame " + frame + ": ";
        // The label is defined before encode so that it already exists under the name passed to
        // label().
        cmd = cmd + "encode " + column2 + ", generate(" + column + ") label(" + column + ")";
        rc = com.fendanex.sfi.SFIToolkit.executeCommand(cmd, false);
        if (rc > 0) return rc;

// cmd = frame _h2oframe: drop string
        cmd = "frame " + frame + ": ";
        cmd = cmd + "drop " + column2;
        rc = com.fendanex.sfi.SFIToolkit.executeCommand(cmd, false);
        if (rc > 0) return rc;

// cmd = frame _h2oframe: order gen, first/before()
        cmd = "frame " + frame + ": ";
        if (before == null) {
            cmd = cmd + "order " + column + ", first";
        } else {
            cmd = cmd + "order " + column + ", before(" + before + ")";
        }
        rc = com.fendanex.sfi.SFIToolkit.executeCommand(cmd, false);
        if (rc > 0) return rc;
        return 0;
    }

    /**
     * Requests partial-dependence data from the H2O REST API and returns one table per curve, or
     * null after a printed message. It checks bins against enum columns and targets against the
     * response's levels, posts to /3/PartialDependence/, polls the job, and reads the result by
     * the job's destination key. The table count is the column count, the pair count with bpair,
     * or columns times targets with targets; doPlot_pdp reads column i, target nt at index
     * ntarget*i+nt. row -1 requests dependence over the whole frame.
     */
    private static StH2OTwoDimTable[] pdp_get_data(StH2OCluster stcluster, StH2OModel stmodel, StH2OFrame h2oframe, String response,
            String[] cols, long row, String[] targets, int nbins, boolean bpair, boolean bmissing)
    {
        StH2OJob job = null;
        int rc = 0;
        int npdp = 1;
        Map<String, Integer> levelmap = null;

        if (cols.length == 1) {
            int colidx = StH2OFrameUtil.getColumnIndex(h2oframe.getColNames(), cols[0]);
            if (h2oframe.getColTypes()[colidx].equals("enum")) {
                // With one enum column, no bin count means one bin per level, e.g. 5 for 5 levels,
                // while a smaller explicit count such as 3 is rejected.
                if (nbins <= 0) {
                    nbins = h2oframe.getCardinality()[colidx];
                } else {
                    if (nbins < h2oframe.getCardinality()[colidx]) {
                        SFIToolkit.errorln("number of bins specified in {bf:histopts(bin())} must be greater than or equal to " 
                                + h2oframe.getCardinality()[colidx] +  ", the number of levels in variable {bf:" + cols[0] + "}");
                        return null;
                    }
                }
            }
        } else {
            // With several columns nbins is not defaulted, so each enum column needs a bin count
            // of at least its level count.
            for (int i = 0; i < cols.length; i++) {
                int colidx = StH2OFrameUtil.getColumnIndex(h2oframe.getColNames(), cols[i]);
                if (h2oframe.getColTypes()[colidx].equals("enum")) {
                    if (nbins < h2oframe.getCardinality()[colidx]) {
                        SFIToolkit.errorln("number of bins specified in {bf:histopts(bin())} must be greater than or equal to "
                                + h2oframe.getCardinality()[colidx] +  ", the number of levels in variable {bf:" + cols[i] + "}");
                        return null;
                    }
                }
            }
        }

        if (targets != null) {
            // Targets are names of response levels, and any name missing from the level map stops
            // the request.
            levelmap = h2oframe.levels(response);
            if (levelmap == null) {
                SFIToolkit.errorln("failed to get levels of {bf:" + response + "}");
                return null;
            }
            for (int j = 0; j < targets.length; j++) {
                if (!levelmap.containsKey(targets[j])) {
                    SFIToolkit.errorln("target {bf:" + targets[j] + "} does not exist in response {bf:" + response + "}");
                    return null;
                }
            }
        }

        // LinkedHashMap keeps the parameters in insertion order.
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("model_id", stmodel.getModelId());
        params.put("frame_id", h2oframe.getId());

        // Pairs give n choose 2 tables, e.g. 4 columns give 4*3/2 = 6. This assumes at least
        // two columns.
        if (bpair) {
            npdp = cols.length * (cols.length - 1) / 2;
            params.put("col_pairs_2dpdp", StH2OModelUtil.getPairedColumnList(cols));
        } else {
            npdp = cols.length;
            params.put("cols", StH2OUtil.getQuotedListInBracket(cols, 2, ","));
        }

        // Any negative row is sent as -1.
        if (row >= 0) {
            params.put("row_index", row);
        } else {
            params.put("row_index", -1);
        }

        // nbins is sent only when positive, so a single enum column sends the count set above, and
        // a numeric column with no bin count sends none.
        if (nbins > 0) {
            params.put("nbins", nbins);
        }

        if (bmissing) {
            params.put("add_missing_na", "true");
        } else {
            params.put("add_missing_na", "false");
        }

        if (targets != null) {
            // Example: 2 columns and 3 targets give 6 tables. This count replaces the pair count
            // when both options are set.
            npdp = cols.length*targets.length;
            params.put("targets", StH2OUtil.getQuotedListInBracket(targets, 2, ","));
        }

        JSONObject jobObject = stcluster.stconn.doH2ORequest("/3/PartialDependence/", "POST", params, null);
        if (jobObject == null) return StH2OError.failedToRetrievePDPData();
        job = new StH2OJob(stcluster, jobObject);
        // A positive code from poll means the job failed; its exception text is printed when there
        // is one.
        rc = job.poll();
        if (rc > 0) {
            if (job.getException() != null) {
                SFIToolkit.errorln(job.getException());
                return null;
            }
            return StH2OError.failedToRetrievePDPData();
        }
        
        StH2OTwoDimTable[] pddata = new StH2OTwoDimTable[npdp];

        String pdpname = job.getDestKey();
        JSONObject jsonObject = stcluster.stconn.doH2ORequest("/3/PartialDependence/"+pdpname, "GET", null, null);
        if (jsonObject == null) return StH2OError.failedToRetrievePDPData();

        try {
            // Only the first npdp entries are converted, and a missing entry or an unexpected type
            // lands in the catch.
            JSONArray jpdata = (JSONArray)jsonObject.get("partial_dependence_data");
            for (int i = 0; i < npdp; i++) {
                JSONObject pdi = (JSONObject)jpdata.get(i);
                pddata[i] = StH2OTwoDimTable.getTwoDimTable(pdi, null, false);
            }
        } catch (Exception e) {
            return StH2OError.failedToRetrievePDPData();
        }


        return pddata;
    }

// get and store histogram data in a Stata frame
    private static int pdp_add_histogram(StH2OCluster stcluster, Frame frame, StH2OFrame h2oframe, String column, int maxlevels, int nbins)
    {
        // For enum columns, one count is stored per row, for the first maxlevels rows, matched by
        // the level text in the x column. A level found in the frame's table gets its count,
        // ".missing(NA)" gets the column's NA count, and anything else gets 0. Example: counts
        // {a:40, b:25} with rows a, b, .missing(NA), c store 40, 25, the NA count and 0. Numeric
        // columns get breaks and count columns, one row per histogram entry in the map's iteration
        // order. Returns 198 when the table or histogram cannot be read.
        int colindex = StH2OFrameUtil.getColumnIndex(h2oframe.getColNames(), column);
        boolean isfactor = false;
        if (h2oframe.getColTypes()[colindex].equals("enum")) {
            isfactor = true;
        }

        if (isfactor) {
            Map<String, Double> countTable = h2oframe.table(column);
            if (countTable == null) return 198;
            frame.addVarLong("count"); int var = frame.getVarIndex("count");
            // The x values follow the target variable when there is one.
            int xvar = frame.getVarIndex("target") == 1 ? 2 : 1;
            for (int i = 0; i < maxlevels; i++) {
                // The x column is read as text, so callers run this before the string x column is
                // encoded to numbers.
                if (countTable.containsKey(frame.getStr(xvar, i+1))) {
                    frame.storeNum(var, i+1, countTable.get(frame.getStr(xvar, i+1)));
                } else {
                    if (frame.getStr(xvar, i+1).equals(".missing(NA)")) {
                        frame.storeNum(var, i+1, h2oframe.getNaCnt()[colindex]);
                    } else {
                        frame.storeNum(var, i+1, 0.0d);
                    }
                }
            }
        } else {
            Map<Double, Double> histTable = h2oframe.hist(column, nbins);
            if (histTable == null) return 198;
            frame.addVarDouble("breaks");
            frame.addVarLong("count");
            int var = frame.getVarIndex("breaks");
            int i = 0;
            for (Map.Entry<Double, Double> entry : histTable.entrySet()) {
                frame.storeNum(var, i+1, entry.getKey());
                // count was added right after breaks, so its index is one more than that of
                // breaks.
                frame.storeNum(var+1, i+1, entry.getValue());
                i++;
            }
        }
        return 0;
    }

	/**
	 * Turns partial-dependence tables into temporary frames for plotting and passes their names
	 * and layout through local macros. target() is required for multiclass models and refused
	 * otherwise. With targets, one frame per column stacks each target's rows under a target
	 * column. With bpair, one frame per pair holds both x columns, the mean and the standard
	 * deviation. Otherwise one frame per column holds x, the mean, the standard deviation and
	 * bounds at mean ± one standard deviation. String x values go to a temporary string column
	 * that is encoded at the end.
	 */
	private static int doPlot_pdp(StH2OCluster stcluster, StH2OModel stmodel,
			StH2OFrame h2oframe, String[] columns, boolean bpair, long obs,
			boolean bmissing, String targets, int nbins,
			StH2OPostest postest) 
	{
		int rc = 0;
		int npdp = 0;
		int ntarget = 0;
		int targetindex = 0;
		String targetarr[] = null;
		String response = stmodel.getParms().getResponseCol();
		String framelist = "";
		String xvarlist = "";
		String yvarlist = "";
		String factorlist = "";
		
		if (stmodel.getModelCategory().equals(StH2OModelGlobal.ModelCategory.MULTINOMIAL)) {
			if (targets == null) {
				SFIToolkit.errorln("option {bf:target()} must be specified for multiclass classification model");
				return 198;
			}
		}
		else {
			if (targets != null) {
				return StH2OError.optionOnlyAvailable("{bf:target()}", "multiclass classification");
			}
		}
		if (targets != null) {
			// The quoted target list is split into names; their count drives the table indexing
			// below.
			targetarr = StH2OUtil.parseQuotedStr(targets);
			ntarget = targetarr.length;
		}
		StH2OTwoDimTable[] pddata = pdp_get_data(stcluster, stmodel, h2oframe, response,
				columns, obs, targetarr, nbins, bpair, bmissing);
		
		// A null result means pdp_get_data already reported the problem, so the call only returns
		// 198.
		if (pddata != null) {
			npdp = pddata.length;
			long nobs = 0;
			long lastobs = 0;
			String label = null;
			String label1 = null;
			String label2 = null;
			int labelcount = 0;
			int labelcount1 = 0;
			int labelcount2 = 0;
						
			try {
				String frname = null;
				String tmpcolumn = null;
				String tmpcolumn1 = null;
				String tmpcolumn2 = null;
				if (targets != null) {
					// Example: with 2 columns and 3 targets, the frame for column 1 reads tables
					// 3, 4 and 5.
					for (int i = 0; i < columns.length; i++) {
						frname = SFIToolkit.getTempName() + "_pdp";
						com.fendanex.sfi.Frame df = com.fendanex.sfi.Frame.create(frname);
						nobs = 0;
						lastobs = 0;
						label = "";
						for (int nt = 0; nt < ntarget; nt++) {
							StH2OTwoDimTable t = pddata[ntarget*i+nt];
							Object[][] cellv = t.getCellValues();
							String[] coltypes = t.getColTypes();
							String[] colnames = t.getColHeaders();
							// Rows of successive targets are appended: with 10 rows per table,
							// target 0 fills rows 1 to 10 and target 1 fills rows 11 to 20, with
							// lastobs holding the offset.
							nobs += cellv.length;
							df.setObsTotal(nobs);
							// Variables are created once per frame, on the first target, in the
							// order the label indices assume: target, x, mean, standard deviation,
							// lower, upper.
							if (nt == 0) {
								tmpcolumn = SFIToolkit.getTempName();
								df.addVarStr("target", 1);
								if (coltypes[0].equals("string")) {
									df.addVarStr(tmpcolumn, 1);
								}
								else {
									df.addVarDouble(colnames[0]);
								}
								df.addVarDouble("mean_response");
								df.setVarLabel(3, "Partial dependence");
								df.addVarDouble("stddev_response");
								df.setVarLabel(4, "Standard deviation of partial dependence");
								df.addVarDouble("lower_response");
								df.setVarLabel(5, "Lower bound of partial dependence");
								df.addVarDouble("upper_response");
								df.setVarLabel(6, "Upper bound of partial dependence");
							}
							for (int j = 0; j < cellv.length; j++) {
								long obsidx = j + 1 + lastobs;
								double meanval = (double)cellv[j][1];
								double stdval = (double)cellv[j][2];
								df.storeStr(1, obsidx, targetarr[nt]);
								if (coltypes[0].equals("string")) {
									df.storeStr(2, obsidx, cellv[j][0].toString());
									// The label is built from the first target's rows only. A new
									// code starts, from 0 upwards, whenever the value differs from
									// the row before. Example: a, a, b, c gives 0 "a" 1 "b" 2 "c".
									// Each level therefore has to sit in one run to get a single
									// code.
									if (label.equals("")) {
										labelcount = 0;
										label = label + labelcount + " \"" + cellv[j][0].toString() + "\" ";
									}
									else if (nt == 0) {
										if (!cellv[j][0].toString().equals(cellv[j-1][0].toString())) {
											labelcount += 1;
											label = label + labelcount + " \"" + cellv[j][0].toString() + "\" ";
										}
									}
								}
								else {
									df.storeNum(2, obsidx, (double)cellv[j][0]);
								}			
								df.storeNum(3, obsidx, meanval);
								df.storeNum(4, obsidx, stdval);
								// The bounds are one standard deviation around the mean: mean 0.6
								// and std 0.1 store 0.5 and 0.7.
								df.storeNum(5, obsidx, meanval - stdval);
								df.storeNum(6, obsidx, meanval + stdval);
							}
							// The histogram is added once per column frame, over every target's
							// rows, after the last target's rows have been stored.
							if (nbins > 0 && nt == ntarget - 1) {
								// nobs counts the rows of every target, so the histogram fills the
								// whole stacked frame. It runs before encoding because it matches
								// levels by their text.
								rc = pdp_add_histogram(stcluster, df, h2oframe, colnames[0], (int) nobs, nbins);
								if (rc > 0) {
									df.drop();
									return StH2OError.failedToPlotPDP();					
								}
							}
							if (coltypes[0].equals("string")) {
								if (nt == ntarget - 1) {
									// Encoding runs once, after all targets are stored, and places
									// x before mean_response, right after target.
									rc = pdp_encode_string_column(frname, colnames[0], tmpcolumn, label, "mean_response");
									if (rc > 0) {
										df.drop();
										return StH2OError.failedToPlotPDP();					
									}
								}
							}
							// targetindex counts targets within the column and wraps after the
							// last one, so each column's variable name, frame and factor flag are
							// appended once.
							if (targetindex == ntarget - 1) {
								xvarlist = xvarlist + " " + colnames[0];
								framelist = framelist + " " + frname;
								if (coltypes[0].equals("string")) {
									factorlist = factorlist + " 1";
								}
								else {
									factorlist = factorlist + " 0";
								}
								targetindex = 0;
							}
							else {
								targetindex += 1;
							}	
							lastobs = nobs;
						}
					}
				}
				else {
					for (int i = 0; i < npdp; i++) {
						frname = SFIToolkit.getTempName() + "_pdp";
						com.fendanex.sfi.Frame df = com.fendanex.sfi.Frame.create(frname);
						StH2OTwoDimTable t = pddata[i];	
						Object[][] cellv = t.getCellValues();
						String[] coltypes = t.getColTypes();
						String[] colnames = t.getColHeaders();
						nobs = cellv.length;
						df.setObsTotal(nobs);
						// A pair table holds the first variable in column 0, the second in column
						// 1, the mean in column 2 and the standard deviation in column 3.
						if (bpair) {
							tmpcolumn1 = SFIToolkit.getTempName();
							tmpcolumn2 = SFIToolkit.getTempName();
							if (coltypes[0].equals("string")) {						
								df.addVarStr(tmpcolumn1, 1);
							}
							else {
								df.addVarDouble(colnames[0]);
							}
							if (coltypes[1].equals("string")) {						
								df.addVarStr(tmpcolumn2, 1);
							}
							else {
								df.addVarDouble(colnames[1]);
							}
							df.addVarDouble("mean_response");
							df.setVarLabel(3, "Partial dependence");
							df.addVarDouble("stddev_response");
							df.setVarLabel(4, "Standard deviation of partial dependence");
							// Each x variable gets its own label, built the same way as the
							// single-column label.
							label1 = "";
							label2 = "";
							for (int j = 0; j < cellv.length; j++) {
								long obsidx = j + 1;
								if (coltypes[0].equals("string")) {
									df.storeStr(1, obsidx, cellv[j][0].toString());
									if (label1.equals("")) {
										labelcount1 = 0;
										label1 = label1 + labelcount1 + " \"" + cellv[j][0].toString() + "\" ";
									} else {
										if (!cellv[j][0].toString().equals(cellv[j-1][0].toString())) {
											labelcount1 += 1;
											label1 = label1 + labelcount1 + " \"" + cellv[j][0].toString() + "\" ";
										}
									}
								}
								else {
									df.storeNum(1, obsidx, (double)cellv[j][0]);
								}
								if (coltypes[1].equals("string")) {
									df.storeStr(2, obsidx, cellv[j][1].toString());
									if (label2.equals("")) {
										labelcount2 = 0;
										label2 = label2 + labelcount2 + " \"" + cellv[j][1].toString() + "\" ";

									} else {
										if (!cellv[j][1].toString().equals(cellv[j-1][1].toString())) {
											labelcount2 += 1;
											label2 = label2 + labelcount2 + " \"" + cellv[j][1].toString() + "\" ";
										}
									}
								}
								else {
									df.storeNum(2, obsidx, (double)cellv[j][1]);
								}
								df.storeNum(3, obsidx, (double)cellv[j][2]);
								df.storeNum(4, obsidx, (double)cellv[j][3]);
							}
							if (coltypes[0].equals("string")) {
								// The first variable is moved first and the second before
								// mean_response, keeping the pair in table order.
								rc = pdp_encode_string_column(frname, colnames[0], tmpcolumn1, label1, null);
								if (rc > 0) {
									df.drop();
									return StH2OError.failedToPlotPDP();					
								}
							}
							if (coltypes[1].equals("string")) {
								rc = pdp_encode_string_column(frname, colnames[1], tmpcolumn2, label2, "mean_response");
								if (rc > 0) {
									df.drop();
									return StH2OError.failedToPlotPDP();					
								}
							}
							// The second variable of the pair goes to xvarlist and the first to
							// yvarlist.
							xvarlist = xvarlist + " " + colnames[1];
							yvarlist = yvarlist + " " + colnames[0];
						}
						else {
							tmpcolumn = SFIToolkit.getTempName();
							if (coltypes[0].equals("string")) {						
								df.addVarStr(tmpcolumn, 1);
							}
							else {
								df.addVarDouble(colnames[0]);
							}
							df.addVarDouble("mean_response");
							df.setVarLabel(2, "Partial dependence");
							df.addVarDouble("stddev_response");
							df.setVarLabel(3, "Standard deviation of partial dependence");
							df.addVarDouble("lower_response");
							df.setVarLabel(4, "Lower bound of partial dependence");
							df.addVarDouble("upper_response");
							df.setVarLabel(5, "Upper bound of partial dependence");
							label = "";
							for (int j = 0; j < cellv.length; j++) {
								long obsidx = j + 1;
								double meanval = (double)cellv[j][1];
								double stdval = (double)cellv[j][2];
								if (coltypes[0].equals("string")) {
									df.storeStr(1, obsidx, cellv[j][0].toString());
									if (label.equals("")) {
										labelcount = 0;
										label = label + labelcount + " \"" + cellv[j][0].toString() + "\" ";
									} else {
										if (!cellv[j][0].toString().equals(cellv[j-1][0].toString())) {
											labelcount += 1;
											label = label + labelcount + " \"" + cellv[j][0].toString() + "\" ";
										}
									}
								}
								else {
									df.storeNum(1, obsidx, (double)cellv[j][0]);
								}						
								df.storeNum(2, obsidx, meanval);
								df.storeNum(3, obsidx, stdval);	
								df.storeNum(4, obsidx, meanval - stdval);
								df.storeNum(5, obsidx, meanval + stdval);
							}
							if (nbins > 0) {
								// cellv.length rows are filled with counts. The histogram comes
								// before encoding because it matches levels by their text.
								rc = pdp_add_histogram(stcluster, df, h2oframe, colnames[0], cellv.length, nbins);
								if (rc > 0) {
									df.drop();
									return StH2OError.failedToPlotPDP();					
								}
							}
							if (coltypes[0].equals("string")) {
								// factorlist gets 1 for a factor x and 0 for a numeric x, in the
								// same order as xvarlist and framelist.
								factorlist = factorlist + " 1";
								rc = pdp_encode_string_column(frname, colnames[0], tmpcolumn, label, "mean_response");
								if (rc > 0) {
									df.drop();
									return StH2OError.failedToPlotPDP();					
								}
							}
							else {
								factorlist = factorlist + " 0";
							}
							xvarlist = xvarlist + " " + colnames[0];
						}
						framelist = framelist + " " + frname;
					}
				}
				
				// The calling command reads these locals: space-separated frame names, x and y
				// variables, factor flags, and the postest sample.
				com.fendanex.sfi.Macro.setLocal("_pdp_frame", framelist.trim());
				com.fendanex.sfi.Macro.setLocal("_pdp_xvarlist", xvarlist.trim());
				com.fendanex.sfi.Macro.setLocal("_pdp_yvarlist", yvarlist.trim());
				com.fendanex.sfi.Macro.setLocal("_pdp_factorlist", factorlist.trim());
				com.fendanex.sfi.Macro.setLocal("_pdp_postest_frame", postest.getFrame());
				if (postest.getFramelabel() != null) {
					com.fendanex.sfi.Macro.setLocal("_pdp_postest_label", postest.getFramelabel());
				}
				com.fendanex.sfi.Macro.setLocal("_pdp_postest_type", "" + postest.getType().value);
				
			} catch (FrameException e) {
				SFIToolkit.errorln(e.toString());
				return 198;
			}
		}
		else {
			return 198;
		}
	
		return 0;
	}
	
	/**
	 * Returns how many partial-dependence plots a column list produces, with errors returned as
	 * negated return codes. The columns are matched against e(predictors). Example: 4 matched
	 * predictors give 4, or 6 with pair, while a single predictor with pair gives -198.
	 */
	public static int getPDPCount(StH2OCluster stcluster, String columns, boolean bpair) {
		String estcmd = com.fendanex.sfi.Macro.getGlobal("e(cmd)");
		String predictors = com.fendanex.sfi.Macro.getGlobal("e(predictors)");
		if (estcmd == null || !estcmd.startsWith("h2oml")) {
			return -StH2OError.lastEstimateNotFound();
		}
		Map<String, Object> result = StH2OParser.getVarlist(predictors.split(" "), columns, null, true, true);
		int rc = (int) result.get("rc");
		if (rc != 0) {
			return -rc;
		}
		int n = ((String) result.get("varlist")).split(" ").length;		
		if (!bpair) {
			return n;
		}
		else {
			if (n < 2) {
				SFIToolkit.errorln("at least two different predictors are required with option {bf:pair}");
				return -198;
			}
			return n * (n - 1) / 2;
		}
	}
	
	/**
	 * Resolves the frame for a partial-dependence plot, checks it and hands off to doPlot_pdp. The
	 * frame comes from the sample options: cross-validation maps to the training frame, a test
	 * request falls back to the model's test frame, and a validation request needs a frame. The
	 * frame is loaded in full, obs may not exceed its row count, and the columns are matched and
	 * checked by validGraphFrame against e(predictors). obs is 1-based and passed as obs-1, so obs
	 * 5 means row 4, and obs 0 becomes -1, the whole frame.
	 */
	public static int doPlotPDP(StH2OCluster stcluster, boolean train, boolean valid,
			boolean test, String testframe, String frame, String framelabel,
			String columns, boolean bpair, long obs, boolean bmissing,
			String targets, int nbins)
	{
		String estcmd = com.fendanex.sfi.Macro.getGlobal("e(cmd)");
		String estmethod = com.fendanex.sfi.Macro.getGlobal("e(method)");
		String predictors = com.fendanex.sfi.Macro.getGlobal("e(predictors)");
		if (estcmd == null || !estcmd.startsWith("h2oml")) {
			return StH2OError.lastEstimateNotFound();
		}
		StH2OPostest postest = new StH2OPostest();
		postest.getPostest(train, valid, false, test, testframe, frame, framelabel);
		frame = postest.getFrame();
		
		// A cross-validation request has no frame of its own, so it is redirected to the training
		// frame recorded in e(train_frame). A stored cross-validation type already gives this
		// call's type when no sample is requested, and an explicit sample wins over it.
		if (postest.getType() == StH2OPostest.PostestType.CV) {
			postest.setType(StH2OPostest.PostestType.TRAIN);
			postest.setFrame(com.fendanex.sfi.Macro.getGlobal("e(train_frame)"));
			frame = postest.getFrame();
		}
		else if (postest.getType() == StH2OPostest.PostestType.TEST || StH2OPostest.current_type == StH2OPostest.PostestType.TEST) {
			if (frame == null) {
				frame = current_model.getTestFrame();
			}
			if (frame == null) {
				return StH2OError.testNotPerformed("current model");
			}
			postest.setFrame(frame);
		}
		else if (postest.getType() == StH2OPostest.PostestType.VALID || StH2OPostest.current_type == StH2OPostest.PostestType.VALID) {
			if (frame == null) {
				return StH2OError.validationNotPerformed("current model");
			}
		}
		if (frame != null) {
			if (StH2OFrameDriver.h2oframes.containsKey(frame)) {
				int rc = 0;
				StH2OFrame h2oframe = new StH2OFrame(stcluster);
				h2oframe.setId(frame);
				rc = h2oframe.load(-1, -1);
				if (rc > 0) {
					return rc;
				}
				// Example: a 100-row frame accepts obs up to 100, and 101 is rejected.
				if (obs > h2oframe.getNrows()) {
					SFIToolkit.errorln("option {bf:obs()} must be less than or equal to number of observations in the H2O frame {bf:" + h2oframe.getId() + "}");
					return 198;
				}
				Map<String, Object> result = StH2OParser.getVarlist(h2oframe.getColNames(), columns, h2oframe.getId(), true, false);
				rc = (int) result.get("rc");
				if (rc > 0) {
					return rc;
				}
				else {
					String varlist = (String) result.get("varlist");				
					rc = StH2OModelUtil.validGraphFrame(h2oframe, predictors.split(" "), varlist.split(" "));
					if (rc > 0) {
						return rc;
					}
					else {
						if (estmethod.equals("randomforest")) {
							StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;
							return doPlot_pdp(stcluster, drf, h2oframe, varlist.split(" "), bpair, obs-1, bmissing, targets, nbins, postest);
						}
						else if (estmethod.equals("gbm")) {
							StH2OGBMModel gbm = (StH2OGBMModel)current_model;
							return doPlot_pdp(stcluster, gbm, h2oframe, varlist.split(" "), bpair, obs-1, bmissing, targets, nbins, postest);
						}
						else {
							return StH2OError.postestimationNotValid("h2omlgraph pdp");
						}
					}
				}
			}
			else {
				return StH2OError.frameNotFound(frame);
			}
		}
		else {
			return StH2OError.noCurrentFrameSetForH2OML();
		}
	}
	
	/**
	 * Collects the models for a ROC or precision-recall plot into used, with their names in
	 * usednames. With no names, the current model is used under the empty name, after checking
	 * that it is binary and has metrics for the sample type; a frame or test-frame type evaluates
	 * it on frame first. With names, each unique name must be a stored binary model, all must
	 * share the first model's training frame, and each gets the same metric checks. Types not
	 * listed, such as TRAIN, add the model without a check.
	 */
	private static int doPlot_check_roc_precisionrecall_models(StH2OCluster stcluster, String plot, 
			StH2OPostest.PostestType postesttype, String frame, String modelnames, Vector<StH2OModel> used, Vector<String> usednames) {
		int rc = 0;
		if (modelnames == null) {
			StH2OModelGlobal.ModelCategory modelCategory = current_model.getModelCategory();
			if (modelCategory.equals(StH2OModelGlobal.ModelCategory.BINOMIAL)) {
				if (postesttype == StH2OPostest.PostestType.VALID) {
					if (current_model.getValidMetric() == null) { 
						return StH2OError.validationNotPerformed("current model");
					}
				}
				else if (postesttype == StH2OPostest.PostestType.CV) {
					if (current_model.getCvMetric() == null) { 
						return StH2OError.cvNotPerformed("current model");
					}
				}
				else if (postesttype == StH2OPostest.PostestType.TEST) {
					if (current_model.getTestMetric() == null) { 
						return StH2OError.testNotPerformed("current model");
					}
				}
				else if (postesttype == StH2OPostest.PostestType.NOTEST) {
					if (current_model.getNoTestMetric() == null) { 
						return StH2OError.evaluationNotPerformed(frame, "current model");
					}
				}
				else if (postesttype == StH2OPostest.PostestType.GENERIC || 
						postesttype == StH2OPostest.PostestType.TESTFRAME) 
				{
					if (current_model instanceof StH2ORandomForestModel) {
						StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;
						rc = drf.evaluate(stcluster, frame);
						if (rc > 0) {
							return rc;
						}
					}
					else if (current_model instanceof StH2OGBMModel) {
						StH2OGBMModel gbm = (StH2OGBMModel)current_model;
						rc = gbm.evaluate(stcluster, frame);
						if (rc > 0) {
							return rc;
						}
					}
					else {
						return StH2OError.postestimationNotValid("h2omlgraph " + plot);
					}
					if (current_model.getEvaluateMetric() == null) { 
						return StH2OError.evaluationNotPerformed(frame, "current model");
					}
				}
				used.add(current_model);
				// The empty name tells the plot helpers to label the curve as the current model.
				usednames.add("");	
			}
			else {
				return StH2OError.graphOnlyAvailable(plot, "binary classification");
			}
		}
		else {
			// Duplicate names are removed, so a model listed twice is plotted once.
			String[] estnames = StH2OUtil.getUnique(modelnames);
			String trainframe = null;
			for (int i = 0; i < estnames.length; i++) {
				if (StH2OEstimatesDriver.models.containsKey(estnames[i])){
					StH2OModel model = StH2OEstimatesDriver.models.get(estnames[i]);
					StH2OModelGlobal.ModelCategory modelCategory = model.getModelCategory();
					if (modelCategory.equals(StH2OModelGlobal.ModelCategory.BINOMIAL)) {
						if (trainframe == null) {
							trainframe = model.getParms().getTrainingFrame();
						}
						else {
							// Example: models a and b trained on "train" and c trained on "train2"
							// stop at c with 198.
							if (!model.getParms().getTrainingFrame().equals(trainframe)) {
								SFIToolkit.errorln("different training frames are used among the specified models");
								return 198;
							}
						}
						if (postesttype == StH2OPostest.PostestType.VALID) {
							if (model.getValidMetric() == null) { 
								return StH2OError.validationNotPerformed("model {bf:" + estnames[i] + "}");
							}
						}
						else if (postesttype == StH2OPostest.PostestType.CV) {
							if (model.getCvMetric() == null) { 
								return StH2OError.cvNotPerformed("model {bf:" + estnames[i] + "}");
							}
						}
						else if (postesttype == StH2OPostest.PostestType.TEST) {
							if (model.getTestMetric() == null) { 
								return StH2OError.testNotPerformed("model {bf:" + estnames[i] + "}");
							}
						}
						else if (postesttype == StH2OPostest.PostestType.NOTEST) {
							if (model.getNoTestMetric() == null) { 
								return StH2OError.evaluationNotPerformed(frame, "model {bf:" + estnames[i] + "}");
							}
						}
						else if (postesttype == StH2OPostest.PostestType.GENERIC || 
								postesttype == StH2OPostest.PostestType.TESTFRAME)
						{
							if (model instanceof StH2ORandomForestModel) {
								StH2ORandomForestModel drf = (StH2ORandomForestModel)model;
								rc = drf.evaluate(stcluster, frame);
								if (rc > 0) {
									return rc;
								}
							}
							else if (model instanceof StH2OGBMModel) {
								StH2OGBMModel gbm = (StH2OGBMModel)model;
								rc = gbm.evaluate(stcluster, frame);
								if (rc > 0) {
									return rc;
								}
							}
							else {
								return StH2OError.postestimationNotValid("h2omlgraph " + plot);
							}
							if (model.getEvaluateMetric() == null) { 
								return StH2OError.evaluationNotPerformed(frame, "model {bf:" + estnames[i] + "}");
							}
						}
						used.add(model);
						usednames.add(estnames[i]);
					}
					else {
						SFIToolkit.errorln("{bf:" + estnames[i] + "} is not a binary classification model");
						return 198;
					}
				}
				else {
					SFIToolkit.errorln("model {bf:" + estnames[i] + "} not found");
					return 198;
				}
			}
		}
		return 0;
	}

	/**
	 * Writes one precision column and one recall column per model into a temporary frame, and
	 * reports the frame, the AUCPR values and the model names in local macros. With a fixed sample
	 * type, every model uses that sample's metric. With the default type, each model uses
	 * cross-validation metrics, else validation, else training metrics, and the kinds are counted.
	 * Curves start with an anchor row at precision 1, recall 0, followed by one row per threshold.
	 * When kinds are mixed, per-model kinds and frames are reported instead of one postest frame.
	 */
	private static int doPlot_precisionrecall (Vector<StH2OModel> models, Vector<String> modelnames, StH2OPostest postest)
	{
		String frname = SFIToolkit.getTempName()+"_pr";
		Frame  df = null;
		String usedmodels = "";
		StH2OPostest.PostestType usedtype = postest.getType();
		long obs = 1;
		int var = 1;
		int nthresholds = 0;
		String precisionname = null;
		String recallname = null;
		StH2OBinomialMetric stmm = null;
		StH2OTwoDimTable sttdt = null;
		Object[][] cellv = null;
		String aucprvals = "";
		double aucpr = 0;
		int numoftrain=0;
		int numofvalid=0;
		int numofcv =0;
		String metrictypes="";
		String framenames="";
		
		try {
			df = Frame.create(frname);
			// var holds the next variable index. After a pair is added, var-2 is precision and
			// var-1 is recall, e.g. columns 3 and 4 for the second model.
			for (int i = 0; i < models.size(); i++) {
			    if (postest.getType() == StH2OPostest.PostestType.TRAIN) {
			    	stmm = (StH2OBinomialMetric) models.get(i).getTrainMetric();
			    	sttdt = stmm.getThreshmetric();
			    	precisionname = "train_precision"+(i+1);
			    	recallname = "train_recall"+(i+1);
			    	usedtype   = postest.getType();
			    }
			    else if (postest.getType() == StH2OPostest.PostestType.VALID) {		    			    	
			    	stmm = (StH2OBinomialMetric) models.get(i).getValidMetric();
			    	sttdt = stmm.getThreshmetric();
			    	precisionname = "valid_precision"+(i+1);
			    	recallname = "valid_recall"+(i+1);
			    	usedtype   = postest.getType();
			    }
			    else if (postest.getType() == StH2OPostest.PostestType.CV) {		    			    	
			    	stmm = (StH2OBinomialMetric) models.get(i).getCvMetric();
			    	sttdt = stmm.getThreshmetric();
			    	precisionname = "cv_precision"+(i+1);
			    	recallname = "cv_recall"+(i+1);
			    	usedtype   = postest.getType();
			    }
			    else if (postest.getType() == StH2OPostest.PostestType.TEST) {		    			    	
			    	stmm = (StH2OBinomialMetric) models.get(i).getTestMetric();
			    	sttdt = stmm.getThreshmetric();
			    	precisionname = "test_precision"+(i+1);
			    	recallname = "test_recall"+(i+1);
			    	usedtype   = postest.getType();
			    	// The first model's test frame becomes the postest frame when none was given.
			    	if (postest.getFrame()==null)
			    		postest.setFrame(models.get(i).getTestFrame());			    	
			    }
			    else if (postest.getType() == StH2OPostest.PostestType.NOTEST) {		    			    	
			    	stmm = (StH2OBinomialMetric) models.get(i).getNoTestMetric();
			    	sttdt = stmm.getThreshmetric();
			    	precisionname = "test_precision"+(i+1);
			    	recallname = "test_recall"+(i+1);
			    	usedtype   = postest.getType();
			    }
			    else if (postest.getType() == StH2OPostest.PostestType.GENERIC) {		    			    	
			    	stmm = (StH2OBinomialMetric) models.get(i).getEvaluateMetric();
			    	sttdt = stmm.getThreshmetric();
			    	precisionname = "frame_precision"+(i+1);
			    	recallname = "frame_recall"+(i+1);
			    	usedtype   = postest.getType();		    	
			    }
			    else if (postest.getType() == StH2OPostest.PostestType.TESTFRAME) {		    			    	
			    	stmm = (StH2OBinomialMetric) models.get(i).getEvaluateMetric();
			    	sttdt = stmm.getThreshmetric();
			    	precisionname = "test_precision"+(i+1);
			    	recallname = "test_recall"+(i+1);
			    	usedtype   = postest.getType();		    	
			    }
			    else {
			    	if (models.get(i).getCvMetric()!=null) {
			    		stmm = (StH2OBinomialMetric) models.get(i).getCvMetric();
			    		sttdt = stmm.getThreshmetric();
			    		precisionname = "cv_precision"+(i+1);
			    		recallname = "cv_recall"+(i+1);
			    		numofcv++; metrictypes = metrictypes + " cv";
			    		framenames = framenames + " _cv_";
			    		usedtype = StH2OPostest.PostestType.CV;			    		
			    	} else if (models.get(i).getValidMetric()!=null) {
			    		stmm = (StH2OBinomialMetric) models.get(i).getValidMetric();
			    		sttdt = stmm.getThreshmetric();
			    		precisionname = "valid_precision"+(i+1);
			    		recallname = "valid_recall"+(i+1);
			    		numofvalid++; metrictypes = metrictypes + " valid";
			    		framenames = framenames + " "+models.get(i).getParms().getValidationFrame();			    		
			    		usedtype = StH2OPostest.PostestType.VALID;
			    	} else {
			    		stmm = (StH2OBinomialMetric) models.get(i).getTrainMetric();
			    		sttdt = stmm.getThreshmetric();
			    		precisionname = "train_precision"+(i+1);
			    		recallname = "train_recall"+(i+1);
			    		numoftrain++; metrictypes = metrictypes + " train";
			    		framenames = framenames + " "+models.get(i).getParms().getTrainingFrame();			    		
			    		usedtype = StH2OPostest.PostestType.TRAIN;
			    	}
			    }
			    // A metric without a threshold table stops the plot.
			    if (sttdt==null) {
			    	return (StH2OError.failedToPlotPRCurve());
			    }
			    aucpr = stmm.getAucpr();
			    // AUCPR values are collected space-separated, in model order.
			    aucprvals= aucprvals + " "+aucpr;
			    cellv = sttdt.getCellValues();
			    nthresholds = cellv.length;
			    // The observation count grows, when needed, to the model's threshold count plus
			    // one, for the anchor row. For example, 3 thresholds need 4 rows.
			    if (df.getObsTotal() < nthresholds+1)
			    	df.setObsTotal(nthresholds+1);

			    df.addVarDouble(precisionname);
			    if (modelnames.get(i).equals(""))
			    	df.setVarLabel(var++, "Precision for current model");
			    else
			    	df.setVarLabel(var++, "Precision for model "+modelnames.get(i));
			    
			    df.addVarDouble(recallname);
			    if (modelnames.get(i).equals(""))
			    	df.setVarLabel(var++, "Recall for current model");
			    else
			    	df.setVarLabel(var++, "Recall for model "+modelnames.get(i));
			    
		    	
		    	// obs restarts at row 1 for each model's columns.
		    	obs = 1;
		    	for (int j = 0; j < nthresholds; j++) {
			    	double fn =  (Double) cellv[j][2];   
			    	double fp =  (Double) cellv[j][3];   
			    	double tp =  (Double) cellv[j][4];   
			    	// tp/(tp+fp) is 0.0/0.0, that is NaN, at a threshold that predicts no
			    	// positives.
			    	double precision = tp/(tp+fp);
			    	double recall = tp/(tp+fn);

			    	// the curve starts at precision 1, recall 0
			    	if (j==0) {
			    		df.storeNum(var-2,  obs, 1.0);
			    		df.storeNum(var-1,  obs, 0.0);
			    		obs++;			    		
			    		df.storeNum(var-2,  obs, precision);
			    		df.storeNum(var-1,  obs, recall);

			    	} else {
			    		df.storeNum(var-2,  obs,   precision);
			    		df.storeNum(var-1,  obs,   recall);
			    	}
			    	// Example: 3 thresholds fill rows 1 to 4, with row 1 the anchor.
			    	obs++;
			    }
			    if (!modelnames.get(i).equals(""))
			    	usedmodels = usedmodels + " "+modelnames.get(i);
			}
		} catch (FrameException e) {
			return (StH2OError.failedToCreateStataFrame());
		}
		Macro.setLocal("_pr_stframe",frname);
		Macro.setLocal("_pr_values",aucprvals.trim());
		Macro.setLocal("_pr_models",usedmodels.trim());		
		// Mixed means at least two of the three kinds occur among several models, e.g. one with
		// cross-validation metrics and one with only validation metrics.
		if (models.size()>1 && ((numofcv>0 && numoftrain>0) || (numofcv>0 && numofvalid>0) || (numofvalid>0 && numoftrain>0) )) {
			Macro.setLocal("_pr_metrics",metrictypes);
			Macro.setLocal("_pr_h2oframes",framenames);
		} else {  
			// Otherwise a single postest frame, label and type describe the curves, and usedtype
			// is the last type set.
			Macro.setLocal("_pr_postest_frame",postest.getFrame());		    			
			if (postest.getFramelabel()!=null)
				Macro.setLocal("_pr_postest_label",postest.getFramelabel());

			Macro.setLocal("_pr_postest_type",""+usedtype.value);

		}

		return(0);
		
   }
	
	/**
	 * Entry point for the precision-recall plot. The sample type is chosen in this order: frame,
	 * testframe, train, valid, cv, test, then the stored current type. The type is set on the
	 * postest, and its frame must be a registered H2O frame.
	 * doPlot_check_roc_precisionrecall_models gathers the models before doPlot_precisionrecall
	 * writes the curves.
	 */
	public static int doPlotPrecisionRecall (StH2OCluster stcluster, boolean train, boolean valid, boolean cv, boolean test, String testframe, String frame, String framelabel, String modelnames)
	{
		String estcmd = Macro.getGlobal("e(cmd)");
		String estmethod= Macro.getGlobal("e(method)");
		int rc = 0;
		if (estcmd == null || !estcmd.startsWith("h2oml")) {
			return (StH2OError.lastEstimateNotFound());
		}
		StH2OPostest 		  postest = new StH2OPostest();
		
		postest.getPostest(train, valid, cv, test, testframe, frame,framelabel);
		rc = postest.checkFrameLabel(framelabel);
		if (rc > 0)
			return (rc);
		StH2OPostest.PostestType postesttype;
		if (frame != null)
			postesttype = StH2OPostest.PostestType.GENERIC;
		else if (testframe != null )
			postesttype = StH2OPostest.PostestType.TESTFRAME;
		else if (train)
			postesttype = StH2OPostest.PostestType.TRAIN;
		else if (valid)
			postesttype = StH2OPostest.PostestType.VALID;
		else if (cv)
			postesttype = StH2OPostest.PostestType.CV;
		else if (test)
			postesttype = StH2OPostest.PostestType.TEST;
		else {
			if (StH2OPostest.current_frame != null) 
				postesttype = StH2OPostest.current_type;
			else
				postesttype = StH2OPostest.current_type;
		}
		// The type getPostest set from the options is overwritten with the one chosen above.
		postest.setType(postesttype);
		frame = postest.getFrame();
		if(frame != null) {
			if (!StH2OFrameDriver.h2oframes.containsKey(frame)) {
				return (StH2OError.frameNotFound(frame));
			}
		}
		Vector<StH2OModel> models = new Vector<StH2OModel>();
		Vector<String> estnames = new Vector<String>();
		rc = doPlot_check_roc_precisionrecall_models (stcluster,"prcurve", postesttype,frame, modelnames, models, estnames);
		if (rc>0)
			return (rc);
		if (estmethod.equals("randomforest"))
			return (doPlot_precisionrecall (models,estnames,postest));
		else if (estmethod.equals("gbm"))
			return (doPlot_precisionrecall (models,estnames,postest));
		
		return (StH2OError.postestimationNotValid("h2omlgraph precisionrecall"));
				
	}
	
	/**
	 * Writes one false-positive-rate column and one true-positive-rate column per model into a
	 * temporary frame, with AUC values and model names in local macros. The metric for each model
	 * is chosen as in doPlot_precisionrecall. A curve starts at (0, 0): an anchor row is added
	 * unless the first threshold row already has fp and tp of zero.
	 */
	private static int doPlot_roc (Vector<StH2OModel> models, Vector<String> modelnames, StH2OPostest postest)
	{
		String frname = SFIToolkit.getTempName()+"_roc";
		Frame  df = null;
		String usedmodels = "";
		StH2OPostest.PostestType usedtype = postest.getType();
		boolean haszero = false;
		long obs = 1;
		int var = 1;
		int nthresholds = 0;
		String fprname = null;
		String tprname = null;
		StH2OBinomialMetric stmm = null;
		StH2OTwoDimTable sttdt = null;
		Object[][] cellv = null;
		String aucvals = "";
		double auc = 0;
		int numoftrain=0;
		int numofvalid=0;
		int numofcv =0;
		String metrictypes="";
		String framenames="";
		
		try {
			df = Frame.create(frname);
			for (int i = 0; i < models.size(); i++) {
			    if (postest.getType() == StH2OPostest.PostestType.TRAIN) {
			    	stmm = (StH2OBinomialMetric) models.get(i).getTrainMetric();
			    	sttdt = stmm.getThreshmetric();
			    	tprname = "train_tpr"+(i+1);
			    	fprname = "train_fpr"+(i+1);
			    	usedtype   = postest.getType();
			    }
			    else if (postest.getType() == StH2OPostest.PostestType.VALID) {		    			    	
			    	stmm = (StH2OBinomialMetric) models.get(i).getValidMetric();
			    	sttdt = stmm.getThreshmetric();
			    	tprname = "valid_tpr"+(i+1);
			    	fprname = "valid_fpr"+(i+1);
			    	usedtype   = postest.getType();
			    }
			    else if (postest.getType() == StH2OPostest.PostestType.CV) {		    			    	
			    	stmm = (StH2OBinomialMetric) models.get(i).getCvMetric();
			    	sttdt = stmm.getThreshmetric();
			    	tprname = "cv_tpr"+(i+1);
			    	fprname = "cv_fpr"+(i+1);
			    	usedtype   = postest.getType();
			    }
			    else if (postest.getType() == StH2OPostest.PostestType.TEST) {		    			    	
			    	stmm = (StH2OBinomialMetric) models.get(i).getTestMetric();
			    	sttdt = stmm.getThreshmetric();
			    	tprname = "test_tpr"+(i+1);
			    	fprname = "test_fpr"+(i+1);
			    	usedtype   = postest.getType();
			    	if (postest.getFrame()==null)
			    		postest.setFrame(models.get(i).getTestFrame());			    	
			    }
			    else if (postest.getType() == StH2OPostest.PostestType.NOTEST) {		    			    	
			    	stmm = (StH2OBinomialMetric) models.get(i).getNoTestMetric();
			    	sttdt = stmm.getThreshmetric();
			    	tprname = "test_tpr"+(i+1);
			    	fprname = "test_fpr"+(i+1);
			    	usedtype   = postest.getType();
			    }
			    else if (postest.getType() == StH2OPostest.PostestType.GENERIC) {		    			    	
			    	stmm = (StH2OBinomialMetric) models.get(i).getEvaluateMetric();
			    	sttdt = stmm.getThreshmetric();
			    	tprname = "frame_tpr"+(i+1);
			    	fprname = "frame_fpr"+(i+1);
			    	usedtype   = postest.getType();		    	
			    }
			    else if (postest.getType() == StH2OPostest.PostestType.TESTFRAME) {		    			    	
			    	stmm = (StH2OBinomialMetric) models.get(i).getEvaluateMetric();
			    	sttdt = stmm.getThreshmetric();
			    	tprname = "test_tpr"+(i+1);
			    	fprname = "test_fpr"+(i+1);
			    	usedtype   = postest.getType();		    	
			    }
			    else {
			    	if (models.get(i).getCvMetric()!=null) {
			    		stmm = (StH2OBinomialMetric) models.get(i).getCvMetric();
			    		sttdt = stmm.getThreshmetric();
			    		tprname = "cv_tpr"+(i+1);
			    		fprname = "cv_fpr"+(i+1);
			    		numofcv++; metrictypes = metrictypes + " cv";
			    		framenames = framenames + " _cv_";
			    		usedtype = StH2OPostest.PostestType.CV;			    		
			    	} else if (models.get(i).getValidMetric()!=null) {
			    		stmm = (StH2OBinomialMetric) models.get(i).getValidMetric();
			    		sttdt = stmm.getThreshmetric();
			    		tprname = "valid_tpr"+(i+1);
			    		fprname = "valid_fpr"+(i+1);
			    		numofvalid++; metrictypes = metrictypes + " valid";
			    		framenames = framenames + " "+models.get(i).getParms().getValidationFrame();			    		
			    		usedtype = StH2OPostest.PostestType.VALID;
			    	} else {
			    		stmm = (StH2OBinomialMetric) models.get(i).getTrainMetric();
			    		sttdt = stmm.getThreshmetric();
			    		tprname = "train_tpr"+(i+1);
			    		fprname = "train_fpr"+(i+1);
			    		numoftrain++; metrictypes = metrictypes + " train";
			    		framenames = framenames + " " +models.get(i).getParms().getTrainingFrame();			    		
			    		usedtype = StH2OPostest.PostestType.TRAIN;
			    	}
			    }
			    if (sttdt==null) {
			    	return (StH2OError.failedToPlotROC());
			    }
			    auc = stmm.getAuc();
			    aucvals= aucvals + " "+auc;
			    cellv = sttdt.getCellValues();
			    nthresholds = cellv.length;
			    // the first threshold may already give the (0,0) point of the curve
			    haszero = false;
			    // Example: a first row with fp=0 and tp=0 is already the origin, so 5 thresholds
			    // need 5 rows; otherwise they need 6.
			    if (Math.abs(((Double) cellv[0][3]).doubleValue()) < 1e-12 &&
			    	Math.abs(((Double) cellv[0][4]).doubleValue()) < 1e-12)
			    	haszero = true;   
			    if (haszero && df.getObsTotal() < nthresholds)
			    	df.setObsTotal(nthresholds);
			    else if (!haszero && df.getObsTotal() < nthresholds+1)
			    	df.setObsTotal(nthresholds+1);

			    df.addVarDouble(fprname);
			    if (modelnames.get(i).equals(""))
			    	df.setVarLabel(var++, "False positive rate for current model");
			    else
			    	df.setVarLabel(var++, "False positive rate for model "+modelnames.get(i));
			    
			    df.addVarDouble(tprname);
			    if (modelnames.get(i).equals(""))
			    	df.setVarLabel(var++, "True positive rate for current model");
			    else
			    	df.setVarLabel(var++, "True positive rate for model "+modelnames.get(i));
			    
		    	
		    	
		    	obs = 1;
		    	for (int j = 0; j < nthresholds; j++) {
			    	double tn =  (Double) cellv[j][1];   
		    		double fn =  (Double) cellv[j][2];   
			    	double fp =  (Double) cellv[j][3];   
			    	double tp =  (Double) cellv[j][4];   
			    	// With fp 5, tn 50, tp 35 and fn 10, the point is (0.0909, 0.7778).
			    	double fpr = fp/(fp+tn);
			    	double tpr = tp/(tp+fn);

			    	if (j==0) {
			    		if (!haszero) {
				    		df.storeNum(var-2,  obs, 0.0);
				    		df.storeNum(var-1,  obs, 0.0);
				    		obs++;			    		
				    		df.storeNum(var-2,  obs, fpr);
				    		df.storeNum(var-1,  obs, tpr);
			    		} else {
		    				df.storeNum(var-2,  obs, fpr);
				    		df.storeNum(var-1,  obs, tpr);			    			
			    		}
	    			} else {
			    		df.storeNum(var-2,  obs,   fpr);
			    		df.storeNum(var-1,  obs,   tpr);
			    	}
			    	obs++;
			    }
			    if (!modelnames.get(i).equals(""))
			    	usedmodels = usedmodels + " "+modelnames.get(i);
			}
		} catch (FrameException e) {
			return (StH2OError.failedToCreateStataFrame());
		}
		Macro.setLocal("_roc_stframe",frname);
		Macro.setLocal("_roc_values",aucvals.trim());
		Macro.setLocal("_roc_models",usedmodels.trim());
		// Mixed sample kinds report per-model kinds and frames, as in the precision-recall plot.
		if (models.size()>1 && ((numofcv>0 && numoftrain>0) || (numofcv>0 && numofvalid>0) || (numofvalid>0 && numoftrain>0) )) {
			Macro.setLocal("_roc_metrics",metrictypes);
			Macro.setLocal("_roc_h2oframes",framenames);
		} else {  
			Macro.setLocal("_roc_postest_frame",postest.getFrame());		    			
			if (postest.getFramelabel()!=null)
				Macro.setLocal("_roc_postest_label",postest.getFramelabel());
			
			Macro.setLocal("_roc_postest_type",""+usedtype.value);
		}
		return(0);
		
   }
	
	/**
	 * Entry point for the ROC plot, with the same sample choice, frame check and model gathering
	 * as doPlotPrecisionRecall.
	 */
	public static int doPlotRoc (StH2OCluster stcluster, boolean train, boolean valid, boolean cv, boolean test, String testframe, String frame, String framelabel, String modelnames)
	{
		String estcmd = Macro.getGlobal("e(cmd)");
		String estmethod= Macro.getGlobal("e(method)");
		int rc = 0;
		if (estcmd == null || !estcmd.startsWith("h2oml")) {
			return (StH2OError.lastEstimateNotFound());
		}
		StH2OPostest 		  postest = new StH2OPostest();
		
		postest.getPostest(train, valid, cv, test, testframe, frame,framelabel);
		rc = postest.checkFrameLabel(framelabel);
		if (rc > 0)
			return (rc);
		StH2OPostest.PostestType postesttype;
		if (frame != null)
			postesttype = StH2OPostest.PostestType.GENERIC;
		else if (testframe != null )
			postesttype = StH2OPostest.PostestType.TESTFRAME;
		else if (train)
			postesttype = StH2OPostest.PostestType.TRAIN;
		else if (valid)
			postesttype = StH2OPostest.PostestType.VALID;
		else if (cv)
			postesttype = StH2OPostest.PostestType.CV;
		else if (test)
			postesttype = StH2OPostest.PostestType.TEST;
		else {
			if (StH2OPostest.current_frame != null) 
				postesttype = StH2OPostest.current_type;
			else
				postesttype = StH2OPostest.current_type;
		}
		postest.setType(postesttype);
		frame = postest.getFrame();
		if(frame != null) {
			if (!StH2OFrameDriver.h2oframes.containsKey(frame)) {
				return (StH2OError.frameNotFound(frame));
			}
		}
		Vector<StH2OModel> models = new Vector<StH2OModel>();
		Vector<String> estnames = new Vector<String>();
		rc = doPlot_check_roc_precisionrecall_models (stcluster,"roc", postesttype,frame, modelnames, models, estnames);
		if (rc>0)
			return (rc);
		if (estmethod.equals("randomforest"))
			return (doPlot_roc (models,estnames,postest));
		else if (estmethod.equals("gbm"))
			return (doPlot_roc (models,estnames,postest));
		
		return (StH2OError.postestimationNotValid("h2omlgraph roc"));
				
	}


	
	/**
	 * Writes one metric from a score-history table into df. The table is reshaped for the
	 * algorithm and category, and getMetric maps each metric name to the indices of its training
	 * and validation columns. colnum 0 is the main model: it sets the row count, writes the
	 * number-of-trees column, and adds train_ and valid_ columns named by level. colnum k adds
	 * cv_train_ and cv_valid_ columns for cross-validation model k. Example: level logloss and
	 * colnum 2 give cv_train_logloss_2 and cv_valid_logloss_2. An unknown metric returns the
	 * category's invalid-metric code.
	 */
	private static int storeScoreHistoryMetric(Frame df, StH2OTwoDimTable sttdt, int colnum, String algo_name, StH2OModelGlobal.ModelCategory modelCat, String metricName, String level)
	{
		String timestep = "numberoftrees";
		StH2OTwoDimTable historyTable=sttdt.getCustomizeScoreHistory(algo_name, modelCat);
		LinkedHashMap<String, String> metricCols = historyTable.getMetric(timestep);
		metricName = metricName.toLowerCase();
		if(!(metricCols.containsKey(metricName))) 	
		{
    		return(StH2OModelGlobal.invalidScorehistoryMetric(modelCat));
    	}
		String[] colheader = historyTable.getColHeaders();
		int timestep_index=-1;
		// Headers are compared after conversion to variable names, so the time-step column is
		// found by its converted name.
		for(int i=0;i<colheader.length;i++)
		{
			String colhead = colheader[i];
		    if(Data.makeVarName(colhead,false).equals(timestep)) 
		    {
		    	timestep_index=i;
		    	break;
		    }
		}
		if(timestep_index<0)
		{
			SFIToolkit.errorln("{bf:" + timestep + "} not exists");
    		return 198;
		}
		// Only the main model sets the row count and writes the time-step column, so the fold
		// columns share those rows.
		if(colnum==0) 
		{
			df.setObsTotal(historyTable.getCellValues().length);
			historyTable.saveMetricToStataFrame(df, timestep_index, timestep, "Number of trees");
		}
		
		// first index is the training column, second the validation column
		String[] metric_indices = metricCols.get(metricName).trim().split(" ");
		for(int i=0;i<metric_indices.length;i++)
		{
			if(i==0) 
			{
				if(colnum==0) 
				{
					historyTable.saveMetricToStataFrame(df, Integer.parseInt(metric_indices[i]), "train_"+level, "Training "+metricName);
				}
				else
				{
					historyTable.saveMetricToStataFrame(df, Integer.parseInt(metric_indices[i]), "cv_train_"+level+"_"+colnum, "Training "+metricName+" on cross-validation model "+colnum);
				}
			}
			else if(i==1)
			{
				if(colnum==0)
				{
					historyTable.saveMetricToStataFrame(df, Integer.parseInt(metric_indices[i]), "valid_"+level, "Validation "+metricName);
				}
				else
				{
					historyTable.saveMetricToStataFrame(df, Integer.parseInt(metric_indices[i]), "cv_valid_"+level+"_"+colnum, "Validation "+metricName+" on cross-validation model "+colnum);
				}	
			}
			else
			{
				// Indices past the second are not used.
				break;
			}
		}
		return(0);
	}

	/**
	 * Builds a temporary frame of score history for one metric, with the main model's columns
	 * first and then one set per cross-validation model. Without a metric, logloss is used for
	 * classifiers and deviance otherwise. The user's name is kept for variable names and labels,
	 * while the H2O name selects the table column. The frame name, metric, description and, with
	 * cross-validation, the fold count are returned in local macros.
	 */
	private static int doPlot_scorehistory(StH2OTwoDimTable scorehistory, StH2OTwoDimTable[] cvScorehistory,
			String algorithm, StH2OModelGlobal.ModelCategory modelCat, boolean isClassifier, String metric) {
		
		int rc 				= 0;
		String stMetric 	= null;
		String h2oMetric 	= null;
		
		//// default metric depends on the model type
		if (metric == null) {
			if (isClassifier) {
				metric = "logloss";
			}
			else {
				metric = "deviance";
			}
			stMetric = metric;
		}
		else {
			stMetric = metric;
		}
		h2oMetric = StH2OModelGlobal.getH2OMetric(stMetric);
		
		Frame df 		= null;
		String frname 	= SFIToolkit.getTempName() + "_scorehistory";
		
		try {
			df = Frame.create(frname);
			rc = storeScoreHistoryMetric(df, scorehistory, 0, algorithm, modelCat, h2oMetric, stMetric);
			if (rc != 0) {
				return rc;
			}
			
			// one set of columns per cross-validation fold
			if (cvScorehistory != null) {
				for (int i = 0; i < cvScorehistory.length; i++) {
					// Fold numbers start at 1 so that they do not clash with the main model's 0.
					rc = storeScoreHistoryMetric(df, cvScorehistory[i], i + 1, algorithm, modelCat, h2oMetric, stMetric);
					if (rc != 0) {
						return rc;
					}
				}
			}
		}
		catch (FrameException e) {
			return StH2OError.failedToCreateStataFrame();
		}
		catch (Exception e) {
			return StH2OError.failedToStoreStataFrame();
		}
		
		Macro.setLocal("_scorehistory_frame", frname);
		Macro.setLocal("_scorehistory_metric", stMetric);
		Macro.setLocal("_scorehistory_metric_desc", StH2OModelGlobal.getMetricDescription(h2oMetric));
		if (cvScorehistory != null) {
			Macro.setLocal("_scorehistory_cv_fold", "" + cvScorehistory.length);
		}
		return 0;
	}
	
	/**
	 * Entry point that passes the current model's score histories, algorithm name, category and
	 * classifier flag to doPlot_scorehistory.
	 */
	public static int doPlotScoreHistory(StH2OCluster stcluster, String metric) {
		
		String estcmd 		= Macro.getGlobal("e(cmd)");
		String estmethod 	= Macro.getGlobal("e(method)");
		
		if (estcmd == null || !estcmd.startsWith("h2oml")) {
			return StH2OError.lastEstimateNotFound();
		}
		
		if (estmethod.equals("randomforest")) {
			StH2ORandomForestModel drf = (StH2ORandomForestModel) current_model;
			return doPlot_scorehistory(drf.getScorehistory(), drf.getCvScorehistory(), drf.getAlgoName(),
					drf.getModelCategory(), drf.isClassifier(), metric);
		}
		if (estmethod.equals("gbm")) {
			StH2OGBMModel gbm = (StH2OGBMModel) current_model;
			return doPlot_scorehistory(gbm.getScorehistory(), gbm.getCvScorehistory(), gbm.getAlgoName(),
					gbm.getModelCategory(), gbm.isClassifier(), metric);
		}
		return StH2OError.postestimationNotValid("h2omlgraph scorehistory");
	}
	
	/**
	 * Builds an individual conditional expectation plot frame. The frame is sorted on the
	 * response, and nquantiles rows are spread evenly across it. Partial dependence is requested
	 * for each of those rows and for the whole frame, giving one curve per quantile plus the
	 * overall curve. For a factor column, maxlevels limits the levels and the x values are encoded
	 * at the end. The sorted copy is a temporary H2O frame removed in the finally block, and the
	 * cluster's progress display is off while the requests run.
	 */
	private static int doPlot_ice(StH2OCluster stcluster, StH2OModel stmodel, StH2OFrame h2oframe, String column,
			String target, int maxlevels, int nquantiles, int nbins, StH2OPostest postest) {
		
		String response 	= stmodel.getParms().getResponseCol();
		String[] columns 	= h2oframe.getColNames();
		int colindex 		= StH2OFrameUtil.getColumnIndex(columns, column);
		
		// colindex below 0 means the column is not in the frame.
		if (colindex < 0) {
			return StH2OError.notFound("variable", column);
		}
		
		//// target() is required for multiclass models and not allowed otherwise
		if (stmodel.getModelCategory().equals(StH2OModelGlobal.ModelCategory.MULTINOMIAL)) {
			if (target == null) {
				SFIToolkit.errorln("option {bf:target()} must be specified for multiclass classification model");
				return 198;
			}
		}
		else if (target != null) {
			return StH2OError.optionOnlyAvailable("{bf:target()}", "multiclass classification");
		}
		
		String[] targetarr = null;
		if (target != null) {
			targetarr = StH2OUtil.parseQuotedStr(target);
			// One class is plotted at a time, so a second target is rejected.
			if (targetarr.length >= 2) {
				SFIToolkit.errorln("only one class is allowed in option {bf:target()}");
				return 198;
			}
		}
		
		boolean isfactor = false;
		if (h2oframe.getColTypes()[colindex].equals("enum")) {
			isfactor = true;
		}
		
		//// quantile rows are picked from the frame sorted on the response
		String sort_frame = StH2OFrame.sort(stcluster, h2oframe.getId(), new String[]{response}, new int[]{1});
		if (sort_frame == null) {
			SFIToolkit.errorln("failed to sort the H2O frame on column {bf:" + response + "}");
			return 198;
		}
		
		int rc 					= 0;
		StH2OFrame sortframe 	= new StH2OFrame(stcluster);
		sortframe.setId(sort_frame);
		sortframe.load(-1L, -1L);
		
		if (isfactor) {
			int nlevels = sortframe.getCardinality()[StH2OFrameUtil.getColumnIndex(sortframe.getColNames(), column)];
			// maxlevels -1 means all levels. A request above the column's level count is rejected,
			// and the sorted frame is removed first.
			if (maxlevels == -1) {
				maxlevels = nlevels;
			}
			else {
				if (nlevels < maxlevels) {
					SFIToolkit.errorln("option {bf:maxlevels()} must not exceed the number of levels in variable {bf:"
							+ column + "} in the H2O frame");
					stcluster.rmFrame(sort_frame);
					return 198;
				}
				rc = sortframe.getTopNLevels(column, maxlevels);
				if (rc > 0) {
					stcluster.rmFrame(sort_frame);
					return StH2OError.failedToPlotICE();
				}
			}
		}
		
		// save the current status of progress
		boolean prog 		= stcluster.isShowprogress();
		stcluster.setShowprogress(false);
		
		String labelstr 	= "";
		int labelcount 		= 0;
		String frname 		= SFIToolkit.getTempName() + "_ice";
		Frame stframe 		= null;
		String tmpcolumn 	= null;
		int targetindex 	= 0;
		long row 			= 0L;
		int qtile 			= 0;
		
		try {
			stframe = Frame.create(frname);
			
			//// one partial dependence curve per quantile observation
			for (int i = 0; i < nquantiles; i++) {
				// Rows are evenly spaced over the sorted frame: 101 rows with 11 quantiles give
				// rows 0, 10, …, 100. With one quantile the expression is 0.0/0.0, NaN, which
				// Math.round turns into 0, so row 0 is used.
				row = (int) Math.round((sortframe.getNrows() - 1.0) * i / (nquantiles - 1));
				StH2OTwoDimTable[] pddata = pdp_get_data(stcluster, stmodel, sortframe, response, new String[]{column},
						row, targetarr, nbins, false, false);
				if (pddata == null) {
					// A null result throws an exception without a message, so the catch block
					// cleans up and returns 198 without printing more.
					throw new Exception();
				}
				
				if (prog) {
					if (i == 0) {
						StH2OUtil.textln("");
						StH2OUtil.text("Progress (%): ");
					}
					// Integer division, so with 11 quantiles the steps print as 0, 10, 20, ...,
					// 100. A single quantile prints 100.
					StH2OUtil.text((nquantiles > 1 ? 100 / (nquantiles - 1) * i : 100) + " ");
				}
				
				Object[][] cellv = pddata[0].getCellValues();
				if (target != null) {
					// With a target, the target column takes variable 1 and every later index
					// shifts by one.
					targetindex = 1;
				}
				
				// 0: Create vars
				if (i == 0) {
					// The x column and the row count come from the first quantile's table, and the
					// later curves are written to the same rows.
					stframe.setObsTotal(cellv.length);
					if (target != null) {
						stframe.addVarStr("target", 1);
					}
					if (isfactor) {
						tmpcolumn = SFIToolkit.getTempName();
						stframe.addVarStr(tmpcolumn, 1);
					}
					else {
						stframe.addVarDouble(column);
					}
					// Variable indices: target at 1 if present, x at targetindex+1, curve i at
					// targetindex+i+2, and the overall curve at targetindex+nquantiles+2. With a
					// target and 11 quantiles, that is 1, 2, 3 to 13, and 14.
					stframe.setVarLabel(targetindex + 1, column);
				}
				if (i == 0) {
					stframe.addVarDouble("mean_response0");
					stframe.setVarLabel(targetindex + i + 2, "0th Percentile");
				}
				else {
					// Percentile labels round up. With 4 quantiles, i=1 gives 100/3 = 33 remainder
					// 1, so 34; i=2 gives 67 and i=3 gives 100. i=0 takes the other branch, so one
					// quantile never reaches the modulo by zero.
					qtile = 100 * i / (nquantiles - 1) + (100 * i % (nquantiles - 1) == 0 ? 0 : 1);
					stframe.addVarDouble("mean_response" + qtile);
					stframe.setVarLabel(targetindex + i + 2, qtile + "th Percentile");
				}
				
				// 1: Store values
				for (int j = 0; j < cellv.length; j++) {
					long obsidx = j + 1L;
					if (i == 0) {
						if (target != null) {
							// The target argument is written as given on each row.
							stframe.storeStr(targetindex, obsidx, target);
						}
						if (isfactor) {
							stframe.storeStr(targetindex + 1, obsidx, cellv[j][0].toString());
							
							//// build the value label definition for the factor levels
							if (labelstr.equals("")) {
								labelcount = 0;
								labelstr = labelstr + labelcount + " \"" + cellv[j][0].toString() + "\" ";
							}
							else if (!cellv[j][0].toString().equals(cellv[j - 1][0].toString())) {
								labelcount++;
								labelstr = labelstr + labelcount + " \"" + cellv[j][0].toString() + "\" ";
							}
						}
						else {
							stframe.storeNum(targetindex + 1, obsidx, (Double) cellv[j][0]);
						}
					}
					stframe.storeNum(targetindex + i + 2, obsidx, (Double) cellv[j][1]);
				}
			}
			if (prog) {
				StH2OUtil.textln("");
			}
			
			//// overall partial dependence over all observations
			StH2OTwoDimTable[] pddata = pdp_get_data(stcluster, stmodel, sortframe, response, new String[]{column}, -1L,
					targetarr, nbins, false, false);
			if (pddata == null) {
				throw new Exception();
			}
			Object[][] cellv = pddata[0].getCellValues();
			stframe.addVarDouble("mean_response");
			stframe.setVarLabel(targetindex + nquantiles + 2, "Partial dependence");
			for (int j = 0; j < cellv.length; j++) {
				long obsidx = j + 1L;
				stframe.storeNum(targetindex + nquantiles + 2, obsidx, (Double) cellv[j][1]);
			}
			
			if (nbins > 0) {
				// maxlevels is read only for factor columns. The histogram runs before encoding
				// because it matches levels by their text.
				rc = pdp_add_histogram(stcluster, stframe, sortframe, column, maxlevels, nbins);
				if (rc > 0) {
					throw new Exception("failed to plot ICE plot");
				}
			}
			if (isfactor) {
				// The encoded x is placed before the first curve column.
				rc = pdp_encode_string_column(frname, column, tmpcolumn, labelstr, "mean_response0");
				if (rc > 0) {
					throw new Exception("failed to plot ICE plot");
				}
			}
			
			Macro.setLocal("_ice_frame", frname);
			Macro.setLocal("_ice_factor", isfactor ? "1" : "0");
			Macro.setLocal("_ice_column", column);
			Macro.setLocal("_ice_nquantiles", "" + nquantiles);
			Macro.setLocal("_ice_postest_frame", postest.getFrame());
			if (postest.getFramelabel() != null) {
				Macro.setLocal("_ice_postest_label", postest.getFramelabel());
			}
			Macro.setLocal("_ice_postest_type", "" + postest.getType().value);
		}
		catch (FrameException e) {
			stcluster.rmFrame(sort_frame);
			stcluster.setShowprogress(prog);
			return StH2OError.failedToCreateStataFrame();
		}
		catch (Exception e) {
			stframe.drop();
			stcluster.rmFrame(sort_frame);
			stcluster.setShowprogress(prog);
			if (e.getMessage() != null) {
				SFIToolkit.errorln(e.getMessage());
			}
			return 198;
		}
		finally {
			// restore the progress mode
			stcluster.setShowprogress(prog);
			if (stcluster.rmFrame(sort_frame) > 0) {
				return StH2OError.failedToPlotICE();
			}
		}
		return 0;
	}
	
	/**
	 * Resolves the frame for an ICE plot as doPlotPDP does, then loads it, matches a single
	 * column, checks it against e(predictors) and sets the quantile count. Without nquantiles, 11
	 * are used, or the row count for smaller frames, e.g. 7 for a 7-row frame. An explicit count
	 * above the row count is rejected.
	 */
	public static int doPlotICE(StH2OCluster stcluster, boolean train, boolean valid, boolean test, String testframe,
			String frame, String framelabel, String column, String target, int maxlevels, int nquantiles, int nbins) {
		
		String estcmd 		= Macro.getGlobal("e(cmd)");
		String estmethod 	= Macro.getGlobal("e(method)");
		String predictors 	= Macro.getGlobal("e(predictors)");
		
		if (estcmd == null || !estcmd.startsWith("h2oml")) {
			return StH2OError.lastEstimateNotFound();
		}
		
		StH2OPostest postest = new StH2OPostest();
		postest.getPostest(train, valid, false, test, testframe, frame, framelabel);
		frame = postest.getFrame();
		
		//// cross-validation results are plotted on the training frame
		if (postest.getType() != StH2OPostest.PostestType.CV) {
			if (postest.getType() != StH2OPostest.PostestType.TEST
					&& StH2OPostest.current_type != StH2OPostest.PostestType.TEST) {
				if ((postest.getType() == StH2OPostest.PostestType.VALID
						|| StH2OPostest.current_type == StH2OPostest.PostestType.VALID) && frame == null) {
					return StH2OError.validationNotPerformed("current model");
				}
			}
			else {
				if (frame == null) {
					frame = current_model.getTestFrame();
				}
				if (frame == null) {
					return StH2OError.testNotPerformed("current model");
				}
				postest.setFrame(frame);
			}
		}
		else {
			postest.setType(StH2OPostest.PostestType.TRAIN);
			postest.setFrame(Macro.getGlobal("e(train_frame)"));
			frame = postest.getFrame();
		}
		
		if (frame != null) {
			if (!StH2OFrameDriver.h2oframes.containsKey(frame)) {
				return StH2OError.frameNotFound(frame);
			}
			
			int rc 					= 0;
			StH2OFrame h2oframe 	= new StH2OFrame(stcluster);
			h2oframe.setId(frame);
			rc = h2oframe.load(-1L, -1L);
			if (rc > 0) {
				return rc;
			}
			
			Map<String, Object> result = StH2OParser.getVarlist(h2oframe.getColNames(), column, h2oframe.getId(), true,
					false);
			rc = (Integer) result.get("rc");
			if (rc > 0) {
				return rc;
			}
			
			String varname = (String) result.get("varlist");
			// More than one matched name is rejected.
			if (varname.split(" ").length >= 2) {
				SFIToolkit.errorln("only one variable allowed");
				return 198;
			}
			
			rc = StH2OModelUtil.validGraphFrame(h2oframe, predictors.split(" "), varname.split(" "));
			if (rc > 0) {
				return rc;
			}
			
			//// default number of quantiles is 11, limited by the number of observations
			if (nquantiles < 0) {
				if (h2oframe.getNrows() < 11L) {
					nquantiles = (int) h2oframe.getNrows();
				}
				else {
					nquantiles = 11;
				}
			}
			else if (nquantiles > h2oframe.getNrows()) {
				SFIToolkit.errorln("option {bf:nquantiles()} must not exceed the number of observations in H2O frame {bf:"
						+ h2oframe.getId() + "}");
				return 198;
			}
			
			if (estmethod.equals("randomforest")) {
				StH2ORandomForestModel drf = (StH2ORandomForestModel) current_model;
				return doPlot_ice(stcluster, drf, h2oframe, varname, target, maxlevels, nquantiles, nbins, postest);
			}
			if (estmethod.equals("gbm")) {
				StH2OGBMModel gbm = (StH2OGBMModel) current_model;
				return doPlot_ice(stcluster, gbm, h2oframe, varname, target, maxlevels, nquantiles, nbins, postest);
			}
			return StH2OError.postestimationNotValid("h2omlgraph ice");
		}
		return StH2OError.noCurrentFrameSetForH2OML();
	}
	
	/**
	 * Adds two variables to stframe: a vertical offset for each value and a 0-255 color from the
	 * feature values. It returns the sum of the absolute values of column. On a lookup failure it
	 * returns -1.0.
	 */
	private static double shap_get_yvalue(StH2OCluster stcluster, StH2OFrame h2oframe, StH2OFrame h2ocontrib,
			String column, Frame stframe) {
		
		// 100 bins span the contribution range, and each value's offset from the centre of its bin
		// is scaled to [-1, 1]. Example: with min 0 and max 1, value 0.237 falls in bin 23 with
		// centre 0.235, giving offset 0.4. The maximum lands in bin 100, which is moved back to
		// 99.
		int nbin 			= 100;
		int contribindex 	= StH2OFrameUtil.getColumnIndex(h2ocontrib.getColNames(), column);
		
		if (contribindex < 0) {
			StH2OError.varNotFoundinFrame(h2ocontrib.getId(), column);
			return -1.0;
		}
		
		double max 		= h2ocontrib.getMaxs()[contribindex];
		double min 		= h2ocontrib.getMins()[contribindex];
		double interval = (max - min) / nbin;
		
		//// vertical offsets: position of each contribution within its bin, scaled to [-1, 1]
		stframe.addVarDouble(column + "__y");
		int vary = stframe.getVarIndex(column + "__y");
		stframe.setVarLabel(vary, "original values of " + column);
		
		int var 		= stframe.getVarIndex(column);
		int loc 		= 0;
		double val 		= 0.0;
		long nobs 		= stframe.getObsTotal();
		double absSum 	= 0.0;
		
		// absSum adds |contribution| over the rows; the caller ranks columns by it.
		for (int i = 0; i < nobs; i++) {
			val = stframe.getNum(var, i + 1);
			loc = (int) ((val - min) / interval);
			loc = loc == nbin ? loc - 1 : loc;
			stframe.storeNum(vary, i + 1, (val - min - (loc + 0.5) * interval) / (0.5 * interval));
			absSum += Math.abs(val);
		}
		
		int colindex 	= StH2OFrameUtil.getColumnIndex(h2oframe.getColNames(), column);
		String coltype 	= h2oframe.getColTypes()[colindex];
		
		//// colors: feature values scaled to 0-255
		stframe.addVarDouble(column + "__c");
		int varc = stframe.getVarIndex(column + "__c");
		stframe.setVarLabel(varc, "colors of " + column);
		
		// Data is held by column, so row i here lines up with row i of stframe. The caller loads
		// this frame with the contribution frame's row count.
		ArrayList<Object> datafr 	= (ArrayList) h2oframe.getData().get(colindex);
		String data 				= null;
		
		if (coltype.equals("enum")) {
			Map<String, Integer> levelmap = h2oframe.levels(column);
			if (levelmap == null) {
				return -1.0;
			}
			int nlevels = levelmap.size();
			for (int i = 0; i < nobs; i++) {
				data = datafr.get(i).toString();
				if (!data.equals("")) {
					// Enum colours run from 255 for code 0 down to 0 for the last code: with 3
					// levels, codes 0, 1 and 2 give 255, 128 and 0. Empty values get no colour.
					stframe.storeNum(varc, i + 1,
							Math.round(255.0 * (1.0 - levelmap.get(data).intValue() * 1.0 / (nlevels - 1))));
				}
			}
		}
		else {
			double maxv = h2oframe.getMaxs()[colindex];
			double minv = h2oframe.getMins()[colindex];
			for (int i = 0; i < nobs; i++) {
				data = datafr.get(i).toString();
				if (!data.equals("") && !Missing.isMissing(Double.parseDouble(data))) {
					// Numeric colours scale inversely with the value, so the minimum gives 255 and
					// the maximum 0. Empty or missing values get no colour.
					stframe.storeNum(varc, i + 1,
							Math.round(255.0 * (1.0 - (Double.parseDouble(data) - minv) / (maxv - minv))));
				}
			}
		}
		return absSum;
	}

	/**
	 * Builds the data for a SHAP summary plot. When samples is positive and below the row count, a
	 * random sample of rows is sliced into a temporary frame. Contributions are predicted for
	 * those rows and copied into a temporary host frame, and the feature rows are loaded
	 * alongside. For each kept column, shap_get_yvalue adds offset and colour variables and
	 * returns a total absolute contribution, which ranks the columns. The ranked and dropped
	 * columns go to local macros, and the temporary H2O frames are removed at the end.
	 */
	private static int doPlot_shap_summary(StH2OCluster stcluster, StH2OModel stmodel, StH2OFrame h2oframe, String columns, long samples, long seed, int top, StH2OPostest postest) {
		StH2OJob 	job 		= null;
		int 		rc 			= 0;
		boolean 	sampled 	= false;
		String 		subh2oframe = null;
		
		// draw a random sample of rows when samples() is given and the frame is larger
		if (samples > 0 && h2oframe.getNrows() > samples) {
            // All row indices are shuffled, the first samples are kept and then sorted, so the
            // slice keeps the frame's row order; 1000 rows with samples 200 keep 200 distinct
            // rows. A seed of -1 means an unseeded shuffle.
            List<Long> range = LongStream.range(0, h2oframe.getNrows()).boxed().collect(Collectors.toList());
            if(seed != -1) {
                Collections.shuffle(range, new Random(seed));
            }
            else {
                Collections.shuffle(range);
            }
            List<Long> arr = range.stream().limit(samples).collect(Collectors.toList());
            Collections.sort(arr);
            subh2oframe = StH2OFrame.sliceByRow(stcluster, h2oframe.getId(), arr.stream().mapToLong(l->l).toArray());
			sampled = true;
		}
		else {
			subh2oframe = h2oframe.getId();
		}
		
		// A failed slice returns 198.
		if (subh2oframe == null) 
			return (198);
		
		StH2OFrame 	h2ocontrib = new StH2OFrame(stcluster);
		
		
		Map<String,Object> params = new LinkedHashMap<String,Object>();
		params.put("predict_contributions", "true");
		
		JSONObject jobObject = null;
		jobObject = stcluster.stconn.doH2ORequest("/4/Predictions/models/" + stmodel.getModelId() + "/frames/" + subh2oframe, "POST", params, null);
		if (jobObject == null) 	
			return (StH2OError.failedToPredict());
		job = new StH2OJob(stcluster, jobObject);
		rc = job.poll();
		if (rc > 0) {
			// On job failure the sample frame is removed. An exception message is printed and the
			// job's code returned; without one, the prediction error code is returned.
			if (sampled)
				stcluster.rmFrame(subh2oframe);
			if (job.getException() != null)
				SFIToolkit.errorln(job.getException());
			else 
				return (StH2OError.failedToPredict());
			return (rc);
		}
		h2ocontrib.setId(job.getDestKey());
		h2ocontrib.load(-1, -1);
		
		
		String 		stcontrib = SFIToolkit.getTempName() + "_contrib";
		Frame 		df 		  = null;
		
		try {
			df = Frame.create(stcontrib);
			// A positive code from copying removes both H2O frames and drops the host frame.
			if (h2ocontrib.toStataFrame(df, h2ocontrib.getNrows()) > 0) {
				stcluster.rmFrame(h2ocontrib.getId());
				if (sampled)
					stcluster.rmFrame(subh2oframe);
				df.drop();
				return StH2OError.failedToPlotShapSummary();
			}
		}
		catch (FrameException e) {
			stcluster.rmFrame(h2ocontrib.getId());
			if (sampled)
				stcluster.rmFrame(subh2oframe);
			return (StH2OError.failedToCreateStataFrame());
		}
		
		
		StH2OFrame sth2oframe = new StH2OFrame(stcluster);
		sth2oframe.setId(subh2oframe);
		sth2oframe.load(h2ocontrib.getNrows(), 0);
		
		String  cols[]   = null;
		String  cols2[]  = null;
		String  filtercol= "";
		if(columns==null)
		{
			cols2 = Macro.getGlobal("e(predictors)").split(" ");
		}
		else
		{
			cols2 =columns.split(" ");
		}
		// Only names present in the contribution frame are kept.
		for (int i=0;i<cols2.length;i++)
		{
			if(StH2OFrameUtil.getColumnIndex(h2ocontrib.getColNames(), cols2[i])>=0)
				filtercol+=cols2[i]+" " ;
		}
		cols = filtercol.trim().split(" ");
		// top is capped only when no column list was given, and a negative top (not given) means
		// every column. With a column list, top is not used here.
		if (columns == null && (top < 0 || top > cols.length))
		    top = cols.length;

		double contrib_avg[] = new double [cols.length];
		Integer contrib_idx[] = new Integer [cols.length];
		
		for (int i=0; i<cols.length; i++) {
			contrib_avg[i] = shap_get_yvalue(stcluster, sth2oframe, h2ocontrib, cols[i], df);
			if (contrib_avg[i]<0){
				stcluster.rmFrame(h2ocontrib.getId());
				df.drop();
				return StH2OError.failedToPlotShapSummary();
			}
			contrib_idx[i] = i;
		}

		// The indices are sorted by total absolute contribution, smallest first.
		Arrays.sort(contrib_idx, new Comparator<Integer>() {
			@Override
			public int compare(final Integer o1, final Integer o2) {
				return Double.compare(contrib_avg[o1], contrib_avg[o2]);
			}
		});

        String feature_importance_cols = "";
        String drop_cols = "";
		if (columns == null) {
            // Taking from the end gives the top columns, and prepending leaves them in ascending
            // order. Example: sums x1 5, x2 9, x3 2 with top 2 give "x1 x2", and x3 is dropped.
            for (int i = 0; i < top; i++) {
                feature_importance_cols = cols[contrib_idx[cols.length-i-1]] + " " + feature_importance_cols;
            }
            for (int i = top; i < cols.length; i++) {
                drop_cols = drop_cols + " "+ cols[contrib_idx[cols.length - i - 1]];
            }
        }
        else {
            // With a column list, each kept column is listed smallest total first, and the
            // predictors not listed are dropped.
            for (int i = 0; i < cols.length; i++) {
                feature_importance_cols = feature_importance_cols + " " + cols[contrib_idx[i]];
            }
            List<String> allcols = new ArrayList<String>(Arrays.asList(Macro.getGlobal("e(predictors)").split(" ")));
            List<String> selcols = new ArrayList<String>(Arrays.asList(cols));
            allcols.removeAll(selcols);
            drop_cols = allcols.stream().collect(Collectors.joining(" "));
        }
		
		Macro.setLocal("_shap_frame", stcontrib);
        Macro.setLocal("_shap_frame_variable", feature_importance_cols.trim());
        Macro.setLocal("_shap_frame_drop_variable", drop_cols.trim());
        Macro.setLocal("_shap_postest_frame", postest.getFrame());
        if(postest.getFramelabel()!=null)
        	Macro.setLocal("_shap_postest_label", postest.getFramelabel());
        Macro.setLocal("_shap_postest_type", postest.getType().value+"");
    			
		// Cleanup runs after the macros are set. A failed removal drops the host frame and reports
		// the error.
		if (sampled && stcluster.rmFrame(subh2oframe) > 0) {
			df.drop();
			return StH2OError.failedToPlotShapSummary();
		}
		if (stcluster.rmFrame(h2ocontrib.getId()) > 0) {
			df.drop();
			return StH2OError.failedToPlotShapSummary();
		}
		return (0);
	}
	
	/**
	 * Builds the data for a SHAP values plot of one row, a 0-based index checked against the row
	 * count. The row is sliced into a temporary frame, and contributions and a plain prediction
	 * are requested for it as two jobs. A host frame gets one observation per contribution column,
	 * holding the variable name, the row's value as text and the contribution. The prediction, the
	 * columns to show or drop, and top go to local macros, and the temporary H2O frames are
	 * removed.
	 */
	private static int doPlot_shap_values(StH2OCluster stcluster, StH2OModel stmodel, StH2OFrame h2oframe, String columns, long row, int top, StH2OPostest postest) {
		if (row >= h2oframe.getNrows()) {
			SFIToolkit.errorln("option {bf:obs()} must be less than or equal to number of "
					+ "observation in the H2O frame {bf:"+h2oframe.getId()+"}");
			return (198);
		}
        String tmpfr = StH2OFrame.sliceByRow(stcluster, h2oframe.getId(), new long[]{row});
        int rc=0;
        if (tmpfr == null)
            return (198);
        StH2OFrame strow = new StH2OFrame(stcluster);
        strow.setId(tmpfr);
        strow.load(-1, -1);
        StH2OFrame h2ocontrib = new StH2OFrame(stcluster);
        StH2OFrame h2opredict = new StH2OFrame(stcluster);
        boolean prog = stcluster.isShowprogress();
        // Progress output is off during both jobs and is restored on each return path that
        // follows.
        stcluster.setShowprogress(false);
        Map<String,Object> params = new LinkedHashMap<String,Object>();
        params.put("predict_contributions", "true");
        JSONObject jobObject = null;
        jobObject = stcluster.stconn.doH2ORequest("/4/Predictions/models/" + stmodel.getModelId() + "/frames/" + strow.getId(), "POST", params, null);
        if (jobObject == null) {
        		stcluster.setShowprogress(prog);
        		stcluster.rmFrame(tmpfr);
        		return (StH2OError.failedToPredict());
        }
        StH2OJob job = new StH2OJob(stcluster, jobObject);
        rc = job.poll();
        if (rc > 0) {
	        stcluster.setShowprogress(prog);
	        stcluster.rmFrame(tmpfr);
	        if (job.getException() != null)
	            SFIToolkit.errorln(job.getException());
	        else
	        		return (StH2OError.failedToPredict());
	        return (rc);
        }
        h2ocontrib.setId(job.getDestKey());
        h2ocontrib.load(-1, -1);
        // Passing no parameters requests an ordinary prediction for the same row.
        jobObject = stcluster.stconn.doH2ORequest("/4/Predictions/models/" + stmodel.getModelId() + "/frames/" + strow.getId(), "POST", null, null);
        if (jobObject == null) {
        	stcluster.setShowprogress(prog);
        	stcluster.rmFrame(tmpfr);
        	stcluster.rmFrame(h2ocontrib.getId());
    		return (StH2OError.failedToPredict());
        }
        job = new StH2OJob(stcluster, jobObject);
        rc = job.poll();
        if (rc > 0) {
	        stcluster.setShowprogress(prog);
	        stcluster.rmFrame(tmpfr);
	        stcluster.rmFrame(h2ocontrib.getId());
	        if (job.getException() != null)
	            SFIToolkit.errorln(job.getException());
	        else
	        	return (StH2OError.failedToPredict());
	        return (rc);
        }
        h2opredict.setId(job.getDestKey());
        h2opredict.load(-1,-1);
        stcluster.setShowprogress(prog);
        	
        	
        String cols[] = null;
        String cols2[] = null;
        String filtercol = "";
        String drop_cols = "";
		if (columns==null)
		{
			cols2 = Macro.getGlobal("e(predictors)").split(" ");
		}
		else
		{
			cols2 =columns.split(" ");
		}
		for (int i=0;i<cols2.length;i++)
		{
			if(StH2OFrameUtil.getColumnIndex(h2ocontrib.getColNames(), cols2[i])>=0)
				filtercol+=cols2[i]+" " ;
		}
		cols = filtercol.trim().split(" ");

		// With a column list, top becomes the number of kept columns and the unlisted predictors
		// are dropped. Otherwise top is capped at the number of kept columns.
		if (columns != null) {
            top=cols.length;
            List<String> allcols = new ArrayList<String>(Arrays.asList(Macro.getGlobal("e(predictors)").split(" ")));
            List<String> selcols = new ArrayList<String>(Arrays.asList(cols));
            allcols.removeAll(selcols);
            drop_cols = allcols.stream().collect(Collectors.joining(" "));
        }
        else if (top > cols.length)
            top = cols.length;
        String      contrib = SFIToolkit.getTempName() + "_contrib";
        Frame       df      = null;

        try {
            df = Frame.create(contrib);
            // One observation is made per contribution column.
            df.setObsTotal(h2ocontrib.getNcols());
            df.addVarStr("variable", 32);
            df.addVarStr("value", 32);
            df.addVarDouble("contribution");
            String[]                    colNames    = h2ocontrib.getColNames();
            ArrayList<ArrayList<Object>> rowData = strow.getData();
            double                      contribution = 0;
		
            for (int i = 0; i < h2ocontrib.getNcols(); i++) {
                df.storeStr(1, i + 1, colNames[i]);
                // Contribution data is held by column, so column i, row 0 is the single row's
                // contribution.
                contribution = Double.parseDouble(h2ocontrib.getData().get(i).get(0).toString());
                df.storeNum(3, i + 1, contribution);
                for(int j=0;j<strow.getNcols();j++)
                {
                	if (strow.getColNames()[j].equals(colNames[i])) {
                	    // Numeric values are formatted with %9.0g, and NaN shows as "."; other
                	    // types are stored as their text. A contribution column without a
                	    // same-named column in the row gets no value text.
                	    if (strow.getColTypes()[j].equals("int") || strow.getColTypes()[j].equals("real")) {
                	        if (Double.isNaN(Double.parseDouble("" + rowData.get(j).get(0))))
                	            df.storeStr(2, i + 1, ".");
                	        else
                	            df.storeStr(2, i + 1, SFIToolkit.formatValue(Double.parseDouble("" + rowData.get(j).get(0)), "%9.0g").trim());
                	    }
                	    else
                    	    df.storeStr(2, i + 1, rowData.get(j).get(0).toString());
				    }
                }
            }
        }
        catch (FrameException e) {
            stcluster.rmFrame(tmpfr);
            stcluster.rmFrame(h2ocontrib.getId());
            stcluster.rmFrame(h2opredict.getId());
            if (df != null)
                df.drop();
            return (StH2OError.failedToCreateStataFrame());
        }
        catch (Exception e) {
        	stcluster.rmFrame(tmpfr);
        	stcluster.rmFrame(h2ocontrib.getId());
        	stcluster.rmFrame(h2opredict.getId());
        	if (df != null)
        		df.drop();
        	return (StH2OError.failedToStoreStataFrame());
        }
        
        if (stcluster.rmFrame(tmpfr) > 0)
            return (StH2OError.failedToPlotShapValues());
        if (stcluster.rmFrame(h2ocontrib.getId()) > 0)
            return (StH2OError.failedToPlotShapValues());
        if (stcluster.rmFrame(h2opredict.getId()) > 0)
        		return (StH2OError.failedToPlotShapValues());
        
        Macro.setLocal("_shap_frame", contrib);
        // The prediction is the first column of the first row of the prediction frame.
        Macro.setLocal("_shap_prediction", h2opredict.getData().get(0).get(0).toString());
        // _shap_frame_variable gets a single space when no column list was given.
        if(columns!=null)
        	Macro.setLocal("_shap_frame_variable", String.join(" ", cols));
        else
        	Macro.setLocal("_shap_frame_variable", " ");
        Macro.setLocal("_shap_frame_drop_variable", drop_cols.trim());
        Macro.setLocal("_shap_top", ""+top);
        Macro.setLocal("_shap_postest_frame", postest.getFrame());
        if(postest.getFramelabel()!=null)
        	Macro.setLocal("_shap_postest_label", postest.getFramelabel());
        Macro.setLocal("_shap_postest_type", postest.getType().value+"");
		
		return (0);
	}
	
	/**
	 * Entry point for SHAP plots: a negative row requests the summary plot, and any other row
	 * requests the values of that row. Multiclass models are refused for both. The frame is
	 * resolved as in doPlotPDP, then loaded and checked. Columns are matched only when given, and
	 * validGraphFrame receives null when there is no list.
	 */
	public static int doPlotShap(StH2OCluster stcluster, boolean train, boolean valid, boolean test, String testframe, String frame, String framelabel, String columns, long samples, long seed, int top, long row) {
		String 	estcmd 		= Macro.getGlobal("e(cmd)");
		String 	estmethod 	= Macro.getGlobal("e(method)");
		String 	predictors 	= Macro.getGlobal("e(predictors)");
		
		if (estcmd == null || !estcmd.startsWith("h2oml")) {
			return (StH2OError.lastEstimateNotFound()); 
		}
		
		StH2OModelGlobal.ModelCategory category = current_model.getModelCategory();
		
		if (category.equals(StH2OModelGlobal.ModelCategory.MULTINOMIAL)) {
			// The graph named in the error follows the row argument.
			if (row < 0)
				return (StH2OError.graphNotAvailable("shapsummary","multiclass classification"));
			else
				return (StH2OError.graphNotAvailable("shapvalues","multiclass classification"));
		}
		
		StH2OPostest postest = new StH2OPostest();
		
		postest.getPostest(train, valid, false, test, testframe, frame, framelabel);
		frame = postest.getFrame();
		// Both the requested type and the stored current type are checked for test and validation.
		// A cross-validation request falls back to the training frame named in e(train_frame).
		if (postest.getType() != StH2OPostest.PostestType.CV) {
			if (postest.getType() == StH2OPostest.PostestType.TEST || StH2OPostest.current_type == StH2OPostest.PostestType.TEST) {
				if (frame == null)
					frame = current_model.getTestFrame();
				if (frame == null)
					return StH2OError.testNotPerformed("current model");
				postest.setFrame(frame);
			}
			else if (postest.getType() == StH2OPostest.PostestType.VALID || StH2OPostest.current_type == StH2OPostest.PostestType.VALID) {
				if (frame == null)
					return StH2OError.validationNotPerformed("current model");
			}
		}
		else {
			postest.setType(StH2OPostest.PostestType.TRAIN);
			postest.setFrame(Macro.getGlobal("e(train_frame)"));
			frame = postest.getFrame();
		}
		if (frame != null) {
			if (!StH2OFrameDriver.h2oframes.containsKey(frame))
				return (StH2OError.frameNotFound(frame));
			
			int rc = 0;
			StH2OFrame h2oframe = new StH2OFrame(stcluster);
			h2oframe.setId(frame);
			rc = h2oframe.load(-1, -1);
			if (rc > 0) 
				return (rc);
			
			String varlist = null;
			if (columns != null) {
				Map<String,Object> result = StH2OParser.getVarlist(h2oframe.getColNames(), columns, h2oframe.getId(), true, false);
				rc = (Integer) result.get("rc");
				if (rc > 0) 
					return (rc);
				varlist = (String) result.get("varlist");
			}
				
			rc = StH2OModelUtil.validGraphFrame(h2oframe, predictors.split(" "), varlist == null ? null : varlist.split((" ")));
			if (rc > 0) 
				return (rc);
			if (row < 0) {
				if (estmethod.equals("randomforest")) {
					StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;				
					return (doPlot_shap_summary(stcluster, drf, h2oframe, varlist, samples, seed, top, postest));
				}
				else if (estmethod.equals("gbm")) {
					StH2OGBMModel gbm = (StH2OGBMModel)current_model;				
					return (doPlot_shap_summary(stcluster, gbm, h2oframe, varlist, samples, seed, top, postest));
				}
				else
					return (StH2OError.postestimationNotValid("h2omlgraph shapsummary"));
			}
			else {
				if (estmethod.equals("randomforest")) {
					StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;				
					return (doPlot_shap_values(stcluster, drf, h2oframe, varlist, row, top, postest));
				}
				else if (estmethod.equals("gbm")) {
					StH2OGBMModel gbm = (StH2OGBMModel)current_model;				
					return (doPlot_shap_values(stcluster, gbm, h2oframe, varlist, row, top, postest));
				}
				else 
					return (StH2OError.postestimationNotValid("h2omlgraph shapvalues"));
			}
		}
		return (StH2OError.noCurrentFrameSetForH2OML());
	}
	
	/**
	 * Removes the models the cluster lists, sending a DELETE to /3/DKV/ for each name in turn and
	 * stopping at the first failure, then clears the cached state with clearCache. Any exception
	 * while reading the model list returns the retrieval error. When the cluster lists no models,
	 * the method returns before clearCache, so the static state is left as it is.
	 */
	public static int doClearAllModels(StH2OCluster stcluster) {
		Map<String,Object> params = new LinkedHashMap<String,Object>();
		params.put("cascade", "true");
		JSONObject jsonObject = null;
		jsonObject = stcluster.stconn.doH2ORequest("/3/Models", "GET", null, null);
		if (jsonObject == null) 
			return (StH2OError.failedToRetrieveAllModels());
		try {
			JSONArray jmodels = (JSONArray)jsonObject.get("models");
			int nm = jmodels.size();
			if (nm <= 0)
				return (0);
			for (int i = 0; i < nm; i++) {
				JSONObject mobj  = (JSONObject)jmodels.get(i);
				// Each entry holds the model's name under model_id.name.
				JSONObject idobj = (JSONObject)mobj.get("model_id");
				String name = (String)idobj.get("name");
				jsonObject = stcluster.stconn.doH2ORequest("/3/DKV/" + name, "DELETE", null, null);
				if (jsonObject == null) 
					return (StH2OError.failedToRemoveModel(name));
			}
		}
		catch (Exception e) {
			return (StH2OError.failedToRetrieveAllModels());
		}
		clearCache();
		return (0);
	}
	
	/**
	 * Resets the static state behind postestimation: no current model, StH2OPostest's current
	 * sample reset, and no grid summary. After this, doSelect reports a missing grid summary until
	 * a new one is built.
	 */
	public static void clearCache() {
		current_model = null;
		StH2OPostest.resetCurrent();
		StH2OGrid.current_grid_models = null;
		StH2OGrid.current_grid_max_id = 0;
	}

}
