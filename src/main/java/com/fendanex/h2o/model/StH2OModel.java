/*
 * Holds one fitted tree-ensemble model, either random forest ("drf") or gradient boosting ("gbm"),
 * and turns it into results for the host environment. Setters fill the category, the metrics for
 * each data split, the frame names and the validation and cross-validation flags. predict reads
 * that state, checks the requested new variable names, runs a prediction job on the H2O cluster
 * and binds the chosen columns onto the frame. storeEstimateResults posts e() scalars and macros,
 * and storeEstimateResultsToPostestSummary writes r() results for one split. Both paths rebuild
 * the shared rtable fields through initializeRtable before storeMetricTable copies them into a
 * matrix, so rtable reflects the most recent store call.
 */
package com.fendanex.h2o.model;

import com.fendanex.h2o.StH2OError;
import com.fendanex.h2o.StH2OJob;
import com.fendanex.h2o.StH2OUtil;
import com.fendanex.h2o.frame.StH2OFrame;
import com.fendanex.h2o.frame.StH2OFrameDriver;
import com.fendanex.h2o.frame.StH2OFrameUtil;
import com.fendanex.h2o.model.StH2OModelGlobal.ModelCategory;
import com.fendanex.h2o.model.StH2OPostest.PostestType;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.Matrix;
import com.fendanex.sfi.Missing;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.Scalar;

import java.util.Map;

import org.json.simple.JSONObject;

public class StH2OModel {
  /**
   * Short algorithm code; the switches in this class recognise only "drf" and "gbm", and
   * setAlgoName keeps algoFullName in step with it.
   */
  private String algoName                         = null; // algo abbreviated name
  private String algoFullName                     = null; // algo full name
  private String modelId                          = null; // model id
  /**
   * Many methods call equals on this field, so it must be set before isClassifier, predict or any
   * store method runs, or they throw a NullPointerException.
   */
  private StH2OModelGlobal.ModelCategory  modelCategory                  = null; // model category
  private String modelCategoryDescription;
  /**
   * Together with hasCV, decides which columns the estimation metrics table gets and whether
   * e(N_valid) and e(N_cv) are stored.
   */
  private boolean                                 hasValid                = false;// has validation frame?
  private boolean                                 hasCV                   = false;// has cross validation frame?
  /**
   * When non-null, storeEstimateResults asks it to post its own summary.
   */
  private StH2OGrid                               grid                    = null; // grid table details
  /**
   * predict and outputPredictDefault read this field directly to get the response column name for
   * messages.
   */
  public StH2OParameters                          _parms                  = null; // model parameters
  public StH2OParameters                          parms                   = null; // parameters of model
  /**
   * One metric object per data split; its runtime type must match modelCategory, because the store
   * methods cast it to the binomial, multinomial or regression subclass.
   */
  private StH2OMetric                             trainMetric             = null; // train metric
  private StH2OMetric                             validMetric             = null; // validation metric
  private StH2OMetric                             cvMetric                = null; // cross validation metric
  private StH2OMetric                             testMetric              = null; // test metric
  private StH2OMetric                             notestMetric              = null; // non test metric
  
  /**
   * Serves both the GENERIC and the TESTFRAME postest types.
   */
  private StH2OMetric                             evaluateMetric          = null; // for evaluate command
  private String                                  testFrame               = null; // test frame
  private String                                  notestFrame             = null; // non-test frame
  private String                                  evaluateFrame           = null; // for evaluate command
  private String                                  cmdLine                 = null; // model command line
  private Map<String, String[]>                   catDomains              = null; // (categorical column name, domain []) map
  /**
   * Rows are metric names and columns are data splits; initializeRtable replaces the array and
   * both name arrays together.
   */
  private double[][]                              rtable                  = null; // model r table values
  private String[]                                rtable_colnames         = null; // model r table column names
  private String[]                                rtable_rownames         = null; // model r table row names

  public String getAlgoName() {
    return algoName;
  }

  /**
   * Setting the code also recomputes the full name, so an unrecognised code yields "Unknown" there
   * rather than keeping an old name.
   */
  public void setAlgoName(String algoName) {
    this.algoName = algoName;
    this.algoFullName = getAlgoFullName(algoName);
  }

  public String getAlgoFullName() {
    return algoFullName;
  }

  public String getModelId() {
    return modelId;
  }

  public void setModelId(String modelId) {
    this.modelId = modelId;
  }

  public ModelCategory getModelCategory() {
    return modelCategory;
  }

  public void setModelCategory(ModelCategory modelCategory) {
    this.modelCategory = modelCategory;
  }

  /**
   * Exact, case-sensitive match on the category label; any other text, such as "binomial" in lower
   * case, maps to UNKNOWN, and a null argument throws because equals is called on it.
   */
  public ModelCategory getModelCategory(String category) {
    ModelCategory modelCat = null;
    if (category.equals("Binomial")) {
      modelCat = ModelCategory.BINOMIAL;
    } else if (category.equals("Multinomial")) {
      modelCat = ModelCategory.MULTINOMIAL;
    } else if (category.equals("Regression")) {
      modelCat = ModelCategory.REGRESSION;
    } else {
      modelCat = ModelCategory.UNKNOWN;
    }
    return modelCat;
  }

  public String getModelCategoryDescription() {
    return modelCategoryDescription;
  }

  public void setModelCategoryDescription(String modelCategoryDescription) {
    this.modelCategoryDescription = modelCategoryDescription;
  }

  /**
   * Same label matching as getModelCategory(String), returning display text instead; any unmatched
   * label gives "Unknown".
   */
  public String getModelCategoryDescription(String category) {
    String modelDesc = null;
    if (category.equals("Binomial")) {
      modelDesc = "Classification (Binomial)";
    } else if (category.equals("Multinomial")) {
      modelDesc = "Classification (Multinomial)";
    } else if (category.equals("Regression")) {
      modelDesc = "Regression";
    } else {
      modelDesc = "Unknown";
    }
    return modelDesc;
  }

  public boolean hasValid() {
    return hasValid;
  }
  
  public void setValid(boolean hasValid) {
    this.hasValid = hasValid;
  }

  public boolean hasCV() {
    return hasCV;
  }
  
  public void setCV(boolean hasCV) {
    this.hasCV = hasCV;
  }

  public StH2OGrid getGrid() {
    return grid;
  }

  public void setGrid(StH2OGrid grid) {
    this.grid = grid;
  }

  public StH2OMetric getTrainMetric() {
    return trainMetric;
  }

  public void setTrainMetric(StH2OMetric trainMetric) {
    this.trainMetric = trainMetric;
  }

  public StH2OMetric getValidMetric() {
    return validMetric;
  }

  public void setValidMetric(StH2OMetric validMetric) {
    this.validMetric = validMetric;
  }

  public StH2OMetric getCvMetric() {
    return cvMetric;
  }

  public void setCvMetric(StH2OMetric cvMetric) {
    this.cvMetric = cvMetric;
  }

  public StH2OMetric getTestMetric() {
    return testMetric;
  }

  public void setTestMetric(StH2OMetric testMetric) {
    this.testMetric = testMetric;
  }

  public StH2OMetric getNoTestMetric() {
    return notestMetric;
  }

  public void setNoTestMetric(StH2OMetric notestMetric) {
    this.notestMetric = notestMetric;
  }

  public StH2OMetric getEvaluateMetric() {
    return evaluateMetric;
  }

  public void setEvaluateMetric(StH2OMetric evaluateMetric) {
    this.evaluateMetric = evaluateMetric;
  }

  public String getTestFrame() {
    return testFrame;
  }

  public void setTestFrame(String testFrame) {
    this.testFrame = testFrame;
  }

  public String getNoTestFrame() {
    return notestFrame;
  }

  public void setNoTestFrame(String notestFrame) {
    this.notestFrame = notestFrame;
  }

  public String getEvaluateFrame() {
    return evaluateFrame;
  }

  public void setEvaluateFrame(String evaluateFrame) {
    this.evaluateFrame = evaluateFrame;
  }

  public String getCmdLine() {
    return cmdLine;
  }

  public void setCmdLine(String cmdLine) {
    this.cmdLine = cmdLine;
  }

  public Map<String, String[]> getCatDomains() {
    return catDomains;
  }

  public void setCatDomains(Map<String, String[]> catDomains) {
    this.catDomains = catDomains;
  }

  /**
   * True only for BINOMIAL and MULTINOMIAL, so both REGRESSION and UNKNOWN count as
   * non-classifiers in every branch that tests this.
   */
  public boolean isClassifier() {
    if (modelCategory.equals(ModelCategory.BINOMIAL) || modelCategory.equals(ModelCategory.MULTINOMIAL)) {
      return true;
    }
    return false;
  }

  public StH2OParameters get_Parms() {
    return null;
  }

  public StH2OParameters getParms() {
    return null;
  }

  public void setParms(StH2OParameters parms) {
  }

  /**
   * Get command name.
   * @return command name
   */
  public String getCmdName() {
    // Joins algorithm and category into the full command; any category other than binomial or
    // multinomial, UNKNOWN included, gets the regression command. For example, "drf" with
    // MULTINOMIAL gives "h2oml rfmulticlass". A null algoName throws in the string switch.
    switch (algoName) {
    case "drf":
      if (this.getModelCategory().equals(ModelCategory.BINOMIAL)) {
        return "h2oml rfbinclass";
      } else if (this.getModelCategory().equals(ModelCategory.MULTINOMIAL)) {
        return "h2oml rfmulticlass";
      } else {
        return "h2oml rfregress";
      }
    case "gbm":
      if (this.getModelCategory().equals(ModelCategory.BINOMIAL)) {
        return "h2oml gbbinclass";
      } else if (this.getModelCategory().equals(ModelCategory.MULTINOMIAL)) {
        return "h2oml gbmulticlass";
      } else {
        return "h2oml gbregress";
      }
    default:
      return "Unknown";
    }
  }

