/*
 * Builds the data behind precision-recall and ROC plots for binomial models from the latest h2oml
 * estimate, and writes score-history metrics into a Stata frame. Each public plot entry point
 * checks that e(cmd) is an h2oml command, chooses which metric set to read (training, validation,
 * cross-validation, test, a test frame or any named frame), checks that the frame exists, collects
 * the models, then passes them to a private builder. A builder creates a temporary frame, adds two
 * double variables per model holding one curve point per threshold plus a starting point, and
 * reports the frame name, the AUC values and the model names through local macros. The
 * score-history writer adds the number-of-trees column on its index-0 call and training or
 * validation metric columns on every call.
 */
package com.fendanex.h2o.model;

import com.fendanex.h2o.StH2OError;
import com.fendanex.h2o.frame.StH2OFrameDriver;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Data;
import com.fendanex.sfi.Frame;
import com.fendanex.sfi.FrameException;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.SFIToolkit;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * Holds only static methods and no state of its own; it reads the static fields current_type,
 * current_frame and current_framelabel of StH2OPostest and the StH2OFrameDriver.h2oframes map.
 */
public class StH2OModelDriver {

	/**
	 * Returns 0 on success or an StH2OError code. For model i (1-based as i+1) it adds a precision
	 * variable and a recall variable, so a model's variables are always at indices var-2 and var-1
	 * after both labels have been set.
	 */
	private static int doPlot_precisionrecall(Vector<StH2OModel> models,
			   Vector<String> modelnames,
			   StH2OPostest postest)
	{
	    // The name is exported in _pr_stframe, which is how the caller finds this frame.
	    String frname = SFIToolkit.getTempName() + "_pr";
	    com.fendanex.sfi.Frame df = null;
	    String usedmodels = "";
	    // Overwritten for each model, so in the fallback branch the exported type is the source
	    // picked for the last model.
	    StH2OPostest.PostestType usedtype = postest.getType();
	    // Observations and variable indices are 1-based; var is incremented after each label, so
	    // it always points one past the last variable added.
	    long obs = 1;
	    int var = 1;
	    int nthresholds = 0;
	    long maxobs = 0;

	    String precisionname = null;
	    String recallname = null;
	    StH2OBinomialMetric stmm = null;
	    StH2OTwoDimTable sttdt = null;
	    Object[][] cellv = null;
	    String aucprvals = "";
	    double aucpr = 0.0;
	    // These counters are only increased in the fallback branch and are used to detect models
	    // that took their metrics from different sources.
	    int numoftrain = 0;
	    int numofvalid = 0;
	    int numofcv = 0;
	    String metrictypes = "";
	    String framenames = "";
		   
	    try {
	    	df = Frame.create(frname);
	    	for (int i = 0; i < models.size(); i++) {
		   		// Each branch casts the model's metric to StH2OBinomialMetric and takes its
		   		// threshold table; the variable prefix records where the metrics came from.
		   		if (postest.getType() == StH2OPostest.PostestType.TRAIN) {
		   			stmm = (StH2OBinomialMetric)models.get(i).getTrainMetric();
		   			sttdt = stmm.getThreshmetric();
		   			precisionname = "train_precision" + (i + 1);
		   			recallname = "train_recall" + (i + 1);
		   			usedtype = postest.getType();
		   		}
		   		else if (postest.getType() == StH2OPostest.PostestType.VALID) {
		   			stmm = (StH2OBinomialMetric)models.get(i).getValidMetric();
		   			sttdt = stmm.getThreshmetric();
		   			precisionname = "valid_precision" + (i + 1);
		   			recallname = "valid_recall" + (i + 1);
		   			usedtype = postest.getType();
		   		}
		   		else if (postest.getType() == StH2OPostest.PostestType.CV) {
		   			stmm = (StH2OBinomialMetric)models.get(i).getCvMetric();
		   			sttdt = stmm.getThreshmetric();
		   			precisionname = "cv_precision" + (i + 1);
		   			recallname = "cv_recall" + (i + 1);
		   			usedtype = postest.getType();
		   		}
		   		else if (postest.getType() == StH2OPostest.PostestType.TEST) {
		   			stmm = (StH2OBinomialMetric)models.get(i).getTestMetric();
		   			sttdt = stmm.getThreshmetric();
		   			precisionname = "test_precision" + (i + 1);
		   			recallname = "test_recall" + (i + 1);
		   			usedtype = postest.getType();
		   			// Only the first model sets the frame here, because later iterations see a
		   			// non-null frame; it is exported later in _pr_postest_frame.
		   			if (postest.getFrame() == null)
		   				postest.setFrame(models.get(i).getTestFrame());
		   		}
		   		else if (postest.getType() == StH2OPostest.PostestType.NOTEST) {
		   			stmm = (StH2OBinomialMetric)models.get(i).getNoTestMetric();
		   			sttdt = stmm.getThreshmetric();
		   			// NOTEST uses the same test_ prefix as TEST and TESTFRAME, so these three
		   			// types give the same variable names.
		   			precisionname = "test_precision" + (i + 1);
		   			recallname = "test_recall" + (i + 1);
		   			usedtype = postest.getType();
		   		}
		   		else if (postest.getType() == StH2OPostest.PostestType.GENERIC) {
		   			stmm = (StH2OBinomialMetric)models.get(i).getEvaluateMetric();
		   			sttdt = stmm.getThreshmetric();
		   			precisionname = "frame_precision" + (i + 1);
		   			recallname = "frame_recall" + (i + 1);
		   			usedtype = postest.getType();
		   		}
		   		else if (postest.getType() == StH2OPostest.PostestType.TESTFRAME) {
		   			stmm = (StH2OBinomialMetric)models.get(i).getEvaluateMetric();
		   			sttdt = stmm.getThreshmetric();
		   			precisionname = "test_precision" + (i + 1);
		   			recallname = "test_recall" + (i + 1);
		   			usedtype = postest.getType();
		   		}
		   		else {
		   			// With no explicit type, each model uses cross-validation metrics if it has
		   			// them, otherwise validation metrics, otherwise training metrics, and adds one
		   			// token to metrictypes and framenames; cross-validation has no frame of its
		   			// own, so "_cv_" fills its slot.
		   			if (models.get(i).getCvMetric() != null) {
		   				stmm = (StH2OBinomialMetric)models.get(i).getCvMetric();
		   				sttdt = stmm.getThreshmetric();
		   				precisionname = "cv_precision" + (i + 1);
		   				recallname = "cv_recall" + (i + 1);
		   				numofcv++;
		   				metrictypes = metrictypes + " cv";
		   				framenames = framenames + " _cv_";
		   				usedtype =  StH2OPostest.PostestType.CV;
		   			}
		   			else if (models.get(i).getValidMetric() != null) {
		   				stmm = (StH2OBinomialMetric)models.get(i).getValidMetric();
		   				sttdt = stmm.getThreshmetric();
		   				precisionname = "valid_precision" + (i + 1);
		   				recallname = "valid_recall" + (i + 1);
		   				numofvalid++;
		   				metrictypes = metrictypes + " valid"; 
		   				framenames = framenames + " " + models.get(i).getParms().getValidationFrame();
		   				usedtype =  StH2OPostest.PostestType.VALID;
		   			}
		   			else { 
		   				stmm = (StH2OBinomialMetric)models.get(i).getTrainMetric();
		   				sttdt = stmm.getThreshmetric();
		   				precisionname = "train_precision" + (i + 1);
		   				recallname = "train_recall" + (i + 1);
		   				numoftrain++;
		   				metrictypes = metrictypes + " train";
		   				framenames = framenames + " " + models.get(i).getParms().getTrainingFrame();
		   				usedtype =  StH2OPostest.PostestType.TRAIN;
		   			}
		   		}
		   		
		   		// A missing threshold table ends the whole call with an error before any local
		   		// macro is set.
		   		if (sttdt == null)
		   			return(StH2OError.failedToPlotPRCurve());
		   		
		   		aucpr = stmm.getAucpr();
		   		// AUC-PR values build up space-separated in model order, and the leading space is
		   		// trimmed when exported.
		   		aucprvals = aucprvals + " " + aucpr;
		   		cellv = sttdt.getCellValues();
		   		// Each row of the table is one threshold; columns 2, 3 and 4 are read as false
		   		// negatives, false positives and true positives.
		   		nthresholds = cellv.length;
		   		
		   		// declare variables for precision and recall
		   		maxobs = Math.max(maxobs, nthresholds + 1);
		   		// The running maximum keeps the frame large enough for the longest model so far;
		   		// for models with 10, 25 and 15 thresholds it grows to 11, then 26, and stays at
		   		// 26.
		   		df.setObsTotal(maxobs);
		   		df.addVarDouble(precisionname);
		   		// An empty model name means the current estimate, which gets its own label
		   		// wording.
		   		if (modelnames.get(i).equals(""))
		   			df.setVarLabel(var++, "Precision for current model");
		   		else 
		   			df.setVarLabel(var++, "Precision for model " + modelnames.get(i));
		   		df.addVarDouble(recallname);
		   		if (modelnames.get(i).equals(""))
		   			df.setVarLabel(var++, "Recall for current model");
		   		else 
		   			df.setVarLabel(var++, "Recall for model " + modelnames.get(i));
		   		
		   		// Reset for each model so its variables are filled from observation 1.
		   		obs = 1;
		   		for (int j = 0; j < nthresholds; j++) {
		   			double fn = (double)cellv[j][2];
		   			double fp = (double)cellv[j][3];
		   			double tp = (double)cellv[j][4];
		   			double precision = tp/(tp+fp);
		   			double recall    = tp/(tp+fn);
		   			
		   			// the curve starts at precision 1, recall 0
		   			if (j == 0) {
		   				// The first threshold writes two observations, the starting point at
		   				// observation 1 and the threshold at observation 2; with 3 thresholds
		   				// observations 1 to 4 are filled, which is nthresholds+1.
		   				df.storeNum(var-2, obs, 1.0);
		   				df.storeNum(var-1, obs, 0.0);
		   				++obs;
		   				df.storeNum(var-2, obs, precision);
		   				df.storeNum(var-1, obs, recall);
		   			}
		   			else {
		   				df.storeNum(var-2, obs, precision);
		   				df.storeNum(var-1, obs, recall);
		   			}
		   			++obs;
		   		}
		   		
		   		// Only non-empty names go into _pr_models, so its length can differ from the
		   		// number of models.
		   		if (!modelnames.get(i).equals(""))
		   			usedmodels = usedmodels + " " + modelnames.get(i);
	   		}
	    }
		catch (FrameException e) {
		  // Any frame error while creating or filling the frame is reported as one frame-creation
		  // error.
		  return(StH2OError.failedToCreateStataFrame());
	    }
	    
		// These three locals are always set on success, whichever branch below runs.
		Macro.setLocal("_pr_stframe", frname);
		Macro.setLocal("_pr_values", aucprvals.trim());
		Macro.setLocal("_pr_models", usedmodels.trim());
		
		// True only when the fallback branch gave at least two different sources, for example
		// model 1 from cv and model 2 from train; explicit types leave all counters at zero and
		// always go to the else branch.
		if (models.size() > 1 && (numofcv > 0 && numoftrain > 0 || numofcv > 0 && numofvalid > 0 || numofvalid > 0 && numoftrain > 0)) {
			// metrictypes and framenames are exported untrimmed, with a leading space and one
			// token per model in model order.
			Macro.setLocal("_pr_metrics", metrictypes);
			Macro.setLocal("_pr_h2oframes", framenames);
		}
		else {
			// add type, frame, and label to the macro
			Macro.setLocal("_pr_postest_frame", postest.getFrame());
						
			if (postest.getFramelabel() != null)
				Macro.setLocal("_pr_postest_label", postest.getFramelabel());
			else {
				// The stored current label is used only when the requested type equals the stored
				// current type.
				if (StH2OPostest.current_framelabel != null && (postest.getType() == StH2OPostest.current_type))
					Macro.setLocal("_pr_postest_label", StH2OPostest.current_framelabel);
			}
						
			// The type is exported as its numeric value field, made into a string.
			Macro.setLocal("_pr_postest_type", "" + usedtype.value);
		}
				
		return(0);
	}
	
