package com.fendanex.h2o.model;

import com.fendanex.h2o.StH2OError;
import com.fendanex.h2o.StH2OJob;
import com.fendanex.h2o.StH2OUtil;
import com.fendanex.h2o.frame.StH2OFrame;
import com.fendanex.h2o.frame.StH2OFrameUtil;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Frame;
import com.fendanex.sfi.FrameException;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.SFIToolkit;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Runs postestimation commands for random forest and GBM models, dispatching on e(method) against
 * the shared current model.
 */
public class StH2OModelDriver {
    /**
     * Shared by all postestimation commands, which cast it to the class named by e(method), so it
     * must match the last h2oml estimate.
     */
    public static StH2OModel current_model = null;

    /**
     * Computes threshold metrics for the current random forest or GBM model.
     *
     * @param stcluster  Current H2O cluster object.
     * @param train  Use training data.
     * @param valid  Use validation data.
     * @param cv  Use cross-validation holdout predictions data.
     * @param test  Use test data.
     * @param testframe  Test frame.
     * @param frame  Frame for computing metrics.
     * @param framelabel  Frame label for computing metrics.
     * @param thresholds  Thresholds to display.
     * @param ball  Display all metrics for all thresholds or the maximum metrics only.
     * @param bindex  Display the index column.
     * @return int Return code (0 means OK).
     */
    public static int doEstatThreshMetric(StH2OCluster stcluster, boolean train, boolean valid, boolean cv, boolean test, String testframe, String frame, String framelabel, double[] thresholds, boolean ball, boolean bindex)
    {
        String estcmd = Macro.getGlobal("e(cmd)");
        String estmethod = Macro.getGlobal("e(method)");
        
        int rc = 0;
        
        if (!estcmd.startsWith("h2oml")) {
            return StH2OError.lastEstimateNotFound();
        }

        StH2OPostest postest = new StH2OPostest();
        postest.getPostest(train, valid, cv, test, testframe, frame, framelabel);
        rc = postest.checkFrameLabel(framelabel);
        if (rc > 0) {
            return rc;
        }
        
        if (estmethod.equals("randomforest")) {
            StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;
            // A frame option takes precedence over a test frame. With neither, metrics come from
            // the model as stored.
            if (frame != null) {
                rc = drf.evaluate(stcluster, frame);
                if (rc != 0) return rc;
            } else if (testframe != null) {
                rc = drf.evaluate(stcluster, testframe);
                if (rc != 0) return rc;
            }
            return doEstat_threshmetric(drf, postest, thresholds, ball, bindex);
        } else if (estmethod.equals("gbm")) {
            StH2OGBMModel gbm = (StH2OGBMModel)current_model;
            if (frame != null) {
                rc = gbm.evaluate(stcluster, frame);
                if (rc != 0) return rc;
            } else if (testframe != null) {
                rc = gbm.evaluate(stcluster, testframe);
                if (rc != 0) return rc;
            }
            return doEstat_threshmetric(gbm, postest, thresholds, ball, bindex);
        } else {
            return StH2OError.postestimationNotValid("h2omlestat threshmetric");
        }
    }

    private static int doEstat_gridsummary(StH2OCluster stcluster, StH2OModel stmodel, String metric, int top)
    {
        String gridiId = Macro.getGlobal("e(grid_id)");
        if (gridiId == null) return StH2OError.hyperparameterTuningNotPerformed();
        
        // With no metric given, the tuning metric stored in e() is used, then logloss for
        // classifiers or deviance otherwise.
        if (metric == null) {
            metric = Macro.getGlobal("e(tune_metric)");
            if (metric == null) {
                if (stmodel.isClassifier()) metric = "logloss";
                else metric = "deviance";
            }
        } else {
            // A user-supplied metric must be valid for the model category, otherwise 198.
            if (StH2OModelGlobal.checkGridMetric(stmodel.getModelCategory(), metric) > 0) return 198;
        }

        return StH2OGrid.getCustomizeGridSummaryTable(stcluster, gridiId, metric, top);
    }