  /**
   * Get sub-command name.
   * @return sub-command name
   */
  private String getSubCmdName() {
    // Must stay in step with getCmdName: it returns the same mapping without the prefix. The two
    // results are stored as e(subcmd) and e(cmd).
    switch (algoName) {
    case "drf":
      if (this.getModelCategory().equals(ModelCategory.BINOMIAL)) {
        return "rfbinclass";
      } else if (this.getModelCategory().equals(ModelCategory.MULTINOMIAL)) {
        return "rfmulticlass";
      } else {
        return "rfregress";
      }
    case "gbm":
      if (this.getModelCategory().equals(ModelCategory.BINOMIAL)) {
        return "gbbinclass";
      } else if (this.getModelCategory().equals(ModelCategory.MULTINOMIAL)) {
        return "gbmulticlass";
      } else {
        return "gbregress";
      }
    default:
      return "Unknown";
    }
  }

  /**
   * Show note for balancing class option.
   */
  public void showBalanceClass() {
    // Prints the note only when the balance-class parameter is true; otherwise it prints nothing.
    if (this.get_Parms().getBalanceClass()) {
      StH2OUtil.textln("note: balancing distribution of classes per option {cmd:balanceclasses}.");
    }
  }

  /**
   * Get algorithm full name.
   * @param algoName - algorithm short name
   * @return algorithm full name
   */
  private String getAlgoFullName(String algoName) {
    // Unknown codes give "Unknown", the same fallback getCmdName and getSubCmdName use.
    switch (algoName) {
    case "drf":
      return "Distributed Random Forest";
    case "gbm":
      return "Gradient Boosting Machine";
    default:
      return "Unknown";
    }
  }

  /**
   * Setup results table filled with missing values.
   * @param rownames row names
   * @param colnames column names
   */
  private void initializeRtable(String[] rownames, String[] colnames) {
    // Every cell starts as the missing value, so rows a caller does not fill stay missing in the
    // posted matrix. The name arrays are kept as given, and their lengths fix the table size.
    int nrows = rownames.length;
    int ncols = colnames.length;
    rtable = new double[nrows][ncols];
    for (int i = 0; i < nrows; i++) {
      for (int j = 0; j < ncols; j++) {
        rtable[i][j] = Missing.getValue();
      }
    }
    rtable_colnames = colnames;
    rtable_rownames = rownames;
  }

  /**
   * Parse predict command outcome.
   * @param classes class labels
   * @param outcome outcome input
   * @return class index
   */
  private int parsePredictOutcome(String[] classes, String outcome) {
    // Accepts a 1-based class number ("2"), a number prefixed with '#' ("#2"), or a class label,
    // and returns a 1-based class position or -1. With classes {"no","yes"}, "#2" fails the first
    // parse, and the substring "2" gives 2, which is within 2 classes. "yes" fails both parses,
    // and the label lookup in the training domain returns 1, then 2 after the increment. "0", "-1"
    // and "3" (too large) do not pass as numbers: the first two are looked up as labels and the
    // last returns -1.
    int outcomej = -1;
    try {
      outcomej = Integer.parseInt(outcome);
    } catch (Exception e1) {
      if (outcome.startsWith("#")) {
        try {
          outcomej = Integer.parseInt(outcome.substring(1));
        } catch (Exception e) {
        }
      }
    }
    /* Check input */
    if (outcomej > 0) {
      if (outcomej > classes.length) {
        return -1;
      }
    } else {
      // The label lookup uses the training metric's domain and a 0-based column index, which the
      // increment below turns into the 1-based position.
      outcomej = StH2OFrameUtil.getColumnIndex(this.getTrainMetric().domain, outcome);
      if (outcomej < 0) {
        return -1;
      }
      outcomej++;
    }
    return outcomej;
  }

  /**
   * Output notes for predict command.
   * @param category model category
   * @param preds variable name(s)
   * @param bmu predicted values are means
   * @param bpr predicted values are probabilities
   * @param bclass predicted values are class labels
   * @param threshold classification threshold
   * @param outcome outcome value
   * @return return code
   */
  private int outputPredictDefault(ModelCategory category, String preds, boolean bmu, boolean bpr, boolean bclass,
      double threshold, String outcome) {
    // Prints which statistic is assumed, and rejects an outcome that can't be resolved, before any
    // cluster work starts. Regression models get no note and always return 0. predict relies on
    // the 303 return to stop before a -1 outcome index reaches column selection.
    if (!category.equals(ModelCategory.REGRESSION)) {
      // An outcome implies probabilities, so the note is printed when pr was not given explicitly.
      if (outcome != null) {
        String[] classes = this.getTrainMetric().domain;
        int outcomej = parsePredictOutcome(classes, outcome);
        if (outcomej < 0) {
          StH2OUtil.textln("(option {bf:pr} assumed; predicted probability)");
          SFIToolkit.errorln("outcome {bf:" + outcome + "} not found");
          return 303;
        }
        if (!bpr) {
          StH2OUtil.textln("(option {bf:pr} assumed; predicted probability)");
        }
      } else if (!bpr && !bclass) {
        StH2OUtil.textln("(option {bf:class} assumed; predicted class)");
      } else {
        if (bpr) {
          String[] prednames = preds.split(" ");
          // A single plain name with pr holds the probability of the first class in the training
          // domain, so the note names that label; a stub ending in '*' gets one variable per class
          // and no note.
          if (prednames.length == 1 && preds.charAt(preds.length() - 1) != '*') {
            String[] classes = this.getTrainMetric().domain;
            StH2OUtil.textln(
                "(Pr({bf:" + _parms.getResponseCol() + "}=={bf:" + classes[0] + "}) predicted)");
          }
        }
      }
    }
    return 0;
  }

