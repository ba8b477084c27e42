/*
 * Builds the Stata frames that the h2omlgraph commands plot from the current H2O model: score
 * history, individual conditional expectation (ICE) curves with partial dependence, and SHAP
 * summary position and color values. The public entry points read the e(cmd) and e(method)
 * globals, cast the shared static current_model to a random forest or GBM model, and pass its data
 * to the private builders. Each builder creates a Stata frame with a temporary name, fills it, and
 * returns the frame name and plot settings through local macros. It returns 0 on success or an
 * error code. The ICE builder works on a copy of the H2O frame sorted on the response and removes
 * that copy in its finally block.
 */
package com.fendanex.h2o.model;

import com.fendanex.h2o.StH2OError;
import com.fendanex.h2o.StH2OParser;
import com.fendanex.h2o.StH2OUtil;
import com.fendanex.h2o.frame.StH2OFrame;
import com.fendanex.h2o.frame.StH2OFrameDriver;
import com.fendanex.h2o.frame.StH2OFrameUtil;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Frame;
import com.fendanex.sfi.FrameException;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.Missing;
import com.fendanex.sfi.SFIToolkit;

import java.util.ArrayList;
import java.util.Map;

public class StH2OModelDriver {
	/**
	 * Shared by every entry point here; it is cast according to e(method), so it must hold a model
	 * of the matching class when a graph command runs.
	 */
	public static StH2OModel current_model = null;

	//** the following code creates the data frame for h2omlgraph scorehistory command
	private static int doPlot_scorehistory(StH2OTwoDimTable scorehistory, StH2OTwoDimTable[] cvScorehistory, String algorithm, StH2OModelGlobal.ModelCategory modelCat, boolean isClassifier, String metric) {
		int rc = 0;
		String stMetric = null;
		String h2oMetric = null;
		// With no metric given, classifiers default to logloss and other models to deviance; a
		// supplied metric is used unchanged as the Stata-side name.
		if (metric == null) {
			if (isClassifier)
				metric = "logloss";
			else
				metric = "deviance";
			stMetric = metric;
		}
		else {
			stMetric = metric;
		}
		// The Stata metric name is mapped to the H2O name that the column lookup in
		// storeScoreHistoryMetric uses.
		h2oMetric = StH2OModelGlobal.getH2OMetric(stMetric);
		
		Frame df = null;
		String frname = SFIToolkit.getTempName() + "_scorehistory";
		try {
			df = Frame.create(frname);
			
			// store the first column
			rc = storeScoreHistoryMetric(df, scorehistory, 0, algorithm, modelCat, h2oMetric, stMetric);
			if (rc != 0)
				return rc;
			// store cross-validation scorehistory columns
			if (cvScorehistory != null) {
				for (int i = 0; i < cvScorehistory.length; i++) {
					rc = storeScoreHistoryMetric(df, cvScorehistory[i], (i+1), algorithm, modelCat, h2oMetric, stMetric);
					if (rc != 0)
						return rc;				
				}
			}
		} 
		catch (FrameException e) {
			return StH2OError.failedToCreateStataFrame();
		}
		catch (Exception e) {
			return StH2OError.failedToStoreStataFrame();
		}	
		
		// return the frame name
		Macro.setLocal("_scorehistory_frame", frname);
		Macro.setLocal("_scorehistory_metric", stMetric);
		Macro.setLocal("_scorehistory_metric_desc", StH2OModelGlobal.getMetricDescription(h2oMetric));
		// The fold count is published only when cross-validation histories exist, for example "5"
		// for five folds, which lets the plotting side add one line per fold.
		if (cvScorehistory != null)
			Macro.setLocal("_scorehistory_cv_fold", "" + cvScorehistory.length);
		
		return 0;
	}

	public static int doPlotScoreHistory(StH2OCluster stcluster, String metric) {		
		String estcmd = Macro.getGlobal("e(cmd)");
		String estmethod = Macro.getGlobal("e(method)");
		
		// A graph is allowed only when the last estimation came from an h2oml command.
		if (!estcmd.startsWith("h2oml")) {
			return StH2OError.lastEstimateNotFound();
		}
		
		// Only random forest and GBM models expose score histories; any other method is rejected.
		if (estmethod.equals("randomforest")) {
			StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;
			return doPlot_scorehistory(drf.getScorehistory(), drf.getCvScorehistory(), drf.getAlgoName(), drf.getModelCategory(), drf.isClassifier(), metric);
		}
		else if (estmethod.equals("gbm")) {
			StH2OGBMModel gbm = (StH2OGBMModel)current_model;
			return doPlot_scorehistory(gbm.getScorehistory(), gbm.getCvScorehistory(), gbm.getAlgoName(), gbm.getModelCategory(), gbm.isClassifier(), metric);
		}
		else {
			return StH2OError.postestimationNotValid("h2omlgraph scorehistory");
		}
	}
	
