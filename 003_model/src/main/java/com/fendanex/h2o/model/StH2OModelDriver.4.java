/*
 * Turns a fitted H2O model's variable importance and partial dependence results into temporary
 * Stata frames for graphing, and hands frame names, variable lists and options back to the calling
 * Stata code through local macros. For partial dependence, doPlot_pdp checks the target option
 * against the model category. pdp_get_data then validates bins and targets, submits a job to the
 * H2O REST endpoint, waits for it and fetches one table per plot, and doPlot_pdp writes each table
 * into its own frame. pdp_add_histogram appends bin counts to a frame while factor levels are
 * still strings, and pdp_encode_string_column afterwards turns those strings into a labelled
 * numeric variable. doPlotVarImp reads the shared current_model, so that field must hold the model
 * behind the last h2oml estimate; getPDPCount gives how many frames a partial dependence request
 * yields.
 */
package com.fendanex.h2o.model;

import com.fendanex.h2o.StH2OError;
import com.fendanex.h2o.StH2OJob;
import com.fendanex.h2o.StH2OParser;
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

public class StH2OModelDriver {
    /**
     * doPlotVarImp casts this to the random forest or GBM model class named by e(method), so it
     * must be an instance of that class when variable importance is plotted.
     */
    public static StH2OModel current_model = null;

    /**
     * Runs four Stata commands inside frame `frame`. It defines value label `column` from `label`,
     * encodes string variable column2 into a new numeric variable `column` with that label, drops
     * column2, and moves `column` first or just before `before`. Because the label is defined
     * before encode runs, the numeric codes follow the label's numbering. Returns the first
     * positive return code, skipping the later steps, or 0.
     */
    private static int pdp_encode_string_column(String frame, String column,
                                                String column2, String label, String before) {
        int rc = 0;
        String cmd = null;
        // label define mpg 1 "a" 2 "b" 3 "c"
        cmd = "frame " + frame + ": ";
        // The label text has the form 0 "a" 1 "b" ..., as built in doPlot_pdp; replace lets this
        // definition overwrite an existing label of the same name in that frame.
        cmd += "label define " + column + " " + label + ", replace";
        // Any positive code stops the sequence, so encode never runs without its label, and the
        // temporary string variable is kept if encode fails.
        rc = SFIToolkit.executeCommand(cmd, false);
        if (rc > 0)
            return rc;

        // encode make, generate(makecode) label(make)
        cmd = "frame " + frame + ": ";
        // encode appends the new numeric variable at the end of the frame, which is why the order
        // step below is needed.
        cmd += "encode " + column2 + ", generate(" + column + ")" + " label(" + column + ")";
        rc = SFIToolkit.executeCommand(cmd, false);
        if (rc > 0)
            return rc;

        // drop temporary variable
        cmd = "frame " + frame + ": ";
        cmd += "drop " + column2;
        rc = SFIToolkit.executeCommand(cmd, false);
        if (rc > 0)
            return rc;

        // order makecode
        cmd = "frame " + frame + ": ";
        // Example for a pair frame holding tmp1, tmp2, mean_response, stddev_response: encoding
        // the first column with before null gives col0, tmp2, mean_response, stddev_response.
        // Encoding the second column with before(mean_response) then gives col0, col1,
        // mean_response, stddev_response, so the x variables keep positions 1 and 2.
        if (before == null)
            cmd += "order " + column + ", first";
        else
            cmd += "order " + column + ", before(" + before + ")";
        rc = SFIToolkit.executeCommand(cmd, false);
        if (rc > 0)
            return rc;

        return 0;
    }