  /**
   * Perform prediction.
   * @param stcluster H2OCluster class
   * @param preds variable name(s)
   * @param bmu predicted values are means
   * @param bpr predicted values are probabilities
   * @param bclass predicted values are class labels
   * @param threshold classification threshold; negative keeps the model's
   * @param outcome outcome String
   * @param frame prediction frame
   * @return return code
   */
  public int predict(StH2OCluster stcluster, String preds, boolean bmu, boolean bpr, boolean bclass,
      double threshold, String outcome, String frame) {
    // Checks the requested names and works out newNames and newColIndices, then prints notes and
    // optionally swaps in the caller's threshold. It runs the prediction job, restores the
    // threshold and extracts columns from the prediction frame into a temporary frame. That frame
    // is bound onto the target, the new columns are renamed, the prediction frame is removed and
    // the cached frame details are cleared. It returns 0 on success or the first nonzero code.
    ModelCategory modCat = this.getModelCategory();
    // The frame must already be registered in the driver map, because its column names are read
    // straight away.
    StH2OFrame stcurfr = StH2OFrameDriver.h2oframes.get(frame);
    String[] colNames = stcurfr.getColNames();
    int nclass = 0;
    String[] newNames = null;
    String predname = null;
    String prednamej = null;
    String[] prednames = null;
    String response = null;
    int[] newColIndices = null;
    int outcomej = 0;
    int rc = 0;
    if (preds != null) {
      preds = preds.trim();
      // Runs of whitespace collapse to one space first, so "p1   p2" splits into exactly two
      // names.
      prednames = preds.replaceAll("\\s+", " ").split(" ");
    }
    // Regression always yields the predicted mean, so bmu is forced true whatever the caller
    // passed; this later selects column 0 of the prediction frame.
    if (modCat.equals(ModelCategory.REGRESSION)) {
      bmu = true;
      if (preds != null) {
        // A second name or a trailing '*' stub would ask for several variables, which a regression
        // prediction can't fill.
        if (prednames.length >= 2 || prednames[0].charAt(prednames[0].length() - 1) == '*') {
          SFIToolkit.errorln("too many variables specified");
          return 103;
        }
        if (!SFIToolkit.isValidVariableName(preds)) {
          SFIToolkit.errorln(preds + " invalid name");
          return 198;
        }
        if (StH2OFrameUtil.getColumnIndex(colNames, preds) >= 0) {
          return StH2OError.alreadyExist("variable", preds);
        }
        newNames = new String[] { preds };
        // The new column goes after the existing ones. For example, a frame with 10 columns gets
        // the new variable at index 10.
        newColIndices = new int[] { colNames.length };
      }
    } else {
      if (preds != null) {
        // Without pr and without an outcome, one class-label variable is produced, so only a
        // single plain name is allowed.
        if (!bpr && outcome == null) {
          if (prednames.length >= 2 || preds.charAt(preds.length() - 1) == '*') {
            SFIToolkit.errorln("too many variables specified");
            return 103;
          }
          if (!SFIToolkit.isValidVariableName(preds)) {
            SFIToolkit.errorln(preds + " invalid name");
            return 198;
          }
          if (StH2OFrameUtil.getColumnIndex(colNames, preds) >= 0) {
            return StH2OError.alreadyExist("variable", preds);
          }
          newNames = new String[] { preds };
          newColIndices = new int[] { colNames.length };
        } else {
          // nclass is the size of the training response domain, and each probability variable maps
          // to one class in domain order.
          nclass = this.getTrainMetric().domain.length;
          response = _parms.getResponseCol();
          // A list of names must match the class count exactly. For a binomial model (nclass 2),
          // "p1" alone takes the single-name branch, "p1 p2" is accepted, and "p1 p2 p3" returns
          // 103.
          if (prednames.length >= 2) {
            if (prednames.length < nclass) {
              SFIToolkit.errorln("too few variables specified");
              if (modCat.equals(ModelCategory.MULTINOMIAL)) {
                SFIToolkit.errorln("{p 4 4 2}{bf:" + response + "} has " + nclass
                    + " outcomes so you must specify " + nclass
                    + " new variables, or you can use option {bf:outcome()} and specify variables one at a time.{p_end}");
              }
              return 102;
            } else if (prednames.length > nclass) {
              SFIToolkit.errorln("too many variables specified");
              if (modCat.equals(ModelCategory.MULTINOMIAL)) {
                SFIToolkit.errorln("{p 4 4 2}{bf:" + response + "} has " + nclass
                    + " outcomes so you must specify " + nclass
                    + " new variables, or you can use option {bf:outcome()} and specify variables one at a time.{p_end}");
              }
              return 103;
            }
            // An outcome picks one class, so a list of names together with outcome() is rejected
            // even when the count matches.
            if (outcome != null) {
              SFIToolkit.errorln("too many variables specified");
              SFIToolkit.errorln(
                  "{p 4 4 2}Option {bf:pr} with {bf:outcome()} requires that you specify 1 new variable.{p_end}");
              return 103;
            }
            // Name i is placed at column colNames.length + i, so class order in the domain decides
            // which variable gets which probability.
            newNames = new String[nclass];
            for (int i = 0; i < prednames.length; i++) {
              if (prednames[i].charAt(prednames[i].length() - 1) == '*') {
                SFIToolkit.errorln("too many variables specified");
                return 103;
              }
              if (!SFIToolkit.isValidVariableName(prednames[i])) {
                SFIToolkit.errorln(prednames[i] + " invalid name");
                return 198;
              }
              if (StH2OFrameUtil.getColumnIndex(colNames, prednames[i]) >= 0) {
                return StH2OError.alreadyExist("variable", prednames[i]);
              }
              newNames[i] = prednames[i];
            }
            newColIndices = new int[nclass];
            for (int j = 0; j < nclass; j++) {
              newColIndices[j] = colNames.length + j;
            }
          } else {
            // A single plain name with pr receives one class probability: the resolved outcome, or
            // class 1 when no outcome is given. A -1 from a bad outcome is caught by
            // outputPredictDefault before use.
            if (preds.charAt(preds.length() - 1) != '*') {
              if (!SFIToolkit.isValidVariableName(preds)) {
                SFIToolkit.errorln(preds + " invalid name");
                return 198;
              }
              if (StH2OFrameUtil.getColumnIndex(colNames, preds) >= 0) {
                return StH2OError.alreadyExist("variable", preds);
              }
              if (outcome != null) {
                outcomej = parsePredictOutcome(this.trainMetric.domain, outcome);
              } else {
                outcomej = 1;
              }
              newNames = new String[] { preds };
              newColIndices = new int[] { colNames.length };
            } else {
              if (outcome != null) {
                SFIToolkit.errorln("too many variables specified");
                SFIToolkit.errorln(
                    "{p 4 4 2}Option {bf:pr} with {bf:outcome()} requires that you specify 1 new variable.{p_end}");
                return 103;
              }
              // The stub form expands to numbered names. With stub "p*" and 3 classes it gives p1,
              // p2 and p3; each one is checked for a clash, but only the stub is checked as a
              // name.
              predname = preds.substring(0, preds.length() - 1);
              if (!SFIToolkit.isValidVariableName(predname)) {
                SFIToolkit.errorln(predname + " invalid name");
                return 198;
              }
              newNames = new String[nclass];
              for (int j = 1; j <= nclass; j++) {
                prednamej = predname + j;
                if (StH2OFrameUtil.getColumnIndex(colNames, prednamej) >= 0) {
                  return StH2OError.alreadyExist("variable", prednamej);
                }
                newNames[j - 1] = prednamej;
              }
              newColIndices = new int[nclass];
              for (int j = 0; j < nclass; j++) {
                newColIndices[j] = colNames.length + j;
              }
            }
          }
        }  
      }
    }

    // Notes are printed only after every name check has passed; a nonzero code here, such as 303
    // for an unknown outcome, ends the call before the cluster is touched.
    rc = this.outputPredictDefault(modCat, preds, bmu, bpr, bclass, threshold, outcome);
    if (rc > 0) {
      return rc;
    }
    
    // Only a threshold of zero or more is applied, before the prediction request. The reset's
    // result, a one-row frame holding the model's own threshold, is read and removed straight
    // away; that threshold is set back the same way once the prediction job has ended.
    double oldThreshold = -1;
    if (threshold >= 0) {
      String expr = null;
      String tmpfr = StH2OUtil.getTempFrame();
      expr = "(tmp= " + tmpfr + " (model.reset.threshold " + this.getModelId() + " "
          + threshold + "))";
      // A failed reset returns before any prediction job starts, so oldThreshold is still unread
      // and nothing needs restoring.
      if ((rc = stcluster.rapids(expr)) > 0) {
        return rc;
      }
      StH2OFrame thfr = new StH2OFrame(stcluster);
      thfr.setId(tmpfr);
      thfr.load(0, 0);
      oldThreshold = thfr.getMaxs()[0];
      stcluster.rmFrame(tmpfr);
    }

    JSONObject jobObject = null;
    // Posting to the model's predictions endpoint for the frame starts an asynchronous job; a null
    // reply means the request itself failed.
    jobObject = stcluster.stconn.doH2ORequest("/4/Predictions/models/" + this.getModelId() + "/frames/" + frame, "POST", null, null);
    if (jobObject == null) {
      // The previous threshold is restored before returning, so a failed request does not leave
      // the model with the caller's threshold; an oldThreshold of -1 means none was changed.
      if (oldThreshold >= 0) {
        String tmpfr = StH2OUtil.getTempFrame();
        stcluster.rapids("(tmp= " + tmpfr + " (model.reset.threshold " + this.getModelId() + " "
            + oldThreshold + "))");
        stcluster.rmFrame(tmpfr);
      }
      return StH2OError.failedToPredict();
    }
    
    StH2OJob job = new StH2OJob(stcluster, jobObject);
    // poll waits for the job to finish and returns a nonzero code on failure.
    rc = job.poll();
    // The restore runs before the job's return code is checked, so the model gets its threshold
    // back whether the job succeeded or failed.
    if (oldThreshold >= 0) {
      String tmpfr = StH2OUtil.getTempFrame();
      stcluster.rapids("(tmp= " + tmpfr + " (model.reset.threshold " + this.getModelId() + " "
          + oldThreshold + "))");
      stcluster.rmFrame(tmpfr);
    }
    if (rc > 0) {
      // The job's own exception text, when present, is shown instead of the generic failure
      // message.
      if (job.getException() != null) {
        SFIToolkit.errorln(job.getException());
        return rc;
      }
      return StH2OError.failedToPredict();
    }

    // The destination key names the prediction frame; every error path from here on removes it so
    // it does not stay on the cluster.
    String predfr = job.getDestKey();
    String tmpfr = null;
    String expr = null;

    // Column 0 of the prediction frame holds the predicted class or, for regression, the predicted
    // mean. It is taken when neither pr nor outcome was requested, or when bmu is set.
    if ((!bpr && outcome == null) || bmu) {
      tmpfr = StH2OUtil.getTempFrame();
      // The Rapids expression assigns the selected columns to a new temporary frame, which is
      // bound onto the target and then removed.
      expr = "(tmp= " + tmpfr + " (cols " + predfr + " [0]))";
      if ((rc = stcluster.rapids(expr)) > 0) {
        stcluster.rmFrame(predfr);
        return rc;
      }
      String[] cbindfr = { frame, tmpfr };
      // Binding appends the extracted columns to the right of the frame. That is why
      // newColIndices counts from the original column count.
      StH2OFrame.bind(stcluster, cbindfr, null, false);
      if ((rc = stcluster.rmFrame(tmpfr)) > 0) {
        stcluster.rmFrame(predfr);
        return rc;
      }
    } else {
      // Builds a 1-based column list. For example, outcomej 2 gives "[2]", and with outcomej 0 and
      // nclass 3 it gives "[1 2 3]", all probability columns.
      tmpfr = StH2OUtil.getTempFrame();
      String tmp = "[";
      if (outcomej > 0) {
        tmp += outcomej;
      } else {
        for (int i = 0; i < nclass; i++) {
          if (i == 0) {
            tmp += (i + 1);
          } else {
            tmp += " " + (i + 1);
          }
        }
      }
      tmp += "]";
      expr = "(tmp= " + tmpfr + " (cols " + predfr + " " + tmp + "))";
      if ((rc = stcluster.rapids(expr)) > 0) {
        stcluster.rmFrame(predfr);
        return rc;
      }
      String[] cbindfr = { frame, tmpfr };
      StH2OFrame.bind(stcluster, cbindfr, null, false);
      if ((rc = stcluster.rmFrame(tmpfr)) > 0) {
        stcluster.rmFrame(predfr);
        return rc;
      }
    }

    // Renaming is needed only when names were given; newColIndices was computed from the column
    // count before the bind, so it points at the appended columns.
    if (preds != null) {
      rc = StH2OFrame.rename(stcluster, frame, newColIndices, newNames);
      if (rc > 0) {
        stcluster.rmFrame(predfr);
        return rc;
      }
    }
    // The prediction frame is removed only after its columns have been copied out through the
    // temporary frame.
    if ((rc = stcluster.rmFrame(predfr)) > 0) {
      return rc;
    }
    // The bind changed the frame on the cluster, so the cached column count, names, types and data
    // of the registry entry are cleared rather than left stale.
    stcurfr.setNcols(-1);
    stcurfr.setColNames(null);
    stcurfr.setColTypes(null);
    stcurfr.setData(null);
    StH2OFrameDriver.h2oframes.replace(frame, stcurfr);
    return 0;
  }

