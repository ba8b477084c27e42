package com.fendanex.h2o.model;

import com.fendanex.h2o.StH2OError;
import com.fendanex.h2o.StH2OParser;
import com.fendanex.h2o.StH2OUtil;
import com.fendanex.h2o.frame.StH2OFrame;
import com.fendanex.h2o.frame.StH2OFrameDriver;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Frame;
import com.fendanex.sfi.FrameException;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.SFIToolkit;
import java.util.Map;
import java.util.Vector;

public class StH2OModelDriver {
	
	/**
	 * Shared by all calls, and null until a model is set. doPlotPDP and the ROC/precision-recall
	 * check dereference it directly.
	 */
	public static StH2OModel current_model = null;
	
	private static int doPlot_pdp(StH2OCluster stcluster, StH2OModel stmodel,
			StH2OFrame h2oframe, String[] columns, boolean bpair, long obs,
			boolean bmissing, String targets, int nbins,
			StH2OPostest postest) 
	{
		int rc = 0;
		int npdp = 0;
		int ntarget = 0;
		int targetindex = 0;
		String targetarr[] = null;
		String response = stmodel.getParms().getResponseCol();
		String framelist = "";
		String xvarlist = "";
		String yvarlist = "";
		String factorlist = "";
		
		// target() is required for multinomial models and rejected for every other category.
		if (stmodel.getModelCategory().equals(StH2OModelGlobal.ModelCategory.MULTINOMIAL)) {
			if (targets == null) {
				SFIToolkit.errorln("option {bf:target()} must be specified for multiclass classification model");
				return 198;
			}
		}
		else {
			if (targets != null) {
				return StH2OError.optionOnlyAvailable("{bf:target()}", "multiclass classification");
			}
		}
		if (targets != null) {
			targetarr = StH2OUtil.parseQuotedStr(targets);
			ntarget = targetarr.length;
		}
		StH2OTwoDimTable[] pddata = pdp_get_data(stcluster, stmodel, h2oframe, response,
				columns, obs, targetarr, nbins, bpair, bmissing);
		
		if (pddata != null) {
			npdp = pddata.length;
			long nobs = 0;
			long lastobs = 0;
			String label = null;
			String label1 = null;
			String label2 = null;
			int labelcount = 0;
			int labelcount1 = 0;
			int labelcount2 = 0;
						
			try {
				String frname = null;
				String tmpcolumn = null;
				String tmpcolumn1 = null;
				String tmpcolumn2 = null;
				if (targets != null) {
					for (int i = 0; i < columns.length; i++) {
						frname = SFIToolkit.getTempName() + "_pdp";
						com.fendanex.sfi.Frame df = com.fendanex.sfi.Frame.create(frname);
						nobs = 0;
						lastobs = 0;
						label = "";
						for (int nt = 0; nt < ntarget; nt++) {
							// Tables arrive grouped by column, with one table per target inside
							// each group. With 3 targets, column i=1 and target nt=2 read
							// pddata[5].
							StH2OTwoDimTable t = pddata[ntarget*i+nt];
							Object[][] cellv = t.getCellValues();
							String[] coltypes = t.getColTypes();
							String[] colnames = t.getColHeaders();
							nobs += cellv.length;
							// The frame grows by each target's row count before those rows are
							// stored, because storeStr/storeNum index by observation.
							df.setObsTotal(nobs);
							// Variables are created only once per column frame, on the first
							// target. The fixed indexes used below (1 target, 2 x, 3 mean, 4 sd, 5
							// lower, 6 upper) depend on this exact addVar order.
							if (nt == 0) {
								tmpcolumn = SFIToolkit.getTempName();
								df.addVarStr("target", 1);
								if (coltypes[0].equals("string")) {
									df.addVarStr(tmpcolumn, 1);
								}
								else {
									df.addVarDouble(colnames[0]);
								}
								df.addVarDouble("mean_response");
								df.setVarLabel(3, "Partial dependence");
								df.addVarDouble("stddev_response");
								df.setVarLabel(4, "Standard deviation of partial dependence");
								df.addVarDouble("lower_response");
								df.setVarLabel(5, "Lower bound of partial dependence");
								df.addVarDouble("upper_response");
								df.setVarLabel(6, "Upper bound of partial dependence");
							}
							for (int j = 0; j < cellv.length; j++) {
								// Each target's rows go below the rows of the targets before it.
								// With 20 rows per target, target 0 fills observations 1-20 and
								// target 1 fills 21-40. lastobs holds the offset and nobs the
								// running total.
								long obsidx = j + 1 + lastobs;
								double meanval = (double)cellv[j][1];
								double stdval = (double)cellv[j][2];
								df.storeStr(1, obsidx, targetarr[nt]);
								if (coltypes[0].equals("string")) {
									df.storeStr(2, obsidx, cellv[j][0].toString());
									if (label.equals("")) {
										labelcount = 0;
										// The label string has the form 0 "a" 1 "b" ... and is
										// handed to pdp_encode_string_column. The code is bumped
										// only when the value differs from the previous row, so
										// equal values must sit next to each other in the table.
										label = label + labelcount + " \"" + cellv[j][0].toString() + "\" ";
									}
									else {
										if (!cellv[j][0].toString().equals(cellv[j-1][0].toString())) {
											labelcount += 1;
											label = label + labelcount + " \"" + cellv[j][0].toString() + "\" ";
										}
									}
								}
								else {
									df.storeNum(2, obsidx, (double)cellv[j][0]);
								}			
								df.storeNum(3, obsidx, meanval);
								df.storeNum(4, obsidx, stdval);
								// Bounds are mean plus or minus one standard deviation. For
								// example, mean 0.4 and sd 0.1 give 0.3 and 0.5.
								df.storeNum(5, obsidx, meanval - stdval);
								df.storeNum(6, obsidx, meanval + stdval);
							}
							if (nbins > 0) {
								rc = pdp_add_histogram(stcluster, df, h2oframe, colnames[0], cellv.length, nbins);
								if (rc > 0) {
									df.drop();
									return StH2OError.failedToPlotPDP();					
								}
							}
							if (coltypes[0].equals("string")) {
								// Encoding runs once per column frame, after every target's rows
								// have been stored.
								if (nt == ntarget - 1) {
									rc = pdp_encode_string_column(frname, colnames[0], tmpcolumn, label, "mean_response");
									if (rc > 0) {
										df.drop();
										return StH2OError.failedToPlotPDP();					
									}
								}
							}
							// targetindex steps through the targets in step with nt. The column's
							// frame, x name and factor flag are appended only after its last
							// target, so each frame is listed once.
							if (targetindex == ntarget - 1) {
								xvarlist = xvarlist + " " + colnames[0];
								framelist = framelist + " " + frname;
								if (coltypes[0].equals("string")) {
									// factorlist holds one flag per frame, in framelist order: 1
									// for a string x column encoded with labels, 0 for numeric.
									factorlist = factorlist + " 1";
								}
								else {
									factorlist = factorlist + " 0";
								}
								targetindex = 0;
							}
							else {
								targetindex += 1;
							}	
							lastobs = nobs;
						}
					}
				}
				else {
					for (int i = 0; i < npdp; i++) {
						frname = SFIToolkit.getTempName() + "_pdp";
						com.fendanex.sfi.Frame df = com.fendanex.sfi.Frame.create(frname);
						StH2OTwoDimTable t = pddata[i];	
						Object[][] cellv = t.getCellValues();
						String[] coltypes = t.getColTypes();
						String[] colnames = t.getColHeaders();
						nobs = cellv.length;
						df.setObsTotal(nobs);
						// In pair tables the cells are [x1, x2, mean, sd]. No lower or upper
						// bounds are stored, and no histogram is added.
						if (bpair) {
							tmpcolumn1 = SFIToolkit.getTempName();
							tmpcolumn2 = SFIToolkit.getTempName();
							if (coltypes[0].equals("string")) {						
								df.addVarStr(tmpcolumn1, 1);
							}
							else {
								df.addVarDouble(colnames[0]);
							}
							if (coltypes[1].equals("string")) {						
								df.addVarStr(tmpcolumn2, 1);
							}
							else {
								df.addVarDouble(colnames[1]);
							}
							df.addVarDouble("mean_response");
							df.setVarLabel(3, "Partial dependence");
							df.addVarDouble("stddev_response");
							df.setVarLabel(4, "Standard deviation of partial dependence");
							label1 = "";
							label2 = "";
							for (int j = 0; j < cellv.length; j++) {
								long obsidx = j + 1;
								if (coltypes[0].equals("string")) {
									df.storeStr(1, obsidx, cellv[j][0].toString());
									if (label1.equals("")) {
										labelcount1 = 0;
										label1 = label1 + labelcount1 + " \"" + cellv[j][0].toString() + "\" ";
									} else {
										if (!cellv[j][0].toString().equals(cellv[j-1][0].toString())) {
											labelcount1 += 1;
											label1 = label1 + labelcount1 + " \"" + cellv[j][0].toString() + "\" ";
										}
									}
								}
								else {
									df.storeNum(1, obsidx, (double)cellv[j][0]);
								}
								if (coltypes[1].equals("string")) {
									df.storeStr(2, obsidx, cellv[j][1].toString());
									if (label2.equals("")) {
										labelcount2 = 0;
										label2 = label2 + labelcount2 + " \"" + cellv[j][1].toString() + "\" ";

									} else {
										if (!cellv[j][1].toString().equals(cellv[j-1][1].toString())) {
											labelcount2 += 1;
											label2 = label2 + labelcount2 + " \"" + cellv[j][1].toString() + "\" ";
										}
									}
								}
								else {
									df.storeNum(2, obsidx, (double)cellv[j][1]);
								}
								df.storeNum(3, obsidx, (double)cellv[j][2]);
								df.storeNum(4, obsidx, (double)cellv[j][3]);
							}
							if (coltypes[0].equals("string")) {
								rc = pdp_encode_string_column(frname, colnames[0], tmpcolumn1, label1, null);
								if (rc > 0) {
									df.drop();
									return StH2OError.failedToPlotPDP();					
								}
							}
							if (coltypes[1].equals("string")) {
								rc = pdp_encode_string_column(frname, colnames[1], tmpcolumn2, label2, "mean_response");
								if (rc > 0) {
									df.drop();
									return StH2OError.failedToPlotPDP();					
								}
							}
							// In pair mode the second column goes on the x axis and the first on
							// the y axis. factorlist is left empty here.
							xvarlist = xvarlist + " " + colnames[1];
							yvarlist = yvarlist + " " + colnames[0];
						}
						else {
							tmpcolumn = SFIToolkit.getTempName();
							if (coltypes[0].equals("string")) {						
								df.addVarStr(tmpcolumn, 1);
							}
							else {
								df.addVarDouble(colnames[0]);
							}
							df.addVarDouble("mean_response");
							df.setVarLabel(2, "Partial dependence");
							df.addVarDouble("stddev_response");
							df.setVarLabel(3, "Standard deviation of partial dependence");
							df.addVarDouble("lower_response");
							df.setVarLabel(4, "Lower bound of partial dependence");
							df.addVarDouble("upper_response");
							df.setVarLabel(5, "Upper bound of partial dependence");
							label = "";
							for (int j = 0; j < cellv.length; j++) {
								long obsidx = j + 1;
								double meanval = (double)cellv[j][1];
								double stdval = (double)cellv[j][2];
								if (coltypes[0].equals("string")) {
									df.storeStr(1, obsidx, cellv[j][0].toString());
									if (label.equals("")) {
										labelcount = 0;
										label = label + labelcount + " \"" + cellv[j][0].toString() + "\" ";
									} else {
										if (!cellv[j][0].toString().equals(cellv[j-1][0].toString())) {
											labelcount += 1;
											label = label + labelcount + " \"" + cellv[j][0].toString() + "\" ";
										}
									}
								}
								else {
									df.storeNum(1, obsidx, (double)cellv[j][0]);
								}						
								df.storeNum(2, obsidx, meanval);
								df.storeNum(3, obsidx, stdval);	
								df.storeNum(4, obsidx, meanval - stdval);
								df.storeNum(5, obsidx, meanval + stdval);
							}
							if (nbins > 0) {
								rc = pdp_add_histogram(stcluster, df, h2oframe, colnames[0], cellv.length, nbins);
								if (rc > 0) {
									df.drop();
									return StH2OError.failedToPlotPDP();					
								}
							}
							if (coltypes[0].equals("string")) {
								factorlist = factorlist + " 1";
								rc = pdp_encode_string_column(frname, colnames[0], tmpcolumn, label, "mean_response");
								if (rc > 0) {
									df.drop();
									return StH2OError.failedToPlotPDP();					
								}
							}
							else {
								factorlist = factorlist + " 0";
							}
							xvarlist = xvarlist + " " + colnames[0];
						}
						framelist = framelist + " " + frname;
					}
				}
				
				// These locals hand the results to the calling Stata command. Each list is built
				// with a leading space per entry, and trim removes the first.
				com.fendanex.sfi.Macro.setLocal("_pdp_frame", framelist.trim());
				com.fendanex.sfi.Macro.setLocal("_pdp_xvarlist", xvarlist.trim());
				com.fendanex.sfi.Macro.setLocal("_pdp_yvarlist", yvarlist.trim());
				com.fendanex.sfi.Macro.setLocal("_pdp_factorlist", factorlist.trim());
				com.fendanex.sfi.Macro.setLocal("_pdp_postest_frame", postest.getFrame());
				if (postest.getFramelabel() != null) {
					com.fendanex.sfi.Macro.setLocal("_pdp_postest_label", postest.getFramelabel());
				}
				com.fendanex.sfi.Macro.setLocal("_pdp_postest_type", "" + postest.getType().value);
				
			} catch (FrameException e) {
				SFIToolkit.errorln(e.toString());
				return 198;
			}
		}
		else {
			return 198;
		}
	
		return 0;
	}
	