    /**
     * Displays a summary table for a grid search.
     *
     * @param stcluster  Current H2O cluster object.
     * @param metric  Metric for model sorting.
     * @param top  Display top N models.
     * @return int Return code (0 means OK).
     */
    public static int doEstatGridSummary(StH2OCluster stcluster, String metric, int top)
    {
        String estcmd = Macro.getGlobal("e(cmd)");
        String estmethod = Macro.getGlobal("e(method)");

        if (!estcmd.startsWith("h2oml")) {
            return StH2OError.lastEstimateNotFound();
        }
        
        if (estmethod.equals("randomforest")) {
            StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;
            return doEstat_gridsummary(stcluster, drf, metric, top);
        } else if (estmethod.equals("gbm")) {
            StH2OGBMModel gbm = (StH2OGBMModel)current_model;
            return doEstat_gridsummary(stcluster, gbm, metric, top);
        } else {
            return StH2OError.postestimationNotValid("h2omlestat gridsummary");
        }
    }

    /**
     * Select a model from a previous H2O grid search.
     *
     * @param stcluster  Current H2O cluster object.
     * @param id  A model ID specified in the grid summary table.
     * @param post  Post model estimation results.
     * @return int Return code (0 means OK).
     */
    public static int doSelect(StH2OCluster stcluster, String id, boolean post)
    {
        String estcmd = Macro.getGlobal("e(cmd)");
        String estmethod = Macro.getGlobal("e(method)");
        String gridModels = StH2OGrid.current_grid_models;

        if (!estcmd.startsWith("h2oml")) return StH2OError.lastEstimateNotFound();

        if (gridModels == null) return StH2OError.gridSummaryNotPerformed(post);

        // Grid model IDs are stored as one space-separated string.
        String[] models = gridModels.split(" ");

        String[] ids = id.split(" ");
        // Every ID is checked before any model is loaded, so a bad ID leaves the current model
        // untouched. IDs are 1-based positions in the grid list, e.g. models "a b c" and ID 2
        // select "b".
        for (int i = 0; i < ids.length; i++) {
            int idval = Integer.parseInt(ids[i]);
            if (idval < 1 || idval > models.length) {
                SFIToolkit.errorln("invalid ID specified");
                return 198;
            }
        }
        
        if (estmethod.equals("randomforest")) {
            // Posting uses only the first ID and updates the current model object in place,
            // reloading it under the selected model ID with its own parameters.
            if (post) {
                StH2ORandomForestModel stdrf = (StH2ORandomForestModel)current_model;
                stdrf.set_Parms((StH2ORandomForestParameters)current_model.get_Parms());
                stdrf.setModelId(models[Integer.parseInt(ids[0]) - 1]);
                stdrf.setAlgoName("drf");
                stdrf.getModel(stcluster, false);
                stdrf.storeEstimateResults(null);
                current_model = stdrf;
            } else {
 
                // Without posting, each ID gets a new model object sharing the current parameters,
                // and current_model is left unchanged.
                StH2OModel[] selmodels = new StH2OModel[ids.length];
                for (int i = 0; i < ids.length; i++) { 
                    StH2ORandomForestModel stdrf = new StH2ORandomForestModel();
                    stdrf.set_Parms((StH2ORandomForestParameters)current_model.get_Parms());
                    stdrf.setModelId(models[Integer.parseInt(ids[i]) - 1]);
                    stdrf.setAlgoName("drf");
                    stdrf.getModel(stcluster, true);
                    selmodels[i] = stdrf;
                }
                // Any nonzero result from the table store is reported as 198.
                if (StH2OEstimatesDriver.storeEstimatesTable(selmodels, StH2OUtil.joinArray(ids), true, true, 
                        false, false, false, false, false, null, false, null, null) > 0) return 198;
            }
        } else if (estmethod.equals("gbm")) {
            if (post) {
                StH2OGBMModel stgbm = (StH2OGBMModel)current_model;
                stgbm.set_Parms((StH2OGBMParameters)current_model.get_Parms());
                stgbm.setModelId(models[Integer.parseInt(ids[0]) - 1]);
                stgbm.setAlgoName("gbm");
                stgbm.getModel(stcluster, false);
                stgbm.storeEstimateResults(null);
                current_model = stgbm;
            } else {
 
                StH2OModel[] selmodels = new StH2OModel[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    StH2OGBMModel stgbm = new StH2OGBMModel();
                    stgbm.set_Parms((StH2OGBMParameters)current_model.get_Parms());
                    stgbm.setModelId(models[Integer.parseInt(ids[i]) - 1]);
                    stgbm.setAlgoName("gbm");
                    stgbm.getModel(stcluster, true);
                    selmodels[i] = stgbm;
                }
                if (StH2OEstimatesDriver.storeEstimatesTable(selmodels, StH2OUtil.joinArray(ids), true, true, 
                        false, false, false, false,
                        false, null, false, null, null) > 0) return 198;
            }
        } else {
            return StH2OError.postestimationNotValid("h2omlselect");
        }

        return 0;
    }