  /**
   * Store (model) scoring metrics into the response rtable.
   * @param ereturn - true to store at e(), false to store in r().
   * @return return code
   */
  private int storeMetricTable(boolean ereturn) {
    // Copies rtable cell by cell into the matrix _h2o_metrics, with its row and column names, then
    // posts it as metrics through ereturn or return. When no table has been built it posts
    // nothing; the return value is 0 in both cases.
    if (this.rtable != null) {
      int nrows = this.rtable_rownames.length;
      int ncols = this.rtable_colnames.length;
      Matrix.createMatrix("_h2o_metrics", nrows, ncols, Missing.getValue());
      Matrix.setMatrixColNames("_h2o_metrics", this.rtable_colnames);
      Matrix.setMatrixRowNames("_h2o_metrics", this.rtable_rownames);
      for (int i = 0; i < nrows; i++) {
        for (int j = 0; j < ncols; j++) {
          Matrix.storeMatrixAt("_h2o_metrics", i, j, this.rtable[i][j]);
        }
      }
      if (ereturn) {
        SFIToolkit.executeCommand("ereturn matrix metrics = _h2o_metrics", false);
      } else {
        SFIToolkit.executeCommand("return matrix metrics = _h2o_metrics", false);
      }
    }
    return 0;
  }

  /**
   * Parsing metric value into double.
   * @param obj object value
   * @return results in double
   */
  private double getMetricValue(Object obj) {
    // Parses the value's text, so numbers and numeric strings both work. A NaN result, unparseable
    // text or a null value (whose toString throws inside the try) all become the missing value;
    // for example "0.25" gives 0.25 and "NaN" gives missing.
    try {
      double val = Double.parseDouble(obj.toString());
      if (!Double.isNaN(val)) {
        return val;
      }
      return Missing.getValue();
    } catch (Exception e) {
      return Missing.getValue();
    }
  }

  /**
   * Extract model metrics.
   * @param jmm Model metrics JSONObject
   * @param modelCat Model category
   * @return model metrics
   */
  public StH2OMetric getModelMetric(JSONObject jmm, ModelCategory modelCat) {
    // Builds the metric subclass that matches the category from one metrics JSON object; UNKNOWN
    // returns null. nobs is cast to Long, which is how JSON.simple returns integral numbers; other
    // numeric fields go through getMetricValue, so absent keys become missing.
    switch (modelCat) {
    case BINOMIAL:
      StH2OBinomialMetric stbmm = new StH2OBinomialMetric();
      stbmm.setNobs((Long) jmm.get("nobs"));
      stbmm.setMse(getMetricValue(jmm.get("MSE")));
      stbmm.setRmse(getMetricValue(jmm.get("RMSE")));
      stbmm.setLogloss(getMetricValue(jmm.get("logloss")));
      stbmm.setMean_per_class_error(getMetricValue(jmm.get("mean_per_class_error")));
      stbmm.setAuc(getMetricValue(jmm.get("AUC")));
      stbmm.setAucpr(getMetricValue(jmm.get("pr_auc")));
      stbmm.setGini(getMetricValue(jmm.get("Gini")));
      // The binomial metric is given the whole JSON object and reads its confusion matrix and
      // threshold table from it.
      stbmm.setConfusionMatrix(jmm);
      StH2OTwoDimTable stgainlift = StH2OTwoDimTable.getTwoDimTable(jmm, "gains_lift_table", true);
      stbmm.setGainslift(stgainlift);
      StH2OTwoDimTable stthresh = stbmm.getThresholdScore(jmm);
      stbmm.setThreshmetric(stthresh);
      return stbmm;

    case MULTINOMIAL:
      StH2OMultinomialMetric stmmm = new StH2OMultinomialMetric();
      stmmm.setNobs((Long) jmm.get("nobs"));
      stmmm.setMse(getMetricValue(jmm.get("MSE")));
      stmmm.setRmse(getMetricValue(jmm.get("RMSE")));
      stmmm.setLogloss(getMetricValue(jmm.get("logloss")));
      stmmm.setMean_per_class_error(getMetricValue(jmm.get("mean_per_class_error")));
      stmmm.setAuc(getMetricValue(jmm.get("AUC")));
      stmmm.setAucpr(getMetricValue(jmm.get("pr_auc")));
      stmmm.setConfusionMatrix(jmm);
      StH2OTwoDimTable stauctable = StH2OTwoDimTable.getTwoDimTable(jmm, "multinomial_auc_table", true);
      // The multinomial AUC and AUCPR tables are set only when present in the JSON; storeAucNote
      // checks for their absence.
      if (stauctable != null) {
        stmmm.setAuc_table(stauctable);
      }
      StH2OTwoDimTable staucprtable = StH2OTwoDimTable.getTwoDimTable(jmm, "multinomial_aucpr_table", true);
      if (staucprtable != null) {
        stmmm.setAucpr_table(staucprtable);
      }
      return stmmm;

    case REGRESSION:
      StH2ORegressionMetric strmm = new StH2ORegressionMetric();
      strmm.setNobs((Long) jmm.get("nobs"));
      strmm.setMse(getMetricValue(jmm.get("MSE")));
      strmm.setRmse(getMetricValue(jmm.get("RMSE")));
      strmm.setR2(getMetricValue(jmm.get("r2")));
      strmm.setMean_residual_deviance(getMetricValue(jmm.get("mean_residual_deviance")));
      strmm.setMae(getMetricValue(jmm.get("mae")));
      strmm.setRmsle(getMetricValue(jmm.get("rmsle")));
      return strmm;
    }
    return null;
  }

