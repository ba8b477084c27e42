/*
 * Keeps a named store of H2O model estimation results in a static map and builds goodness-of-fit
 * tables from those results for the host statistics session. doEstimateStore files either a
 * pending loaded model or StH2OModelDriver.current_model under a name, doEstimateRestore makes a
 * stored one current again, and doEstimateDir and doEstimateDrop list and remove entries. doGof
 * chooses the models (named ones or the current one), can evaluate them on a new frame, checks
 * that they share frames, and then calls storeEstimatesTable. storeEstimatesTable requires a
 * single model category and passes the work to the binomial, multinomial or regression builder.
 * Each builder fills a temporary matrix with one column per model and one block of metric rows per
 * sample type, sets globals for later post-estimation steps and returns the matrix as a return
 * result.
 */
package com.fendanex.h2o.model;

import com.fendanex.h2o.StH2OError;
import com.fendanex.h2o.StH2OUtil;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.Matrix;
import com.fendanex.sfi.Missing;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.Scalar;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Static-only holder: the private constructor below stops instances, so all state lives in the
 * static fields and is shared by every caller in the session.
 */
public class StH2OEstimatesDriver {

	// Fields
	
	public static Map<String, StH2OModel> models = new HashMap<String, StH2OModel>();
	/**
	 * Name of the result last made active by doEstimateRestore; clearCache resets it to null, but
	 * doEstimateClear and doEstimateDrop leave it as it is.
	 */
	private static String currentModel;
	/**
	 * When non-null, doEstimateStore files this model instead of the driver's current model and
	 * then sets it back to null, so each loaded model is stored by one store call only.
	 */
	private static StH2OModel loadedModel;

	// Methods

	private StH2OEstimatesDriver() {
	}

	/**
	 * Empties the dictionary and returns 0 even when it was already empty; unlike clearCache it
	 * leaves currentModel and the driver's current model untouched.
	 */
	public static int doEstimateClear() {
		models.clear();
		return 0;
	}

	/**
	 * Returns 0 at once when nothing is stored, even if the names given are unknown. "_all" or "*"
	 * drops everything; otherwise every name is checked before any is removed, so for "a b" with
	 * only "a" stored the call returns the not-found error for "b" and "a" is kept.
	 */
	public static int doEstimateDrop(String estnames) {
		if (models.size() == 0)
			return 0;
		if (estnames.equals("_all") || estnames.equals("*"))
			models.clear();
		else {
			// Names are split on single spaces; a name listed twice passes the check twice and its
			// second remove is a no-op.
			String[] names = estnames.split(" ");
			for (int i=0; i<names.length; i++) {
				if (!models.containsKey(names[i]))
					return StH2OError.notFound("estimation result", names[i]);
			}
			// Removal runs only after the loop above has found every name, which keeps the drop
			// all-or-nothing.
			for (int i=0; i<names.length; i++) {
				models.remove(names[i]);
			}
		}
		return 0;
	}

	/**
	 * Prints a two-column table of stored names and their command names, then returns the names as
	 * local "names". Rows follow HashMap iteration order, not the order in which results were
	 * stored, so the list order can differ from the order of the store calls.
	 */
	public static int doEstimateDir(StH2OCluster stcluster, boolean fullnames) {
		if (models.size() == 0)
			return 0;

		// Intialize return local
		String names = "";

		// Initialize variable
		String estname = "";
		String cmdname = "";

		// Initialize loop variable
		int count = 0;

		// Format and display models
		StH2OUtil.newline();
		// Header widths 16 and 20 match the widths used for each row below, and their sum of 36 is
		// the length of both rules drawn under the header and after the rows.
		StH2OUtil.text("Name", 16, false, true);
		StH2OUtil.text("Command", 20, false, false);
		StH2OUtil.newline();
		StH2OUtil.lineln(36, 1);

		// Loop for models
		Iterator<Map.Entry<String, StH2OModel>> modelsIt = models.entrySet().iterator();
		while (modelsIt.hasNext()) {
			Map.Entry<String, StH2OModel> entry = modelsIt.next();
			// Names are joined with single spaces and no leading space: stored "a" and "b" give "a
			// b" (or "b a", depending on map order).
			estname = entry.getKey();
			cmdname = entry.getValue().getCmdName();
			// Each cell is formatted to the same width as its header, so the two columns line up
			// with the header.
			StH2OUtil.text(StH2OUtil.getFormatNameByWidth(estname, 16, true), true);
			StH2OUtil.text(StH2OUtil.getFormatNameByWidth(cmdname, 20, false), true);
			StH2OUtil.newline();

			// Join strings
			if (count==0)
				names = names + estname;
			else
				names = names + " " + estname;
			count++;
		} // end while loop
		StH2OUtil.lineln(36, 1);
		// count equals the number of entries visited, which is the map size at this point.
		StH2OUtil.textln("Total: " + count);

		// Return result
		SFIToolkit.executeCommand("return clear", false);
		// The preceding "return clear" drops any earlier return results, so after this call names
		// is the only return value set here; the names are wrapped in double quotes.
		SFIToolkit.executeCommand("return local names \"" + names + "\"", false);
		return 0;
	}

	/**
	 * Files a result under estname. A pending loadedModel takes priority; otherwise the last
	 * estimation must have been an h2oml command and the driver must still hold its model. An
	 * existing entry with the same name is replaced. With nocopy the estimation results are
	 * cleared afterwards, leaving the stored copy as the only one.
	 */
	public static int doEstimateStore(String estname, boolean nocopy) {
		if (loadedModel != null) {
			// The empty-map branch and the remove-then-put branch end in the same state as a
			// single put: one entry under estname pointing at the model.
			if (models.size() == 0) {
				models.put(estname, loadedModel);
			}
			else {
				if (models.containsKey(estname))
					models.remove(estname);
				models.put(estname, loadedModel);
			}
			// Consuming the loaded model makes the next store fall back to the last estimation.
			loadedModel = null;
		}
		else {
			// Get last estimate type
			String estcmd = Macro.getGlobal("e(cmd)");
			// A missing e(cmd) means no estimation result is posted, which is reported with the
			// same error as a non-h2oml command or an absent in-memory model.
			if (estcmd == null)
				return StH2OError.lastEstimateNotFound();

			// check if last estimate is h2oml
			if (!estcmd.startsWith("h2oml"))
				return StH2OError.lastEstimateNotFound();

			// check if we got the h2oml model in memory 
			if (StH2OModelDriver.current_model == null)
				return StH2OError.lastEstimateNotFound();

			// assign command line
			StH2OModelDriver.current_model.setCmdLine(Macro.getGlobal("e(cmdline)"));

			// Push the estimate onto the dictionary
			if (models.size() == 0) {
				// The map holds a reference to the driver's current model, not a copy, so later
				// changes to that object are visible through this entry.
				models.put(estname, StH2OModelDriver.current_model);
			}
			else {
				if (models.containsKey(estname))
					models.remove(estname);
				models.put(estname, StH2OModelDriver.current_model);
			}
		}

		// If nocopy option is specified, clear the ereturn results
		if (nocopy)
			SFIToolkit.executeCommand("ereturn clear", false);

		// Return result
		return 0;
	}

	/**
	 * Makes a stored result current: the driver's current_model is pointed at the stored object
	 * and the model is asked to publish its results under estname. The empty-map check and the
	 * missing-key check return the same not-found error.
	 */
	public static int doEstimateRestore(String estname) {
		if (models.size() == 0)
			return StH2OError.notFound("estimation result", estname);
		if (!models.containsKey(estname))
			return StH2OError.notFound("estimation result", estname);
		// currentModel must be set before the lookup on the next line, which reads the model
		// through it.
		currentModel = estname;
		StH2OModelDriver.current_model = models.get(currentModel);
		StH2OModelDriver.current_model.storeEstimateResults(estname);
		// The message uses the display markup {txt} and {bf:...}, so estname is shown in bold.
		StH2OUtil.textln("{txt}(results {bf:" + estname + "} are active now)");
		return 0;
	}

