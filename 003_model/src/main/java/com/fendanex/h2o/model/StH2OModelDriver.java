/*
 * Drives model commands over an H2O cluster: training random forest and gradient boosting models,
 * replaying stored estimates, predicting, and computing confusion matrices, each returning 0 or a
 * nonzero error code. Training builds a model object from a parameter set, fits it directly or
 * through a grid search, fetches the fitted model, keeps it in current_model and writes estimation
 * results. Replay, prediction and the confusion matrix read e() globals to confirm the last
 * estimates came from an h2oml command, then dispatch on e(method) to the matching model type held
 * in current_model. Frames are looked up in the StH2OFrameDriver registry, and postestimation
 * state lives in StH2OPostest.
 */
package com.fendanex.h2o.model;

import com.fendanex.h2o.StH2OError;
import com.fendanex.h2o.StH2OParser;
import com.fendanex.h2o.StH2OUtil;
import com.fendanex.h2o.frame.StH2OFrame;
import com.fendanex.h2o.frame.StH2OFrameDriver;
import com.fendanex.h2o.frame.StH2OFrameUtil;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.Missing;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.Scalar;
import java.util.Map;

/**
 * Static-only driver whose one piece of state, current_model, links training to every later
 * replay, predict and estat call.
 */
public class StH2OModelDriver {
    /**
     * Null until the first successful doRandomForest or doGBM, then replaced by each fit or
     * replay; doPredict refuses to run while it is null, and the estat and replay paths cast it to
     * the type named by e(method).
     */
    public static StH2OModel current_model = null;

    /**
     * Private constructor so the class is never instantiated.
     */
    private StH2OModelDriver() {}

    // Get response type
    public static int getResponseType(StH2OCluster stcluster,
                                      String response) {
        // A current frame must be set before the response can be resolved against its columns.
        if (StH2OFrameDriver.curframe == null)
            return StH2OError.noCurrentFrameSetForH2OML();

        // Only one variable is accepted; splitting on single spaces means "y x" gives two tokens
        // and fails with code 103.
        if (response.split(" ").length > 1) {
            SFIToolkit.errorln("too many variables specified");
            return 103;
        }

        StH2OFrame curfr = StH2OFrameDriver.h2oframes.get(StH2OFrameDriver.curframe);
        // Column names, types and cardinalities are read from the frame object, so an incomplete
        // frame is loaded first and the loaded object is put back under the same key for later
        // callers.
        if (!curfr.isComplete()) {
            if (curfr.load(-1L, -1L) > 0)
                return 198;
            StH2OFrameDriver.h2oframes.replace(StH2OFrameDriver.curframe, curfr);
        }

        String[] colNames = curfr.getColNames();
        String[] colTypes = curfr.getColTypes();
        int[] colCards = curfr.getCardinality();

        // getVarlist returns a map with "rc" and the resolved "varlist", which turns the user's
        // spelling into an exact column name before the index lookup.
        Map<String, Object> result = StH2OParser.getVarlist(colNames, response,
                                                            null, true, false);
        int rc = (Integer) result.get("rc");
        if (rc > 0)
            return rc;
        response = (String) result.get("varlist");
        int colidx = StH2OFrameUtil.getColumnIndex(colNames, response);

        // Reports the response column type as s(resptype); for an "enum" column its cardinality is
        // also returned as s(resplevel), e.g. a three-level factor gives resplevel 3.
        SFIToolkit.executeCommand("sreturn local resptype \"" +
                                  colTypes[colidx].trim() + "\"", false);
        if (colTypes[colidx].equals("enum"))
            SFIToolkit.executeCommand("sreturn local resplevel " + colCards[colidx], false);

        return 0;
    }

