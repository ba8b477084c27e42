/*
 * Handles post-estimation requests for the latest estimate: the cross-validation summary,
 * threshold metrics, the hyperparameter grid summary and picking models from a grid. Every public
 * entry except doPostestFrameQuery reads the e(cmd) and e(method) globals, rejects any command not
 * starting with "h2oml", casts the shared current_model to the random forest or GBM class that
 * e(method) names, and hands off to a private helper. Helpers clear r() with "return clear", store
 * an StH2OTwoDimTable as an r() matrix, and publish row and column names as quoted lists in global
 * macros. Callers must leave current_model matching e(method) before any call; doSelect may load a
 * different grid model into it.
 */
package com.fendanex.h2o.model;

import com.fendanex.h2o.StH2OError;
import com.fendanex.h2o.StH2OUtil;
import com.fendanex.h2o.model.StH2OModelGlobal.ModelCategory;
import com.fendanex.h2o.model.StH2OPostest.PostestType;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.Missing;
import com.fendanex.sfi.SFIToolkit;

public class StH2OModelDriver {
	/**
	 * Shared model for the latest estimate, read by every dispatcher below; it is cast unchecked
	 * to the class that e(method) names, so the two must agree.
	 */
	public static StH2OModel current_model = null;
	
	/**
	 * Returns 0 whatever queryPostest does, so failures there are not reported through this return
	 * code.
	 */
	public static int doPostestFrameQuery() {
		StH2OPostest.queryPostest();
		return 0;
	}
	
	/**
	 * A null table means the model holds no cross-validation results, which gives the "CV not
	 * performed" error code rather than 0.
	 */
	private static int doEstat_cvsummary(StH2OTwoDimTable cvsummary, ModelCategory modelCat) {
		if(cvsummary == null)
			return StH2OError.cvNotPerformed("current model");
		
		StH2OTwoDimTable newTable = cvsummary.getCustomizeCVSummary(modelCat);
		
		// Clears r() before storing so no matrices from an earlier command remain next to
		// r(cvsummary).
		SFIToolkit.executeCommand("return clear", false); 
		
		// storeRetMatrix reports failure with a positive value; the name globals are only set once
		// the matrix is stored.
		if(newTable.storeRetMatrix("cvsummary", false, true) > 0)
			return StH2OError.failedToStorePostestTable("r(cvsummary)");
			
		Macro.setGlobal("rownames", StH2OUtil.getQuotedList(newTable.getRowHeaders(), 1, " "), 2, 2);
		Macro.setGlobal("colnames", StH2OUtil.getQuotedList(newTable.getColHeaders(), 1, " "), 2, 2);
		
		return 0;
	}

	/**
	 * The stcluster argument is not used on this path; the summary comes from the model already
	 * held in current_model.
	 */
	public static int doEstatCVSummary(StH2OCluster stcluster) {
		String estcmd = Macro.getGlobal("e(cmd)");
		String estmethod = Macro.getGlobal("e(method)");

		if(!estcmd.startsWith("h2oml"))
			return StH2OError.lastEstimateNotFound();
		
		if(estmethod.equals("randomforest")) {
			StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;
			return doEstat_cvsummary(drf.getCvsummary(), drf.getModelCategory());
		}
		if(estmethod.equals("gbm")) {
			StH2OGBMModel gbm = (StH2OGBMModel)current_model;
			return doEstat_cvsummary(gbm.getCvsummary(), gbm.getModelCategory());
		}
			
		return StH2OError.postestimationNotValid("h2omlestat cvsummary");
	}

