package com.fendanex.h2o.model;

import com.fendanex.h2o.StH2OError;
import com.fendanex.h2o.StH2OJob;
import com.fendanex.h2o.StH2OParser;
import com.fendanex.h2o.frame.StH2OFrame;
import com.fendanex.h2o.frame.StH2OFrameDriver;
import com.fendanex.h2o.frame.StH2OFrameUtil;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Frame;
import com.fendanex.sfi.FrameException;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.SFIToolkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class StH2OModelDriver {
	public static StH2OModel 	current_model 				= null;

	/**
	 * Computes SHAP contributions on a possibly sampled frame and writes them to a new Stata
	 * frame. Names and ordering are passed back through locals. Returns 0 or an error code.
	 */
	private static int doPlot_shap_summary(StH2OCluster stcluster, StH2OModel stmodel, StH2OFrame h2oframe, String columns, long samples, long seed, int top, StH2OPostest postest) {
		StH2OJob 	job 		= null;
		int 		rc 			= 0;
		boolean 	sampled 	= false;
		String 		subh2oframe = null;
		
		// draw a random sample of rows when the frame is larger than requested
		if (h2oframe.getNrows() > samples) {
            // Sampling is without replacement: all row indices are shuffled and the first samples
            // are kept. For example, 1000 rows and samples=100 give 100 distinct indices from 0 to
            // 999.
            List<Long> range = LongStream.range(0, h2oframe.getNrows()).boxed().collect(Collectors.toList());
            // A seed of -1 means no seed, so each call draws a different sample. Any other value
            // makes the sample repeatable.
            if(seed != -1) {
                Collections.shuffle(range, new Random(seed));
            }
            else {
                Collections.shuffle(range);
            }
            List<Long> arr = range.stream().limit(samples).collect(Collectors.toList());
            // Sorting keeps the sliced rows in their original frame order, so contribution rows
            // line up with the rows of the sliced frame.
            Collections.sort(arr);
            subh2oframe = StH2OFrame.sliceByRow(stcluster, h2oframe.getId(), arr.stream().mapToLong(l->l).toArray());
			sampled = true;
		}
		else {
			subh2oframe = h2oframe.getId();
		}
		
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
		// If the job reports an exception, its message is printed and the job's code is returned.
		// Otherwise a generic prediction error is returned.
		if (rc > 0) {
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
			if (h2ocontrib.toStataFrame(df, h2ocontrib.getNrows()) > 0) {
				stcluster.rmFrame(h2ocontrib.getId());
				df.drop();
				return StH2OError.failedToPlotShapSummary();
			}
		}
		catch (FrameException e) {
			stcluster.rmFrame(h2ocontrib.getId());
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
		for (int i=0;i<cols2.length;i++)
		{
			if(StH2OFrameUtil.getColumnIndex(h2ocontrib.getColNames(), cols2[i])>=0)
				filtercol+=cols2[i]+" " ;
		}
		cols = filtercol.trim().split(" ");
		// top is capped only when no column list was given. With a column list, top is not used
		// here.
		if (columns == null && top > cols.length)
		    top = cols.length;

		double contrib_avg[] = new double [cols.length];
		Integer contrib_idx[] = new Integer [cols.length];
		
		for (int i=0; i<cols.length; i++) {
			contrib_avg[i] = shap_get_yvalue(stcluster, sth2oframe, h2ocontrib, cols[i], df);
			// A negative average is treated as failure. Both the H2O contribution frame and the
			// Stata frame are removed before returning.
			if (contrib_avg[i]<0){
				stcluster.rmFrame(h2ocontrib.getId());
				df.drop();
				return StH2OError.failedToPlotShapSummary();
			}
			contrib_idx[i] = i;
		}

		// The index array is sorted so average contributions run from smallest to largest. The
		// loops below read it from the end to pick the largest ones.
		Arrays.sort(contrib_idx, new Comparator<Integer>() {
			@Override
			public int compare(final Integer o1, final Integer o2) {
				return Double.compare(contrib_avg[o1], contrib_avg[o2]);
			}
		});

        String feature_importance_cols = "";
        String drop_cols = "";
		if (columns == null) {
            // Each name is put in front of the list, so the largest average ends up last. For
            // example, averages a=0.1, b=0.5, c=0.3, d=0.2 with top=3 give "d c b", and a is
            // dropped.
            for (int i = 0; i < top; i++) {
                feature_importance_cols = cols[contrib_idx[cols.length-i-1]] + " " + feature_importance_cols;
            }
            for (int i = top; i < cols.length; i++) {
                drop_cols = drop_cols + " "+ cols[contrib_idx[cols.length - i - 1]];
            }
        }
        else {
            // With an explicit column list, every matched column is kept in ascending order of
            // average. The drop list is then the predictors that were not selected.
            for (int i = 0; i < cols.length; i++) {
                feature_importance_cols = feature_importance_cols + " " + cols[contrib_idx[i]];
            }
            List<String> allcols = new ArrayList<String>(Arrays.asList(Macro.getGlobal("e(predictors)").split(" ")));
            List<String> selcols = new ArrayList<String>(Arrays.asList(cols));
            allcols.removeAll(selcols);
            drop_cols = allcols.stream().collect(Collectors.joining(" "));
        }
		
		// The Stata frame named here outlives this method. Only the H2O-side frames are removed
		// below.
		Macro.setLocal("_shap_frame", stcontrib);
        Macro.setLocal("_shap_frame_variable", feature_importance_cols.trim());
        Macro.setLocal("_shap_frame_drop_variable", drop_cols.trim());
        Macro.setLocal("_shap_postest_frame", postest.getFrame());
        if(postest.getFramelabel()!=null)
        	Macro.setLocal("_shap_postest_label", postest.getFramelabel());
        Macro.setLocal("_shap_postest_type", postest.getType().value+"");
    			
		// The sliced frame is removed only when it was created here. The caller's frame is never
		// removed.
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
	 * Computes SHAP contributions and the prediction for one row of the frame. Returns 0 or an
	 * error code.
	 */
	private static int doPlot_shap_values(StH2OCluster stcluster, StH2OModel stmodel, StH2OFrame h2oframe, String columns, long row, int top, StH2OPostest postest) {
		if (row > h2oframe.getNrows()) {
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
        // Progress display is turned off for the two prediction jobs. Every exit before the Stata
        // frame is built restores the saved setting.
        boolean prog = stcluster.isShowprogress();
        stcluster.setShowprogress(false);
        Map<String,Object> params = new LinkedHashMap<String,Object>();
        params.put("predict_contributions", "true");
        JSONObject jobObject = null;
        // This first request asks for per-column contributions for the single sliced row.
        jobObject = stcluster.stconn.doH2ORequest("/4/Predictions/models/" + stmodel.getModelId() + "/frames/" + strow.getId(), "POST", params, null);
        if (jobObject == null) {
        		stcluster.setShowprogress(prog);
        		return (StH2OError.failedToPredict());
        }
        StH2OJob job = new StH2OJob(stcluster, jobObject);
        rc = job.poll();
        if (rc > 0) {
	        stcluster.setShowprogress(prog);
	        if (job.getException() != null)
	            SFIToolkit.errorln(job.getException());
	        else
	        		return (StH2OError.failedToPredict());
	        return (rc);
        }
        h2ocontrib.setId(job.getDestKey());
        h2ocontrib.load(-1, -1);
        // This second request has no parameters, so it returns the ordinary prediction. Its first
        // cell is published as _shap_prediction.
        jobObject = stcluster.stconn.doH2ORequest("/4/Predictions/models/" + stmodel.getModelId() + "/frames/" + strow.getId(), "POST", null, null);
        if (jobObject == null) {
        	stcluster.setShowprogress(prog);
    		return (StH2OError.failedToPredict());
        }
        job = new StH2OJob(stcluster, jobObject);
        rc = job.poll();
        if (rc > 0) {
	        stcluster.setShowprogress(prog);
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

		// With a column list, top becomes the number of matched columns and unselected predictors
		// go to the drop list. Without one, top is only capped at the column count.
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
            // Each contribution column becomes one observation holding the variable name, the
            // row's value and the contribution.
            df.setObsTotal(h2ocontrib.getNcols());
            df.addVarStr("variable", 32);
            df.addVarStr("value", 32);
            df.addVarDouble("contribution");
            String[]                    colNames    = h2ocontrib.getColNames();
            ArrayList<ArrayList<Object>> rowData = strow.getData();
            double                      pred        = 0;
		
            for (int i = 0; i < h2ocontrib.getNcols(); i++) {
                df.storeStr(1, i + 1, colNames[i]);
                // Frame data is indexed by column first and then by row. Row 0 is the only row
                // here.
                pred = Double.parseDouble(h2ocontrib.getData().get(i).get(0).toString());
                df.storeNum(3, i + 1, pred);
                for(int j=0;j<strow.getNcols();j++)
                {
                	if (strow.getColNames()[j].equals(colNames[i])) {
                	    // Numeric values are formatted with %9.0g, and NaN becomes Stata's missing
                	    // ".". Other types are stored as their text. Contribution columns with no
                	    // matching name in the row frame get no value.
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
            return (StH2OError.failedToCreateStataFrame());
        }
        catch (Exception e) {
        	return (StH2OError.failedToStoreStataFrame());
        }
        
        if (stcluster.rmFrame(tmpfr) > 0)
            return (StH2OError.failedToPlotShapValues());
        if (stcluster.rmFrame(h2ocontrib.getId()) > 0)
            return (StH2OError.failedToPlotShapValues());
        if (stcluster.rmFrame(h2opredict.getId()) > 0)
        		return (StH2OError.failedToPlotShapValues());
        
        Macro.setLocal("_shap_frame", contrib);
        Macro.setLocal("_shap_prediction", h2opredict.getData().get(0).get(0).toString());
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
	 * A negative row selects the summary plot, and any other row selects the single-row plot. Only
	 * randomforest and gbm estimates are supported.
	 */
	public static int doPlotShap(StH2OCluster stcluster, boolean train, boolean valid, boolean test, String testframe, String frame, String framelabel, String columns, long samples, long seed, int top, long row) {
		String 	estcmd 		= Macro.getGlobal("e(cmd)");
		String 	estmethod 	= Macro.getGlobal("e(method)");
		String 	predictors 	= Macro.getGlobal("e(predictors)");
		
		if (!estcmd.startsWith("h2oml")) {
			return (StH2OError.lastEstimateNotFound()); 
		}
		
		StH2OModelGlobal.ModelCategory category = current_model.getModelCategory();
		
		if (category.equals(StH2OModelGlobal.ModelCategory.MULTINOMIAL)) {
			if (row < 0)
				return (StH2OError.graphNotAvailable("shapsummary","multiclass classification"));
			else
				return (StH2OError.graphNotAvailable("shapvalues","multiclass classification"));
		}
		
		StH2OPostest postest = new StH2OPostest();
		
		postest.getPostest(train, valid, false, test, testframe, frame, framelabel);
		frame = postest.getFrame();
		// Both the requested type and the stored current type are checked. A cross-validation
		// request falls back to the training frame named in e(train_frame).
		if (postest.getType() != StH2OPostest.PostestType.CV && StH2OPostest.current_type != StH2OPostest.PostestType.CV) {
			if (postest.getType() == StH2OPostest.PostestType.TEST || StH2OPostest.current_type == StH2OPostest.PostestType.TEST) {
				// For test results, the model's own test frame is used when no frame was given.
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
				Map<String,Object> result = (Map<String,Object>)StH2OParser.getVarlist(h2oframe.getColNames(), columns, h2oframe.getId(), true, false);
				rc = (Integer) result.get("rc");
				if (rc > 0) 
					return (rc);
				varlist = (String) result.get("varlist");
			}
				
			// The frame must pass this check against the estimation predictors and any selected
			// columns before plotting.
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
	 * Lists every model on the cluster and deletes each one through the DKV endpoint.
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
			// With no models on the cluster, the method returns without clearing the cache.
			if (nm <= 0)
				return (0);
			for (int i = 0; i < nm; i++) {
				JSONObject mobj  = (JSONObject)jmodels.get(i);
				JSONObject idobj = (JSONObject)mobj.get("model_id");
				String name = (String)idobj.get("name");
				jsonObject = stcluster.stconn.doH2ORequest("/3/DKV/" + name, "DELETE", null, null);
				// Stopping at the first failed delete leaves the remaining models and the cache as
				// they were.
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
	 * Resets the current model, the postestimation state and the grid bookkeeping. After this,
	 * doPlotShap cannot be used until current_model is set again.
	 */
	public static void clearCache() {
		current_model = null;
		StH2OPostest.resetCurrent();
		StH2OGrid.current_grid_models = null;
		StH2OGrid.current_grid_max_id = 0;
	}
}