	//** this code creates data frame for h2omlgraph ice command
	private static int doPlot_ice(StH2OCluster stcluster, StH2OModel stmodel, StH2OFrame h2oframe, String column, String target, int maxlevels, int nquantiles, int nbins, StH2OPostest postest) {
		// The model's response column drives the sort, so that picking rows by position picks
		// response percentiles.
		String response = stmodel.getParms().getResponseCol();
	
		// various checks
		String[] columns = h2oframe.getColNames();
		int colindex = StH2OFrameUtil.getColumnIndex(columns, column);
		if (colindex < 0) {
			return StH2OError.notFound("variable", column);
		}
		// Multiclass models need exactly one target class and other models reject target(),
		// because the partial dependence values are computed for a single class.
		if (stmodel.getModelCategory().equals(StH2OModelGlobal.ModelCategory.MULTINOMIAL)) {
			if (target == null) {
				SFIToolkit.errorln("option {bf:target()} must be specified for multiclass classification model");
				return 198;
			}
		}
		else {
			if (target != null) {
				return StH2OError.optionOnlyAvailable("{bf:target()}", "multiclass classification");
			}
		}
		String[] targetarr = null;
		if (target != null) {
			targetarr = StH2OUtil.parseQuotedStr(target);
			if (targetarr.length >= 2) {
				SFIToolkit.errorln("only one class is allowed in option {bf:target()}");
				return 198;
			}
		}		
		boolean isfactor = false;
		if (h2oframe.getColTypes()[colindex].equals("enum"))
			isfactor = true;
		// The sorted copy is a new H2O frame owned by this method; each error path after this
		// point removes it.
		String sort_frame = StH2OFrame.sort(stcluster, h2oframe.getId(), new String[]{response}, new int[]{1});
		if (sort_frame == null) {
			SFIToolkit.errorln("failed to sort the H2O frame on column {bf:" + response + "}");
			return 198; 
		}
		int rc = 0;
		StH2OFrame sortframe = new StH2OFrame(stcluster);		
		sortframe.setId(sort_frame);
		sortframe.load(-1, -1);
		if (isfactor) {
			// -1 keeps every level. Any other value must not exceed the level count, and then only
			// the top maxlevels levels are kept.
			int nlevels = sortframe.getCardinality()[StH2OFrameUtil.getColumnIndex(sortframe.getColNames(), column)];
			// -1 keeps every level. Any other value must not exceed the level count and keeps only
			// that many top levels.
			if (maxlevels == -1) {
				maxlevels = nlevels;
			}
			else if (nlevels < maxlevels) {
				SFIToolkit.errorln("option {bf:maxlevels()} must not exceed the number of levels in variable {bf:" + column +"} in the H2O frame");
				stcluster.rmFrame(sort_frame);
				return 198;
			}
			else {
				rc = sortframe.getTopNLevels(column, maxlevels);	
				if (rc > 0) {
					stcluster.rmFrame(sort_frame);
					return StH2OError.failedToPlotICE();			
				}
			}
		}
		
		// Progress output is switched off during the repeated partial dependence calls and
		// restored on the success and exception paths.
		boolean prog = stcluster.isShowprogress();
		stcluster.setShowprogress(false);
		StH2OTwoDimTable[] pddata = null;
		String labelstr = "";
		int labelcount = 0;
		
		String frname = SFIToolkit.getTempName() + "_ice";
		Frame stframe = null;
		String tmpcolumn = null;
		int targetindex = 0;
		long row = 0;
		int qtile = 0;
		try {		
			stframe = Frame.create(frname);
			
			// get the nquantiles percentiles from the sorted response
			for (int i = 0; i < nquantiles; i++) {
				// Spreads nquantiles rows evenly over the sorted frame; with 101 rows and 11
				// quantiles, i=3 picks row 30. With one quantile the double division gives NaN,
				// which Math.round turns into row 0.
				row = (int)Math.round((sortframe.getNrows() - 1.0) * i / (nquantiles - 1));
				// Passing a single row returns that row's ICE curve over the predictor grid.
				pddata = pdp_get_data(stcluster, stmodel, sortframe, response, new String[]{column}, row, targetarr, nbins, false, false);
				if (pddata == null)
					throw new Exception();
				if (prog) {
					if (i == 0) {
						StH2OUtil.textln("");
						StH2OUtil.text("Progress (%): ");
					}
					// Integer division shapes the percent steps: 11 quantiles print 0 10 … 100,
					// while 7 quantiles step by 16 and end at 96.
					StH2OUtil.text((nquantiles > 1 ? (100 / (nquantiles - 1)) * i : 100) + " ");
				}

				// Each grid row holds the predictor value in cell 0 and the mean response in cell
				// 1.
				Object[][] cellv = pddata[0].getCellValues();				
				if (target != null) {
					// A target column shifts every later variable index by one; indices here are
					// 1-based, so the predictor is at 1 or 2.
					targetindex = 1;
				}
				
				// store column values and first qtile values
				if (i == 0) {
					// The observation count comes from the first curve, and later curves are
					// assumed to return grids of the same length.
					stframe.setObsTotal(cellv.length);					
					if (target != null) { // add the target column
						stframe.addVarStr("target", 1);
					}
					// store the predictor involved for computing the qtile effects
					if (isfactor) { // string colum
						// A factor predictor is first stored as strings under a temporary name and
						// encoded to a labeled numeric column at the end.
						tmpcolumn = SFIToolkit.getTempName();
						stframe.addVarStr(tmpcolumn, 1);
					}
					else { 
						stframe.addVarDouble(column);				
					}
					stframe.setVarLabel(targetindex + 1, column);
				}
				
				if (i == 0) { // first qtile values
					stframe.addVarDouble("mean_response0");
					stframe.setVarLabel(targetindex + i + 2, "0th Percentile");
				}
				else { // other qtile values
					// The percentile label is rounded up. With 7 quantiles, i=1 gives 100/6=16
					// with remainder 4, so 17; i=3 gives exactly 50.
					qtile = 100 * i / (nquantiles - 1) + ((100 * i) % (nquantiles - 1) == 0 ? 0 : 1);
					stframe.addVarDouble("mean_response" + qtile);
					stframe.setVarLabel(targetindex + i + 2, qtile + "th Percentile");
				}
				
				// store the variable values
				for (int j = 0; j < cellv.length; j++) {
					long obsidx = j + 1;
					// initialization the target 
					if (i == 0) {
						if (target != null) { // target column for multi-classification
							stframe.storeStr(targetindex, obsidx, target);
						}
						if (isfactor) { // string column
						    stframe.storeStr(targetindex + 1, obsidx, cellv[j][0].toString());
						    // get the label string
						    if (labelstr.equals("")) {
						    	labelcount = 0;
						    	labelstr = labelstr + labelcount + " " + "\"" + cellv[j][0].toString() + "\"" + " ";
						    }
						    else if (!cellv[j][0].toString().equals(cellv[j-1][0].toString())){
						    	labelcount++;					    	
						    	labelstr = labelstr + labelcount + " " + "\"" + cellv[j][0].toString() + "\"" + " ";
						    }
						}
						else {
						    stframe.storeNum(targetindex + 1, obsidx, (Double)cellv[j][0]); // column values			
						}
					}
					stframe.storeNum(targetindex + i + 2, obsidx, (Double)cellv[j][1]); // qtile values
				}
			}
			
			if (prog) {
				StH2OUtil.textln("");
			}
			
			// store average predicted value
			// get partial_dependence values
			pddata = pdp_get_data(stcluster, stmodel, sortframe, response, new String[]{column}, -1, targetarr, nbins, false, false);
			if (pddata == null)
				throw new Exception();
			Object[][] cellv = pddata[0].getCellValues();
			stframe.addVarDouble("mean_response");
			// This column follows the last quantile column, which sits at targetindex + nquantiles
			// + 1.
			stframe.setVarLabel(targetindex + nquantiles + 2, "Partial dependence");
			for (int j = 0; j < cellv.length; j++) {
				long obsidx = j + 1;
				stframe.storeNum(targetindex + nquantiles + 2, obsidx, (Double)cellv[j][1]);
			}
			
			// A histogram of the predictor is added only when nbins is positive.
			if (nbins > 0) {
				rc = pdp_add_histogram(stcluster, stframe, sortframe, column, maxlevels, nbins);			
				if (rc > 0)
					throw new Exception("failed to plot ICE plot");
			}
			
			if (isfactor) {
				rc = pdp_encode_string_column(frname, column, tmpcolumn, labelstr, "mean_response0");
				if (rc > 0)
					throw new Exception("failed to plot ICE plot");
			}
			stcluster.setShowprogress(prog);
			
			// return values
			Macro.setLocal("_ice_frame", frname);
			Macro.setLocal("_ice_factor", isfactor ? "1" : "0");
			Macro.setLocal("_ice_column", column);
			Macro.setLocal("_ice_nquantiles", "" + nquantiles);
			// An explicit frame label wins; otherwise the stored label is reused only when its
			// postestimation type matches.
			Macro.setLocal("_ice_postest_frame", postest.getFrame());
			if (postest.getFramelabel() != null) {
				Macro.setLocal("_ice_postest_label", postest.getFramelabel());
			}
			else if (StH2OPostest.current_framelabel != null && (postest.getType() == StH2OPostest.current_type)) {
				Macro.setLocal("_ice_postest_label", StH2OPostest.current_framelabel);
			}		
			Macro.setLocal("_ice_postest_type", "" + postest.getType().value);
		} catch (FrameException e) {
			stcluster.rmFrame(sort_frame);
			stcluster.setShowprogress(prog);
			return StH2OError.failedToCreateStataFrame();
		}
		catch (Exception e) {
			stframe.drop();
			stcluster.rmFrame(sort_frame);
			stcluster.setShowprogress(prog);
			if (e.getMessage() != null)
				SFIToolkit.errorln(e.getMessage());
			return 198;
		} finally {
			if (stcluster.rmFrame(sort_frame) > 0) {
				return StH2OError.failedToPlotICE();
			}
		}
		
		return 0;
	}
	