    /**
     * Validates the bin count and target levels, asks the H2O cluster for partial dependence, and
     * returns one two-dimensional table per requested plot. Validation problems print a message
     * and return null, while request or parsing failures return the value of
     * StH2OError.failedToRetrievePDPData(). Changes to nbins are local, so the caller's nbins is
     * unchanged.
     */
    private static StH2OTwoDimTable[] pdp_get_data(StH2OCluster stcluster, StH2OModel stmodel,
                                                   StH2OFrame h2oframe, String response,
                                                   String[] cols, long row, String[] targets, int nbins,
                                                   boolean bpair, boolean bmissing) {
        StH2OJob job = null;
        JSONObject jobObject = null;
        int rc = 0;
        int npdp = 1;
        Map<String, Integer> levelmap = null;

        // With a single column, a factor's bins may be left unset: nbins of zero or less becomes
        // the factor's cardinality. For example, a factor with 5 levels sends nbins=5, while
        // nbins=3 is rejected because every level needs its own bin.
        if (cols.length == 1) {
            int colidx = StH2OFrameUtil.getColumnIndex(h2oframe.getColNames(), cols[0]);
            if (h2oframe.getColTypes()[colidx].equals("enum")) {
                if (nbins <= 0)
                    nbins = h2oframe.getCardinality()[colidx];
                else {
                    if (nbins < h2oframe.getCardinality()[colidx]) {
                        SFIToolkit.errorln("number of bins specified in {bf:histopts(bin())}" +
                                " must be greater than or equal to " +
                                h2oframe.getCardinality()[colidx] +
                                ", the number of levels in variable {bf:" + cols[0] + "}");
                        return null;
                    }
                }
            }
        } else {
            // With several columns nbins is never replaced, so every factor column must have no
            // more levels than nbins. A zero or negative nbins is rejected for any factor that has
            // at least one level.
            for (int i = 0; i < cols.length; i++) {
                int colidx = StH2OFrameUtil.getColumnIndex(h2oframe.getColNames(), cols[i]);
                if (h2oframe.getColTypes()[colidx].equals("enum")) {
                    if (nbins < h2oframe.getCardinality()[colidx]) {
                        SFIToolkit.errorln("number of bins specified in {bf:histopts(bin())}" +
                                " must be greater than or equal to " +
                                h2oframe.getCardinality()[colidx]
                                + ", the number of levels in variable {bf:" + cols[i] + "}");
                        return null;
                    }
                }
            }
        }

        // Each requested target must be a level of the response; one unknown target aborts the
        // whole request before anything is sent.
        if (targets != null) {
            levelmap = h2oframe.levels(response);
            if (levelmap == null) {
                SFIToolkit.errorln("failed to get levels of {bf:" + response + "}");
                return null;
            }

            for (int j = 0; j < targets.length; j++) {
                if (!levelmap.containsKey(targets[j])) {
                    SFIToolkit.errorln("target {bf:" + targets[j] + "}" +
                            " does not exist in response {bf:" + response + "}");
                    return null;
                }
            }
        }

        // LinkedHashMap keeps the parameters in the order they are put.
        Map<String, Object> params = new LinkedHashMap<String, Object>();

        params.put("model_id", stmodel.getModelId());
        params.put("frame_id", h2oframe.getId());

        // Pairs cover every unordered pair once, so 4 columns give 4*3/2 = 6 tables; otherwise
        // there is one table per column.
        if (bpair) {
            npdp = cols.length * (cols.length - 1) / 2;
            params.put("col_pairs_2dpdp", StH2OModelUtil.getPairedColumnList(cols));
        } else {
            npdp = cols.length;
            params.put("cols", StH2OUtil.getQuotedListInBracket(cols, 2, ","));
        }

        // All negative row values reach the server as the same -1.
        if (row >= 0)
            params.put("row_index", row);
        else
            params.put("row_index", -1);

        // nbins is only sent when positive, which after the single-column adjustment above can be
        // a factor's cardinality.
        if (nbins > 0)
            params.put("nbins", nbins);

        // The flag is passed as the string "true" or "false".
        if (bmissing)
            params.put("add_missing_na", "true");
        else
            params.put("add_missing_na", "false");


        // With targets, the expected count becomes columns times targets, so 3 columns and 2
        // targets give 6 tables; this replaces the pair count even when bpair is set. doPlot_pdp
        // reads these tables as ntarget consecutive tables per column.
        if (targets != null) {
            npdp = cols.length * targets.length;
            params.put("targets", StH2OUtil.getQuotedListInBracket(targets, 2, ","));
        }

        // The POST only starts a job; its response describes the job, not the partial dependence
        // values.
        jobObject = stcluster.stconn.doH2ORequest("/3/PartialDependence/",
                "POST", params, null);

        if (jobObject == null) {
            return StH2OError.failedToRetrievePDPData();
        }

        // keep polling until the job is completed
        job = new StH2OJob(stcluster, jobObject);

        // poll waits for the job to end. On failure the job's own exception text is shown when
        // there is one, and the generic retrieval error otherwise.
        rc = job.poll();

        if (rc > 0) {
            if (job.getException() != null) {
                SFIToolkit.errorln(job.getException());
                return null;
            } else {
                return StH2OError.failedToRetrievePDPData();
            }
        }

        JSONObject jsonObject = null;

        StH2OTwoDimTable[] pddata = new StH2OTwoDimTable[npdp];
        // The job's destination key names the finished result, which is fetched with a GET on the
        // same endpoint plus that key.
        String pdpname = job.getDestKey();

        jsonObject = stcluster.stconn.doH2ORequest("/3/PartialDependence/" +
                pdpname, "GET", null, null);

        if (jsonObject == null) {
            return StH2OError.failedToRetrievePDPData();
        }

        // Any failure while unpacking is caught and reported as the same retrieval error, such as
        // a missing partial_dependence_data entry, a wrong JSON type or fewer entries than npdp.
        try {
            JSONArray jpdata = (JSONArray) jsonObject.get("partial_dependence_data");

            // Only the first npdp entries are read, in the order the server returns them.
            for (int i = 0; i < npdp; i++) {
                JSONObject pdi = (JSONObject) jpdata.get(i);
                pddata[i] = StH2OTwoDimTable.getTwoDimTable(pdi, null, false);
            }

        } catch (Exception e) {
            return StH2OError.failedToRetrievePDPData();
        }

        return pddata;
    }

