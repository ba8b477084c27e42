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
 * Turns h2oml binomial metrics into temporary Stata frames for precision-recall and ROC plots, and
 * into score-history columns, and reports frame names and values back through local macros.
 */
public class StH2OModelDriver {


	/**
	 * Builds one frame holding a precision and a recall variable for each model, read from that
	 * model's threshold table. Returns 0 or an error code. The plot macros are set only when every
	 * model yields a threshold table.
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
			    	// The first model's test frame becomes the reported frame. Later models see it
			    	// already set.
			    	if (postest.getFrame()==null)
			    		postest.setFrame(models.get(i).getTestFrame());			    	
			    }
			    else if (postest.getType() == StH2OPostest.PostestType.NOTEST) {		    			    	
			    	stmm = (StH2OBinomialMetric) models.get(i).getNoTestMetric();
			    	sttdt = stmm.getThreshmetric();
			    	// The no-test, test-frame and test types share the "test_" variable names.
			    	// Only the generic frame uses "frame_".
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
			    	// With no explicit type, each model picks its own metric: cross-validation if
			    	// present, else validation, else training. The counts below record which kinds
			    	// were mixed.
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
			    // Returning here leaves the macros below unset.
			    if (sttdt==null) {
			    	return (StH2OError.failedToPlotPRCurve());
			    }
			    aucpr = stmm.getAucpr();
			    // The AUC-PR values are space-separated, in the same order as the models.
			    aucprvals= aucprvals + " "+aucpr;
			    cellv = sttdt.getCellValues();
			    nthresholds = cellv.length;
			    // The observation count is reset for every model to that model's threshold count
			    // plus one, for the anchor row. For example, 3 thresholds give 4 rows.
			    df.setObsTotal(nthresholds+1);

			    // Each model adds two variables, and var ends two past the first of them. Model 1
			    // gets variables 1 and 2 with var left at 3, so var-2 and var-1 address the pair
			    // just added.
			    df.addVarDouble(precisionname);
			    // An empty model name labels the variables for the current model and keeps the
			    // name out of _pr_models.
			    if (modelnames.get(i).equals(""))
			    	df.setVarLabel(var++, "Precision for current model");
			    else
			    	df.setVarLabel(var++, "Precision for model "+modelnames.get(i));
			    
			    df.addVarDouble(recallname);
			    if (modelnames.get(i).equals(""))
			    	df.setVarLabel(var++, "Recall for current model");
			    else
			    	df.setVarLabel(var++, "Recall for model "+modelnames.get(i));
			    
		    	
		    	obs = 1;
		    	for (int j = 0; j < nthresholds; j++) {
			    	// Threshold table columns 2, 3 and 4 are read as false negatives, false
			    	// positives and true positives. The cells must hold Double, or the cast
			    	// throws. When both counts in a denominator are 0, the double division gives
			    	// NaN and that value is stored.
			    	double fn =  (Double) cellv[j][2];   
			    	double fp =  (Double) cellv[j][3];   
			    	double tp =  (Double) cellv[j][4];   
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
		// When several models use different metric kinds, each model's kind and frame name are
		// published in model order, with "_cv_" standing for cross-validation. Otherwise one frame
		// and type describe all models, and usedtype is whatever the last model used.
		if (models.size()>1 && ((numofcv>0 && numoftrain>0) || (numofcv>0 && numofvalid>0) || (numofvalid>0 && numoftrain>0) )) {
			Macro.setLocal("_pr_metrics",metrictypes);
			Macro.setLocal("_pr_h2oframes",framenames);
		} else {  
			Macro.setLocal("_pr_postest_frame",postest.getFrame());		    			
			if (postest.getFramelabel()!=null)
				Macro.setLocal("_pr_postest_label",postest.getFramelabel());

			Macro.setLocal("_pr_postest_type",""+usedtype.value);

		}

		return(0);
		
   }
	
	/**
	 * Needs the last estimation to come from an h2oml command. Only the randomforest and gbm
	 * methods are plotted; any other method returns an error.
	 */
	public static int doPlotPrecisionRecall (StH2OCluster stcluster, boolean train, boolean valid, boolean cv, boolean test, String testframe, String frame, String framelabel, String modelnames)
	{
		String estcmd = Macro.getGlobal("e(cmd)");
		String estmethod= Macro.getGlobal("e(method)");
		int rc = 0;
		if (!estcmd.startsWith("h2oml")) {
			return (StH2OError.lastEstimateNotFound());
		}
		StH2OPostest 		  postest = new StH2OPostest();
		
		postest.getPostest(train, valid, cv, test, testframe, frame,framelabel);
		rc = postest.checkFrameLabel(framelabel);
		if (rc > 0)
			return (rc);
		StH2OPostest.PostestType postesttype;
		// Priority order is frame, testframe, train, valid, cv, test. With none of these given,
		// the stored current type is used.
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
		// The frame is re-read from postest, so the existence check covers the frame postest
		// resolved, not only the argument.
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
	 * Same layout as the precision-recall builder, with a false positive rate and a true positive
	 * rate variable per model and a (0,0) anchor.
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
			    // Reading row 0 requires at least one threshold row. Zero false and true positives
			    // there, within 1e-12, give fpr 0 and tpr 0 whenever the denominators are nonzero.
			    // That row then serves as the anchor, so 5 thresholds give 5 rows instead of 6.
			    if (Math.abs(((Double) cellv[0][3]).doubleValue()) < 1e-12 &&
			    	Math.abs(((Double) cellv[0][4]).doubleValue()) < 1e-12)
			    	haszero = true;   
			    if (haszero)
			    	df.setObsTotal(nthresholds);
			    else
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
			    	// False positive rate is fp/(fp+tn) and true positive rate is tp/(tp+fn),
			    	// using columns 1 to 4 of the threshold table.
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
		// Same rule as for the precision-recall curve: per-model kinds and frames are published
		// only when the models mix metric kinds.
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
	 * Same argument checks and type priority as doPlotPrecisionRecall, feeding the ROC builder.
	 */
	public static int doPlotRoc (StH2OCluster stcluster, boolean train, boolean valid, boolean cv, boolean test, String testframe, String frame, String framelabel, String modelnames)
	{
		String estcmd = Macro.getGlobal("e(cmd)");
		String estmethod= Macro.getGlobal("e(method)");
		int rc = 0;
		if (!estcmd.startsWith("h2oml")) {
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
	 * Writes one score-history metric, by training and validation column, into df. colnum 0 means
	 * the main model; a positive colnum names a cross-validation model. Returns 0 or an error
	 * code.
	 */
	private static int storeScoreHistoryMetric(Frame df, StH2OTwoDimTable sttdt, int colnum, String algo_name, StH2OModelGlobal.ModelCategory modelCat, String metricName, String level)
	{
		String timestep = "numberoftrees";
		StH2OTwoDimTable runit_sttdt=sttdt.getCustomizeScoreHistory(algo_name, modelCat);
		LinkedHashMap<String, String> runit_metric = runit_sttdt.getMetric(timestep);
		// The lookup is case-insensitive only because the keys are matched against the lower-cased
		// name.
		metricName = metricName.toLowerCase();
		if(!(runit_metric.containsKey(metricName))) 	
		{
    		return(StH2OModelGlobal.invalidScorehistoryMetric(modelCat));
    	}
		String[] colheader = runit_sttdt.getColHeaders();
		int timestep_index=-1;
		for(int i=0;i<colheader.length;i++)
		{
			String colhead = colheader[i];
		    // Headers are compared after Data.makeVarName conversion, so a header that converts to
		    // "numberoftrees" matches.
		    if(Data.makeVarName(colhead,false).equals(timestep)) 
		    {
		    	timestep_index=i;
		    	break;
		    }
		}
		if(timestep_index<0)
		{
			SFIToolkit.errorln("{bf:" + timestep + "} not exists");
    		// Return code 198 follows the usual Stata error code for an invalid request.
    		return 198;
		}
		// Only the colnum 0 call sizes the frame and writes the tree-count variable. It has to run
		// before calls for cross-validation models, which write into the existing rows.
		if(colnum==0) 
		{
			df.setObsTotal(runit_sttdt.getCellValues().length);
			runit_sttdt.saveMetricToStataFrame(df, timestep_index, timestep, "Number of trees");
		}
		
		// first index is the training column, second the validation column
		String[] metric_indices = runit_metric.get(metricName).trim().split(" ");
		// Indices past the second are ignored. A metric with only a training index writes one
		// variable.
		for(int i=0;i<metric_indices.length;i++)
		{
			if(i==0) 
			{
				if(colnum==0) 
				{
					runit_sttdt.saveMetricToStataFrame(df, Integer.parseInt(metric_indices[i]), "train_"+level, "Training "+metricName);
				}
				else
				{
					runit_sttdt.saveMetricToStataFrame(df, Integer.parseInt(metric_indices[i]), "cv_train_"+level+"_"+colnum, "Training "+metricName+" on cross-validation model "+colnum);
				}
			}
			else if(i==1)
			{
				if(colnum==0)
				{
					runit_sttdt.saveMetricToStataFrame(df, Integer.parseInt(metric_indices[i]), "valid_"+level, "Validation "+metricName);
				}
				else
				{
					runit_sttdt.saveMetricToStataFrame(df, Integer.parseInt(metric_indices[i]), "cv_valid_"+level+"_"+colnum, "Validation "+metricName+" on cross-validation model "+colnum);
				}	
			}
			else
			{
				break;
			}
		}
		return(0);
	}
	
}