	// ice for h2omlgraph
	public static int doPlotICE (StH2OCluster stcluster, boolean train, boolean valid, boolean test, String testframe, String frame, 
			String framelabel, String column, String target, int maxlevels, int nquantiles, int nbins) { 			

		String estcmd = Macro.getGlobal("e(cmd)");
		String estmethod = Macro.getGlobal("e(method)");
		String predictors = Macro.getGlobal("e(predictors)");
		if (!estcmd.startsWith("h2oml")) {
			return StH2OError.lastEstimateNotFound();
		}
		
		// Resolves which frame to plot from the train, valid, test and frame options, and falls
		// back to the current postestimation setting.
		StH2OPostest postest = new StH2OPostest();
		postest.getPostest(train, valid, false, test, testframe, frame, framelabel);
		frame = postest.getFrame();
		// Cross-validation has no frame of its own, so the ICE curves use the training frame.
		if (postest.getType() == StH2OPostest.PostestType.CV || (!valid && !test && StH2OPostest.current_type == StH2OPostest.PostestType.CV)) {
			postest.setType(StH2OPostest.PostestType.TRAIN);
			postest.setFrame(Macro.getGlobal("e(train_frame)"));
			frame = postest.getFrame();
		}
		else if (postest.getType() == StH2OPostest.PostestType.TEST || StH2OPostest.current_type == StH2OPostest.PostestType.TEST) {
			// Without an explicit test frame, the model's recorded test frame is used.
			if (frame == null)
				frame = current_model.getTestFrame();
			if (frame == null) {
				return StH2OError.testNotPerformed("current model");
			}
			postest.setFrame(frame);
		}
		else if (postest.getType() == StH2OPostest.PostestType.VALID || StH2OPostest.current_type == StH2OPostest.PostestType.VALID) {
			if (frame == null)
				return StH2OError.validationNotPerformed("current model");
		}
		if (frame == null) {
			return StH2OError.noCurrentFrameSetForH2OML();
		}
		// The frame must be one that the frame driver has registered.
		if (!StH2OFrameDriver.h2oframes.containsKey(frame)) {
			return StH2OError.frameNotFound(frame);
		}
		
		int rc = 0;
		
		// load H2O frame
		StH2OFrame h2oframe = new StH2OFrame(stcluster);
		h2oframe.setId(frame);
		rc = h2oframe.load(-1, -1);
		if (rc > 0) {
			return rc;
		}
		
		// parse the input predictor
		Map<String, Object> result = StH2OParser.getVarlist(h2oframe.getColNames(), column, h2oframe.getId(), true, false);
		rc = (Integer) result.get("rc");
		if (rc > 0)
			return rc;
		String varname = (String) result.get("varlist");
		if (varname.split(" ").length >= 2) {
			SFIToolkit.errorln("only one variable allowed");
			return 198;
		}
		
		// common checks
		rc = StH2OModelUtil.validGraphFrame(h2oframe, predictors.split(" "), varname.split(" "));
		if (rc > 0) return rc;		
		
		// nquantiles checks
		if (nquantiles < 0) {
			if (h2oframe.getNrows() < 11)
				nquantiles = (int) h2oframe.getNrows();
			else
				nquantiles = 11;
		}
		else if (nquantiles > h2oframe.getNrows()) {
			SFIToolkit.errorln("option {bf:nquantiles()} must not exceed the number of observations in H2O frame {bf:" + h2oframe.getId() + "}");
			return 198;
		}
		
		if (estmethod.equals("randomforest")) {
			StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;
			return doPlot_ice(stcluster, drf, h2oframe, varname, target, maxlevels, nquantiles, nbins, postest);
		}
		else if (estmethod.equals("gbm")) {
			StH2OGBMModel gbm = (StH2OGBMModel)current_model;
			return doPlot_ice(stcluster, gbm, h2oframe, varname, target, maxlevels, nquantiles, nbins, postest);
		}
		else {
			return StH2OError.postestimationNotValid("h2omlgraph ice");
		}
	}

	
	//** this code creates data frame for h2omlgraph shap, type(summary)
	private static double shap_get_yvalue(StH2OCluster stcluster, StH2OFrame h2oframe, StH2OFrame h2ocontrib, String column, Frame stframe) {
        // SHAP contributions are split into 100 equal bins between the column's minimum and
        // maximum contribution.
        int nbin = 100;
        int contribindex = StH2OFrameUtil.getColumnIndex(h2ocontrib.getColNames(), column);
        if (contribindex < 0) {
        	// The helper's message is shown and -1 is returned to the caller.
        	StH2OError.varNotFoundinFrame(h2ocontrib.getId(), column);
        	return -1;
        }
        double max = h2ocontrib.getMaxs()[contribindex];
        double min = h2ocontrib.getMins()[contribindex];
        double interval = (max - min) / nbin;
        
        // add a new y column
        stframe.addVarDouble(column + "__y");
        int vary = stframe.getVarIndex(column + "__y");
        stframe.setVarLabel(vary, "original values of " + column);
        int var = stframe.getVarIndex(column);
        int loc = 0;
        double val = 0;
        long nobs = stframe.getObsTotal();
        double avg = 0;
        // Each value is placed in its bin and turned into an offset from the bin center scaled to
        // [-1, 1]. With min 0 and max 10 the interval is 0.1, so 2.37 falls in bin 23, centered at
        // 2.35, and gives 0.4. The maximum lands in bin 100 and is clamped into bin 99.
        for (int i = 0; i < nobs; i++) {
        	val = stframe.getNum(var, i+1);
        	// calculate shap_y
        	loc = (int)((val - min) / interval);
        	loc = loc == nbin ? loc - 1 : loc;
        	stframe.storeNum(vary, i+1, (val - min - (loc+0.5) * interval) / (0.5*interval));
        	// Accumulates the sum of absolute values, not their mean; this sum is the return
        	// value.
        	avg = avg + Math.abs(val);
        }
        // add the color column
        int colindex = StH2OFrameUtil.getColumnIndex(h2oframe.getColNames(), column);
        String coltype = h2oframe.getColTypes()[colindex];
        stframe.addVarDouble(column + "__c");
        int varc = stframe.getVarIndex(column + "__c");
        stframe.setVarLabel(varc, "colors of " + column);
        ArrayList<Object> datafr = (ArrayList<Object>)h2oframe.getData().get(colindex);
        String data = null;
        // Level codes map linearly from 255 down to 0. With 5 levels, code 2 gives
        // 255*(1-0.5)=127.5, which rounds to 128.
        if (coltype.equals("enum")) { // enum column
        	// calculate y_color using enum values
        	Map<String, Integer> levelmap = h2oframe.levels(column);
        	if (levelmap == null) {
        		// -1 signals the error; the caller reports it.
        		return -1;
        	}
        	int nlevels = levelmap.size();
            for (int i = 0; i < nobs; i++) {
            	data = datafr.get(i).toString();
            	// Blank cells are skipped and keep the frame's default value.
            	if (!data.equals(""))
            		stframe.storeNum(varc, i+1, Math.round(255*(1-levelmap.get(data)*1.0 / (nlevels-1))));
            }
        }
        else {
        	// Numeric colors scale the original value so that the minimum maps to 255 and the
        	// maximum to 0; missing values are skipped.
        	double maxv = h2oframe.getMaxs()[colindex];
        	double minv = h2oframe.getMins()[colindex];
        	// calculate y_color
        	for (int i = 0; i < nobs; i++) {
        		data = datafr.get(i).toString(); 
        		if ( !data.equals("") && !Missing.isMissing(Double.parseDouble(data)))
        		    stframe.storeNum(varc, i+1, Math.round(255*(1-(Double.parseDouble(data)-minv) / (maxv-minv))));
        	}
        }
       	return avg;
	}
}
