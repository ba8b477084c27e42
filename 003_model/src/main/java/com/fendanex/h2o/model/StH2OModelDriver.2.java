/*
 * Produces post-estimation statistics for the current tree-ensemble model and chooses which sample
 * later post-estimation commands use. Each public entry point first checks that e(cmd) starts with
 * "h2oml". The three estat entry points then turn their flags into an StH2OPostest, optionally
 * evaluate the model on a named frame, pick the metric for the chosen sample and store r()
 * results. doPostestFrame instead fixes the sample for later calls: it writes the static
 * StH2OPostest.current_type, current_frame and current_framelabel and may replace current_model
 * with a freshly fetched and tested copy. Methods return 0 on success or a positive error code.
 */
package com.fendanex.h2o.model;

import com.fendanex.h2o.StH2OError;
import com.fendanex.h2o.StH2OUtil;
import com.fendanex.h2o.frame.StH2OFrameDriver;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.Scalar;

public class StH2OModelDriver {

    /**
     * Every public method reads this model and casts it by e(method), so it must hold an
     * StH2ORandomForestModel for "randomforest" and an StH2OGBMModel for "gbm". doPostestFrame
     * swaps it for a new instance only after that instance's test succeeds.
     */
    public static StH2OModel current_model = null;

    /**
     * Looks up the metric for the postest type, requires multinomial metrics, and stores the top-k
     * hit ratios as a two-column matrix r(hitratio); returns 0 or an error code.
     */
    private static int doEstat_hitratio(StH2OModel stmodel, StH2OPostest postest) {
        StH2OMetric stmm = null;

        // The TRAIN, VALID, CV, TEST and NOTEST types each map to their own stored metric; any
        // other type falls through to the evaluate metric, which is the one left by evaluating on
        // a named frame.
        if (postest.getType() == StH2OPostest.PostestType.TRAIN)
            stmm = stmodel.getTrainMetric();
        else if (postest.getType() == StH2OPostest.PostestType.VALID)
            stmm = stmodel.getValidMetric();
        else if (postest.getType() == StH2OPostest.PostestType.CV)
            stmm = stmodel.getCvMetric();
        else if (postest.getType() == StH2OPostest.PostestType.TEST) {
            stmm = stmodel.getTestMetric();
            // When TEST was chosen without an explicit frame, the model's test frame is recorded
            // so the stored postest information still names a frame.
            if (postest.getFrame() == null)
                postest.setFrame(stmodel.getTestFrame());
        } else if (postest.getType() == StH2OPostest.PostestType.NOTEST)
            stmm = stmodel.getNoTestMetric();
        else
            stmm = stmodel.getEvaluateMetric();

        // A missing metric gets an error that matches the sample: a null training metric is
        // reported as a multiclass-only statistic, and NOTEST or other types report that no
        // evaluation was done on the postest frame.
        if (stmm == null) {
            if (postest.getType() == StH2OPostest.PostestType.TRAIN)
                return StH2OError.estatOnlyAvailable("hitratio", "multiclass classification");
            else if (postest.getType() == StH2OPostest.PostestType.VALID)
                return StH2OError.validationNotPerformed("current model");
            else if (postest.getType() == StH2OPostest.PostestType.CV)
                return StH2OError.cvNotPerformed("current model");
            else if (postest.getType() == StH2OPostest.PostestType.TEST)
                return StH2OError.testNotPerformed("current model");
            else
                return StH2OError.evaluationNotPerformed(postest.getFrame(), "current model");
        }

        // Only multinomial metrics are accepted here; other metric kinds end with the
        // multiclass-only error.
        if (!(stmm instanceof StH2OMultinomialMetric))
            return StH2OError.estatOnlyAvailable("hitratio", "multiclass classification");

        float[] hr = stmm.getTop_hit();

        // Previous r() results are cleared before the new matrix is stored, so none from an
        // earlier command remain beside r(hitratio).
        SFIToolkit.executeCommand("return clear", false);

        StH2OTwoDimTable hitratio = new StH2OTwoDimTable();

        hitratio.setNrows(hr.length);
        hitratio.setNcols(2);
        String[] colnames = {"Top k", "Hit ratio"};
        hitratio.setColHeaders(colnames, false);

        // Row i holds k = i+1 and the ratio for that k; for example hr = {0.8f, 0.95f, 1.0f} gives
        // rows (1, 0.8), (2, 0.95), (3, 1.0), with each float widened to double.
        Double[][] cellvalues = new Double[hr.length][2];
        for (int i = 0; i<hr.length; i++) {
            cellvalues[i][0] = (double)(i+1);
            cellvalues[i][1] = (double)hr[i];
        }
        hitratio.setCellValues(cellvalues);

        // A positive return from storeRetMatrix means the matrix was not stored.
        if (hitratio.storeRetMatrix("hitratio", false, false) > 0)
            return StH2OError.failedToStorePostestTable("r(hitratio)");

        // Postest information is recorded only after the matrix is stored, so a storage failure
        // leaves it untouched.
        postest.storePostest();

        return 0;
    }

