/*
 * Builds the user-facing error messages for the H2O commands. Each static method writes a message
 * through SFIToolkit.errorln, sometimes followed by a hint paragraph or by a stack trace sent to
 * the debug output. It then hands back a value the caller can return at once. Most methods return
 * a Stata return code, such as 111 from the not-found messages and 198 from most failures. Four
 * methods return null, typed to match the caller's result, and two only print. The class holds no
 * state.
 */
package com.fendanex.h2o;

import com.fendanex.h2o.model.StH2OTwoDimTable;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.SFIToolkit;

public class StH2OError {
	/**
	 * Private constructor blocks instantiation, since every member is static.
	 */
	private StH2OError()
	{
	}
	
	/**
	 * context names the kind of item, and name is wrapped in SMCL bold, e.g. context "model" and
	 * name "m1" print "model m1 not found" with m1 in bold.
	 */
	public static int notFound(String context, String name)
	{
		SFIToolkit.errorln(context + " {bf:" + name + "} not found");
		return 111;
	}
	
	/**
	 * Same code 111 as notFound, for a variable missing from the training frame rather than from a
	 * named frame.
	 */
	public static int varNotFoundinTrainingFrame(String name)
	{
		SFIToolkit.errorln("variable {bf:" + name + "} not found in the training H2O frame");
		return 111;
	}
	
	/**
	 * Variant of the training-frame message that names both the frame id and the variable.
	 */
	public static int varNotFoundinFrame(String frameId, String name)
	{
		SFIToolkit.errorln("variable {bf:" + name + "} not found in the H2O frame {bf:" + frameId + "}");
		return 111;
	}
	
	/**
	 * Prints only and returns nothing, so the caller picks the return code. When h2oml is true the
	 * message says "variable" and refers to the training frame; when it is false it says "column"
	 * and refers to the current frame. A non-null frame replaces either reference with that
	 * frame's name.
	 */
	public static void varNotFound(String var, String frame, boolean h2oml)
	{
		if (h2oml){
			if(frame == null)
				SFIToolkit.errorln("variable {bf:" + var + "} not found in the training H2O frame");
			else
				SFIToolkit.errorln("variable {bf:" + var + "} not found in H2O frame {bf:" + frame + "}");		
		}
		else{
			if(frame == null)
				SFIToolkit.errorln("column {bf:" + var + "} not found in current H2O frame");
			else
				SFIToolkit.errorln("column {bf:" + var + "} not found in H2O frame {bf:" + frame + "}");
		}	
	}
	
	public static int frameNotFound(String name)
	{
		SFIToolkit.errorln("H2O frame {bf:" + name + "} not found");
		// A second SMCL paragraph ({p 4 4 2} ... {p_end}) explains that the frame may exist on a
		// remote server not yet seen in this session, and points to _h2oframe dir to refresh the
		// frame list.
		SFIToolkit.errorln("{p 4 4 2}This can happen for one of two reasons. Either the specified H2O frame does not "
				+ "exist, or it exists on a remote H2O server but has not been detected by Stata in the H2O cluster "
				+ "in the current session. For the second case, you can type {browse \"https://docs.example/h2o/h2o18/h2oframe_dir.html\":{bf:_h2oframe dir}} "
				+ "to refresh the list of frames in the cluster and then try again.{p_end}");
		return 111;
	}
	
	public static int failedToRetrieveFrame(String name)
	{	
		SFIToolkit.errorln("failed to retrieve the frame {bf:" + name + "} from the H2O cluster");
		return 198;
	}
	
	public static int noCurrentFrameSet()
	{
		// Short message for the frame commands; noCurrentFrameSetForH2OML below adds a manual
		// reference for the machine-learning commands.
		SFIToolkit.errorln("working H2O frame is not set");
		
		return 198;
	}
	
	public static int noCurrentFrameSetForH2OML()
	{
		SFIToolkit.errorln("no current working H2O frame in memory; "
				+ "see {mansection H2OML H2Osetup:{it:Prepare your data for H2O machine learning in Stata}} "
				+ "in {bf:{mansection H2OML:[H2OML] h2oml}}");
		
		return 198;
	}
	
	public static int invalidName(String name)
	{	
		SFIToolkit.errorln(name + " invalid name");
		return 198;
	}
	
	/**
	 * Returns 110, a code distinct from the 111 of the not-found messages.
	 */
	public static int alreadyExist(String context, String name)
	{
		SFIToolkit.errorln(context + " {bf:" + name + "} already exists");
		return 110;
	}
	
	public static int failedToCreateStataFrame()
	{
		SFIToolkit.errorln("failed to create the Stata frame");
		return 198;
	}
	
	public static int failedToStoreStataFrame()
	{
		SFIToolkit.errorln("failed to store the Stata frame");
		return 198;
	}
	