    // Train random forest model for classification or regression
    public static int doRandomForest(StH2OCluster stcluster,
                                     StH2ORandomForestParameters drfargs) {
        // Parameters and algorithm name must be set before training, since both train paths below
        // take this object as their input.
        StH2ORandomForestModel stdrf = new StH2ORandomForestModel();
        stdrf.set_Parms(drfargs);
        stdrf.setAlgoName("drf");
        stdrf.showBalanceClass();

        // Fit model
        String modelid = null;
        // Without a grid the model trains itself; with one, the grid is parsed from the same
        // parameters, trains through this model and is attached so results can refer to it.
        if (drfargs.getGrid() == null)
            modelid = stdrf.train(stcluster);
        else {
            StH2OGrid stgrid = new StH2OGrid();
            if (stgrid.parseGrid(drfargs) > 0)
                return 198;
            modelid = stgrid.train(stcluster, stdrf);
            stdrf.setGrid(stgrid);
        }
        // A null id from either path means training failed, reported as 198 with current_model
        // left unchanged.
        if (modelid == null)
            return 198;
        stdrf.setModelId(modelid);

        // Fetches the fitted model from the cluster by its id before it becomes current and its
        // results are stored.
        stdrf.getModel(stcluster, false);

        // Save model
        current_model = stdrf;

        // Show results
        stdrf.storeEstimateResults(null);

        // Reset
        StH2OPostest.resetCurrent();
        StH2OGrid.current_grid_models = null;
        StH2OGrid.current_grid_max_id = 0;

        return 0;
    }

    // Train gradient boosting model for classification or regression
    public static int doGBM(StH2OCluster stcluster,
                            StH2OGBMParameters gbmargs) {
        // Same sequence as doRandomForest with GBM parameters and the "gbm" algorithm name: set
        // parameters, train directly or by grid, fetch, store, reset.
        StH2OGBMModel stgbm = new StH2OGBMModel();
        stgbm.set_Parms(gbmargs);
        stgbm.setAlgoName("gbm");
        stgbm.showBalanceClass();

        // Fit model
        String modelid = null;
        // Grid search is chosen only when the parameters carry a grid specification; otherwise one
        // model is trained.
        if (gbmargs.getGrid() == null)
            modelid = stgbm.train(stcluster);
        else {
            StH2OGrid stgrid = new StH2OGrid();
            if (stgrid.parseGrid(gbmargs) > 0)
                return 198;
            modelid = stgrid.train(stcluster, stgbm);
            stgbm.setGrid(stgrid);
        }
        // A null model id stops here with 198, before current_model or any shared state is
        // touched.
        if (modelid == null)
            return 198;
        stgbm.setModelId(modelid);

        stgbm.getModel(stcluster, false);

        // Save model
        current_model = stgbm;

        // Show results
        stgbm.storeEstimateResults(null);

        // Reset
        StH2OPostest.resetCurrent();
        StH2OGrid.current_grid_models = null;
        StH2OGrid.current_grid_max_id = 0;

        return 0;
    }

    // Replay the last estimates
    public static int doReplay(StH2OCluster stcluster) {
        // The replay target is described entirely by e() globals written when the estimates were
        // stored: command, method, model id, optional grid id and optional restore name.
        String estcmd = Macro.getGlobal("e(cmd)");
        String estmethod = Macro.getGlobal("e(method)");
        String modelid = Macro.getGlobal("e(model_id)");
        String gridid = Macro.getGlobal("e(grid_id)");
        String restoreName = Macro.getGlobal("e(restore)");

        if (!estcmd.startsWith("h2oml"))
            return StH2OError.lastEstimateNotFound();

        StH2OGrid stgrid = null;
        // A grid id means the estimates came from a grid search; the grid object is taken from
        // current_model rather than rebuilt.
        if (gridid != null)
            stgrid = current_model.getGrid();

        StH2OModel restoreModel = null;
        // A restore name that matches a model saved in StH2OEstimatesDriver.models reuses that
        // saved object instead of fetching from the cluster.
        if (restoreName != null && StH2OEstimatesDriver.models.containsKey(restoreName))
            restoreModel = StH2OEstimatesDriver.models.get(restoreName);

        if (estmethod.equals("randomforest")) {
            StH2ORandomForestModel stdrf = null;
            if (restoreModel != null) {
                stdrf = (StH2ORandomForestModel) restoreModel;
            }
            else {
                // With no saved model, a new one is rebuilt from the stored model id, sharing the
                // parameter object of current_model, and fetched from the cluster.
                stdrf = new StH2ORandomForestModel();
                stdrf.setAlgoName("drf");
                stdrf.setModelId(modelid);
                stdrf.set_Parms((StH2ORandomForestParameters) current_model.get_Parms());
                stdrf.setGrid(stgrid);
                stdrf.getModel(stcluster, false);
            }

            // Reset test results
            stdrf.setTestMetric(null);
            stdrf.setTestFrame(null);

            // Save model
            current_model = stdrf;

            // Show results
            stdrf.storeEstimateResults(restoreName);
        }
        else if (estmethod.equals("gbm")) {
            // GBM branch mirrors the random forest branch: reuse a restored model, or rebuild from
            // the model id and current parameters and fetch.
            StH2OGBMModel stgbm = null;
            if (restoreModel != null) {
                stgbm = (StH2OGBMModel) restoreModel;
            }
            else {
                stgbm = new StH2OGBMModel();
                stgbm.setAlgoName("gbm");
                stgbm.setModelId(modelid);
                stgbm.set_Parms((StH2OGBMParameters) current_model.get_Parms());
                stgbm.setGrid(stgrid);
                stgbm.getModel(stcluster, false);
            }

            // Reset test results
            stgbm.setTestMetric(null);
            // Clearing the test frame together with the test metric keeps the two consistent.
            stgbm.setTestFrame(null);

            // Save model
            current_model = stgbm;

            // Show results
            stgbm.storeEstimateResults(restoreName);
        }
        else
            return StH2OError.lastEstimateNotFound();

        return 0;
    }