    public static int doEstatHitRatio(StH2OCluster stcluster, boolean train, boolean valid, boolean cv, boolean test,
                                      String testframe, String frame, String framelabel) {
        // e(method) decides which model subclass current_model is cast to below.
        String estcmd = Macro.getGlobal("e(cmd)");
        String estmethod = Macro.getGlobal("e(method)");

        int rc = 0;

        if (estcmd == null || !estcmd.startsWith("h2oml"))
            return StH2OError.lastEstimateNotFound();

        StH2OPostest postest = new StH2OPostest();

        // getPostest translates the sample flags and frame arguments into the postest type and
        // frame.
        postest.getPostest(train, valid, cv, test, testframe, frame, framelabel);

        // A positive code from the label check aborts before any model work is done.
        rc = postest.checkFrameLabel(framelabel);
        if (rc > 0)
            return rc;

        if (estmethod.equals("randomforest")) {
            StH2ORandomForestModel drf = (StH2ORandomForestModel) current_model;

            // An explicit frame takes precedence over testframe; either one makes the model
            // evaluate on that frame before the metric lookup, so the lookup sees the result of
            // this call. In this method any nonzero evaluation code stops, while the other entry
            // points stop only on a positive one.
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

            return doEstat_hitratio(drf, postest);
        } else if (estmethod.equals("gbm")) {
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

            return doEstat_hitratio(gbm, postest);
        }

        // Only "randomforest" and "gbm" estimates reach a hit-ratio table; any other method gets
        // this error.
        return StH2OError.postestimationNotValid("h2omlestat hitratio");
    }

    // returns {display name, matrix row name} for an AUC table row; ovr selects one-vs-rest naming
    private static String[] get_aucsummary_type(String[] domains, String type, boolean ovr) {
        // Both names start as the raw row label and are returned unchanged when a "vs" label
        // contains no domain name. In one-vs-rest mode the first domain, by index, whose name
        // occurs in the label wins, so with domains {"a","b","c"} a "vs" label containing "b"
        // yields {"b vs. rest", "2_vs_rest"}.
        String[] result = {type, type};
        if (ovr) {
            if (type.contains("vs")) {
                for (int i = 0; i<domains.length; i++) {
                    if (type.contains(domains[i])) {
                        result[0] = domains[i] + " vs. rest";
                        result[1] = (i+1) + "_vs_rest";
                        return result;
                    }
                }
            }
            else {
                result[0] = type;
                // Labels without "vs" become a lowercase, underscore-joined matrix name; for
                // example "Weighted Average" becomes "weighted_average".
                result[1] = String.join("_", type.split(" ")).toLowerCase();
            }
        }
        else {
            // In pairwise mode the first pair i<j whose names both occur in the label wins, with
            // 1-based indices; with {"a","b","c"}, a label containing "a" and "c" gives {"a vs.
            // c", "1_vs_3"}.
            if (type.contains("vs")) {
                for (int i = 0; i<domains.length; i++)
                    for (int j = i+1; j<domains.length; j++) {
                        if (type.contains(domains[i]) && type.contains(domains[j])) {
                            result[0] = domains[i] + " vs. " + domains[j];
                            result[1] = (i+1) + "_vs_" + (j+1);
                            return result;
                        }
                    }
            }
            else {
                result[0] = type;
                result[1] = String.join("_", type.split(" ")).toLowerCase();
            }
        }

        return result;
    }

