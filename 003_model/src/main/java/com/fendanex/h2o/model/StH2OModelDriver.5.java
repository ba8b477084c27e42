package com.fendanex.h2o.model;

import com.fendanex.h2o.StH2OError;
import com.fendanex.h2o.StH2OParser;
import com.fendanex.h2o.StH2OUtil;
import com.fendanex.h2o.frame.StH2OFrame;
import com.fendanex.h2o.frame.StH2OFrameDriver;
import com.fendanex.h2o.model.StH2OModelGlobal.ModelCategory;
import com.fendanex.h2o.model.StH2OPostest.PostestType;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Frame;
import com.fendanex.sfi.FrameException;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.SFIToolkit;
import java.util.Map;
import java.util.Vector;
import org.json.simple.JSONObject;

public class StH2OModelDriver
{
	/**
	 * Shared by every graph command; the branches on e(method) below cast it to the random forest
	 * or GBM class, so it must hold the model of the last h2oml estimate.
	 */
	public static StH2OModel current_model = null;

	/** h2omlgraph pdp */
	public static int doPlotPDP(StH2OCluster stcluster, boolean train, boolean valid, boolean test, 
		String testframe, String frame, String framelabel, String columns, boolean bpair, 
		long obs, boolean bmissing, String targets, int nbins)
	{
		String estcmd = Macro.getGlobal("e(cmd)");
		String estmethod = Macro.getGlobal("e(method)");
		String predictors = Macro.getGlobal("e(predictors)");
		if (!estcmd.startsWith("h2oml")) {
			// error: no previous estimates found
			return(StH2OError.lastEstimateNotFound());
		}
		StH2OPostest postest = new StH2OPostest(); // container to keep all postest setting
		postest.getPostest(train, valid, false, test, testframe, frame, framelabel);
		frame = postest.getFrame(); // either testframe or framename
		// CV wins over TEST and VALID because it is tested first; a stored StH2OPostest.current_type
		// of CV gives this call's type when no sample is requested. Cross-validated models are
		// graphed on the training frame recorded in e(train_frame).
		if (postest.getType() == PostestType.CV) {
			postest.setType(PostestType.TRAIN);
			postest.setFrame(Macro.getGlobal("e(train_frame)"));
			frame = postest.getFrame();
		}
		else if ((postest.getType() == PostestType.TEST) || (StH2OPostest.current_type == PostestType.TEST)) {
			if (frame == null) {
				// With no test frame given, the one stored with the current model is used; postest
				// is then updated so later steps report that frame.
				frame = current_model.getTestFrame();
			}
			if (frame == null) {
				// error: test() was not specified with h2oml
				return(StH2OError.testNotPerformed("current model"));
			}
			postest.setFrame(frame);
		}
		else if ((postest.getType() == PostestType.VALID) || (StH2OPostest.current_type == PostestType.VALID)) {
			// A validation request carries its frame in postest, so a null frame here means no
			// validation frame was set.
			if (frame == null) {
				// error: validframe() was not specified with h2oml
				return(StH2OError.validationNotPerformed("current model"));
			}
		}
		if (frame != null)
		{
			if (!StH2OFrameDriver.h2oframes.containsKey(frame)) {
				// error: frame is not found
				return(StH2OError.frameNotFound(frame));
			}
			int rc=0;			
			StH2OFrame h2oframe = new StH2OFrame(stcluster);
			h2oframe.setId(frame);
			rc = h2oframe.load(-1,-1);
			if (rc > 0) { return(rc); }
			// obs() is a 1-based observation number, so it may equal the row count but not exceed
			// it.
			if (obs > h2oframe.getNrows()) {
				// error: option obs() must be less than or equal to number of obs in the frame
				SFIToolkit.errorln("option {bf:obs()} must be less than or equal to number of observations "+
					"in the H2O frame {bf:"+h2oframe.getId()+"}");
				return(198);
			}
			
			Map<String, Object> result = StH2OParser.getVarlist(h2oframe.getColNames(), columns, h2oframe.getId(), true, false); 
			rc=(Integer)result.get("rc");
			if (rc > 0) { return(rc); }
			String varlist=(String)result.get("varlist"); 
			
			// check the specified columns against the model predictors and the frame
			rc = StH2OModelUtil.validGraphFrame(h2oframe, predictors.split(" "), varlist.split(" "));
			if (rc > 0) { return(rc); }
			
			// Only random forest and GBM support this graph; the cast assumes e(method) matches
			// the class of current_model.
			if (estmethod.equals("randomforest")) {
				StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;
				// obs is passed as obs-1, turning the 1-based observation into a 0-based row; for
				// example obs(5) becomes row 4.
				return(doPlot_pdp(stcluster, drf, h2oframe, varlist.split(" "), 
					bpair, obs-1, bmissing, targets, nbins, postest));
			}
			else if (estmethod.equals("gbm")) {
				StH2OGBMModel gbm = (StH2OGBMModel)current_model;
				return(doPlot_pdp(stcluster, gbm, h2oframe, varlist.split(" "), 
					bpair, obs-1, bmissing, targets, nbins, postest));
			}
			else {
				return(StH2OError.postestimationNotValid("h2omlgraph pdp"));
			}
		}
		else {
			// error: no frame has been set
			return(StH2OError.noCurrentFrameSetForH2OML());
		}
	}

