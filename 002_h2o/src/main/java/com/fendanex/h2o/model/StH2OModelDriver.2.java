package com.fendanex.h2o.model;

import com.fendanex.h2o.StH2OError;
import com.fendanex.h2o.StH2OUtil;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.Scalar;

public class StH2OModelDriver {
    /**
     * Holds the most recent h2oml model. The postestimation entry points here read it and cast it
     * by e(method).
     */
    public static StH2OModel current_model = null;

    /**
     * Picks the metric that matches the requested sample and stores its top-k hit ratios as
     * r(hitratio). Returns 0 on success, otherwise an error code.
     */
    private static int doEstat_hitratio(StH2OModel stmodel, StH2OPostest postest) {
        StH2OMetric stmm = null;
        if (postest.getType() == StH2OPostest.PostestType.TRAIN) {
            stmm = stmodel.getTrainMetric();
        } else if (postest.getType() == StH2OPostest.PostestType.VALID) {
            stmm = stmodel.getValidMetric();
        } else if (postest.getType() == StH2OPostest.PostestType.CV) {
            stmm = stmodel.getCvMetric();
        } else if (postest.getType() == StH2OPostest.PostestType.TEST) {
            stmm = stmodel.getTestMetric();
            // An explicit test frame name is kept. Only when none was given is the model's own
            // test frame recorded for the stored results.
            if (postest.getFrame() == null)
                postest.setFrame(stmodel.getTestFrame());
        } else if (postest.getType() == StH2OPostest.PostestType.NOTEST) {
            stmm = stmodel.getNoTestMetric();
        } else {
            stmm = stmodel.getEvaluateMetric();
        }

        // A missing training metric is reported as a multiclass-only error. A missing metric for
        // any other sample means that sample was never scored.
        if (stmm == null){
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

        if (!(stmm instanceof StH2OMultinomialMetric)){
            return StH2OError.estatOnlyAvailable("hitratio", "multiclass classification");
        }

        float[] hr = stmm.getTop_hit();

        SFIToolkit.executeCommand("return clear", false);

        StH2OTwoDimTable hitratio = new StH2OTwoDimTable();
        hitratio.setNrows(hr.length);
        hitratio.setNcols(2);
        String[] colnames = {"Top k", "Hit ratio"};
        hitratio.setColHeaders(colnames, false);
        Double[][] cellvalues = new Double[hr.length][2];
        for (int i = 0; i < hr.length; i++) {
            // Row i holds k = i + 1. hr = {0.8, 0.95, 1.0} gives rows (1, 0.8), (2, 0.95), (3,
            // 1.0).
            cellvalues[i][0] = (double)(i+1);
            cellvalues[i][1] = (double)hr[i];
        }
        hitratio.setCellValues(cellvalues);

        // storeRetMatrix signals failure with a positive return.
        if (hitratio.storeRetMatrix("hitratio", false, false) > 0) {
            return StH2OError.failedToStorePostestTable("r(hitratio)");
        }

        // Postestimation settings are stored only after the matrix is saved, so a failure leaves
        // them unset.
        postest.storePostest();
        return 0;
    }

    public static int doEstatHitRatio(StH2OCluster stcluster, boolean train, boolean valid, boolean cv, boolean test, String testframe, String frame, String framelabel) {
        String estcmd = Macro.getGlobal("e(cmd)");
        String estmethod = Macro.getGlobal("e(method)");
        int rc = 0;

        // Only results left by an h2oml estimation command are accepted.
        if (!estcmd.startsWith("h2oml")) {
            return StH2OError.lastEstimateNotFound();
        }

        StH2OPostest postest = new StH2OPostest();
        postest.getPostest(train, valid, cv, test, testframe, frame, framelabel);

        // A bad frame label stops the command before any evaluation is run on the cluster.
        rc = postest.checkFrameLabel(framelabel);
        if (rc > 0)
            return rc;

        // The cast assumes current_model was set by the same estimation that wrote e(method). A
        // random-forest result paired with a GBM current_model would throw ClassCastException
        // here.
        if (estmethod.equals("randomforest")) {
            StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;

            // An explicit frame takes precedence over testframe. Evaluation must run before metric
            // lookup so the evaluate or test metric exists when doEstat_hitratio reads it.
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
            StH2OGBMModel gbm = (StH2OGBMModel)current_model;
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
        } else {
            return StH2OError.postestimationNotValid("h2omlestat hitratio");
        }
    }

    /**
     * Returns {display label, matrix row name} for one AUC table row. ovr selects the one-vs-rest
     * rules, otherwise the one-vs-one rules.
     */
    private static String[] get_aucsummary_type(String[] domains, String type, boolean ovr) {
        String[] result = new String[]{type, type};
        if (ovr) {
            if (type.contains("vs")) {
                for (int i = 0; i < domains.length; i++) {
                    if (type.contains(domains[i])) {
                        result[0] = domains[i] + " vs. rest";
                        // The first domain whose name appears anywhere in the type string wins, so
                        // a level that is a substring of a later level can claim its row. With
                        // domains {a,b,c}, "b vs Rest" gives {"b vs. rest", "2_vs_rest"}, using
                        // 1-based level numbers.
                        result[1] = i+1 + "_vs_rest";
                        return result;
                    }
                }
            } else {
                result[0] = type;
                // Aggregate rows keep their text as the label and become a lowercase underscore
                // name, e.g. "Macro OVR" gives "macro_ovr".
                result[1] = String.join("_", type.split(" ")).toLowerCase();
            }
        } else {
            if (type.contains("vs")) {
                for (int i = 0; i < domains.length; i++) {
                    for (int j = i + 1; j < domains.length; j++) {
                        // The label follows domain order, not the order in the type string. With
                        // domains {a,b,c}, "c vs a" gives {"a vs. c", "1_vs_3"}.
                        if (type.contains(domains[i]) && type.contains(domains[j])) {
                            result[0] = domains[i] + " vs. " + domains[j];
                            result[1] = i+1 + "_vs_" + (j+1);
                            return result;
                        }
                    }
                }
            } else {
                result[0] = type;
                result[1] = String.join("_", type.split(" ")).toLowerCase();
            }
        }
        // A "vs" row that matches no domain falls through here with the raw type as both label and
        // name.
        return result;
    }

    private static int doEstat_aucsummary(StH2OModel stmodel, StH2OPostest postest) {
        StH2OMetric stmm = null;
        if (postest.getType() == StH2OPostest.PostestType.TRAIN) {
            stmm = stmodel.getTrainMetric();
        } else if (postest.getType() == StH2OPostest.PostestType.VALID) {
            stmm = stmodel.getValidMetric();
        } else if (postest.getType() == StH2OPostest.PostestType.CV) {
            stmm = stmodel.getCvMetric();
        } else if (postest.getType() == StH2OPostest.PostestType.TEST) {
            stmm = stmodel.getTestMetric();
            if (postest.getFrame() == null)
                postest.setFrame(stmodel.getTestFrame());
        } else if (postest.getType() == StH2OPostest.PostestType.NOTEST) {
            stmm = stmodel.getNoTestMetric();
        } else {
            stmm = stmodel.getEvaluateMetric();
        }

        if (stmm == null){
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

        if (!(stmm instanceof StH2OMultinomialMetric)){
            return StH2OError.estatOnlyAvailable("aucmulticlass", "multiclass classification");
        }
        StH2OTwoDimTable aucsummary = stmm.getAuc_table();
        StH2OTwoDimTable aucprsummary = stmm.getAucpr_table();

        // Get number of domains
        int numOfDomain = stmm.getDomain().length;

        if (aucsummary == null || aucprsummary == null) {
            return StH2OError.aucSummaryNotPerformed();
        }

        // Both tables fill one matrix sized from the AUC table, with AUCPR going into column 1, so
        // their row counts must agree.
        if (aucsummary.getCellValues().length != aucprsummary.getCellValues().length) {
            SFIToolkit.errorln("AUC and AUCPR table dimensions do not match");
            return 198;
        }

        Object[][] aucdata = aucsummary.getCellValues();
        String[] aucrownames1 = new String[aucdata.length];
        String[] aucrownames2 = new String[aucdata.length];
        Object[][] aucmulticlassCellvalues = new Object[aucdata.length][2];

        // AUC for OvR and OvO are separated by numOfDomain + 2
        for (int i = 0; i < numOfDomain + 2; i++) {
            String auctype = aucdata[i][0].toString();
            String[] aucrownames = get_aucsummary_type(stmm.getDomain(), auctype, true);

            aucrownames1[i] = aucrownames[0];
            aucrownames2[i] = aucrownames[1];

            // Column 3 of the summary table holds the metric value. Column 0 holds the row type
            // text.
            double aucval = Double.parseDouble(aucdata[i][3].toString());
            aucmulticlassCellvalues[i][0] = aucval;
        }

        for (int i = numOfDomain + 2; i < aucdata.length; i++) {
            String auctype = aucdata[i][0].toString();
            String[] aucrownames = get_aucsummary_type(stmm.getDomain(), auctype, false);

            aucrownames1[i] = aucrownames[0];
            aucrownames2[i] = aucrownames[1];

            double aucval = Double.parseDouble(aucdata[i][3].toString());
            aucmulticlassCellvalues[i][0] = aucval;
        }


        Object[][] aucprdata = aucprsummary.getCellValues();
        String[] aucprrownames1 = new String[aucprdata.length];
        String[] aucprrownames2 = new String[aucprdata.length];

        // AUCPR for OvR and OvO are separated by numOfDomain + 2
        for (int i = 0; i < numOfDomain + 2; i++) {
            String aucprtype = aucprdata[i][0].toString();
            String[] aucprrownames = get_aucsummary_type(stmm.getDomain(), aucprtype, true);

            aucprrownames1[i] = aucprrownames[0];
            aucprrownames2[i] = aucprrownames[1];

            double aucprval = Double.parseDouble(aucprdata[i][3].toString());
            aucmulticlassCellvalues[i][1] = aucprval;
        }

        // The bound is aucdata.length, which is safe only because the length check above made both
        // tables the same height.
        for (int i = numOfDomain + 2; i < aucdata.length; i++) {
            String aucprtype = aucprdata[i][0].toString();
            String[] aucprrownames = get_aucsummary_type(stmm.getDomain(), aucprtype, false);
            aucprrownames1[i] = aucprrownames[0];
            aucprrownames2[i] = aucprrownames[1];

            double aucprval = Double.parseDouble(aucprdata[i][3].toString());
            aucmulticlassCellvalues[i][1] = aucprval;
        }

        // Ensure row names in the both table correctly correspond
        for (int i = 0; i < aucrownames1.length; i++) {
            // Both the label and the name are compared, so each AUCPR value lands on the same
            // class or pair as its AUC value.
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
        aucmulticlassStored.setRowHeaders(aucrownames2);
        aucmulticlassStored.setCellValues(aucmulticlassCellvalues);

        // r() is cleared only after every check has passed, so a failing call leaves the previous
        // r() results in place.
        SFIToolkit.executeCommand("return clear", false);

        // Store the combined table in return matrix
        if (aucmulticlassStored.storeRetMatrix("aucmulticlass", false, false) > 0) {
            return StH2OError.failedToStorePostestTable("r(aucmulticlass)");
        }

        // The matrix rows carry the underscore names, so the readable labels are saved separately
        // here as a quoted list.
        Macro.setGlobal("rownames", StH2OUtil.getQuotedList(aucrownames1, 1, " "), 2 ,2);
        // nlevels is the number of response levels, i.e. the domain size.
        Scalar.setValue("nlevels", numOfDomain, 2, 2);

        postest.storePostest();

        return 0;
    }

    public static int doEstatAucSummary(StH2OCluster stcluster, boolean train, boolean valid, boolean cv, boolean test, String testframe, String frame, String framelabel) {
        String estcmd = Macro.getGlobal("e(cmd)");
        String estmethod = Macro.getGlobal("e(method)");
        int rc = 0;

        if (!estcmd.startsWith("h2oml")) {
            return StH2OError.lastEstimateNotFound();
        }

        StH2OPostest postest = new StH2OPostest();
        postest.getPostest(train, valid, cv, test, testframe, frame, framelabel);

        rc = postest.checkFrameLabel(framelabel);   
        if (rc > 0)
            return rc;
        if (estmethod.equals("randomforest")) {
            StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;
            if (frame != null) {
                rc = drf.evaluate(stcluster, frame);
                if (rc > 0)
                    return rc;
            }
            else if (testframe !=null) {
                rc = drf.evaluate(stcluster, testframe);
                if (rc > 0)
                    return rc;
            }
            return doEstat_aucsummary(drf, postest);
        } else if (estmethod.equals("gbm")) {
            StH2OGBMModel gbm = (StH2OGBMModel)current_model;
            if (frame != null) {
                rc = gbm.evaluate(stcluster, frame);
                if (rc > 0)
                    return rc;
            }
            else if (testframe !=null) {
                rc = gbm.evaluate(stcluster, testframe);
                if (rc > 0)
                    return rc;
            }
            return doEstat_aucsummary(gbm, postest);
        } else {
            return StH2OError.postestimationNotValid("h2omlestat aucmulticlass");
        }
    }

    /**
     * Unlike the other estat commands, this builds no table here. It only checks that the
     * requested sample exists and then has the model store its summary for that sample type.
     */
    public static int doEstatEstmetrics(StH2OCluster stcluster, boolean train, boolean valid, boolean cv, boolean test, String testframe, String frame, String framelabel) {
        String estcmd = Macro.getGlobal("e(cmd)");
        String estmethod = Macro.getGlobal("e(method)");
        int rc = 0;

        if (!estcmd.startsWith("h2oml")) {
            return StH2OError.lastEstimateNotFound();
        }

        StH2OPostest postest = new StH2OPostest();
        postest.getPostest(train, valid, cv, test, testframe, frame, framelabel);

        rc = postest.checkFrameLabel(framelabel);   
        if (rc > 0)
            return rc;

        if (estmethod.equals("randomforest")) {
            StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;

            if (frame != null) {
                rc = drf.evaluate(stcluster, frame);
                if (rc > 0)
                    return rc;
            }
            else if (testframe !=null) {
                rc = drf.evaluate(stcluster, testframe);
                if (rc > 0)
                    return rc;
            }
            else if (valid) {
                // Validation is treated as performed exactly when e(valid_frame) is set.
                if (Macro.getGlobal("e(valid_frame)") == null)
                    return StH2OError.validationNotPerformed("current model");
            } 
            else if (cv) {
                // Cross-validation counts as performed if either a fold count or a fold variable
                // was recorded.
                if (Scalar.getValue("e(n_cvfolds)") == null && Macro.getGlobal("e(cv_varname)") == null)
                    return StH2OError.cvNotPerformed("current model");
            } 
            else if (test) {
                // The test sample comes from the model, not e(), and the test frame fills
                // postest's frame only when none was named.
                if (drf.getTestFrame() == null)
                    return StH2OError.testNotPerformed("current model");
                if (postest.getFrame() == null)
                        postest.setFrame(drf.getTestFrame());
            } 

            // When no sample flag is set, no availability check runs before storing.
            drf.storeEstimateResultsToPostestSummary(postest.getType());
            postest.storePostest();
        } else if (estmethod.equals("gbm")) {
            StH2OGBMModel gbm = (StH2OGBMModel)current_model;

            if (frame != null) {
                rc = gbm.evaluate(stcluster, frame);
                if (rc > 0)
                    return rc;
            }
            else if (testframe !=null) {
                rc = gbm.evaluate(stcluster, testframe);
                if (rc > 0)
                    return rc;
            }
            else if (valid) {
                 if (Macro.getGlobal("e(valid_frame)") == null)
                    return StH2OError.validationNotPerformed("current model");
            }
            else if (cv) {
                if (Scalar.getValue("e(n_cvfolds)") == null && Macro.getGlobal("e(cv_varname)") == null)
                    return StH2OError.cvNotPerformed("current model");
            }
            else if (test) {
                if (gbm.getTestFrame() == null)
                    return StH2OError.testNotPerformed("current model");
                if (postest.getFrame() == null)
                        postest.setFrame(gbm.getTestFrame());
            } 

            gbm.storeEstimateResultsToPostestSummary(postest.getType());
            postest.storePostest();
        } else {
            return StH2OError.postestimationNotValid("h2omlestat estmetric");
        }

        return 0;
    }

}