    /**
     * Merges the multinomial AUC and AUCPR tables into one matrix r(aucmulticlass) with columns
     * auc and aucpr. It also stores display row names in a rownames macro and the class count in
     * nlevels.
     */
    private static int doEstat_aucsummary(StH2OModel stmodel, StH2OPostest postest) {
        StH2OMetric stmm = null;

        if (postest.getType() == StH2OPostest.PostestType.TRAIN)
            stmm = stmodel.getTrainMetric();
        else if (postest.getType() == StH2OPostest.PostestType.VALID)
            stmm = stmodel.getValidMetric();
        else if (postest.getType() == StH2OPostest.PostestType.CV)
            stmm = stmodel.getCvMetric();
        else if (postest.getType() == StH2OPostest.PostestType.TEST) {
            stmm = stmodel.getTestMetric();
            if (postest.getFrame() == null)
                postest.setFrame(stmodel.getTestFrame());
        }
        else if (postest.getType() == StH2OPostest.PostestType.NOTEST)
            stmm = stmodel.getNoTestMetric();
        else
            stmm = stmodel.getEvaluateMetric();

        if (stmm == null) {
            if (postest.getType() == StH2OPostest.PostestType.TRAIN)
                return StH2OError.estatOnlyAvailable("aucmulticlass", "multiclass classification");
            else if (postest.getType() == StH2OPostest.PostestType.VALID)
                return StH2OError.validationNotPerformed("current model");
            else if (postest.getType() == StH2OPostest.PostestType.CV)
                return StH2OError.cvNotPerformed("current model");
            else if (postest.getType() == StH2OPostest.PostestType.TEST)
                return StH2OError.testNotPerformed("current model");
            else
                return StH2OError.evaluationNotPerformed(postest.getFrame(), "current model");
        }

        if (!(stmm instanceof StH2OMultinomialMetric))
            return StH2OError.estatOnlyAvailable("aucmulticlass", "multiclass classification");

        // Both tables must exist; numOfDomain is the class count that decides where one-vs-rest
        // rows end.
        StH2OTwoDimTable aucsummary = stmm.getAuc_table();
        StH2OTwoDimTable aucprsummary = stmm.getAucpr_table();
        int numOfDomain = stmm.getDomain().length;
        if ((aucsummary == null) || (aucprsummary == null))
            return StH2OError.aucSummaryNotPerformed();

        // Rows of the two tables are paired by index into one matrix, so their row counts must be
        // equal; otherwise code 198 is returned.
        if (aucsummary.getCellValues().length != aucprsummary.getCellValues().length) {
            SFIToolkit.errorln("AUC and AUCPR table dimensions do not match");
            return 198;
        }

        // auc table
        Object[][] aucdata = aucsummary.getCellValues();
        String[] aucrownames1 = new String[aucdata.length];
        String[] aucrownames2 = new String[aucdata.length];
        Object[][] aucmulticlassCellvalues = new Object[aucdata.length][2];
        // The code treats the first numOfDomain+2 rows as one-vs-rest rows and the rest as
        // pairwise rows. With 3 classes, rows 0 to 4 are named with ovr=true and rows from 5 on as
        // pairs. The value is read from column 3 by parsing its string form, so a non-numeric cell
        // throws NumberFormatException.
        for (int i=0; i<numOfDomain+2; i++) {
            String auctype = aucdata[i][0].toString();
            String[] aucrownames = get_aucsummary_type(stmm.getDomain(), auctype, true);
            aucrownames1[i] = aucrownames[0];
            aucrownames2[i] = aucrownames[1];
            double aucval = Double.parseDouble(aucdata[i][3].toString());
            aucmulticlassCellvalues[i][0] = aucval;
        }

        // Remaining rows are named with pairwise labels; their AUC goes into column 0 of the
        // combined matrix.
        for (int i=numOfDomain+2; i<aucdata.length; i++) {
            String auctype = aucdata[i][0].toString();
            String[] aucrownames = get_aucsummary_type(stmm.getDomain(), auctype, false);
            aucrownames1[i] = aucrownames[0];
            aucrownames2[i] = aucrownames[1];
            double aucval = Double.parseDouble(aucdata[i][3].toString());
            aucmulticlassCellvalues[i][0] = aucval;
        }

        // aucpr table
        Object[][] aucprdata = aucprsummary.getCellValues();
        String[] aucprrownames1 = new String[aucprdata.length];
        String[] aucprrownames2 = new String[aucprdata.length];
        // The same split applies to the AUCPR table; its values fill column 1 of the same rows.
        for (int i=0; i<numOfDomain+2; i++) {
            String aucprtype = aucprdata[i][0].toString();
            String[] aucprrownames = get_aucsummary_type(stmm.getDomain(), aucprtype, true);
            aucprrownames1[i] = aucprrownames[0];
            aucprrownames2[i] = aucprrownames[1];
            double aucprval = Double.parseDouble(aucprdata[i][3].toString());
            aucmulticlassCellvalues[i][1] = aucprval;
        }

        // The bound uses the AUC table's length, which the earlier dimension check made equal to
        // the AUCPR length.
        for (int i=numOfDomain+2; i<aucdata.length; i++) {
            String aucprtype = aucprdata[i][0].toString();
            String[] aucprrownames = get_aucsummary_type(stmm.getDomain(), aucprtype, false);
            aucprrownames1[i] = aucprrownames[0];
            aucprrownames2[i] = aucprrownames[1];
            double aucprval = Double.parseDouble(aucprdata[i][3].toString());
            aucmulticlassCellvalues[i][1] = aucprval;
        }

        // Both the display names and the matrix names must match row by row, so each stored row
        // pairs the AUC and AUCPR of the same class or class pair; any mismatch returns 198.
        for (int i=0; i<aucrownames1.length; i++) {
            if (!aucrownames1[i].equals(aucprrownames1[i])) {
                SFIToolkit.errorln("AUC and AUCPR table row headers do not match");
                return 198;
            }

            if (!aucrownames2[i].equals(aucprrownames2[i])) {
                SFIToolkit.errorln("AUC and AUCPR table row headers do not match");
                return 198;
            }
        }

        StH2OTwoDimTable aucmulticlassStored = new StH2OTwoDimTable();
        String[] auccolnames = {"auc", "aucpr"};
        aucmulticlassStored.setColHeaders(auccolnames, false);
        // Matrix rows carry the underscore names such as "2_vs_rest", while the readable names go
        // out separately as a quoted list in the rownames macro.
        aucmulticlassStored.setRowHeaders(aucrownames2);
        aucmulticlassStored.setCellValues(aucmulticlassCellvalues);

        // The clear happens only after the tables were merged and checked, so an earlier error
        // leaves prior r() results in place.
        SFIToolkit.executeCommand("return clear", false);

        if (aucmulticlassStored.storeRetMatrix("aucmulticlass", false, false) > 0)
            return StH2OError.failedToStorePostestTable("r(aucmulticlass)");

        Macro.setGlobal("rownames", StH2OUtil.getQuotedList(aucrownames1, 1, " "), 2, 2);
        Scalar.setValue("nlevels", numOfDomain, 2, 2);

        postest.storePostest();

        return 0;
    }