	// (private) support for doPlotPermImp
	// permutation importance results are loaded to a Stata frame and described in local macros
	private static int doPlot_permimp(StH2OCluster stcluster, StH2OModel stmodel, 
		StH2OFrame h2oframe, String metric, long n_samples, int n_repeats, String[] columns, int seed, 
		StH2OPostest postest, int n)
	{
		// check validity of metric
		// note: check if metric is in PermutationVarImp list of metrics (does this metric exist in permutation varimp metrics)
		if (metric == null) {
			// With no metric given, classifiers default to logloss and all other models to mse.
			if (stmodel.isClassifier()) {
				metric = "logloss";
			}
			else {
				metric = "mse";
			}
		}
		else {
			// The metric is lowercased before it is checked, so case does not matter.
			metric = metric.toLowerCase();
			if (StH2OModelGlobal.checkPermImpMetric(stmodel.getModelCategory(), metric) > 0) {
				return(198);
			}
		}
		// The sample count is capped at the frame's row count; the caller already notes this, so
		// here it is capped silently.
		if (h2oframe.getNrows() < n_samples) {
			n_samples = h2oframe.getNrows();
		}
		String features = StH2OUtil.getQuotedListInBracket(columns, 3, " ");
		String h2ometric = StH2OModelGlobal.getH2OMetric(metric);
		
		String permFrame = StH2OUtil.getTempFrame();
		// The Rapids expression stores the permutation result in a temporary server frame, which
		// is then fetched through the /3/Frames endpoint.
		String expr = "(tmp= "+permFrame+" (PermutationVarImp "+stmodel.getModelId()+" "+
			h2oframe.getId()+" '"+h2ometric+"' "+n_samples+" "+n_repeats+" "+features+" "+seed+"))";
		if (stcluster.rapids(expr) > 0) {
			// error: failed to retrieve data
			return(StH2OError.failedToRetrievePermImpData());
		}
		JSONObject jsonObject = stcluster.stconn.doH2ORequest("/3/Frames/"+permFrame, "GET", null, null);
		if (jsonObject == null) {
			// Once the Rapids call has succeeded, the temporary frame is removed on every exit
			// path, including the failures below.
			stcluster.rmFrame(permFrame);
			return(StH2OError.failedToRetrievePermImpData());
		}
		StH2OTwoDimTable permdata = StH2OTwoDimTable.getCustomizePermImp(jsonObject, n_repeats);
		if (permdata == null) {
			stcluster.rmFrame(permFrame);
			return(StH2OError.failedToRetrievePermImpData());
		}
		
		stcluster.rmFrame(permFrame);
		Frame df = null;
		// The Stata frame outlives this call; its name is passed back in the local _permimp_frame.
		String frname = SFIToolkit.getTempName()+"_permimp";
		try {
			df = Frame.create(frname);
			permdata.saveTableToStataFrame(df, "Variable");
		}
		catch (FrameException e) {
			return(StH2OError.failedToCreateStataFrame());
		}
		int total = columns.length;
		// A negative n or one above the column count shows every column; for example, with 10
		// columns, n of -1 or 15 becomes 10.
		if (n < 0 || n > total) {
			n = total;
		}
		Macro.setLocal("_permimp_postest_frame", postest.getFrame());
		// An explicit frame label wins; the stored label is used only when the stored postest type
		// matches this request.
		if (postest.getFramelabel() != null) {
			Macro.setLocal("_permimp_postest_label", postest.getFramelabel());
		}
		else if ((StH2OPostest.current_framelabel != null) && (postest.getType() == StH2OPostest.current_type)) {
			Macro.setLocal("_permimp_postest_label", StH2OPostest.current_framelabel);
		}
		// The type is exported as its numeric value.
		Macro.setLocal("_permimp_postest_type", ""+postest.getType().value);
		Macro.setLocal("_permimp_frame", frname);
		Macro.setLocal("_permimp_n", String.valueOf(n));
		Macro.setLocal("_permimp_metric_descr", StH2OModelGlobal.getMetricDescription(metric));
		Macro.setLocal("_permimp_colnames", StH2OUtil.getQuotedList(permdata.getColHeaders(), 1, " "));
		Macro.setLocal("_permimp_rownames", StH2OUtil.getQuotedList(permdata.getRowHeaders(), 1, " "));
		return(0);
	}
	