	/**
	 * Checks the last estimate and the options, resolves the postestimation type, collects the
	 * models, then builds the precision-recall data; returns 0 or the first nonzero error code.
	 */
	public static int doPlotPrecisionRecall(StH2OCluster stcluster,
			  boolean train,
			  boolean valid,
			  boolean cv, boolean test, String testframe, String frame, String framelabel, String modelnames) {
		String estcmd    = Macro.getGlobal("e(cmd)"); 
		String estmethod = Macro.getGlobal("e(method)");
	    int rc = 0;
	    
	    // Any e(cmd) that does not begin with "h2oml" is treated as having no usable estimate.
	    if (!estcmd.startsWith("h2oml"))
	    	return(StH2OError.lastEstimateNotFound());
	    
	    StH2OPostest postest = new StH2OPostest();
		// getPostest fills postest from the options, and checkFrameLabel must return 0 before
		// anything else is done.
		postest.getPostest(train, valid, cv, test, testframe, frame, framelabel);

		rc = postest.checkFrameLabel(framelabel);

		if (rc > 0)
			return(rc);
		
		StH2OPostest.PostestType postesttype;
		// Precedence is frame, then testframe, then train, valid, cv and test in that order; with
		// none of them the stored current_type is used, since both final branches assign it.
		if (frame != null)
			postesttype = StH2OPostest.PostestType.GENERIC;
		else if (testframe != null) {
			postesttype = StH2OPostest.PostestType.TESTFRAME;
		}
		else {
			if (train)
				postesttype = StH2OPostest.PostestType.TRAIN;
			else if (valid)
				postesttype = StH2OPostest.PostestType.VALID;
			else if (cv)
				postesttype = StH2OPostest.PostestType.CV;
			else if (test)
				postesttype = StH2OPostest.PostestType.TEST;
			else if (StH2OPostest.current_frame != null)
				postesttype = StH2OPostest.current_type;
			else
				postesttype = StH2OPostest.current_type;
		}
		
		postest.setType(postesttype);
		// The frame checked below comes from postest, so it may differ from the frame argument
		// passed in.
		frame = postest.getFrame();

		if (frame != null) {
			if (!StH2OFrameDriver.h2oframes.containsKey(frame)) {
				return(StH2OError.frameNotFound(frame));
			}  
		}
	    
		Vector<StH2OModel> models = new Vector<StH2OModel>();
		Vector<String> estnames = new Vector<String>();
	
		// Fills models and estnames for this plot kind and type; estnames supplies the per-model
		// names used for labels and for _pr_models.
		rc = doPlot_check_roc_precisionrecall_models(stcluster, "prcurve", postesttype, frame, modelnames, models, estnames);
		if (rc > 0)
			return(rc);
		
	    // Only random forest and GBM estimates are accepted, and both use the same builder.
	    if (estmethod.equals("randomforest")) 
	    	return(doPlot_precisionrecall(models, estnames, postest));
	    else if (estmethod.equals("gbm"))
	    	return(doPlot_precisionrecall(models, estnames, postest));
	    else		
	    	return(StH2OError.postestimationNotValid("h2omlgraph precisionrecall"));	
	}
	
