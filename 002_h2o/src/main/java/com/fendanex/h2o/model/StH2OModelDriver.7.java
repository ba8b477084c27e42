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
	public static StH2OModel current_model 									= null;
	
	/**
	 * Writes the score history for one metric into a new Stata frame, then passes the frame name,
	 * metric and fold count back through locals. It returns 0 or an error code.
	 */
	private static int doPlot_scorehistory(StH2OTwoDimTable scorehistory, StH2OTwoDimTable[] cvScorehistory,
			String algorithm, StH2OModelGlobal.ModelCategory modelCat, boolean isClassifier, String metric) {
		
		int rc 				= 0;
		String stMetric 	= null;
		String h2oMetric 	= null;
		
		//// default metric depends on the model type
		if (metric == null) {
			if (isClassifier) {
				metric = "logloss";
			}
			else {
				metric = "deviance";
			}
			stMetric = metric;
		}
		else {
			stMetric = metric;
		}
		h2oMetric = StH2OModelGlobal.getH2OMetric(stMetric);
		
		Frame df 		= null;
		String frname 	= SFIToolkit.getTempName() + "_scorehistory";
		
		try {
			df = Frame.create(frname);
			// The main history is stored with index 0, and cross-validation folds follow as 1
			// through n.
			rc = storeScoreHistoryMetric(df, scorehistory, 0, algorithm, modelCat, h2oMetric, stMetric);
			if (rc != 0) {
				return rc;
			}
			
			// one set of columns per cross-validation fold
			if (cvScorehistory != null) {
				for (int i = 0; i < cvScorehistory.length; i++) {
					rc = storeScoreHistoryMetric(df, cvScorehistory[i], i + 1, algorithm, modelCat, h2oMetric, stMetric);
					if (rc != 0) {
						return rc;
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
		
		Macro.setLocal("_scorehistory_frame", frname);
		Macro.setLocal("_scorehistory_metric", stMetric);
		Macro.setLocal("_scorehistory_metric_desc", StH2OModelGlobal.getMetricDescription(h2oMetric));
		if (cvScorehistory != null) {
			Macro.setLocal("_scorehistory_cv_fold", "" + cvScorehistory.length);
		}
		return 0;
	}
	
	public static int doPlotScoreHistory(StH2OCluster stcluster, String metric) {
		
		String estcmd 		= Macro.getGlobal("e(cmd)");
		String estmethod 	= Macro.getGlobal("e(method)");
		
		if (!estcmd.startsWith("h2oml")) {
			return StH2OError.lastEstimateNotFound();
		}
		
		if (estmethod.equals("randomforest")) {
			// The cast depends on e(method) matching the kind of model held in current_model.
			StH2ORandomForestModel drf = (StH2ORandomForestModel) current_model;
			return doPlot_scorehistory(drf.getScorehistory(), drf.getCvScorehistory(), drf.getAlgoName(),
					drf.getModelCategory(), drf.isClassifier(), metric);
		}
		if (estmethod.equals("gbm")) {
			StH2OGBMModel gbm = (StH2OGBMModel) current_model;
			return doPlot_scorehistory(gbm.getScorehistory(), gbm.getCvScorehistory(), gbm.getAlgoName(),
					gbm.getModelCategory(), gbm.isClassifier(), metric);
		}
		return StH2OError.postestimationNotValid("h2omlgraph scorehistory");
	}
	
	/**
	 * Builds a Stata frame with one curve per quantile observation plus the overall partial
	 * dependence. For factor columns it also adds an optional histogram and value labels.
	 */
	private static int doPlot_ice(StH2OCluster stcluster, StH2OModel stmodel, StH2OFrame h2oframe, String column,
			String target, int maxlevels, int nquantiles, int nbins, StH2OPostest postest) {
		
		String response 	= stmodel.getParms().getResponseCol();
		String[] columns 	= h2oframe.getColNames();
		int colindex 		= StH2OFrameUtil.getColumnIndex(columns, column);
		
		if (colindex < 0) {
			return StH2OError.notFound("variable", column);
		}
		
		//// target() is required for multiclass models and not allowed otherwise
		if (stmodel.getModelCategory().equals(StH2OModelGlobal.ModelCategory.MULTINOMIAL)) {
			if (target == null) {
				SFIToolkit.errorln("option {bf:target()} must be specified for multiclass classification model");
				return 198;
			}
		}
		else if (target != null) {
			return StH2OError.optionOnlyAvailable("{bf:target()}", "multiclass classification");
		}
		
		String[] targetarr = null;
		if (target != null) {
			targetarr = StH2OUtil.parseQuotedStr(target);
			// Only one quoted class name is accepted.
			if (targetarr.length >= 2) {
				SFIToolkit.errorln("only one class is allowed in option {bf:target()}");
				return 198;
			}
		}
		
		boolean isfactor = false;
		if (h2oframe.getColTypes()[colindex].equals("enum")) {
			isfactor = true;
		}
		
		//// quantile rows are picked from the frame sorted on the response
		String sort_frame = StH2OFrame.sort(stcluster, h2oframe.getId(), new String[]{response}, new int[]{1});
		if (sort_frame == null) {
			SFIToolkit.errorln("failed to sort the H2O frame on column {bf:" + response + "}");
			return 198;
		}
		
		int rc 					= 0;
		StH2OFrame sortframe 	= new StH2OFrame(stcluster);
		sortframe.setId(sort_frame);
		sortframe.load(-1L, -1L);
		
		if (isfactor) {
			// Levels are counted on the sorted copy, which is also the frame passed to the
			// histogram.
			int nlevels = sortframe.getCardinality()[StH2OFrameUtil.getColumnIndex(sortframe.getColNames(), column)];
			// A value of -1 means use every level of the factor.
			if (maxlevels == -1) {
				maxlevels = nlevels;
			}
			else {
				if (nlevels <= maxlevels) {
					SFIToolkit.errorln("option {bf:maxlevels()} must not exceed the number of levels in variable {bf:"
							+ column + "} in the H2O frame");
					return 198;
				}
				rc = sortframe.getTopNLevels(column, maxlevels);
				if (rc > 0) {
					stcluster.rmFrame(sort_frame);
					return StH2OError.failedToPlotICE();
				}
			}
		}
		
		// save the current status of progress
		boolean prog 		= stcluster.isShowprogress();
		// Switched off so the repeated partial dependence calls print nothing of their own. The
		// saved setting is restored on every exit.
		stcluster.setShowprogress(false);
		
		String labelstr 	= "";
		int labelcount 		= 0;
		String frname 		= SFIToolkit.getTempName() + "_ice";
		Frame stframe 		= null;
		String tmpcolumn 	= null;
		int targetindex 	= 0;
		long row 			= 0L;
		int qtile 			= 0;
		
		try {
			stframe = Frame.create(frname);
			
			//// one partial dependence curve per quantile observation
			for (int i = 0; i < nquantiles; i++) {
				// Spreads the quantile rows evenly over the sorted frame, first row to last. With
				// 101 rows and 11 quantiles, i = 3 picks row 30.
				row = (int) Math.round((sortframe.getNrows() - 1.0) * i / (nquantiles - 1));
				StH2OTwoDimTable[] pddata = pdp_get_data(stcluster, stmodel, sortframe, response, new String[]{column},
						row, targetarr, nbins, false, false);
				if (pddata == null) {
					throw new Exception();
				}
				
				if (prog) {
					if (i == 0) {
						StH2OUtil.textln("");
						StH2OUtil.text("Progress (%): ");
					}
					// Integer division, so with 11 quantiles the steps print as 0, 10, 20, ...,
					// 100.
					StH2OUtil.text(100 / (nquantiles - 1) * i + " ");
				}
				
				Object[][] cellv = pddata[0].getCellValues();
				if (target != null) {
					targetindex = 1;
				}
				
				// 0: Create vars
				if (i == 0) {
					// The row count comes from the first quantile's table. Later tables are
					// written into the same observations.
					stframe.setObsTotal(cellv.length);
					if (target != null) {
						stframe.addVarStr("target", 1);
					}
					if (isfactor) {
						tmpcolumn = SFIToolkit.getTempName();
						stframe.addVarStr(tmpcolumn, 1);
					}
					else {
						stframe.addVarDouble(column);
					}
					// Variable indices are 1-based, and the target string takes slot 1 when
					// present. With a target and 11 quantiles: target is 1, the column is 2,
					// mean_response0 is 3, the last quantile is 13, and mean_response is 14.
					stframe.setVarLabel(targetindex + 1, column);
				}
				if (i == 0) {
					stframe.addVarDouble("mean_response0");
					stframe.setVarLabel(targetindex + i + 2, "0th Percentile");
				}
				else {
					// Rounds the percentile up to a whole number. With 11 quantiles, i = 3 gives
					// 30. With 7 quantiles, i = 1 gives 100 / 6 = 16 with remainder 4, so 17.
					qtile = 100 * i / (nquantiles - 1) + (100 * i % (nquantiles - 1) == 0 ? 0 : 1);
					stframe.addVarDouble("mean_response" + qtile);
					stframe.setVarLabel(targetindex + i + 2, qtile + "th Percentile");
				}
				
				// 1: Store values
				for (int j = 0; j < cellv.length; j++) {
					long obsidx = j + 1L;
					if (i == 0) {
						if (target != null) {
							stframe.storeStr(targetindex, obsidx, target);
						}
						if (isfactor) {
							stframe.storeStr(targetindex + 1, obsidx, cellv[j][0].toString());
							
							//// build the value label definition for the factor levels
							if (labelstr.equals("")) {
								labelcount = 0;
								labelstr = labelstr + labelcount + " \"" + cellv[j][0].toString() + "\" ";
							}
							else if (!cellv[j][0].toString().equals(cellv[j - 1][0].toString())) {
								labelcount++;
								labelstr = labelstr + labelcount + " \"" + cellv[j][0].toString() + "\" ";
							}
						}
						else {
							stframe.storeNum(targetindex + 1, obsidx, (Double) cellv[j][0]);
						}
					}
					stframe.storeNum(targetindex + i + 2, obsidx, (Double) cellv[j][1]);
				}
			}
			if (prog) {
				StH2OUtil.textln("");
			}
			
			//// overall partial dependence over all observations
			StH2OTwoDimTable[] pddata = pdp_get_data(stcluster, stmodel, sortframe, response, new String[]{column}, -1L,
					targetarr, nbins, false, false);
			if (pddata == null) {
				throw new Exception();
			}
			Object[][] cellv = pddata[0].getCellValues();
			stframe.addVarDouble("mean_response");
			stframe.setVarLabel(targetindex + nquantiles + 2, "Partial dependence");
			for (int j = 0; j < cellv.length; j++) {
				long obsidx = j + 1L;
				stframe.storeNum(targetindex + nquantiles + 2, obsidx, (Double) cellv[j][1]);
			}
			
			if (nbins > 0) {
				rc = pdp_add_histogram(stcluster, stframe, sortframe, column, maxlevels, nbins);
				if (rc > 0) {
					throw new Exception("failed to plot ICE plot");
				}
			}
			if (isfactor) {
				rc = pdp_encode_string_column(frname, column, tmpcolumn, labelstr, "mean_response0");
				if (rc > 0) {
					throw new Exception("failed to plot ICE plot");
				}
			}
			
			Macro.setLocal("_ice_frame", frname);
			Macro.setLocal("_ice_factor", isfactor ? "1" : "0");
			Macro.setLocal("_ice_column", column);
			Macro.setLocal("_ice_nquantiles", "" + nquantiles);
			Macro.setLocal("_ice_postest_frame", postest.getFrame());
			if (postest.getFramelabel() != null) {
				Macro.setLocal("_ice_postest_label", postest.getFramelabel());
			}
			Macro.setLocal("_ice_postest_type", "" + postest.getType().value);
		}
		catch (FrameException e) {
			stcluster.rmFrame(sort_frame);
			stcluster.setShowprogress(prog);
			return StH2OError.failedToCreateStataFrame();
		}
		catch (Exception e) {
			stframe.drop();
			stcluster.rmFrame(sort_frame);
			stcluster.setShowprogress(prog);
			if (e.getMessage() != null) {
				SFIToolkit.errorln(e.getMessage());
			}
			return 198;
		}
		finally {
			// restore the progress mode
			stcluster.setShowprogress(prog);
			// This finally block runs after every return above, so a failure to remove the sorted
			// frame replaces whatever code the try or catch returned with the ICE plot error.
			if (stcluster.rmFrame(sort_frame) > 0) {
				return StH2OError.failedToPlotICE();
			}
		}
		return 0;
	}
	
	public static int doPlotICE(StH2OCluster stcluster, boolean train, boolean valid, boolean test, String testframe,
			String frame, String framelabel, String column, String target, int maxlevels, int nquantiles, int nbins) {
		
		String estcmd 		= Macro.getGlobal("e(cmd)");
		String estmethod 	= Macro.getGlobal("e(method)");
		String predictors 	= Macro.getGlobal("e(predictors)");
		
		if (!estcmd.startsWith("h2oml")) {
			return StH2OError.lastEstimateNotFound();
		}
		
		StH2OPostest postest = new StH2OPostest();
		postest.getPostest(train, valid, false, test, testframe, frame, framelabel);
		frame = postest.getFrame();
		
		//// cross-validation results are plotted on the training frame
		if (postest.getType() != StH2OPostest.PostestType.CV && StH2OPostest.current_type != StH2OPostest.PostestType.CV) {
			if (postest.getType() != StH2OPostest.PostestType.TEST
					&& StH2OPostest.current_type != StH2OPostest.PostestType.TEST) {
				if ((postest.getType() == StH2OPostest.PostestType.VALID
						|| StH2OPostest.current_type == StH2OPostest.PostestType.VALID) && frame == null) {
					return StH2OError.validationNotPerformed("current model");
				}
			}
			else {
				if (frame == null) {
					// For test results with no frame given, the model's own test frame is used.
					frame = current_model.getTestFrame();
				}
				if (frame == null) {
					return StH2OError.testNotPerformed("current model");
				}
				postest.setFrame(frame);
			}
		}
		else {
			postest.setType(StH2OPostest.PostestType.TRAIN);
			postest.setFrame(Macro.getGlobal("e(train_frame)"));
			frame = postest.getFrame();
		}
		
		if (frame != null) {
			if (!StH2OFrameDriver.h2oframes.containsKey(frame)) {
				return StH2OError.frameNotFound(frame);
			}
			
			int rc 					= 0;
			StH2OFrame h2oframe 	= new StH2OFrame(stcluster);
			h2oframe.setId(frame);
			rc = h2oframe.load(-1L, -1L);
			if (rc > 0) {
				return rc;
			}
			
			Map<String, Object> result = StH2OParser.getVarlist(h2oframe.getColNames(), column, h2oframe.getId(), true,
					false);
			rc = (Integer) result.get("rc");
			if (rc > 0) {
				return rc;
			}
			
			String varname = (String) result.get("varlist");
			// The parsed varlist must name exactly one variable.
			if (varname.split(" ").length >= 2) {
				SFIToolkit.errorln("only one variable allowed");
				return 198;
			}
			
			rc = StH2OModelUtil.validGraphFrame(h2oframe, predictors.split(" "), varname.split(" "));
			if (rc > 0) {
				return rc;
			}
			
			//// default number of quantiles is 11, limited by the number of observations
			if (nquantiles < 0) {
				// The default of 11 quantiles gives the 0th, 10th, ..., 100th percentiles. Smaller
				// frames use one quantile per observation.
				if (h2oframe.getNrows() < 11L) {
					nquantiles = (int) h2oframe.getNrows();
				}
				else {
					nquantiles = 11;
				}
			}
			else if (nquantiles > h2oframe.getNrows()) {
				SFIToolkit.errorln("option {bf:nquantiles()} must not exceed the number of observations in H2O frame {bf:"
						+ h2oframe.getId() + "}");
				return 198;
			}
			
			if (estmethod.equals("randomforest")) {
				StH2ORandomForestModel drf = (StH2ORandomForestModel) current_model;
				return doPlot_ice(stcluster, drf, h2oframe, varname, target, maxlevels, nquantiles, nbins, postest);
			}
			if (estmethod.equals("gbm")) {
				StH2OGBMModel gbm = (StH2OGBMModel) current_model;
				return doPlot_ice(stcluster, gbm, h2oframe, varname, target, maxlevels, nquantiles, nbins, postest);
			}
			return StH2OError.postestimationNotValid("h2omlgraph ice");
		}
		return StH2OError.noCurrentFrameSetForH2OML();
	}
	
	/**
	 * Adds two variables to stframe: a vertical offset for each value and a 0-255 color from the
	 * feature values. It returns the sum of the absolute values of column. On a lookup failure it
	 * returns -1.0, or the SHAP error code.
	 */
	private static double shap_get_yvalue(StH2OCluster stcluster, StH2OFrame h2oframe, StH2OFrame h2ocontrib,
			String column, Frame stframe) {
		
		int nbin 			= 100;
		int contribindex 	= StH2OFrameUtil.getColumnIndex(h2ocontrib.getColNames(), column);
		
		if (contribindex < 0) {
			StH2OError.varNotFoundinFrame(h2ocontrib.getId(), column);
			return -1.0;
		}
		
		double max 		= h2ocontrib.getMaxs()[contribindex];
		double min 		= h2ocontrib.getMins()[contribindex];
		double interval = (max - min) / nbin;
		
		//// vertical offsets: position of each contribution within its bin, scaled to [-1, 1]
		stframe.addVarDouble(column + "__y");
		int vary = stframe.getVarIndex(column + "__y");
		stframe.setVarLabel(vary, "original values of " + column);
		
		int var 		= stframe.getVarIndex(column);
		int loc 		= 0;
		double val 		= 0.0;
		long nobs 		= stframe.getObsTotal();
		double avg 		= 0.0;
		
		for (int i = 0; i < nobs; i++) {
			val = stframe.getNum(var, i + 1);
			loc = (int) ((val - min) / interval);
			// A value equal to the maximum would land in bin 100, so it is moved into the last
			// bin.
			loc = loc == nbin ? loc - 1 : loc;
			// Gives the offset from the bin center in half-bin units, in [-1, 1). With min 0, max
			// 10 and width 0.1, the value 0.23 falls in bin 2, and the offset is (0.23 - 0.25) /
			// 0.05 = -0.4.
			stframe.storeNum(vary, i + 1, (val - min - (loc + 0.5) * interval) / (0.5 * interval));
			// A plain sum, not divided by the observation count.
			avg += Math.abs(val);
		}
		
		int colindex 	= StH2OFrameUtil.getColumnIndex(h2oframe.getColNames(), column);
		String coltype 	= h2oframe.getColTypes()[colindex];
		
		//// colors: feature values scaled to 0-255
		stframe.addVarDouble(column + "__c");
		int varc = stframe.getVarIndex(column + "__c");
		stframe.setVarLabel(varc, "colors of " + column);
		
		ArrayList<Object> datafr 	= (ArrayList) h2oframe.getData().get(colindex);
		String data 				= null;
		
		if (coltype.equals("enum")) {
			Map<String, Integer> levelmap = h2oframe.levels(column);
			if (levelmap == null) {
				return StH2OError.failedToPlotShapSummary();
			}
			int nlevels = levelmap.size();
			for (int i = 0; i < nobs; i++) {
				data = datafr.get(i).toString();
				// Empty cells get no color and stay missing.
				if (!data.equals("")) {
					// Level code 0 maps to 255 and the last level maps to 0. With 3 levels, code 1
					// gives round(127.5) = 128.
					stframe.storeNum(varc, i + 1,
							Math.round(255.0 * (1.0 - levelmap.get(data).intValue() * 1.0 / (nlevels - 1))));
				}
			}
		}
		else {
			double maxv = h2oframe.getMaxs()[colindex];
			double minv = h2oframe.getMins()[colindex];
			for (int i = 0; i < nobs; i++) {
				data = datafr.get(i).toString();
				if (!data.equals("") && !Missing.isMissing(Double.parseDouble(data))) {
					stframe.storeNum(varc, i + 1,
							Math.round(255.0 * (1.0 - (Double.parseDouble(data) - minv) / (maxv - minv))));
				}
			}
		}
		return avg;
	}
}