	/** h2omlgraph permimp */
	public static int doPlotPermImp(StH2OCluster stcluster, boolean train, boolean valid, boolean test, 
		String testframe, String frame, String framelabel, String metric, long n_samples, int n_repeats, 
		String columns, int seed, int n)
	{
		String estcmd = Macro.getGlobal("e(cmd)");
		String estmethod = Macro.getGlobal("e(method)");
		String predictors = Macro.getGlobal("e(predictors)");
		if (!estcmd.startsWith("h2oml")) {
			// error: no previous estimates found
			return(StH2OError.lastEstimateNotFound());
		}
		StH2OPostest postest = new StH2OPostest(); // container to keep all postest setting
		postest.getPostest(train, valid, false, test, testframe, frame, framelabel);
		frame = postest.getFrame(); // either testframe or framename
		if (postest.getType() == PostestType.CV) {
			postest.setType(PostestType.TRAIN);
			postest.setFrame(Macro.getGlobal("e(train_frame)"));
			frame = postest.getFrame();
		}
		else if ((postest.getType() == PostestType.TEST) || (StH2OPostest.current_type == PostestType.TEST)) {
			if (frame == null) { 
				frame = current_model.getTestFrame();
			}
			if (frame == null) {
				// error: test() was not specified with h2oml
				return(StH2OError.testNotPerformed("current model"));
			}
			postest.setFrame(frame);
		}
		else if ((postest.getType() == PostestType.VALID) || (StH2OPostest.current_type == PostestType.VALID)) {
			if (frame == null) {
				// error: validframe() was not specified with h2oml
				return(StH2OError.validationNotPerformed("current model"));
			}
		}
		if (frame != null)
		{
			if (!StH2OFrameDriver.h2oframes.containsKey(frame)) {
				// error: frame is not found
				return(StH2OError.frameNotFound(frame));
			}
			int rc=0;			
			StH2OFrame h2oframe = new StH2OFrame(stcluster);
			h2oframe.setId(frame);
			rc = h2oframe.load(-1,-1);
			if (rc > 0) { return(rc); }
			long frame_size = h2oframe.getNrows();
			// Unlike the helper, this path tells the user when samples() is cut down to the frame
			// size.
			if (n_samples > frame_size) {
				SFIToolkit.displayln("note: option {bf:samples("+n_samples+")} exceeds sample size; using "
						+frame_size+" observations.");
				n_samples = frame_size;
			}
			String varlist=null;
			String[] varnames=null;
			// With no columns given, all model predictors are used, and the check against the
			// frame is skipped.
			if (columns == null) {
				varlist = predictors;
			}
			else {
				Map<String, Object> result = StH2OParser.getVarlist(h2oframe.getColNames(), columns, h2oframe.getId(), true, false); 
				rc=(Integer)result.get("rc");
				if (rc > 0) { return(rc); }
				varlist=(String)result.get("varlist"); 
				// check the specified columns against the model predictors and the frame
				rc = StH2OModelUtil.validGraphFrame(h2oframe, predictors.split(" "), varlist.split(" "));
				if (rc > 0) { return(rc); }
			}
			varnames = varlist.split(" ");
			if (estmethod.equals("randomforest")) {
				StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;
				return(doPlot_permimp(stcluster, drf, h2oframe, metric, n_samples, n_repeats, varnames, 
					seed, postest, n));
			}
			else if (estmethod.equals("gbm")) {
				StH2OGBMModel gbm = (StH2OGBMModel)current_model;
				return(doPlot_permimp(stcluster, gbm, h2oframe, metric, n_samples, n_repeats, varnames, 
					seed, postest, n));
			}
			else {
				return(StH2OError.postestimationNotValid("h2omlgraph permimp"));
			}
		}
		else {
			// error: no frame has been set
			return(StH2OError.noCurrentFrameSetForH2OML());
		}
	}