	/**
	 * Reverse lookup from a model id to the name it is stored under. It scans all entries and
	 * returns the first whose model id equals modelid; if one model is stored under two names,
	 * which name is returned depends on HashMap order. It returns null when no entry matches or
	 * the map is empty.
	 */
	public static String getStoredModel(String modelid) {
		Iterator<Map.Entry<String, StH2OModel>> modelsIt = models.entrySet().iterator();
		while (modelsIt.hasNext()) {
			Map.Entry<String, StH2OModel> entry = modelsIt.next();

			// check modelid
			if ( entry.getValue().getModelId().equals(modelid) ) {
				return entry.getKey();
			}
		} // end while loop

		return null; // return missing by default
	}

	// Store binomial estimates table
	private static int storeBinomialEstimatesTable(StH2OModel[] models, String modelnames,
			boolean select, boolean isdefault, boolean train, boolean valid, boolean cv, 
			boolean test, boolean notest, boolean generic, String testframe, String frame, String framelabel) {

		// Initialize variables
		int nbintrain = 0;
		// Each counter records how many of the given models have that sample; the option flags
		// below then zero all counters except the requested one.
		int nbinvalid = 0;
		int nbincv = 0;
		int nbintest = 0;
		int nbinnotest = 0;
		int nbingeneric = 0;
		boolean hastrain = false;
		boolean hasvalid = false;
		boolean hascv = false;
		boolean hastest = false;
		boolean hasnotest = false;
		boolean hasgeneric = false;
		int nrows = 0;
		int ncols = 0;
		int num_metrics = 0;
		int rtable_rowi = 0;
		String rownames = null;
		// Column names come from modelnames, and the fill loop indexes models[i] by position in
		// this array, so modelnames must list exactly one space-separated name per model, in the
		// same order as models.
		String[] estnames = modelnames.split(" ");
		String sampletypes = "";
		String[] framenames = null;
		String tmpframe = "";

		// Loop for models
		for (int i=0; i<models.length; i++) {
			StH2OModel m = models[i];
			// Every model counts toward the training sample, so without flags the table always has
			// a training block when at least one model is given.
			nbintrain++;
			if (m.hasCV())
				nbincv++;
			if (m.hasValid())
				nbinvalid++;
			// Test, notest and evaluated-frame metrics are ignored in default mode, so isdefault
			// tables show only train, valid and cv blocks.
			if (m.getTestMetric() != null && !isdefault)
				nbintest++;
			if (m.getNoTestMetric() != null && !isdefault)
				nbinnotest++;
			if (m.getEvaluateMetric() != null && !isdefault)
				nbingeneric++;
		} // end for loop
		// One row per name in the metric list plus one; each filled block below writes eight rows
		// (nobs first), and each skipped block advances the row cursor by num_metrics.
		num_metrics = StH2OModelGlobal.Metrics.ESTIMATES_BINARY.split(" ").length+1;

		// Determine nrows
		if (train) {
			// Flags are applied in a fixed order and each one zeroes the others. With both train
			// and valid set, train first zeroes nbinvalid, then valid zeroes nbintrain and finds
			// nbinvalid at 0, so the call fails with the validation error.
			nbinvalid = 0;
			nbincv = 0;
			nbintest = 0;
			nbinnotest = 0;
			nbingeneric = 0;
		}
		if (valid) {
			nbintrain = 0;
			nbincv = 0;
			nbintest = 0;
			nbinnotest = 0;
			nbingeneric = 0;
			// An explicit valid request fails when none of the models has a validation sample,
			// rather than returning an empty table.
			if (nbinvalid == 0)
				return StH2OError.validationNotPerformed("specified models");
		}
		if (cv) {
			nbintrain = 0;
			nbinvalid = 0;
			nbintest = 0;
			nbinnotest = 0;
			nbingeneric = 0;
			if (nbincv == 0)
				return StH2OError.cvNotPerformed("specified models");
		}
		if (test) {
			nbintrain = 0;
			nbinvalid = 0;
			nbincv = 0;
			nbinnotest = 0;
			nbingeneric = 0;
			// Test fails in the same way when no model has a test metric; in default mode that
			// count is always zero here.
			if (nbintest == 0)
				return StH2OError.testNotPerformed("specified models");
		}
		if (notest) {
			nbintrain = 0;
			nbinvalid = 0;
			nbincv = 0;
			nbintest = 0;
			nbingeneric = 0;
			// notest reuses the test-not-performed error when no model has a notest metric.
			if (nbinnotest == 0)
				return StH2OError.testNotPerformed("specified models");
		}
		// generic has no zero check; if no model has an evaluated metric, every counter is zero,
		// nrows stays 0 and the matrix is created with no rows.
		if (generic) {
			nbintrain = 0;
			nbinvalid = 0;
			nbincv = 0;
			nbintest = 0;
			nbinnotest = 0;
		}
		// Each sample with a non-zero count adds one block of num_metrics rows and one word to
		// sampletypes. For example, two models, one with validation and neither with CV, in
		// default mode give train and valid blocks, nrows = 2*num_metrics and sampletypes " train
		// valid".
		if (nbintrain > 0) {
			nrows += num_metrics;
			hastrain = true;
			sampletypes = sampletypes + " train";
		}
		if (nbinvalid > 0) {
			nrows += num_metrics;
			hasvalid = true;
			sampletypes = sampletypes + " valid";
		}
		if (nbincv > 0) {
			nrows += num_metrics;
			hascv = true;
			sampletypes = sampletypes + " cv";
		}
		if (nbintest > 0) {
			nrows += num_metrics;
			hastest = true;
			sampletypes = sampletypes + " test";
		}
		if (nbinnotest > 0) {
			nrows += num_metrics;
			hasnotest = true;
			sampletypes = sampletypes + " notest";
		}
		if (nbingeneric > 0) {
			nrows += num_metrics;
			hasgeneric = true;
			// An evaluated-frame block is labelled "test" when a test frame was given and
			// "generic" otherwise; the row-name prefixes below follow the same choice.
			if (testframe != null)
				sampletypes = sampletypes + " test";
			else
				sampletypes = sampletypes + " generic";
		}
		// ncols is taken from the name list, not from models.length.
		ncols = estnames.length;

		// Create result table
		String rtable = SFIToolkit.getTempName();
		// Every cell starts as missing, so metrics a model does not have remain missing in the
		// table.
		Matrix.createMatrix(rtable, nrows, ncols, Missing.getValue());

		// Initialize rownames
		rownames = "";
		
		// Initialize framename
		framenames = new String[estnames.length];

		// Loop for each model
		for (int i=0; i<estnames.length; i++) {
			StH2OModel m = models[i];
			// The row cursor restarts for each column, and blocks are written in the fixed order
			// train, valid, cv, test, notest, generic, the same order in which the row names are
			// built.
			rtable_rowi = 0;
			tmpframe = "";

			// getTrainMetric
			StH2OBinomialMetric trainmetric = null;
			// The cast assumes a binomial metric object, which holds because storeEstimatesTable
			// sends only binomial models here.
			if (hastrain)
				trainmetric = (StH2OBinomialMetric)m.getTrainMetric();

			// getValidMetric
			StH2OBinomialMetric validmetric = null;
			// A block is taken only when the table has that sample and this model has it too, so
			// one model's missing validation leaves its cells missing.
			if (hasvalid && m.hasValid())
				validmetric = (StH2OBinomialMetric)m.getValidMetric();

			// getCVMetric
			StH2OBinomialMetric cvmetric = null;
			if (hascv && m.hasCV())
				cvmetric = (StH2OBinomialMetric)m.getCvMetric();

			// getTestMetric
			StH2OBinomialMetric testmetric = null;
			if (hastest && m.getTestMetric() != null)
				testmetric = (StH2OBinomialMetric)m.getTestMetric();

			// getNoTestMetric
			StH2OBinomialMetric notestmetric = null;
			if (hasnotest && m.getNoTestMetric() != null)
				notestmetric = (StH2OBinomialMetric)m.getNoTestMetric();

			// getEvaluateMetric
			StH2OBinomialMetric genericmetric = null;
			if (hasgeneric && m.getEvaluateMetric() != null)
				genericmetric = (StH2OBinomialMetric)m.getEvaluateMetric();

			// set value for training metric
			if (trainmetric != null) {
				// The eight rows are nobs, logloss, mean per-class error, AUC, AUC-PR, Gini, MSE
				// and RMSE, in the order used by the row names below.
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getNobs());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getLogloss());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getMean_per_class_error());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getAuc());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getAucpr());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getGini());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getMse());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getRmse());

				// update tmpframe
				tmpframe = tmpframe + m.get_Parms().getTrainingFrame() + ";";
			}
			else if (isdefault && !select && nbintrain > 0) {
				// Only in default, non-select mode does a model without this block reserve its
				// rows and an empty ";" frame slot. In other cases the cursor is not advanced, so
				// the model's next block starts right after its last written one.
				rtable_rowi = rtable_rowi + num_metrics;
				tmpframe = tmpframe + ";";
			}

			// set value for validation metric
			if (validmetric != null) {
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getNobs());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getLogloss());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getMean_per_class_error());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getAuc());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getAucpr());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getGini());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getMse());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getRmse());

				// update tmpframe
				tmpframe = tmpframe + m.get_Parms().getValidationFrame() + ";";
			}
			else if (isdefault && !select && nbinvalid > 0)  {
				// Same reserve-or-skip rule for validation: the cursor moves past the validation
				// rows and an empty frame slot keeps framenames positions aligned.
				rtable_rowi = rtable_rowi + num_metrics;
				tmpframe = tmpframe + ";";
			}

			// set value for cross validation metric
			if (cvmetric != null) {
				// The cross-validation block records an empty frame slot (";") because no separate
				// frame name is taken for it.
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getNobs());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getLogloss());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getMean_per_class_error());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getAuc());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getAucpr());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getGini());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getMse());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getRmse());

				// update tmpframe
				tmpframe = tmpframe + ";";
			}
			else if (isdefault && !select && nbincv > 0) {
				// CV rows are reserved only in default, non-select mode, as for train and valid.
				rtable_rowi = rtable_rowi + num_metrics;
				tmpframe = tmpframe + ";";
			}

			// set value for test metric
			if (testmetric != null) {
				// Test, notest and generic blocks have no reserve branch, since default mode never
				// counts them and other modes keep one block only.
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, testmetric.getNobs());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, testmetric.getLogloss());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, testmetric.getMean_per_class_error());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, testmetric.getAuc());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, testmetric.getAucpr());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, testmetric.getGini());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, testmetric.getMse());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, testmetric.getRmse());

				// update tmpframe
				tmpframe = tmpframe + m.getTestFrame() + ";";
			}

			// set value for no test metric
			if (notestmetric != null) {
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, notestmetric.getNobs());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, notestmetric.getLogloss());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, notestmetric.getMean_per_class_error());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, notestmetric.getAuc());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, notestmetric.getAucpr());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, notestmetric.getGini());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, notestmetric.getMse());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, notestmetric.getRmse());

				// update tmpframe
				tmpframe = tmpframe + m.getNoTestFrame() + ";";
			}

			// set value for generic metric
			if (genericmetric != null) {
				// The evaluated-frame block is filled after doGof has run evaluate on each model,
				// which supplies getEvaluateMetric and getEvaluateFrame.
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, genericmetric.getNobs());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, genericmetric.getLogloss());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, genericmetric.getMean_per_class_error());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, genericmetric.getAuc());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, genericmetric.getAucpr());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, genericmetric.getGini());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, genericmetric.getMse());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, genericmetric.getRmse());

				// update tmpframe
				tmpframe = tmpframe + m.getEvaluateFrame() + ";";
			}

			// assign tmpframe
			framenames[i] = tmpframe;
		} // end for loop

		// define rownames
		if (hastrain) {
			// Row names are built in the same block order and the same eight-row layout as the
			// fill code, with the sample prefix in front of each metric name.
			rownames = rownames + " train_nobs";
			rownames = rownames + " train_logloss";
			rownames = rownames + " train_mpce";
			rownames = rownames + " train_auc";
			rownames = rownames + " train_aucpr";
			rownames = rownames + " train_gini";
			rownames = rownames + " train_mse";
			rownames = rownames + " train_rmse";
		}
		if (hasvalid) {
			rownames = rownames + " valid_nobs";
			rownames = rownames + " valid_logloss";
			rownames = rownames + " valid_mpce";
			rownames = rownames + " valid_auc";
			rownames = rownames + " valid_aucpr";
			rownames = rownames + " valid_gini";
			rownames = rownames + " valid_mse";
			rownames = rownames + " valid_rmse";
		}
		if (hascv) {
			rownames = rownames + " cv_nobs";
			rownames = rownames + " cv_logloss";
			rownames = rownames + " cv_mpce";
			rownames = rownames + " cv_auc";
			rownames = rownames + " cv_aucpr";
			rownames = rownames + " cv_gini";
			rownames = rownames + " cv_mse";
			rownames = rownames + " cv_rmse";
		}
		if (hastest) {
			rownames = rownames + " test_nobs";
			rownames = rownames + " test_logloss";
			rownames = rownames + " test_mpce";
			rownames = rownames + " test_auc";
			rownames = rownames + " test_aucpr";
			rownames = rownames + " test_gini";
			rownames = rownames + " test_mse";
			rownames = rownames + " test_rmse";
		}
		if (hasnotest) {
			rownames = rownames + " notest_nobs";
			rownames = rownames + " notest_logloss";
			rownames = rownames + " notest_mpce";
			rownames = rownames + " notest_auc";
			rownames = rownames + " notest_aucpr";
			rownames = rownames + " notest_gini";
			rownames = rownames + " notest_mse";
			rownames = rownames + " notest_rmse";
		}
		if (hasgeneric) {
			// With a test frame the evaluated block reuses test_ names; otherwise it uses frame_
			// names.
			if (testframe != null) {
				rownames = rownames + " test_nobs";
				rownames = rownames + " test_logloss";
				rownames = rownames + " test_mpce";
				rownames = rownames + " test_auc";
				rownames = rownames + " test_aucpr";
				rownames = rownames + " test_gini";
				rownames = rownames + " test_mse";
				rownames = rownames + " test_rmse";
			}
			else {
				rownames = rownames + " frame_nobs";
				rownames = rownames + " frame_logloss";
				rownames = rownames + " frame_mpce";
				rownames = rownames + " frame_auc";
				rownames = rownames + " frame_aucpr";
				rownames = rownames + " frame_gini";
				rownames = rownames + " frame_mse";
				rownames = rownames + " frame_rmse";
			}
		}
		// Columns are labelled with the model names, or with "Active" when doGof uses the current
		// model.
		Matrix.setMatrixColNames(rtable, estnames);
		// With no blocks the string stays empty, and row names are not set on a matrix that has no
		// rows; trim removes the leading space added by the first append.
		if (!rownames.equals(""))
			Matrix.setMatrixRowNames(rtable, rownames.trim().split(" "));

		// Set globals
		Macro.setGlobal("class_type", "binary", 2, 2);
		// class_type and method_type tell later post-estimation code that these are binary
		// classification results.
		Macro.setGlobal("method_type", "classification", 2, 2);
		// sample_types holds the block labels in table order, for example "train valid".
		Macro.setGlobal("sample_types", sampletypes.trim(), 2, 2);

		// Set globals postest frame
		if (!select) {
			// In non-select mode, an explicit frame takes precedence over testframe, and both take
			// precedence over the post-estimation current frame and its label. A framelabel
			// argument then overrides any label set here. In select mode only the first model's
			// frame list is exported, as explore_frames.
			if (frame != null)
				Macro.setGlobal("postest_frame", frame, 2, 2);
			else if (testframe != null)
				Macro.setGlobal("postest_testframe", testframe, 2, 2);
			else {
				if (StH2OPostest.current_frame != null) {
					Macro.setGlobal("postest_frame", StH2OPostest.current_frame, 2, 2);
					if (StH2OPostest.current_framelabel != null)
						Macro.setGlobal("postest_label", StH2OPostest.current_framelabel, 2, 2);
				}
			}
			if (framelabel != null)
				Macro.setGlobal("postest_label", framelabel, 2, 2);
			// gof_frame1 to gof_frameN each hold one model's semicolon-joined frame list, numbered
			// from 1 in column order.
			for (int i=0; i<framenames.length; i++)
				Macro.setGlobal("gof_frame" + (i+1), framenames[i], 2, 2);
		}
		else {
			// framenames should contain only one model frame from select option
			Macro.setGlobal("explore_frames", framenames[0], 2, 2);
		}
		
		// Return result
		SFIToolkit.executeCommand("return matrix table =" + rtable, false);
		return 0;
	}

	// Store multinomial estimates table
	private static int storeMultinomialEstimatesTable(StH2OModel[] models, String modelnames,
			boolean select, boolean isdefault, boolean train, boolean valid, boolean cv, 
			boolean test, boolean notest, boolean generic, String testframe, String frame, String framelabel) {

		// Initialize variables
		int nmultrain = 0;
		// Same counting and flag rules as the binomial builder, with an extra flag for AUC.
		int nmulvalid = 0;
		int nmulcv = 0;
		int nmultest = 0;
		int nmulnotest = 0;
		int nmulgeneric = 0;
		boolean hastrain = false;
		boolean hasvalid = false;
		boolean hascv = false;
		boolean hastest = false;
		boolean hasnotest = false;
		boolean hasgeneric = false;
		boolean hasauc = false;
		int nrows = 0;
		int ncols = 0;
		int num_metrics = 0;
		int rtable_rowi = 0;
		String rownames = null;
		String[] estnames = modelnames.split(" ");
		String sampletypes = "";
		String[] framenames = null;
		String tmpframe = "";

		// Loop for models
		for (int i=0; i<models.length; i++) {
			StH2OModel m = models[i];
			nmultrain++;
			if (m.hasCV())
				nmulcv++;
			if (m.hasValid())
				nmulvalid++;
			if (m.getTestMetric() != null && !isdefault)
				nmultest++;
			if (m.getNoTestMetric() != null && !isdefault)
				nmulnotest++;
			if (m.getEvaluateMetric() != null && !isdefault)
				nmulgeneric++;
			// hasauc turns on when any one model calculates AUC, and it then applies to every
			// column.
			if (m.get_Parms().calculateAuc())
				hasauc = true; 
		} // end for loop
		// The block length depends on hasauc: seven rows with AUC (nobs, logloss, mpce, auc,
		// aucpr, mse, rmse) and five without, each matching the chosen metric list plus one.
		if (hasauc)
			num_metrics = StH2OModelGlobal.Metrics.ESTIMATES_MULTINOMIAL_AUC.split(" ").length+1;
		else
			num_metrics = StH2OModelGlobal.Metrics.ESTIMATES_MULTINOMIAL_NOAUC.split(" ").length+1;

		// Determine nrows
		if (train) {
			// Flags zero the other counters in the same fixed order as in the binomial builder, so
			// combined flags behave the same way there.
			nmulvalid = 0;
			nmulcv = 0;
			nmultest = 0;
			nmulnotest = 0;
			nmulgeneric = 0;
		}
		if (valid) {
			nmultrain = 0;
			nmulcv = 0;
			nmultest = 0;
			nmulnotest = 0;
			nmulgeneric = 0;
			if (nmulvalid == 0)
				return StH2OError.validationNotPerformed("specified models");
		}
		if (cv) {
			nmultrain = 0;
			nmulvalid = 0;
			nmultest = 0;
			nmulnotest = 0;
			nmulgeneric = 0;
			if (nmulcv == 0)
				return StH2OError.cvNotPerformed("specified models");
		}
		if (test) {
			nmultrain = 0;
			nmulvalid = 0;
			nmulcv = 0;
			nmulnotest = 0;
			nmulgeneric = 0;
			if (nmultest == 0)
				return StH2OError.testNotPerformed("specified models");
		}
		if (notest) {
			nmultrain = 0;
			nmulvalid = 0;
			nmulcv = 0;
			nmultest = 0;
			nmulgeneric = 0;
			if (nmulnotest == 0)
				return StH2OError.testNotPerformed("specified models");
		}
		if (generic) {
			nmultrain = 0;
			nmulvalid = 0;
			nmulcv = 0;
			nmultest = 0;
			nmulnotest = 0;
		}
		if (nmultrain > 0) {
			nrows += num_metrics;
			hastrain = true;
			sampletypes = sampletypes + " train";
		}
		if (nmulvalid > 0) {
			nrows += num_metrics;
			hasvalid = true;
			sampletypes = sampletypes + " valid";
		}
		if (nmulcv > 0) {
			nrows += num_metrics;
			hascv = true;
			sampletypes = sampletypes + " cv";
		}
		if (nmultest > 0) {
			nrows += num_metrics;
			hastest = true;
			sampletypes = sampletypes + " test";	
		}
		if (nmulnotest > 0) {
			nrows += num_metrics;
			hasnotest = true;
			sampletypes = sampletypes + " notest";
		}
		if (nmulgeneric > 0) {
			nrows += num_metrics;
			hasgeneric = true;
			if (testframe != null)
				sampletypes = sampletypes + " test";
			else
				sampletypes = sampletypes + " generic";
		}
		ncols = estnames.length;

		// Create result table
		String rtable = SFIToolkit.getTempName();
		// Cells start as missing, so skipped samples and absent blocks read as missing.
		Matrix.createMatrix(rtable, nrows, ncols, Missing.getValue());

		// Initialize framename
		framenames = new String[estnames.length];
		
		// Loop for each model
		for (int i=0; i<estnames.length; i++) {
			StH2OModel m = models[i];
			// The row cursor restarts for each model; block order matches the row names built
			// below.
			rtable_rowi = 0;
			tmpframe = "";

			// getTrainMetric
			StH2OMultinomialMetric trainmetric = null;
			if (hastrain)
				trainmetric = (StH2OMultinomialMetric)m.getTrainMetric();

			// getValidMetric
			StH2OMultinomialMetric validmetric = null;
			if (hasvalid && m.hasValid())
				validmetric = (StH2OMultinomialMetric)m.getValidMetric();

			// getCVMetric
			StH2OMultinomialMetric cvmetric = null;
			if (hascv && m.hasCV())
				cvmetric = (StH2OMultinomialMetric)m.getCvMetric();

			// getTestMetric
			StH2OMultinomialMetric testmetric = null;
			if (hastest && m.getTestMetric() != null)
				testmetric = (StH2OMultinomialMetric)m.getTestMetric();

			// getNoTestMetric
			StH2OMultinomialMetric notestmetric = null;
			if (hasnotest && m.getNoTestMetric() != null)
				notestmetric = (StH2OMultinomialMetric)m.getNoTestMetric();

			// getGenericMetric
			StH2OMultinomialMetric genericmetric = null;
			if (hasgeneric && m.getEvaluateMetric() != null)
				genericmetric = (StH2OMultinomialMetric)m.getEvaluateMetric();

			// set value for training metric
			if (trainmetric != null) {
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getNobs());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getLogloss());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getMean_per_class_error());
				// Because hasauc is shared by the whole table, a model that did not calculate AUC
				// still writes its AUC and AUC-PR values here, keeping every column's rows
				// aligned.
				if (hasauc) {
					Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getAuc());
					Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getAucpr());
					Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getMse());
					Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getRmse());
				}
				else {
					Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getMse());
					Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getRmse());
				}

				// update tmpframe
				tmpframe = tmpframe + m.get_Parms().getTrainingFrame() + ";";
			}
			else if (isdefault && !select && nmultrain > 0) {
				// In default, non-select mode a missing training block still reserves num_metrics
				// rows and an empty frame slot.
				rtable_rowi = rtable_rowi + num_metrics;
				tmpframe = tmpframe + ";";
			}

			// set value for validation metric
			if (validmetric != null) {
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getNobs());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getLogloss());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getMean_per_class_error());
				if (hasauc) {
					Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getAuc());
					Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getAucpr());
					Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getMse());
					Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getRmse());
				}
				else {
					Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getMse());
					Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getRmse());
				}

				// update tmpframe
				tmpframe = tmpframe + m.get_Parms().getValidationFrame() + ";";
			}
			else if (isdefault && !select && nmulvalid > 0) {
				// The validation reserve keeps later CV rows in their own block for models without
				// validation.
				rtable_rowi = rtable_rowi + num_metrics;
				tmpframe = tmpframe + ";";
			}

			// set value for cross validation metric
			if (cvmetric != null) {
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getNobs());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getLogloss());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getMean_per_class_error());
				if (hasauc) {
					Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getAuc());
					Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getAucpr());
					Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getMse());
					Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getRmse());
				}
				else {
					Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getMse());
					Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getRmse());	
				}

				// update tmpframe
				tmpframe = tmpframe + ";";
			}
			else if (isdefault && !select && nmulcv > 0) {
				// Reserving CV rows keeps each model's framenames entry at three slots in default
				// mode.
				rtable_rowi = rtable_rowi + num_metrics;
				tmpframe = tmpframe + ";";
			}

			// set value for test metric
			if (testmetric != null) {
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, testmetric.getNobs());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, testmetric.getLogloss());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, testmetric.getMean_per_class_error());
				if (hasauc) {
					Matrix.storeMatrixAt(rtable, rtable_rowi++, i, testmetric.getAuc());
					Matrix.storeMatrixAt(rtable, rtable_rowi++, i, testmetric.getAucpr());
					Matrix.storeMatrixAt(rtable, rtable_rowi++, i, testmetric.getMse());
					Matrix.storeMatrixAt(rtable, rtable_rowi++, i, testmetric.getRmse());
				}
				else {
					Matrix.storeMatrixAt(rtable, rtable_rowi++, i, testmetric.getMse());
					Matrix.storeMatrixAt(rtable, rtable_rowi++, i, testmetric.getRmse());	
				}

				// update tmpframe
				tmpframe = tmpframe + m.getTestFrame() + ";";
			}

			// set value for notest metric
			if (notestmetric != null) {
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, notestmetric.getNobs());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, notestmetric.getLogloss());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, notestmetric.getMean_per_class_error());
				if (hasauc) {
					Matrix.storeMatrixAt(rtable, rtable_rowi++, i, notestmetric.getAuc());
					Matrix.storeMatrixAt(rtable, rtable_rowi++, i, notestmetric.getAucpr());
					Matrix.storeMatrixAt(rtable, rtable_rowi++, i, notestmetric.getMse());
					Matrix.storeMatrixAt(rtable, rtable_rowi++, i, notestmetric.getRmse());
				}
				else {
					Matrix.storeMatrixAt(rtable, rtable_rowi++, i, notestmetric.getMse());
					Matrix.storeMatrixAt(rtable, rtable_rowi++, i, notestmetric.getRmse());	
				}

				// update tmpframe
				tmpframe = tmpframe + m.getNoTestFrame() + ";";
			}

			// set value for generic metric
			if (genericmetric != null) {
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, genericmetric.getNobs());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, genericmetric.getLogloss());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, genericmetric.getMean_per_class_error());
				if (hasauc) {
					Matrix.storeMatrixAt(rtable, rtable_rowi++, i, genericmetric.getAuc());
					Matrix.storeMatrixAt(rtable, rtable_rowi++, i, genericmetric.getAucpr());
					Matrix.storeMatrixAt(rtable, rtable_rowi++, i, genericmetric.getMse());
					Matrix.storeMatrixAt(rtable, rtable_rowi++, i, genericmetric.getRmse());
				}
				else {
					Matrix.storeMatrixAt(rtable, rtable_rowi++, i, genericmetric.getMse());
					Matrix.storeMatrixAt(rtable, rtable_rowi++, i, genericmetric.getRmse());	
				}

				// update tmpframe
				tmpframe = tmpframe + m.getEvaluateFrame() + ";";
			}

			// assign tmpframe
			framenames[i] = tmpframe;
		} // end for loop

		// define rownames
		rownames = "";
		// Row names mirror the fill code; the auc and aucpr names are added only when hasauc is
		// true, matching the seven- or five-row block.
		if (hastrain) {
			rownames = rownames + " train_nobs";
			rownames = rownames + " train_logloss";
			rownames = rownames + " train_mpce";
			if (hasauc) {
				rownames = rownames + " train_auc";
				rownames = rownames + " train_aucpr";
			}
			rownames = rownames + " train_mse";
			rownames = rownames + " train_rmse";
		}
		if (hasvalid) {
			rownames = rownames + " valid_nobs";
			rownames = rownames + " valid_logloss";
			rownames = rownames + " valid_mpce";
			if (hasauc) {
				rownames = rownames + " valid_auc";
				rownames = rownames + " valid_aucpr";
			}
			rownames = rownames + " valid_mse";
			rownames = rownames + " valid_rmse";
		}
		if (hascv) {
			rownames = rownames + " cv_nobs";
			rownames = rownames + " cv_logloss";
			rownames = rownames + " cv_mpce";
			if (hasauc) {
				rownames = rownames + " cv_auc";
				rownames = rownames + " cv_aucpr";
			}
			rownames = rownames + " cv_mse";
			rownames = rownames + " cv_rmse";
		}
		if (hastest) {
			rownames = rownames + " test_nobs";
			rownames = rownames + " test_logloss";
			rownames = rownames + " test_mpce";
			if (hasauc) {
				rownames = rownames + " test_auc";
				rownames = rownames + " test_aucpr";
			}
			rownames = rownames + " test_mse";
			rownames = rownames + " test_rmse";
		}
		if (hasnotest) {
			rownames = rownames + " notest_nobs";
			rownames = rownames + " notest_logloss";
			rownames = rownames + " notest_mpce";
			if (hasauc) {
				rownames = rownames + " notest_auc";
				rownames = rownames + " notest_aucpr";
			}
			rownames = rownames + " notest_mse";
			rownames = rownames + " notest_rmse";
		}
		if (hasgeneric) {
			// Evaluated-frame rows take the test_ prefix when a test frame was given and frame_
			// otherwise, as in sampletypes.
			if (testframe != null) {
				rownames = rownames + " test_nobs";
				rownames = rownames + " test_logloss";
				rownames = rownames + " test_mpce";
				if (hasauc) {
					rownames = rownames + " test_auc";
					rownames = rownames + " test_aucpr";
				}
				rownames = rownames + " test_mse";
				rownames = rownames + " test_rmse";
			}
			else {
				rownames = rownames + " frame_nobs";
				rownames = rownames + " frame_logloss";
				rownames = rownames + " frame_mpce";
				if (hasauc) {
					rownames = rownames + " frame_auc";
					rownames = rownames + " frame_aucpr";
				}
				rownames = rownames + " frame_mse";
				rownames = rownames + " frame_rmse";
			}
		}
		// Columns are named by model; row names are set only when at least one block exists.
		Matrix.setMatrixColNames(rtable, estnames);
		if (!rownames.equals(""))
			Matrix.setMatrixRowNames(rtable, rownames.trim().split(" "));

		// Set auc scalar if hasauc
		if (hasauc)
			Scalar.setValue("auc", 1.0, 2, 2);

		// Set globals
		Macro.setGlobal("class_type", "multiclass", 2, 2);
		// The preceding lines set the scalar auc to 1 only when hasauc is true, and class_type
		// marks the results as multiclass.
		Macro.setGlobal("method_type", "classification", 2, 2);
		Macro.setGlobal("sample_types", sampletypes.trim(), 2, 2);

		// Set globals postest frame
		if (!select) {
			// Frame globals follow the same precedence as in the binomial builder: frame, then
			// testframe, then the post-estimation current frame.
			if (frame != null)
				Macro.setGlobal("postest_frame", frame, 2, 2);
			else if (testframe != null)
				Macro.setGlobal("postest_testframe", testframe, 2, 2);
			else {
				if (StH2OPostest.current_frame != null) {
					Macro.setGlobal("postest_frame", StH2OPostest.current_frame, 2, 2);
					if (StH2OPostest.current_framelabel != null)
						Macro.setGlobal("postest_label", StH2OPostest.current_framelabel, 2, 2);
				}
			}
			if (framelabel != null)
				Macro.setGlobal("postest_label", framelabel, 2, 2);
			// One gof_frame global per model, holding that model's semicolon-joined frame names.
			for (int i=0; i<framenames.length; i++) {
				Macro.setGlobal("gof_frame" + (i+1), framenames[i], 2, 2);
			}
		}
		else {
			// framenames should contain only one model frame from select option
			Macro.setGlobal("explore_frames", framenames[0], 2, 2);
		}

		// Return result
		SFIToolkit.executeCommand("return matrix table =" + rtable, false);
		return 0;
	}

	// Store regression estimates table
	private static int storeRegressionEstimatesTable(StH2OModel[] models, String modelnames, 
			boolean select, boolean isdefault, boolean train, boolean valid, boolean cv, 
			boolean test, boolean notest, boolean generic, String testframe, String frame, String framelabel) {

		// Initialize variables
		int nregtrain = 0;
		// Same sample counters as the other builders; regression tables have no class-specific
		// rows.
		int nregvalid = 0;
		int nregcv = 0;
		int nregtest = 0;
		int nregnotest = 0;
		int nreggeneric = 0;
		boolean hastrain = false;
		boolean hasvalid = false;
		boolean hascv = false;
		boolean hastest = false;
		boolean hasnotest = false;
		boolean hasgeneric = false;
		int nrows = 0;
		int ncols = 0;
		int num_metrics = 0;
		int rtable_rowi = 0;
		String rownames = null;
		String[] estnames = modelnames.split(" ");
		String sampletypes = "";
		String[] framenames = null;
		String tmpframe = "";

		// Loop for models
		for (int i=0; i<models.length; i++) {
			StH2OModel m = models[i];
			// Each model counts toward training, so a training block appears unless a flag removes
			// it.
			nregtrain++;
			if (m.hasCV())
				nregcv++;
			if (m.hasValid())
				nregvalid++;
			if (m.getTestMetric() != null && !isdefault)
				nregtest++;
			if (m.getNoTestMetric() != null && !isdefault)
				nregnotest++;
			if (m.getEvaluateMetric() != null && !isdefault)
				nreggeneric++;
		} // end for loop
		// Each regression block writes seven rows, and skipped blocks advance the cursor by
		// num_metrics.
		num_metrics = StH2OModelGlobal.Metrics.ESTIMATES_REGRESSION.split(" ").length+1;

		// Determine nrows
		if (train) {
			// Flags zero the other counters in the fixed order train, valid, cv, test, notest,
			// generic; the requested sample must exist on some model or an error is returned.
			nregvalid = 0;
			nregcv = 0;
			nregtest = 0;
			nregnotest = 0;
			nreggeneric = 0;
		}
		if (valid) {
			nregtrain = 0;
			nregcv = 0;
			nregtest = 0;
			nregnotest = 0;
			nreggeneric = 0;
			if (nregvalid == 0)
				return StH2OError.validationNotPerformed("specified models");
		}
		if (cv) {
			nregtrain = 0;
			nregvalid = 0;
			nregtest = 0;
			nregnotest = 0;
			nreggeneric = 0;
			if (nregcv == 0)
				return StH2OError.cvNotPerformed("specified models");
		}
		if (test) {
			nregtrain = 0;
			nregvalid = 0;
			nregcv = 0;
			nregnotest = 0;
			nreggeneric = 0;
			if (nregtest == 0)
				return StH2OError.testNotPerformed("specified models");
		}
		if (notest) {
			nregtrain = 0;
			nregvalid = 0;
			nregcv = 0;
			nregtest = 0;
			nreggeneric = 0;
			if (nregnotest == 0)
				return StH2OError.testNotPerformed("specified models");
		}
		if (generic) {
			nregtrain = 0;
			nregvalid = 0;
			nregcv = 0;
			nregtest = 0;
			nregnotest = 0;
		}
		if (nregtrain > 0) {
			nrows += num_metrics;
			hastrain = true;
			sampletypes = sampletypes + " train";
		}
		if (nregvalid > 0) {
			nrows += num_metrics;
			hasvalid = true;
			sampletypes = sampletypes + " valid";
		}
		if (nregcv > 0) {
			nrows += num_metrics;
			hascv = true;
			sampletypes = sampletypes + " cv";
		}
		if (nregtest > 0) {
			nrows += num_metrics;
			hastest = true;
			sampletypes = sampletypes + " test";	
		}
		if (nregnotest > 0) {
			nrows += num_metrics;
			hasnotest = true;
			sampletypes = sampletypes + " notest";
		}
		if (nreggeneric > 0) {
			nrows += num_metrics;
			hasgeneric = true;
			if (testframe != null)
				sampletypes = sampletypes + " test";
			else
				sampletypes = sampletypes + " generic";
		}
		ncols = estnames.length;

		// Create result table
		String rtable = SFIToolkit.getTempName();
		// The table is prefilled with missing; columns are models and rows are blocks of
		// regression metrics.
		Matrix.createMatrix(rtable, nrows, ncols, Missing.getValue());
		
		// Initialize rownames
		rownames = "";

		// Initialize framename
		framenames = new String[estnames.length];

		// Loop for each model
		for (int i=0; i<estnames.length; i++) {
			// models[i] is paired with estnames[i], so the two must have the same length and
			// order.
			StH2OModel m = models[i];
			rtable_rowi = 0;
			tmpframe = "";

			// getTrainMetric
			StH2ORegressionMetric trainmetric = null;
			if (hastrain)
				trainmetric = (StH2ORegressionMetric)m.getTrainMetric();

			// getValidMetric
			StH2ORegressionMetric validmetric = null;
			if (hasvalid && m.hasValid())
				validmetric = (StH2ORegressionMetric)m.getValidMetric();

			// getCvMetric
			StH2ORegressionMetric cvmetric = null;
			if (hascv && m.hasCV())
				cvmetric = (StH2ORegressionMetric)m.getCvMetric();

			// getTestMetric
			StH2ORegressionMetric testmetric = null;
			if (hastest && m.getTestMetric() != null)
				testmetric = (StH2ORegressionMetric)m.getTestMetric();

			// getNoTestMetric
			StH2ORegressionMetric notestmetric = null;
			if (hasnotest && m.getNoTestMetric() != null)
				notestmetric = (StH2ORegressionMetric)m.getNoTestMetric();

			// getGenericMetric
			StH2ORegressionMetric genericmetric = null;
			if (hasgeneric && m.getEvaluateMetric() != null)
				genericmetric = (StH2ORegressionMetric)m.getEvaluateMetric();

			// set value for training metric
			if (trainmetric != null) {
				// The seven rows are nobs, mean residual deviance, MSE, RMSE, RMSLE, MAE and R2,
				// matching the *_deviance ... *_r2 row names.
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getNobs());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getMean_residual_deviance());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getMse());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getRmse());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getRmsle());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getMae());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getR2());

				// update tmpframe
				tmpframe = tmpframe + m.get_Parms().getTrainingFrame() + ";";
			}
			else if (isdefault && !select && nregtrain > 0) {
				// Default, non-select mode reserves the training rows and an empty frame slot for
				// a model without a training metric.
				rtable_rowi = rtable_rowi + num_metrics;
				tmpframe = tmpframe + ";";
			}

			// set value for validation metric
			if (validmetric != null) {
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getNobs());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getMean_residual_deviance());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getMse());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getRmse());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getRmsle());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getMae());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getR2());

				// update tmpframe
				tmpframe = tmpframe + m.get_Parms().getValidationFrame() + ";";
			}
			else if (isdefault && !select && nregvalid > 0) {
				// Validation rows are reserved only in default, non-select mode; otherwise the
				// cursor stays where it is.
				rtable_rowi = rtable_rowi + num_metrics;
				tmpframe = tmpframe + ";";
			}

			// set value for cross validation
			if (cvmetric != null) {
				// Cross-validation contributes an empty frame slot, since no frame name is taken
				// for it.
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getNobs());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getMean_residual_deviance());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getMse());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getRmse());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getRmsle());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getMae());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getR2());

				// update tmpframe
				tmpframe = tmpframe + ";";
			}
			else if (isdefault && !select && nregcv > 0) {
				// Reserving CV rows here keeps each column's layout the same as the row names in
				// default mode.
				rtable_rowi = rtable_rowi + num_metrics;
				tmpframe = tmpframe + ";";	
			}

			// set value for test metric
			if (testmetric != null) {
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, testmetric.getNobs());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, testmetric.getMean_residual_deviance());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, testmetric.getMse());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, testmetric.getRmse());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, testmetric.getRmsle());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, testmetric.getMae());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, testmetric.getR2());

				// update tmpframe
				tmpframe = tmpframe + m.getTestFrame() + ";";
			}

			// set value for no test metric
			if (notestmetric != null) {
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, notestmetric.getNobs());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, notestmetric.getMean_residual_deviance());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, notestmetric.getMse());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, notestmetric.getRmse());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, notestmetric.getRmsle());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, notestmetric.getMae());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, notestmetric.getR2());

				// update tmpframe
				tmpframe = tmpframe + m.getNoTestFrame() + ";";
			}

			// set value for generic metric
			if (genericmetric != null) {
				// Generic metrics come from the evaluation run by doGof on a new frame or test
				// frame.
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, genericmetric.getNobs());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, genericmetric.getMean_residual_deviance());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, genericmetric.getMse());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, genericmetric.getRmse());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, genericmetric.getRmsle());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, genericmetric.getMae());
				Matrix.storeMatrixAt(rtable, rtable_rowi++, i, genericmetric.getR2());

				// update tmpframe
				tmpframe = tmpframe + m.getEvaluateFrame() + ";";
			}

			// assign tmpframe
			framenames[i] = tmpframe;
		} // end for loop

		// define rownames
		if (hastrain) {
			// Each sample block gets seven names, prefixed by its sample type, in the same order
			// as the values written above.
			rownames = rownames + " train_nobs";
			rownames = rownames + " train_deviance";
			rownames = rownames + " train_mse";
			rownames = rownames + " train_rmse";
			rownames = rownames + " train_rmsle";
			rownames = rownames + " train_mae";
			rownames = rownames + " train_r2";
		}
		if (hasvalid) {
			rownames = rownames + " valid_nobs";
			rownames = rownames + " valid_deviance";
			rownames = rownames + " valid_mse";
			rownames = rownames + " valid_rmse";
			rownames = rownames + " valid_rmsle";
			rownames = rownames + " valid_mae";
			rownames = rownames + " valid_r2";
		}
		if (hascv) {
			rownames = rownames + " cv_nobs";
			rownames = rownames + " cv_deviance";
			rownames = rownames + " cv_mse";
			rownames = rownames + " cv_rmse";
			rownames = rownames + " cv_rmsle";
			rownames = rownames + " cv_mae";
			rownames = rownames + " cv_r2";
		}
		if (hastest) {
			rownames = rownames + " test_nobs";
			rownames = rownames + " test_deviance";
			rownames = rownames + " test_mse";
			rownames = rownames + " test_rmse";
			rownames = rownames + " test_rmsle";
			rownames = rownames + " test_mae";
			rownames = rownames + " test_r2";
		}
		if (hasnotest) {
			rownames = rownames + " notest_nobs";
			rownames = rownames + " notest_deviance";
			rownames = rownames + " notest_mse";
			rownames = rownames + " notest_rmse";
			rownames = rownames + " notest_rmsle";
			rownames = rownames + " notest_mae";
			rownames = rownames + " notest_r2";
		}
		if (hasgeneric) {
			// The evaluated-frame block takes test_ names when a test frame was given and frame_
			// names otherwise.
			if (testframe != null) {
				rownames = rownames + " test_nobs";
				rownames = rownames + " test_deviance";
				rownames = rownames + " test_mse";
				rownames = rownames + " test_rmse";
				rownames = rownames + " test_rmsle";
				rownames = rownames + " test_mae";
				rownames = rownames + " test_r2";
			}
			else {
				rownames = rownames + " frame_nobs";
				rownames = rownames + " frame_deviance";
				rownames = rownames + " frame_mse";
				rownames = rownames + " frame_rmse";
				rownames = rownames + " frame_rmsle";
				rownames = rownames + " frame_mae";
				rownames = rownames + " frame_r2";
			}
		}
		// Model names label the columns; empty row names are left unset.
		Matrix.setMatrixColNames(rtable, estnames);
		if (!rownames.equals(""))
			Matrix.setMatrixRowNames(rtable, rownames.trim().split(" "));

		// Set globals
		Macro.setGlobal("method_type", "regression", 2, 2);
		// Regression tables set method_type and sample_types only; class_type is not set here.
		Macro.setGlobal("sample_types", sampletypes.trim(), 2, 2);

		// Set globals postest frame
		if (!select) {
			// Frame globals use the same precedence as the classification builders.
			if (frame != null)
				Macro.setGlobal("postest_frame", frame, 2, 2);
			else if (testframe != null)
				Macro.setGlobal("postest_testframe", testframe, 2, 2);
			else {
				if (StH2OPostest.current_frame != null) {
					Macro.setGlobal("postest_frame", StH2OPostest.current_frame, 2, 2);
					if (StH2OPostest.current_framelabel != null)
						Macro.setGlobal("postest_label", StH2OPostest.current_framelabel, 2, 2);
				}
			}
			if (framelabel != null)
				Macro.setGlobal("postest_label", framelabel, 2, 2);
			// One gof_frame global per model column, numbered from 1.
			for (int i=0; i<framenames.length; i++) {
				Macro.setGlobal("gof_frame" + (i+1), framenames[i], 2, 2);
			}
		}
		else {
			// framenames should contain only one model frame from select option
			Macro.setGlobal("explore_frames", framenames[0], 2, 2);
		}

		// Return result
		SFIToolkit.executeCommand("return matrix table =" + rtable, false);
		return 0;
	}

	// Store estimates table (used by doGof)
	public static int storeEstimatesTable(StH2OModel[] models, String modelnames, 
			boolean select, boolean isdefault, boolean train, boolean valid, boolean cv, 
			boolean test, boolean notest, String testframe, boolean generic, String frame, String framelabel) {
		// determine type of models
		int nbinomial = 0;
		// Counts the models per category and rejects any mix. Binomial, multinomial and regression
		// models go to their builders; if no model falls in any of the three (or models is empty),
		// 0 is returned without a table. The public signature takes testframe before generic,
		// while the private builders take generic before testframe, so arguments are passed in
		// that order below.
		int nmulti = 0;
		int nreg = 0;
		StH2OModelGlobal.ModelCategory mcat = null;
		for (int i=0; i<models.length; i++) {
			StH2OModel m = models[i];
			mcat = m.getModelCategory();
			if (mcat.equals(StH2OModelGlobal.ModelCategory.BINOMIAL))
				nbinomial++;
			else if (mcat.equals(StH2OModelGlobal.ModelCategory.MULTINOMIAL))
				nmulti++;
			else if (mcat.equals(StH2OModelGlobal.ModelCategory.REGRESSION))
				nreg++;
		}
		// Any two categories present together, for example one binomial and one regression model,
		// give error code 198.
		if ((nbinomial > 0 && nreg > 0) || (nbinomial > 0 && nmulti > 0) || (nmulti > 0 && nreg > 0)) {
			SFIToolkit.errorln("models specified must be of the same type");
			return 198;
		}

		// Return result
		if (select)
			SFIToolkit.executeCommand("return local ids =\"" + modelnames + "\"", false);
		else
			SFIToolkit.executeCommand("return local names =\"" + modelnames + "\"", false);
		// The names local is returned before the builder runs, so it is set even when the builder
		// then fails with a missing-sample error.
		if (nbinomial > 0) 
			return storeBinomialEstimatesTable(models, modelnames, select, isdefault, 
					train, valid, cv, test, notest, generic, testframe, frame, framelabel);
		else if (nmulti > 0) 
			return storeMultinomialEstimatesTable(models, modelnames, select, isdefault, 
					train, valid, cv, test, notest, generic, testframe, frame, framelabel);
		else if (nreg > 0)
			return storeRegressionEstimatesTable(models, modelnames, select, isdefault, 
					train, valid, cv, test, notest, generic, testframe, frame, framelabel);
		// Reached when no model is binomial, multinomial or regression.
		return 0;
	}

	// Show goodness of fit only
	public static int doGof(StH2OCluster stcluster, String modelnames, 
			boolean train, boolean valid, boolean cv, boolean test, 
			String testframe, String frame, String framelabel) {

		// Initialize variable names
		String[] estnames = null;
		// estnames and estmodels are parallel arrays: position i names the column for model i.
		StH2OModel[] estmodels = null;

		// Check estimates results
		if (modelnames != null) {
			// "_all" or "*" takes every stored name in HashMap order; other names are checked one
			// by one, and the first unknown name returns the not-found error.
			if (modelnames.equals("_all") || modelnames.equals("*")) // get all models from dictionary
				estnames = models.keySet().toArray(new String[0]);
			else {
				estnames = StH2OUtil.getUnique(modelnames);
				for (int i=0; i<estnames.length; i++) {
					if (!models.containsKey(estnames[i]))
						return StH2OError.notFound("estimation result", estnames[i]);
				}
			}
			// An empty list, for example "_all" with nothing stored, is reported as a missing last
			// estimate.
			if (estnames.length == 0)
				return StH2OError.lastEstimateNotFound();
			estmodels = new StH2OModel[estnames.length];
			for (int i=0; i<estnames.length; i++)
				estmodels[i] = models.get(estnames[i]);
		}
		else {
			// Without names the current model is used alone, in a column labelled "Active".
			if (StH2OModelDriver.current_model == null)
				return StH2OError.lastEstimateNotFound();
			estnames = new String[]{"Active"};
			estmodels = new StH2OModel[]{StH2OModelDriver.current_model};
		}

		// Evaluate model by new frame
		int rc = 0;
		boolean notest = false;
		boolean generic = false;
		boolean isdefault = false;
		// A new frame is evaluated on every model before the table is built; only random forest
		// and GBM models can be evaluated, and any other type stops the call. A positive return
		// code also stops the loop, so models before it have already been evaluated.
		if (frame != null) {
			for (int i=0; i<estmodels.length; ++i) {
				if (estmodels[i] instanceof StH2ORandomForestModel) {
					StH2ORandomForestModel drf = (StH2ORandomForestModel)estmodels[i];
					rc = drf.evaluate(stcluster, frame);
					if (rc > 0)
						return rc;
				} 
				else if (estmodels[i] instanceof StH2OGBMModel) {
					StH2OGBMModel gbm = (StH2OGBMModel)estmodels[i];
					rc = gbm.evaluate(stcluster, frame);
					if (rc > 0)
						return rc;
				}
				else
					return StH2OError.lastEstimateNotFound();
			}
			generic = true;
		}
		else if (testframe != null) {
			// A test frame goes through the same evaluation path; both paths set generic, which
			// makes the builders keep only the evaluated-frame block.
			for (int i=0; i<estmodels.length; ++i) {
				if (estmodels[i] instanceof StH2ORandomForestModel) {
					StH2ORandomForestModel drf = (StH2ORandomForestModel)estmodels[i];
					rc = drf.evaluate(stcluster, testframe);
					if (rc > 0)
						return rc;
				} 
				else if (estmodels[i] instanceof StH2OGBMModel) {
					StH2OGBMModel gbm = (StH2OGBMModel)estmodels[i];
					rc = gbm.evaluate(stcluster, testframe);
					if (rc > 0)
						return rc;
				}
				else
					return StH2OError.lastEstimateNotFound();
			}
			generic = true;
		}
		else {
			// With no sample flag given, the sample is taken from the post-estimation current
			// type; if it matches none of the listed types, all flags stay false and the builders
			// show every sample the models have.
			if (!train && !valid && !cv && !test) {
				if (StH2OPostest.current_type == StH2OPostest.PostestType.TRAIN)
					train = true;
				else if (StH2OPostest.current_type == StH2OPostest.PostestType.VALID)
					valid = true;
				else if (StH2OPostest.current_type == StH2OPostest.PostestType.CV)
					cv = true;
				else if (StH2OPostest.current_type == StH2OPostest.PostestType.TEST)
					test = true;
				else if (StH2OPostest.current_type == StH2OPostest.PostestType.NOTEST)
					notest = true;
				else if (StH2OPostest.current_type == StH2OPostest.PostestType.DEFAULT)
					isdefault = true;
			}
		}

		// Check frame
		String trainframe = null;
		String validframe = null;
		String testingframe = null;
		String notestframe = null;
		// All models must share one training frame; validation, test or notest frames are compared
		// only for the sample being shown. A null frame on a later model is allowed, but a null on
		// the first model is replaced by the next model's frame: with frames null, "v1", "v2" the
		// third model fails against "v1".
		for (int i=0; i<estmodels.length; i++) {
			// check training frames
			if (trainframe == null)
				trainframe = estmodels[i].getParms().getTrainingFrame();
			else {
				if (!estmodels[i].getParms().getTrainingFrame().equals(trainframe)) {
					SFIToolkit.errorln("different training H2O frames are used for the specified models");
					return 198;
				}
			}

			// Validation
			if (valid) {
				if (validframe == null)
					validframe = estmodels[i].getParms().getValidationFrame();
				else {
					if (estmodels[i].getParms().getValidationFrame() != null && !estmodels[i].getParms().getValidationFrame().equals(validframe)) {
						SFIToolkit.errorln("different validation H2O frames are used for the specified models");
						return 198;
					}
				}
			}
			// Testing frames
			else if (test) {
				// The test frame of the first model with one becomes the reference for the rest.
				if (testingframe == null)
					testingframe = estmodels[i].getTestFrame();
				else {
					if (estmodels[i].getTestFrame() != null && !estmodels[i].getTestFrame().equals(testingframe)) {
						SFIToolkit.errorln("different testing H2O frames are used for the specified models");
						return 198;
					}
				}
			}
			else if (notest) {
				// Notest frames are compared the same way, and a mismatch reports the
				// testing-frame error.
				if (notestframe == null)
					notestframe = estmodels[i].getNoTestFrame();
				else {
					if (estmodels[i].getNoTestFrame() != null && !estmodels[i].getNoTestFrame().equals(notestframe)) {
						SFIToolkit.errorln("different testing H2O frames are used for the specified models");
						return 198;
					}
				}
			}
		}

		// Store table
		SFIToolkit.executeCommand("return clear", false);
		// Return results are cleared before storeEstimatesTable sets names and the table; select
		// is false, so the builders export gof_frame globals and post-estimation frame globals
		// rather than explore_frames.
		return storeEstimatesTable(estmodels, StH2OUtil.joinArray(estnames), false, isdefault, train, valid, cv, test, notest, testframe, generic, frame, framelabel);
	}

	// Cache
	public static void clearCache() {
		// Clears the dictionary and the active name; loadedModel and the driver's current model
		// are left as they are.
		models.clear();
		currentModel = null;
	}

}