	/**
	 * Mirrors doPlot_precisionrecall but stores false and true positive rates; the starting point
	 * is (0, 0) and is added only when the first threshold does not already fall there.
	 */
	private static int doPlot_roc(Vector<StH2OModel> models,
			   Vector<String> modelnames,
			   StH2OPostest postest)
	{
	    String frname = SFIToolkit.getTempName() + "_roc";
	    com.fendanex.sfi.Frame df = null;
	    String usedmodels = "";
	    StH2OPostest.PostestType usedtype = postest.getType();
	    // Recomputed for each model, because whether the curve already starts at the origin
	    // depends on each model's first threshold.
	    boolean haszero = false;
	    long obs = 1;
	    int var = 1;
	    int nthresholds = 0;
	    long maxobs = 0;

	    String fprname = null;
	    String tprname = null;
	    StH2OBinomialMetric stmm = null;
	    StH2OTwoDimTable sttdt = null;
	    Object[][] cellv = null;
	    String aucvals = "";
	    double auc = 0.0;
	    int numoftrain = 0;
	    int numofvalid = 0;
	    int numofcv = 0;
	    String metrictypes = "";
	    String framenames = "";

	    try {
	    	df = Frame.create(frname);
	    	for (int i = 0; i < models.size(); i++) {
		   		if (postest.getType() == StH2OPostest.PostestType.TRAIN) {
		   			stmm = (StH2OBinomialMetric)models.get(i).getTrainMetric();
		   			sttdt = stmm.getThreshmetric();
		   			tprname = "train_tpr" + (i + 1);
		   			fprname = "train_fpr" + (i + 1);
		   			usedtype = postest.getType();
		   		}
		   		else if (postest.getType() == StH2OPostest.PostestType.VALID) {
		   			stmm = (StH2OBinomialMetric)models.get(i).getValidMetric();
		   			sttdt = stmm.getThreshmetric();
		   			tprname = "valid_tpr" + (i + 1);
		   			fprname = "valid_fpr" + (i + 1);
		   			usedtype = postest.getType();
		   		}
		   		else if (postest.getType() == StH2OPostest.PostestType.CV) {
		   			stmm = (StH2OBinomialMetric)models.get(i).getCvMetric();
		   			sttdt = stmm.getThreshmetric();
		   			tprname = "cv_tpr" + (i + 1);
		   			fprname = "cv_fpr" + (i + 1);
		   			usedtype = postest.getType();
		   		}
		   		else if (postest.getType() == StH2OPostest.PostestType.TEST) {
		   			stmm = (StH2OBinomialMetric)models.get(i).getTestMetric();
		   			sttdt = stmm.getThreshmetric();
		   			tprname = "test_tpr" + (i + 1);
		   			fprname = "test_fpr" + (i + 1);
		   			usedtype = postest.getType();
		   			if (postest.getFrame() == null)
		   				postest.setFrame(models.get(i).getTestFrame());
		   		}
		   		else if (postest.getType() == StH2OPostest.PostestType.NOTEST) {
		   			stmm = (StH2OBinomialMetric)models.get(i).getNoTestMetric();
		   			sttdt = stmm.getThreshmetric();
		   			tprname = "test_tpr" + (i + 1);
		   			fprname = "test_fpr" + (i + 1);
		   			usedtype = postest.getType();
		   		}
		   		else if (postest.getType() == StH2OPostest.PostestType.GENERIC) {
		   			stmm = (StH2OBinomialMetric)models.get(i).getEvaluateMetric();
		   			sttdt = stmm.getThreshmetric();
		   			tprname = "frame_tpr" + (i + 1);
		   			fprname = "frame_fpr" + (i + 1);
		   			usedtype = postest.getType();
		   		}
		   		else if (postest.getType() == StH2OPostest.PostestType.TESTFRAME) {
		   			stmm = (StH2OBinomialMetric)models.get(i).getEvaluateMetric();
		   			sttdt = stmm.getThreshmetric();
		   			tprname = "test_tpr" + (i + 1);
		   			fprname = "test_fpr" + (i + 1);
		   			usedtype = postest.getType();
		   		}
		   		else {
		   			if (models.get(i).getCvMetric() != null) {
		   				stmm = (StH2OBinomialMetric)models.get(i).getCvMetric();
		   				sttdt = stmm.getThreshmetric();
		   				tprname = "cv_tpr" + (i + 1);
		   				fprname = "cv_fpr" + (i + 1);
		   				numofcv++;
		   				metrictypes = metrictypes + " cv";
		   				framenames = framenames + " _cv_";
		   				usedtype =  StH2OPostest.PostestType.CV;
		   			}
		   			else if (models.get(i).getValidMetric() != null) {
		   				stmm = (StH2OBinomialMetric)models.get(i).getValidMetric();
		   				sttdt = stmm.getThreshmetric();
		   				tprname = "valid_tpr" + (i + 1);
		   				fprname = "valid_fpr" + (i + 1);
		   				numofvalid++;
		   				metrictypes = metrictypes + " valid";
		   				framenames = framenames + " " + models.get(i).getParms().getValidationFrame();
		   				usedtype =  StH2OPostest.PostestType.VALID;
		   			}
		   			else { 
		   				stmm = (StH2OBinomialMetric)models.get(i).getTrainMetric();
		   				sttdt = stmm.getThreshmetric();
		   				tprname = "train_tpr" + (i + 1);
		   				fprname = "train_fpr" + (i + 1);
		   				numoftrain++;
		   				metrictypes = metrictypes + " train";
		   				framenames = framenames + " " + models.get(i).getParms().getTrainingFrame();
		   				usedtype =  StH2OPostest.PostestType.TRAIN;
		   			}
		   		}

		   		if (sttdt == null)
		   			return(StH2OError.failedToPlotROC());
		   		
		   		auc = stmm.getAuc();
		   		aucvals = aucvals + " " + auc;
		   		cellv = sttdt.getCellValues();
		   		nthresholds = cellv.length;
		   		haszero = false;
		   		
		   		// the first threshold already gives the origin (no false or true positives)
		   		if (Math.abs((double)cellv[0][3]) < 1e-12 && Math.abs((double)cellv[0][4]) < 1e-12)
		   			haszero = true;
		   		
		   		// With a first row of zero false positives and zero true positives the origin is
		   		// already the first point, so 10 thresholds need 10 observations instead of 11.
		   		if (haszero)
		   			maxobs = Math.max(maxobs, nthresholds);
		   		else
		   			maxobs = Math.max(maxobs, nthresholds + 1);
		   		df.setObsTotal(maxobs);
		   		
		   		df.addVarDouble(fprname);
		   		if (modelnames.get(i).equals(""))
		   			df.setVarLabel(var++, "False positive rate for current model");
		   		else
		   			df.setVarLabel(var++, "False positive rate for model " + modelnames.get(i));
		   		df.addVarDouble(tprname);
		   		if (modelnames.get(i).equals(""))
		   			df.setVarLabel(var++, "True positive rate for current model");
		   		else
		   			df.setVarLabel(var++, "True positive rate for model " + modelnames.get(i));
		   		
		   		obs = 1;
		   		for (int j = 0; j < nthresholds; j++) {
		   			// Columns 1 to 4 are read as true negatives, false negatives, false positives
		   			// and true positives; the rates are fp/(fp+tn) and tp/(tp+fn).
		   			double tn = (double)cellv[j][1];
		   			double fn = (double)cellv[j][2];
		   			double fp = (double)cellv[j][3];
		   			double tp = (double)cellv[j][4];
		   			double fpr = fp/(fp+tn);
		   			double tpr = tp/(tp+fn);
		   			
		   			if (j == 0) {
		   				// Without the origin the first threshold moves to observation 2; with it
		   				// the first threshold stays at observation 1, so each model fills exactly
		   				// as many observations as it added to maxobs.
		   				if (!haszero) {
			   				df.storeNum(var-2, obs, 0.0);
			   				df.storeNum(var-1, obs, 0.0);
			   				++obs;
			   				df.storeNum(var-2, obs, fpr);
			   				df.storeNum(var-1, obs, tpr);
		   				}
		   				else {
		   					df.storeNum(var-2, obs, fpr);
		   					df.storeNum(var-1, obs, tpr);
		   				}
		   			}
		   			else {
		   				df.storeNum(var-2, obs, fpr);
		   				df.storeNum(var-1, obs, tpr);
		   			}
		   			++obs;
		   		}
		   		if (!modelnames.get(i).equals(""))
					usedmodels = usedmodels + " " + modelnames.get(i);
	   		}
	    }
		catch (FrameException e) {
		  return(StH2OError.failedToCreateStataFrame());
	    }
	    
		Macro.setLocal("_roc_stframe", frname);
		Macro.setLocal("_roc_values", aucvals.trim());
		Macro.setLocal("_roc_models", usedmodels.trim());
		
		// Same rule as the precision-recall builder: the lists of sources and frames are exported
		// only when the fallback branch mixed at least two sources.
		if (models.size() > 1 && (numofcv > 0 && numoftrain > 0 || numofcv > 0 && numofvalid > 0 || numofvalid > 0 && numoftrain > 0)) {
			Macro.setLocal("_roc_metrics", metrictypes);
			Macro.setLocal("_roc_h2oframes", framenames);
		}
		else {
			// add type, frame, and label to macro
			Macro.setLocal("_roc_postest_frame", postest.getFrame());
			
			if (postest.getFramelabel() != null)
				Macro.setLocal("_roc_postest_label", postest.getFramelabel());
			else {
				if (StH2OPostest.current_framelabel != null && (postest.getType() == StH2OPostest.current_type))
					Macro.setLocal("_roc_postest_label", StH2OPostest.current_framelabel);
			}
				
			Macro.setLocal("_roc_postest_type", "" +usedtype.value);
		}
		
		return(0);
	}
	