    /**
     * Helper function to compute histogram data of (factor) column
     * Add data to existing Stata frame
     */
    private static int pdp_add_histogram(StH2OCluster stcluster, Frame frame,
                                         StH2OFrame h2oframe, String column, int maxlevels,
                                         int nbins) {
        // For a factor, level strings are read from the variable after target (variable 1 when
        // there is none), observations 1..maxlevels. That is why callers add the histogram before
        // encoding that variable into numbers.
        int colindex = StH2OFrameUtil.getColumnIndex(h2oframe.getColNames(), column);
        // Factor columns are recognised by the H2O column type enum; any other type gets a
        // histogram with breaks instead of level counts.
        boolean isfactor = false;
        if (h2oframe.getColTypes()[colindex].equals("enum"))
            isfactor = true;

        if (isfactor) {
            // Maps each level string to its count; a null table means the counts could not be
            // obtained and is reported as 198.
            Map<String, Double> countTable = h2oframe.table(column);
            if (countTable==null)
                return 198;

            int lvar = frame.getVarIndex("target") == 1 ? 2 : 1;
            frame.addVarLong("count");
            int var = frame.getVarIndex("count");
            // Only observations 1..maxlevels are filled, which in a frame that stacks several
            // targets is the first target's block. Each row gets its level's count, the NA count
            // for the .missing(NA) level, and 0 for a level absent from the table.
            for (int i=0; i<maxlevels; i++) {
                if (countTable.containsKey(frame.getStr(lvar, i+1))) {
                    frame.storeNum(var, i+1, countTable.get(frame.getStr(lvar, i+1)));
                } else if (frame.getStr(lvar, i+1).equals(".missing(NA)")) {
                    frame.storeNum(var, i+1, h2oframe.getNaCnt()[colindex]);
                } else {
                    frame.storeNum(var, i+1, 0);
                }
            }
        } else {
            // Maps each bin break to its count; rows are written in the map's iteration order
            // starting at observation 1.
            Map<Double, Double> histTable = h2oframe.hist(column, nbins);
            if (histTable==null)
                return 198;

            frame.addVarDouble("breaks");
            frame.addVarLong("count");
            // count is added right after breaks, so var+1 addresses count.
            int var = frame.getVarIndex("breaks");
            int i = 0;
            for (Map.Entry<Double, Double> entry : histTable.entrySet()) {
                frame.storeNum(var, i+1, entry.getKey());
                frame.storeNum(var+1, i+1, entry.getValue());
                i ++;
            }
        }

        return 0;
    }

