package com.fendanex.h2o.model;

import com.fendanex.h2o.StH2OError;
import com.fendanex.h2o.StH2OUtil;
import com.fendanex.h2o.frame.StH2OFrameDriver;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.Missing;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.Scalar;

/**
 * Entry points that turn the last Stata H2O estimate into postestimation settings and r() results.
 * current_model carries state from one call to the next.
 */
public class StH2OModelDriver {

  /**
   * Must match e(method). doEstatCVSummary casts it to the random-forest or GBM class without
   * checking it first.
   */
  public static StH2OModel current_model = null;

  public static int doPostestFrame(StH2OCluster stcluster, String postestframe,
                                   boolean postesttest, String postestlabel) {
    String estcmd = Macro.getGlobal("e(cmd)");
    String estmethod = Macro.getGlobal("e(method)");
    String modelid = Macro.getGlobal("e(model_id)");
    String gridid = Macro.getGlobal("e(grid_id)");
    String restoreName = Macro.getGlobal("e(restore)");

    int rc = 0;
    String postestframeOut = null;
    int postesttypeOut = -1;

    if(!estcmd.startsWith("h2oml"))
      return StH2OError.lastEstimateNotFound();

    // Cleared before any early return, so a failed request leaves no stale frame or label.
    // current_type is not reset here.
    StH2OPostest.current_frame = null;
    StH2OPostest.current_framelabel = null;

    if(postestframe.equals("_default")) {
      StH2OPostest.current_type = StH2OPostest.PostestType.DEFAULT;

      // CV counts as performed if either the fold count or the fold variable is present. The
      // default type prefers CV, then validation, then training.
      if(Scalar.getValue("e(n_cvfolds)") == null && Macro.getGlobal("e(cv_varname)") == null) {
        if(Macro.getGlobal("e(valid_frame)") != null) {
          postesttypeOut = StH2OPostest.PostestType.VALID.value;
          postestframeOut = Macro.getGlobal("e(valid_frame)");
        }
        else {
          postesttypeOut = StH2OPostest.PostestType.TRAIN.value;
          postestframeOut = Macro.getGlobal("e(train_frame)");
        }
      }
      else
        postesttypeOut = StH2OPostest.PostestType.CV.value;
    }
    else if(postestframe.equals("_train")) {
      StH2OPostest.current_type = StH2OPostest.PostestType.TRAIN;

      postesttypeOut = StH2OPostest.PostestType.TRAIN.value;
      postestframeOut = Macro.getGlobal("e(train_frame)");
    }
    else if(postestframe.equals("_valid")) {
      if(Macro.getGlobal("e(valid_frame)") == null)
        return StH2OError.validationNotPerformed("current model");
      StH2OPostest.current_type = StH2OPostest.PostestType.VALID;

      postesttypeOut = StH2OPostest.PostestType.VALID.value;
      postestframeOut = Macro.getGlobal("e(valid_frame)");
    }
    else if(postestframe.equals("_cv")) {
      if(Scalar.getValue("e(n_cvfolds)") == null && Macro.getGlobal("e(cv_varname)") == null)
        return StH2OError.cvNotPerformed("current model");
      StH2OPostest.current_type = StH2OPostest.PostestType.CV;

      postesttypeOut = StH2OPostest.PostestType.CV.value;
    }
    else {
      StH2OGrid stgrid = null;
      if(gridid != null) {
        // The grid is reused only when the estimate has e(grid_id).
        stgrid = current_model.getGrid();
      }

      if(!StH2OFrameDriver.h2oframes.containsKey(postestframe))
        return StH2OError.frameNotFound(postestframe);

      if(estmethod.equals("randomforest")) {
        StH2ORandomForestModel stdrf = new StH2ORandomForestModel();
        stdrf.set_Parms((StH2ORandomForestParameters)current_model.get_Parms());
        stdrf.setAlgoName("drf");
        stdrf.setModelId(modelid);
        stdrf.setGrid(stgrid);
        // A new model object is built with the current parameters and model id. Test results are
        // attached to it rather than to current_model.
        stdrf.getModel(stcluster, false);

        if(postesttest) {
          // Any positive rc returns here, before stored models or current_model are touched.
          rc = stdrf.test(stcluster, postestframe, false);
          if(rc > 0)
            return rc;

          // Under a restore name, only an existing entry is replaced and no new key is added.
          // Otherwise the entry is found by model id.
          if(restoreName != null) {
            if(StH2OEstimatesDriver.models.containsKey(restoreName))
              StH2OEstimatesDriver.models.put(restoreName, stdrf);
          }
          else {
            String storedModel = StH2OEstimatesDriver.getStoredModel(modelid);
            if(storedModel != null)
              StH2OEstimatesDriver.models.put(storedModel, stdrf);
          }
          // The new object becomes current only after a successful test. Later calls then read its
          // test metrics.
          current_model = stdrf;
          StH2OPostest.current_type = StH2OPostest.PostestType.TEST;

          postesttypeOut = StH2OPostest.PostestType.TEST.value;
        }
        else {
          // The third argument is the only difference from the TEST path. This call records the
          // NOTEST type.
          rc = stdrf.test(stcluster, postestframe, true);
          if(rc > 0)
            return rc;

          if(restoreName != null) {
            if(StH2OEstimatesDriver.models.containsKey(restoreName))
              StH2OEstimatesDriver.models.put(restoreName, stdrf);
          }
          else {
            String storedModel = StH2OEstimatesDriver.getStoredModel(modelid);
            if(storedModel != null)
              StH2OEstimatesDriver.models.put(storedModel, stdrf);
          }
          current_model = stdrf;
          StH2OPostest.current_type = StH2OPostest.PostestType.NOTEST;

          postesttypeOut = StH2OPostest.PostestType.NOTEST.value;
        }
        // current_frame is set only for named frames. The built-in choices keep it null.
        StH2OPostest.current_frame = postestframe;

        postestframeOut = postestframe;

      }
      else if(estmethod.equals("gbm")) {
        StH2OGBMModel stgbm = new StH2OGBMModel();
        stgbm.set_Parms((StH2OGBMParameters)current_model.get_Parms());
        stgbm.setAlgoName("gbm");
        stgbm.setModelId(modelid);
        stgbm.setGrid(stgrid);
        stgbm.getModel(stcluster, false);

        if(postesttest) {
          rc = stgbm.test(stcluster, postestframe, false);
          if(rc > 0)
            return rc;

          if(restoreName != null) {
            if(StH2OEstimatesDriver.models.containsKey(restoreName))
              StH2OEstimatesDriver.models.put(restoreName, stgbm);
          }
          else {
            String storedModel = StH2OEstimatesDriver.getStoredModel(modelid);
            if(storedModel != null)
              StH2OEstimatesDriver.models.put(storedModel, stgbm);
          }
          current_model = stgbm;
          StH2OPostest.current_type = StH2OPostest.PostestType.TEST;

          postesttypeOut = StH2OPostest.PostestType.TEST.value;
        }
        else {
          rc = stgbm.test(stcluster, postestframe, true);
          if(rc > 0)
            return rc;

          if(restoreName != null) {
            if(StH2OEstimatesDriver.models.containsKey(restoreName))
              StH2OEstimatesDriver.models.put(restoreName, stgbm);
          }
          else {
            String storedModel = StH2OEstimatesDriver.getStoredModel(modelid);
            if(storedModel != null)
              StH2OEstimatesDriver.models.put(storedModel, stgbm);
          }
          current_model = stgbm;
          StH2OPostest.current_type = StH2OPostest.PostestType.NOTEST;

          postesttypeOut = StH2OPostest.PostestType.NOTEST.value;
        }

        StH2OPostest.current_frame = postestframe;

        postestframeOut = postestframe;
      }
      else
        return StH2OError.lastEstimateNotFound();
    }

    StH2OPostest.current_framelabel = postestlabel;

    // Clears earlier r() results so that none from a previous command survive next to these.
    SFIToolkit.executeCommand("return clear", false);
    Scalar.setValue("postest_type", postesttypeOut, 2, 2);

    // postest_label is set only when given, although the label is stored above even when null.
    if(postestlabel != null)
      Macro.setGlobal("postest_label", postestlabel, 2);
    if(postestframeOut != null)
      Macro.setGlobal("postest_frame", postestframeOut, 2);

    return 0;
  }

