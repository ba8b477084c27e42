/*
 * Shows one tree of the last h2oml estimate. It checks the requested tree number and target()
 * against the stored e() results, then takes the categorical levels from the current model
 * according to e(method). It fetches the tree from the cluster and draws it. The method returns 0
 * on success or a nonzero error code, 198 for a bad option, and stops at the first failed check.
 */
package com.fendanex.h2o.tree;

import com.fendanex.h2o.StH2OError;
import com.fendanex.h2o.frame.StH2OFrameUtil;
import com.fendanex.h2o.model.StH2OGBMModel;
import com.fendanex.h2o.model.StH2OModelDriver;
import com.fendanex.h2o.model.StH2ORandomForestModel;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.Scalar;

import java.util.Map;

public class StH2OTreeDriver {
	
	/**
	 * Private, so the class is used only through its static method.
	 */
	private StH2OTreeDriver() {}
	
	public static int show(StH2OCluster stcluster, int treeId, String treeTarget, boolean rule, String saving, String title, String direction) {
		String estcmd    = Macro.getGlobal("e(cmd)");
		String estmethod = Macro.getGlobal("e(method)");
		String modelId   = Macro.getGlobal("e(model_id)");
		String response  = Macro.getGlobal("e(response)");
		
		// This check comes first, because the later e() reads assume an h2oml estimate exists.
		if(estcmd == null || !estcmd.startsWith("h2oml")) return StH2OError.lastEstimateNotFound();
		
		// check tree id
		int ntrees = Scalar.getValue("e(n_trees_a)").intValue();
		// id() equal to e(n_trees_a), the number of trees built, is accepted and selects the last
		// tree.
		if(treeId > ntrees) {
			SFIToolkit.errorln("option {bf:id()} must not exceed the total number of trees");
			return 198;
		}
		// Converts the one-based id() to zero-based; for example, id(5) becomes index 4.
		treeId--;
		
		String algoType = Macro.getGlobal("e(method_type)");
		// Any method type other than "regression" takes the classification branch.
		boolean isReg = algoType.equals("regression");
		// check tree target
		if(isReg) {
			if(treeTarget!=null) {
				return StH2OError.optionOnlyAvailable("{bf:target()}", "multinomial classification");
			}
		}
		else {
			String classType = Macro.getGlobal("e(class_type)");
			// target() is required only for multiclass models; the other classification models
			// reject it, as regression does.
			if(classType.equals("multiclass")) {
				if(treeTarget==null) {
					SFIToolkit.errorln("option {bf:target()} must be specified for a classification model");
					return 198;
				}
			}
			else {
				if(treeTarget!=null) {
					return StH2OError.optionOnlyAvailable("{bf:target()}", "multinomial classification");
				}
			}
		}
		
		StH2OTree tree = new StH2OTree(modelId, treeId, treeTarget, isReg);
		
		// get the categorical features
		Map<String, String[]> catDomains = null;
		if(estmethod.equals("randomforest")) {
			// The cast assumes the current model matches e(method).
			StH2ORandomForestModel drf = (StH2ORandomForestModel) StH2OModelDriver.current_model;
			catDomains = drf.getCatDomains();
		}
		else if(estmethod.equals("gbm")) {
			StH2OGBMModel gbm = (StH2OGBMModel) StH2OModelDriver.current_model;
			catDomains = gbm.getCatDomains();
		}
		else {
			return StH2OError.postestimationNotValid("h2omltree");
		}
		// The target is checked only when the response has categorical levels; for example, a
		// target not among those levels returns 198.
		if(treeTarget!=null && catDomains.containsKey(response)) {
			String[] targets = catDomains.get(response);
			if(StH2OFrameUtil.getColumnIndex(targets, treeTarget)<0) {
				SFIToolkit.errorln("target {bf:"+treeTarget+"} does not exist in response {bf:"+response+"}");
				return 198;
			}
		}
		
		// get tree information
		int rc;
		// A nonzero code from fetching the tree skips drawing.
		if((rc=tree.getTree(stcluster, catDomains))!=0) return rc;		
		// draw the tree
		tree.show(rule, saving, title, direction);
		
		return 0;
	}

}
