/*
 * Builds residual-versus-predictor plot data for tree-based H2O regression models and removes
 * models from the cluster, passing work between the H2O frame, temporary Stata frames and Stata
 * macros. doPlotrvp checks the last estimation results, picks the sample frame, checks the
 * predictor and marker-label variables, then calls doPlot_rvp. doPlot_rvp writes predictions into
 * the H2O frame, copies the needed columns into a temporary Stata frame, encodes a factor
 * predictor, removes the prediction column and publishes names through local macros.
 * doClearAllModels deletes listed models one by one and then calls clearCache to reset the shared
 * static state.
 */
package com.fendanex.h2o.model;

import com.fendanex.h2o.StH2OError;
import com.fendanex.h2o.StH2OParser;
import com.fendanex.h2o.frame.StH2OFrame;
import com.fendanex.h2o.frame.StH2OFrameDriver;
import com.fendanex.h2o.frame.StH2OFrameUtil;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Frame;
import com.fendanex.sfi.FrameException;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.SFIToolkit;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class StH2OModelDriver {
	/**
	 * Model that plotting reads for its category, test frame and parameters; doPlotrvp uses it
	 * without a null check, so it must be set before plotting, and clearCache sets it back to
	 * null.
	 */
	public static StH2OModel current_model = null;
	
	/*
	 * Turns a string predictor in the Stata frame into a labeled numeric
	 * variable whose value labels follow the H2O factor levels.
	 */
	private static int rvp_encode_enum_predictor(StH2OFrame h2oframe, String stframe, String column) {
		int rc = 0;
		String cmd = null;
		String label = "";
		int labelcount = 0;
		String column2 = SFIToolkit.getTempName();
		// A null map means no level information for the column, reported as return code 198.
		Map<String, Integer> levelmap = h2oframe.levels(column);
		if (levelmap == null) return 198;
		// Sorting by the H2O code and collecting into a LinkedHashMap keeps the levels in code
		// order, so the label numbers written below follow that order.
		Map<String, Integer> sortmap = levelmap.entrySet().stream()
				.sorted(Map.Entry.comparingByValue())
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));
		for(Map.Entry<String, Integer> entry: sortmap.entrySet()) {
			if (!isQuotableLevel(entry.getKey())) return 198;
			// Each level gets its position in sorted order as its value; levels {"b":1,"a":0} give
			// `0 "a" 1 "b" `.
			if (label.equals("")) {
				labelcount = 0;
				label = labelcount + " \"" + entry.getKey() +  "\" ";
			}
			else {
				labelcount++;
				label = label + labelcount + " \"" + entry.getKey() +  "\" ";
			}
		}
		// Every command runs inside the temporary Stata frame, and the first nonzero return code
		// is passed back unchanged.
		cmd = "frame " + stframe + ": ";
		cmd += "label define " + column + " " + label + ", replace";
		rc = SFIToolkit.executeCommand(cmd,false);
		if (rc > 0)
			return rc;
		cmd = "frame " + stframe + ": ";
		// encode with label(column) maps each string onto the values just defined, in a temporary
		// variable; dropping the original and renaming keeps the column name, and order moves it
		// to the front.
		cmd += "encode " + column + ", generate(" + column2 + ") label(" + column + ")";
		rc = SFIToolkit.executeCommand(cmd,false);
		if (rc > 0)
			return rc;
		cmd = "frame " + stframe + ": ";
		cmd += "drop " + column;
		rc = SFIToolkit.executeCommand(cmd,false);
		if (rc > 0)
			return rc;
		cmd = "frame " + stframe + ": ";
		cmd += "rename " + column2 + " " + column;
		rc = SFIToolkit.executeCommand(cmd,false);
		if (rc > 0)
			return rc;
		cmd = "frame " + stframe + ": ";
		cmd += "order " + column + ", first";
		rc = SFIToolkit.executeCommand(cmd,false);
		if (rc > 0)
			return rc;
		return 0;
	}
	
	/*
	 * A level can be written as a double-quoted label in a Stata command
	 * only if it has no quote, macro or control characters.
	 */
	private static boolean isQuotableLevel(String level) {
		// Null, or any double quote, backtick, dollar sign or control character, rejects the
		// level; an empty string passes.
		if (level == null) return false;
		for (int i = 0; i < level.length(); i++) {
			char c = level.charAt(i);
			if (c == '"' || c == '`' || c == '$' || Character.isISOControl(c))
				return false;
		}
		return true;
	}
	
	private static int doPlot_rvp(StH2OCluster stcluster, StH2OModel stmodel, StH2OFrame h2oframe, StH2OPostest postest,
			 String preds, String predictor, String mlabel_var) {
		int rc = 0;
		boolean isfactor = false;
		
		// Predictions are added to the H2O frame as the column named in preds; reloading
		// afterwards refreshes the column names and types used below.
		rc = doPredict(stcluster,preds,true,false,false,-1,null,h2oframe.getId());
		if (rc > 0)
			return rc;
	
		rc = h2oframe.load(-1L, -1L);
		if (rc > 0)
			return rc;
		
		int colidx = StH2OFrameUtil.getColumnIndex(h2oframe.getColNames(), predictor);
		// An H2O column type of "enum" marks a factor predictor, which needs label encoding once
		// copied to Stata.
		if (h2oframe.getColTypes()[colidx].equals("enum"))
			isfactor = true;
		
		String response = stmodel.getParms().getResponseCol();
        // Only the prediction, response and predictor columns, plus the marker-label variable when
        // given, are copied into Stata.
        String keepcols = String.join(" ", preds,response,predictor);
        if (mlabel_var != null)
        	keepcols = String.join(" ",keepcols,mlabel_var);
        
      	// Only the prediction column is removed, so on every exit the H2O frame goes back to its
      	// columns from before the prediction.
      	String[] dropcols = {preds};          	
     	String frname = SFIToolkit.getTempName() + "_rvpplot";
		Frame df = null;
		try {
			df = Frame.create(frname);
			// A nonzero result from copying means failure; the temporary Stata frame is dropped
			// too.
			if (h2oframe.toStataFrame(df,h2oframe.getNrows(),keepcols) > 0) {
				StH2OFrame.dropColumns(stcluster, h2oframe.getId(), h2oframe.getColNames(), dropcols);
				df.drop();
				return StH2OError.failedToPlotRVP();
			}
			if (isfactor) {
				rc = rvp_encode_enum_predictor(h2oframe, frname, predictor);
				if (rc > 0) {
					StH2OFrame.dropColumns(stcluster, h2oframe.getId(), h2oframe.getColNames(), dropcols);
					df.drop();
					return StH2OError.failedToPlotRVP();
				}
			}
		}
		catch (FrameException e) {
			StH2OFrame.dropColumns(stcluster, h2oframe.getId(), h2oframe.getColNames(), dropcols);
			return StH2OError.failedToCreateStataFrame();
		}
		// The error paths above remove the prediction column themselves, so here it is removed
		// from the H2O frame on success.
		rc = StH2OFrame.dropColumns(stcluster, h2oframe.getId(), h2oframe.getColNames(), dropcols);
		if (rc > 0)
			return rc;
		
	    // These local macros hand the frame name, label, sample type and temporary Stata frame
	    // name back to the Stata caller. An explicit label wins; otherwise the stored current
	    // label is used only when its type matches this sample's type.
	    Macro.setLocal("_rvp_postest_frame",postest.getFrame());
		if (postest.getFramelabel()!=null)
			Macro.setLocal("_rvp_postest_label",postest.getFramelabel());
		else if (StH2OPostest.current_framelabel != null && postest.getType() == StH2OPostest.current_type)
			Macro.setLocal("_rvp_postest_label",StH2OPostest.current_framelabel);

		Macro.setLocal("_rvp_postest_type", "" + postest.getType().value);
		Macro.setLocal("_rvp_stframe", frname);
		return 0;

	}
	
	public static int doPlotrvp(StH2OCluster stcluster, boolean train, boolean valid, boolean test, String testframe, 
			String frame, String framelabel, String preds, String predictor, String mlabel_var) {
		
		// e(cmd) must start with h2oml, or the call reports that no estimate was found.
		String estcmd = Macro.getGlobal("e(cmd)");
		String estmethod = Macro.getGlobal("e(method)");
		
		if (!estcmd.startsWith("h2oml")) 
			return StH2OError.lastEstimateNotFound();
		
		// Multiclass and binary classification models are rejected; only other categories go on to
		// plotting.
		StH2OModelGlobal.ModelCategory category = current_model.getModelCategory();
		
		if (category.equals(StH2OModelGlobal.ModelCategory.MULTINOMIAL)) 
			return StH2OError.graphNotAvailable("rvpplot", "multiclass classification");
		
		else if (category.equals(StH2OModelGlobal.ModelCategory.BINOMIAL)) 
			return StH2OError.graphNotAvailable("rvpplot", "binary classification");
		
		StH2OPostest postest = new StH2OPostest();
		postest.getPostest(train, valid, false, test, testframe, frame, framelabel);
		frame = postest.getFrame();
		// Cross-validation predictions are plotted against the training frame named in
		// e(train_frame). Without an explicit sample, the stored current type also triggers this branch.
		if (postest.getType() == StH2OPostest.PostestType.CV || 
				(!train && !valid && !test && StH2OPostest.current_type == StH2OPostest.PostestType.CV)) {
			postest.setType(StH2OPostest.PostestType.TRAIN);
			postest.setFrame(Macro.getGlobal("e(train_frame)"));
			frame = postest.getFrame();
		}
		else if (postest.getType() == StH2OPostest.PostestType.TEST || 
				StH2OPostest.current_type == StH2OPostest.PostestType.TEST) {
			// With no frame given, the test sample falls back to the model's own test frame, and
			// fails if that is also null.
			if (frame == null)
				frame = current_model.getTestFrame();
			if (frame == null)
				return StH2OError.testNotPerformed("current model");
			postest.setFrame(frame);
		}
		else if (postest.getType() == StH2OPostest.PostestType.VALID || 
				StH2OPostest.current_type == StH2OPostest.PostestType.VALID) {
			if (frame == null)
				return StH2OError.validationNotPerformed("current model");
		}
		
		// A null frame at this point gives the no-current-frame error.
		if (frame != null) {
			if (!StH2OFrameDriver.h2oframes.containsKey(frame))
				return StH2OError.frameNotFound(frame);
			StH2OFrame h2oframe = new StH2OFrame(stcluster);
			h2oframe.setId(frame);
			int rc = h2oframe.load(-1L, -1L);
			if (rc > 0)
				return rc;
			
			// The count is checked both before and after varlist resolution, because the resolved
			// list can hold several names.
			if (predictor.split(" ").length >= 2) {
				SFIToolkit.errorln("only one variable allowed");
				return 198;
			}
			
			String predictors = Macro.getGlobal("e(predictors)");
			
			Map<String, Object> result = StH2OParser.getVarlist(h2oframe.getColNames(), 
					predictor, h2oframe.getId(), true, false);
			rc = (int) result.get("rc");
			if (rc > 0)
				return rc;
			
			String varname = (String) result.get("varlist");
				
			if (varname.split(" ").length >= 2) {
				SFIToolkit.errorln("only one variable allowed");
				return 198;
			}
			predictor = varname;
			
			if (mlabel_var != null) {
				Map<String, Object> result_mlabel = StH2OParser.getVarlist(h2oframe.getColNames(), 
						mlabel_var, h2oframe.getId(),true,false);
				rc = (int) result_mlabel.get("rc");
				if (rc > 0)
					return rc;
				
				String mlabel_varname = (String) result_mlabel.get("varlist");
					
				if (mlabel_varname.split(" ").length >= 2) {
					SFIToolkit.errorln("only one variable allowed");
					return 198;
				}
				mlabel_var = mlabel_varname;
			}
			// The frame is checked against e(predictors) and the chosen predictor before any
			// prediction runs.
			rc = StH2OModelUtil.validGraphFrame(h2oframe,predictors.split(" "),predictor.split(" "));
			if (rc > 0)
				return rc;
			
			// Only randomforest and gbm estimates are cast and plotted; any other method returns a
			// postestimation error.
			if (estmethod.equals("randomforest")) {
				StH2ORandomForestModel drf = (StH2ORandomForestModel) current_model;
				return doPlot_rvp(stcluster,drf,h2oframe,postest,preds,predictor,mlabel_var);
			}
			else if (estmethod.equals("gbm")) {
				StH2OGBMModel gbm = (StH2OGBMModel) current_model;
				return doPlot_rvp(stcluster,gbm,h2oframe,postest,preds,predictor,mlabel_var);
			}
            return StH2OError.postestimationNotValid("h2omlgraph rvfplot");
		}
		return StH2OError.noCurrentFrameSetForH2OML();
	}
    
	/*
	 * doClearAllModels: Clear all models stored in H2O cluster
	 */
	public static int doClearAllModels(StH2OCluster stcluster) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("cascade", "true");
		JSONObject jsonObject = null;
		// GET /3/Models lists the models; each model_id name then gets its own DELETE on /3/DKV.
		jsonObject = stcluster.stconn.doH2ORequest("/3/Models","GET",null,null);
		if (jsonObject == null)
			return StH2OError.failedToRetrieveAllModels();
		
		try {
			JSONArray jmodels = (JSONArray)jsonObject.get("models");
			int nm = jmodels.size();
			// An empty model list returns 0 without calling clearCache, and a failed delete
			// returns before it, so local state is reset only after every delete succeeds.
			if (nm > 0) {
				for (int i = 0; i < nm; i++) {
					JSONObject mobj = (JSONObject) jmodels.get(i);
					JSONObject idobj = (JSONObject) mobj.get("model_id");
					String name = (String) idobj.get("name");
					jsonObject = stcluster.stconn.doH2ORequest("/3/DKV/"+name,"DELETE",null,null);
					if (jsonObject == null)
						return StH2OError.failedToRemoveModel(name);
				}
			}
			else
				return 0;
			
		} catch(Exception e) {
			return StH2OError.failedToRetrieveAllModels();
		}
		
		clearCache();
		return 0;
	}
	
    /**
     * Clear models stored in the local cache.
     */
    public static void clearCache() {
    	// Resets the current model, the current postestimation settings and the grid tracking, so
    	// later postestimation calls see no stored model.
    	current_model = null;
    	StH2OPostest.resetCurrent();
    	StH2OGrid.current_grid_models = null;
    	StH2OGrid.current_grid_max_id = 0;
    }	
}