	/**
	 * Same checks, type precedence and model collection as doPlotPrecisionRecall, but passes "roc"
	 * and builds ROC data.
	 */
	public static int doPlotRoc(StH2OCluster stcluster,
			  boolean train,
			  boolean valid,
			  boolean cv, boolean test, String testframe, String frame, String framelabel, String modelnames) {
		String estcmd    = Macro.getGlobal("e(cmd)"); 
		String estmethod = Macro.getGlobal("e(method)");
	    int rc = 0;
	    
	    if (!estcmd.startsWith("h2oml"))
	    	return(StH2OError.lastEstimateNotFound());
	    
	    StH2OPostest postest = new StH2OPostest();
		postest.getPostest(train, valid, cv, test, testframe, frame, framelabel);

		rc = postest.checkFrameLabel(framelabel);

		if (rc > 0)
			return(rc);
		
		StH2OPostest.PostestType postesttype;
		if (frame != null)
			postesttype = StH2OPostest.PostestType.GENERIC;
		else if (testframe != null) {
			postesttype = StH2OPostest.PostestType.TESTFRAME;
		}
		else {
			if (train)
				postesttype = StH2OPostest.PostestType.TRAIN;
			else if (valid)
				postesttype = StH2OPostest.PostestType.VALID;
			else if (cv)
				postesttype = StH2OPostest.PostestType.CV;
			else if (test)
				postesttype = StH2OPostest.PostestType.TEST;
			else if (StH2OPostest.current_frame != null)
				postesttype = StH2OPostest.current_type;
			else
				postesttype = StH2OPostest.current_type;
		}
		
		postest.setType(postesttype);
		frame = postest.getFrame();

		if (frame != null) {
			if (!StH2OFrameDriver.h2oframes.containsKey(frame)) {
				return(StH2OError.frameNotFound(frame));
			}  
		}
	    
		Vector<StH2OModel> models = new Vector<StH2OModel>();
		Vector<String> estnames = new Vector<String>();
	
		rc = doPlot_check_roc_precisionrecall_models(stcluster, "roc", postesttype, frame, modelnames, models, estnames);
		if (rc > 0)
			return(rc);
		
	    if (estmethod.equals("randomforest")) 
	    	return(doPlot_roc(models, estnames, postest));
	    else if (estmethod.equals("gbm"))
	    	return(doPlot_roc(models, estnames, postest));
	    else		
	    	return(StH2OError.postestimationNotValid("h2omlgraph roc"));	
	}