    /**
     * Public entry for the multiclass AUC summary; it follows the same flow as doEstatHitRatio but
     * stops on a positive evaluation code.
     */
    public static int doEstatAucSummary(StH2OCluster stcluster, boolean train, boolean valid, boolean cv, boolean test,
                                             String testframe, String frame, String framelabel) {
        String estcmd = Macro.getGlobal("e(cmd)");
        String estmethod = Macro.getGlobal("e(method)");

        int rc = 0;

        if (estcmd == null || !estcmd.startsWith("h2oml"))
            return StH2OError.lastEstimateNotFound();

        StH2OPostest postest = new StH2OPostest();
        postest.getPostest(train, valid, cv, test, testframe, frame, framelabel);

        rc = postest.checkFrameLabel(framelabel);
        if (rc > 0)
            return rc;

        if (estmethod.equals("randomforest")) {
            StH2ORandomForestModel drf = (StH2ORandomForestModel) current_model;

            if (frame != null) {
                rc = drf.evaluate(stcluster, frame);
                if (rc > 0)
                    return rc;
            }
            else if (testframe != null) {
                rc = drf.evaluate(stcluster, testframe);
                if (rc > 0)
                    return rc;
            }

            return doEstat_aucsummary(drf, postest);
        } else if (estmethod.equals("gbm")) {
            StH2OGBMModel gbm = (StH2OGBMModel) current_model;
            if (frame != null) {
                rc = gbm.evaluate(stcluster, frame);
                if (rc > 0)
                    return rc;
            }
            else if (testframe != null) {
                rc = gbm.evaluate(stcluster, testframe);
                if (rc > 0)
                    return rc;
            }

            return doEstat_aucsummary(gbm, postest);
        }

        return StH2OError.postestimationNotValid("h2omlestat aucmulticlass");
    }