	/**
	 * Prints only; the caller supplies the return code.
	 */
	public static void notPredictor(String var)
	{	
		SFIToolkit.errorln("variable {bf:" + var + "} is not one of the predictors");	
	}
	
	public static int lastEstimateNotFound()
	{	
		// Returns 301, unlike the 198 used by the other lookup failures here.
		SFIToolkit.errorln("last estimates not found");
		return 301;
	}
	
	public static int constantResponse(String response)
	{
		// Returns 498 and names the response variable in bold.
		SFIToolkit.errorln("response {bf:" + response + "} from the training H2O frame cannot be constant");
		return 498;
	}
	
	/**
	 * Returns null typed as String, so a String-returning caller can return this call directly.
	 */
	public static String failedToTrainModel()
	{
		SFIToolkit.errorln("failed to train the model");		
		// The hint about set debug on is skipped when c(debug) is already "on".
		if(!Macro.getGlobalSafe("c(debug)").equals("on"))
			SFIToolkit.errorln("{p 4 4 2}You can type {bf:set debug on} and then rerun the command to get more details.{p_end}");
		return null;
	}
	
	/**
	 * Uses the same debug-hint rule as failedToTrainModel, but returns 198 and names the
	 * evaluation frame.
	 */
	public static int failedToEvaluateModel(String frame)
	{
		SFIToolkit.errorln("failed to evaluate the model on the H2O frame {bf:" + frame + "}");		
		if(!Macro.getGlobalSafe("c(debug)").equals("on"))
			SFIToolkit.errorln("{p 4 4 2}You can type {bf:set debug on} and then rerun the command to get more details.{p_end}");
		return 198;
	}
	
	/**
	 * This overload also sends the exception's stack trace to SFIToolkit.errorDebug; the
	 * no-argument overload below prints the same message without a trace.
	 */
	public static int failedToRetrieveModel(Exception e)
	{	
		SFIToolkit.errorln("failed to retrieve the model information from the H2O cluster");
		SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
		return 198;
	}
	
	public static int failedToRetrieveModel()
	{	
		SFIToolkit.errorln("failed to retrieve the model information from the H2O cluster");
		return 198;
	}
	
	/**
	 * Same message and debug trace as failedToRetrieveModel(Exception), but returns null typed as
	 * String.
	 */
	public static String failedToRetrieveModelGrid(Exception e)
	{	
		SFIToolkit.errorln("failed to retrieve the model information from the H2O cluster");
		SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
		return null;
	}
	
	/**
	 * Like the retrieval overload, it sends the stack trace to the debug output.
	 */
	public static int failedToLoadModel(Exception e)
	{	
		SFIToolkit.errorln("failed to load the specified model from the H2O cluster");
		SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
		return 198;
	}	
	
	public static int failedToRetrieveAllModels()
	{	
		SFIToolkit.errorln("failed to retrieve all the models from the H2O cluster");
		return 198;
	}
	
	public static int failedToRetainModels()
	{	
		SFIToolkit.errorln("failed to retain the specified models");
		return 198;
	}
	
	public static int failedToRemoveModel(String name)
	{	
		SFIToolkit.errorln("failed to remove model {bf:" + name + "} from the H2O cluster");
		return 198;
	}
	
	public static int failedToPredict()
	{
		SFIToolkit.errorln("failed to get model predictions from the H2O cluster");
		return 198;
	}
	
	/**
	 * content is inserted as given, e.g. "the variable importance" prints "failed to retrieve the
	 * variable importance from the H2O cluster".
	 */
	public static int failedToRetrieveFromH2O(String content)
	{
		SFIToolkit.errorln("failed to retrieve " + content + " from the H2O cluster");
		return 198;
	}
	
	public static int failedToStorePostestTable(String name)
	{
		SFIToolkit.errorln("failed to store {bf:" + name + "}");		
		return 198;
	}
	
	public static int cvNotValidForPredict()
	{
		SFIToolkit.errorln("current postestimation H2O frame is set to {bf:_cv} which is not allowed for prediction");		
		return 198;
	}
	
	/**
	 * estat and type are spliced into the message, e.g. estat "roc" and type "classification"
	 * print "h2omlestat roc available only for classification model".
	 */
	public static int estatOnlyAvailable(String estat, String type)
	{
		SFIToolkit.errorln("{bf:h2omlestat " + estat + "} available only for " + type + " model");
		return 198;		
	}
	
	/**
	 * Negative form of estatOnlyAvailable, with the same splicing.
	 */
	public static int estatNotAvailable(String estat, String type)
	{
		SFIToolkit.errorln("{bf:h2omlestat " + estat + "} not available for " + type + " model");
		return 198;		
	}
	