    private static int doPlot_varimp(StH2OTwoDimTable varimp, int n)
    {
        // Negative or too-large n means all rows, e.g. with 10 rows, n = -1 or n = 25 both give
        // 10.
        int total = varimp.getCellValues().length;
        if (n < 0 || n > total) {
            n = total;
        }

        // Renames the percentage header, compared case-insensitively, before the frame and column
        // names are written, so both carry the new label.
        for (int i = 0; i < varimp.getColHeaders().length; i++) {
            if (varimp.getColHeaders()[i].toLowerCase().equals("percentage"))
                varimp.getColHeaders()[i] = "Proportion importance";
        }

        String frname = SFIToolkit.getTempName()+"_varimp";
        Frame df = null;
        try {
            df = com.fendanex.sfi.Frame.create(frname);
        } catch (com.fendanex.sfi.FrameException e) {
            return StH2OError.failedToCreateStataFrame();
        }
        varimp.saveTableToStataFrame(df, "Variable");

        // These locals pass the frame name and labels back to the calling Stata program for
        // graphing.
        Macro.setLocal("_varimp_frame", frname);
        Macro.setLocal("_varimp_xvar", "variable");
        Macro.setLocal("_varimp_n", String.valueOf(n));
        Macro.setLocal("_varimp_colnames", StH2OUtil.getQuotedList(varimp.getColHeaders(), 1, " "));
        Macro.setLocal("_varimp_rownames", StH2OUtil.getQuotedList(varimp.getRowHeaders(), 1, " "));

        return 0;
    }

    /**
     * Create a plot of variable importance.
     *
     * @param stcluster  Current H2O cluster object.
     * @param n  Display top N features with the highest importance.
     * @return int Return code (0 means OK).
     */
    public static int doPlotVarImp(StH2OCluster stcluster, int n)
    {
        String estcmd = Macro.getGlobal("e(cmd)");
        String estmethod = Macro.getGlobal("e(method)");

        if (!estcmd.startsWith("h2oml")) {
            return StH2OError.lastEstimateNotFound();
        }
        
        if (estmethod.equals("randomforest")) {
            StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;
            return doPlot_varimp(drf.getVarimp(), n);
        } else if (estmethod.equals("gbm")) {
            StH2OGBMModel gbm = (StH2OGBMModel)current_model;
            return doPlot_varimp(gbm.getVarimp(), n);
        } else {
            return StH2OError.postestimationNotValid("h2omlgraph varimp");
        }
    }