  /**
   * Save metrics for the estimation command.
   */
  private void storeRTableResults() {
    // Builds the estimation table with one column per available split, always in the order train,
    // valid, cv. ncols first counts the columns and is then reused, reset to 0 before each row, as
    // the write cursor. So with no validation but with CV, the columns are "train cv" and the CV
    // value lands in column 1. Metrics for absent splits are never read, so they may be null.
    ModelCategory modCat = this.getModelCategory();
    int ncols = 0;
    String rowNames = null;
    String colNames = null;

    boolean hastrain = true;
    boolean hasvalid = this.hasValid();
    boolean hascv = this.hasCV();

    if (modCat.equals(ModelCategory.BINOMIAL)) {
      StH2OBinomialMetric trainmetric = (StH2OBinomialMetric) this.getTrainMetric();
      StH2OBinomialMetric validmetric = (StH2OBinomialMetric) this.getValidMetric();
      StH2OBinomialMetric cvmetric = (StH2OBinomialMetric) this.getCvMetric();

      ncols = 0;
      // The rows written below must line up with the names in this constant: logloss, mean
      // per-class error, AUC, AUCPR, Gini, MSE, RMSE for rows 0 to 6.
      rowNames = StH2OModelGlobal.Metrics.ESTIMATES_BINARY;
      colNames = "";
      if (hastrain) {
        ncols++;
        colNames += " train";
      }
      if (hasvalid) {
        ncols++;
        colNames += " valid";
      }
      if (hascv) {
        ncols++;
        colNames += " cv";
      }
      // The leading space from the concatenation is trimmed before splitting, so the first column
      // name is never empty.
      this.initializeRtable(rowNames.split(" "), colNames.trim().split(" "));
      ncols = 0;
      if (hastrain) {
        this.rtable[0][ncols++] = trainmetric.getLogloss();
      }
      if (hasvalid) {
        this.rtable[0][ncols++] = validmetric.getLogloss();
      }
      if (hascv) {
        this.rtable[0][ncols++] = cvmetric.getLogloss();
      }
      ncols = 0;
      if (hastrain) {
        this.rtable[1][ncols++] = trainmetric.getMean_per_class_error();
      }
      if (hasvalid) {
        this.rtable[1][ncols++] = validmetric.getMean_per_class_error();
      }
      if (hascv) {
        this.rtable[1][ncols++] = cvmetric.getMean_per_class_error();
      }
      ncols = 0;
      if (hastrain) {
        this.rtable[2][ncols++] = trainmetric.getAuc();
      }
      if (hasvalid) {
        this.rtable[2][ncols++] = validmetric.getAuc();
      }
      if (hascv) {
        this.rtable[2][ncols++] = cvmetric.getAuc();
      }
      ncols = 0;
      if (hastrain) {
        this.rtable[3][ncols++] = trainmetric.getAucpr();
      }
      if (hasvalid) {
        this.rtable[3][ncols++] = validmetric.getAucpr();
      }
      if (hascv) {
        this.rtable[3][ncols++] = cvmetric.getAucpr();
      }
      ncols = 0;
      if (hastrain) {
        this.rtable[4][ncols++] = trainmetric.getGini();
      }
      if (hasvalid) {
        this.rtable[4][ncols++] = validmetric.getGini();
      }
      if (hascv) {
        this.rtable[4][ncols++] = cvmetric.getGini();
      }
      ncols = 0;
      if (hastrain) {
        this.rtable[5][ncols++] = trainmetric.getMse();
      }
      if (hasvalid) {
        this.rtable[5][ncols++] = validmetric.getMse();
      }
      if (hascv) {
        this.rtable[5][ncols++] = cvmetric.getMse();
      }
      ncols = 0;
      if (hastrain) {
        this.rtable[6][ncols++] = trainmetric.getRmse();
      }
      if (hasvalid) {
        this.rtable[6][ncols++] = validmetric.getRmse();
      }
      if (hascv) {
        this.rtable[6][ncols++] = cvmetric.getRmse();
      }

    } else if (modCat.equals(ModelCategory.MULTINOMIAL)) {
      StH2OMultinomialMetric trainmetric = (StH2OMultinomialMetric) this.getTrainMetric();
      StH2OMultinomialMetric validmetric = (StH2OMultinomialMetric) this.getValidMetric();
      StH2OMultinomialMetric cvmetric = (StH2OMultinomialMetric) this.getCvMetric();
      ncols = 0;
      // The row-name set depends on whether AUC was calculated, and the fill below must follow the
      // same choice: without AUC, MSE and RMSE move up to rows 2 and 3.
      if (this.get_Parms().calculateAuc()) {
        rowNames = StH2OModelGlobal.Metrics.ESTIMATES_MULTINOMIAL_AUC;
      } else {
        rowNames = StH2OModelGlobal.Metrics.ESTIMATES_MULTINOMIAL_NOAUC;
      }
      colNames = "";
      if (hastrain) {
        ncols++;
        colNames += " train";
      }
      if (hasvalid) {
        ncols++;
        colNames += " valid";
      }
      if (hascv) {
        ncols++;
        colNames += " cv";
      }
      this.initializeRtable(rowNames.split(" "), colNames.trim().split(" "));
      ncols = 0;
      if (hastrain) {
        this.rtable[0][ncols++] = trainmetric.getLogloss();
      }
      if (hasvalid) {
        this.rtable[0][ncols++] = validmetric.getLogloss();
      }
      if (hascv) {
        this.rtable[0][ncols++] = cvmetric.getLogloss();
      }
      ncols = 0;
      if (hastrain) {
        this.rtable[1][ncols++] = trainmetric.getMean_per_class_error();
      }
      if (hasvalid) {
        this.rtable[1][ncols++] = validmetric.getMean_per_class_error();
      }
      if (hascv) {
        this.rtable[1][ncols++] = cvmetric.getMean_per_class_error();
      }
      if (this.get_Parms().calculateAuc()) {
        ncols = 0;
        if (hastrain) {
          this.rtable[2][ncols++] = trainmetric.getAuc();
        }
        if (hasvalid) {
          this.rtable[2][ncols++] = validmetric.getAuc();
        }
        if (hascv) {
          this.rtable[2][ncols++] = cvmetric.getAuc();
        }
        ncols = 0;
        if (hastrain) {
          this.rtable[3][ncols++] = trainmetric.getAucpr();
        }
        if (hasvalid) {
          this.rtable[3][ncols++] = validmetric.getAucpr();
        }
        if (hascv) {
          this.rtable[3][ncols++] = cvmetric.getAucpr();
        }
        ncols = 0;
        if (hastrain) {
          this.rtable[4][ncols++] = trainmetric.getMse();
        }
        if (hasvalid) {
          this.rtable[4][ncols++] = validmetric.getMse();
        }
        if (hascv) {
          this.rtable[4][ncols++] = cvmetric.getMse();
        }
        ncols = 0;
        if (hastrain) {
          this.rtable[5][ncols++] = trainmetric.getRmse();
        }
        if (hasvalid) {
          this.rtable[5][ncols++] = validmetric.getRmse();
        }
        if (hascv) {
          this.rtable[5][ncols++] = cvmetric.getRmse();
        }
      } else {
        ncols = 0;
        if (hastrain) {
          this.rtable[2][ncols++] = trainmetric.getMse();
        }
        if (hasvalid) {
          this.rtable[2][ncols++] = validmetric.getMse();
        }
        if (hascv) {
          this.rtable[2][ncols++] = cvmetric.getMse();
        }
        ncols = 0;
        if (hastrain) {
          this.rtable[3][ncols++] = trainmetric.getRmse();
        }
        if (hasvalid) {
          this.rtable[3][ncols++] = validmetric.getRmse();
        }
        if (hascv) {
          this.rtable[3][ncols++] = cvmetric.getRmse();
        }
      }

    } else if (modCat.equals(ModelCategory.REGRESSION)) {
      StH2ORegressionMetric trainmetric = (StH2ORegressionMetric) this.getTrainMetric();
      StH2ORegressionMetric validmetric = (StH2ORegressionMetric) this.getValidMetric();
      StH2ORegressionMetric cvmetric = (StH2ORegressionMetric) this.getCvMetric();

      ncols = 0;
      // Regression rows are written in this order: mean residual deviance, MSE, RMSE, RMSLE, MAE,
      // R2, which must match this constant.
      rowNames = StH2OModelGlobal.Metrics.ESTIMATES_REGRESSION;
      colNames = "";
      if (hastrain) {
        ncols++;
        colNames += " train";
      }
      if (hasvalid) {
        ncols++;
        colNames += " valid";
      }
      if (hascv) {
        ncols++;
        colNames += " cv";
      }
      this.initializeRtable(rowNames.split(" "), colNames.trim().split(" "));
      ncols = 0;
      if (hastrain) {
        this.rtable[0][ncols++] = trainmetric.getMean_residual_deviance();
      }
      if (hasvalid) {
        this.rtable[0][ncols++] = validmetric.getMean_residual_deviance();
      }
      if (hascv) {
        this.rtable[0][ncols++] = cvmetric.getMean_residual_deviance();
      }
      ncols = 0;
      if (hastrain) {
        this.rtable[1][ncols++] = trainmetric.getMse();
      }
      if (hasvalid) {
        this.rtable[1][ncols++] = validmetric.getMse();
      }
      if (hascv) {
        this.rtable[1][ncols++] = cvmetric.getMse();
      }
      ncols = 0;
      if (hastrain) {
        this.rtable[2][ncols++] = trainmetric.getRmse();
      }
      if (hasvalid) {
        this.rtable[2][ncols++] = validmetric.getRmse();
      }
      if (hascv) {
        this.rtable[2][ncols++] = cvmetric.getRmse();
      }
      ncols = 0;
      if (hastrain) {
        this.rtable[3][ncols++] = trainmetric.getRmsle();
      }
      if (hasvalid) {
        this.rtable[3][ncols++] = validmetric.getRmsle();
      }
      if (hascv) {
        this.rtable[3][ncols++] = cvmetric.getRmsle();
      }
      ncols = 0;
      if (hastrain) {
        this.rtable[4][ncols++] = trainmetric.getMae();
      }
      if (hasvalid) {
        this.rtable[4][ncols++] = validmetric.getMae();
      }
      if (hascv) {
        this.rtable[4][ncols++] = cvmetric.getMae();
      }
      ncols = 0;
      if (hastrain) {
        this.rtable[5][ncols++] = trainmetric.getR2();
      }
      if (hasvalid) {
        this.rtable[5][ncols++] = validmetric.getR2();
      }
      if (hascv) {
        this.rtable[5][ncols++] = cvmetric.getR2();
      }
    }

    /* Store the scoring metrics into the e() tables */
    this.storeMetricTable(true);
  }

  /**
   * Store assorted N results for the estimation command.
   */
  private void storeSummaryResults() {
    // e(N_train) is always stored, and e(N_valid) and e(N_cv) only when their flags are set. An
    // UNKNOWN category stores nothing.
    ModelCategory modCat = this.getModelCategory();
    boolean hasvalid = this.hasValid();
    boolean hascv = this.hasCV();

    if (modCat.equals(ModelCategory.BINOMIAL)) {
      StH2OBinomialMetric trainmetric = (StH2OBinomialMetric) this.getTrainMetric();
      StH2OBinomialMetric validmetric = (StH2OBinomialMetric) this.getValidMetric();
      StH2OBinomialMetric cvmetric = (StH2OBinomialMetric) this.getCvMetric();

      Scalar.setValue("e(N_train)", trainmetric.getNobs());
      if (hasvalid) {
        Scalar.setValue("e(N_valid)", validmetric.getNobs());
      }
      if (hascv) {
        Scalar.setValue("e(N_cv)", cvmetric.getNobs());
      }
    } else if (modCat.equals(ModelCategory.MULTINOMIAL)) {
      StH2OMultinomialMetric trainmetric = (StH2OMultinomialMetric) this.getTrainMetric();
      StH2OMultinomialMetric validmetric = (StH2OMultinomialMetric) this.getValidMetric();
      StH2OMultinomialMetric cvmetric = (StH2OMultinomialMetric) this.getCvMetric();

      Scalar.setValue("e(N_train)", trainmetric.getNobs());
      if (hasvalid) {
        Scalar.setValue("e(N_valid)", validmetric.getNobs());
      }
      if (hascv) {
        Scalar.setValue("e(N_cv)", cvmetric.getNobs());
      }
    } else if (modCat.equals(ModelCategory.REGRESSION)) {
      StH2ORegressionMetric trainmetric = (StH2ORegressionMetric) this.getTrainMetric();
      StH2ORegressionMetric validmetric = (StH2ORegressionMetric) this.getValidMetric();
      StH2ORegressionMetric cvmetric = (StH2ORegressionMetric) this.getCvMetric();

      Scalar.setValue("e(N_train)", trainmetric.getNobs());
      if (hasvalid) {
        Scalar.setValue("e(N_valid)", validmetric.getNobs());
      }
      if (hascv) {
        Scalar.setValue("e(N_cv)", cvmetric.getNobs());
      }
    }
  }

  /**
   * Get number of classes.
   * @return number of classes
   */
  private int getNClass() {
    // Takes the level count of the response column from the training frame. If the response name
    // is not among its columns, the index is -1 and the array access throws.
    StH2OFrame train = this.get_Parms().getTrainingH2OFrame();
    int responseIndex = StH2OFrameUtil.getColumnIndex(train.getColNames(), this.get_Parms().getResponseCol());
    return train.getCardinality()[responseIndex];
  }