    // Generate predictions from the last estimates
    public static int doPredict(StH2OCluster stcluster,
                                String preds, boolean bmu, boolean bpr,
                                boolean bclass, double threshold,
                                String outcome, String frame) {
        String estcmd = Macro.getGlobal("e(cmd)");
        String estmethod = Macro.getGlobal("e(method)");

        // Prediction requires both h2oml estimates in e() and a model in memory.
        if (!estcmd.startsWith("h2oml") || current_model == null)
            return StH2OError.lastEstimateNotFound();

        // Without an explicit frame, the target is picked in order: the current frame for default
        // postestimation; otherwise the postestimation frame, then e(train_frame) for training or
        // e(valid_frame) for validation; cross-validation has no frame to predict on and is
        // rejected.
        if (frame == null) {
            if (StH2OPostest.current_type == StH2OPostest.PostestType.DEFAULT) {
                if (StH2OFrameDriver.curframe == null)
                    return StH2OError.noCurrentFrameSetForH2OML();
                frame = StH2OFrameDriver.curframe;
            }
            else {
                if (StH2OPostest.current_frame != null)
                    frame = StH2OPostest.current_frame;
                else if (StH2OPostest.current_type == StH2OPostest.PostestType.TRAIN)
                    frame = Macro.getGlobal("e(train_frame)");
                else if (StH2OPostest.current_type == StH2OPostest.PostestType.VALID) {
                    frame = Macro.getGlobal("e(valid_frame)");
                    if (frame == null)
                        return StH2OError.validationNotPerformed("current model");
                }
                else if (StH2OPostest.current_type == StH2OPostest.PostestType.CV)
                    return StH2OError.cvNotValidForPredict();
            }
        }

        // Whichever way it was chosen, the frame name must be registered in
        // StH2OFrameDriver.h2oframes.
        if (!StH2OFrameDriver.h2oframes.containsKey(frame))
            return StH2OError.frameNotFound(frame);

        if (estmethod.equals("randomforest")) {
            StH2ORandomForestModel drf = (StH2ORandomForestModel) current_model;
            // A frame other than the training frame is checked against the model parameters first;
            // any failure returns 198 before predict is called.
            if (!drf.getParms().getTrainingFrame().equals(frame)) {
                StH2OFrame predframe = StH2OFrameDriver.h2oframes.get(frame);
                if (StH2OModelUtil.validateFrame(drf.get_Parms(), predframe, true) > 0)
                    return 198;
            }
            // Prediction options pass through unchanged; the model's predict return code is
            // returned as is.
            return drf.predict(stcluster, preds, bmu, bpr, bclass,
                               threshold, outcome, frame);
        }
        else if (estmethod.equals("gbm")) {
            StH2OGBMModel gbm = (StH2OGBMModel) current_model;
            // GBM branch applies the same training-frame shortcut and frame validation as the
            // random forest branch.
            if (!gbm.getParms().getTrainingFrame().equals(frame)) {
                StH2OFrame predframe = StH2OFrameDriver.h2oframes.get(frame);
                if (StH2OModelUtil.validateFrame(gbm.get_Parms(), predframe, true) > 0)
                    return 198;
            }
            return gbm.predict(stcluster, preds, bmu, bpr, bclass,
                               threshold, outcome, frame);
        }

        // A method other than randomforest or gbm does not support h2omlpredict.
        return StH2OError.postestimationNotValid("h2omlpredict");
    }

