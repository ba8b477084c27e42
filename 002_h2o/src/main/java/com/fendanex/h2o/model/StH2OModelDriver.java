package com.fendanex.h2o.model;

import com.fendanex.h2o.StH2OError;
import com.fendanex.h2o.StH2OParser;
import com.fendanex.h2o.StH2OUtil;
import com.fendanex.h2o.frame.StH2OFrame;
import com.fendanex.h2o.frame.StH2OFrameDriver;
import com.fendanex.h2o.frame.StH2OFrameUtil;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.Missing;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.Scalar;
import java.util.Map;

public class StH2OModelDriver {

	public static StH2OModel	current_model = null;

	private StH2OModelDriver() {
	}

	public static int getResponseType ( StH2OCluster stcluster, 
										String response ) {
		if (StH2OFrameDriver.curframe == null) {
			return StH2OError.noCurrentFrameSetForH2OML();
		}

		// Only a single response name is accepted, separated by one space.
		if (response.split(" ").length > 1) { //only 1 variable allowed
			SFIToolkit.errorln("too many variables specified");
			return 103;
		}

		StH2OFrame curfr = StH2OFrameDriver.h2oframes.get(StH2OFrameDriver.curframe);
		// Column names, types and cardinalities are read from the frame, so a partly loaded frame
		// is loaded first and stored back into the frame map.
		if (!curfr.isComplete()) {
			if (curfr.load(-1L, -1L) > 0) {
				return 198;
			}
			StH2OFrameDriver.h2oframes.replace(StH2OFrameDriver.curframe, curfr);
		}

		String[] colNames = curfr.getColNames();
		String[] colTypes = curfr.getColTypes();
		int[] colCards = curfr.getCardinality();

		// get varlist using StH2OParser
		Map<String, Object> result = StH2OParser.getVarlist(colNames, response, 
															null, true, false);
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
			SFIToolkit.executeCommand("sreturn local resplevel " + colCards[colidx], false);
		}