  /**
   * Store results for the estimation command.
   */
  public void storeEstimateResults(String restoreName) {
    // The existing e(cmdline) is read before ereturn post starts a new set of e() results, so it
    // can be written back at the end when no restore name is given.
    String cmdline = Macro.getGlobal("e(cmdline)");
    SFIToolkit.executeCommand("ereturn post", false);
    Macro.setGlobal("e(marginsnotok)", "_ALL");
    Macro.setGlobal("e(estat_cmd)", "h2omlestat");
    Macro.setGlobal("e(predict)", "h2omlpredict");
    Macro.setGlobal("e(properties)", "nob noV");
    Macro.setGlobal("model_id", this.getModelId(), 4, 2);
    // A restore name also switches the command line written at the end to the one stored on this
    // model.
    if (restoreName != null) {
      Macro.setGlobal("restore", restoreName, 4, 2);
    }

    /* Algorithm specific macros */
    String algo = this.getAlgoName();

    // The N scalars are stored before the algorithm-specific results.
    this.storeSummaryResults();

    // Casts this to the subclass named by algoName, so the code and the runtime class must agree,
    // or the cast throws. An unrecognised code skips the whole block, but the command names and
    // metrics table are still stored.
    switch (algo) {
    case "drf":
      StH2ORandomForestModel drf = (StH2ORandomForestModel) this;
      // The fold count is stored only when cross-validation folds were requested.
      if (drf.getParms().getNfolds() > 0) {
        Scalar.setValue("e(n_cvfolds)", drf.getParms().getNfolds());
      }
      Scalar.setValue("e(k_predictors)", drf.getParms().getNpredictors());
      if (this.getModelCategory().equals(ModelCategory.MULTINOMIAL)) {
        Scalar.setValue("e(n_class)", this.getNClass());
      }
      Scalar.setValue("e(n_trees)", drf.getParms().getNtrees());
      Scalar.setValue("e(n_trees_a)", drf.getParms().getNtreesActual());
      Scalar.setValue("e(maxdepth)", drf.getParms().getMaxDepth());
      Scalar.setValue("e(depth_min_a)", drf.getParms().getMaxDepthMin());
      Scalar.setValue("e(depth_avg_a)", drf.getParms().getMaxDepthAvg());
      Scalar.setValue("e(depth_max_a)", drf.getParms().getMaxDepthMax());
      Scalar.setValue("e(minobsleaf)", drf.getParms().getMinRows());
      Scalar.setValue("e(samprate)", drf.getParms().getSampleRate());
      Scalar.setValue("e(predsampvalue)", drf.getParms().getMtries());
      Scalar.setValue("e(minsplitthr)", drf.getParms().getMinSplitImprove());
      Scalar.setValue("e(binscat)", drf.getParms().getNbinsCat());
      Scalar.setValue("e(binscont)", drf.getParms().getNbinsNum());
      Scalar.setValue("e(binsroot)", drf.getParms().getNbinsTop());
      Scalar.setValue("e(h2orseed)", drf.getParms().getSeed());
      if (this.getModelCategory().equals(ModelCategory.MULTINOMIAL)) {
        // For multiclass models, a 1 or 0 flag records whether AUC was calculated, and
        // storeAucNote adds a note when the training AUC tables are missing.
        if (drf.get_Parms().calculateAuc()) {
          Scalar.setValue("auc", 1.0, 4);
          StH2OModel.storeAucNote(drf, true);
        } else {
          Scalar.setValue("auc", 0.0, 4);
        }
      }
      if (drf.get_Parms().getMaxRuntime() > 0) {
        Scalar.setValue("maxtime", drf.get_Parms().getMaxRuntime(), 4);
      }
      if (this.isClassifier()) {
        if (drf.get_Parms().getBalanceClass()) {
          Scalar.setValue("e(balanceclass)", 1.0);
        } else {
          Scalar.setValue("e(balanceclass)", 0.0);
        }
      }
      // Early-stopping scalars appear only when stopping rounds are set; a tolerance that is not
      // positive is reported as 0.001.
      if (drf.get_Parms().getStopRound() > 0) {
        Scalar.setValue("e(stop_iter)", drf.get_Parms().getStopRound());
        if (drf.get_Parms().getStopTolerance() > 0) {
          Scalar.setValue("e(stop_tol)", drf.get_Parms().getStopTolerance());
        } else {
          Scalar.setValue("e(stop_tol)", 0.001);
        }
      }
      if (drf.get_Parms().getScoreEvery() > 0) {
        Scalar.setValue("e(scoreevery)", drf.get_Parms().getScoreEvery());
      }
      if (this.getGrid() != null) {
        this.getGrid().storeGridSummary(this.isClassifier());
      }
      // Without an explicit stopping metric, classifiers report logloss and regression reports
      // deviance.
      if (drf.get_Parms().getStopRound() > 0) {
        if (drf.get_Parms().getStopMetric() != null) {
          Macro.setGlobal("e(stop_metric)", drf.get_Parms().getStopMetric());
          Macro.setGlobal("stop_metric_desc", StH2OModelGlobal.getMetricDescription(drf.get_Parms().getStopMetric()), 4, 2);
        } else if (this.isClassifier()) {
          Macro.setGlobal("e(stop_metric)", "logloss");
          Macro.setGlobal("stop_metric_desc", StH2OModelGlobal.getMetricDescription("logloss"), 4, 2);
        } else {
          Macro.setGlobal("e(stop_metric)", "deviance");
          Macro.setGlobal("stop_metric_desc", StH2OModelGlobal.getMetricDescription("deviance"), 4, 2);
        }
      }
      // The encoder "auto" is reported as "enum"; any other encoder is reported as given, together
      // with an encode_type_auto flag of 0.
      if (!drf.get_Parms().getCatEncoder().equals("auto")) {
        Macro.setGlobal("e(encode_type)", drf.get_Parms().getCatEncoder());
        Scalar.setValue("encode_type_auto", 0.0, 4, 2);
      } else {
        Macro.setGlobal("e(encode_type)", "enum");
      }
      if (drf.getParms().getFoldCol() != null) {
        Macro.setGlobal("e(cv_varname)", drf.getParms().getFoldCol());
      }
      // With folds but no fold-assignment setting, the method is reported as "random".
      if (drf.getParms().getNfolds() > 0) {
        if (drf.get_Parms().getFoldAssign() != null) {
          Macro.setGlobal("e(cv_method)", drf.get_Parms().getFoldAssign());
        } else {
          Macro.setGlobal("e(cv_method)", "random");
        }
      }
      if (drf.getParms().getValidationFrame() != null) {
        Macro.setGlobal("e(valid_frame)", drf.getParms().getValidationFrame());
      }
      Macro.setGlobal("e(train_frame)", drf.getParms().getTrainingFrame());
      // Any category other than binomial or multinomial, UNKNOWN included, gets the regression
      // title and method labels.
      if (this.getModelCategory().equals(ModelCategory.BINOMIAL)) {
        Macro.setGlobal("e(title)", "Random forest binary classification using H2O");
      } else if (this.getModelCategory().equals(ModelCategory.MULTINOMIAL)) {
        Macro.setGlobal("e(title)", "Random forest multiclass classification using H2O");
      } else {
        Macro.setGlobal("e(title)", "Random forest regression using H2O");
      }
      Macro.setGlobal("e(predictors)", drf.getParms().getPredictorCols());
      Macro.setGlobal("e(response)", drf.getParms().getResponseCol());
      if (this.getModelCategory().equals(ModelCategory.BINOMIAL)) {
        Macro.setGlobal("e(method_full_name)", "Random forest binary classification");
        Macro.setGlobal("e(class_type)", "binary");
        Macro.setGlobal("e(method_type)", "classification");
      } else if (this.getModelCategory().equals(ModelCategory.MULTINOMIAL)) {
        Macro.setGlobal("e(method_full_name)", "Random forest multiclass classification");
        Macro.setGlobal("e(class_type)", "multiclass");
        Macro.setGlobal("e(method_type)", "classification");
      } else {
        Macro.setGlobal("e(method_full_name)", "Random forest regression");
        Macro.setGlobal("e(method_type)", "regression");
      }
      Macro.setGlobal("e(method)", "randomforest");
      break;
    case "gbm":
      StH2OGBMModel gbm = (StH2OGBMModel) this;
      if (gbm.getParms().getNfolds() > 0) {
        Scalar.setValue("e(n_cvfolds)", gbm.getParms().getNfolds());
      }
      Scalar.setValue("e(k_predictors)", gbm.getParms().getNpredictors());
      if (this.getModelCategory().equals(ModelCategory.MULTINOMIAL)) {
        Scalar.setValue("e(n_class)", this.getNClass());
      }
      Scalar.setValue("e(n_trees)", gbm.getParms().getNtrees());
      Scalar.setValue("e(n_trees_a)", gbm.getParms().getNtreesActual());
      Scalar.setValue("e(maxdepth)", gbm.getParms().getMaxDepth());
      Scalar.setValue("e(depth_min_a)", gbm.getParms().getMaxDepthMin());
      Scalar.setValue("e(depth_avg_a)", gbm.getParms().getMaxDepthAvg());
      Scalar.setValue("e(depth_max_a)", gbm.getParms().getMaxDepthMax());
      Scalar.setValue("e(minobsleaf)", gbm.getParms().getMinRows());
      Scalar.setValue("e(lrate)", gbm.getParms().getLearnRate());
      Scalar.setValue("e(lratedecay)", gbm.getParms().getLearnRateAnneal());
      Scalar.setValue("e(samprate)", gbm.getParms().getSampleRate());
      Scalar.setValue("e(predsamprate)", gbm.getParms().getColSampleRate());
      Scalar.setValue("e(minsplitthr)", gbm.getParms().getMinSplitImprove());
      Scalar.setValue("e(binscat)", gbm.getParms().getNbinsCat());
      Scalar.setValue("e(binscont)", gbm.getParms().getNbinsNum());
      Scalar.setValue("e(binsroot)", gbm.getParms().getNbinsTop());
      Scalar.setValue("e(h2orseed)", gbm.getParms().getSeed());
      // Only non-negative values are stored, and both quantile and Huber write e(alpha); if both
      // are non-negative, the Huber value wins because it is written second.
      if (gbm.get_Parms().getQuantileAlpha() >= 0) {
        Scalar.setValue("e(alpha)", gbm.get_Parms().getQuantileAlpha());
      }
      if (gbm.get_Parms().getHuberAlpha() >= 0) {
        Scalar.setValue("e(alpha)", gbm.get_Parms().getHuberAlpha());
      }
      if (gbm.get_Parms().getTweediePower() >= 0) {
        Scalar.setValue("e(power)", gbm.get_Parms().getTweediePower());
      }
      if (this.getModelCategory().equals(ModelCategory.MULTINOMIAL)) {
        if (gbm.get_Parms().calculateAuc()) {
          Scalar.setValue("auc", 1.0, 4);
          StH2OModel.storeAucNote(gbm, true);
        } else {
          Scalar.setValue("auc", 0.0, 4);
        }
      }
      if (gbm.get_Parms().getMaxRuntime() > 0) {
        Scalar.setValue("maxtime", gbm.get_Parms().getMaxRuntime(), 4);
      }
      if (this.isClassifier()) {
        if (gbm.get_Parms().getBalanceClass()) {
          Scalar.setValue("e(balanceclass)", 1.0);
        } else {
          Scalar.setValue("e(balanceclass)", 0.0);
        }
      }
      if (gbm.get_Parms().getStopRound() > 0) {
        Scalar.setValue("e(stop_iter)", gbm.get_Parms().getStopRound());
        if (gbm.get_Parms().getStopTolerance() > 0) {
          Scalar.setValue("e(stop_tol)", gbm.get_Parms().getStopTolerance());
        } else {
          Scalar.setValue("e(stop_tol)", 0.001);
        }
      }
      if (gbm.get_Parms().getScoreEvery() > 0) {
        Scalar.setValue("e(scoreevery)", gbm.get_Parms().getScoreEvery());
      }
      if (this.getGrid() != null) {
        this.getGrid().storeGridSummary(this.isClassifier());
      }
      if (gbm.get_Parms().getStopRound() > 0) {
        if (gbm.get_Parms().getStopMetric() != null) {
          Macro.setGlobal("e(stop_metric)", gbm.get_Parms().getStopMetric());
          Macro.setGlobal("stop_metric_desc", StH2OModelGlobal.getMetricDescription(gbm.get_Parms().getStopMetric()), 4, 2);
        } else if (this.isClassifier()) {
          Macro.setGlobal("e(stop_metric)", "logloss");
          Macro.setGlobal("stop_metric_desc", StH2OModelGlobal.getMetricDescription("logloss"), 4, 2);
        } else {
          Macro.setGlobal("e(stop_metric)", "deviance");
          Macro.setGlobal("stop_metric_desc", StH2OModelGlobal.getMetricDescription("deviance"), 4, 2);
        }
      }
      // Positive constraint values go to the increasing list, and zero or negative values to the
      // decreasing list. For example, {x1:1, x2:-1} gives monotone_inc "x1" and monotone_dec "x2";
      // the name order follows the map's iteration order.
      if (gbm.get_Parms().getMonotoneConstraints() != null) {
        String monotoneInc = "";
        String monotoneDec = "";
        for (Map.Entry<String,Integer> entry : gbm.get_Parms().getMonotoneConstraints().entrySet()) {
          if (entry.getValue() > 0) {
            monotoneInc = monotoneInc + " " + entry.getKey();
          } else {
            monotoneDec = monotoneDec + " " + entry.getKey();
          }
        }
        if (monotoneDec.length() > 0) {
          Macro.setGlobal("monotone_dec", monotoneDec.trim(), 4);
        }
        if (monotoneInc.length() > 0) {
          Macro.setGlobal("monotone_inc", monotoneInc.trim(), 4);
        }
      }
      if (!gbm.get_Parms().getCatEncoder().equals("auto")) {
        Macro.setGlobal("e(encode_type)", gbm.get_Parms().getCatEncoder());
        Scalar.setValue("encode_type_auto", 0.0, 4, 2);
      } else {
        Macro.setGlobal("e(encode_type)", "enum");
      }
      if (gbm.getParms().getFoldCol() != null) {
        Macro.setGlobal("e(cv_varname)", gbm.getParms().getFoldCol());
      }
      if (gbm.getParms().getNfolds() > 0) {
        if (gbm.get_Parms().getFoldAssign() != null) {
          Macro.setGlobal("e(cv_method)", gbm.get_Parms().getFoldAssign());
        } else {
          Macro.setGlobal("e(cv_method)", "random");
        }
      }
      if (gbm.getParms().getValidationFrame() != null) {
        Macro.setGlobal("e(valid_frame)", gbm.getParms().getValidationFrame());
      }
      Macro.setGlobal("e(train_frame)", gbm.getParms().getTrainingFrame());
      // The distribution setting is reported as the loss.
      Macro.setGlobal("e(loss)", gbm.getParms().getDistribution());
      if (this.getModelCategory().equals(ModelCategory.BINOMIAL)) {
        Macro.setGlobal("e(title)", "Gradient boosting binary classification using H2O");
      } else if (this.getModelCategory().equals(ModelCategory.MULTINOMIAL)) {
        Macro.setGlobal("e(title)", "Gradient boosting multiclass classification using H2O");
      } else {
        Macro.setGlobal("e(title)", "Gradient boosting regression using H2O");
      }
      Macro.setGlobal("e(predictors)", gbm.getParms().getPredictorCols());
      Macro.setGlobal("e(response)", gbm.getParms().getResponseCol());
      if (this.getModelCategory().equals(ModelCategory.BINOMIAL)) {
        Macro.setGlobal("e(method_full_name)", "Gradient boosting binary classification");
        Macro.setGlobal("e(class_type)", "binary");
        Macro.setGlobal("e(method_type)", "classification");
      } else if (this.getModelCategory().equals(ModelCategory.MULTINOMIAL)) {
        Macro.setGlobal("e(method_full_name)", "Gradient boosting multiclass classification");
        Macro.setGlobal("e(class_type)", "multiclass");
        Macro.setGlobal("e(method_type)", "classification");
      } else {
        Macro.setGlobal("e(method_full_name)", "Gradient boosting regression");
        Macro.setGlobal("e(method_type)", "regression");
      }
      Macro.setGlobal("e(method)", "gbm");
      break;
    }

    // These run after the switch, so they are set even for an unrecognised algorithm, which gets
    // "Unknown" names.
    Macro.setGlobal("e(subcmd)", this.getSubCmdName());
    if (restoreName != null) {
      Macro.setGlobal("e(cmdline)", this.getCmdLine());
    } else {
      Macro.setGlobal("e(cmdline)", cmdline);
    }
    Macro.setGlobal("e(cmd)", this.getCmdName());
    // The metrics table is built and posted last, after every scalar and macro.
    this.storeRTableResults();
  }
  