    // Calculate confusion matrix metrics
    private static double[] calculateMetrics(double tns, double fns,
                                             double fps, double tps) {
        // Returns 14 values in fixed order: f1, f2, f0point5, accuracy, precision, recall,
        // specificity, min and mean per-class accuracy, tnr, fnr, fpr, tpr, mcc;
        // getConfusionMatrixMetrics indexes into this layout.
        double[] val = new double[14];
        double f1 = 0, f2 = 0, f0point5 = 0, accuracy = 0;
        double precision = 0, recall = 0, specificity = 0;
        double mcc = 0, min_per_class_accuracy = 0;
        double mean_per_class_accuracy = 0, tnr = 0, fnr = 0;
        double fpr = 0, tpr = 0;

        // Example with tns=50, fns=10, fps=5, tps=35: fpr=5/55≈0.091 so tnr≈0.909, and
        // tpr=35/45≈0.778 so fnr≈0.222.
        fpr = fps / (fps + tns);
        tnr = 1 - fpr;

        tpr = tps / (tps + fns);
        fnr = 1 - tpr;

        // For the same counts, precision=35/40=0.875 and recall equals tpr, 0.778.
        precision = tps / (tps + fps);
        recall = tps / (tps + fns);

        // When precision and recall are both effectively zero every F score would be 0/0, so all
        // three are set to the missing value.
        if (precision < 1E-6 && recall < 1E-6)
            f1 = f2 = f0point5 = Missing.getValue();
        else {
            // F-beta with beta 1, 2 and 0.5; for the example, f1 = 2*0.875*0.778/(0.875+0.778) ≈
            // 0.824, while beta 2 weights recall more and beta 0.5 weights precision more.
            f1 = (1 + Math.pow(1, 2)) * (precision * recall) /
                 (Math.pow(1, 2) * precision + recall);
            f2 = (1 + Math.pow(2, 2)) * (precision * recall) /
                 (Math.pow(2, 2) * precision + recall);
            f0point5 = (1 + Math.pow(0.5, 2)) * (precision * recall) /
                       (Math.pow(0.5, 2) * precision + recall);
        }

        // Example accuracy is (35+50)/100 = 0.85.
        accuracy = (tps + tns) / (tps + tns + fps + fns);

        specificity = tns / (tns + fps);

        // MCC numerator for the example is 35*50-5*10=1700; the denominator sqrt(40*45*55*60)≈2437
        // gives mcc≈0.698.
        mcc = tps * tns - fps * fns;
        // A near-zero numerator or product of margins sets mcc to 0 instead of dividing by
        // (almost) zero.
        if (Math.abs(mcc) < 1E-6 || Math.abs((tps+fps)*(tps+fns)*(tns+fps)*(tns+fns)) < 1E-6)
            mcc = 0;
        else {
            mcc = mcc / Math.sqrt((tps+fps)*(tps+fns)*(tns+fps)*(tns+fns));
            // Clamping keeps rounding from pushing the coefficient past its defined range of -1 to
            // 1.
            if (mcc > 1)
                mcc = 1;
            else if (mcc < -1)
                mcc = -1;
        }

        // The example gives min(0.909, 0.778)=0.778 here and 0.5*(0.778+0.909)≈0.843 for the mean
        // below.
        min_per_class_accuracy = tnr < tpr ? tnr : tpr;

        mean_per_class_accuracy = 0.5 * (tps / (tps+fns) + tns / (tns+fps));

        val[0] = f1;
        val[1] = f2;
        val[2] = f0point5;
        val[3] = accuracy;
        val[4] = precision;
        val[5] = recall;
        val[6] = specificity;
        val[7] = min_per_class_accuracy;
        val[8] = mean_per_class_accuracy;
        val[9] = tnr;
        val[10] = fnr;
        val[11] = fpr;
        val[12] = tpr;
        val[13] = mcc;

        return val;
    }