    /**
     * Replaces string column2 with a numeric column named column that carries value label column.
     * The label must be defined before encode so encode uses its mapping, and the string is
     * dropped only after the encoded copy exists. The first failing command's return code is
     * returned.
     */
    private static int pdp_encode_string_column(String frame, String column, String column2, String label, String before)
    {
        int rc = 0;
        String cmd = null;

// cmd = frame _h2oframe: label define name label
        cmd = "frame " + frame + ": ";
        // The replace option lets the same label name be redefined on a rerun.
        cmd = cmd + "label define " + column + " " + label + ", replace";
        rc = com.fendanex.sfi.SFIToolkit.executeCommand(cmd, false);
        if (rc > 0) return rc;

// cmd = frame _h2oframe: encode string, gen(string) label(name)
        cmd = "frame " + frame + ": ";
        cmd = cmd + "encode " + column2 + ", generate(" + column + ") label(" + column + ")";
        rc = com.fendanex.sfi.SFIToolkit.executeCommand(cmd, false);
        if (rc > 0) return rc;

// cmd = frame _h2oframe: drop string
        cmd = "frame " + frame + ": ";
        cmd = cmd + "drop " + column2;
        rc = com.fendanex.sfi.SFIToolkit.executeCommand(cmd, false);
        if (rc > 0) return rc;

// cmd = frame _h2oframe: order gen, first/before()
        cmd = "frame " + frame + ": ";
        // With no before column, the encoded variable becomes the first variable.
        if (before == null) {
            cmd = cmd + "order " + column + ", first";
        } else {
            cmd = cmd + "order " + column + ", before(" + before + ")";
        }
        rc = com.fendanex.sfi.SFIToolkit.executeCommand(cmd, false);
        if (rc > 0) return rc;
        return 0;
    }