	/**
	 * Returns the number of PDP tables the request will produce, or a negative return code on
	 * error, so counts and errors can be told apart. With 4 predictors and pair, it gives 4*3/2 =
	 * 6.
	 */
	public static int getPDPCount(StH2OCluster stcluster, String columns, boolean bpair) {
		String estcmd = com.fendanex.sfi.Macro.getGlobal("e(cmd)");
		String predictors = com.fendanex.sfi.Macro.getGlobal("e(predictors)");
		if (!estcmd.startsWith("h2oml")) {
			return StH2OError.lastEstimateNotFound();
		}
		Map<String, Object> result = StH2OParser.getVarlist(predictors.split(" "), columns, null, true, true);
		int rc = (int) result.get("rc");
		if (rc != 0) {
			return -rc;
		}
		int n = ((String) result.get("varlist")).split(" ").length;		
		if (!bpair) {
			return n;
		}
		else {
			// A pair needs two different predictors, so one predictor is an error rather than 0
			// pairs.
			if (n < 2) {
				SFIToolkit.errorln("at least two different predictors are required with option {bf:pair}");
				return -198;
			}
			return n * (n - 1) / 2;
		}
	}
	
	public static int doPlotPDP(StH2OCluster stcluster, boolean train, boolean valid,
			boolean test, String testframe, String frame, String framelabel,
			String columns, boolean bpair, long obs, boolean bmissing,
			String targets, int nbins)
	{
		String estcmd = com.fendanex.sfi.Macro.getGlobal("e(cmd)");
		String estmethod = com.fendanex.sfi.Macro.getGlobal("e(method)");
		String predictors = com.fendanex.sfi.Macro.getGlobal("e(predictors)");
		if (!estcmd.startsWith("h2oml")) {
			return StH2OError.lastEstimateNotFound();
		}
		StH2OPostest postest = new StH2OPostest();
		postest.getPostest(train, valid, false, test, testframe, frame, framelabel);
		frame = postest.getFrame();
		
		// A cross-validation request has no frame of its own, so it is redirected to the training
		// frame recorded in e(train_frame). The type stored for the current request is checked as
		// well as this call's type.
		if (postest.getType() == StH2OPostest.PostestType.CV || StH2OPostest.current_type == StH2OPostest.PostestType.CV) {
			postest.setType(StH2OPostest.PostestType.TRAIN);
			postest.setFrame(com.fendanex.sfi.Macro.getGlobal("e(train_frame)"));
			frame = postest.getFrame();
		}
		else if (postest.getType() == StH2OPostest.PostestType.TEST || StH2OPostest.current_type == StH2OPostest.PostestType.TEST) {
			if (frame == null) {
				// With no frame given, the test frame kept on the current model is used.
				frame = current_model.getTestFrame();
			}
			if (frame == null) {
				return StH2OError.testNotPerformed("current model");
			}
			postest.setFrame(frame);
		}
		else if (postest.getType() == StH2OPostest.PostestType.VALID || StH2OPostest.current_type == StH2OPostest.PostestType.VALID) {
			if (frame == null) {
				return StH2OError.validationNotPerformed("current model");
			}
		}
		if (frame != null) {
			// The frame must be registered in StH2OFrameDriver.h2oframes before it is loaded from
			// the cluster.
			if (StH2OFrameDriver.h2oframes.containsKey(frame)) {
				int rc = 0;
				StH2OFrame h2oframe = new StH2OFrame(stcluster);
				h2oframe.setId(frame);
				rc = h2oframe.load(-1, -1);
				if (rc > 0) {
					return rc;
				}
				// obs may not exceed the number of rows in the loaded frame.
				if (obs > h2oframe.getNrows()) {
					SFIToolkit.errorln("option {bf:obs()} must be less than or equal to number of observations in the H2O frame {bf:" + h2oframe.getId() + "}");
					return 198;
				}
				Map<String, Object> result = StH2OParser.getVarlist(h2oframe.getColNames(), columns, h2oframe.getId(), true, false);
				rc = (int) result.get("rc");
				if (rc > 0) {
					return rc;
				}
				else {
					String varlist = (String) result.get("varlist");				
					rc = StH2OModelUtil.validGraphFrame(h2oframe, predictors.split(" "), varlist.split(" "));
					if (rc > 0) {
						return rc;
					}
					else {
						// Only random forest and GBM estimates support PDP. The cast relies on
						// e(method) matching the class of current_model.
						if (estmethod.equals("randomforest")) {
							StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;
							// obs is shifted down by one on the way to doPlot_pdp, so obs(n)
							// arrives as n-1. With the check above, n = nrows arrives as nrows-1.
							return doPlot_pdp(stcluster, drf, h2oframe, varlist.split(" "), bpair, obs-1, bmissing, targets, nbins, postest);
						}
						else if (estmethod.equals("gbm")) {
							StH2OGBMModel gbm = (StH2OGBMModel)current_model;
							return doPlot_pdp(stcluster, gbm, h2oframe, varlist.split(" "), bpair, obs-1, bmissing, targets, nbins, postest);
						}
						else {
							return StH2OError.postestimationNotValid("h2omlgraph pdp");
						}
					}
				}
			}
			else {
				return StH2OError.frameNotFound(frame);
			}
		}
		else {
			return StH2OError.noCurrentFrameSetForH2OML();
		}
	}
	