	// (private) checks the models used by the ROC and precision-recall graphs
	private static int doPlot_check_roc_precisionrecall_models(StH2OCluster stcluster, String plot, 
		PostestType postesttype, String frame, String modelnames, Vector<StH2OModel> used, Vector<String> usednames)
	{
		int rc=0;
		// With no model names, only the current model is checked; its entry in usednames is an
		// empty string, which keeps used and usednames the same length.
		if (modelnames == null) { // ie modelnames is null (current model only)
			ModelCategory modelCategory = current_model.getModelCategory();
			// check that type of model is binomial classification
			if (!modelCategory.equals(ModelCategory.BINOMIAL)) {
				// error: need binary classification models
				return(StH2OError.graphOnlyAvailable(plot, "binary classification"));
			}
			// check metric
			if (postesttype == PostestType.VALID) {
				// Each post-estimation type needs its own stored metric; a missing one means that
				// kind of evaluation was never run.
				if (current_model.getValidMetric() == null) {
					// error: need to run validation for current option
					return(StH2OError.validationNotPerformed("current model"));
				}
			}
			else if (postesttype == PostestType.CV) {
				if (current_model.getCvMetric() == null) {
					// error: need to run cv for current option
					return(StH2OError.cvNotPerformed("current model"));
				}
			}
			else if (postesttype == PostestType.TEST) {
				if (current_model.getTestMetric() == null) {
					// error: need to run test for current option
					return(StH2OError.testNotPerformed("current model"));
				}
			}
			else if (postesttype == PostestType.NOTEST) {
				if (current_model.getNoTestMetric() == null) {
					// error: need to run no test evaluation for current option
					return(StH2OError.evaluationNotPerformed(frame, "current model"));
				}
			}
			else if ((postesttype == PostestType.GENERIC) || (postesttype == PostestType.TESTFRAME)) {
				// run for current model
				if (current_model instanceof StH2ORandomForestModel) {
					StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;
					// For GENERIC and TESTFRAME, the model is evaluated on the frame now, and the
					// resulting evaluate metric is then required.
					rc = drf.evaluate(stcluster, frame);
					if (rc > 0) { return(rc); }
				}
				else if (current_model instanceof StH2OGBMModel) {
					StH2OGBMModel gbm = (StH2OGBMModel)current_model;
					rc = gbm.evaluate(stcluster, frame);
					if (rc > 0) { return(rc); }
				}
				else {
					// error: postestimation cmd not valid for this estimation cmd
					return(StH2OError.postestimationNotValid("h2omlgraph "+plot));
				}
				if (current_model.getEvaluateMetric() == null) {
					// error: need to do evaluate for current option
					return(StH2OError.evaluationNotPerformed(frame, "current model"));
				}
			}
			used.add(current_model);
			usednames.add("");
		}
		else {
			// check for not found and duplicates for modelnames
			String[] estnames = StH2OUtil.getUnique(modelnames);
			StH2OModel model;
			String trainframe = null;
			// The loop stops at the first failing model; entries added for earlier models stay in
			// used and usednames, so callers should ignore them when the return code is nonzero.
			for(int i=0; i<estnames.length; i++)
			{
				if (!StH2OEstimatesDriver.models.containsKey(estnames[i])) {
					// error: model [estname] not found
					SFIToolkit.errorln("model {bf:"+estnames[i]+"} not found");
					return(198);
				}
				// check for type of model, the same training frame and the applicable metric
				model = StH2OEstimatesDriver.models.get(estnames[i]);
				// check that type of model is binomial classification
				ModelCategory modelCategory = model.getModelCategory();
				if (!modelCategory.equals(ModelCategory.BINOMIAL)) {
					// error: model [estname] is not a binomial classification
					SFIToolkit.errorln("{bf:"+estnames[i]+"} is not a binary classification model");
					return(198);
				}
				// check that the same training frame was used for all models
				if (trainframe == null) {
					// The first model's training frame is the reference that all later models must
					// match.
					trainframe = model.getParms().getTrainingFrame();
				}
				else {
					if (!model.getParms().getTrainingFrame().equals(trainframe)) {
						SFIToolkit.errorln("different training frames are used among the specified models");
						return(198);
					}
				}
				if (postesttype == PostestType.VALID) {
					if (model.getValidMetric() == null) {
						// error: need to run validation for specified estname
						return(StH2OError.validationNotPerformed("model {bf:"+estnames[i]+"}"));
					}
				}
				else if (postesttype == PostestType.CV) {
					if (model.getCvMetric() == null) {
						// error: need to run cv for specified estname
						return(StH2OError.cvNotPerformed("model {bf:"+estnames[i]+"}"));
					}
				}
				else if (postesttype == PostestType.TEST) {
					if (model.getTestMetric() == null) {
						// error: need to run test for specified estname
						return(StH2OError.testNotPerformed("model {bf:"+estnames[i]+"}"));
					}
				}
				else if (postesttype == PostestType.NOTEST) {
					if (model.getNoTestMetric() == null) {
						// error: need to run no test evaluation for specified estname
						return(StH2OError.evaluationNotPerformed(frame, "model {bf:"+estnames[i]+"}"));
					}
				}
				else if ((postesttype == PostestType.GENERIC) || (postesttype == PostestType.TESTFRAME)) {
					// run for specified model
					if (model instanceof StH2ORandomForestModel) {
						StH2ORandomForestModel drf = (StH2ORandomForestModel)model;
						rc = drf.evaluate(stcluster, frame);
						if (rc > 0) { return(rc); }
					}
					else if (model instanceof StH2OGBMModel) {
						StH2OGBMModel gbm = (StH2OGBMModel)model;
						rc = gbm.evaluate(stcluster, frame);
						if (rc > 0) { return(rc); }
					}
					else {
						// error: postestimation cmd not valid for this estimation cmd
						return(StH2OError.postestimationNotValid("h2omlgraph "+plot));
					}
					if (model.getEvaluateMetric() == null) {
						// error: need to do evaluate for specified estname
						return(StH2OError.evaluationNotPerformed(frame, "model {bf:"+estnames[i]+"}"));
					}
				}
				// used and usednames are filled in step, so index i in one matches index i in the
				// other.
				used.add(model);
				usednames.add(estnames[i]);
			}
		}
		return(0);
	}

}