    private static StH2OTwoDimTable[] pdp_get_data(StH2OCluster stcluster, StH2OModel stmodel, StH2OFrame h2oframe, String response,
            String[] cols, long row, String[] targets, int nbins, boolean bpair, boolean bmissing)
    {
        StH2OJob job = null;
        int rc = 0;
        int npdp = 1;
        Map<String, Integer> levelmap = null;

        // With one column, an enum with no bin count defaults to its number of levels. With
        // several columns there is no default, so a bin count of zero or less fails for any enum
        // column.
        if (cols.length == 1) {
            int colidx = StH2OFrameUtil.getColumnIndex(h2oframe.getColNames(), cols[0]);
            if (h2oframe.getColTypes()[colidx].equals("enum")) {
                if (nbins <= 0) {
                    nbins = h2oframe.getCardinality()[colidx];
                } else {
                    if (nbins < h2oframe.getCardinality()[colidx]) {
                        SFIToolkit.errorln("number of bins specified in {bf:histopts(bin())} must be greater than or equal to " 
                                + h2oframe.getCardinality()[colidx] +  ", the number of levels in variable {bf:" + cols[0] + "}");
                        return null;
                    }
                }
            }
        } else {
            for (int i = 0; i < cols.length; i++) {
                int colidx = StH2OFrameUtil.getColumnIndex(h2oframe.getColNames(), cols[i]);
                if (h2oframe.getColTypes()[colidx].equals("enum")) {
                    if (nbins < h2oframe.getCardinality()[colidx]) {
                        SFIToolkit.errorln("number of bins specified in {bf:histopts(bin())} must be greater than or equal to "
                                + h2oframe.getCardinality()[colidx] +  ", the number of levels in variable {bf:" + cols[i] + "}");
                        return null;
                    }
                }
            }
        }

        // Targets are checked against the response levels before any request, so an unknown target
        // fails without a server call.
        if (targets != null) {
            levelmap = h2oframe.levels(response);
            if (levelmap == null) {
                SFIToolkit.errorln("failed to get levels of {bf:" + response + "}");
                return null;
            }
            for (int j = 0; j < targets.length; j++) {
                if (!levelmap.containsKey(targets[j])) {
                    SFIToolkit.errorln("target {bf:" + targets[j] + "} does not exist in response {bf:" + response + "}");
                    return null;
                }
            }
        }

        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("model_id", stmodel.getModelId());
        params.put("frame_id", h2oframe.getId());

        // Pairs give n choose 2 tables, e.g. 4 columns give 24/(2*2) = 6. This assumes at least
        // two columns.
        if (bpair) {
            npdp = StH2OModelUtil.factorial(cols.length)/
                (StH2OModelUtil.factorial(2)*StH2OModelUtil.factorial(cols.length-2));
            params.put("col_pairs_2dpdp", StH2OModelUtil.getPairedColumnList(cols));
        } else {
            npdp = cols.length;
            params.put("cols", StH2OUtil.getQuotedListInBracket(cols, 2, ","));
        }

        // Any negative row is sent as -1.
        if (row >= 0) {
            params.put("row_index", row);
        } else {
            params.put("row_index", -1);
        }

        // The bin count is sent only when positive.
        if (nbins > 0) {
            params.put("nbins", nbins);
        }

        if (bmissing) {
            params.put("add_missing_na", "true");
        } else {
            params.put("add_missing_na", "false");
        }

        // Targets override the count set above, even for pairs: each column gets one table per
        // target, e.g. 3 columns and 2 targets give 6 tables.
        if (targets != null) {
            npdp = cols.length*targets.length;
            params.put("targets", StH2OUtil.getQuotedListInBracket(targets, 2, ","));
        }

        // The POST starts a server job. Results are fetched by its destination key only after
        // polling completes without error.
        JSONObject jobObject = stcluster.stconn.doH2ORequest("/3/PartialDependence/", "POST", params, null);
        if (jobObject == null) return StH2OError.failedToRetrievePDPData();
        job = new StH2OJob(stcluster, jobObject);
        rc = job.poll();
        if (rc > 0) {
            if (job.getException() != null) {
                SFIToolkit.errorln(job.getException());
                return null;
            }
            return StH2OError.failedToRetrievePDPData();
        }
        
        // The array is sized from npdp, so the response must hold at least npdp entries. Fewer
        // entries make the get below throw, which is caught as a retrieval failure.
        StH2OTwoDimTable[] pddata = new StH2OTwoDimTable[npdp];

        String pdpname = job.getDestKey();
        JSONObject jsonObject = stcluster.stconn.doH2ORequest("/3/PartialDependence/"+pdpname, "GET", null, null);
        if (jsonObject == null) return StH2OError.failedToRetrievePDPData();

        // Any cast or index failure while reading the response is reported as a retrieval failure.
        try {
            JSONArray jpdata = (JSONArray)jsonObject.get("partial_dependence_data");
            for (int i = 0; i < npdp; i++) {
                JSONObject pdi = (JSONObject)jpdata.get(i);
                pddata[i] = StH2OTwoDimTable.getTwoDimTable(pdi, null, false);
            }
        } catch (Exception e) {
            return StH2OError.failedToRetrievePDPData();
        }


        return pddata;
    }

// get and store histogram data in a Stata frame
    private static int pdp_add_histogram(StH2OCluster stcluster, Frame frame, StH2OFrame h2oframe, String column, int maxlevels, int nbins)
    {
        int colindex = StH2OFrameUtil.getColumnIndex(h2oframe.getColNames(), column);
        boolean isfactor = false;
        if (h2oframe.getColTypes()[colindex].equals("enum")) {
            isfactor = true;
        }

        if (isfactor) {
            Map<String, Double> countTable = h2oframe.table(column);
            if (countTable == null) return 198;
            frame.addVarLong("count"); int var = frame.getVarIndex("count");
            for (int i = 0; i < maxlevels; i++) {
                if (countTable.containsKey(frame.getStr(1, i+1))) {
                    frame.storeNum(var, i+1, countTable.get(frame.getStr(1, i+1)));
                } else {
                    if (frame.getStr(1, i+1).equals(".missing(NA)")) {
                        frame.storeNum(var, i+1, h2oframe.getNaCnt()[colindex]);
                    } else {
                        frame.storeNum(var, i+1, 0.0d);
                    }
                }
            }
        } else {
            Map<Double, Double> histTable = h2oframe.hist(column, nbins);
            if (histTable == null) return 198;
            frame.addVarDouble("breaks");
            frame.addVarLong("count");
            int var = frame.getVarIndex("breaks");
            int i = 0;
            for (Map.Entry<Double, Double> entry : histTable.entrySet()) {
                frame.storeNum(var, i+1, entry.getKey());
                // This relies on count being added right after breaks, so its index is one past
                // breaks.
                frame.storeNum(var+1, i+1, entry.getValue());
                i++;
            }
        }
        return 0;
    }

}