    /**
     * Copies the model's stored estimation metrics for the chosen sample into the postest summary.
     * It first evaluates a named frame when one is given; otherwise it checks that the requested
     * sample exists in the e() results.
     */
    public static int doEstatEstmetrics(StH2OCluster stcluster, boolean train, boolean valid, boolean cv, boolean test,
                                        String testframe, String frame, String framelabel) {
        String estcmd = Macro.getGlobal("e(cmd)");
        String estmethod = Macro.getGlobal("e(method)");

        int rc = 0;

        if (estcmd == null || !estcmd.startsWith("h2oml"))
            return StH2OError.lastEstimateNotFound();

        StH2OPostest postest = new StH2OPostest();
        postest.getPostest(train, valid, cv, test, testframe, frame, framelabel);

        rc = postest.checkFrameLabel(framelabel);
        if (rc > 0)
            return rc;

        if (estmethod.equals("randomforest")) {
            StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;

            // Only the first matching case applies, in this order: frame, testframe, valid, cv,
            // test. With none of them set, nothing is checked before the summary is stored.
            if (frame != null) {
                rc = drf.evaluate(stcluster, frame);
                if (rc > 0)
                    return rc;
            }
            else if (testframe != null) {
                rc = drf.evaluate(stcluster, testframe);
                if (rc > 0)
                    return rc;
            }
            else if (valid) {
                if (Macro.getGlobal("e(valid_frame)") == null)
                    return StH2OError.validationNotPerformed("current model");
            }
            else if (cv) {
                // Cross-validation counts as performed when either the e(n_cvfolds) scalar or the
                // e(cv_varname) macro is present.
                if ((Scalar.getValue("e(n_cvfolds)") == null) && (Macro.getGlobal("e(cv_varname)") == null))
                    return StH2OError.cvNotPerformed("current model");
            }
            else if (test) {
                // The test sample needs an earlier test frame on the model; when no frame was
                // given, that test frame is used as the postest frame.
                if (drf.getTestFrame() == null)
                    return StH2OError.testNotPerformed("current model");
                else if (postest.getFrame() == null)
                    postest.setFrame(drf.getTestFrame());
            }

            // The postest type selects which stored metric set is copied into the summary.
            drf.storeEstimateResultsToPostestSummary(postest.getType());

            postest.storePostest();
        }
        else if (estmethod.equals("gbm")) {
            StH2OGBMModel gbm = (StH2OGBMModel)current_model;
            if (frame != null) {
                rc = gbm.evaluate(stcluster, frame);
                if (rc > 0)
                    return rc;
            }
            else if (testframe != null) {
                rc = gbm.evaluate(stcluster, testframe);
                if (rc > 0)
                    return rc;
            }
            else if (valid) {
                if (Macro.getGlobal("e(valid_frame)") == null)
                    return StH2OError.validationNotPerformed("current model");
            }
            else if (cv) {
                if ((Scalar.getValue("e(n_cvfolds)") == null) && (Macro.getGlobal("e(cv_varname)") == null))
                    return StH2OError.cvNotPerformed("current model");
            }
            else if (test) {
                if (gbm.getTestFrame() == null)
                    return StH2OError.testNotPerformed("current model");
                else if (postest.getFrame() == null)
                    postest.setFrame(gbm.getTestFrame());
            }

            gbm.storeEstimateResultsToPostestSummary(postest.getType());

            postest.storePostest();
        } else {
            return StH2OError.postestimationNotValid("h2omlestat estmetric");
        }

        return 0;
    }

