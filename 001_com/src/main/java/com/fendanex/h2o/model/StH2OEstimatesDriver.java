/*
 * Keeps a process-wide registry of fitted models under user-chosen names, and prints a
 * side-by-side table of their fit metrics. doEstimateStore files the model held in
 * StH2OModelDriver.current_model under a name. doEstimateRestore puts a stored model back into
 * that field, and doEstimateDrop and doEstimateClear remove entries. doGof resolves a name list
 * against the registry and passes the models to displayEstimatesTable, which prints training,
 * validation and cross-validation metrics for classification and regression models, in column
 * blocks sized to the line width. That method also fills a temporary matrix in the same row order
 * as the printed rows, then either returns it as the matrix table or drops it.
 */
package com.fendanex.h2o.model;

import com.fendanex.h2o.StH2OUtil;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.Matrix;
import com.fendanex.sfi.Missing;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.Scalar;

import java.util.HashMap;
import java.util.Map;

public class StH2OEstimatesDriver {
	/**
	 * Registry keyed by estimation name, read or written by every method in this class. A Java map
	 * holds references, so one model stored under two names is a single shared object.
	 */
	private static Map<String, StH2OModel> models = new HashMap<>();
	/**
	 * Name of the most recently restored result; it is set only in doEstimateRestore.
	 */
	private static String curest;

	/**
	 * Empties the registry but leaves StH2OModelDriver.current_model and curest as they were, so
	 * the active model survives. It always returns 0.
	 */
	public static int doEstimateClear() {
		models.clear();
		return 0;
	}

	/**
	 * Removes one or more space-separated names, or every entry for _all or *. An empty registry
	 * returns 0 at once, even for names that were never stored.
	 */
	public static int doEstimateDrop(String estnames) {
		if (models.size() == 0)
			return 0;
		// Both _all and * clear the whole registry without looking at any individual name.
		if (estnames.equals("_all") || estnames.equals("*")) {
			models.clear();
			return 0;
		}

		String[] names = estnames.split(" ");
		// Every name is checked before anything is removed, so the drop is all-or-nothing. With
		// only a stored, "a b" returns the not-found code for b and leaves a in place. Splitting
		// on one space means two adjacent spaces yield an empty name, which is then reported as
		// not found.
		for (int i = 0; i < names.length; i++) {
			if (!models.containsKey(names[i])) {
				return StH2OUtil.notFound("estimation result", names[i]);
			}
		}

		// Reached only when every name exists. A name listed twice is removed once, and the second
		// remove does nothing.
		for (int i = 0; i < names.length; i++) {
			models.remove(names[i]);
		}
		return 0;

	}

	/**
	 * Makes a stored result the active one by pointing StH2OModelDriver.current_model at it, so
	 * later code that works on the current model sees the restored object. An unknown name returns
	 * the not-found code and changes nothing.
	 */
	public static int doEstimateRestore(String estname) {
		if (models.size() == 0) {
			return StH2OUtil.notFound("estimation result", estname);
		}
		if (!models.containsKey(estname)) {
			return StH2OUtil.notFound("estimation result", estname);
		}
		curest = estname;
		StH2OModelDriver.current_model = models.get(curest);
		return 0;
	}

	/**
	 * Files the active model under estname, replacing any entry of that name. Both a value for
	 * e(model_id) and a non-null StH2OModelDriver.current_model are required. If either is
	 * missing, the last-estimate-not-found code is returned and the registry is untouched.
	 */
	public static int doEstimateStore(String estname, boolean nocopy) {
		String modelid = Macro.getGlobal("e(model_id)");
		if (modelid == null)
			return StH2OUtil.lastEstimateNotFound();

		if (StH2OModelDriver.current_model == null) {
			return StH2OUtil.lastEstimateNotFound();
		}

		// put overwrites by key, so a repeated name replaces the old model rather than adding a
		// second entry.
		if (models.size() == 0)
			models.put(estname, StH2OModelDriver.current_model);
		else {
			if (models.containsKey(estname))
				models.remove(estname);
			models.put(estname, StH2OModelDriver.current_model);
		}
		// With nocopy, the host's e() results are cleared after storing. The registry entry and
		// current_model remain, so the model can still be restored by name.
		if (nocopy)
			SFIToolkit.executeCommand("ereturn clear", false);

		return 0;

	}