    /**
     * Writes the importance table into a new temporary frame and sets locals naming that frame,
     * the x variable, how many rows to plot, and the quoted column and row names. Returns 0 once
     * the frame exists.
     */
    private static int doPlot_varimp(StH2OTwoDimTable varimp, int n) {
        int rc = 0;
        int i;

        int total = varimp.getCellValues().length;
        // n outside 0..rows means all rows: with 10 variables, n=-1 or n=12 becomes 10, while n=3
        // stays 3.
        if (n < 0 || n > total)
            n = total;

        // Any header equal to percentage, ignoring case, is renamed to Proportion importance in
        // the array from getColHeaders before the table is saved and its names exported.
        for (i = 0; i < varimp.getColHeaders().length; i++) {
            if (varimp.getColHeaders()[i].toLowerCase().equals("percentage"))
                varimp.getColHeaders()[i] = "Proportion importance";
        }

        // The frame name is a fresh temporary name with a _varimp suffix. If the frame cannot be
        // created, no locals are set and the frame-creation error code is returned.
        String frname = SFIToolkit.getTempName() + "_varimp";
        Frame df = null;

        try {
            df = Frame.create(frname);
        } catch (FrameException e) {
            return StH2OError.failedToCreateStataFrame();
        }

        varimp.saveTableToStataFrame(df, "Variable");

        // The locals carry the frame name and layout to the calling Stata code; the frame itself
        // stays in memory under frname.
        Macro.setLocal("_varimp_frame", frname);
        Macro.setLocal("_varimp_xvar", "variable");
        Macro.setLocal("_varimp_n", String.valueOf(n));

        Macro.setLocal("_varimp_colnames", StH2OUtil.getQuotedList(varimp.getColHeaders(), 1, " "));
        Macro.setLocal("_varimp_rownames", StH2OUtil.getQuotedList(varimp.getRowHeaders(), 1, " "));

        return rc;
    }

    /**
     * Plots variable importance for the last estimate only when e(cmd) starts with h2oml and
     * e(method) is randomforest or gbm; other methods get the post-estimation-not-valid error.
     */
    public static int doPlotVarImp(StH2OCluster stcluster, int n) {
        String estcmd = Macro.getGlobal("e(cmd)");
        String estmethod = Macro.getGlobal("e(method)");

        if (!estcmd.startsWith("h2oml"))
            return StH2OError.lastEstimateNotFound();

        // The cast relies on current_model holding a model of the method named in e(method).
        if (estmethod.equals("randomforest")) {
            StH2ORandomForestModel drf = (StH2ORandomForestModel) current_model;
            return doPlot_varimp(drf.getVarimp(), n);
        } else if (estmethod.equals("gbm")) {
            StH2OGBMModel gbm = (StH2OGBMModel) current_model;
            return doPlot_varimp(gbm.getVarimp(), n);
        } else {
            return StH2OError.postestimationNotValid("h2omlgraph varimp");
        }
    }