    // Get confusion matrix based on the specified metric and threshold
    private static double[] getConfusionMatrixMetrics(StH2OTwoDimTable sttdt,
                                                      double threshold,
                                                      String metric) {
        // The threshold table is read as rows of (threshold, tn, fn, fp, tp), and the row picked
        // below is copied out whole.
        double[] res = new double[5];    // threshold, tn, fn, fp, tp
        int idx = -1;

        Object[][] cellv = sttdt.getCellValues();

        double[] ths = new double[cellv.length];
        for (int i = 0; i < cellv.length; i++)
            ths[i] = (Double) cellv[i][0];

        int nrow = ths.length;
        double[] mvalue = new double[nrow];
        double maxv = 0, minv = 0;
        double tns = 0, fns = 0, fps = 0, tps = 0;
        double[] values = null;

        // Computes the chosen metric for each threshold row; tn, fn, fp and tp come straight from
        // the counts, the rest from the calculateMetrics layout.
        for (int i = 0; i < nrow; i++) {
            tns = (Double) cellv[i][1];
            fns = (Double) cellv[i][2];
            fps = (Double) cellv[i][3];
            tps = (Double) cellv[i][4];

            values = calculateMetrics(tns, fns, fps, tps);
            // With metric null only the row counts are read here, and the row is chosen by
            // threshold further down.
            if (metric != null) {
                switch (metric) {
                    case "f1":
                        mvalue[i] = values[0];
                        break;
                    case "f2":
                        mvalue[i] = values[1];
                        break;
                    case "f0point5":
                        mvalue[i] = values[2];
                        break;
                    case "accuracy":
                        mvalue[i] = values[3];
                        break;
                    case "precision":
                        mvalue[i] = values[4];
                        break;
                    case "recall":
                        mvalue[i] = values[5];
                        break;
                    case "specificity":
                        mvalue[i] = values[6];
                        break;
                    case "min_per_class_accuracy":
                        mvalue[i] = values[7];
                        break;
                    case "mean_per_class_accuracy":
                        mvalue[i] = values[8];
                        break;
                    case "tn":
                        mvalue[i] = tns;
                        break;
                    case "fn":
                        mvalue[i] = fns;
                        break;
                    case "fp":
                        mvalue[i] = fps;
                        break;
                    case "tp":
                        mvalue[i] = tps;
                        break;
                    case "tnr":
                        mvalue[i] = values[9];
                        break;
                    case "fnr":
                        mvalue[i] = values[10];
                        break;
                    case "fpr":
                        mvalue[i] = values[11];
                        break;
                    case "tpr":
                        mvalue[i] = values[12];
                        break;
                    case "mcc":
                        mvalue[i] = values[13];
                        break;
                }
            }
        }

        if (metric != null) {
            // fn, fp, fnr and fpr are errors, so the smallest wins; strict less-than keeps the
            // first row among ties.
            if (metric.equals("fn") || metric.equals("fp") ||
                metric.equals("fnr") || metric.equals("fpr")) {
                minv = mvalue[0];
                idx = 0;
                for (int i = 1; i < nrow; i++) {
                    if (mvalue[i] < minv) {
                        minv = mvalue[i];
                        idx = i;
                    }
                }
            }
            else {
                // For the remaining metrics the largest wins; the search starts from the first
                // non-missing value, e.g. [missing, 0.4, 0.7, 0.6] starts at 0.4 and ends on index
                // 2, and missing entries never replace the maximum.
                int start = 0;
                for (int i = 0; i < nrow; i++) {
                    if (!Missing.isMissing(mvalue[i])) {
                        start = i;
                        break;
                    }
                }
                start = start >= nrow ? 0 : start;
                maxv = mvalue[start];
                idx = start;
                for (int i = 1; i < nrow; i++) {
                    if (mvalue[i] > maxv && !Missing.isMissing(mvalue[i])) {
                        maxv = mvalue[i];
                        idx = i;
                    }
                }
            }
        }
        else
            idx = getMetricIndex(ths, threshold);

        res[0] = ths[idx];
        res[1] = (Double) cellv[idx][1];
        res[2] = (Double) cellv[idx][2];
        res[3] = (Double) cellv[idx][3];
        res[4] = (Double) cellv[idx][4];

        return res;
    }

