/*
 * Wraps a gradient boosting model held on an H2O cluster and moves it between the cluster's REST
 * API and local objects. getModel fetches the model by id and reads its category, metrics, column
 * names and categorical domains; unless only metrics are wanted, it then fills parameters, summary
 * figures and output tables, in that order. train posts the parameters built from get_Parms to the
 * model builder, polls the job and returns the key of the model it made. test and evaluate ask the
 * server to score a registered frame and keep the metric whose frame name matches. Methods return
 * 0 on success, and callers treat a positive code from StH2OError as a failure.
 */
package com.fendanex.h2o.model;

import com.fendanex.h2o.StH2OError;
import com.fendanex.h2o.StH2OJob;
import com.fendanex.h2o.frame.StH2OFrame;
import com.fendanex.h2o.frame.StH2OFrameDriver;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.SFIToolkit;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Keeps two parameter slots: _parms holds what was asked for before training, and parms is rebuilt
 * from the server's reply.
 */
public class StH2OGBMModel
extends StH2OModel
{

    /**
     * Filled only when hasCV() is true while getOutput runs.
     */
    private StH2OTwoDimTable         cvsummary;              // for nfolds > 0
    private StH2OTwoDimTable         scorehistory;              // for train model
    /**
     * One table per entry of cv_scoring_history; stays null when the server sends no such array.
     */
    private StH2OTwoDimTable[]       cvscorehistory;            // for cv model

    private StH2OTwoDimTable         varimp;                    // variable importance

    /**
     * Both slots start null, so until set_Parms is called getParameters takes predictor columns
     * from the global macro rather than from user parameters.
     */
    public StH2OGBMModel() {
        _parms = null;
        parms = null;
    }

    @Override
    public StH2OGBMParameters get_Parms() {
        return (StH2OGBMParameters) _parms;
    }

    /**
     * train builds its request from these parameters, and test and evaluate check frames against
     * them, so this must be set before any of those calls.
     */
    public void set_Parms(StH2OGBMParameters _parms) {
        this._parms = _parms;
    }

    @Override
    public StH2OGBMParameters getParms() {
        // getModelSummary writes the actual tree counts and depth ranges into this object, so
        // getParameters must have set it first.
        return (StH2OGBMParameters) parms;
    }

    public void setParms(StH2OGBMParameters parms) {
        this.parms = parms;
    }

    public StH2OTwoDimTable getCvsummary() {
        return cvsummary;
    }

    public void setCvsummary(StH2OTwoDimTable cvsummary) {
        this.cvsummary = cvsummary;
    }

    public StH2OTwoDimTable getScorehistory() {
        return scorehistory;
    }

    public void setScorehistory(StH2OTwoDimTable scorehistory) {
        this.scorehistory = scorehistory;
    }

    public StH2OTwoDimTable[] getCvScorehistory() {
        return cvscorehistory;
    }

    /**
     * This overload takes the per-fold array and stores it in cvscorehistory, not in scorehistory.
     */
    public void setScorehistory(StH2OTwoDimTable[] cvscorehistory) {
        this.cvscorehistory = cvscorehistory;
    }

    public StH2OTwoDimTable getVarimp() {
        return varimp;
    }

    public void setVarimp(StH2OTwoDimTable varimp) {
        this.varimp = varimp;
    }

    /**
     * Walks the "parameters" array, where each entry has a name plus actual_value and/or
     * input_value, and copies the known names into a new parameter object. Names it does not know
     * are ignored. Any missing field or unexpected type throws, and the catch turns that into an
     * error code; parms is left as it was, because setParms runs only after the loop.
     */
    private int getParameters(JSONObject jmodel) {
        String     svalue = null;
        int        ivalue = 0;
        boolean    bvalue = false;
        double     dvalue = 0;
        long       lvalue = 0;

        JSONObject pact = null;

        try {
            JSONArray jparameters = (JSONArray)jmodel.get("parameters");
            StH2OGBMParameters pgbm = new StH2OGBMParameters();

            for(int i = 0; i < jparameters.size(); i++) {
                JSONObject pobj = (JSONObject) jparameters.get(i);

                String pname = (String) pobj.get("name");

                // Falls back to input_value when actual_value is null; if both are null, pact.get
                // throws and the whole parse fails.
                if (pname.equals("training_frame")) {
                    pact = (JSONObject) pobj.get("actual_value");
                    if (pact == null)
                        pact = (JSONObject) pobj.get("input_value");
                    svalue = (String) pact.get("name");
                    pgbm.setTrainingFrame(svalue);
                }

                else if (pname.equals("validation_frame")) {
                    // An optional setting: a null actual value leaves the validation frame unset
                    // instead of failing.
                    pact = (JSONObject) pobj.get("actual_value");
                    if (pact != null) {
                        svalue = (String) pact.get("name");
                        pgbm.setValidationFrame(svalue);
                    }
                }

                else if (pname.equals("response_column")) {
                    // Unlike the optional entries, a null actual value here throws and the whole
                    // parse fails.
                    pact = (JSONObject) pobj.get("actual_value");
                    svalue = (String) pact.get("column_name");
                    pgbm.setResponseCol(svalue);
                }

                else if (pname.equals("model_id")) {
                    pact = (JSONObject) pobj.get("actual_value");
                    if (pact != null) {
                        svalue = (String) pact.get("name");
                        pgbm.setModelID(svalue);
                    }
                }

                else if (pname.equals("nfolds")) {
                    // json-simple yields whole numbers as Long; narrowing to int wraps values
                    // beyond the int range.
                    ivalue = (int) ((Long) pobj.get("actual_value")).longValue();
                    pgbm.setNfolds(ivalue);
                }

                else if (pname.equals("fold_assignment")) {
                    svalue = (String) pobj.get("actual_value");
                    pgbm.setFoldAssign(svalue);
                }

                else if (pname.equals("fold_column")) {
                    pact = (JSONObject) pobj.get("actual_value");
                    if (pact != null) {
                        svalue = (String) pact.get("column_name");
                        pgbm.setFoldCol(svalue);
                    }
                }

                else if (pname.equals("ntrees")) {
                    // ntrees, max_depth and score_tree_interval take input_value, the requested
                    // figure; the counts actually built are read later from the model summary.
                    ivalue = (int) ((Long) pobj.get("input_value")).longValue();
                    pgbm.setNtrees(ivalue);
                }

                else if (pname.equals("max_depth")) {
                    ivalue = (int) ((Long) pobj.get("input_value")).longValue();
                    pgbm.setMaxDepth(ivalue);
                }

                else if (pname.equals("min_rows")) {
                    // min_rows arrives as a Double and the cast truncates toward zero, so 10.7
                    // becomes 10.
                    lvalue = (long) ((Double) pobj.get("input_value")).doubleValue();
                    pgbm.setMinRows(lvalue);
                }

                else if (pname.equals("learn_rate")) {
                    dvalue = (Double) pobj.get("actual_value");
                    pgbm.setLearnRate(dvalue);
                }

                else if (pname.equals("learn_rate_annealing")) {
                    dvalue = (Double) pobj.get("actual_value");
                    pgbm.setLearnRateAnneal(dvalue);
                }

                else if (pname.equals("sample_rate")) {
                    dvalue = (Double) pobj.get("actual_value");
                    pgbm.setSampleRate(dvalue);
                }

                else if (pname.equals("col_sample_rate")) {
                    dvalue = (Double) pobj.get("actual_value");
                    pgbm.setColSampleRate(dvalue);
                }

                else if (pname.equals("max_runtime_secs")) {
                    dvalue = (Double) pobj.get("actual_value");
                    pgbm.setMaxRuntime(dvalue);
                }

                else if (pname.equals("balance_classes")) {
                    // Casting to boolean unboxes a Boolean; a null value throws and fails the
                    // parse.
                    bvalue = (boolean) pobj.get("actual_value");
                    pgbm.setBalanceClass(bvalue);
                }

                else if (pname.equals("min_split_improvement")) {
                    dvalue = (Double)pobj.get("actual_value");
                    pgbm.setMinSplitImprove(dvalue);
                }

                else if (pname.equals("categorical_encoding")) {
                    svalue = (String)pobj.get("actual_value");
                    pgbm.setCatEncoder(svalue);
                }

                else if (pname.equals("ignore_const_cols")) {
                    bvalue = (boolean)pobj.get("actual_value");
                    pgbm.setIgnoreConstCols(bvalue);
                }

                else if (pname.equals("distribution")) {
                    svalue = (String)pobj.get("actual_value");
                    pgbm.setDistribution(svalue);
                }

                else if (pname.equals("quantile_alpha")) {
                    dvalue = (Double)pobj.get("actual_value");
                    pgbm.setQuantileAlpha(dvalue);
                }

                else if (pname.equals("tweedie_power")) {
                    dvalue = (Double)pobj.get("actual_value");
                    pgbm.setTweediePower(dvalue);
                }

                else if (pname.equals("huber_alpha")) {
                    dvalue = (Double)pobj.get("actual_value");
                    pgbm.setHuberAlpha(dvalue);
                }

                else if (pname.equals("stopping_rounds")) {
                    ivalue = (int)((Long)pobj.get("actual_value")).longValue();
                    pgbm.setStopRound(ivalue);
                }

                else if (pname.equals("stopping_metric")) {
                    svalue = (String)pobj.get("actual_value");
                    pgbm.setStopMetric(svalue);
                }

                else if (pname.equals("stopping_tolerance")) {
                    dvalue = (Double)pobj.get("actual_value");
                    pgbm.setStopTolerance(dvalue);
                }

                else if (pname.equals("score_tree_interval")) {
                    ivalue = (int)((Long)pobj.get("input_value")).longValue();
                    pgbm.setScoreEvery(ivalue);
                }

                else if (pname.equals("nbins")) {
                    ivalue = (int)((Long)pobj.get("actual_value")).longValue();
                    pgbm.setNbinsNum(ivalue);
                }

                else if (pname.equals("nbins_cats")) {
                    ivalue = (int)((Long)pobj.get("actual_value")).longValue();
                    pgbm.setNbinsCat(ivalue);
                }

                else if (pname.equals("nbins_top_level")) {
                    ivalue = (int)((Long)pobj.get("actual_value")).longValue();
                    pgbm.setNbinsTop(ivalue);
                }

                else if (pname.equals("monotone_constraints")) {
                    // The raw JSON array, or null, is passed through unconverted.
                    pgbm.setMonotoneConstraints((JSONArray)pobj.get("actual_value"));
                }

                else if (pname.equals("auc_type")) {
                    svalue = (String)pobj.get("actual_value");
                    pgbm.setAucType(svalue);
                }

                else if (pname.equals("seed")) {
                    // The cast unboxes the Long that json-simple produces for whole numbers.
                    lvalue = (long)pobj.get("actual_value");
                    pgbm.setSeed(lvalue);
                }
            }

            //
            //  set predictor columns
            //
            if (get_Parms() != null)
                pgbm.setPredictorCols(get_Parms().getPredictorCols());
            else  pgbm.setPredictorCols(Macro.getGlobal("e(predictors)"));

            // Published only after every entry parsed without error.
            setParms(pgbm);

            return 0;
        }
        catch (Exception e) {
            return StH2OError.failedToRetrieveModel(e);
        }
    }

    /**
     * Reads the output tables. The cross-validation summary and per-fold score histories are read
     * only when hasCV() is true, which getModel sets when cross_validation_metrics is present.
     * Scoring history and variable importances are read every time.
     */
    private int getOutput(JSONObject joutput) {

        try {
            if (hasCV()) {
                StH2OTwoDimTable cvsum = StH2OTwoDimTable.getTwoDimTable(joutput, "cross_validation_metrics_summary", true);
                setCvsummary(cvsum);

                JSONArray jscorehistory = (JSONArray) joutput.get("cv_scoring_history");
                if (jscorehistory != null) {

                    // Sized to the array, and each element is handed to getTwoDimTable as the
                    // table object itself, with a null key.
                    cvscorehistory = new StH2OTwoDimTable[jscorehistory.size()];
                    for(int i=0; i < jscorehistory.size(); i++)
                        cvscorehistory[i] = StH2OTwoDimTable.getTwoDimTable((JSONObject)jscorehistory.get(i), null, true);
                }
            }

            StH2OTwoDimTable scorehistory = StH2OTwoDimTable.getTwoDimTable(joutput, "scoring_history", true);
            setScorehistory(scorehistory);

            StH2OTwoDimTable varimp = StH2OTwoDimTable.getTwoDimTable(joutput, "variable_importances", true);
            setVarimp(varimp);

            return 0;
        }
        catch (Exception e) {
            return StH2OError.failedToRetrieveModel(e);
        }
    }

    /**
     *   Get model summary
     *      The summary items are read by fixed row positions, therefore the logic here needs to keep aligned
     *      with the server side
     */
    private int getModelSummary(JSONObject joutput) {
        try {
            // get model_summary
            JSONObject jcm = (JSONObject) joutput.get("model_summary");

            // Without model_summary nothing can be read, so this returns an error code rather than
            // leaving defaults.
            if (jcm == null)
                return StH2OError.failedToRetrieveModel();

            JSONArray jdata = (JSONArray) jcm.get("data");
            JSONArray jrow = null;
            String s = null;

            // GBM: number_of_trees
            jrow = (JSONArray) jdata.get(1);
            // Each figure comes from column 0 of a fixed row, and rows 0, 2 and 3 are skipped. A
            // cell of "50" gives 50, but "4.0" fails Long.parseLong, and the inner catch skips it
            // silently. If parms is null, each setter call throws inside its own try and is also
            // skipped. A missing row or a null cell throws outside the inner tries and returns an
            // error code.
            s = jrow.get(0).toString();
            try {getParms().setNtreesActual((int)Long.parseLong(s));}
            catch(Exception e) {}

            // GBM: min_max_depth
            jrow = (JSONArray) jdata.get(4);
            s = jrow.get(0).toString();
            try {getParms().setMaxDepthMin((int)Long.parseLong(s));}
            catch(Exception e) {}

            // GBM: max_max_depth
            jrow = (JSONArray) jdata.get(5);
            s = jrow.get(0).toString();
            try {getParms().setMaxDepthMax((int)Long.parseLong(s));}
            catch(Exception e) {}

            // GBM: mean_max_depth
            jrow = (JSONArray) jdata.get(6);
            s = jrow.get(0).toString();
            try {getParms().setMaxDepthAvg(Double.parseDouble(s));}
            catch(Exception e) {}

            // GBM: min_min_rows
            jrow = (JSONArray) jdata.get(7);
            s = jrow.get(0).toString();
            try {getParms().setMinRowsMin(Long.parseLong(s));}
            catch(Exception e) {}

            // GBM: max_min_rows
            jrow = (JSONArray) jdata.get(8);
            s = jrow.get(0).toString();
            try {getParms().setMinRowsMax(Long.parseLong(s));}
            catch(Exception e) {}

            // GBM: mean_min_rows
            jrow = (JSONArray) jdata.get(9);
            s = jrow.get(0).toString();
            try {getParms().setMinRowsAvg(Double.parseDouble(s));}
            catch(Exception e) {}


            return 0;
        }
        catch(Exception e) {
            return StH2OError.failedToRetrieveModel(e);
        }
    }

    /**
     * Returns at the first positive code. Parameters are read before the summary because the
     * summary writes into parms. When metriconly is true, it stops after the category domains.
     */
    public int getModel(StH2OCluster stcluster, boolean metriconly) {

        int rc = 0;
        JSONObject jsonObject = null;

        // A null reply, for example from a failed request, is reported as a retrieval error.
        jsonObject = stcluster.stconn.doH2ORequest("/3/Models/" + getModelId(), "GET", null, null);
        if (jsonObject == null)
            return StH2OError.failedToRetrieveModel();

        try {
            // get model metadata
            JSONArray jmodels = (JSONArray) jsonObject.get("models");
            // Only the first model in the reply is read.
            JSONObject jmodel = (JSONObject) jmodels.get(0);

            //
            // read 'output'
            // category
            // train model metric
            // valid model metric (if available)
            // cv model metric (if available)
            //
            JSONObject joutput = (JSONObject) jmodel.get("output");

            // The same model_category string supplies both the category and its description.
            StH2OModelGlobal.ModelCategory modelCat = getModelCategory((String) joutput.get("model_category"));
            setModelCategory(modelCat);

            String modelDesc = getModelCategoryDescription((String) joutput.get("model_category"));
            setModelCategoryDescription(modelDesc);

            // train model metric
            JSONObject trainmetric = (JSONObject) joutput.get("training_metrics");
            setTrainMetric(getModelMetric(trainmetric, modelCat));

            // valid model metric
            JSONObject validmetric = (JSONObject) joutput.get("validation_metrics");
            // The valid flag is only ever set true here; an absent validation block does not clear
            // a flag set earlier.
            if (validmetric != null) {
                setValid(true);
                setValidMetric(getModelMetric(validmetric, modelCat));
            }

            // cv model metric
            JSONObject cvmetric = (JSONObject) joutput.get("cross_validation_metrics");
            // Setting the CV flag here is what later makes getOutput read the cross-validation
            // tables.
            if (cvmetric != null) {
                setCV(true);
                setCvMetric(getModelMetric(cvmetric, modelCat));
            }

            // column names
            JSONArray jcolnames = (JSONArray) joutput.get("names");
            String[] colnames = new String[jcolnames.size()];
            for(int i = 0; i < jcolnames.size(); i++)
                colnames[i] = (String) jcolnames.get(i);

            // catDomains
            Map<String, String[]> catDomains = new HashMap<String, String[]>();
            JSONArray jcoldomains = (JSONArray) joutput.get("domains");
            // The domains array runs parallel to names, so entry i belongs to colnames[i] and a
            // null entry is stored as a null domain. If domains is longer than names, the index
            // overflows and the catch returns an error code.
            for(int i = 0; i < jcoldomains.size(); i++ ) {
                if (jcoldomains.get(i) == null)
                    catDomains.put(colnames[i], null);
                else {
                    JSONArray jdomains = (JSONArray) jcoldomains.get(i);
                    String[] domains = new String[jdomains.size()];
                    for(int j = 0; j < jdomains.size(); j++) {
                        domains[j] = (String) jdomains.get(j);
                    }
                    catDomains.put(colnames[i], domains);
                }
            }
            setCatDomains(catDomains);

            //
            //  if only metric is requested, there's no need to get parameters
            //
            if (metriconly)
                return 0;

            //
            //  read parameters
            //
            rc = getParameters(jmodel);
            if (rc > 0)
                return rc;

            //
            //  read model_summary
            //
            rc = getModelSummary(joutput);
            if (rc > 0)
                return rc;

            //
            //  read output
            //
            rc = getOutput(joutput);
            if (rc > 0)
                return rc;

            return 0;
        }
        catch(Exception e) {
            return StH2OError.failedToRetrieveModel(e);
        }
    }

    /**
     * Posts the parameters from get_Parms, so set_Parms must be called first, then polls the job.
     * On success it returns the job's destination key. If the failed job carries an exception
     * message, it prints that and returns null; otherwise it returns the string from
     * failedToTrainModel. Callers must tell these three outcomes apart.
     */
    public String train(StH2OCluster stcluster) {

        JSONObject jobObject = null;
        StH2OJob job = null;

        // convert parameters to json request objects
        Map<String, Object> params = get_Parms().buildParms();

        // request to train model to get job key
        jobObject = stcluster.stconn.doH2ORequest("/3/ModelBuilders/" + getAlgoName(), "POST", params, null);
        if (jobObject == null)
            return StH2OError.failedToTrainModel();

        // The job is built from the reply of the POST, and poll returns a positive code when the
        // job did not succeed.
        job = new StH2OJob(stcluster, jobObject);

        int rc = job.poll();

        if (rc > 0) {
            if (job.getException() != null) {
                SFIToolkit.errorln(job.getException());
                return null;
            }
            else
                return StH2OError.failedToTrainModel();
        }

        return job.getDestKey();
    }

    /**
     * The frame must be registered in StH2OFrameDriver.h2oframes and must pass validateFrame
     * against get_Parms before the server is asked to score it. The frame name is appended to the
     * URL as it stands.
     */
    public int test(StH2OCluster stcluster, String frame, boolean notest) {
        StH2OFrame testFrame = StH2OFrameDriver.h2oframes.get(frame);
        if (testFrame == null)
            return StH2OError.frameNotFound(frame);

        int rc = StH2OModelUtil.validateFrame(get_Parms(), testFrame, false);
        if (rc > 0)
            return rc;

        JSONObject jsonObject = stcluster.stconn.doH2ORequest("/3/ModelMetrics/models/" + getModelId() + "/frames/" + frame, "POST", null, null);
        if (jsonObject == null)
            return StH2OError.failedToEvaluateModel(frame);
        try {
            JSONArray jmetrics = (JSONArray) jsonObject.get("model_metrics");

            // The reply may list several metrics; only those whose frame name equals the requested
            // one are kept. If none match, the method returns 0 with nothing stored.
            for(int i=0; i < jmetrics.size(); i++) {
                JSONObject jmetric = (JSONObject) jmetrics.get(i);
                JSONObject jframe = (JSONObject) jmetric.get("frame");
                String jframename = (String) jframe.get("name");

                if (jframename.equals(frame)) {
                    // The no-test slot is filled every time; when notest is true, the test slot
                    // and test frame keep their earlier values.
                    setNoTestMetric(getModelMetric(jmetric, getModelCategory()));
                    setNoTestFrame(frame);

                    if (!notest) {
                        setTestMetric(getModelMetric(jmetric, getModelCategory()));
                        setTestFrame(frame);
                    }
                }
            }
        }
        catch (Exception e) {
            // Any parse error here returns the plain retrieval error, without the exception.
            return StH2OError.failedToRetrieveModel();
        }
        return 0;
    }

    /**
     * Follows the same path as test: look up the frame, validate it, POST to ModelMetrics and
     * match by frame name. The only difference is that it stores the result in the evaluate metric
     * and frame.
     */
    public int evaluate(StH2OCluster stcluster, String frame)  {
        StH2OFrame evaluateFrame = StH2OFrameDriver.h2oframes.get(frame);
        if (evaluateFrame == null)
            return StH2OError.frameNotFound(frame);

        int rc = StH2OModelUtil.validateFrame(get_Parms(), evaluateFrame, false);
        if (rc > 0)
            return rc;

        JSONObject jsonObject = stcluster.stconn.doH2ORequest("/3/ModelMetrics/models/" + getModelId() + "/frames/" + frame, "POST", null, null);
        if (jsonObject == null)
            return StH2OError.failedToEvaluateModel(frame);
        try {
            JSONArray jmetrics = (JSONArray) jsonObject.get("model_metrics");

            for(int i=0; i < jmetrics.size(); i++) {
                JSONObject jmetric = (JSONObject) jmetrics.get(i);
                JSONObject jframe = (JSONObject) jmetric.get("frame");
                String jframename = (String) jframe.get("name");
                // If several entries match, the last one processed is kept, because each match
                // overwrites the previous one.
                if (jframename.equals(frame)) {
                    setEvaluateMetric(getModelMetric(jmetric, getModelCategory()));
                    setEvaluateFrame(frame);
                }
            }
        }
        catch (Exception e) {
            return StH2OError.failedToRetrieveModel();
        }
        return 0;
    }
}