  public static int doPostestFrameQuery() {
    StH2OPostest.queryPostest();
    return 0;
  }

  /**
   * A null table means cross-validation was not run for this model.
   */
  private static int doEstat_cvsummary(StH2OTwoDimTable cvsummary, StH2OModelGlobal.ModelCategory modelCat) {
    if(cvsummary == null)
      return StH2OError.cvNotPerformed("current model");

    StH2OTwoDimTable newTable = cvsummary.getCustomizeCVSummary(modelCat);
    SFIToolkit.executeCommand("return clear", false);
    // Any positive return from storeRetMatrix is reported as a storage failure of r(cvsummary).
    if(newTable.storeRetMatrix("cvsummary", false, true) > 0)
      return StH2OError.failedToStorePostestTable("r(cvsummary)");

    Macro.setGlobal("rownames", StH2OUtil.getQuotedList(newTable.getRowHeaders(), 1, " "), 2, 2);
    Macro.setGlobal("colnames", StH2OUtil.getQuotedList(newTable.getColHeaders(), 1, " "), 2, 2);

    return 0;
  }
  public static int doEstatCVSummary(StH2OCluster stcluster) {
    String estcmd = Macro.getGlobal("e(cmd)");
    String estmethod = Macro.getGlobal("e(method)");

    if(!estcmd.startsWith("h2oml"))
      return StH2OError.lastEstimateNotFound();

    if(estmethod.equals("randomforest")) {
      StH2ORandomForestModel drf = (StH2ORandomForestModel)current_model;
      return doEstat_cvsummary(drf.getCvsummary(), drf.getModelCategory());
    }
    else if(estmethod.equals("gbm")) {
      StH2OGBMModel gbm = (StH2OGBMModel)current_model;
      return doEstat_cvsummary(gbm.getCvsummary(), gbm.getModelCategory());
    }
    else
      return StH2OError.postestimationNotValid("h2omlestat cvsummary");
  }

