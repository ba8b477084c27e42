/*
 * Prepares the data behind SHAP summary, SHAP values and residual-versus-fitted graphs for the
 * current H2O random forest or GBM estimate, and hands it to Stata as a temporary Stata frame plus
 * local macros. The public entry points read the e() globals, reject model categories they do not
 * support, and resolve the H2O frame to graph from the train, validation, test or cross-validation
 * options. They then load and check that frame and dispatch to a private worker. Each worker posts
 * prediction requests to the H2O REST API, polls the job, loads the result frame, copies data into
 * a new Stata frame and removes the temporary H2O frames it created. The entry points return 0 on
 * success and a positive Stata error code otherwise.
 */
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
import org.json.simple.JSONObject;

public class StH2OModelDriver {

	/**
	 * Model the graph entry points work on; both read it without a null check, so it must be set
	 * before they are called.
	 */
	public static StH2OModel current_model = null;
	
	/**
	 * Requests per-feature contributions for at most samples rows, copies them into a temporary
	 * Stata frame, and scores each requested column through shap_get_yvalue. It then ranks the
	 * columns by that score and publishes the ranking and the frame name as locals for the calling
	 * ado code.
	 */
	private static int doPlot_shap_summary(StH2OCluster stcluster, StH2OModel stmodel, StH2OFrame h2oframe, String columns, long samples, long seed, int top, StH2OPostest postest) {
		
		StH2OJob job = null;
		int rc = 0;
		
		boolean sampled = false;
		
		String subh2oframe = null;
		
		// Random sampling happens only when the frame has more rows than samples; for example,
		// 5000 rows with samples 1000 shuffles the indices 0..4999, keeps the first 1000 and
		// slices those rows out. A seed of -1 gives an unseeded shuffle, so the sample differs
		// between runs.
		if ( h2oframe.getNrows() > samples ) {
			
			List<Long> range = LongStream.range(0, h2oframe.getNrows()).boxed().collect(Collectors.toList());
			
			if ( seed != -1 )
				Collections.shuffle(range, new Random(seed));
			
			else
				Collections.shuffle(range);
			
			List<Long> arr = range.stream().limit(samples).collect(Collectors.toList());
			
			// Sorting the sampled indices keeps the slice in the original row order.
			Collections.sort(arr);
			
			subh2oframe = StH2OFrame.sliceByRow(stcluster, h2oframe.getId(), arr.stream().mapToLong(l -> l).toArray());
			
			sampled = true;
			
		}
		else
			subh2oframe = h2oframe.getId();
		
		// A null id means the row slice could not be made; the full-frame branch passes the loaded
		// frame's id through unchanged.
		if ( subh2oframe == null )
			return 198;
		
		StH2OFrame h2ocontrib = new StH2OFrame(stcluster);
			
		Map<String, Object> params = new LinkedHashMap<String, Object>();
			
		params.put("predict_contributions", "true");
			
		JSONObject jobObject = null;
			
		// predict_contributions=true asks H2O for per-feature contributions rather than
		// predictions; the reply is a job object, not the frame itself.
		jobObject = stcluster.stconn.doH2ORequest("/4/Predictions/models/" + stmodel.getModelId() + "/frames/" + subh2oframe, "POST", params, null);
			
		if ( jobObject == null )
			return StH2OError.failedToPredict();
		
		job = new StH2OJob(stcluster, jobObject);
		
		// A positive poll code means the job failed; H2O's own exception text is shown and poll's
		// code returned when present, otherwise a generic prediction error.
		if ( (rc = job.poll()) > 0 ) {
			
			if ( job.getException() != null ) {
				
				SFIToolkit.errorln(job.getException());
				
				return rc;
			}
			
			return StH2OError.failedToPredict();
		}
		
		h2ocontrib.setId(job.getDestKey());
		
		h2ocontrib.load(-1, -1);
		
		// convert the contributions frame to a Stata frame
		
		String stcontrib = SFIToolkit.getTempName() + "_contrib";
		
		Frame df = null;
		
		try {
			
			df = Frame.create(stcontrib);
		
			// All contribution rows are copied with a null column list; on failure both the H2O
			// contributions frame and the new Stata frame are discarded.
			if ( (rc = h2ocontrib.toStataFrame(df, h2ocontrib.getNrows(), null)) > 0 ) {
				
				stcluster.rmFrame(h2ocontrib.getId());
				
				df.drop();
				
				return StH2OError.failedToPlotShapSummary();
			}
		}
		catch (FrameException e) {
			
			stcluster.rmFrame(h2ocontrib.getId());
			
			return StH2OError.failedToCreateStataFrame();
		}
		
		StH2OFrame sth2oframe = new StH2OFrame(stcluster);
		
		sth2oframe.setId(subh2oframe);
		
		// Loads the frame the contributions were computed on, passing the contributions row count,
		// so shap_get_yvalue can read it next to the contributions.
		sth2oframe.load(h2ocontrib.getNrows(), 0);
		
		String[] cols = null, cols2 = null;
		
		String filtercol = "";
		
		// Without an explicit list, every predictor stored in e(predictors) is a candidate.
		if ( columns == null )
			cols2 = Macro.getGlobal("e(predictors)").split(" ");
		
		else
			cols2 = columns.split(" ");
		
		// keep only the columns that are in the contributions frame
		
		for ( int i = 0; i < cols2.length; i++ )
			
			if ( StH2OFrameUtil.getColumnIndex(h2ocontrib.getColNames(), cols2[i]) >= 0 )
			
				filtercol += cols2[i] + " ";
		
		// If no requested name is a contributions column, filtercol is empty and cols becomes a
		// one-element array holding an empty string.
		cols = filtercol.trim().split(" ");
		
		if ( columns == null ) {
		
			// The cap applies only to the default column list; an explicit list is always graphed
			// in full.
			if ( top > cols.length )
				top = cols.length;
		
		}
		
		double[] contrib_avg = new double[cols.length];
		
		Integer[] contrib_idx = new Integer[cols.length];
		
		for ( int i = 0; i < cols.length; i++ ) {
			
			contrib_avg[i] = shap_get_yvalue(stcluster, sth2oframe, h2ocontrib, cols[i], df);
			
			// A negative score is treated as failure, so every score kept in contrib_avg is zero
			// or positive.
			if ( contrib_avg[i] < 0 ) {
				
				stcluster.rmFrame(h2ocontrib.getId());
				
				df.drop();
				
				return StH2OError.failedToPlotShapSummary();
			}
			
			contrib_idx[i] = i;
			
		}
		
		// sort contrib_idx by contrib_avg from low to high
		
		Arrays.sort(contrib_idx, new Comparator<Integer>() {
            // Ascending order of scores; Arrays.sort on objects is stable, so columns with equal
            // scores keep their column order.
            public int compare(Integer o1, Integer o2) {
                    return Double.compare(contrib_avg[o1], contrib_avg[o2]);
            }
		});
		
		// get the top (e.g. topN) contributed variable(s)
		
		String feature_importance_cols = "", drop_cols = "";
		
		if ( columns == null ) {

			// Walks the ranking from the highest score down and prepends each name, so the result
			// lists the top columns in ascending score order. Example: cols a,b,c,d with scores
			// 0.4,0.1,0.9,0.2 sort to contrib_idx [1,3,0,2]; with top 2 this gives "a c" here and
			// drop_cols " d b" below.
			for ( int i = 0; i < top; i++ )
				
				feature_importance_cols = cols[contrib_idx[cols.length-i-1]] + " " + feature_importance_cols;
			
			// get the unselected columns, to be dropped later from the Stata frame
			
			for ( int i = top; i < cols.length; i++ )
				
				drop_cols += " " + cols[contrib_idx[cols.length - i - 1]];
			
		}
		
		else {
			
			// With an explicit list, all selected columns are kept in ascending score order, and
			// every stored predictor not selected is dropped.
			for ( int i = 0; i < cols.length; i++ )
				
				feature_importance_cols += " " + cols[contrib_idx[i]];
			
			List<String> allcols = new ArrayList<String>(Arrays.asList(Macro.getGlobal("e(predictors)").split(" ")));
			
			List<String> selcols = new ArrayList<String>(Arrays.asList(cols));
			
			allcols.removeAll(selcols);
			
			drop_cols = allcols.stream().collect(Collectors.joining(" "));
			
		}
		
		// These locals are how the Stata side learns the frame name and which variables to show or
		// drop.
		Macro.setLocal("_shap_frame", stcontrib);		
		
		Macro.setLocal("_shap_frame_variable", feature_importance_cols.trim());
		
		Macro.setLocal("_shap_frame_drop_variable", drop_cols.trim());
		
		Macro.setLocal("_shap_postest_frame", postest.getFrame());
		
		// An explicit label wins; otherwise the stored label is reused only when the stored sample
		// type matches this call's type.
		if ( postest.getFramelabel() != null )
			
			Macro.setLocal("_shap_postest_label", postest.getFramelabel());
		
		else if ( StH2OPostest.current_framelabel != null && postest.getType() == StH2OPostest.current_type )
				
			Macro.setLocal("_shap_postest_label", StH2OPostest.current_framelabel);
		
		Macro.setLocal("_shap_postest_type", "" + postest.getType().value);
		
		// Only the sampled slice is removed; when no sampling happened, subh2oframe is the
		// caller's frame and must survive.
		if ( sampled && stcluster.rmFrame(subh2oframe) > 0 ) {
		
			df.drop();
			
			return StH2OError.failedToPlotShapSummary();
		}
			
		if ( stcluster.rmFrame(h2ocontrib.getId()) > 0 ) {
			
			df.drop();

			return StH2OError.failedToPlotShapSummary();
		}
		
		return 0;
	}
	