    /**
     * Sets the sample that later post-estimation uses and stores postest_type, postest_frame and
     * postest_label. The reserved names "_default", "_train", "_valid" and "_cv" select e()
     * samples; any other string must be a registered frame, which the model is fetched afresh and
     * tested on.
     */
    public static int doPostestFrame(StH2OCluster stcluster, String postestframe, boolean postesttest, String postestlabel) {
        String estcmd = Macro.getGlobal("e(cmd)");
        String estmethod = Macro.getGlobal("e(method)");
        String modelid = Macro.getGlobal("e(model_id)");
        String gridid = Macro.getGlobal("e(grid_id)");
        String restoreName = Macro.getGlobal("e(restore)");

        int rc = 0;

        String postestframeOut = null;
        int postesttypeOut = -1;

        if (estcmd == null || !estcmd.startsWith("h2oml"))
            return StH2OError.lastEstimateNotFound();

        // reset current frame and framelabel
        StH2OPostest.current_frame = null;
        StH2OPostest.current_framelabel = null;

        // The default prefers CV, then validation, then training. With no CV results and
        // e(valid_frame) set, the type is VALID on that frame; with neither, it is TRAIN on
        // e(train_frame); with CV it is CV with no frame name.
        if (postestframe.equals("_default")) {
            StH2OPostest.current_type = StH2OPostest.PostestType.DEFAULT;
            if ((Scalar.getValue("e(n_cvfolds)") == null) && (Macro.getGlobal("e(cv_varname)") == null)) {
                if (Macro.getGlobal("e(valid_frame)") != null) {
                    postesttypeOut = StH2OPostest.PostestType.VALID.value;
                    postestframeOut = Macro.getGlobal("e(valid_frame)");
                }
                else {
                    postesttypeOut = StH2OPostest.PostestType.TRAIN.value;
                    postestframeOut = Macro.getGlobal("e(train_frame)");
                }
            }
            else {
                // CV has no single frame, so postestframeOut stays null and no postest_frame macro
                // is written.
                postesttypeOut = StH2OPostest.PostestType.CV.value;
            }
        } else if (postestframe.equals("_train")) {
            StH2OPostest.current_type = StH2OPostest.PostestType.TRAIN;
            postesttypeOut = StH2OPostest.PostestType.TRAIN.value;
            postestframeOut = Macro.getGlobal("e(train_frame)");
        } else if (postestframe.equals("_valid")) {
            // The check comes before current_type changes, so a failed "_valid" leaves the type
            // unchanged.
            if (Macro.getGlobal("e(valid_frame)") == null)
                return StH2OError.validationNotPerformed("current model");

            StH2OPostest.current_type = StH2OPostest.PostestType.VALID;
            postesttypeOut = StH2OPostest.PostestType.VALID.value;
            postestframeOut = Macro.getGlobal("e(valid_frame)");
        } else if (postestframe.equals("_cv")) {
            if ((Scalar.getValue("e(n_cvfolds)") == null) && (Macro.getGlobal("e(cv_varname)") == null))
                return StH2OError.cvNotPerformed("current model");

            StH2OPostest.current_type = StH2OPostest.PostestType.CV;
            postesttypeOut = StH2OPostest.PostestType.CV.value;
        }
        else {
            // A grid is carried into the new model only when the estimate recorded e(grid_id).
            StH2OGrid stgrid = null;
            if (gridid != null) {
                stgrid = current_model.getGrid();
            }

            // The name must be a key of StH2OFrameDriver.h2oframes, or a frame-not-found error is
            // returned.
            if (!StH2OFrameDriver.h2oframes.containsKey(postestframe))
                return StH2OError.frameNotFound(postestframe);

            if (estmethod.equals("randomforest")) {
                // A new model object is built from the current model's parameters and e(model_id),
                // then getModel fetches it from the cluster; that call's return value is not
                // checked.
                StH2ORandomForestModel stdrf = new StH2ORandomForestModel();
                stdrf.set_Parms((StH2ORandomForestParameters) current_model.get_Parms());
                stdrf.setAlgoName("drf");
                stdrf.setModelId(modelid);
                stdrf.setGrid(stgrid);

                stdrf.getModel(stcluster, false);

                // postesttest=true calls test with false and yields type TEST; otherwise test is
                // called with true and the type is NOTEST.
                if (postesttest) {
                    rc = stdrf.test(stcluster, postestframe, false);
                    if (rc > 0)
                        return rc;

                    // The tested model replaces a stored copy. With e(restore) set, the
                    // replacement happens only if that name is already a key in models; otherwise
                    // it goes under the name that getStoredModel returns for the model id, if any.
                    if (restoreName != null) {
                        if (StH2OEstimatesDriver.models.containsKey(restoreName))
                            StH2OEstimatesDriver.models.put(restoreName, stdrf);
                    }
                    else {
                        String storedModel = StH2OEstimatesDriver.getStoredModel(modelid);
                        if (storedModel != null)
                            StH2OEstimatesDriver.models.put(storedModel, stdrf);
                    }

                    // current_model is replaced only after test succeeded, so a failing test
                    // leaves the previous model current.
                    current_model = stdrf;
                    StH2OPostest.current_type = StH2OPostest.PostestType.TEST;
                    postesttypeOut = StH2OPostest.PostestType.TEST.value;
                }
                else {
                    rc = stdrf.test(stcluster, postestframe, true);
                    if (rc > 0)
                        return rc;

                    if (restoreName != null) {
                        if (StH2OEstimatesDriver.models.containsKey(restoreName))
                            StH2OEstimatesDriver.models.put(restoreName, stdrf);
                    }
                    else {
                        String storedModel = StH2OEstimatesDriver.getStoredModel(modelid);
                        if (storedModel != null)
                            StH2OEstimatesDriver.models.put(storedModel, stdrf);
                    }

                    current_model = stdrf;
                    StH2OPostest.current_type = StH2OPostest.PostestType.NOTEST;
                    postesttypeOut = StH2OPostest.PostestType.NOTEST.value;
                }

                // The frame name is recorded for both TEST and NOTEST so later commands know which
                // frame the metrics came from.
                StH2OPostest.current_frame = postestframe;
                postestframeOut = postestframe;

            } else if (estmethod.equals("gbm")) {
                StH2OGBMModel stgbm = new StH2OGBMModel();
                stgbm.set_Parms((StH2OGBMParameters) current_model.get_Parms());
                stgbm.setAlgoName("gbm");
                stgbm.setModelId(modelid);
                stgbm.setGrid(stgrid);

                stgbm.getModel(stcluster, false);

                if (postesttest) {
                    rc = stgbm.test(stcluster, postestframe, false);
                    if (rc > 0)
                        return rc;

                    if (restoreName != null) {
                        if (StH2OEstimatesDriver.models.containsKey(restoreName))
                            StH2OEstimatesDriver.models.put(restoreName, stgbm);
                    }
                    else {
                        String storedModel = StH2OEstimatesDriver.getStoredModel(modelid);
                        if (storedModel != null)
                            StH2OEstimatesDriver.models.put(storedModel, stgbm);
                    }

                    current_model = stgbm;
                    StH2OPostest.current_type = StH2OPostest.PostestType.TEST;
                    postesttypeOut = StH2OPostest.PostestType.TEST.value;

                }
                else {
                    rc = stgbm.test(stcluster, postestframe, true);
                    if (rc > 0)
                        return rc;

                    if (restoreName != null) {
                        if (StH2OEstimatesDriver.models.containsKey(restoreName))
                            StH2OEstimatesDriver.models.put(restoreName, stgbm);
                    }
                    else {
                        String storedModel = StH2OEstimatesDriver.getStoredModel(modelid);
                        if (storedModel != null)
                            StH2OEstimatesDriver.models.put(storedModel, stgbm);
                    }

                    current_model = stgbm;
                    StH2OPostest.current_type = StH2OPostest.PostestType.NOTEST;
                    postesttypeOut = StH2OPostest.PostestType.NOTEST.value;
                }

                StH2OPostest.current_frame = postestframe;
                postestframeOut = postestframe;

            }
            else {
                // Methods other than "randomforest" and "gbm" are reported as having no usable
                // last estimate.
                return StH2OError.lastEstimateNotFound();
            }
        }

        // The label is assigned even when null, which keeps it consistent with the reset above.
        StH2OPostest.current_framelabel = postestlabel;

        // Every branch that reaches this point has replaced the initial -1 of postesttypeOut, so
        // the stored postest_type is always an enum value.
        SFIToolkit.executeCommand("return clear", false);

        Scalar.setValue("postest_type", postesttypeOut, 2, 2);
        if (postestlabel != null)
            Macro.setGlobal("postest_label", postestlabel, 2);

        if (postestframeOut != null)
            Macro.setGlobal("postest_frame", postestframeOut, 2);

        return 0;
    }
}