  // Index of the threshold closest to the requested one
  private static int getMetricIndex(double[] ths, double threshold) {
    // Requires a non-empty array, because ths[0] is read unconditionally. The strict < keeps the
    // earliest row on ties. Example: ths {0.9, 0.5, 0.1} and threshold 0.3 give diffs 0.6, 0.2,
    // 0.2, so the result is index 1.
    int nths = ths.length;
    int idx = 0;
    double diff = Math.abs(ths[0] - threshold);

    for(int i = 1; i < nths; i++) {
      if(Math.abs(ths[i] - threshold) < diff) {
        diff = Math.abs(ths[i] - threshold);
        idx = i;
      }
    }

    return idx;
  }

  private static int doEstat_threshmetric(StH2OModel stmodel, StH2OPostest postest,
                                       double[] thresholds, boolean ball, boolean bindex) {
    StH2OMetric stmm = null;

    // Any type other than the five listed uses the evaluate metric.
    if(postest.getType() == StH2OPostest.PostestType.TRAIN)
      stmm = stmodel.getTrainMetric();
    else if(postest.getType() == StH2OPostest.PostestType.VALID)
      stmm = stmodel.getValidMetric();
    else if(postest.getType() == StH2OPostest.PostestType.CV)
      stmm = stmodel.getCvMetric();
    else if(postest.getType() == StH2OPostest.PostestType.TEST) {
      stmm = stmodel.getTestMetric();
      // A TEST request with no recorded frame falls back to the frame stored on the model.
      if(postest.getFrame() == null)
        postest.setFrame(stmodel.getTestFrame());
    }
    else if(postest.getType() == StH2OPostest.PostestType.NOTEST)
      stmm = stmodel.getNoTestMetric();
    else
      stmm = stmodel.getEvaluateMetric();

    // A missing metric is reported by postestimation type. For TRAIN it is reported as not binary
    // classification.
    if(stmm == null) {
      if(postest.getType() == StH2OPostest.PostestType.TRAIN)
        return StH2OError.estatOnlyAvailable("threshmetric", "binary classification");
      else if(postest.getType() == StH2OPostest.PostestType.VALID)
        return StH2OError.validationNotPerformed("current model");
      else if(postest.getType() == StH2OPostest.PostestType.CV)
        return StH2OError.cvNotPerformed("current model");
      else if(postest.getType() == StH2OPostest.PostestType.TEST)
        return StH2OError.testNotPerformed("current model");
      else
        return StH2OError.evaluationNotPerformed(postest.getFrame(), "current model");
    }
    // Threshold metrics exist only for binomial results. Multinomial and regression metrics stop
    // here.
    if(!(stmm instanceof StH2OBinomialMetric))
      return StH2OError.estatOnlyAvailable("threshmetric", "binary classification");
    StH2OTwoDimTable sttdt = ((StH2OBinomialMetric)stmm).getThreshmetric();
    if(sttdt == null)
      return StH2OError.failedToRetrieveFromH2O("metrics");
    Object[][] cellv = sttdt.getCellValues();
    double[] ths = new double[cellv.length];

    // Column 0 of the H2O threshold table is the threshold. Columns 1 to 4 are read below as tns,
    // fns, fps, tps, in that order.
    for(int i = 0; i < cellv.length; i++)
      ths[i] = (Double)cellv[i][0];

    int nrow = ths.length;

    double[] f1 = new double[nrow];
    double[] f2 = new double[nrow];
    double[] f0point5 = new double[nrow];
    double[] accuracy = new double[nrow];
    double[] precision = new double[nrow];
    double[] recall = new double[nrow];
    double[] specificity = new double[nrow];
    double[] min_per_class_accuracy = new double[nrow];
    double[] mean_per_class_accuracy = new double[nrow];
    double[] tns = new double[nrow];
    double[] fns = new double[nrow];
    double[] tps = new double[nrow];
    double[] fps = new double[nrow];
    double[] tnr = new double[nrow];
    double[] fnr = new double[nrow];
    double[] tpr = new double[nrow];
    double[] fpr = new double[nrow];
    double[] mcc = new double[nrow];
    double[] values = null;

    // Maxima start at -1.0, so the first non-negative value replaces them. Count minima start at
    // Double.MAX_VALUE. The fnr and fpr minima start at 1.0, so a rate of exactly 1.0 is never
    // taken and the index stays 0 unless a smaller rate appears.
    double max_f1 = -1.0;
    int max_f1_idx = 0;
    double max_f2 = -1.0;
    int max_f2_idx = 0;
    double max_f0point5 = -1.0;
    int max_f0point5_idx = 0;
    double max_accuracy = -1.0;
    int max_accuracy_idx = 0;
    double max_precision = -1.0;
    int max_precision_idx = 0;
    double max_recall = -1.0;
    int max_recall_idx = 0;
    double max_specificity = -1.0;
    int max_specificity_idx = 0;
    double max_min_per_class_accuracy = -1.0;
    int max_min_per_class_accuracy_idx = 0;
    double max_mean_per_class_accuracy = -1.0;
    int max_mean_per_class_accuracy_idx = 0;
    double max_tns = -1.0;
    int max_tns_idx = 0;
    double min_fns = Double.MAX_VALUE;
    int min_fns_idx = 0;
    double max_tps = -1.0;
    int max_tps_idx = 0;
    double min_fps = Double.MAX_VALUE;
    int min_fps_idx = 0;
    double max_tnr = -1.0;
    int max_tnr_idx = 0;
    double min_fnr = 1.0;
    int min_fnr_idx = 0;
    double max_tpr = -1.0;
    int max_tpr_idx = 0;
    double min_fpr = 1.0;
    int min_fpr_idx = 0;
    double max_mcc = -1.0;
    int max_mcc_idx = 0;

    for(int i = 0; i < nrow; i++) {
      tns[i] = (Double)cellv[i][1];
      fns[i] = (Double)cellv[i][2];
      fps[i] = (Double)cellv[i][3];
      tps[i] = (Double)cellv[i][4];

      // calculateMetrics returns 14 values. Positions 11 and 12 are fpr then tpr, which is the
      // reverse of their order in vmetrics below. Keep this mapping if either order changes.
      values = calculateMetrics(tns[i], fns[i], fps[i], tps[i]);
      f1[i] = values[0];
      f2[i] = values[1];
      f0point5[i] = values[2];
      accuracy[i] = values[3];
      precision[i] = values[4];
      recall[i] = values[5];
      specificity[i] = values[6];
      min_per_class_accuracy[i] = values[7];
      mean_per_class_accuracy[i] = values[8];
      tnr[i] = values[9];
      fnr[i] = values[10];
      fpr[i] = values[11];
      tpr[i] = values[12];
      mcc[i] = values[13];

      // Extremes are only needed for the summary table, which is used when neither thresholds nor
      // ball is given. The strict comparisons keep the first row among ties.
      if(thresholds == null && !ball) {
        // Only the F scores are checked for Stata missing values, so a missing F score is never
        // picked as the maximum.
        if(max_f1 < f1[i] && !Missing.isMissing(f1[i])) {
          max_f1 = f1[i];
          max_f1_idx = i;
        }
        if(max_f2 < f2[i] && !Missing.isMissing(f2[i])) {
          max_f2 = f2[i];
          max_f2_idx = i;
        }
        if(max_f0point5 < f0point5[i] && !Missing.isMissing(f0point5[i])) {
          max_f0point5 = f0point5[i];
          max_f0point5_idx = i;
        }
        if(max_accuracy < accuracy[i]) {
          max_accuracy = accuracy[i];
          max_accuracy_idx = i;
        }
        if(max_precision < precision[i]) {
          max_precision = precision[i];
          max_precision_idx = i;
        }
        if(max_recall < recall[i]) {
          max_recall = recall[i];
          max_recall_idx = i;
        }
        if(max_specificity < specificity[i]) {
          max_specificity = specificity[i];
          max_specificity_idx = i;
        }
        if(max_min_per_class_accuracy < min_per_class_accuracy[i]) {
          max_min_per_class_accuracy = min_per_class_accuracy[i];
          max_min_per_class_accuracy_idx = i;
        }
        if(max_mean_per_class_accuracy < mean_per_class_accuracy[i]) {
          max_mean_per_class_accuracy = mean_per_class_accuracy[i];
          max_mean_per_class_accuracy_idx = i;
        }
        if(max_tns < tns[i]) {
          max_tns = tns[i];
          max_tns_idx = i;
        }
        if(min_fns > fns[i]) {
          min_fns = fns[i];
          min_fns_idx = i;
        }
        if(max_tps < tps[i]) {
          max_tps = tps[i];
          max_tps_idx = i;
        }
        if(min_fps > fps[i]) {
          min_fps = fps[i];
          min_fps_idx = i;
        }
        if(max_tnr < tnr[i]) {
          max_tnr = tnr[i];
          max_tnr_idx = i;
        }
        if(min_fnr > fnr[i]) {
          min_fnr = fnr[i];
          min_fnr_idx = i;
        }
        if(max_tpr < tpr[i]) {
          max_tpr = tpr[i];
          max_tpr_idx = i;
        }
        if(min_fpr > fpr[i]) {
          min_fpr = fpr[i];
          min_fpr_idx = i;
        }
        if( max_mcc < mcc[i]) {
          max_mcc = mcc[i];
          max_mcc_idx = i;
        }
      }
    }

    String[] metrics = StH2OModelGlobal.BIN_METRICS;
    // Row order must match StH2OModelGlobal.BIN_METRICS, because column headers and row names come
    // from that array while values come from here by position.
    double[][] vmetrics = new double[][] {f1, f2, f0point5, accuracy,
                                          precision, recall,
                                          specificity, min_per_class_accuracy,
                                          mean_per_class_accuracy, tns,
                                          fns, tps, fps, tnr, fnr, tpr,
                                          fpr, mcc};

    StH2OTwoDimTable metric = new StH2OTwoDimTable();

    // ball takes priority. If ball is set, any thresholds passed in are ignored.
    if(ball) {
      String[] colheader = null;
      int k;
      if(bindex) {
        colheader = new String[2+metrics.length];
        System.arraycopy(new String[]{"Index", "Threshold"}, 0, colheader, 0, 2);
        System.arraycopy(metrics, 0, colheader, 2, metrics.length);
      }
      else {
        colheader = new String[1+metrics.length];
        System.arraycopy(new String[]{"Threshold"}, 0, colheader, 0, 1);
        System.arraycopy(metrics, 0, colheader, 1, metrics.length);
      }

      metric.setNrows(vmetrics[0].length);
      metric.setNcols(colheader.length);
      metric.setColHeaders(colheader, false);
      Double[][] cellvalues = new Double[vmetrics[0].length][colheader.length];

      int j;
      for(j = 0; j < vmetrics[0].length; j++) {

        if(bindex) {
          // The Index column is 1-based. The summary table's Index column uses the same
          // convention.
          cellvalues[j][0] = (double)(j+1);
          cellvalues[j][1] = ths[j];
          for(k = 0; k < metrics.length; k++)
            cellvalues[j][k+2] = vmetrics[k][j];
        }
        else {
          cellvalues[j][0] = ths[j];
          for(k = 0; k < metrics.length; k++)
            cellvalues[j][k+1] = vmetrics[k][j];
        }
      }

      metric.setCellValues(cellvalues);
      SFIToolkit.executeCommand("return clear", false);
      if(metric.storeRetMatrix("threshmetric", false, true) > 0)
        return StH2OError.failedToStorePostestTable("r(threshmetric)");

      Macro.setGlobal("colnames", StH2OUtil.getQuotedList(colheader, 1, " "), 2, 2);
    }
    else if(thresholds != null) {
      int nindex = thresholds.length;
      int[] indices = new int[nindex];
      double[] thresholds_true = new double[nindex];

      metric.setNcols(nindex);

      for(int i = 0; i < nindex; i++) {
        // Each requested threshold snaps to the nearest threshold H2O reported, and columns are
        // named by that actual value. Example: requesting 0.3 against {0.9, 0.5, 0.1} gives the
        // column "0.5". Two requests can snap to the same row.
        indices[i] = getMetricIndex(ths, thresholds[i]);
        thresholds_true[i] = ths[indices[i]];
      }

      String[] colnames = new String[nindex];
      for(int i = 0; i < nindex; i++)
        colnames[i] = String.valueOf(thresholds_true[i]);
      metric.setColHeaders(colnames, false);

      int nmetric = metrics.length;
      metric.setNrows(nmetric);

      String[] rownames = new String[nmetric];
      for(int i = 0; i < metrics.length; i++)
        rownames[i] = metrics[i];
      metric.setRowHeaders(rownames);

      Double[][] cellvalues = new Double[nmetric][nindex];
      for(int j = 0; j < nindex; j++)
        for(int k = 0; k < metrics.length; k++)
          cellvalues[k][j] = vmetrics[k][indices[j]];

      metric.setCellValues(cellvalues);

      SFIToolkit.executeCommand("return clear", false);
      if(metric.storeRetMatrix("threshmetric", false, true) > 0)
        return StH2OError.failedToStorePostestTable("r(threshmetric)");

      // thresholds_a holds the thresholds actually used, while thresholds echoes the values that
      // were requested.
      Macro.setGlobal("thresholds_a", StH2OUtil.joinArray(thresholds_true), 2);
      if(bindex)
        Macro.setGlobal("indices", StH2OUtil.joinArray(indices), 2, 2);
      Macro.setGlobal("thresholds", StH2OUtil.joinArray(thresholds), 2);

      Macro.setGlobal("rownames", StH2OUtil.getQuotedList(rownames, 1, " "), 2, 2);
    }
    else {
      // Same order as vmetrics and BIN_METRICS. Entry i is the row chosen for metric i.
      int[] max_idx = new int[]{max_f1_idx, max_f2_idx, max_f0point5_idx,
                                max_accuracy_idx, max_precision_idx, max_recall_idx,
                                max_specificity_idx, max_min_per_class_accuracy_idx,
                                max_mean_per_class_accuracy_idx, max_tns_idx,
                                min_fns_idx, max_tps_idx, min_fps_idx,
                                max_tnr_idx, min_fnr_idx, max_tpr_idx,
                                min_fpr_idx, max_mcc_idx};

      metric.setNrows(metrics.length);
      String[] colnames = null;
      if(bindex)
        colnames = new String[]{"Max/Min", "Threshold", "Index"};
      else
        colnames = new String[]{"Max/Min", "Threshold"};
      metric.setNcols(colnames.length);

      metric.setColHeaders(colnames, false);

      String[] rownames = metrics;
      metric.setRowHeaders(rownames);
      Double[][] cellvalues = new Double[metrics.length][colnames.length];
      for(int i = 0; i < metrics.length; i++) {
        // Column 0 is the extreme value itself, column 1 the threshold it occurs at, and column 2,
        // when present, its 1-based row.
        cellvalues[i][0] = vmetrics[i][max_idx[i]];
        cellvalues[i][1] = ths[max_idx[i]];
        if(bindex)
          cellvalues[i][2] = (double)(max_idx[i]+1);
      }

      metric.setCellValues(cellvalues);
      SFIToolkit.executeCommand("return clear", false);
      if(metric.storeRetMatrix("threshmetric", false, true) > 0)
        return StH2OError.failedToStorePostestTable("r(threshmetric)");

      Macro.setGlobal("rownames", StH2OUtil.getQuotedList(rownames, 1, " "), 2, 2);
      Macro.setGlobal("colnames", StH2OUtil.getQuotedList(colnames, 1, " "), 2, 2);
    }

    // Runs only after the matrix and macros are stored. Every failure above returns before
    // reaching this line.
    postest.storePostest();

    return 0;
  }

}