	/**
	 * Linear scan for the threshold nearest to the requested one; strict < keeps the earliest
	 * index on ties. For ths {0.2, 0.4, 0.6} and threshold 0.45 the gaps are 0.25, 0.05 and 0.15,
	 * so it returns 1. ths must hold at least one element because ths[0] seeds the search.
	 */
	private static int getMetricIndex(double[] ths, double threshold) {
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
	 * Three output modes: ball gives one row per threshold with every metric; otherwise a non-null
	 * thresholds gives metrics at the nearest stored thresholds; otherwise each metric's best
	 * value is reported. ball is checked first, so it wins over thresholds. Returns 0 on success
	 * or an StH2OError code.
	 */
	private static int doEstat_threshmetric(StH2OModel stmodel,
			StH2OPostest postest, double[] thresholds, boolean ball, boolean bindex) {
		StH2OMetric stmm = null;
		if(postest.getType() == PostestType.TRAIN )
			stmm = stmodel.getTrainMetric();
		else if(postest.getType() == PostestType.VALID) 
			stmm = stmodel.getValidMetric();
		else if(postest.getType() == PostestType.CV) 
			stmm = stmodel.getCvMetric();
		else if(postest.getType() == PostestType.TEST) {
			// The test sample falls back to the model's own test frame when no frame was given, so
			// storePostest later records which frame was used.
			stmm = stmodel.getTestMetric();
			if(postest.getFrame()==null)
			   postest.setFrame(stmodel.getTestFrame());
		}
		else if(postest.getType() == PostestType.NOTEST) 
			stmm = stmodel.getNoTestMetric();
		else	
			stmm = stmodel.getEvaluateMetric();
		
		// The error depends on the sample asked for; a missing training metric is reported as
		// "binary classification only", and NOTEST or evaluation samples fall through to the
		// evaluation error with the frame name.
		if(stmm == null) {
			if(postest.getType() == PostestType.TRAIN)
				return StH2OError.estatOnlyAvailable("threshmetric", "binary classification");
			else if(postest.getType() == PostestType.VALID) 
				return StH2OError.validationNotPerformed("current model");
			else if(postest.getType() == PostestType.CV) 
				return StH2OError.cvNotPerformed("current model");
			else if(postest.getType() == PostestType.TEST) 
				return StH2OError.testNotPerformed("current model");
			else return StH2OError.evaluationNotPerformed(postest.getFrame(), "current model"); 
		}
		
		// Only binomial metrics carry the per-threshold table read below.
		if( !(stmm instanceof StH2OBinomialMetric)) 
			return StH2OError.estatOnlyAvailable("threshmetric", "binary classification");

		StH2OTwoDimTable sttdt = (((StH2OBinomialMetric) stmm).getThreshmetric());		
		
		if(sttdt == null)
			return StH2OError.failedToRetrieveFromH2O("metrics");
			
		// Column 0 holds the threshold and columns 1 to 4 hold the counts read in the loop; each
		// cell is cast straight to double, so it must hold a boxed Double.
		Object[][] cellv = sttdt.getCellValues();
		double[] ths = new double[cellv.length];
		for(int i = 0; i < cellv.length; i++) {
			ths[i] = (double) cellv[i][0];
		}
		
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
		
		// Maxima start at -1 so the first non-negative value replaces them; count minima start at
		// Double.MAX_VALUE, and rate minima (fnr, fpr) start at 1, so if every rate equals 1 the
		// index stays 0.
		double max_f1 = -1;
		int max_f1_idx = 0;
		
		double max_f2 = -1;
		int max_f2_idx = 0;
		
		double max_f0point5 = -1;
		int max_f0point5_idx = 0;
		
		double max_accuracy = -1;
		int max_accuracy_idx = 0;
		
		double max_precision = -1;
		int max_precision_idx = 0;
		
		double max_recall = -1;
		int max_recall_idx = 0;
		
		double max_specificity = -1;
		int max_specificity_idx = 0;
		
		double max_min_per_class_accuracy = -1;
		int max_min_per_class_accuracy_idx = 0;
		
		double max_mean_per_class_accuracy = -1;
		int max_mean_per_class_accuracy_idx = 0;
		
		double max_tns = -1;
		int max_tns_idx = 0;
		
		double min_fns = Double.MAX_VALUE;
		int min_fns_idx = 0;
		
		double max_tps = -1;
		int max_tps_idx = 0;
		
		double min_fps = Double.MAX_VALUE;
		int min_fps_idx = 0;
		
		double max_tnr = -1;
		int max_tnr_idx = 0;
		
		double min_fnr = 1;
		int min_fnr_idx = 0;
		
		double max_tpr = -1;
		int max_tpr_idx = 0;
		
		double min_fpr = 1;
		int min_fpr_idx = 0;
		
		double max_mcc = -1;
		int max_mcc_idx = 0;
		
		// Counts are read as tns, fns, fps, tps, which is also the argument order calculateMetrics
		// takes.
		for(int i = 0; i < nrow ; i++) {
			tns[i] = (double) cellv[i][1];
			fns[i] = (double) cellv[i][2];
			fps[i] = (double) cellv[i][3];
			tps[i] = (double) cellv[i][4];
			
			// calculateMetrics gives 14 values in a fixed order; note slots 11 and 12 are fpr then
			// tpr, while vmetrics below lists tpr before fpr.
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
			
			// Best values are tracked only in the default mode, since the other two modes never
			// read them.
			if(thresholds == null && !ball) {
				// The F-scores skip missing values so a missing result can never be chosen as the
				// maximum; the other metrics are compared without that check.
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
				
				if(max_precision < precision[i] ) {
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
				
				// For error counts and error rates the best value is the smallest, so these four
				// trackers look for a minimum.
				if(min_fns > fns[i] ) {
					min_fns = fns[i];
					min_fns_idx = i;
				}
					
				if(max_tps < tps[i] ) {
					max_tps = tps[i];
					max_tps_idx = i;
				}
					
				if(min_fps > fps[i] ) {
					min_fps = fps[i];
					min_fps_idx = i;
				}
					
				if(max_tnr < tnr[i] ) {
					max_tnr = tnr[i];
					max_tnr_idx = i;
				}
					
				if(min_fnr > fnr[i]) {
					min_fnr = fnr[i];
					min_fnr_idx = i;
				}
					
				if(max_tpr < tpr[i] ) {
					max_tpr = tpr[i];
					max_tpr_idx = i;
				}
			
				if(min_fpr > fpr[i]) {
					min_fpr = fpr[i];
					min_fpr_idx = i;
				}
				
					
				if(max_mcc < mcc[i] ) {
					max_mcc = mcc[i];
					max_mcc_idx = i;
				}
					
			}
		}
		
		// vmetrics must list its arrays in the same order as the BIN_METRICS labels, since row k
		// of the output is labelled metrics[k].
		String[] metrics = StH2OModelGlobal.BIN_METRICS;
		double[][] vmetrics = {f1, f2, f0point5, accuracy, precision, recall, specificity, min_per_class_accuracy, mean_per_class_accuracy, tns, fns, tps, fps, tnr, fnr, tpr, fpr, mcc};
		
		StH2OTwoDimTable metric = new StH2OTwoDimTable();
		
		// Full layout: one row per stored threshold, columns are an optional 1-based Index, then
		// Threshold, then each metric.
		if(ball) {
			String[] colheader = null;
			if(bindex) {
				colheader = new String[2 + metrics.length];
				System.arraycopy(new String[] {"Index", "Threshold"}, 0, colheader, 0, 2);
				System.arraycopy(metrics, 0, colheader, 2, metrics.length);
			}
			else {
				colheader = new String[1 + metrics.length];
				System.arraycopy(new String[] {"Threshold"}, 0, colheader, 0, 1);
				System.arraycopy(metrics, 0, colheader, 1, metrics.length);
			}
			
			metric.setNrows(vmetrics[0].length);
			metric.setNcols(colheader.length);
			metric.setColHeaders(colheader, false);
			Double[][] cellvalues = new Double[vmetrics[0].length][colheader.length];
			
			for(int j = 0; j < vmetrics[0].length; j++) {
				if(bindex) {
					// The index is 1-based, so the first stored threshold is reported as 1.
					cellvalues[j][0] = (double)(j+1);
					cellvalues[j][1] = ths[j];
					for(int k = 0; k < metrics.length; k++)
						cellvalues[j][k+2] = vmetrics[k][j];
				}
				else {
					cellvalues[j][0] = ths[j];
					for(int k = 0; k < metrics.length; k++)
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
			int nindex = thresholds.length;
			int[] indices = new int[nindex];	
			double[] thresholds_true = new double[nindex];
			metric.setNcols(nindex);
			for(int i=0; i< nindex; i++) {
				indices[i] = getMetricIndex(ths, thresholds[i]);
				thresholds_true[i] = ths[indices[i]];
			}
			
			String[] colnames = new String[nindex];
			for(int i=0; i< nindex; i++) {
				colnames[i] = String.valueOf(thresholds_true[i]);
			}
			metric.setColHeaders(colnames, false);
			
			int nmetric = metrics.length;
			metric.setNrows(nmetric);
			
			String[] rownames = new String[nmetric];
			for(int i = 0; i < metrics.length; i++) {
				rownames[i] = metrics[i];
			}
			metric.setRowHeaders(rownames);
			
			Double[][] cellvalues = new Double[nmetric][nindex];
			
			for(int j = 0; j < nindex; j++) {
				for(int k = 0; k < metrics.length; k++)
					cellvalues[k][j] = vmetrics[k][indices[j]];
			}
			
			metric.setCellValues(cellvalues);
			
			SFIToolkit.executeCommand("return clear", false); 
			if(metric.storeRetMatrix("threshmetric", false, true) > 0)
				return StH2OError.failedToStorePostestTable("r(threshmetric)");	

			// thresholds_a holds the snapped thresholds actually used and thresholds holds the
			// values asked for, so both can be shown side by side.
			Macro.setGlobal("thresholds_a", StH2OUtil.joinArray(thresholds_true), 2);
			if(bindex)
				Macro.setGlobal("indices", StH2OUtil.joinArray(indices), 2, 2);
			
			Macro.setGlobal("thresholds", StH2OUtil.joinArray(thresholds), 2);
			Macro.setGlobal("rownames", StH2OUtil.getQuotedList(rownames, 1, " "), 2, 2);
		}
		else {
			// One entry per metric, in the same order as vmetrics and BIN_METRICS, giving the row
			// where that metric is best.
			int[] max_idx = {max_f1_idx,
					max_f2_idx,
					max_f0point5_idx,
					max_accuracy_idx,
					max_precision_idx,
					max_recall_idx,
					max_specificity_idx,
					max_min_per_class_accuracy_idx,
					max_mean_per_class_accuracy_idx,
					max_tns_idx,	
					min_fns_idx,
					max_tps_idx,	
					min_fps_idx,
					max_tnr_idx,	
					min_fnr_idx,
					max_tpr_idx,	
					min_fpr_idx,
					max_mcc_idx};
			
			metric.setNrows(metrics.length);
			String[] colnames = null;
			if(bindex)
				colnames = new String[] {"Max/Min", "Threshold", "Index"};
			else
				colnames = new String[] {"Max/Min", "Threshold"};
			
			metric.setNcols(colnames.length);
			metric.setColHeaders(colnames, false);
			String[] rownames = metrics;
			metric.setRowHeaders(rownames);
			
			Double[][] cellvalues = new Double[metrics.length][colnames.length];
						
			// Each row holds the best value, its threshold and, if asked, the 1-based row of that
			// threshold; for example a best index of 4 is reported as 5.
			for(int i = 0; i < metrics.length; i++) {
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
		// Runs only after a table was stored, because every failure above returns earlier.
		postest.storePostest();

		return 0;		
	}

	/**
	 * Resolves the sample from the flags, checks the frame label, and then, for a frame or test
	 * frame, runs evaluate on the model first so the metric that doEstat_threshmetric reads
	 * exists.
	 */
	public static int doEstatThreshMetric(StH2OCluster stcluster,
			boolean train, boolean valid, boolean cv, boolean test,
			String testframe, String frame, String framelabel,
			double[] thresholds, boolean ball, boolean bindex) {
		String estcmd = Macro.getGlobal("e(cmd)");
		String estmethod = Macro.getGlobal("e(method)");
		int rc = 0;
		
		if(!estcmd.startsWith("h2oml"))
			return StH2OError.lastEstimateNotFound();
		
		StH2OPostest postest = new StH2OPostest();
		
		postest.getPostest(train, valid, cv, test, testframe, frame, framelabel);
		
		rc = postest.checkFrameLabel(framelabel);
		if(rc > 0)
			return rc;
		
		if(estmethod.equals("randomforest")) {
			StH2ORandomForestModel drf = (StH2ORandomForestModel) current_model;
			
			// A given frame takes precedence over testframe; only one of them is evaluated.
			if(frame != null) {
				rc = drf.evaluate(stcluster, frame);
				if(rc != 0)
					return rc;
			}
			else if(testframe != null) {
				rc = drf.evaluate(stcluster, testframe);
				if(rc != 0)
					return rc;
			}
			
			return doEstat_threshmetric(drf, postest, thresholds, ball, bindex);
		}
		if(estmethod.equals("gbm")) {
			StH2OGBMModel gbm = (StH2OGBMModel) current_model;
			if(frame != null) {
				rc = gbm.evaluate(stcluster, frame);
				if(rc != 0)
					return rc;
			}
			else if(testframe != null) {
				rc = gbm.evaluate(stcluster, testframe);
				if(rc != 0)
					return rc;
			}
			
			return doEstat_threshmetric(gbm, postest, thresholds, ball, bindex);
		}

		return StH2OError.postestimationNotValid("h2omlestat threshmetric");
	}

	/**
	 * The metric is chosen in order: the explicit argument, then e(tune_metric), then "logloss"
	 * for classifiers or "deviance" otherwise. Only an explicit metric is checked against the
	 * model category; a failed check returns 198.
	 */
	private static int doEstat_gridsummary(StH2OCluster stcluster, StH2OModel stmodel, String metric, int top) {
        String gridiId = Macro.getGlobal("e(grid_id)");
                
        // A missing e(grid_id) means no tuning was run for this estimate, so there is no grid to
        // summarise.
        if(gridiId == null)
        	return StH2OError.hyperparameterTuningNotPerformed();
        
        if(metric == null) {
            metric = Macro.getGlobal("e(tune_metric)");
            if(metric == null) {
            	if(stmodel.isClassifier())
            		metric = "logloss";
            	else
            		metric = "deviance";
            }
        }
        else {
        	if(StH2OModelGlobal.checkGridMetric(stmodel.getModelCategory(), metric) > 0)
        		return 198;
        }
		
        // top is passed through unchanged, along with the grid ID and the chosen metric.
        return StH2OGrid.getCustomizeGridSummaryTable(stcluster, gridiId, metric, top);
	}

	/**
	 * The casts to the concrete class serve only to pick the branch; the helper receives the model
	 * as StH2OModel.
	 */
	public static int doEstatGridSummary(StH2OCluster stcluster, String metric, int top) {
		String estcmd = Macro.getGlobal("e(cmd)");
		String estmethod = Macro.getGlobal("e(method)");
	
		if(!estcmd.startsWith("h2oml"))
			return StH2OError.lastEstimateNotFound();
		if(estmethod.equals("randomforest")) {
			StH2ORandomForestModel drf = (StH2ORandomForestModel) current_model;
			
			return doEstat_gridsummary(stcluster, (StH2OModel)drf, metric, top);
		}
		if(estmethod.equals("gbm")) {
			StH2OGBMModel gbm = (StH2OGBMModel) current_model;	
			
			return doEstat_gridsummary(stcluster, (StH2OModel) gbm, metric, top);
		}
		
		return StH2OError.postestimationNotValid("h2omlestat gridsummary");
	}

	/**
	 * id is a space-separated list of 1-based positions into current_grid_models, also
	 * space-separated; with "m_a m_b m_c" and id "3 1" the chosen models are m_c then m_a. post
	 * loads one model as the active estimate, otherwise all chosen models go into a comparison
	 * table.
	 */
	public static int doSelect(StH2OCluster stcluster, String id, boolean post) {
		String estcmd = Macro.getGlobal("e(cmd)");
		String estmethod = Macro.getGlobal("e(method)");
		String gridModels = StH2OGrid.current_grid_models;
		
		if(!estcmd.startsWith("h2oml"))
			return StH2OError.lastEstimateNotFound();
		
		// The grid model list exists only after a grid summary, so selection needs that step
		// first.
		if(gridModels == null)
			return StH2OError.gridSummaryNotPerformed(post);
		
		String[] models = gridModels.split(" ");
		
		String[] ids = id.split(" ");
		for(int i = 0; i < ids.length; i++) {
			// An ID below 1 or larger than the number of grid models is rejected before any model is fetched.
			if(Integer.parseInt(ids[i]) < 1 || Integer.parseInt(ids[i]) > models.length) {
			  SFIToolkit.errorln("invalid ID specified");
			  return 198;
			}
		}
		
		if(estmethod.equals("randomforest")) {
			// Only the first ID is used when posting; the existing model object is pointed at the
			// chosen grid model, reloaded, and its results stored as the active estimate.
			if(post) {
				StH2ORandomForestModel stdrf = (StH2ORandomForestModel) current_model;
				stdrf.set_Parms((StH2ORandomForestParameters) current_model.get_Parms());
				stdrf.setModelId(models[Integer.parseInt(ids[0])-1]);
				stdrf.setAlgoName("drf");
				stdrf.getModel(stcluster, false);
				stdrf.storeEstimateResults(null);
				current_model = stdrf;
			}
			else {
				// Builds a new model for each ID that shares current_model's parameters and loads
				// it with getModel(..., true); current_model itself is left unchanged. A failed
				// table store returns 198.
				StH2OModel[] selmodels = new StH2OModel[ids.length];
				for(int i = 0; i < ids.length; i++) { 
					StH2ORandomForestModel stdrf = new StH2ORandomForestModel();
					stdrf.set_Parms((StH2ORandomForestParameters) current_model.get_Parms());
					stdrf.setModelId(models[Integer.parseInt(ids[i])-1]);
					stdrf.setAlgoName("drf");
					stdrf.getModel(stcluster, true);
					selmodels[i] = (StH2OModel) stdrf;
				}
				// The joined ID list labels the stored comparison table.
				if(StH2OEstimatesDriver.storeEstimatesTable(selmodels, StH2OUtil.joinArray(ids), true, true, false, false, false, false, false, null, false, null, null) > 0)
					return 198;
			}
			return 0;
		}
		
		// Follows the random forest branch, with GBM classes and the algorithm name "gbm".
		if(estmethod.equals("gbm")) {
			if(post) {
				StH2OGBMModel stgbm = (StH2OGBMModel) current_model;
				stgbm.set_Parms((StH2OGBMParameters) current_model.get_Parms());
				stgbm.setModelId(models[Integer.parseInt(ids[0])-1]);
				stgbm.setAlgoName("gbm");
				stgbm.getModel(stcluster, false);
				stgbm.storeEstimateResults(null);
				current_model = stgbm;
			}
			else {
				StH2OModel[] selmodels = new StH2OModel[ids.length];
				for(int i = 0; i < ids.length; i++) { 
					StH2OGBMModel stgbm = new StH2OGBMModel();
					stgbm.set_Parms((StH2OGBMParameters) current_model.get_Parms());
					stgbm.setModelId(models[Integer.parseInt(ids[i])-1]);
					stgbm.setAlgoName("gbm");
					stgbm.getModel(stcluster, true);
					selmodels[i] = (StH2OModel) stgbm;
				}
				if(StH2OEstimatesDriver.storeEstimatesTable(selmodels, StH2OUtil.joinArray(ids), true, true, false, false, false, false, false, null, false, null, null) > 0)
					return 198;
			}
			return 0;
		}
		
		return StH2OError.postestimationNotValid("h2omlselect");
	}

}