    /**
     * Builds one temporary frame per predictor, or per pair with bpair, from the partial
     * dependence tables. It optionally adds histogram counts, encodes factor levels into labelled
     * numeric variables, and sets the _pdp_ locals that tell the calling code which frames and
     * variables to graph. Returns 0 on success and a positive code on any failure.
     */
    private static int doPlot_pdp(StH2OCluster stcluster, StH2OModel stmodel, StH2OFrame h2oframe,
                                  String[] columns, boolean bpair, long obs, boolean bmissing, String targets,
                                  int nbins, StH2OPostest postest) {
        int rc = 0;
        int npdp = 0;
        int ntarget = 0;
        int targetindex = 0;
        String[] targetarr = null;

        String response = stmodel.getParms().getResponseCol();
        String framelist = "";
        String xvarlist = "";
        String yvarlist = "";
        String factorlist = "";
        String[] colnames = null;
        String[] coltypes = null;
        long nobs = 0;
        long lastobs = 0;
        double meanval = 0;
        double stdval = 0;
        String label = null;
        String label1 = null;
        String label2 = null;
        int labelcount = 0;
        int labelcount1 = 0;
        int labelcount2 = 0;

        // The target option is required for multinomial models and rejected for all other model
        // categories.
        if (stmodel.getModelCategory().equals(StH2OModelGlobal.ModelCategory.MULTINOMIAL)) {
            if (targets == null) {
                SFIToolkit.errorln("option {bf:target()} must be specified for multiclass classification model");
                return 198;
            }
        } else {
            if (targets != null) {
                return StH2OError.optionOnlyAvailable("{bf:target()}", "multiclass classification");
            }
        }

        // targets is a string of quoted names; each parsed name becomes one target, and ntarget
        // stays 0 without the option.
        if (targets != null) {
            targetarr = StH2OUtil.parseQuotedStr(targets);
            ntarget = targetarr.length;
        }

        // A null result leads to return code 198 below without building any frame.
        StH2OTwoDimTable[] pddata = pdp_get_data(stcluster, stmodel, h2oframe, response, columns, obs,
                targetarr,nbins, bpair, bmissing);

        if (pddata != null) {
            npdp = pddata.length;
            try {
                String frname = null;
                Frame df = null;
                int i, j, nt;
                long obsidx;
                String tmpcolumn = null;
                String tmpcolumn1 = null;
                String tmpcolumn2 = null;

                // With targets, each column's frame stacks the tables of all targets, read from
                // pddata at index ntarget*i + nt.
                if (targets != null) {
                    for (i = 0; i < columns.length; i++) {
                        frname = SFIToolkit.getTempName() + "_pdp";
                        df = Frame.create(frname);
                        nobs = 0;
                        lastobs = 0;
                        label = "";

                        // Observations are appended target by target: nobs grows by each table's
                        // rows and lastobs offsets the row index. With 2 targets of 3 rows each,
                        // the first target fills observations 1-3 and the second fills 4-6.
                        for (nt = 0; nt < ntarget; nt++) {
                            StH2OTwoDimTable t = pddata[ntarget * i + nt];
                            Object[][] cellv = t.getCellValues();
                            String[] coltypes1 = t.getColTypes();
                            String[] colnames1 = t.getColHeaders();

                            nobs += cellv.length;
                            df.setObsTotal(nobs);

                            // Variables are created once, for the first target; a factor's strings
                            // go into a temporary variable that is later replaced by the encoded
                            // one. The variable positions 1 to 6 used below depend on this order.
                            if (nt == 0) {
                                tmpcolumn = SFIToolkit.getTempName();

                                df.addVarStr("target", 1);

                                if (coltypes1[0].equals("string")) {
                                    df.addVarStr(tmpcolumn, 1);
                                } else {
                                    df.addVarDouble(colnames1[0]);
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

                            // Table cells 0, 1 and 2 hold the x value, the mean response and its
                            // standard deviation. Lower and upper are the mean minus and plus one
                            // standard deviation, so mean 0.4 and sd 0.1 give 0.3 and 0.5.
                            for (j = 0; j < cellv.length; j++) {
                                obsidx = j + 1 + lastobs;

                                meanval = (double) cellv[j][1];
                                stdval = (double) cellv[j][2];

                                df.storeStr(1, obsidx, targetarr[nt]);

                                if (coltypes1[0].equals("string")) {
                                    df.storeStr(2, obsidx, cellv[j][0].toString());
                                    // Level labels come only from the first target's table. The
                                    // first row starts the label at code 0, and each later row
                                    // whose value differs from the row before adds the next code,
                                    // so rows a, a, b give 0 "a" 1 "b".
                                    if (label.equals("")) {
                                        labelcount = 0;
                                        label += (labelcount + " \"" + cellv[j][0].toString() + "\" ");
                                    } else if (nt == 0 && !cellv[j][0].toString().equals(cellv[j - 1][0].toString())) {
                                        labelcount += 1;
                                        label += (labelcount + " \"" + cellv[j][0].toString() + "\" ");
                                    }
                                } else {
                                    df.storeNum(2, obsidx, (double) cellv[j][0]);
                                }

                                df.storeNum(3, obsidx, meanval);
                                df.storeNum(4, obsidx, stdval);
                                df.storeNum(5, obsidx, meanval - stdval);
                                df.storeNum(6, obsidx, meanval + stdval);
                            }

                            // Counts are added once per column, for the first target, while the
                            // factor strings are not yet encoded.
                            if (nbins > 0 && nt == 0) {
                                rc = pdp_add_histogram(stcluster, df, h2oframe, colnames1[0], cellv.length, nbins);
                                if (rc > 0) {
                                    df.drop();
                                    return StH2OError.failedToPlotPDP();
                                }
                            }

                            // Encoding waits for the last target so every stacked row's string is
                            // converted in one pass.
                            if (coltypes1[0].equals("string") && nt == ntarget - 1) {
                                rc = pdp_encode_string_column(frname, colnames1[0], tmpcolumn, label, "mean_response");
                                if (rc > 0) {
                                    df.drop();
                                    return StH2OError.failedToPlotPDP();
                                }
                            }

                            // targetindex reaches ntarget-1 exactly at each column's last target.
                            // Each column therefore adds one frame name, one x name and one factor
                            // flag, 1 for a string column and 0 otherwise.
                            if (targetindex == ntarget - 1) {
                                xvarlist += " " + colnames1[0];
                                framelist += " " + frname;

                                if (coltypes1[0].equals("string")) {
                                    factorlist += " 1";
                                } else {
                                    factorlist += " 0";
                                }
                                targetindex = 0;
                            } else {
                                targetindex ++;
                            }
                            lastobs = nobs;
                        }
                    }
                } else {

                    // Without targets there is one frame per table, so npdp frames in all.
                    for (i = 0; i < npdp; i++) {
                        frname = SFIToolkit.getTempName() + "_pdp";
                        df = Frame.create(frname);

                        StH2OTwoDimTable t = pddata[i];
                        Object[][] cellv = t.getCellValues();
                        coltypes = t.getColTypes();
                        colnames = t.getColHeaders();

                        df.setObsTotal(cellv.length);

                        // Pair tables hold the two x values in cells 0 and 1 and the mean and
                        // standard deviation in cells 2 and 3; these frames get no bounds and no
                        // histogram.
                        if (bpair) {
                            tmpcolumn1 = SFIToolkit.getTempName();
                            tmpcolumn2 = SFIToolkit.getTempName();

                            if (coltypes[0].equals("string")) {
                                df.addVarStr(tmpcolumn1, 1);
                            } else {
                                df.addVarDouble(colnames[0]);
                            }
                            if (coltypes[1].equals("string")) {
                                df.addVarStr(tmpcolumn2, 1);
                            } else {
                                df.addVarDouble(colnames[1]);
                            }

                            df.addVarDouble("mean_response");
                            df.setVarLabel(3, "Partial dependence");

                            df.addVarDouble("stddev_response");
                            df.setVarLabel(4, "Standard deviation of partial dependence");

                            label1 = "";
                            label2 = "";

                            // Each string x column builds its own label the same way as for single
                            // plots, with codes from 0 in the order values change from row to row.
                            for (j = 0; j < cellv.length; j++) {
                                obsidx = j + 1;
                                if (coltypes[0].equals("string")) {
                                    df.storeStr(1, obsidx, cellv[j][0].toString());
                                    if (label1.equals("")) {
                                        labelcount1 = 0;
                                        label1 += (labelcount1 + " \"" + cellv[j][0].toString() + "\" ");
                                    } else if (!cellv[j][0].toString().equals(cellv[j - 1][0].toString())) {
                                        labelcount1 += 1;
                                        label1 += (labelcount1 + " \"" + cellv[j][0].toString() + "\" ");
                                    }
                                } else {
                                    df.storeNum(1, obsidx, (double) cellv[j][0]);
                                }
                                if (coltypes[1].equals("string")) {
                                    df.storeStr(2, obsidx, cellv[j][1].toString());

                                    if (label2.equals("")) {
                                        labelcount2 = 0;
                                        label2 += (labelcount2 + " \"" + cellv[j][1].toString() + "\" ");
                                    } else if (!cellv[j][1].toString().equals(cellv[j - 1][1].toString())) {
                                        labelcount2 += 1;
                                        label2 += (labelcount2 + " \"" + cellv[j][1].toString() + "\" ");
                                    }
                                } else {
                                    df.storeNum(2, obsidx, (double) cellv[j][1]);
                                }

                                df.storeNum(3, obsidx, (double) cellv[j][2]);
                                df.storeNum(4, obsidx, (double) cellv[j][3]);
                            }

                            // The order of these two calls keeps the two x variables at positions
                            // 1 and 2 after encoding.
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

                            // In a pair frame the second column is the x axis and the first the y
                            // axis; no factor flag is added for pairs.
                            xvarlist += (" " + colnames[1]);
                            yvarlist += (" " + colnames[0]);
                        } else {
                            // Single-column frames have the target frame layout without the target
                            // variable, so each variable index is one lower.
                            tmpcolumn = SFIToolkit.getTempName();

                            if (coltypes[0].equals("string")) {
                                df.addVarStr(tmpcolumn, 1);
                            } else {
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

                            for (j = 0; j < cellv.length; j++) {
                                obsidx = j + 1;

                                meanval = (double) cellv[j][1];
                                stdval = (double) cellv[j][2];

                                if (coltypes[0].equals("string")) {
                                    df.storeStr(1, obsidx, cellv[j][0].toString());
                                    if (label.equals("")) {
                                        labelcount = 0;
                                        label += (labelcount + " \"" + cellv[j][0].toString() + "\" ");
                                    } else if (!cellv[j][0].toString().equals(cellv[j - 1][0].toString())) {
                                        labelcount += 1;
                                        label += (labelcount + " \"" + cellv[j][0].toString() + "\" ");
                                    }
                                } else {
                                    df.storeNum(1, obsidx, (double) cellv[j][0]);
                                }

                                df.storeNum(2, obsidx, meanval);
                                df.storeNum(3, obsidx, stdval);
                                df.storeNum(4, obsidx, meanval - stdval);
                                df.storeNum(5, obsidx, meanval + stdval);
                            }

                            //add frequency
                            if (nbins > 0) {
                                // Here the factor strings are still in variable 1, where
                                // pdp_add_histogram looks for them when there is no target
                                // variable.
                                rc = pdp_add_histogram(stcluster, df, h2oframe, colnames[0], cellv.length, nbins);
                                if (rc > 0) {
                                    df.drop();
                                    return StH2OError.failedToPlotPDP();
                                }
                            }

                            if (coltypes[0].equals("string")) {
                                factorlist += (" 1");

                                rc = pdp_encode_string_column(frname, colnames[0], tmpcolumn, label, "mean_response");
                                if (rc > 0) {
                                    df.drop();
                                    return StH2OError.failedToPlotPDP();
                                }
                            } else {
                                factorlist += (" 0");
                            }

                            xvarlist += (" " + colnames[0]);
                        }

                        // Frame names are added in step with xvarlist, so the nth frame belongs to
                        // the nth x variable.
                        framelist += (" " + frname);
                    }
                }

                // Each list was built with a space before every item, so trimming leaves plain
                // space-separated lists; yvarlist stays empty unless pairs were built.
                framelist = framelist.trim();
                xvarlist = xvarlist.trim();
                yvarlist = yvarlist.trim();
                factorlist = factorlist.trim();

                Macro.setLocal("_pdp_frame", framelist);
                Macro.setLocal("_pdp_xvarlist", xvarlist);
                Macro.setLocal("_pdp_yvarlist", yvarlist);
                Macro.setLocal("_pdp_factorlist", factorlist);

                // When no label was given, the post-estimation frame label falls back to
                // StH2OPostest.current_framelabel, but only if the stored type equals this
                // request's type; otherwise the local is left unset.
                Macro.setLocal("_pdp_postest_frame", postest.getFrame());
                if (postest.getFramelabel() != null) {
                    Macro.setLocal("_pdp_postest_label", postest.getFramelabel());
                } else {
                    if (StH2OPostest.current_framelabel != null
                            && postest.getType() == StH2OPostest.current_type) {
                        Macro.setLocal("_pdp_postest_label", StH2OPostest.current_framelabel);
                    }
                }
                // The type is exported as its value field converted to a string.
                Macro.setLocal("_pdp_postest_type", postest.getType().value + "");
            } catch (FrameException e) {
                // A FrameException from any frame operation prints its text and returns 198.
                SFIToolkit.errorln(e.toString());
                return 198;
            }
        } else {
            return 198;
        }

        return 0;
    }

    /**
     * Returns the number of frames doPlot_pdp builds for this column list, one per predictor or
     * one per pair, or a negated error code when no count can be formed. Targets do not multiply
     * the count because target tables share one frame per column.
     */
    public static int getPDPCount(StH2OCluster stcluster, String columns, boolean bpair) {
        String estcmd = Macro.getGlobal("e(cmd)");
        String predictors = Macro.getGlobal("e(predictors)");
        String xvars = null;

        // Error codes are negated so callers can tell them from a count, which is never negative.
        if (!estcmd.startsWith("h2oml"))
            return -StH2OError.lastEstimateNotFound();

        // The requested columns are resolved against e(predictors); the result map carries rc and
        // the expanded varlist.
        Map<String, Object> result =
                StH2OParser.getVarlist(predictors.split(" "), columns, null, true, true);

        int rc = (int) result.get("rc");
        if (rc != 0)
            return -rc;

        xvars = (String) result.get("varlist");

        // Counts space-separated names, so four predictors give 4 without pairs and 4*3/2 = 6 with
        // pairs.
        int n = xvars.split(" ").length;

        if (!bpair)
            return n;

        // A single predictor cannot form a pair and yields -198.
        if (n >= 2) {
            return n * (n - 1) / 2;
        } else {
            SFIToolkit.errorln("at least two different predictors are required with option {bf:pair}");
            return -198;
        }
    }
}