    // Do confusion matrix
    private static int doEstat_confusionmat(StH2OModel stmodel,
                                            StH2OPostest postest,
                                            double threshold, String metric,
                                            String[] labels, boolean browtotals,
                                            boolean bcoltotals, boolean berrors,
                                            boolean brate) {
        StH2OMetric stmm = null;
        String h2ometric = null;

        // The metric is chosen by postestimation sample; for the test sample an unset frame
        // defaults to the model's stored test frame, and any other type uses the evaluate metric.
        if (postest.getType() == StH2OPostest.PostestType.TRAIN) {
            stmm = stmodel.getTrainMetric();
        }
        else if (postest.getType() == StH2OPostest.PostestType.VALID) {
            stmm = stmodel.getValidMetric();
        }
        else if (postest.getType() == StH2OPostest.PostestType.CV) {
            stmm = stmodel.getCvMetric();
        }
        else if (postest.getType() == StH2OPostest.PostestType.TEST) {
            stmm = stmodel.getTestMetric();
            if (postest.getFrame() == null)
                postest.setFrame(stmodel.getTestFrame());
        }
        else if (postest.getType() == StH2OPostest.PostestType.NOTEST)
            stmm = stmodel.getNoTestMetric();
        else
            stmm = stmodel.getEvaluateMetric();

        // A missing metric is reported with an error specific to the sample that was not computed.
        if (stmm == null) {
            if (postest.getType() == StH2OPostest.PostestType.TRAIN)
                return StH2OError.estatOnlyAvailable("confmatrix", "classification");
            else if (postest.getType() == StH2OPostest.PostestType.VALID)
                return StH2OError.validationNotPerformed("current model");
            else if (postest.getType() == StH2OPostest.PostestType.CV)
                return StH2OError.cvNotPerformed("current model");
            else if (postest.getType() == StH2OPostest.PostestType.TEST)
                return StH2OError.testNotPerformed("current model");
            else
                return StH2OError.evaluationNotPerformed(postest.getFrame(),
                                                         "current model");
        }
        // Only binomial and multinomial metrics have a confusion matrix; anything else is treated
        // as regression.
        if (!(stmm instanceof StH2OBinomialMetric) &&
            !(stmm instanceof StH2OMultinomialMetric))
            return StH2OError.estatNotAvailable("confmatrix", "regression");
        if (stmm instanceof StH2OMultinomialMetric) {
            // Threshold and metric selection are only for two-class models; a threshold below zero
            // means none was given.
            if (threshold >= 0)
                return StH2OError.optionOnlyAvailable("{bf:threshold()}", "binary classification");
            if (metric != null)
                return StH2OError.optionOnlyAvailable("{bf:metric()}", "binary classification");
        }
        else {
            if (metric != null) {
                // The user's metric name is mapped to its H2O name and validated before it is used
                // to pick a threshold row.
                h2ometric = StH2OModelGlobal.getH2OMetric(metric);
                if (StH2OModelGlobal.checkBinMetric(h2ometric) > 0)
                    return 198;
            }
        }

        String[] clslbls = stmm.getDomain();
        if (clslbls == null)
            return StH2OError.failedToRetrieveFromH2O("confusion matrix");

        // The domain is copied so that replacing labels does not alter the metric's own domain
        // array.
        String[] domain = new String[clslbls.length];
        for (int i = 0; i < clslbls.length; i++)
            domain[i] = clslbls[i];

        if (labels != null) {
            // Custom labels must match the number of response categories one to one and replace
            // them in order.
            if (labels.length != domain.length) {
                SFIToolkit.errorln("number of labels specified " +
                		"in option {bf:labels()} must be equal to " +
                		"number of categories in the response variable");
                return 198;
            }
            for (int i = 0; i < labels.length; i++)
                domain[i] = labels[i];
        }

        int nclasses = domain.length;
        double[][] confval = null;
        double threshval = -1;
        double[] mvalues = null;

        // With neither option the stored confusion matrix is used; for two classes the threshold
        // shown is the one that maximizes F1.
        if (threshold < 0 && metric == null) {
            confval = stmm.getCm();
            if (nclasses == 2) { // default f1
                mvalues = getConfusionMatrixMetrics(((StH2OBinomialMetric) stmm).getThreshmetric(), -1, "f1");
                threshval = mvalues[0];
            }
        }
        else {
            // Otherwise a 2x2 matrix is rebuilt from the selected row, with rows as actual and
            // columns as predicted: [tn, fp; fn, tp].
            mvalues = getConfusionMatrixMetrics(((StH2OBinomialMetric) stmm).getThreshmetric(), threshold, h2ometric);
            confval = new double[2][2];
            confval[0][0] = mvalues[1];
            confval[0][1] = mvalues[3];
            confval[1][0] = mvalues[2];
            confval[1][1] = mvalues[4];
            threshval = mvalues[0];
        }

        // The matrix is wrapped in a table with the (possibly relabeled) domain as both row and
        // column headers so it can be stored as a return matrix.
        StH2OTwoDimTable confusionmatrix = new StH2OTwoDimTable();
        confusionmatrix.setNrows(nclasses);
        confusionmatrix.setNcols(nclasses);
        confusionmatrix.setColHeaders(domain, false);
        confusionmatrix.setRowHeaders(domain);
        Double[][] cellvalues = new Double[nclasses][nclasses];
        for (int i = 0; i < nclasses; i++) {
            for (int j = 0; j < nclasses; j++)
                cellvalues[i][j] = confval[i][j];
        }
        confusionmatrix.setCellValues(cellvalues);

        // Earlier r() results are cleared before the matrix and its scalars and macros are
        // written.
        SFIToolkit.executeCommand("return clear", false);
        if (confusionmatrix.storeRetMatrix("confmatrix", true, false) > 0)
            return StH2OError.failedToStorePostestTable("r(confmatrix)");
        // For two classes threshold_a holds the threshold actually used; a requested threshold is
        // also returned as threshold, otherwise the metric that chose it is returned as metric and
        // metric_desc.
        if (nclasses == 2) {
            Scalar.setValue("threshold_a", threshval, 2);
            if (threshold < 0) {
                if (metric != null) {
                    Macro.setGlobal("metric", metric, 2);
                    Macro.setGlobal("metric_desc", StH2OModelGlobal.getBinMetricDescription(h2ometric),
                                    2, 2);
                }
                else {
                    Macro.setGlobal("metric", "f1", 2);
                    Macro.setGlobal("metric_desc", "F1", 2, 2);
                }
            }
            else
                Scalar.setValue("threshold", threshold, 2);
        }
        // Category labels are returned as one quoted, space-separated list.
        Macro.setGlobal("labels", StH2OUtil.getQuotedList(domain, 1, " "),
                        2, 2);

        // The postestimation selection is stored only after every result has been written
        // successfully.
        postest.storePostest();

        return 0;
    }