	/**
	 * Prints one column per model and one row per metric and sample pair, and mirrors the numbers
	 * into a matrix. models[i] must match the i-th space-separated word of modelnames, because
	 * that word labels the column and the index i picks both the model and the matrix column. When
	 * savertable is true, the matrix is kept as the returned matrix table; otherwise it is
	 * dropped.
	 */
	public static void displayEstimatesTable(StH2OModel[] models, String modelnames, boolean savertable) {

		// Per-category model counts. Together with the validation and CV counts below, they alone
		// decide which rows exist, both in the printout and in the matrix.
		int nbinomial = 0;
		int nmulti = 0;
		int nreg = 0;

		// Models per category that carry validation metrics; the binomial and multinomial counts
		// are combined later into one condition.
		int nbinvalid = 0;
		int nmulvalid = 0;
		int nregvalid = 0;

		// Models per category that carry cross-validation metrics, combined the same way.
		int nbincv = 0;
		int nmulcv = 0;
		int nregcv = 0;

		int nrows = 0;
		int ncols = 0;

		// Rows each section needs in the matrix; each stays zero when its category is absent.
		int nbinrow = 0;
		int nmulrow = 0;
		int nregrow = 0;

		// Matrix row cursor for the column being filled. It is reset for every column, so each
		// model writes its own column from the top down.
		int rtable_rowi = 0;

		String mcat = null;
		String rownames = null;

		// Column labels. Their count, not models.length, sets the matrix width and the number of
		// blocks.
		String[] estnames = modelnames.split(" ");

		// Models whose category is none of the three names are not counted here.
		for (int i = 0; i < models.length; i++) {
			StH2OModel m = models[i];
			mcat = m.getModelCategory();
			if (mcat.equals("Binomial")) {
				nbinomial++;
				if (m.hasCV())
					nbincv++;
				if (m.hasValid())
					nbinvalid++;
			} else if (mcat.equals("Multinomial")) {
				nmulti++;
				if (m.hasCV())
					nmulcv++;
				if (m.hasValid())
					nmulvalid++;
			} else if (mcat.equals("Regression")) {
				nreg++;
				if (m.hasCV())
					nregcv++;
				if (m.hasValid())
					nregvalid++;
			}
		}

		// Binomial models show 8 metrics per sample (observations, MSE, RMSE, logloss, mean per
		// class error, AUC, AUCPR, Gini); multinomial models show only the first 5. A block of
		// validation or CV rows is added when any classification model, binomial or multinomial,
		// has that sample, so both kinds share one row layout.
		if (nbinomial > 0) {
			nbinrow = 8;
			if (nbinvalid > 0 || nmulvalid > 0)
				nbinrow += 8;
			if (nbincv > 0 || nmulcv > 0)
				nbinrow += 8;
		}
		if (nmulti > 0) {
			nmulrow = 5;
			if (nbinvalid > 0 || nmulvalid > 0)
				nmulrow += 5;
			if (nbincv > 0 || nmulcv > 0)
				nmulrow += 5;
		}
		// Regression shows 7 metrics per sample and adds validation or CV rows only when some
		// regression model has them. Example: one binomial model with validation, plus one
		// regression model with neither, gives nbinrow 16 and nregrow 7.
		if (nreg > 0) {
			nregrow = 7;
			if (nregvalid > 0)
				nregrow += 7;
			if (nregcv > 0)
				nregrow += 7;
		}
		// The classification section takes the binomial size whenever a binomial model is present,
		// because the multinomial rows are its first five metrics. Continuing the example, nrows =
		// 16 + 7 = 23.
		if (nbinrow > 0 && nmulrow > 0)
			nrows = nbinrow;
		else if (nbinrow > 0)
			nrows = nbinrow;
		else if (nmulrow > 0)
			nrows = nmulrow;

		nrows += nregrow;
		ncols = estnames.length;

		// The matrix starts filled with missing values. Every cell no model writes, such as AUC
		// for a multinomial model, a regression model's classification rows, or an absent sample,
		// therefore stays missing.
		String rtable = SFIToolkit.getTempName();
		Matrix.createMatrix(rtable, nrows, ncols, Missing.getValue());

		// Columns are printed in blocks that fit the line: the label column takes 23 characters
		// and each model 12. With linesize 80, maxwidth is 57 and 4 models fit per block. Ten
		// models give block 2, rounded up to 3 below, covering models 0-3, 4-7 and 8-9. A linesize
		// below 35 makes nmod_to_show 0, and the division then throws ArithmeticException.
		int linesize = (int) Scalar.getValue("c(linesize)").doubleValue();
		int firstcolwidth = 23;
		int colwidth = 12;
		int maxwidth = linesize - firstcolwidth;
		int nmod_to_show = maxwidth / colwidth;
		int block = estnames.length / nmod_to_show;
		if (block * nmod_to_show < estnames.length)
			block++;
		// Each block prints the full table for its slice of models. Matrix cells are written with
		// the global index i, so all blocks together fill one matrix.
		for (int k = 0; k < block; k++) {
			int start = k * nmod_to_show;
			int end = (k + 1) * nmod_to_show;
			if (end > estnames.length)
				end = estnames.length;
			// Divider style 1 opens a block, style 2 follows the header and precedes the
			// regression section, and style 3 closes the block.
			StH2OUtil.divider(firstcolwidth - 1, (end - start) * colwidth, 1);
			StH2OUtil.newline();
			// Print top row of models
			StH2OUtil.text("Sample          Metric", firstcolwidth - 1, false, true);
			StH2OUtil.vbar();
			// Header cells: one model name per column, each padded to the column width.
			for (int i = start; i < end; i++)
				StH2OUtil.text(estnames[i], colwidth);
			StH2OUtil.newline();

			StH2OUtil.divider(firstcolwidth - 1, (end - start) * colwidth, 2);
			StH2OUtil.newline();

			// Row names are rebuilt in every block. The set of rows depends only on the category
			// counts, so each block produces the same list, and the last one is kept.
			rownames = "";
			if (nbinomial > 0 || nmulti > 0) {

				// "Training" is 8 characters, so the rest of the label is padded to 22 - 8 = 14 to
				// keep the vertical bar at column 23.
				StH2OUtil.text("Training");
				// Print training row
				if (nbinvalid > 0 || nmulvalid > 0)
					StH2OUtil.text("/Validation", firstcolwidth - 1 - 8, false, true);
				else
					StH2OUtil.text(" ", firstcolwidth - 1 - 8, false, true);
				// Header rows carry blank cells under each model, so the label lines are as wide
				// as the data rows.
				StH2OUtil.vbar();
				for (int i = start; i < end; i++)
					StH2OUtil.text(" ", colwidth);
				StH2OUtil.newline();
				// Print cv row
				if (nbincv > 0 || nmulcv > 0) {
					StH2OUtil.text("/Cross validation", firstcolwidth - 1, false, true);
					StH2OUtil.vbar();
					for (int i = start; i < end; i++)
						StH2OUtil.text(" ", colwidth);
					StH2OUtil.newline();
				}
				// One string per metric and sample (t for training, v for validation, cv for
				// cross-validation). Each model in the block appends one 12-wide cell, blank when
				// it has no value, so the cells stay under their column headers.
				String tobsstr = "";
				String vobsstr = "";
				String cvobsstr = "";
				String tmsestr = "";
				String vmsestr = "";
				String cvmsestr = "";
				String trmsestr = "";
				String vrmsestr = "";
				String cvrmsestr = "";
				String tloglossstr = "";
				String vloglossstr = "";
				String cvloglossstr = "";
				String tmpcestr = "";
				String vmpcestr = "";
				String cvmpcestr = "";
				String taucstr = "";
				String vaucstr = "";
				String cvaucstr = "";
				String taucprstr = "";
				String vaucprstr = "";
				String cvaucprstr = "";
				String tginistr = "";
				String vginistr = "";
				String cvginistr = "";
				for (int i = start; i < end; i++) {
					StH2OModel m = models[i];
					mcat = m.getModelCategory();
					// Classification rows start at matrix row 0 for every column. Within each
					// metric the order is training, validation, cross-validation, the same order
					// in which the rows are printed and named below.
					rtable_rowi = 0;
					if (mcat.equals("Binomial")) {
						// The casts assume a Binomial model's metric objects are
						// StH2OBinomialMetric; any other type raises ClassCastException here.
						StH2OBinomialMetric trainmetric = (StH2OBinomialMetric) m.getTrainMetric();
						StH2OBinomialMetric validmetric = null;
						if (m.hasValid())
							validmetric = (StH2OBinomialMetric) m.getValidMetric();
						StH2OBinomialMetric cvmetric = null;
						if (m.hasCV())
							cvmetric = (StH2OBinomialMetric) m.getCvMetric();

						// Each value is formatted with the %8.0g display format and padded to the
						// column width for printing, while the raw number goes to the matrix.
						tobsstr += StH2OUtil.formattext(SFIToolkit.formatValue(trainmetric.getNobs(), "%8.0g"),
								colwidth);
						// The training row exists for every metric, so training values are always
						// written and always advance the cursor.
						Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getNobs());
						if (m.hasValid()) {
							vobsstr += StH2OUtil.formattext(SFIToolkit.formatValue(validmetric.getNobs(), "%8.0g"),
									colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getNobs());
						} else {
							// A model without validation still advances the cursor when another
							// classification model has validation rows, keeping later rows
							// aligned. Example: a binomial model with CV only, next to one with
							// validation, writes obs to row 0, leaves row 1 missing, and writes CV
							// obs to row 2.
							vobsstr += StH2OUtil.formattext(" ", colwidth);
							if (nbinvalid > 0 || nmulvalid > 0)
								rtable_rowi++;
						}
						if (m.hasCV()) {
							cvobsstr += StH2OUtil.formattext(SFIToolkit.formatValue(cvmetric.getNobs(), "%8.0g"),
									colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getNobs());
						} else {

							cvobsstr += StH2OUtil.formattext(" ", colwidth);
							// A missing CV value is skipped only when CV rows exist at all. If no
							// model has CV the cursor must not move, or every later metric would
							// land one row too far down.
							if (nbincv > 0 || nmulcv > 0)
								rtable_rowi++;
						}

						// MSE repeats the pattern of the observation rows: training, then
						// validation if the section has it, then CV.
						tmsestr += StH2OUtil.formattext(SFIToolkit.formatValue(trainmetric.getMse(), "%8.0g"), colwidth);
						Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getMse());
						if (m.hasValid()) {
							vmsestr += StH2OUtil.formattext(SFIToolkit.formatValue(validmetric.getMse(), "%8.0g"),
									colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getMse());
						} else {
							vmsestr += StH2OUtil.formattext(" ", colwidth);
							if (nbinvalid > 0 || nmulvalid > 0)
								rtable_rowi++;
						}

						if (m.hasCV()) {
							cvmsestr += StH2OUtil.formattext(SFIToolkit.formatValue(cvmetric.getMse(), "%8.0g"),
									colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getMse());
						} else {
							cvmsestr += StH2OUtil.formattext(" ", colwidth);
							if (nbincv > 0 || nmulcv > 0)
								rtable_rowi++;
						}

						trmsestr += StH2OUtil.formattext(SFIToolkit.formatValue(trainmetric.getRmse(), "%8.0g"),
								colwidth);
						Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getRmse());
						if (m.hasValid()) {
							vrmsestr += StH2OUtil.formattext(SFIToolkit.formatValue(validmetric.getRmse(), "%8.0g"),
									colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getRmse());
						} else {
							vrmsestr += StH2OUtil.formattext(" ", colwidth);
							if (nbinvalid > 0 || nmulvalid > 0)
								rtable_rowi++;
						}

						if (m.hasCV()) {
							cvrmsestr += StH2OUtil.formattext(SFIToolkit.formatValue(cvmetric.getRmse(), "%8.0g"),
									colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getRmse());
						} else {
							cvrmsestr += StH2OUtil.formattext(" ", colwidth);
							if (nbincv > 0 || nmulcv > 0)
								rtable_rowi++;
						}

						tloglossstr += StH2OUtil.formattext(SFIToolkit.formatValue(trainmetric.getLogloss(), "%8.0g"),
								colwidth);
						Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getLogloss());
						if (m.hasValid()) {
							vloglossstr += StH2OUtil.formattext(SFIToolkit.formatValue(validmetric.getLogloss(), "%8.0g"),
									colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getLogloss());
						} else {
							vloglossstr += StH2OUtil.formattext(" ", colwidth);
							if (nbinvalid > 0 || nmulvalid > 0)
								rtable_rowi++;
						}

						if (m.hasCV()) {
							cvloglossstr += StH2OUtil.formattext(SFIToolkit.formatValue(cvmetric.getLogloss(), "%8.0g"),
									colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getLogloss());
						} else {
							cvloglossstr += StH2OUtil.formattext(" ", colwidth);
							if (nbincv > 0 || nmulcv > 0)
								rtable_rowi++;
						}

						// Mean per class error is the fifth metric and the last one that
						// multinomial models share.
						tmpcestr += StH2OUtil.formattext(
								SFIToolkit.formatValue(trainmetric.getMean_per_class_error(), "%8.0g"), colwidth);
						Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getMean_per_class_error());
						if (m.hasValid()) {
							vmpcestr += StH2OUtil.formattext(
									SFIToolkit.formatValue(validmetric.getMean_per_class_error(), "%8.0g"), colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getMean_per_class_error());
						} else {
							vmpcestr += StH2OUtil.formattext(" ", colwidth);
							if (nbinvalid > 0 || nmulvalid > 0)
								rtable_rowi++;
						}