	/**
	 * Writes one score-history metric into frame; index 0 is the main model and any other index is
	 * a cross-validation model number that goes into variable names and labels. Returns 0, 198
	 * when the timestep column is missing, or the invalid-metric code.
	 */
	private static int storeScoreHistoryMetric(Frame frame,
				  StH2OTwoDimTable scorehistory,
				  int index,
				  String algorithm,
				  StH2OModelGlobal.ModelCategory modelCat,
				  String h2oMetric,
				  String stMetric) {
	     // The timestep is fixed to the number of trees and is matched against column headers
	     // after they are turned into variable names.
	     String timestep = "numberoftrees"; 
	 	 StH2OTwoDimTable newTable = scorehistory.getCustomizeScoreHistory(algorithm, modelCat);
	 	 // The map gives, for each metric name, a space-separated list of column indices in the
	 	 // customised table.
	 	 LinkedHashMap<String, String> metrics = newTable.getMetric(timestep);				 
		 // The lookup uses the lower-case form of the requested name.
		 h2oMetric = h2oMetric.toLowerCase();
	 	 if (!metrics.containsKey(h2oMetric))
	 		  return(StH2OModelGlobal.invalidScorehistoryMetric(modelCat));				
				  
		 // get the index of timestep
		 String[] colheader = newTable.getColHeaders();
		 int timestep_index = -1;
		 for (int i = 0; i < colheader.length; i++) {
			 // Each header is turned into a Stata variable name before it is compared, so the
			 // match is on that form and not on the raw header text.
			 if (Data.makeVarName(colheader[i], false).equals(timestep)) {
				 timestep_index = i;
				 break;
			 }
		 }
		 
		 if (timestep_index < 0) {
			 SFIToolkit.errorln("{bf:" + timestep + "} not exists");
			 return(198);
		 }
				  
		 // Only index 0 sets the observation count and writes the number-of-trees column, so calls
		 // for other indices rely on an earlier index-0 call having prepared the frame.
		 if (index == 0) {
		 // save frame as a Stata frame
			 frame.setObsTotal(newTable.getCellValues().length);
			 newTable.saveMetricToStataFrame(frame, timestep_index, timestep, "Number of trees");
		 }
				 
		 // first index is the training metric, second the validation metric
		 String[] metric_indices = ((String)(metrics.get(h2oMetric))).trim().split(" ");
		 for (int i = 0; i < metric_indices.length; i++) {
			 if (i == 0) {
				 if (index == 0) 
					 newTable.saveMetricToStataFrame(frame, Integer.parseInt(metric_indices[i]), "train_" + stMetric, "Training " + h2oMetric);
				 else 
					 newTable.saveMetricToStataFrame(frame, Integer.parseInt(metric_indices[i]), "cv_train_" + stMetric + "_" + index, "Training " + h2oMetric + " on cross-validation model " + index);
			 }
			 else if (i == 1) {
				 if (index == 0) 
					 newTable.saveMetricToStataFrame(frame, Integer.parseInt(metric_indices[i]), "valid_" + stMetric, "Validation " + h2oMetric);
				 else
					 newTable.saveMetricToStataFrame(frame, Integer.parseInt(metric_indices[i]), "cv_valid_" + stMetric + "_" + index, "Validation " + h2oMetric + " on cross-validation model " + index);
			 }
			 else 
				 break;
		 }
			
		 // Reached only after the timestep and every listed metric column have been written.
		 return(0);
	}
}