	/**
	 * Builds a one-row SHAP breakdown: slices out the requested row, runs a contributions
	 * prediction and a plain prediction on it, then writes a Stata frame with one observation per
	 * contribution column holding its name, the row's value and the contribution.
	 */
	private static int doPlot_shap_values(StH2OCluster stcluster, StH2OModel stmodel, StH2OFrame h2oframe, String columns, long row, int top, StH2OPostest postest) {

		if ( row > h2oframe.getNrows() ) {
			
			SFIToolkit.errorln("option {bf:obs()} must be less than or equal to number of observation in the H2O frame {bf:" + h2oframe.getId() + "}");
			
			return 198;
		}
		
		String tmpfr = StH2OFrame.sliceByRow(stcluster, h2oframe.getId(), new long[] {row});
		
		int rc = 0;
		
		if ( tmpfr == null )
			return 198;
		
		StH2OFrame strow = new StH2OFrame(stcluster);
		
		strow.setId(tmpfr);
		
		strow.load(-1, -1);
		
		StH2OFrame h2ocontrib = new StH2OFrame(stcluster);
		
		StH2OFrame h2opredict = new StH2OFrame(stcluster);
		
		// Progress output is switched off for the two prediction jobs; each early return below
		// restores the caller's setting, as does the normal path once both jobs finish.
		boolean prog = stcluster.isShowprogress();
		
		stcluster.setShowprogress(false);
		
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		
		params.put("predict_contributions", "true");
			
		JSONObject jobObject = null;
			
		jobObject = stcluster.stconn.doH2ORequest("/4/Predictions/models/" + stmodel.getModelId() + "/frames/" + strow.getId(), "POST", params, null);
			
		if ( jobObject == null ) {
			
			stcluster.setShowprogress(prog);
			
			return StH2OError.failedToPredict();
		}
		
		StH2OJob job = new StH2OJob(stcluster, jobObject);
		
		if ( (rc = job.poll()) > 0 ) {
			
			stcluster.setShowprogress(prog);	
			
			if ( job.getException() != null ) {
				
				SFIToolkit.errorln(job.getException());
				
				return rc;
			}
			
			return StH2OError.failedToPredict();
		}
		
		h2ocontrib.setId(job.getDestKey());
		
		h2ocontrib.load(-1, -1);
		
		// Same endpoint without parameters returns the ordinary prediction, later published as
		// _shap_prediction.
		jobObject = stcluster.stconn.doH2ORequest("/4/Predictions/models/" + stmodel.getModelId() + "/frames/" + strow.getId(), "POST", null, null);
		
		if ( jobObject == null ) {

			stcluster.setShowprogress(prog);
			
			return StH2OError.failedToPredict();
		}
		
		job = new StH2OJob(stcluster, jobObject);
		
		if ( (rc = job.poll()) > 0 ) {
			
			stcluster.setShowprogress(prog);
			
			if ( job.getException() != null ) {
				
				SFIToolkit.errorln(job.getException());
				
				return rc;
			}
			
			return StH2OError.failedToPredict();
		}
		
		h2opredict.setId(job.getDestKey());
		
		h2opredict.load(-1, -1);
		
		stcluster.setShowprogress(prog);
		
		String[] cols = null, cols2 = null;
		
		String filtercol = "", drop_cols = "";
		
		if ( columns == null )
			cols2 = Macro.getGlobal("e(predictors)").split(" ");
		
		else
			cols2 = columns.split(" ");
		
		// keep only the columns that are in the contributions frame
		
		for ( int i = 0; i < cols2.length; i++ )
			
			if ( StH2OFrameUtil.getColumnIndex(h2ocontrib.getColNames(), cols2[i]) >= 0 )
			
				filtercol += cols2[i] + " ";
		
		cols = filtercol.trim().split(" ");
		
		// With an explicit list, top becomes its length and the unselected predictors are listed
		// for dropping; otherwise top is only capped at the number of matching columns.
		if ( columns != null ) {

			top = cols.length;
			
			List<String> allcols = new ArrayList<String>(Arrays.asList(Macro.getGlobal("e(predictors)").split(" ")));
			
			List<String> selcols = new ArrayList<String>(Arrays.asList(cols));
			
			allcols.removeAll(selcols);
			
			drop_cols = allcols.stream().collect(Collectors.joining(" "));
		}
		
		else {
			
			if ( top > cols.length )
				top = cols.length;
		}
		
		// create the new frame _shap_frame
		
		String contrib = SFIToolkit.getTempName() + "_contrib";
		
		Frame df = null;
		
		try {
			
			df = Frame.create(contrib);
			
			// The single contributions row is transposed: each contributions column becomes one
			// observation in the Stata frame.
			df.setObsTotal(h2ocontrib.getNcols());
			
			df.addVarStr("variable", 32);
			df.addVarStr("value", 32);
			df.addVarDouble("contribution");
			
			String[] colNames = h2ocontrib.getColNames();
			
			ArrayList<ArrayList<Object>> rowData = strow.getData();
			
			double pred = 0;
			
			// getData is indexed by column here, so get(i).get(0) is column i's value in the only
			// row.
			for ( int i = 0; i < h2ocontrib.getNcols(); i++ ) {
				
				df.storeStr(1, i+1, colNames[i]);
				
				pred = Double.parseDouble(((ArrayList<Object>) h2ocontrib.getData().get(i)).get(0).toString()); 
				
				df.storeNum(3, i+1, pred);
				
				// find the value of the variable of the selected observation and save it
				
				for ( int j = 0; j < strow.getNcols(); j++ ) {
				
					// Contribution columns with no same-named column in the row frame leave the
					// value variable unset.
					if ( strow.getColNames()[j].equals(colNames[i]) ) {
						
						// Numeric values are shown with %9.0g and trimmed, and NaN becomes Stata's
						// missing "."; other types are stored as their text.
						if ( strow.getColTypes()[j].equals("int") || strow.getColTypes()[j].equals("real") ) {
								
							if ( Double.isNaN(Double.parseDouble("" + rowData.get(j).get(0))) )
								df.storeStr(2, i+1, ".");
							else
								df.storeStr(2, i+1, SFIToolkit.formatValue(Double.parseDouble("" + rowData.get(j).get(0)), "%9.0g").trim());
						}	
						else
							df.storeStr(2, i+1, rowData.get(j).get(0).toString());	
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
		
		// All three temporary H2O frames are removed, and any removal failure is reported as a
		// SHAP values error.
		if ( stcluster.rmFrame(tmpfr) > 0 )
			
			return StH2OError.failedToPlotShapValues();
		
		if ( stcluster.rmFrame(h2ocontrib.getId()) > 0 )
			
			return StH2OError.failedToPlotShapValues();
		
		if ( stcluster.rmFrame(h2opredict.getId()) > 0 )
			
			return StH2OError.failedToPlotShapValues();
		
		Macro.setLocal("_shap_frame", contrib);
		
		Macro.setLocal("_shap_prediction", ((ArrayList<Object>) h2opredict.getData().get(0)).get(0).toString());
		
		// Without an explicit list a single space is passed, and the Stata side relies on
		// _shap_top for how many variables to show.
		if ( columns != null )
			
			Macro.setLocal("_shap_frame_variable", String.join(" ", cols));
		
		else
			Macro.setLocal("_shap_frame_variable", " ");
		
		Macro.setLocal("_shap_frame_drop_variable", drop_cols.trim());
		
		Macro.setLocal("_shap_top", "" + top);
		
		Macro.setLocal("_shap_postest_frame", postest.getFrame());
		
		if ( postest.getFramelabel() != null )
			
			Macro.setLocal("_shap_postest_label", postest.getFramelabel());
		
		else if ( StH2OPostest.current_framelabel != null && postest.getType() == StH2OPostest.current_type )
				
			Macro.setLocal("_shap_postest_label", StH2OPostest.current_framelabel);
		
		Macro.setLocal("_shap_postest_type", "" + postest.getType().value);
		
		return 0;
	}
	
	/**
	 * Entry point for both SHAP graphs: a negative row selects the summary graph over the sample,
	 * and a row of zero or more selects the single-observation values graph. It requires the last
	 * estimate to come from an h2oml command and rejects multiclass models.
	 */
	public static int doPlotShap(StH2OCluster stcluster, boolean train, boolean valid, boolean test, String testframe, String frame, String framelabel, String columns, long samples, long seed, int top, long row) {
		
		String estcmd = Macro.getGlobal("e(cmd)");
		
		String estmethod = Macro.getGlobal("e(method)");
		
		String predictors = Macro.getGlobal("e(predictors)");
		
		if ( !estcmd.startsWith("h2oml") )
			
			return StH2OError.lastEstimateNotFound();
		
		StH2OModel stmodel = current_model;	
		
		StH2OModelGlobal.ModelCategory category = stmodel.getModelCategory();
		
		// SHAP graphs are not supported for multiclass
		
		if ( category.equals(StH2OModelGlobal.ModelCategory.MULTINOMIAL) ) {
			
			if ( row < 0 )
			
				return StH2OError.graphNotAvailable("shapsummary", "multiclass classification");
			
			else
				return StH2OError.graphNotAvailable("shapvalues", "multiclass classification");
		}
		
		int rc = 0;
		
		StH2OPostest postest = new StH2OPostest();
		
		// Resolves which sample and frame the options refer to; the stored current type is
		// consulted below when no option was given.
		postest.getPostest(train, valid, false, test, testframe, frame, framelabel);
		
		frame = postest.getFrame();
		
		// A stored cross-validation type gives this call's type when no sample is requested.
		// Cross-validation results are graphed on e(train_frame) as a TRAIN postestimation.
		if ( postest.getType() == StH2OPostest.PostestType.CV ) {
			
			postest.setType(StH2OPostest.PostestType.TRAIN);
			
			postest.setFrame(Macro.getGlobal("e(train_frame)"));
			
			frame = postest.getFrame();
		}
		else if ( postest.getType() == StH2OPostest.PostestType.TEST || StH2OPostest.current_type == StH2OPostest.PostestType.TEST ) {
			
			if ( frame == null )

				frame = current_model.getTestFrame();
			
			if ( frame == null )

				return StH2OError.testNotPerformed("current model");
			
			postest.setFrame(frame);
		}
		else if ( ( postest.getType() == StH2OPostest.PostestType.VALID || StH2OPostest.current_type == StH2OPostest.PostestType.VALID ) && frame == null )

			return StH2OError.validationNotPerformed("current model");
		
		if ( frame != null ) {
			
			if ( !StH2OFrameDriver.h2oframes.containsKey(frame) )
				
				return StH2OError.frameNotFound(frame);
				
			StH2OFrame h2oframe = new StH2OFrame(stcluster);
			
			h2oframe.setId(frame);
			
			rc = h2oframe.load(-1, -1);
			
			if ( rc > 0 )
				
				return rc;
			
			// check if samples() exceeds number of rows in the frame
			
			long frame_size = h2oframe.getNrows();
			
			// samples is clamped to the frame size, and a negative value means the default of
			// 1000. For example, samples -1 on a 300-row frame becomes 1000, and the summary
			// worker then uses all 300 rows without sampling.
			if ( samples > frame_size ) {
				
				SFIToolkit.displayln("note: option {bf:samples(" + samples + ")} exceeds sample size; using " + frame_size + " observations.");
				
				samples = frame_size;
			}
			else if ( samples < 0 )
				samples = 1000;
			
			String varlist = null;
			
			if ( columns != null ) {
			
				// Expands the user's column specification against the frame's column names; the
				// result map carries an rc and the expanded varlist.
				Map<String, Object> result = StH2OParser.getVarlist(h2oframe.getColNames(), columns, h2oframe.getId(), true, false);
				
				rc = (int) result.get("rc");

	            if ( rc > 0 ) 
	            	
	                return rc;

				varlist = (String) result.get("varlist");
	        }
			
			// The frame must match the stored predictors and any selected columns before any graph
			// work starts.
			if ( (rc = StH2OModelUtil.validGraphFrame(h2oframe, predictors.split(" "), varlist == null ? null : varlist.split(" "))) > 0 )
				
				return rc;
			
			if ( row < 0 ) {
			
				// The model is cast to the subclass named by e(method), so only random forest and
				// GBM estimates reach the workers.
				if ( estmethod.equals("randomforest") ) {
					StH2ORandomForestModel drf = (StH2ORandomForestModel) stmodel;
					return StH2OModelDriver.doPlot_shap_summary(stcluster, drf, h2oframe, varlist, samples, seed, top, postest);
				}
				else if ( estmethod.equals("gbm") ) {
					StH2OGBMModel gbm = (StH2OGBMModel) stmodel;
					return StH2OModelDriver.doPlot_shap_summary(stcluster, gbm, h2oframe, varlist, samples, seed, top, postest);
				}
				else
					return StH2OError.postestimationNotValid("h2omlgraph shapsummary");
			}
			else {
				
				if ( estmethod.equals("randomforest") ) {
					StH2ORandomForestModel drf = (StH2ORandomForestModel) stmodel;
					return StH2OModelDriver.doPlot_shap_values(stcluster, drf, h2oframe, varlist, row, top, postest);
				}
				else if ( estmethod.equals("gbm") ) {
					StH2OGBMModel gbm = (StH2OGBMModel) stmodel;
					return StH2OModelDriver.doPlot_shap_values(stcluster, gbm, h2oframe, varlist, row, top, postest);
				}
				else
					return StH2OError.postestimationNotValid("h2omlgraph shapvalues");
			}
		}
		else
			return StH2OError.noCurrentFrameSetForH2OML();
	}
	
	/**
	 * Adds a prediction column to the named H2O frame through doPredict, copies the prediction,
	 * response and optional label columns into a temporary Stata frame, then removes the
	 * prediction column from the H2O frame again.
	 */
	private static int doPlot_rvf(StH2OCluster stcluster, StH2OModel stmodel, String framename, StH2OPostest postest, String preds, String mlabel_var) {
		
		int rc = 0;
		
		// call predict to add the prediction column
		
		rc = doPredict(stcluster, preds, true, false, false, -1, null, framename);
		
		if ( rc > 0 )
			
			return rc;
		
		// load the frame with the prediction column
		
		StH2OFrame h2oframe = new StH2OFrame(stcluster);
		
		h2oframe.setId(framename);
		
		rc = h2oframe.load(-1, -1);
		
		if ( rc > 0 )
			return rc;
		
		String response = stmodel.getParms().getResponseCol();
		
		// The response column name comes from the model's training parameters.
		String keepcols = String.join(" ", preds, response);
		
		if ( mlabel_var != null )
			
			keepcols = String.join(" ", keepcols, mlabel_var);
		
		// the prediction column is dropped again afterwards
		
		String[] dropcols = {preds};
		
		// copy h2oframe to stframe
		
		String frname = SFIToolkit.getTempName() + "_rvfplot";
		
		Frame df = null; 
		
		try {
			
			df = Frame.create(frname);
		
			// Only the kept columns, over all rows, are copied into the Stata frame.
			if ( (rc = h2oframe.toStataFrame(df, h2oframe.getNrows(), keepcols)) > 0 ) {
				
				StH2OFrame.dropColumns(stcluster, framename, h2oframe.getColNames(), dropcols);
				
				df.drop();
				
				return StH2OError.failedToPlotRVF();
			}
				
		}
		catch (FrameException e) {
			
			StH2OFrame.dropColumns(stcluster, framename, h2oframe.getColNames(), dropcols);
			
			return StH2OError.failedToCreateStataFrame();
		}
		finally {
			
			// The finally block runs on every path, including after the returns above, so
			// dropColumns can run twice on failure; if it fails here, its code replaces whatever
			// the try or catch returned.
			if ( (rc = StH2OFrame.dropColumns(stcluster, framename, h2oframe.getColNames(), dropcols)) > 0 )
			
				return rc;
		}

		Macro.setLocal("_rvf_postest_frame", postest.getFrame());
		
		if ( postest.getFramelabel() != null )
			
			Macro.setLocal("_rvf_postest_label", postest.getFramelabel());
		
		else if ( StH2OPostest.current_framelabel != null && postest.getType() == StH2OPostest.current_type )
				
			Macro.setLocal("_rvf_postest_label", StH2OPostest.current_framelabel);
		
		Macro.setLocal("_rvf_postest_type", "" + postest.getType().value);
		
		Macro.setLocal("_rvf_stframe", frname);
		
		return 0;
	}
	
	/**
	 * Entry point for the residual-versus-fitted graph: rejects multiclass and binary models,
	 * resolves the frame from the sample options the same way as doPlotShap, and checks that at
	 * most one label variable was given before dispatching by e(method).
	 */
	public static int doPlotrvf(StH2OCluster stcluster, boolean train, boolean valid, boolean test, String testframe, String frame, String framelabel, String preds, String mlabel_var) {
		
		String estcmd = Macro.getGlobal("e(cmd)");
		
		String estmethod = Macro.getGlobal("e(method)");
		
		if ( !estcmd.startsWith("h2oml") )
			
			return StH2OError.lastEstimateNotFound();
		
		StH2OModel stmodel = current_model;
		
		StH2OModelGlobal.ModelCategory category = stmodel.getModelCategory();
		
		if ( category.equals(StH2OModelGlobal.ModelCategory.MULTINOMIAL) )

				return StH2OError.graphNotAvailable("rvfplot", "multiclass classification");
		
		else if ( category.equals(StH2OModelGlobal.ModelCategory.BINOMIAL) )

				return StH2OError.graphNotAvailable("rvfplot", "binary classification");
		
		int rc = 0;
		
		StH2OPostest postest = new StH2OPostest();
		
		postest.getPostest(train, valid, false, test, testframe, frame, framelabel);
		
		frame = postest.getFrame();
		
		if ( postest.getType() == StH2OPostest.PostestType.CV ) {
			
			postest.setType(StH2OPostest.PostestType.TRAIN);
			
			postest.setFrame(Macro.getGlobal("e(train_frame)"));
			
			frame = postest.getFrame();
		}
		else if ( postest.getType() == StH2OPostest.PostestType.TEST || StH2OPostest.current_type == StH2OPostest.PostestType.TEST ) {
			
			if ( frame == null )

				frame = current_model.getTestFrame();
			
			if ( frame == null )

				return StH2OError.testNotPerformed("current model");
			
			postest.setFrame(frame);
		}
		else if ( ( postest.getType() == StH2OPostest.PostestType.VALID || StH2OPostest.current_type == StH2OPostest.PostestType.VALID ) && frame == null )

			return StH2OError.validationNotPerformed("current model");
		
		
		if ( frame != null ) {
			
			if ( !StH2OFrameDriver.h2oframes.containsKey(frame) )
				
				return StH2OError.frameNotFound(frame);
			
			StH2OFrame h2oframe = new StH2OFrame(stcluster);
			
			h2oframe.setId(frame);

			rc = h2oframe.load(-1, -1);
			
			if ( rc > 0 )
			
				return rc;
			
			if ( mlabel_var != null ) {
				
				// The label variable is expanded against the frame's columns, so abbreviations or
				// patterns are resolved to real names.
				Map<String, Object> result_mlabel = StH2OParser.getVarlist(h2oframe.getColNames(), mlabel_var, h2oframe.getId(), true, false);
				
				rc = (int) result_mlabel.get("rc");

		        if ( rc > 0 ) 
		        	
		            return rc;
				
				String mlabel_varname = (String) result_mlabel.get("varlist");
				
				// Two or more names after expansion are rejected, since each point can carry only
				// one label.
				if ( mlabel_varname.split(" ").length >= 2 ) {
					
					SFIToolkit.errorln("only one variable allowed");
					
					return 198;
				}
				
				mlabel_var = mlabel_varname;
			}
				
			// As with the SHAP graphs, only random forest and GBM estimates are accepted.
			if ( estmethod.equals("randomforest") ) {
				
				StH2ORandomForestModel drf = (StH2ORandomForestModel) stmodel;
				
				return StH2OModelDriver.doPlot_rvf(stcluster, drf, frame, postest, preds, mlabel_var);				
			}
			else if ( estmethod.equals("gbm") ) {
				
				StH2OGBMModel gbm = (StH2OGBMModel) stmodel;
				
				return StH2OModelDriver.doPlot_rvf(stcluster, gbm, frame, postest, preds, mlabel_var);
			}
			else
				return StH2OError.postestimationNotValid("h2omlgraph rvfplot");

		}
		else
			return StH2OError.noCurrentFrameSetForH2OML();
		
	}
}