  /**
   * Store metrics R table results for the postest command.
   * @param posttype - postest type
   */
  private void storeRTableResultsToPostestSummary(PostestType posttype) {
    // Builds a one-column table for the chosen split and stores N from that same metric. GENERIC
    // and TESTFRAME both read the evaluate metric. The rows are in the same order as the
    // estimation table for each category, so the two tables line up.
    ModelCategory modCat = this.getModelCategory();
    String rowNames = null;
    String colNames = null;

    if (modCat.equals(ModelCategory.BINOMIAL)) {
      StH2OBinomialMetric metric = null;
      rowNames = StH2OModelGlobal.Metrics.ESTIMATES_BINARY;
      colNames = "metric";
      if (posttype == PostestType.TRAIN) {
        metric = (StH2OBinomialMetric) this.getTrainMetric();
        Scalar.setValue("N", metric.getNobs(), 2);
      } else if (posttype == PostestType.VALID) {
        metric = (StH2OBinomialMetric) this.getValidMetric();
        Scalar.setValue("N", metric.getNobs(), 2);
      } else if (posttype == PostestType.CV) {
        metric = (StH2OBinomialMetric) this.getCvMetric();
        Scalar.setValue("N", metric.getNobs(), 2);
      } else if (posttype == PostestType.TEST) {
        metric = (StH2OBinomialMetric) this.getTestMetric();
        Scalar.setValue("N", metric.getNobs(), 2);
      } else if (posttype == PostestType.NOTEST) {
        metric = (StH2OBinomialMetric) this.getNoTestMetric();
        Scalar.setValue("N", metric.getNobs(), 2);
      } else if (posttype == PostestType.GENERIC) {
        metric = (StH2OBinomialMetric) this.getEvaluateMetric();
        Scalar.setValue("N", metric.getNobs(), 2);
      } else if (posttype == PostestType.TESTFRAME) {
        metric = (StH2OBinomialMetric) this.getEvaluateMetric();
        Scalar.setValue("N", metric.getNobs(), 2);
      }
      this.initializeRtable(rowNames.split(" "), colNames.trim().split(" "));
      this.rtable[0][0] = metric.getLogloss();
      this.rtable[1][0] = metric.getMean_per_class_error();
      this.rtable[2][0] = metric.getAuc();
      this.rtable[3][0] = metric.getAucpr();
      this.rtable[4][0] = metric.getGini();
      this.rtable[5][0] = metric.getMse();
      this.rtable[6][0] = metric.getRmse();
    } else if (modCat.equals(ModelCategory.MULTINOMIAL)) {
      StH2OMultinomialMetric metric = null;
      // As in the estimation table, AUC rows exist only when AUC was calculated; otherwise MSE and
      // RMSE fill rows 2 and 3.
      if (this.get_Parms().calculateAuc()) {
        rowNames = StH2OModelGlobal.Metrics.ESTIMATES_MULTINOMIAL_AUC;
      } else {
        rowNames = StH2OModelGlobal.Metrics.ESTIMATES_MULTINOMIAL_NOAUC;
      }
      colNames = "metric";
      if (posttype == PostestType.TRAIN) {
        metric = (StH2OMultinomialMetric) this.getTrainMetric();
        Scalar.setValue("N", metric.getNobs(), 2);
      } else if (posttype == PostestType.VALID) {
        metric = (StH2OMultinomialMetric) this.getValidMetric();
        Scalar.setValue("N", metric.getNobs(), 2);
      } else if (posttype == PostestType.CV) {
        metric = (StH2OMultinomialMetric) this.getCvMetric();
        Scalar.setValue("N", metric.getNobs(), 2);
      } else if (posttype == PostestType.TEST) {
        metric = (StH2OMultinomialMetric) this.getTestMetric();
        Scalar.setValue("N", metric.getNobs(), 2);
      } else if (posttype == PostestType.NOTEST) {
        metric = (StH2OMultinomialMetric) this.getNoTestMetric();
        Scalar.setValue("N", metric.getNobs(), 2);
      } else if (posttype == PostestType.GENERIC) {
        metric = (StH2OMultinomialMetric) this.getEvaluateMetric();
        Scalar.setValue("N", metric.getNobs(), 2);
      } else if (posttype == PostestType.TESTFRAME) {
        metric = (StH2OMultinomialMetric) this.getEvaluateMetric();
        Scalar.setValue("N", metric.getNobs(), 2);
      }
      this.initializeRtable(rowNames.split(" "), colNames.trim().split(" "));
      this.rtable[0][0] = metric.getLogloss();
      this.rtable[1][0] = metric.getMean_per_class_error();
      if (this.get_Parms().calculateAuc()) {
        this.rtable[2][0] = metric.getAuc();
        this.rtable[3][0] = metric.getAucpr();
        this.rtable[4][0] = metric.getMse();
        this.rtable[5][0] = metric.getRmse();
      } else {
        this.rtable[2][0] = metric.getMse();
        this.rtable[3][0] = metric.getRmse();
      }
    } else if (modCat.equals(ModelCategory.REGRESSION)) {
      StH2ORegressionMetric metric = null;
      rowNames = StH2OModelGlobal.Metrics.ESTIMATES_REGRESSION;
      colNames = "metric";
      if (posttype == PostestType.TRAIN) {
        metric = (StH2ORegressionMetric) this.getTrainMetric();
        Scalar.setValue("N", metric.getNobs(), 2);
      } else if (posttype == PostestType.VALID) {
        metric = (StH2ORegressionMetric) this.getValidMetric();
        Scalar.setValue("N", metric.getNobs(), 2);
      } else if (posttype == PostestType.CV) {
        metric = (StH2ORegressionMetric) this.getCvMetric();
        Scalar.setValue("N", metric.getNobs(), 2);
      } else if (posttype == PostestType.TEST) {
        metric = (StH2ORegressionMetric) this.getTestMetric();
        Scalar.setValue("N", metric.getNobs(), 2);
      } else  if (posttype == PostestType.NOTEST) {
        metric = (StH2ORegressionMetric) this.getNoTestMetric();
        Scalar.setValue("N", metric.getNobs(), 2);
      } else if (posttype == PostestType.GENERIC) {
        metric = (StH2ORegressionMetric) this.getEvaluateMetric();
        Scalar.setValue("N", metric.getNobs(), 2);
      } else if (posttype == PostestType.TESTFRAME) {
        metric = (StH2ORegressionMetric) this.getEvaluateMetric();
        Scalar.setValue("N", metric.getNobs(), 2);
      }
      this.initializeRtable(rowNames.split(" "), colNames.trim().split(" "));
      this.rtable[0][0] = metric.getMean_residual_deviance();
      this.rtable[1][0] = metric.getMse();
      this.rtable[2][0] = metric.getRmse();
      this.rtable[3][0] = metric.getRmsle();
      this.rtable[4][0] = metric.getMae();
      this.rtable[5][0] = metric.getR2();
    }

    /* Store the scoring metrics into the r() tables */
    this.storeMetricTable(false);
  }
  