	/**
	 * Checks that each model is a binary classifier with metrics for the requested sample, then
	 * appends it to used. usednames gets the matching name in parallel, with "" for the current
	 * model. The check stops at the first failure and returns its code, so used may already hold
	 * earlier models.
	 */
	private static int doPlot_check_roc_precisionrecall_models(StH2OCluster stcluster, String plot, 
			StH2OPostest.PostestType postesttype, String frame, String modelnames, Vector<StH2OModel> used, Vector<String> usednames) {
		int rc = 0;
		if (modelnames == null) {
			StH2OModelGlobal.ModelCategory modelCategory = current_model.getModelCategory();
			if (modelCategory.equals(StH2OModelGlobal.ModelCategory.BINOMIAL)) {
				if (postesttype == StH2OPostest.PostestType.VALID) {
					if (current_model.getValidMetric() == null) { 
						return StH2OError.validationNotPerformed("current model");
					}
				}
				else if (postesttype == StH2OPostest.PostestType.CV) {
					if (current_model.getCvMetric() == null) { 
						return StH2OError.cvNotPerformed("current model");
					}
				}
				else if (postesttype == StH2OPostest.PostestType.TEST) {
					if (current_model.getTestMetric() == null) { 
						return StH2OError.testNotPerformed("current model");
					}
				}
				else if (postesttype == StH2OPostest.PostestType.NOTEST) {
					if (current_model.getNoTestMetric() == null) { 
						return StH2OError.evaluationNotPerformed(frame, "current model");
					}
				}
				else if (postesttype == StH2OPostest.PostestType.GENERIC || 
						postesttype == StH2OPostest.PostestType.TESTFRAME) 
				{
					// For a generic or test frame, the model is first evaluated on that frame.
					// Only then is its evaluation metric checked.
					if (current_model instanceof StH2ORandomForestModel) {
						StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;
						rc = drf.evaluate(stcluster, frame);
						if (rc > 0) {
							return rc;
						}
					}
					else if (current_model instanceof StH2OGBMModel) {
						StH2OGBMModel gbm = (StH2OGBMModel)current_model;
						rc = gbm.evaluate(stcluster, frame);
						if (rc > 0) {
							return rc;
						}
					}
					else {
						return StH2OError.postestimationNotValid("h2omlgraph " + plot);
					}
					if (current_model.getEvaluateMetric() == null) { 
						return StH2OError.evaluationNotPerformed(frame, "current model");
					}
				}
				used.add(current_model);
				usednames.add("");	
			}
			else {
				return StH2OError.graphOnlyAvailable(plot, "binary classification");
			}
		}
		else {
			// Repeated model names are reduced to one entry each, so a model is not checked or
			// added twice.
			String[] estnames = StH2OUtil.getUnique(modelnames);
			String trainframe = null;
			for (int i = 0; i < estnames.length; i++) {
				if (StH2OEstimatesDriver.models.containsKey(estnames[i])){
					StH2OModel model = StH2OEstimatesDriver.models.get(estnames[i]);
					StH2OModelGlobal.ModelCategory modelCategory = model.getModelCategory();
					if (modelCategory.equals(StH2OModelGlobal.ModelCategory.BINOMIAL)) {
						// The first named model fixes the training frame, and every later model
						// must match it.
						if (trainframe == null) {
							trainframe = model.getParms().getTrainingFrame();
						}
						else {
							if (!model.getParms().getTrainingFrame().equals(trainframe)) {
								SFIToolkit.errorln("different training frames are used among the specified models");
								return 198;
							}
						}
						if (postesttype == StH2OPostest.PostestType.VALID) {
							if (model.getValidMetric() == null) { 
								return StH2OError.validationNotPerformed("model {bf:" + estnames[i] + "}");
							}
						}
						else if (postesttype == StH2OPostest.PostestType.CV) {
							if (model.getCvMetric() == null) { 
								return StH2OError.cvNotPerformed("model {bf:" + estnames[i] + "}");
							}
						}
						else if (postesttype == StH2OPostest.PostestType.TEST) {
							if (model.getTestMetric() == null) { 
								return StH2OError.testNotPerformed("model {bf:" + estnames[i] + "}");
							}
						}
						else if (postesttype == StH2OPostest.PostestType.NOTEST) {
							if (model.getNoTestMetric() == null) { 
								return StH2OError.evaluationNotPerformed(frame, "model {bf:" + estnames[i] + "}");
							}
						}
						else if (postesttype == StH2OPostest.PostestType.GENERIC || 
								postesttype == StH2OPostest.PostestType.TESTFRAME)
						{
							if (model instanceof StH2ORandomForestModel) {
								StH2ORandomForestModel drf = (StH2ORandomForestModel)model;
								rc = drf.evaluate(stcluster, frame);
								if (rc > 0) {
									return rc;
								}
							}
							else if (model instanceof StH2OGBMModel) {
								StH2OGBMModel gbm = (StH2OGBMModel)model;
								rc = gbm.evaluate(stcluster, frame);
								if (rc > 0) {
									return rc;
								}
							}
							else {
								return StH2OError.postestimationNotValid("h2omlgraph " + plot);
							}
							if (model.getEvaluateMetric() == null) { 
								return StH2OError.evaluationNotPerformed(frame, "model {bf:" + estnames[i] + "}");
							}
						}
						used.add(model);
						usednames.add(estnames[i]);
					}
					else {
						SFIToolkit.errorln("{bf:" + estnames[i] + "} is not a binary classification model");
						return 198;
					}
				}
				else {
					SFIToolkit.errorln("model {bf:" + estnames[i] + "} not found");
					return 198;
				}
			}
		}
		return 0;
	}
	
}