		return 0;
	}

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
			if (stgrid.parseGrid(drfargs) > 0) {
				return 198;
			}
			modelid = stgrid.train(stcluster, stdrf);
			stdrf.setGrid(stgrid);
		}
		// A null id means training, or grid training, failed.
		if (modelid == null) {
			return 198;
		}
		// The model is fetched from the cluster before it becomes current and its e() results are
		// stored.
		stdrf.setModelId(modelid);
		stdrf.getModel(stcluster, false);
		current_model = stdrf;

		stdrf.storeEstimateResults(null);
		StH2OPostest.resetCurrent();

		// clear grid
		StH2OGrid.current_grid_models = null;
		StH2OGrid.current_grid_max_id = 0;

		return 0;
	}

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
			if (stgrid.parseGrid(gbmargs) > 0) {
				return 198;
			}
			modelid = stgrid.train(stcluster, stgbm);
			stgbm.setGrid(stgrid);
		}
		if (modelid == null) {
			return 198;
		}
		stgbm.setModelId(modelid);
		stgbm.getModel(stcluster, false);
		current_model = stgbm;

		stgbm.storeEstimateResults(null);
		StH2OPostest.resetCurrent();

		// clear grid
		StH2OGrid.current_grid_models = null;
		StH2OGrid.current_grid_max_id = 0;

		return 0;
	}

	public static int doReplay(StH2OCluster stcluster) {
		String estcmd = Macro.getGlobal("e(cmd)");
		String estmethod = Macro.getGlobal("e(method)");
		String modelid = Macro.getGlobal("e(model_id)");
		String gridid = Macro.getGlobal("e(grid_id)");
		String restoreName = Macro.getGlobal("e(restore)");

		if (!estcmd.startsWith("h2oml")) {
			return StH2OError.lastEstimateNotFound();
		}
		StH2OGrid stgrid = null;
		// Relies on current_model still holding the model that produced these e() results.
		if (gridid != null) {
			stgrid = current_model.getGrid();
		}

		StH2OModel restoreModel = null;
		// A model saved under the e(restore) name is reused as is. Otherwise the model is rebuilt
		// from e() and the parameters of current_model, then fetched from the cluster.
		if (restoreName != null && StH2OEstimatesDriver.models.containsKey(restoreName)) {
			restoreModel = StH2OEstimatesDriver.models.get(restoreName);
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
				stdrf.set_Parms((StH2ORandomForestParameters)current_model.get_Parms());
				stdrf.setGrid(stgrid);
				stdrf.getModel(stcluster, false);
			}

			// remove previous test metrics
			stdrf.setTestMetric(null);
			stdrf.setTestFrame(null);

			current_model = stdrf;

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
			return StH2OError.lastEstimateNotFound();
		}

		return 0;
	}

	public static int doPredict(StH2OCluster stcluster, String preds, boolean bmu,
								boolean bpr, boolean bclass, double threshold,
								String outcome, String frame) {

		String estcmd = Macro.getGlobal("e(cmd)");
		String estmethod = Macro.getGlobal("e(method)");

		if (!estcmd.startsWith("h2oml") || current_model == null) {
			return StH2OError.lastEstimateNotFound();
		}

		// Frame lookup order: an explicit frame, then the current frame for default
		// postestimation, then the postestimation frame, then the training or validation frame
		// named in e(). Cross-validation has no frame to predict on.
		if (frame == null) {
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

		if (!StH2OFrameDriver.h2oframes.containsKey(frame)) {
			return StH2OError.frameNotFound(frame);
		}

		if (estmethod.equals("randomforest")) {
			StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;

			// The training frame matches the model by definition, so only other frames are checked
			// for compatible columns.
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

		return StH2OError.postestimationNotValid("h2omlpredict");
	}

	/**
	 * Derives the binary metrics from one row of confusion counts. Zero denominators give NaN or
	 * Infinity rather than an exception. The result order is fixed: getConfusionMatrixMetrics
	 * reads entries by index, so any reordering must change its switch too. Example: tn=50, fn=10,
	 * fp=5, tp=35 gives precision 0.875, recall 0.778, F1 0.824, accuracy 0.85 and MCC
	 * 1700/sqrt(40*45*55*60) = 0.698.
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
		// A near-zero numerator or margin product makes MCC 0 instead of dividing by a tiny or
		// zero denominator.
		if (Math.abs(mcc) < 1e-6 || Math.abs((tps + fps) * (tps + fns) * 
			(tns + fps) * (tns + fns)) < 1e-6) {
			mcc = 0;
		}
		else {
			mcc = mcc / Math.sqrt((tps + fps) * (tps + fns) * (tns + fps) * (tns + fns));
			// Clamping keeps rounding error from pushing MCC outside [-1, 1].
			if (mcc > 1)
				mcc = 1;
			else if (mcc < -1)
				mcc = -1;
		}

		/* min per class accuracy and mean per class accuracy */
		min_per_class_accuracy = (tnr < tpr) ? tnr : tpr;
		mean_per_class_accuracy = 0.5 * ((tps / (tps + fns)) + (tns / (tns + fps)));

		/* val array */
		val[0] = f1;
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
	 * Each table row holds threshold, tn, fn, fp and tp in columns 0 to 4. Returns those five
	 * values for one selected row, in the same order.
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

		for (int i = 0; i < nrow; i++) {
			tns = (double)cellv[i][1];
			fns = (double)cellv[i][2];
			fps = (double)cellv[i][3];
			tps = (double)cellv[i][4];

			values = calculateMetrics(tns, fns, fps, tps);

			if (metric != null) {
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
			// For these counts and rates, lower is better, so the minimum is taken. On ties the
			// earliest row wins.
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
				// For all other metrics the maximum is taken. Missing cells are skipped because a
				// Stata missing value sorts above every real value and would otherwise always win.
				// If every cell is missing, row 0 is used.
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
				for (int i = 1; i < nrow; i++) {
					if (mvalue[i] > maxv && !Missing.isMissing(mvalue[i])) {
						maxv = mvalue[i];
						idx = i;
					}
				}
			}
		}
		else {
			// With no metric, the row is chosen by the requested threshold.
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

		return res;
	}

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
			// With no frame given, a test-sample request reports on the frame the model was last
			// tested on.
			stmm = stmodel.getTestMetric();

			if (postest.getFrame() == null) {
				postest.setFrame(stmodel.getTestFrame());
			}
		}
		else if (postest.getType() == StH2OPostest.PostestType.NOTEST) {
			stmm = stmodel.getNoTestMetric();
		}
		else {
			// Any other type reads the metrics from the last evaluation on an explicit frame.
			stmm = stmodel.getEvaluateMetric();
		}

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

		if (!(stmm instanceof StH2OBinomialMetric) && 
			!(stmm instanceof StH2OMultinomialMetric)) {
			return StH2OError.estatNotAvailable("confmatrix", "regression");
		}

		if (stmm instanceof StH2OMultinomialMetric) {
			if (threshold >= 0) {
				return StH2OError.optionOnlyAvailable("{bf:threshold()}", "binary classification");
			}

			if (metric != null) {
				return StH2OError.optionOnlyAvailable("{bf:metric()}", "binary classification");
			}
		}
		else {
			if (metric != null) {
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
		// Labels are written into a copy, so the array returned by getDomain stays unchanged.
		String[] domain = new String[clslbls.length];
		for (int i = 0; i < clslbls.length; i++) {
			domain[i] = clslbls[i];
		}

		// check for labels
		if (labels != null) {
			// Labels replace category names one for one and in domain order, so the count must
			// match exactly.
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

		// A negative threshold means none was given, so this branch runs only when a threshold or
		// a metric picks the row. The cast to the binomial metric holds because multinomial models
		// with either option already returned an error above.
		if (!(threshold < 0) || metric != null) {
			mvalues = getConfusionMatrixMetrics(((StH2OBinomialMetric)stmm).getThreshmetric(), 
												threshold, h2ometric);
			
			// confmatrix
			confval = new double[2][2];
			// Rows are the actual class and columns the predicted class, so tn and fp fill the
			// negative row and fn and tp fill the positive row.
			confval[0][0] = mvalues[1];
			confval[0][1] = mvalues[3];
			confval[1][0] = mvalues[2];
			confval[1][1] = mvalues[4];

			// threshold
			threshval = mvalues[0];
		}
		else {
			confval = stmm.getCm();
			if(nclasses == 2) {
				// Even without options, a two-class matrix reports the threshold that maximizes
				// F1, so r(threshold_a) is always set for binary models.
				mvalues = getConfusionMatrixMetrics(((StH2OBinomialMetric)stmm).getThreshmetric(), -1, "f1");
				threshval = mvalues[0];
			}
		}

		// create StH2OTwoDimTable object
		StH2OTwoDimTable confusionmatrix = new StH2OTwoDimTable();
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
			return StH2OError.failedToStorePostestTable("r(confmatrix)");
		}

		// store threshold
		if (nclasses == 2) {
			// threshold_a is the threshold actually used. r(threshold) is stored only when the
			// user supplied one, and r(metric) only when the threshold came from a metric, with f1
			// as the default.
			Scalar.setValue("threshold_a", threshval, 2);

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
				Scalar.setValue("threshold", threshold, 2);
			}
		}

		Macro.setGlobal("labels", StH2OUtil.getQuotedList(domain, 1, " "), 2, 2);

		// store postest
		postest.storePostest();

		return 0;
	}

	public static int doEstatConfusionMatrix(StH2OCluster stcluster, boolean train, boolean valid, 
									   boolean cv, boolean test, String testframe, String frame, 
									   String framelabel, double threshold, String metric,
									   String[] labels, boolean browtotals, boolean bcoltotals,
									   boolean berrors, boolean brate) {
		String estcmd = Macro.getGlobal("e(cmd)");
		String estmethod = Macro.getGlobal("e(method)");
		int rc = 0;

		if (!estcmd.startsWith("h2oml")) {
			return StH2OError.lastEstimateNotFound();
		}

		// get postest type
		StH2OPostest postest = new StH2OPostest();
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

}