    // Compute the confusion matrix and store it in r()
    public static int doEstatConfusionMatrix(StH2OCluster stcluster,
                                             boolean train, boolean valid,
                                             boolean cv, boolean test,
                                             String testframe, String frame,
                                             String framelabel, double threshold,
                                             String metric, String[] labels,
                                             boolean browtotals, boolean bcoltotals,
                                             boolean berrors, boolean brate) {
        String estcmd = Macro.getGlobal("e(cmd)");
        String estmethod = Macro.getGlobal("e(method)");
        int rc = 0;

        if (!estcmd.startsWith("h2oml"))
            return StH2OError.lastEstimateNotFound();

        // The sample and frame options are resolved into a postestimation object and the frame
        // label is checked before any evaluation runs.
        StH2OPostest postest = new StH2OPostest();
        postest.getPostest(train, valid, cv, test, testframe, frame, framelabel);
        rc = postest.checkFrameLabel(framelabel);
        if (rc > 0)
            return rc;

        if (estmethod.equals("randomforest")) {
            StH2ORandomForestModel drf = (StH2ORandomForestModel) current_model;
            // An explicit frame takes priority over a test frame; evaluating first gives the model
            // the metric that doEstat_confusionmat then reads.
            if (frame != null) {
                rc = drf.evaluate(stcluster, frame);
                if (rc != 0)
                    return rc;
            }
            else if (testframe != null) {
                rc = drf.evaluate(stcluster, testframe);
                if (rc != 0)
                    return rc;
            }

            return doEstat_confusionmat(drf, postest, threshold, metric, labels,
                                        browtotals, bcoltotals, berrors, brate);
        }
        else if (estmethod.equals("gbm")) {
            // GBM branch follows the same evaluate-then-tabulate order as the random forest
            // branch.
            StH2OGBMModel gbm = (StH2OGBMModel) current_model;
            if (frame != null) {
                rc = gbm.evaluate(stcluster, frame);
                if (rc != 0)
                    return rc;
            }
            else if (testframe != null) {
                rc = gbm.evaluate(stcluster, testframe);
                if (rc != 0)
                    return rc;
            }

            return doEstat_confusionmat(gbm, postest, threshold, metric, labels,
                                        browtotals, bcoltotals, berrors, brate);
        }

        // Methods other than randomforest and gbm have no confusion matrix postestimation.
        return StH2OError.postestimationNotValid("h2omlestat confmatrix");
    }

}