						if (m.hasCV()) {
							cvmpcestr += StH2OUtil.formattext(
									SFIToolkit.formatValue(cvmetric.getMean_per_class_error(), "%8.0g"), colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getMean_per_class_error());
						} else {
							cvmpcestr += StH2OUtil.formattext(" ", colwidth);
							if (nbincv > 0 || nmulcv > 0)
								rtable_rowi++;
						}

						// AUC, AUCPR and Gini exist only for binomial models and follow the five
						// shared metrics in the row order.
						taucstr += StH2OUtil.formattext(SFIToolkit.formatValue(trainmetric.getAuc(), "%8.0g"), colwidth);
						Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getAuc());
						if (m.hasValid()) {
							vaucstr += StH2OUtil.formattext(SFIToolkit.formatValue(validmetric.getAuc(), "%8.0g"),
									colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getAuc());
						} else {
							vaucstr += StH2OUtil.formattext(" ", colwidth);
							if (nbinvalid > 0 || nmulvalid > 0)
								rtable_rowi++;
						}

						if (m.hasCV()) {
							cvaucstr += StH2OUtil.formattext(SFIToolkit.formatValue(cvmetric.getAuc(), "%8.0g"),
									colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getAuc());
						} else {
							cvaucstr += StH2OUtil.formattext(" ", colwidth);
							if (nbincv > 0 || nmulcv > 0)
								rtable_rowi++;
						}

						taucprstr += StH2OUtil.formattext(SFIToolkit.formatValue(trainmetric.getAucpr(), "%8.0g"),
								colwidth);
						Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getAucpr());
						if (m.hasValid()) {
							vaucprstr += StH2OUtil.formattext(SFIToolkit.formatValue(validmetric.getAucpr(), "%8.0g"),
									colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getAucpr());
						} else {
							vaucprstr += StH2OUtil.formattext(" ", colwidth);
							if (nbinvalid > 0 || nmulvalid > 0)
								rtable_rowi++;
						}

						if (m.hasCV()) {
							cvaucprstr += StH2OUtil.formattext(SFIToolkit.formatValue(cvmetric.getAucpr(), "%8.0g"),
									colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getAucpr());
						} else {
							cvaucprstr += StH2OUtil.formattext(" ", colwidth);
							if (nbincv > 0 || nmulcv > 0)
								rtable_rowi++;
						}

						tginistr += StH2OUtil.formattext(SFIToolkit.formatValue(trainmetric.getGini(), "%8.0g"),
								colwidth);
						Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getGini());
						if (m.hasValid()) {
							vginistr += StH2OUtil.formattext(SFIToolkit.formatValue(validmetric.getGini(), "%8.0g"),
									colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getGini());
						} else {
							vginistr += StH2OUtil.formattext(" ", colwidth);
							if (nbinvalid > 0 || nmulvalid > 0)
								rtable_rowi++;
						}
						if (m.hasCV()) {
							cvginistr += StH2OUtil.formattext(SFIToolkit.formatValue(cvmetric.getGini(), "%8.0g"),
									colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getGini());
						} else {
							cvginistr += StH2OUtil.formattext(" ", colwidth);
							if (nbincv > 0 || nmulcv > 0)
								rtable_rowi++;
						}

					} else if (mcat.equals("Multinomial")) {
						// Multinomial columns write the same five shared metrics under the same
						// cursor rules. The casts assume StH2OMultinomialMetric objects.
						StH2OMultinomialMetric trainmetric = (StH2OMultinomialMetric) m.getTrainMetric();
						StH2OMultinomialMetric validmetric = null;
						if (m.hasValid())
							validmetric = (StH2OMultinomialMetric) m.getValidMetric();
						StH2OMultinomialMetric cvmetric = null;
						if (m.hasCV())
							cvmetric = (StH2OMultinomialMetric) m.getCvMetric();

						tobsstr += StH2OUtil.formattext(SFIToolkit.formatValue(trainmetric.getNobs(), "%8.0g"),
								colwidth);
						Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getNobs());
						if (m.hasValid()) {
							vobsstr += StH2OUtil.formattext(SFIToolkit.formatValue(validmetric.getNobs(), "%8.0g"),
									colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getNobs());
						} else {
							vobsstr += StH2OUtil.formattext(" ", colwidth);
							if (nbinvalid > 0 || nmulvalid > 0)
								rtable_rowi++;
						}

						if (m.hasCV()) {
							cvobsstr += StH2OUtil.formattext(SFIToolkit.formatValue(cvmetric.getNobs(), "%8.0g"),
									colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getNobs());
						} else {
							cvobsstr += StH2OUtil.formattext(" ", colwidth);
							if (nbincv > 0 || nmulcv > 0)
								rtable_rowi++;
						}

						tmsestr += StH2OUtil.formattext(SFIToolkit.formatValue(trainmetric.getMse(), "%8.0g"), colwidth);
						Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getMse());
						if (m.hasValid()) {
							vmsestr += StH2OUtil.formattext(SFIToolkit.formatValue(validmetric.getMse(), "%8.0g"),
									colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getMse());
						} else {
							vmsestr += StH2OUtil.formattext(" ", colwidth);
							if (nbinvalid > 0 || nmulvalid > 0)
								rtable_rowi++;
						}

						if (m.hasCV()) {
							cvmsestr += StH2OUtil.formattext(SFIToolkit.formatValue(cvmetric.getMse(), "%8.0g"),
									colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getMse());
						} else {
							cvmsestr += StH2OUtil.formattext(" ", colwidth);
							if (nbincv > 0 || nmulcv > 0)
								rtable_rowi++;
						}

						trmsestr += StH2OUtil.formattext(SFIToolkit.formatValue(trainmetric.getRmse(), "%8.0g"),
								colwidth);
						Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getRmse());
						if (m.hasValid()) {
							vrmsestr += StH2OUtil.formattext(SFIToolkit.formatValue(validmetric.getRmse(), "%8.0g"),
									colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getRmse());
						} else {
							vrmsestr += StH2OUtil.formattext(" ", colwidth);
							if (nbinvalid > 0 || nmulvalid > 0)
								rtable_rowi++;
						}

						if (m.hasCV()) {
							cvrmsestr += StH2OUtil.formattext(SFIToolkit.formatValue(cvmetric.getRmse(), "%8.0g"),
									colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getRmse());
						} else {
							cvrmsestr += StH2OUtil.formattext(" ", colwidth);
							if (nbincv > 0 || nmulcv > 0)
								rtable_rowi++;
						}

						tloglossstr += StH2OUtil.formattext(SFIToolkit.formatValue(trainmetric.getLogloss(), "%8.0g"),
								colwidth);
						Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getLogloss());
						if (m.hasValid()) {
							vloglossstr += StH2OUtil.formattext(SFIToolkit.formatValue(validmetric.getLogloss(), "%8.0g"),
									colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getLogloss());
						} else {
							vloglossstr += StH2OUtil.formattext(" ", colwidth);
							if (nbinvalid > 0 || nmulvalid > 0)
								rtable_rowi++;
						}

						if (m.hasCV()) {
							cvloglossstr += StH2OUtil.formattext(SFIToolkit.formatValue(cvmetric.getLogloss(), "%8.0g"),
									colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getLogloss());
						} else {
							cvloglossstr += StH2OUtil.formattext(" ", colwidth);
							if (nbincv > 0 || nmulcv > 0)
								rtable_rowi++;
						}

						tmpcestr += StH2OUtil.formattext(
								SFIToolkit.formatValue(trainmetric.getMean_per_class_error(), "%8.0g"), colwidth);
						Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getMean_per_class_error());
						if (m.hasValid()) {
							vmpcestr += StH2OUtil.formattext(
									SFIToolkit.formatValue(validmetric.getMean_per_class_error(), "%8.0g"), colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getMean_per_class_error());
						} else {
							vmpcestr += StH2OUtil.formattext(" ", colwidth);
							if (nbinvalid > 0 || nmulvalid > 0)
								rtable_rowi++;
						}

						if (m.hasCV()) {
							cvmpcestr += StH2OUtil.formattext(
									SFIToolkit.formatValue(cvmetric.getMean_per_class_error(), "%8.0g"), colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getMean_per_class_error());
						} else {
							cvmpcestr += StH2OUtil.formattext(" ", colwidth);
							if (nbincv > 0 || nmulcv > 0)
								rtable_rowi++;
						}

						// Multinomial models have no AUC, AUCPR or Gini, so only blank cells are
						// appended and the cursor does not move. When binomial rows exist, those
						// matrix cells stay missing.
						taucstr += StH2OUtil.formattext(" ", colwidth);
						vaucstr += StH2OUtil.formattext(" ", colwidth);
						cvaucstr += StH2OUtil.formattext(" ", colwidth);

						taucprstr += StH2OUtil.formattext(" ", colwidth);
						vaucprstr += StH2OUtil.formattext(" ", colwidth);
						cvaucprstr += StH2OUtil.formattext(" ", colwidth);

						tginistr += StH2OUtil.formattext(" ", colwidth);
						vginistr += StH2OUtil.formattext(" ", colwidth);
						cvginistr += StH2OUtil.formattext(" ", colwidth);

					} else if (mcat.equals("Regression")) {

						// Regression models get blank cells in every classification row, so their
						// column keeps its place in the printout.
						tobsstr += StH2OUtil.formattext(" ", colwidth);
						tmsestr += StH2OUtil.formattext(" ", colwidth);
						trmsestr += StH2OUtil.formattext(" ", colwidth);
						tloglossstr += StH2OUtil.formattext(" ", colwidth);
						tmpcestr += StH2OUtil.formattext(" ", colwidth);
						taucstr += StH2OUtil.formattext(" ", colwidth);
						taucprstr += StH2OUtil.formattext(" ", colwidth);
						tginistr += StH2OUtil.formattext(" ", colwidth);
						// Skips the training metric rows (8, or 5 without binomial models); with
						// the validation and CV skips below, this moves the index past the whole
						// classification section for that column.
						rtable_rowi += nbinomial > 0 ? 8 : 5;

						vobsstr += StH2OUtil.formattext(" ", colwidth);
						vmsestr += StH2OUtil.formattext(" ", colwidth);
						vrmsestr += StH2OUtil.formattext(" ", colwidth);
						vloglossstr += StH2OUtil.formattext(" ", colwidth);
						vmpcestr += StH2OUtil.formattext(" ", colwidth);
						vaucstr += StH2OUtil.formattext(" ", colwidth);
						vaucprstr += StH2OUtil.formattext(" ", colwidth);
						vginistr += StH2OUtil.formattext(" ", colwidth);
						if (nbinvalid > 0 || nmulvalid > 0)
							rtable_rowi += nbinomial > 0 ? 8 : 5;

						cvobsstr += StH2OUtil.formattext(" ", colwidth);
						cvmsestr += StH2OUtil.formattext(" ", colwidth);
						cvrmsestr += StH2OUtil.formattext(" ", colwidth);
						cvloglossstr += StH2OUtil.formattext(" ", colwidth);
						cvmpcestr += StH2OUtil.formattext(" ", colwidth);
						cvaucstr += StH2OUtil.formattext(" ", colwidth);
						cvaucprstr += StH2OUtil.formattext(" ", colwidth);
						cvginistr += StH2OUtil.formattext(" ", colwidth);
						if (nbincv > 0 || nmulcv > 0)
							rtable_rowi += nbinomial > 0 ? 8 : 5;
					}
				}

				// Rows are printed metric by metric, in the order the cursor wrote them. Each
				// printed row appends its matrix row name (cls_, then tr, va or cv, then the
				// metric), which keeps names and matrix rows in step.
				StH2OUtil.text("No. of observations", firstcolwidth - 1);
				StH2OUtil.vbar();
				StH2OUtil.text(tobsstr, true);
				StH2OUtil.newline();
				rownames += " cls_tr_obs";
				if (nbinvalid > 0 || nmulvalid > 0) {
					// Validation and CV rows have no label. The blank first column places them
					// under the training row of the same metric.
					StH2OUtil.text(" ", firstcolwidth - 1);
					StH2OUtil.vbar();
					StH2OUtil.text(vobsstr, true);
					StH2OUtil.newline();
					rownames += " cls_va_obs";
				}
				// CV rows follow validation rows for each metric, mirroring the order used when
				// filling the matrix.
				if (nbincv > 0 || nmulcv > 0) {
					StH2OUtil.text(" ", firstcolwidth - 1);
					StH2OUtil.vbar();
					StH2OUtil.text(cvobsstr, true);
					StH2OUtil.newline();
					rownames += " cls_cv_obs";
				}
				StH2OUtil.text("MSE", firstcolwidth - 1);
				StH2OUtil.vbar();
				StH2OUtil.text(tmsestr, true);
				StH2OUtil.newline();
				rownames += " cls_tr_mse";
				if (nbinvalid > 0 || nmulvalid > 0) {
					StH2OUtil.text(" ", firstcolwidth - 1);
					StH2OUtil.vbar();
					StH2OUtil.text(vmsestr, true);
					StH2OUtil.newline();
					rownames += " cls_va_mse";
				}
				if (nbincv > 0 || nmulcv > 0) {
					StH2OUtil.text(" ", firstcolwidth - 1);
					StH2OUtil.vbar();
					StH2OUtil.text(cvmsestr, true);
					StH2OUtil.newline();
					rownames += " cls_cv_mse";
				}

				StH2OUtil.text("RMSE", firstcolwidth - 1);
				StH2OUtil.vbar();
				StH2OUtil.text(trmsestr, true);
				StH2OUtil.newline();
				rownames += " cls_tr_rmse";
				if (nbinvalid > 0 || nmulvalid > 0) {
					StH2OUtil.text(" ", firstcolwidth - 1);
					StH2OUtil.vbar();
					StH2OUtil.text(vrmsestr, true);
					StH2OUtil.newline();
					rownames += " cls_va_rmse";
				}
				if (nbincv > 0 || nmulcv > 0) {
					StH2OUtil.text(" ", firstcolwidth - 1);
					StH2OUtil.vbar();
					StH2OUtil.text(cvrmsestr, true);
					StH2OUtil.newline();
					rownames += " cls_cv_rmse";
				}
				StH2OUtil.text("Logloss", firstcolwidth - 1);
				StH2OUtil.vbar();
				StH2OUtil.text(tloglossstr, true);
				StH2OUtil.newline();
				rownames += " cls_tr_logloss";
				if (nbinvalid > 0 || nmulvalid > 0) {
					StH2OUtil.text(" ", firstcolwidth - 1);
					StH2OUtil.vbar();
					StH2OUtil.text(vloglossstr, true);
					StH2OUtil.newline();
					rownames += " cls_va_logloss";
				}

				if (nbincv > 0 || nmulcv > 0) {
					StH2OUtil.text(" ", firstcolwidth - 1);
					StH2OUtil.vbar();
					StH2OUtil.text(cvloglossstr, true);
					StH2OUtil.newline();
					rownames += " cls_cv_logloss";
				}
				StH2OUtil.text("Mean per class error", firstcolwidth - 1);
				StH2OUtil.vbar();
				StH2OUtil.text(tmpcestr, true);
				StH2OUtil.newline();
				rownames += " cls_tr_mpce";
				if (nbinvalid > 0 || nmulvalid > 0) {
					StH2OUtil.text(" ", firstcolwidth - 1);
					StH2OUtil.vbar();
					StH2OUtil.text(vmpcestr, true);
					StH2OUtil.newline();
					rownames += " cls_va_mpce";
				}
				if (nbincv > 0 || nmulcv > 0) {
					StH2OUtil.text(" ", firstcolwidth - 1);
					StH2OUtil.vbar();
					StH2OUtil.text(cvmpcestr, true);
					StH2OUtil.newline();
					rownames += " cls_cv_mpce";
				}

				// These three rows exist only when a binomial model is present, matching the
				// choice of 8 over 5 rows made earlier.
				if (nbinomial > 0) {

					StH2OUtil.text("AUC", firstcolwidth - 1);
					StH2OUtil.vbar();
					StH2OUtil.text(taucstr, true);
					StH2OUtil.newline();
					rownames += " cls_tr_auc";
					if (nbinvalid > 0 || nmulvalid > 0) {
						StH2OUtil.text(" ", firstcolwidth - 1);
						StH2OUtil.vbar();
						StH2OUtil.text(vaucstr, true);
						StH2OUtil.newline();
						rownames += " cls_va_auc";
					}
					if (nbincv > 0 || nmulcv > 0) {
						StH2OUtil.text(" ", firstcolwidth - 1);
						StH2OUtil.vbar();
						StH2OUtil.text(cvaucstr, true);
						StH2OUtil.newline();
						rownames += " cls_cv_auc";
					}
					StH2OUtil.text("AUCPR", firstcolwidth - 1);
					StH2OUtil.vbar();
					StH2OUtil.text(taucprstr, true);
					StH2OUtil.newline();
					rownames += " cls_tr_aucpr";
					if (nbinvalid > 0 || nmulvalid > 0) {
						StH2OUtil.text(" ", firstcolwidth - 1);
						StH2OUtil.vbar();
						StH2OUtil.text(vaucprstr, true);
						StH2OUtil.newline();
						rownames += " cls_va_aucpr";
					}
					if (nbincv > 0 || nmulcv > 0) {
						StH2OUtil.text(" ", firstcolwidth - 1);
						StH2OUtil.vbar();
						StH2OUtil.text(cvaucprstr, true);
						StH2OUtil.newline();
						rownames += " cls_cv_aucpr";
					}
					StH2OUtil.text("Gini coefficient", firstcolwidth - 1);
					StH2OUtil.vbar();
					StH2OUtil.text(tginistr, true);
					StH2OUtil.newline();
					rownames += " cls_tr_gini";
					if (nbinvalid > 0 || nmulvalid > 0) {
						StH2OUtil.text(" ", firstcolwidth - 1);
						StH2OUtil.vbar();
						StH2OUtil.text(vginistr, true);
						StH2OUtil.newline();
						rownames += " cls_va_gini";
					}
					if (nbincv > 0 || nmulcv > 0) {
						StH2OUtil.text(" ", firstcolwidth - 1);
						StH2OUtil.vbar();
						StH2OUtil.text(cvginistr, true);
						StH2OUtil.newline();
						rownames += " cls_cv_gini";
					}
				}
			}

			// The regression section follows the classification section, under a section divider,
			// and uses only the regression validation and CV counts.
			if (nreg > 0) {
				StH2OUtil.divider(firstcolwidth - 1, (end - start) * colwidth, 2);
				StH2OUtil.newline();
				// Header labels here mirror the classification header but depend on nregvalid and
				// nregcv alone.
				StH2OUtil.text("Training");
				// Print training row
				if (nregvalid > 0)
					StH2OUtil.text("/Validation", firstcolwidth - 1 - 8, false, true);
				else
					StH2OUtil.text(" ", firstcolwidth - 1 - 8, false, true);
				StH2OUtil.vbar();
				for (int i = start; i < end; i++)
					StH2OUtil.text(" ", colwidth);
				StH2OUtil.newline();
				// Print cv row
				if (nregcv > 0) {
					StH2OUtil.text("/Cross validation", firstcolwidth - 1, false, true);
					StH2OUtil.vbar();
					for (int i = start; i < end; i++)
						StH2OUtil.text(" ", colwidth);
					StH2OUtil.newline();

				}
				// One string per regression metric and sample, built the same way as the
				// classification strings.
				String tobsstr = "";
				String vobsstr = "";
				String cvobsstr = "";
				String tmsestr = "";
				String vmsestr = "";
				String cvmsestr = "";
				String trmsestr = "";
				String vrmsestr = "";
				String cvrmsestr = "";
				String tr2str = "";
				String vr2str = "";
				String cvr2str = "";
				String tmrdstr = "";
				String vmrdstr = "";
				String cvmrdstr = "";
				String tmaestr = "";
				String vmaestr = "";
				String cvmaestr = "";
				String trmslestr = "";
				String vrmslestr = "";
				String cvrmslestr = "";

				for (int i = start; i < end; i++) {
					StH2OModel m = models[i];
					mcat = m.getModelCategory();
					// Classification models get blank regression cells and write nothing to the
					// matrix, so their regression rows stay missing.
					if (mcat.equals("Binomial") || mcat.equals("Multinomial")) {
						tobsstr += StH2OUtil.formattext(" ", colwidth);
						tmsestr += StH2OUtil.formattext(" ", colwidth);
						trmsestr += StH2OUtil.formattext(" ", colwidth);
						tr2str += StH2OUtil.formattext(" ", colwidth);
						tmrdstr += StH2OUtil.formattext(" ", colwidth);
						tmaestr += StH2OUtil.formattext(" ", colwidth);
						trmslestr += StH2OUtil.formattext(" ", colwidth);

						vobsstr += StH2OUtil.formattext(" ", colwidth);
						vmsestr += StH2OUtil.formattext(" ", colwidth);
						vrmsestr += StH2OUtil.formattext(" ", colwidth);
						vr2str += StH2OUtil.formattext(" ", colwidth);
						vmrdstr += StH2OUtil.formattext(" ", colwidth);
						vmaestr += StH2OUtil.formattext(" ", colwidth);
						vrmslestr += StH2OUtil.formattext(" ", colwidth);

						cvobsstr += StH2OUtil.formattext(" ", colwidth);
						cvmsestr += StH2OUtil.formattext(" ", colwidth);
						cvrmsestr += StH2OUtil.formattext(" ", colwidth);
						cvr2str += StH2OUtil.formattext(" ", colwidth);
						cvmrdstr += StH2OUtil.formattext(" ", colwidth);
						cvmaestr += StH2OUtil.formattext(" ", colwidth);
						cvrmslestr += StH2OUtil.formattext(" ", colwidth);
					} else if (mcat.equals("Regression")) {
						// Each regression column fills its rows right after the classification
						// section.
						rtable_rowi = nrows - nregrow;
						// The casts assume a Regression model reports StH2ORegressionMetric
						// objects.
						StH2ORegressionMetric trainmetric = (StH2ORegressionMetric) m.getTrainMetric();
						StH2ORegressionMetric validmetric = null;
						if (m.hasValid())
							validmetric = (StH2ORegressionMetric) m.getValidMetric();
						StH2ORegressionMetric cvmetric = null;
						if (m.hasCV())
							cvmetric = (StH2ORegressionMetric) m.getCvMetric();

						tobsstr += StH2OUtil.formattext(SFIToolkit.formatValue(trainmetric.getNobs(), "%8.0g"),
								colwidth);
						// Absent validation or CV values are skipped only when nregvalid or nregcv
						// is nonzero. Example: with nrows 23 and nregrow 7, training obs goes to
						// row 16 and RMSLE to row 22.
						Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getNobs());
						if (m.hasValid()) {
							vobsstr += StH2OUtil.formattext(SFIToolkit.formatValue(validmetric.getNobs(), "%8.0g"),
									colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getNobs());
						} else {
							vobsstr += StH2OUtil.formattext(" ", colwidth);
							if (nregvalid > 0)
								rtable_rowi++;
						}
						if (m.hasCV()) {
							cvobsstr += StH2OUtil.formattext(SFIToolkit.formatValue(cvmetric.getNobs(), "%8.0g"),
									colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getNobs());
						} else {
							cvobsstr += StH2OUtil.formattext(" ", colwidth);
							if (nregcv > 0)
								rtable_rowi++;
						}

						tmsestr += StH2OUtil.formattext(SFIToolkit.formatValue(trainmetric.getMse(), "%8.0g"), colwidth);
						Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getMse());
						if (m.hasValid()) {
							vmsestr += StH2OUtil.formattext(SFIToolkit.formatValue(validmetric.getMse(), "%8.0g"),
									colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getMse());
						} else {
							vmsestr += StH2OUtil.formattext(" ", colwidth);
							if (nregvalid > 0)
								rtable_rowi++;
						}
						if (m.hasCV()) {
							cvmsestr += StH2OUtil.formattext(SFIToolkit.formatValue(cvmetric.getMse(), "%8.0g"),
									colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getMse());
						} else {
							cvmsestr += StH2OUtil.formattext(" ", colwidth);
							if (nregcv > 0)
								rtable_rowi++;
						}

						trmsestr += StH2OUtil.formattext(SFIToolkit.formatValue(trainmetric.getRmse(), "%8.0g"),
								colwidth);
						Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getRmse());
						if (m.hasValid()) {
							vrmsestr += StH2OUtil.formattext(SFIToolkit.formatValue(validmetric.getRmse(), "%8.0g"),
									colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getRmse());
						} else {
							vrmsestr += StH2OUtil.formattext(" ", colwidth);
							if (nregvalid > 0)
								rtable_rowi++;
						}
						if (m.hasCV()) {
							cvrmsestr += StH2OUtil.formattext(SFIToolkit.formatValue(cvmetric.getRmse(), "%8.0g"),
									colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getRmse());
						} else {
							cvrmsestr += StH2OUtil.formattext(" ", colwidth);
							if (nregcv > 0)
								rtable_rowi++;
						}

						// R-squared and the metrics after it exist only for regression. Their
						// write order must match the print order below.
						tr2str += StH2OUtil.formattext(SFIToolkit.formatValue(trainmetric.getR2(), "%8.0g"), colwidth);
						Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getR2());
						if (m.hasValid()) {
							vr2str += StH2OUtil.formattext(SFIToolkit.formatValue(validmetric.getR2(), "%8.0g"),
									colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getR2());
						} else {
							vr2str += StH2OUtil.formattext(" ", colwidth);
							if (nregvalid > 0)
								rtable_rowi++;
						}
						if (m.hasCV()) {
							cvr2str += StH2OUtil.formattext(SFIToolkit.formatValue(cvmetric.getR2(), "%8.0g"),
									colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getR2());
						} else {
							cvr2str += StH2OUtil.formattext(" ", colwidth);
							if (nregcv > 0)
								rtable_rowi++;
						}

						tmrdstr += StH2OUtil.formattext(
								SFIToolkit.formatValue(trainmetric.getMean_residual_deviance(), "%8.0g"), colwidth);
						Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getMean_residual_deviance());
						if (m.hasValid()) {
							vmrdstr += StH2OUtil.formattext(
									SFIToolkit.formatValue(validmetric.getMean_residual_deviance(), "%8.0g"), colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getMean_residual_deviance());
						} else {
							vmrdstr += StH2OUtil.formattext(" ", colwidth);
							if (nregvalid > 0)
								rtable_rowi++;
						}
						if (m.hasCV()) {
							cvmrdstr += StH2OUtil.formattext(
									SFIToolkit.formatValue(cvmetric.getMean_residual_deviance(), "%8.0g"), colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getMean_residual_deviance());
						} else {
							cvmrdstr += StH2OUtil.formattext(" ", colwidth);
							if (nregcv > 0)
								rtable_rowi++;
						}

						tmaestr += StH2OUtil.formattext(SFIToolkit.formatValue(trainmetric.getMae(), "%8.0g"),
								colwidth);
						Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getMae());
						if (m.hasValid()) {
							vmaestr += StH2OUtil.formattext(SFIToolkit.formatValue(validmetric.getMae(), "%8.0g"),
									colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getMae());
						} else {
							vmaestr += StH2OUtil.formattext(" ", colwidth);
							if (nregvalid > 0)
								rtable_rowi++;
						}
						if (m.hasCV()) {
							cvmaestr += StH2OUtil.formattext(SFIToolkit.formatValue(cvmetric.getMae(), "%8.0g"),
									colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getMae());
						} else {
							cvmaestr += StH2OUtil.formattext(" ", colwidth);
							if (nregcv > 0)
								rtable_rowi++;
						}

						// RMSLE is the seventh and last regression metric; with validation and CV
						// both present, the cursor reaches nrows after it.
						trmslestr += StH2OUtil.formattext(SFIToolkit.formatValue(trainmetric.getRmsle(), "%8.0g"),
								colwidth);
						Matrix.storeMatrixAt(rtable, rtable_rowi++, i, trainmetric.getRmsle());
						if (m.hasValid()) {
							vrmslestr += StH2OUtil.formattext(SFIToolkit.formatValue(validmetric.getRmsle(), "%8.0g"),
									colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, validmetric.getRmsle());
						} else {
							vrmslestr += StH2OUtil.formattext(" ", colwidth);
							if (nregvalid > 0)
								rtable_rowi++;
						}
						if (m.hasCV()) {
							cvrmslestr += StH2OUtil.formattext(SFIToolkit.formatValue(cvmetric.getRmsle(), "%8.0g"),
									colwidth);
							Matrix.storeMatrixAt(rtable, rtable_rowi++, i, cvmetric.getRmsle());
						} else {
							cvrmslestr += StH2OUtil.formattext(" ", colwidth);
							if (nregcv > 0)
								rtable_rowi++;
						}
					}
				}

				// Regression rows are named with the reg_ prefix, in the same order the cursor
				// filled them.
				StH2OUtil.text("No. of observations", firstcolwidth - 1);
				StH2OUtil.vbar();
				StH2OUtil.text(tobsstr, true);
				StH2OUtil.newline();
				rownames += " reg_tr_obs";
				// Validation and CV rows are printed only when some regression model has them,
				// matching nregrow.
				if (nregvalid > 0) {
					StH2OUtil.text(" ", firstcolwidth - 1);
					StH2OUtil.vbar();
					StH2OUtil.text(vobsstr, true);
					StH2OUtil.newline();
					rownames += " reg_va_obs";
				}
				if (nregcv > 0) {
					StH2OUtil.text(" ", firstcolwidth - 1);
					StH2OUtil.vbar();
					StH2OUtil.text(cvobsstr, true);
					StH2OUtil.newline();
					rownames += " reg_cv_obs";
				}

				StH2OUtil.text("MSE", firstcolwidth - 1);
				StH2OUtil.vbar();
				StH2OUtil.text(tmsestr, true);
				StH2OUtil.newline();
				rownames += " reg_tr_mse";
				if (nregvalid > 0) {
					StH2OUtil.text(" ", firstcolwidth - 1);
					StH2OUtil.vbar();
					StH2OUtil.text(vmsestr, true);
					StH2OUtil.newline();
					rownames += " reg_va_mse";
				}
				if (nregcv > 0) {
					StH2OUtil.text(" ", firstcolwidth - 1);
					StH2OUtil.vbar();
					StH2OUtil.text(cvmsestr, true);
					StH2OUtil.newline();
					rownames += " reg_cv_mse";
				}
				StH2OUtil.text("RMSE", firstcolwidth - 1);
				StH2OUtil.vbar();
				StH2OUtil.text(trmsestr, true);
				StH2OUtil.newline();
				rownames += " reg_tr_rmse";
				if (nregvalid > 0) {
					StH2OUtil.text(" ", firstcolwidth - 1);
					StH2OUtil.vbar();
					StH2OUtil.text(vrmsestr, true);
					StH2OUtil.newline();
					rownames += " reg_va_rmse";
				}
				if (nregcv > 0) {
					StH2OUtil.text(" ", firstcolwidth - 1);
					StH2OUtil.vbar();
					StH2OUtil.text(cvrmsestr, true);
					StH2OUtil.newline();
					rownames += " reg_cv_rmse";
				}
				StH2OUtil.text("R-squared", firstcolwidth - 1);
				StH2OUtil.vbar();
				StH2OUtil.text(tr2str, true);
				StH2OUtil.newline();
				rownames += " reg_tr_r2";
				if (nregvalid > 0) {
					StH2OUtil.text(" ", firstcolwidth - 1);
					StH2OUtil.vbar();
					StH2OUtil.text(vr2str, true);
					StH2OUtil.newline();
					rownames += " reg_va_r2";
				}
				if (nregcv > 0) {
					StH2OUtil.text(" ", firstcolwidth - 1);
					StH2OUtil.vbar();
					StH2OUtil.text(cvr2str, true);
					StH2OUtil.newline();
					rownames += " reg_cv_r2";
				}
				StH2OUtil.text("Mean residual deviance", firstcolwidth - 1);
				StH2OUtil.vbar();
				StH2OUtil.text(tmrdstr, true);
				StH2OUtil.newline();
				rownames += " reg_tr_mrd";
				if (nregvalid > 0) {
					StH2OUtil.text(" ", firstcolwidth - 1);
					StH2OUtil.vbar();
					StH2OUtil.text(vmrdstr, true);
					StH2OUtil.newline();
					rownames += " reg_va_mrd";
				}
				if (nregcv > 0) {
					StH2OUtil.text(" ", firstcolwidth - 1);
					StH2OUtil.vbar();
					StH2OUtil.text(cvmrdstr, true);
					StH2OUtil.newline();
					rownames += " reg_cv_mrd";
				}
				StH2OUtil.text("MAE", firstcolwidth - 1);
				StH2OUtil.vbar();
				StH2OUtil.text(tmaestr, true);
				StH2OUtil.newline();
				rownames += " reg_tr_mae";
				if (nregvalid > 0) {
					StH2OUtil.text(" ", firstcolwidth - 1);
					StH2OUtil.vbar();
					StH2OUtil.text(vmaestr, true);
					StH2OUtil.newline();
					rownames += " reg_va_mae";
				}
				if (nregcv > 0) {
					StH2OUtil.text(" ", firstcolwidth - 1);
					StH2OUtil.vbar();
					StH2OUtil.text(cvmaestr, true);
					StH2OUtil.newline();
					rownames += " reg_cv_mae";
				}
				StH2OUtil.text("RMSLE", firstcolwidth - 1);
				StH2OUtil.vbar();
				StH2OUtil.text(trmslestr, true);
				StH2OUtil.newline();
				rownames += " reg_tr_rmsle";
				if (nregvalid > 0) {
					StH2OUtil.text(" ", firstcolwidth - 1);
					StH2OUtil.vbar();
					StH2OUtil.text(vrmslestr, true);
					StH2OUtil.newline();
					rownames += " reg_va_rmsle";
				}
				if (nregcv > 0) {
					StH2OUtil.text(" ", firstcolwidth - 1);
					StH2OUtil.vbar();
					StH2OUtil.text(cvrmslestr, true);
					StH2OUtil.newline();
					rownames += " reg_cv_rmsle";
				}
			}

			// The closing divider and a blank line end each block before the next slice of models.
			StH2OUtil.divider(firstcolwidth - 1, (end - start) * colwidth, 3);
			StH2OUtil.newline();
			StH2OUtil.newline();
		}
		// Column names come from the split name list, and row names from the last block's list.
		// The row-name count equals nrows because each name is appended exactly when its row was
		// counted. trim removes the leading space that each append adds.
		Matrix.setMatrixColNames(rtable, estnames);
		Matrix.setMatrixRowNames(rtable, rownames.trim().split(" "));
		// When kept, the temporary matrix becomes the returned matrix table; otherwise it is
		// dropped so it does not remain after the call.
		if (savertable)
			SFIToolkit.executeCommand("return matrix table =" + rtable, false);
		else
			SFIToolkit.executeCommand("matrix drop " + rtable, false);

	}

	/**
	 * Shows the fit table for the named results, or for all of them with _all or *. Names go
	 * through StH2OUtil.getUnique, and the first name not in the registry returns the not-found
	 * code before anything is printed or returned.
	 */
	public static int doGof(String modelnames, String title) {
		String[] estnames = null;
		// With _all, the column order is the HashMap's iteration order, which the map does not
		// define.
		if (modelnames.equals("_all") || modelnames.equals("*"))
			estnames = models.keySet().toArray(new String[0]);
		else {
			estnames = StH2OUtil.getUnique(modelnames);
			for (int i = 0; i < estnames.length; i++) {
				if (!models.containsKey(estnames[i]))
					return StH2OUtil.notFound("estimation result", estnames[i]);
			}
		}

		// Models are gathered in name order, so models[i] and the i-th name describe the same
		// column.
		StH2OModel[] estmodels = new StH2OModel[estnames.length];
		for (int i = 0; i < estnames.length; i++)
			estmodels[i] = models.get(estnames[i]);

		// An optional title is printed between blank lines; without one, a single blank line
		// precedes the table.
		if (title != null) {
			StH2OUtil.newline();
			StH2OUtil.textln(title);
			StH2OUtil.newline();
		} else
			StH2OUtil.newline();

		// Earlier returned results are cleared first, so the names local and the table matrix
		// added afterwards form the returned results. Clearing after the display would discard the
		// table.
		SFIToolkit.executeCommand("return clear", false);
		// The names are joined with spaces, both for the returned local and for
		// displayEstimatesTable, which splits them again on single spaces. The columns therefore
		// keep this order.
		SFIToolkit.executeCommand("return local names =\"" + StH2OUtil.getListWithSpace(estnames) + "\"", false);
		displayEstimatesTable(estmodels, StH2OUtil.getListWithSpace(estnames), true);

		return 0;

	}

}