  /**
   * Store results for the postest summary command.
   */
  public void storeEstimateResultsToPostestSummary(PostestType posttype) {
    // r() is cleared first so results from an earlier command do not mix with these; the metrics
    // table is stored last by storeRTableResultsToPostestSummary.
    SFIToolkit.executeCommand("return clear", false);

    /* Algorithm specific macros */
    String algo = this.getAlgoName();

  	switch (algo) {
  	case "drf":
      // The cast relies on algoName matching the runtime class, the same as in
      // storeEstimateResults.
      StH2ORandomForestModel drf = (StH2ORandomForestModel) this;
      if (this.getModelCategory().equals(ModelCategory.BINOMIAL)) {
        Macro.setGlobal("title", "Random forest binary classification performance metrics using H2O", 2);
      } else if (this.getModelCategory().equals(ModelCategory.MULTINOMIAL)) {
        Macro.setGlobal("title", "Random forest multiclass classification performance metrics using H2O", 2);
      } else {
        Macro.setGlobal("title", "Random forest regression performance metrics using H2O", 2);
      }
      Macro.setGlobal("response", drf.getParms().getResponseCol(), 2);
      if (this.getModelCategory().equals(ModelCategory.BINOMIAL)) {
        Macro.setGlobal("method_full_name", "Random forest binary classification", 2);
        Macro.setGlobal("class_type", "binary", 2);
        Macro.setGlobal("method_type", "classification", 2);
      } else if (this.getModelCategory().equals(ModelCategory.MULTINOMIAL)) {
        Macro.setGlobal("method_full_name", "Random forest multiclass classification", 2);
        Macro.setGlobal("class_type", "multiclass", 2);
        Macro.setGlobal("method_type", "classification", 2);
        // The AUC flag and the missing-table note are stored in the r() form here, unlike the e()
        // form used after estimation.
        if (drf.get_Parms().calculateAuc()) {
          Scalar.setValue("auc", 1.0, 2, 2);
          StH2OModel.storeAucNote(drf, false);
        } else {
          Scalar.setValue("auc", 0.0, 2, 2);
        }
      } else {
        Macro.setGlobal("method_full_name", "Random forest regression", 2);
        Macro.setGlobal("method_type", "regression", 2);
      }
      Macro.setGlobal("method", "randomforest", 2);
	    break;
  	case "gbm":
  	  StH2OGBMModel gbm = (StH2OGBMModel) this;
      // Only non-negative values are stored; when both alphas are non-negative, the Huber value
      // written second replaces the quantile one.
      if (gbm.get_Parms().getTweediePower() >= 0) {
        Scalar.setValue("power", gbm.get_Parms().getTweediePower(), 2);
      }
      if (gbm.get_Parms().getQuantileAlpha() >= 0) {
        Scalar.setValue("alpha", gbm.get_Parms().getQuantileAlpha(), 2);
      }
      if (gbm.get_Parms().getHuberAlpha() >= 0) {
        Scalar.setValue("alpha", gbm.get_Parms().getHuberAlpha(), 2);
      }
      Macro.setGlobal("loss", gbm.getParms().getDistribution(), 2);
      if (this.getModelCategory().equals(ModelCategory.BINOMIAL)) {
        Macro.setGlobal("title", "Gradient boosting binary classification performance metrics using H2O", 2);
      } else if (this.getModelCategory().equals(ModelCategory.MULTINOMIAL)) {
        Macro.setGlobal("title", "Gradient boosting multiclass classification performance metrics using H2O", 2);
      } else {
        Macro.setGlobal("title", "Gradient boosting regression performance metrics using H2O", 2);
      }
      Macro.setGlobal("response", gbm.getParms().getResponseCol(), 2);
      if (this.getModelCategory().equals(ModelCategory.BINOMIAL)) {
        Macro.setGlobal("method_full_name", "Gradient boosting binary classification", 2);
        Macro.setGlobal("class_type", "binary", 2);
        Macro.setGlobal("method_type", "classification", 2);
      } else if (this.getModelCategory().equals(ModelCategory.MULTINOMIAL)) {
        Macro.setGlobal("method_full_name", "Gradient boosting multiclass classification", 2);
        Macro.setGlobal("class_type", "multiclass", 2);
        Macro.setGlobal("method_type", "classification", 2);
        if (gbm.get_Parms().calculateAuc()) {
          Scalar.setValue("auc", 1.0, 2, 2);
          StH2OModel.storeAucNote(gbm, false);
        } else {
          Scalar.setValue("auc", 0.0, 2, 2);
        }
      } else {
        Macro.setGlobal("method_full_name", "Gradient boosting regression", 2);
        Macro.setGlobal("method_type", "regression", 2);
      }
      Macro.setGlobal("method", "gbm", 2);
      break;
    }
  	this.storeRTableResultsToPostestSummary(posttype);
  }
  
  /**
   * Store a note flag when the training AUC tables are missing.
   * @param model - H2O model
   * @param ereturn - store in e() or r()
   */
  private static void storeAucNote(StH2OModel model, boolean ereturn) {
    // The note is flagged when either the AUC or the AUCPR table is absent from the training
    // metrics, which happens when the metrics JSON did not contain it; ereturn only picks which
    // form of the scalar call is used.
    if (model.getTrainMetric().getAuc_table() == null || model.getTrainMetric().getAucpr_table() == null) {
      if (ereturn) {
        Scalar.setValue("auc_max_note", 1.0, 4, 2);
      } else {
        Scalar.setValue("auc_max_note", 1.0, 2, 2);
      }
    }
  }

}