	/**
	 * Same pattern as estatOnlyAvailable, for the h2omlgraph subcommands.
	 */
	public static int graphOnlyAvailable(String graph, String type)
	{
		SFIToolkit.errorln("{bf:h2omlgraph " + graph + "} available only for " + type + " model");
		return 198;		
	}
	
	public static int graphNotAvailable(String graph, String type)
	{
		SFIToolkit.errorln("{bf:h2omlgraph " + graph + "} not available for " + type + " model");
		return 198;		
	}
	
	/**
	 * Returns null typed as an StH2OTwoDimTable array, so a caller that returns the partial
	 * dependence tables can return this call directly.
	 */
	public static StH2OTwoDimTable[] failedToRetrievePDPData()
	{
		SFIToolkit.errorln("failed to retrieve partial dependence data from the H2O cluster");
		return null;
	}
	
	public static int failedToPlotPDP()
	{
		SFIToolkit.errorln("failed to plot partial dependence plot");
		return 198;
	}
	
	public static int failedToPlotPRCurve()
	{
		SFIToolkit.errorln("failed to plot precision-recall curve");
		return 198;
	}
	
	public static int failedToPlotROC()
	{
		SFIToolkit.errorln("failed to plot ROC curve");
		return 198;
	}
	
	public static int failedToPlotICE()
	{
		SFIToolkit.errorln("failed to plot ICE plot");
		return 198;
	}
	
	public static int failedToPlotShapSummary()
	{
		SFIToolkit.errorln("failed to plot SHAP summary plot");
		return 198;
	}
	
	public static int failedToPlotShapValues()
	{
		SFIToolkit.errorln("failed to plot SHAP values for individual units");
		return 198;
	}
	
	/**
	 * option is shown in bold, and type names the model kind that allows it.
	 */
	public static int optionOnlyAvailable(String option, String type)
	{
		SFIToolkit.errorln("option {bf:" + option + "} available only for " + type + " model");
		return 198;		
	}
	
	public static int validationNotPerformed(String model)
	{
		// The model text is appended at the end of the sentence as given.
		SFIToolkit.errorln("option {bf:valid} not allowed; validation was not performed during training for " + model);
		return 198;
	}
	
	public static int cvNotPerformed(String model)
	{
		SFIToolkit.errorln("option {bf:cv} not allowed; cross-validation was not performed during training for " + model);
		return 198;
	}
	
	/**
	 * Adds a hint that h2omlpostestframe must first name the testing frame.
	 */
	public static int testNotPerformed(String model)
	{
		SFIToolkit.errorln("testing frame must be set for " + model);
		SFIToolkit.errorln("{p 4 4 2}You must use {bf:h2omlpostestframe} {it:framename}"
				+ " to specify that the model be evaluated using the testing data in {it: framename}.{p_end}");
		return 198;
	}
	
	public static int evaluationNotPerformed(String frame, String model)
	{
		SFIToolkit.errorln("no model evaluation is performed on H2O frame {bf:" + frame + "} for " + model);
		return 198;
	}
	
	public static int hyperparameterTuningNotPerformed()
	{
		SFIToolkit.errorln("no hyperparameter tuning is performed");
		return 198;
	}
	
	/**
	 * post selects which command the hint names: true gives h2omlselect and false gives
	 * h2omlexplore. Both commands require h2omlestat gridsummary to have run first.
	 */
	public static int gridSummaryNotPerformed(boolean post)
	{
		SFIToolkit.errorln("grid summary not available");	
		if(post)
			SFIToolkit.errorln("{p 4 4 2}{bf:h2omlselect} requires first using {bf:h2omlestat gridsummary} "
					+ " to report the grid summary and create model IDs. {p_end}");
		else
			SFIToolkit.errorln("{p 4 4 2}{bf:h2omlexplore} requires first using {bf:h2omlestat gridsummary} "
					+ " to report the grid summary and create model IDs. {p_end}");
		return 198;
	}
	
	public static int aucSummaryNotPerformed()
	{
		SFIToolkit.errorln("metrics could not be computed");	
		// The hint names both causes: auc not specified at estimation, or more than 50 response
		// classes.
		SFIToolkit.errorln("{p 4 4 2}The AUC and AUCPR metrics could not be computed either because option {bf:auc} was not"
				+ " specified during estimation or because the number of response classes exceeds the limit of 50. {p_end}");
		return 198;
	}
	
	public static int postestimationNotValid(String cmd)
	{
		SFIToolkit.errorln("{bf:" + cmd + "} not valid");
		// Returns 321, a code no other method in this class uses.
		return 321;
	}
	
	/**
	 * fn is printed followed by "()", so callers pass the bare function name. Returns null typed
	 * as Object.
	 */
	public static Object invalidArgument(String fn)
	{		
		SFIToolkit.errorln("invalid argument specified in function {bf:" + fn + "()}");		
		return null;
	}
}
