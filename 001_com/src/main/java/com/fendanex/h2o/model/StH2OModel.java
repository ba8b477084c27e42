/*
 * Describes a trained H2O model (random forest or GBM) by its algorithm, id, category, training
 * parameters and per-sample metrics, prints that description as a report, and predicts with the
 * model on the current frame. showOutput prints the header block from showDescription and then the
 * metric table from showSummary. With eststore set, both methods also write e() scalars and
 * globals, and showSummary fills the rtable arrays that storeRtable later copies into the matrix
 * _h2o_rtable. predict runs predict_local, which scores in-process through the DKV store, or
 * predict_remote, which scores over the cluster's REST interface and reshapes the result with
 * Rapids.
 */
package com.fendanex.h2o.model;

import com.fendanex.h2o.StH2OJob;
import com.fendanex.h2o.StH2OUtil;
import com.fendanex.h2o.frame.StH2OFrame;
import com.fendanex.h2o.frame.StH2OFrameDriver;
import com.fendanex.h2o.frame.StH2OFrameUtil;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.Matrix;
import com.fendanex.sfi.Missing;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.Scalar;

import hex.Model;
import hex.tree.drf.DRFModel;
import hex.tree.gbm.GBMModel;

import org.json.simple.JSONObject;

import water.DKV;
import water.Key;
import water.fvec.Frame;
import water.fvec.Vec;

/**
 * Instances are filled through the setters; showOutput and predict then read modelCategory,
 * algoName, modelId, the metric fields and the test frame name, so these must be set first. For
 * drf and gbm, showDescription reaches the training parameters by casting this to
 * StH2ORandomForestModel or StH2OGBMModel and calling getParms on that reference.
 */
public class StH2OModel {
    private String algoName = null;
    /**
     * Derived from algoName inside setAlgoName and has no setter of its own, so it always matches
     * the last algorithm name set.
     */
    private String algoFullName = null;
    
    private String modelId = null;
    /**
     * Compared exactly and case-sensitively against "Binomial", "Multinomial" and "Regression".
     * Any other value makes showSummary print nothing and isClassifier return false, while predict
     * treats every non-"Regression" value as classification.
     */
    private String modelCategory = null;
    private String modelCategoryDescription;
    
    /**
     * The hasValid and hasCV flags decide whether showSummary adds a Validation or
     * Cross-validation column, and whether it reads the matching metric getter at all.
     */
    private boolean hasValid = false;
    private boolean hasCV = false;
    
    private String gridId = null;
    
    /**
     * Both parameter fields are public; setParms writes only parms.
     */
    public StH2OParameters _parms = null;
    public StH2OParameters parms = null;

    /**
     * Declared as the base StH2OMetric, but showSummary casts each one to the subclass that
     * matches modelCategory. The training metric's domain length also gives predict the number of
     * classes.
     */
    private StH2OMetric trainMetric = null;
    private StH2OMetric validMetric = null;
    private StH2OMetric cvMetric = null;
    private StH2OMetric testMetric = null;

    /**
     * A non-null name adds a Test column and test rows to showSummary, a "Test frame" line to the
     * description and the e(test_frame) global.
     */
    private String testFrame = null;
    
	// rtable
	private double[][] rtable = null;
	/**
	 * rtable is nrows by ncols, with rows named by rtable_rownames (metrics) and columns named by
	 * rtable_colnames (samples). initializeRtable sets all three fields together. rtable stays
	 * null until showSummary runs with eststore set, and a later call without eststore leaves the
	 * last table in place for storeRtable.
	 */
	private String[] rtable_colnames = null;
	private String[] rtable_rownames = null;

    public String getAlgoName() {
        return this.algoName;
    }
    
    /**
     * The full name is computed at once from the short name, so algoName must not be null here: a
     * switch on a null String throws NullPointerException.
     */
    public void setAlgoName(String algoName) {
        this.algoName = algoName;
        this.algoFullName = getAlgoFullName(algoName);
    }
    
    public String getAlgoFullName() {
        return this.algoFullName;
    }    
    
    public String getModelId() {
        return this.modelId;
    }
    
    public void setModelId(String modelId) {
        this.modelId = modelId;
    }
    
    public String getModelCategory() {
    	return this.modelCategory;
    }
    
    public void setModelCategory(String modelCategory) {
    	this.modelCategory = modelCategory;
    }    
 
    public String getModelCategoryDescription() {
    	return this.modelCategoryDescription;
    }
    
    public void setModelCategoryDescription(String modelCategoryDescription) {
    	this.modelCategoryDescription = modelCategoryDescription;
    }    
         
    public boolean hasValid() {
        return this.hasValid;
    }
    
    public void setValid(boolean hasValid) {
        this.hasValid = hasValid;
    }
          
    public boolean hasCV() {
        return this.hasCV;
    }
    
    public void setCV(boolean hasCV) {
        this.hasCV = hasCV;
    }    
    
    public String getGridId() {
        return this.gridId;
    }

    public void setGridId(String gridId) {
        this.gridId = gridId;
    }    
  
    public StH2OMetric getTrainMetric() {
        return this.trainMetric;
    }
    
    public void setTrainMetric(StH2OMetric trainMetric) {
        this.trainMetric = trainMetric;
    }    
    
    public StH2OMetric getValidMetric() {
        return this.validMetric;
    }
    
    public void setValidMetric(StH2OMetric validMetric) {
        this.validMetric = validMetric;
    }

    public StH2OMetric getCvMetric() {
        return this.cvMetric;
    }       
    
    public void setCvMetric(StH2OMetric cvMetric) {
        this.cvMetric = cvMetric;
    } 
    
    public StH2OMetric getTestMetric() {
        return this.testMetric;
    }   
    
    public void setTestMetric(StH2OMetric testMetric) {
        this.testMetric = testMetric;
    }     
    
    public String getTestFrame() {
        return this.testFrame;
    }   
    
    public void setTestFrame(String testFrame) {
        this.testFrame = testFrame;
    }        
    
    /**
     * modelCategory must be set before this is called, since equals is invoked on it. "Regression"
     * and any unrecognized category both give false.
     */
    public boolean isClassifier() {
        if ((modelCategory.equals("Binomial") || (modelCategory.equals("Multinomial")))) {
            return true;
        }
        else {
        	return false;
        }
    }
    
    public StH2OParameters get_Parms() {
        return null;
    }
    
    /**
     * Returns null at this level; showDescription calls getParms on this object cast to the drf or
     * gbm model type.
     */
    public StH2OParameters getParms() {
        return null;
    }
 
    
    public void setParms(StH2OParameters parms) {
        this.parms = parms;
    }     
    
    /**
     * Matching is exact and lowercase, so "drf" gives "Distributed Random Forest" while "DRF" or
     * any other text falls through to "Unknown".
     */
    private String getAlgoFullName(String algoName) {       
        String algoFullName;
        switch (algoName) {
            case "drf":
                algoFullName = "Distributed Random Forest";
                break;
            case "gbm":
                algoFullName = "Gradient Boosting Machine";
                break;
            default:
                algoFullName = "Unknown";
                break;
        }
 
        return algoFullName;
    }
    
    
    /**
     * Prints the model name, category and key training settings as two left-hand lines with a
     * right-hand label/value column, optionally storing them as e() results. The values come from
     * the parameter object of the subclass selected by algoName.
     */
    private void showDescription(boolean eststore) {
        String algo = getAlgoName();
        String response = "";
        String trainFrame = ""; 
        String validFrame = "";
        String testFrame = "";
        int ntrees = 0;
        int maxdepth = 0;
        int nfolds = 0;
        
        // The cast throws ClassCastException if algoName says drf or gbm but the object is not the
        // matching subclass. An unknown algorithm skips both cases, leaving the strings empty and
        // the counts at 0; these are still printed and, with eststore, stored.
        switch (algo) {
        case "drf":
        	StH2ORandomForestModel drf = (StH2ORandomForestModel)this;
            response = drf.getParms().getResponseCol();
            trainFrame = drf.getParms().getTrainingFrame();
            validFrame = drf.getParms().getValidationFrame();
            // This local name shadows the testFrame field but holds the same value, read through
            // the getter.
            testFrame = drf.getTestFrame();
            ntrees = drf.getParms().getNtrees();
            maxdepth = drf.getParms().getMaxDepth();
            nfolds = drf.getParms().getNfolds();
            break;
        case "gbm":
        	StH2OGBMModel gbm = (StH2OGBMModel)this;
            response = gbm.getParms().getResponseCol();
            trainFrame = gbm.getParms().getTrainingFrame();
            validFrame = gbm.getParms().getValidationFrame();
            testFrame = gbm.getTestFrame();
            ntrees = gbm.getParms().getNtrees();
            maxdepth = gbm.getParms().getMaxDepth();
            nfolds = gbm.getParms().getNfolds();
            break;
        default:
        	break;
        }
       
        
        // The left side carries the full algorithm name and then the category description. Labels
        // start at column 45 padded to 16 characters, the "=" sits at column 62, and values follow
        // padded to width 16, so the right-hand block lines up across rows.
        StH2OUtil.newline();
        StH2OUtil.text(getAlgoFullName());

        StH2OUtil.moveto(45);
        StH2OUtil.text(StH2OUtil.getFormatNameByWidth("Response", 16, false));
        StH2OUtil.moveto(62);        
        StH2OUtil.text("=");
        StH2OUtil.text(StH2OUtil.getFormatNameByWidth(response, 16, false), true);
        
        StH2OUtil.newline(); 
    	StH2OUtil.text(getModelCategoryDescription());
 
        StH2OUtil.moveto(45);
        StH2OUtil.text(StH2OUtil.getFormatNameByWidth("Training frame", 16, false));
        StH2OUtil.moveto(62);        
        StH2OUtil.text("=");
        StH2OUtil.text(StH2OUtil.getFormatNameByWidth(trainFrame, 16, false), true);
        
        StH2OUtil.newline();
        
        // The validation and test rows are printed only when a frame name exists, so the block
        // shrinks to Response, Training frame, trees and depth when neither was used.
        if (validFrame != null) {
	        StH2OUtil.moveto(45);
	        StH2OUtil.text(StH2OUtil.getFormatNameByWidth("Validation frame", 16, false));
	        StH2OUtil.moveto(62);        
	        StH2OUtil.text("=");
	        StH2OUtil.text(StH2OUtil.getFormatNameByWidth(validFrame, 16, false), true);
	        
	        StH2OUtil.newline();
        }       
        
        if (testFrame != null) {
	        StH2OUtil.moveto(45);
	        StH2OUtil.text(StH2OUtil.getFormatNameByWidth("Test frame", 16, false));
	        StH2OUtil.moveto(62);        
	        StH2OUtil.text("=");
	        StH2OUtil.text(StH2OUtil.getFormatNameByWidth(testFrame, 16, false), true);
	        
	        StH2OUtil.newline();
        }
        
    	StH2OUtil.moveto(45);
        StH2OUtil.text(StH2OUtil.getFormatNameByWidth("No. of trees", 16, false));
        StH2OUtil.moveto(62);        
        StH2OUtil.text("=");
        // Integer counts are right-aligned in a 16-wide field by %16s; for example, 50 trees
        // prints as fourteen spaces followed by "50".
        StH2OUtil.text(String.format("%16s", "" + ntrees) , true);
        
        StH2OUtil.newline();  
        
    	StH2OUtil.moveto(45);
        StH2OUtil.text(StH2OUtil.getFormatNameByWidth("Max tree depth", 16, false));
        StH2OUtil.moveto(62);        
        StH2OUtil.text("=");
     	StH2OUtil.text(String.format("%16s", "" + maxdepth) , true);
        
        StH2OUtil.newline();         
        
        // An nfolds of 0 means no cross-validation was requested, so both the row and e(n_fold)
        // are left out.
        if (nfolds > 0) {
        	StH2OUtil.moveto(45);
            StH2OUtil.text(StH2OUtil.getFormatNameByWidth("No. of CV folds", 16, false));
            StH2OUtil.moveto(62);        
            StH2OUtil.text("=");
            StH2OUtil.text(String.format("%16s", "" + nfolds) , true);
            
            StH2OUtil.newline(); 
        }
        
        // Counts go to e() scalars and frame names to e() globals. e(depcol) is the value later
        // read by predict_local and predict_remote for their error messages, so this block must
        // have run for those messages to name the response column.
        if (eststore == true) {
        	Scalar.setValue("e(n_trees)", ntrees);
        	Scalar.setValue("e(max_depth)", maxdepth);
        	if (nfolds > 0 ) Scalar.setValue("e(n_fold)", nfolds);
        	if (testFrame != null) Macro.setGlobal("e(test_frame)", testFrame);
        	if (validFrame != null) Macro.setGlobal("e(valid_frame)", validFrame);        	
        	Macro.setGlobal("e(train_frame)", trainFrame);
        	Macro.setGlobal("e(depcol)", response);
        }

    }

    /* initialize Matrix rtable; set all entries to missing value */
	private void initializeRtable(String rownames[], String colnames[]) {
		int nrows = rownames.length;
		int ncols = colnames.length;
		// The name arrays fix the table size: for example, 8 row names and "train cv" give an 8 by
		// 2 array. Every cell starts as the missing value, so any cell no later row writes stays
		// missing.
		rtable = new double[nrows][ncols];
		for (int i = 0; i < nrows; i++)
			for (int j = 0; j < ncols; j++) {
				rtable[i][j] = Missing.getValue();
			}

		
		// The arrays are kept by reference, not copied; storeRtable reads these same arrays for
		// the matrix row and column names.
		rtable_colnames = colnames;
		rtable_rownames = rownames;
		
	}
    
    /**
     * Prints a metric-by-sample table for the model category, with a Training column always
     * present and Validation, Cross-validation and Test columns when available. With eststore set,
     * each value also goes to an e(<sample>_<metric>) scalar and into rtable. The three category
     * branches share one layout and differ only in their metric rows.
     */
    private void showSummary(boolean eststore) {
    	String modCat = getModelCategory();  
    	
    	// The first column is 22 characters wide plus a vertical bar, and each sample column is 14
    	// wide; for example, training plus validation spans 22 + 1 + 28 characters.
    	int firstcolwidth = 23;
    	int colwidth = 14;
    	
    	int ncols = 0;
    	String rowNames = null;
    	String colNames = null;
    	
        // Validation and CV columns follow the stored flags, while the test column depends only on
        // whether a test frame name is set.
        boolean hasvalid = hasValid();
        boolean hascv = hasCV();
        boolean hastest = (getTestFrame() != null);      
        
        if (modCat.equals("Binomial")) {
        	 // The metric objects must be binomial metrics when the category is Binomial, or these
        	 // casts throw ClassCastException.
        	 StH2OBinomialMetric trainmetric = (StH2OBinomialMetric)getTrainMetric();
        	 StH2OBinomialMetric validmetric = null;
        	 StH2OBinomialMetric cvmetric = null;
        	 StH2OBinomialMetric testmetric = null;
        	 
             // header part
             StH2OUtil.divider(firstcolwidth - 1, colwidth, 1);
             // Optional metrics are fetched only when their column is present and otherwise stay
             // null. Every later use is guarded by the same flag, so the null is never
             // dereferenced.
             if (hasvalid) {
            	 validmetric = (StH2OBinomialMetric)getValidMetric();
                 StH2OUtil.line(colwidth);
             }             
             if (hascv) {
            	 cvmetric = (StH2OBinomialMetric)getCvMetric();
                 StH2OUtil.line(colwidth);
             }           
             if (hastest) {
            	 testmetric = (StH2OBinomialMetric)getTestMetric();
                 StH2OUtil.line(colwidth);
             }
             
             StH2OUtil.newline(); 
             
             // "Cross validation" is split over two header lines. Blank cells for the label,
             // Training and (if present) Validation columns push "Cross" above the
             // cross-validation column; for example, with validation present it sits in the third
             // data cell.
             if (hascv) {
             	StH2OUtil.text(" ", firstcolwidth - 1);
             	StH2OUtil.vbar();            	
             	StH2OUtil.text(" ", colwidth);
             	if (hasvalid) {
             		StH2OUtil.text(" ", colwidth);
             	}
             	
             	StH2OUtil.text("Cross", colwidth);
             	StH2OUtil.newline(); 
             }
             
             StH2OUtil.text("Metric", firstcolwidth - 1);
             StH2OUtil.vbar();
             StH2OUtil.text("Training", colwidth);
             if (hasvalid) {
                 StH2OUtil.text("Validation", colwidth);
             }
             if (hascv) {
                 StH2OUtil.text("validation", colwidth);
             }
             if (hastest) {
                 StH2OUtil.text("Test", colwidth);
             }
             StH2OUtil.newline();   

             StH2OUtil.divider(firstcolwidth - 1, colwidth, 2);
             if (hasvalid) {
                 StH2OUtil.line(colwidth);
             }
             if (hascv) {
                 StH2OUtil.line(colwidth);
             }
             if (hastest) {
                 StH2OUtil.line(colwidth);
             }      
             StH2OUtil.newline();   
             
             // Table rows follow rowNames, in this order: nobs, mse, rmse, logloss, mpce, auc,
             // aucpr, gini. Columns are "train" followed by valid, cv and test, in that order when
             // present. For example, with no validation but with CV and a test frame, colNames
             // becomes "train cv test" and rtable is 8 by 3. The ncols count is not passed on,
             // because initializeRtable sizes the table from the split names.
             if (eststore) {
            	 ncols = 1;
            	 rowNames = "nobs mse rmse logloss mpce auc aucpr gini";
            	 colNames = "train";
            	 if (hasvalid) {
            		 ncols++;
            		 colNames += " valid";
            	 }
            	 if (hascv) {
            		 ncols++;
            		 colNames += " cv";
            	 }
            	 if (hastest) {
            		 ncols++;
            		 colNames += " test";
            	 }           	 
            	 
            	 initializeRtable(rowNames.split(" "),colNames.split(" "));
             }
             
             StH2OUtil.text("No. of observations", firstcolwidth - 1);
             StH2OUtil.vbar();
             // Each value is formatted with the %8.0g display format by SFIToolkit.formatValue and
             // written into a colwidth-wide cell.
             StH2OUtil.text(SFIToolkit.formatValue(trainmetric.getNobs(), "%8.0g"), colwidth, true);
             if (hasvalid) {
                 StH2OUtil.text(SFIToolkit.formatValue(validmetric.getNobs(), "%8.0g"), colwidth, true);
             }
             if (hascv) {
                 StH2OUtil.text(SFIToolkit.formatValue(cvmetric.getNobs(), "%8.0g"), colwidth, true);
             }
             if (hastest) {
                 StH2OUtil.text(SFIToolkit.formatValue(testmetric.getNobs(), "%8.0g"), colwidth, true);
             }           
             StH2OUtil.newline();  
             
             // ncols is reset and reused as a running column index, so each present sample fills
             // the next column in the same order colNames was built. For example, with train, cv
             // and test, the CV count lands at rtable[0][1] and the test count at rtable[0][2].
             if (eststore) {
            	 Scalar.setValue("e(train_nobs)", trainmetric.getNobs());
            	 ncols = 0;            
            	 // Row 0 is nobs in rowNames; the following blocks write rows 1 to 7 in the same
            	 // order, so reordering the printed rows also requires reordering rowNames.
            	 rtable[0][ncols++] = trainmetric.getNobs();
            	 if (hasvalid) {
            		 Scalar.setValue("e(valid_nobs)", validmetric.getNobs());
                     rtable[0][ncols++] = validmetric.getNobs();
            	 }
            	 if (hascv) {
            		 Scalar.setValue("e(cv_nobs)", cvmetric.getNobs());
                     rtable[0][ncols++] = cvmetric.getNobs();
            	 }
            	 if (hastest) {
            		 Scalar.setValue("e(test_nobs)", testmetric.getNobs());
                     rtable[0][ncols++] = testmetric.getNobs();
            	 }
             }            
             
             StH2OUtil.text("MSE", firstcolwidth - 1);
             StH2OUtil.vbar();
             StH2OUtil.text(SFIToolkit.formatValue(trainmetric.getMse(), "%8.0g"), colwidth, true);
             if (hasvalid) {
                 StH2OUtil.text(SFIToolkit.formatValue(validmetric.getMse(), "%8.0g"), colwidth, true);
             }
             if (hascv) {
                 StH2OUtil.text(SFIToolkit.formatValue(cvmetric.getMse(), "%8.0g"), colwidth, true);
             }
             if (hastest) {
                 StH2OUtil.text(SFIToolkit.formatValue(testmetric.getMse(), "%8.0g"), colwidth, true);
             }           
             StH2OUtil.newline();  
             
             if (eststore) {
            	 Scalar.setValue("e(train_mse)", trainmetric.getMse());
            	 ncols = 0;            
            	 rtable[1][ncols++] = trainmetric.getMse();
            	 if (hasvalid) {
            		 Scalar.setValue("e(valid_mse)", validmetric.getMse());
                     rtable[1][ncols++] = validmetric.getMse();
            	 }
            	 if (hascv) {
            		 Scalar.setValue("e(cv_mse)", cvmetric.getMse());
                     rtable[1][ncols++] = cvmetric.getMse();
            	 }
            	 if (hastest) {
            		 Scalar.setValue("e(test_mse)", testmetric.getMse());
                     rtable[1][ncols++] = testmetric.getMse();
            	 }
             }              
             
             StH2OUtil.text("RMSE", firstcolwidth - 1);
             StH2OUtil.vbar();
             StH2OUtil.text(SFIToolkit.formatValue(trainmetric.getRmse(), "%8.0g"), colwidth, true);
             if (hasvalid) {
                 StH2OUtil.text(SFIToolkit.formatValue(validmetric.getRmse(), "%8.0g"), colwidth, true);
             }
             if (hascv) {
                 StH2OUtil.text(SFIToolkit.formatValue(cvmetric.getRmse(), "%8.0g"), colwidth, true);
             }
             if (hastest) {
                 StH2OUtil.text(SFIToolkit.formatValue(testmetric.getRmse(), "%8.0g"), colwidth, true);
             }           
             StH2OUtil.newline();  
             
             if (eststore) {
            	 Scalar.setValue("e(train_rmse)", trainmetric.getRmse());
            	 ncols = 0;            
            	 rtable[2][ncols++] = trainmetric.getRmse();
            	 if (hasvalid) {
            		 Scalar.setValue("e(valid_rmse)", validmetric.getRmse());
                     rtable[2][ncols++] = validmetric.getRmse();
            	 }
            	 if (hascv) {
            		 Scalar.setValue("e(cv_rmse)", cvmetric.getRmse());
                     rtable[2][ncols++] = cvmetric.getRmse();
            	 }
            	 if (hastest) {
            		 Scalar.setValue("e(test_rmse)", testmetric.getRmse());
                     rtable[2][ncols++] = testmetric.getRmse();
            	 }
             }              
             
             StH2OUtil.text("Logloss", firstcolwidth - 1);
             StH2OUtil.vbar();
             StH2OUtil.text(SFIToolkit.formatValue(trainmetric.getLogloss(), "%8.0g"), colwidth, true);
             if (hasvalid) {
                 StH2OUtil.text(SFIToolkit.formatValue(validmetric.getLogloss(), "%8.0g"), colwidth, true);
             }
             if (hascv) {
                 StH2OUtil.text(SFIToolkit.formatValue(cvmetric.getLogloss(), "%8.0g"), colwidth, true);
             }
             if (hastest) {
                 StH2OUtil.text(SFIToolkit.formatValue(testmetric.getLogloss(), "%8.0g"), colwidth, true);
             }           
             StH2OUtil.newline();  
             
             if (eststore) {
            	 Scalar.setValue("e(train_logloss)", trainmetric.getLogloss());
            	 ncols = 0;            
            	 rtable[3][ncols++] = trainmetric.getLogloss();
            	 if (hasvalid) {
            		 Scalar.setValue("e(valid_logloss)", validmetric.getLogloss());
                     rtable[3][ncols++] = validmetric.getLogloss();
            	 }
            	 if (hascv) {
            		 Scalar.setValue("e(cv_logloss)", cvmetric.getLogloss());
                     rtable[3][ncols++] = cvmetric.getLogloss();
            	 }
            	 if (hastest) {
            		 Scalar.setValue("e(test_logloss)", testmetric.getLogloss());
                     rtable[3][ncols++] = testmetric.getLogloss();
            	 }
             }              
             
             StH2OUtil.text("Mean per class error", firstcolwidth - 1);
             StH2OUtil.vbar();
             // The mean-per-class-error row is stored under the short names mpce in both the
             // scalars and rtable.
             StH2OUtil.text(SFIToolkit.formatValue(trainmetric.getMean_per_class_error(), "%8.0g"), colwidth, true);
             if (hasvalid) {
                 StH2OUtil.text(SFIToolkit.formatValue(validmetric.getMean_per_class_error(), "%8.0g"), colwidth, true);
             }
             if (hascv) {
                 StH2OUtil.text(SFIToolkit.formatValue(cvmetric.getMean_per_class_error(), "%8.0g"), colwidth, true);
             }
             if (hastest) {
                 StH2OUtil.text(SFIToolkit.formatValue(testmetric.getMean_per_class_error(), "%8.0g"), colwidth, true);
             }           
             StH2OUtil.newline();  
             
             if (eststore) {
            	 Scalar.setValue("e(train_mpce)", trainmetric.getMean_per_class_error());
            	 ncols = 0;            
            	 rtable[4][ncols++] = trainmetric.getMean_per_class_error();
            	 if (hasvalid) {
            		 Scalar.setValue("e(valid_mpce)", validmetric.getMean_per_class_error());
                     rtable[4][ncols++] = validmetric.getMean_per_class_error();
            	 }
            	 if (hascv) {
            		 Scalar.setValue("e(cv_mpce)", cvmetric.getMean_per_class_error());
                     rtable[4][ncols++] = cvmetric.getMean_per_class_error();
            	 }
            	 if (hastest) {
            		 Scalar.setValue("e(test_mpce)", testmetric.getMean_per_class_error());
                     rtable[4][ncols++] = testmetric.getMean_per_class_error();
            	 }
             }              
             
             StH2OUtil.text("AUC", firstcolwidth - 1);
             StH2OUtil.vbar();
             StH2OUtil.text(SFIToolkit.formatValue(trainmetric.getAuc(), "%8.0g"), colwidth, true);
             if (hasvalid) {
                 StH2OUtil.text(SFIToolkit.formatValue(validmetric.getAuc(), "%8.0g"), colwidth, true);
             }
             if (hascv) {
                 StH2OUtil.text(SFIToolkit.formatValue(cvmetric.getAuc(), "%8.0g"), colwidth, true);
             }
             if (hastest) {
                 StH2OUtil.text(SFIToolkit.formatValue(testmetric.getAuc(), "%8.0g"), colwidth, true);
             }           
             StH2OUtil.newline();  
             
             if (eststore) {
            	 Scalar.setValue("e(train_auc)", trainmetric.getAuc());
            	 ncols = 0;            
            	 rtable[5][ncols++] = trainmetric.getAuc();
            	 if (hasvalid) {
            		 Scalar.setValue("e(valid_auc)", validmetric.getAuc());
                     rtable[5][ncols++] = validmetric.getAuc();
            	 }
            	 if (hascv) {
            		 Scalar.setValue("e(cv_auc)", cvmetric.getAuc());
                     rtable[5][ncols++] = cvmetric.getAuc();
            	 }
            	 if (hastest) {
            		 Scalar.setValue("e(test_auc)", testmetric.getAuc());
                     rtable[5][ncols++] = testmetric.getAuc();
            	 }
             }              
             
             // Area under the precision-recall curve is stored as aucpr, in row 6.
             StH2OUtil.text("AUCPR", firstcolwidth - 1);
             StH2OUtil.vbar();
             StH2OUtil.text(SFIToolkit.formatValue(trainmetric.getAucpr(), "%8.0g"), colwidth, true);
             if (hasvalid) {
                 StH2OUtil.text(SFIToolkit.formatValue(validmetric.getAucpr(), "%8.0g"), colwidth, true);
             }
             if (hascv) {
                 StH2OUtil.text(SFIToolkit.formatValue(cvmetric.getAucpr(), "%8.0g"), colwidth, true);
             }
             if (hastest) {
                 StH2OUtil.text(SFIToolkit.formatValue(testmetric.getAucpr(), "%8.0g"), colwidth, true);
             }           
             StH2OUtil.newline();  
             
             if (eststore) {
            	 Scalar.setValue("e(train_aucpr)", trainmetric.getAucpr());
            	 ncols = 0;            
            	 rtable[6][ncols++] = trainmetric.getAucpr();
            	 if (hasvalid) {
            		 Scalar.setValue("e(valid_aucpr)", validmetric.getAucpr());
                     rtable[6][ncols++] = validmetric.getAucpr();
            	 }
            	 if (hascv) {
            		 Scalar.setValue("e(cv_aucpr)", cvmetric.getAucpr());
                     rtable[6][ncols++] = cvmetric.getAucpr();
            	 }
            	 if (hastest) {
            		 Scalar.setValue("e(test_aucpr)", testmetric.getAucpr());
                     rtable[6][ncols++] = testmetric.getAucpr();
            	 }
             }    
             
             StH2OUtil.text("Gini coefficient", firstcolwidth - 1);
             StH2OUtil.vbar();
             StH2OUtil.text(SFIToolkit.formatValue(trainmetric.getGini(), "%8.0g"), colwidth, true);
             if (hasvalid) {
                 StH2OUtil.text(SFIToolkit.formatValue(validmetric.getGini(), "%8.0g"), colwidth, true);
             }
             if (hascv) {
                 StH2OUtil.text(SFIToolkit.formatValue(cvmetric.getGini(), "%8.0g"), colwidth, true);
             }
             if (hastest) {
                 StH2OUtil.text(SFIToolkit.formatValue(testmetric.getGini(), "%8.0g"), colwidth, true);
             }           
             StH2OUtil.newline();              
       
             if (eststore) {
            	 Scalar.setValue("e(train_gini)", trainmetric.getGini());
            	 ncols = 0;            
            	 rtable[7][ncols++] = trainmetric.getGini();
            	 if (hasvalid) {
            		 Scalar.setValue("e(valid_gini)", validmetric.getGini());
                     rtable[7][ncols++] = validmetric.getGini();
            	 }
            	 if (hascv) {
            		 Scalar.setValue("e(cv_gini)", cvmetric.getGini());
                     rtable[7][ncols++] = cvmetric.getGini();
            	 }
            	 if (hastest) {
            		 Scalar.setValue("e(test_gini)", testmetric.getGini());
                     rtable[7][ncols++] = testmetric.getGini();
            	 }
             } 
             
             // The closing rule again adds one colwidth segment per optional column, so it spans
             // exactly the columns printed above it.
             StH2OUtil.divider(firstcolwidth - 1, colwidth, 3);
             if (hasvalid) {
            	 StH2OUtil.line(colwidth);
             }
             if (hascv) {
            	 StH2OUtil.line(colwidth);
             }
             if (hastest) {
            	 StH2OUtil.line(colwidth);
             }
             
             StH2OUtil.newline();             
        }
        else if (modCat.equals("Multinomial")) {
       	 // The Multinomial branch uses the same layout as Binomial but has only the first five
       	 // metrics, with no AUC, AUCPR or Gini rows.
       	 StH2OMultinomialMetric trainmetric = (StH2OMultinomialMetric)getTrainMetric();
       	 StH2OMultinomialMetric validmetric = null;
       	 StH2OMultinomialMetric cvmetric = null;
       	 StH2OMultinomialMetric testmetric = null;
       	 
         // header part
         StH2OUtil.divider(firstcolwidth - 1, colwidth, 1);
         if (hasvalid) {
        	 // The metric objects must be multinomial metrics for these casts to succeed.
        	 validmetric = (StH2OMultinomialMetric)getValidMetric();
             StH2OUtil.line(colwidth);
         }             
         if (hascv) {
        	 cvmetric = (StH2OMultinomialMetric)getCvMetric();
             StH2OUtil.line(colwidth);
         }           
         if (hastest) {
        	 testmetric = (StH2OMultinomialMetric)getTestMetric();
             StH2OUtil.line(colwidth);
         }
         
         StH2OUtil.newline(); 
         
         if (hascv) {
         	StH2OUtil.text(" ", firstcolwidth - 1);
         	StH2OUtil.vbar();            	
         	StH2OUtil.text(" ", colwidth);
         	if (hasvalid) {
         		StH2OUtil.text(" ", colwidth);
         	}
         	
         	StH2OUtil.text("Cross", colwidth);
         	StH2OUtil.newline(); 
         }
         
         StH2OUtil.text("Metric", firstcolwidth - 1);
         StH2OUtil.vbar();
         StH2OUtil.text("Training", colwidth);
         if (hasvalid) {
             StH2OUtil.text("Validation", colwidth);
         }
         if (hascv) {
             StH2OUtil.text("validation", colwidth);
         }
         if (hastest) {
             StH2OUtil.text("Test", colwidth);
         }
         StH2OUtil.newline();   

         StH2OUtil.divider(firstcolwidth - 1, colwidth, 2);
         if (hasvalid) {
             StH2OUtil.line(colwidth);
         }
         if (hascv) {
             StH2OUtil.line(colwidth);
         }
         if (hastest) {
             StH2OUtil.line(colwidth);
         }      
         StH2OUtil.newline();   
         
         if (eststore) {
        	 ncols = 1;
        	 // The rtable has five rows here, so row indexes 0 to 4 have the same meaning as in
        	 // the Binomial table.
        	 rowNames = "nobs mse rmse logloss mpce";
        	 colNames = "train";
        	 if (hasvalid) {
        		 ncols++;
        		 colNames += " valid";
        	 }
        	 if (hascv) {
        		 ncols++;
        		 colNames += " cv";
        	 }
        	 if (hastest) {
        		 ncols++;
        		 colNames += " test";
        	 }           	 
        	 
        	 initializeRtable(rowNames.split(" "),colNames.split(" "));
         }	        
         
         StH2OUtil.text("No. of observations", firstcolwidth - 1);
         StH2OUtil.vbar();
         StH2OUtil.text(SFIToolkit.formatValue(trainmetric.getNobs(), "%8.0g"), colwidth, true);
         if (hasvalid) {
             StH2OUtil.text(SFIToolkit.formatValue(validmetric.getNobs(), "%8.0g"), colwidth, true);
         }
         if (hascv) {
             StH2OUtil.text(SFIToolkit.formatValue(cvmetric.getNobs(), "%8.0g"), colwidth, true);
         }
         if (hastest) {
             StH2OUtil.text(SFIToolkit.formatValue(testmetric.getNobs(), "%8.0g"), colwidth, true);
         }           
         StH2OUtil.newline();           
         
         // As in the Binomial branch, ncols runs from 0 over the present samples so that each
         // value lands under its column name.
         if (eststore) {
        	 Scalar.setValue("e(train_nobs)", trainmetric.getNobs());
        	 ncols = 0;       
        	 rtable[0][ncols++] = trainmetric.getNobs();
        	 if (hasvalid) {
        		 Scalar.setValue("e(valid_nobs)", validmetric.getNobs());
                 rtable[0][ncols++] = validmetric.getNobs();
        	 }
        	 if (hascv) {
        		 Scalar.setValue("e(cv_nobs)", cvmetric.getNobs());
                 rtable[0][ncols++] = cvmetric.getNobs();
        	 }
        	 if (hastest) {
        		 Scalar.setValue("e(test_nobs)", testmetric.getNobs());
                 rtable[0][ncols++] = testmetric.getNobs();
        	 }
         }         
         
         StH2OUtil.text("MSE", firstcolwidth - 1);
         StH2OUtil.vbar();
         StH2OUtil.text(SFIToolkit.formatValue(trainmetric.getMse(), "%8.0g"), colwidth, true);
         if (hasvalid) {
             StH2OUtil.text(SFIToolkit.formatValue(validmetric.getMse(), "%8.0g"), colwidth, true);
         }
         if (hascv) {
             StH2OUtil.text(SFIToolkit.formatValue(cvmetric.getMse(), "%8.0g"), colwidth, true);
         }
         if (hastest) {
             StH2OUtil.text(SFIToolkit.formatValue(testmetric.getMse(), "%8.0g"), colwidth, true);
         }           
         StH2OUtil.newline();    
         
         if (eststore) {
        	 Scalar.setValue("e(train_mse)", trainmetric.getMse());
        	 ncols = 0;          
        	 rtable[1][ncols++] = trainmetric.getMse();
        	 if (hasvalid) {
        		 Scalar.setValue("e(valid_mse)", validmetric.getMse());
                 rtable[1][ncols++] = validmetric.getMse();
        	 }
        	 if (hascv) {
        		 Scalar.setValue("e(cv_mse)", cvmetric.getMse());
                 rtable[1][ncols++] = cvmetric.getMse();
        	 }
        	 if (hastest) {
        		 Scalar.setValue("e(test_mse)", testmetric.getMse());
                 rtable[1][ncols++] = testmetric.getMse();
        	 }
         }         
         
         StH2OUtil.text("RMSE", firstcolwidth - 1);
         StH2OUtil.vbar();
         StH2OUtil.text(SFIToolkit.formatValue(trainmetric.getRmse(), "%8.0g"), colwidth, true);
         if (hasvalid) {
             StH2OUtil.text(SFIToolkit.formatValue(validmetric.getRmse(), "%8.0g"), colwidth, true);
         }
         if (hascv) {
             StH2OUtil.text(SFIToolkit.formatValue(cvmetric.getRmse(), "%8.0g"), colwidth, true);
         }
         if (hastest) {
             StH2OUtil.text(SFIToolkit.formatValue(testmetric.getRmse(), "%8.0g"), colwidth, true);
         }           
         StH2OUtil.newline(); 
         
         if (eststore) {
        	 Scalar.setValue("e(train_rmse)", trainmetric.getRmse());
        	 ncols = 0;          
        	 rtable[2][ncols++] = trainmetric.getRmse();
        	 if (hasvalid) {
        		 Scalar.setValue("e(valid_rmse)", validmetric.getRmse());
                 rtable[2][ncols++] = validmetric.getRmse();
        	 }
        	 if (hascv) {
        		 Scalar.setValue("e(cv_rmse)", cvmetric.getRmse());
                 rtable[2][ncols++] = cvmetric.getRmse();
        	 }
        	 if (hastest) {
        		 Scalar.setValue("e(test_rmse)", testmetric.getRmse());
                 rtable[2][ncols++] = testmetric.getRmse();
        	 }
         }         
         
         StH2OUtil.text("Logloss", firstcolwidth - 1);
         StH2OUtil.vbar();
         StH2OUtil.text(SFIToolkit.formatValue(trainmetric.getLogloss(), "%8.0g"), colwidth, true);
         if (hasvalid) {
             StH2OUtil.text(SFIToolkit.formatValue(validmetric.getLogloss(), "%8.0g"), colwidth, true);
         }
         if (hascv) {
             StH2OUtil.text(SFIToolkit.formatValue(cvmetric.getLogloss(), "%8.0g"), colwidth, true);
         }
         if (hastest) {
             StH2OUtil.text(SFIToolkit.formatValue(testmetric.getLogloss(), "%8.0g"), colwidth, true);
         }           
         StH2OUtil.newline();    
         
         if (eststore) {
        	 Scalar.setValue("e(train_logloss)", trainmetric.getLogloss());
        	 ncols = 0;          
        	 rtable[3][ncols++] = trainmetric.getLogloss();
        	 if (hasvalid) {
        		 Scalar.setValue("e(valid_logloss)", validmetric.getLogloss());
                 rtable[3][ncols++] = validmetric.getLogloss();
        	 }
        	 if (hascv) {
        		 Scalar.setValue("e(cv_logloss)", cvmetric.getLogloss());
                 rtable[3][ncols++] = cvmetric.getLogloss();
        	 }
        	 if (hastest) {
        		 Scalar.setValue("e(test_logloss)", testmetric.getLogloss());
                 rtable[3][ncols++] = testmetric.getLogloss();
        	 }
         }         
         
         StH2OUtil.text("Mean per class error", firstcolwidth - 1);
         StH2OUtil.vbar();
         StH2OUtil.text(SFIToolkit.formatValue(trainmetric.getMean_per_class_error(), "%8.0g"), colwidth, true);
         if (hasvalid) {
             StH2OUtil.text(SFIToolkit.formatValue(validmetric.getMean_per_class_error(), "%8.0g"), colwidth, true);
         }
         if (hascv) {
             StH2OUtil.text(SFIToolkit.formatValue(cvmetric.getMean_per_class_error(), "%8.0g"), colwidth, true);
         }
         if (hastest) {
             StH2OUtil.text(SFIToolkit.formatValue(testmetric.getMean_per_class_error(), "%8.0g"), colwidth, true);
         }           
         StH2OUtil.newline();   
         
         if (eststore) {
        	 Scalar.setValue("e(train_mpce)", trainmetric.getMean_per_class_error());
        	 ncols = 0;          
        	 rtable[4][ncols++] = trainmetric.getMean_per_class_error();
        	 if (hasvalid) {
        		 Scalar.setValue("e(valid_mpce)", validmetric.getMean_per_class_error());
                 rtable[4][ncols++] = validmetric.getMean_per_class_error();
        	 }
        	 if (hascv) {
        		 Scalar.setValue("e(cv_mpce)", cvmetric.getMean_per_class_error());
                 rtable[4][ncols++] = cvmetric.getMean_per_class_error();
        	 }
        	 if (hastest) {
        		 Scalar.setValue("e(test_mpce)", testmetric.getMean_per_class_error());
                 rtable[4][ncols++] = testmetric.getMean_per_class_error();
        	 }
         }         
         
         // The Multinomial table ends after the mean-per-class-error row.
         StH2OUtil.divider(firstcolwidth - 1, colwidth, 3);
         
         if (hasvalid) {
        	 StH2OUtil.line(colwidth);
         }
         if (hascv) {
        	 StH2OUtil.line(colwidth);
         }
         if (hastest) {
        	 StH2OUtil.line(colwidth);
         }
         
         StH2OUtil.newline();         
       }
       else if (modCat.equals("Regression")) {
    	      	 
       	 // Regression metrics come from StH2ORegressionMetric objects; a category/metric mismatch
       	 // throws at these casts.
       	 StH2ORegressionMetric trainmetric = (StH2ORegressionMetric)getTrainMetric();
       	 StH2ORegressionMetric validmetric = null;
       	 StH2ORegressionMetric cvmetric = null;
       	 StH2ORegressionMetric testmetric = null;
       	 
         // header part
         StH2OUtil.divider(firstcolwidth - 1, colwidth, 1);
         if (hasvalid) {
        	 validmetric = (StH2ORegressionMetric)getValidMetric();
             StH2OUtil.line(colwidth);
         }             
         if (hascv) {
        	 cvmetric = (StH2ORegressionMetric)getCvMetric();
             StH2OUtil.line(colwidth);
         }           
         if (hastest) {
        	 testmetric = (StH2ORegressionMetric)getTestMetric();
             StH2OUtil.line(colwidth);
         }
         
         StH2OUtil.newline(); 
         
         if (hascv) {
         	StH2OUtil.text(" ", firstcolwidth - 1);
         	StH2OUtil.vbar();            	
         	StH2OUtil.text(" ", colwidth);
         	if (hasvalid) {
         		StH2OUtil.text(" ", colwidth);
         	}
         	
         	StH2OUtil.text("Cross", colwidth);
         	StH2OUtil.newline(); 
         }
         
         StH2OUtil.text("Metric", firstcolwidth - 1);
         StH2OUtil.vbar();
         StH2OUtil.text("Training", colwidth);
         if (hasvalid) {
             StH2OUtil.text("Validation", colwidth);
         }
         if (hascv) {
             StH2OUtil.text("validation", colwidth);
         }
         if (hastest) {
             StH2OUtil.text("Test", colwidth);
         }
         StH2OUtil.newline();   

         StH2OUtil.divider(firstcolwidth - 1, colwidth, 2);
         if (hasvalid) {
             StH2OUtil.line(colwidth);
         }
         if (hascv) {
             StH2OUtil.line(colwidth);
         }
         if (hastest) {
             StH2OUtil.line(colwidth);
         }      
         StH2OUtil.newline();   
         
         if (eststore) {
        	 ncols = 1;
        	 // The Regression table has seven rows: nobs, mse, rmse, r2, mrd, mae, rmsle. Row 3
        	 // therefore holds R-squared here but logloss in the classification tables, so rtable
        	 // rows must be read by their names.
        	 rowNames = "nobs mse rmse r2 mrd mae rmsle";
        	 colNames = "train";
        	 if (hasvalid) {
        		 ncols++;
        		 colNames += " valid";
        	 }
        	 if (hascv) {
        		 ncols++;
        		 colNames += " cv";
        	 }
        	 if (hastest) {
        		 ncols++;
        		 colNames += " test";
        	 }           	 
        	 
        	 initializeRtable(rowNames.split(" "),colNames.split(" "));
         }         
         
         StH2OUtil.text("No. of observations", firstcolwidth - 1);
         StH2OUtil.vbar();
         StH2OUtil.text(SFIToolkit.formatValue(trainmetric.getNobs(), "%8.0g"), colwidth, true);
         if (hasvalid) {
             StH2OUtil.text(SFIToolkit.formatValue(validmetric.getNobs(), "%8.0g"), colwidth, true);
         }
         if (hascv) {
             StH2OUtil.text(SFIToolkit.formatValue(cvmetric.getNobs(), "%8.0g"), colwidth, true);
         }
         if (hastest) {
             StH2OUtil.text(SFIToolkit.formatValue(testmetric.getNobs(), "%8.0g"), colwidth, true);
         }           
         StH2OUtil.newline();    
         
         if (eststore) {
        	 Scalar.setValue("e(train_nobs)", trainmetric.getNobs());
        	 ncols = 0;          
        	 rtable[0][ncols++] = trainmetric.getNobs();
        	 if (hasvalid) {
        		 Scalar.setValue("e(valid_nobs)", validmetric.getNobs());
                 rtable[0][ncols++] = validmetric.getNobs();
        	 }
        	 if (hascv) {
        		 Scalar.setValue("e(cv_nobs)", cvmetric.getNobs());
                 rtable[0][ncols++] = cvmetric.getNobs();
        	 }
        	 if (hastest) {
        		 Scalar.setValue("e(test_nobs)", testmetric.getNobs());
                 rtable[0][ncols++] = testmetric.getNobs();
        	 }
         }           
         
         StH2OUtil.text("MSE", firstcolwidth - 1);
         StH2OUtil.vbar();
         StH2OUtil.text(SFIToolkit.formatValue(trainmetric.getMse(), "%8.0g"), colwidth, true);
         if (hasvalid) {
             StH2OUtil.text(SFIToolkit.formatValue(validmetric.getMse(), "%8.0g"), colwidth, true);
         }
         if (hascv) {
             StH2OUtil.text(SFIToolkit.formatValue(cvmetric.getMse(), "%8.0g"), colwidth, true);
         }
         if (hastest) {
             StH2OUtil.text(SFIToolkit.formatValue(testmetric.getMse(), "%8.0g"), colwidth, true);
         }           
         StH2OUtil.newline();    
         
         if (eststore) {
        	 Scalar.setValue("e(train_mse)", trainmetric.getMse());
        	 ncols = 0;          
        	 rtable[1][ncols++] = trainmetric.getMse();
        	 if (hasvalid) {
        		 Scalar.setValue("e(valid_mse)", validmetric.getMse());
                 rtable[1][ncols++] = validmetric.getMse();
        	 }
        	 if (hascv) {
        		 Scalar.setValue("e(cv_mse)", cvmetric.getMse());
                 rtable[1][ncols++] = cvmetric.getMse();
        	 }
        	 if (hastest) {
        		 Scalar.setValue("e(test_mse)", testmetric.getMse());
                 rtable[1][ncols++] = testmetric.getMse();
        	 }
         }           
         
         StH2OUtil.text("RMSE", firstcolwidth - 1);
         StH2OUtil.vbar();
         StH2OUtil.text(SFIToolkit.formatValue(trainmetric.getRmse(), "%8.0g"), colwidth, true);
         if (hasvalid) {
             StH2OUtil.text(SFIToolkit.formatValue(validmetric.getRmse(), "%8.0g"), colwidth, true);
         }
         if (hascv) {
             StH2OUtil.text(SFIToolkit.formatValue(cvmetric.getRmse(), "%8.0g"), colwidth, true);
         }
         if (hastest) {
             StH2OUtil.text(SFIToolkit.formatValue(testmetric.getRmse(), "%8.0g"), colwidth, true);
         }           
         StH2OUtil.newline();
         
         if (eststore) {
        	 Scalar.setValue("e(train_rmse)", trainmetric.getRmse());
        	 ncols = 0;          
        	 rtable[2][ncols++] = trainmetric.getRmse();
        	 if (hasvalid) {
        		 Scalar.setValue("e(valid_rmse)", validmetric.getRmse());
                 rtable[2][ncols++] = validmetric.getRmse();
        	 }
        	 if (hascv) {
        		 Scalar.setValue("e(cv_rmse)", cvmetric.getRmse());
                 rtable[2][ncols++] = cvmetric.getRmse();
        	 }
        	 if (hastest) {
        		 Scalar.setValue("e(test_rmse)", testmetric.getRmse());
                 rtable[2][ncols++] = testmetric.getRmse();
        	 }
         }           
         
         StH2OUtil.text("R-squared", firstcolwidth - 1);
         StH2OUtil.vbar();
         StH2OUtil.text(SFIToolkit.formatValue(trainmetric.getR2(), "%8.0g"), colwidth, true);
         if (hasvalid) {
             StH2OUtil.text(SFIToolkit.formatValue(validmetric.getR2(), "%8.0g"), colwidth, true);
         }
         if (hascv) {
             StH2OUtil.text(SFIToolkit.formatValue(cvmetric.getR2(), "%8.0g"), colwidth, true);
         }
         if (hastest) {
             StH2OUtil.text(SFIToolkit.formatValue(testmetric.getR2(), "%8.0g"), colwidth, true);
         }           
         StH2OUtil.newline();
         
         if (eststore) {
        	 Scalar.setValue("e(train_r2)", trainmetric.getR2());
        	 ncols = 0;          
        	 // R-squared takes row 3 of this table, matching "r2" in rowNames.
        	 rtable[3][ncols++] = trainmetric.getR2();
        	 if (hasvalid) {
        		 Scalar.setValue("e(valid_r2)", validmetric.getR2());
                 rtable[3][ncols++] = validmetric.getR2();
        	 }
        	 if (hascv) {
        		 Scalar.setValue("e(cv_r2)", cvmetric.getR2());
                 rtable[3][ncols++] = cvmetric.getR2();
        	 }
        	 if (hastest) {
        		 Scalar.setValue("e(test_r2)", testmetric.getR2());
                 rtable[3][ncols++] = testmetric.getR2();
        	 }
         }           
         
         StH2OUtil.text("Mean residual deviance", firstcolwidth - 1);
         StH2OUtil.vbar();
         StH2OUtil.text(SFIToolkit.formatValue(trainmetric.getMean_residual_deviance(), "%8.0g"), colwidth, true);
         if (hasvalid) {
             StH2OUtil.text(SFIToolkit.formatValue(validmetric.getMean_residual_deviance(), "%8.0g"), colwidth, true);
         }
         if (hascv) {
             StH2OUtil.text(SFIToolkit.formatValue(cvmetric.getMean_residual_deviance(), "%8.0g"), colwidth, true);
         }
         if (hastest) {
             StH2OUtil.text(SFIToolkit.formatValue(testmetric.getMean_residual_deviance(), "%8.0g"), colwidth, true);
         }           
         StH2OUtil.newline();     
         
         if (eststore) {
        	 // Mean residual deviance is stored under the short name mrd, in row 4.
        	 Scalar.setValue("e(train_mrd)", trainmetric.getMean_residual_deviance());
        	 ncols = 0;          
        	 rtable[4][ncols++] = trainmetric.getMean_residual_deviance();
        	 if (hasvalid) {
        		 Scalar.setValue("e(valid_mrd)", validmetric.getMean_residual_deviance());
                 rtable[4][ncols++] = validmetric.getMean_residual_deviance();
        	 }
        	 if (hascv) {
        		 Scalar.setValue("e(cv_mrd)", cvmetric.getMean_residual_deviance());
                 rtable[4][ncols++] = cvmetric.getMean_residual_deviance();
        	 }
        	 if (hastest) {
        		 Scalar.setValue("e(test_mrd)", testmetric.getMean_residual_deviance());
                 rtable[4][ncols++] = testmetric.getMean_residual_deviance();
        	 }
         }         
         
         StH2OUtil.text("MAE", firstcolwidth - 1);
         StH2OUtil.vbar();
         StH2OUtil.text(SFIToolkit.formatValue(trainmetric.getMae(), "%8.0g"), colwidth, true);
         if (hasvalid) {
             StH2OUtil.text(SFIToolkit.formatValue(validmetric.getMae(), "%8.0g"), colwidth, true);
         }
         if (hascv) {
             StH2OUtil.text(SFIToolkit.formatValue(cvmetric.getMae(), "%8.0g"), colwidth, true);
         }
         if (hastest) {
             StH2OUtil.text(SFIToolkit.formatValue(testmetric.getMae(), "%8.0g"), colwidth, true);
         }           
         StH2OUtil.newline();             
  
         if (eststore) {
        	 Scalar.setValue("e(train_mae)", trainmetric.getMae());
        	 ncols = 0;          
        	 rtable[5][ncols++] = trainmetric.getMae();
        	 if (hasvalid) {
        		 Scalar.setValue("e(valid_mae)", validmetric.getMae());
                 rtable[5][ncols++] = validmetric.getMae();
        	 }
        	 if (hascv) {
        		 Scalar.setValue("e(cv_mae)", cvmetric.getMae());
                 rtable[5][ncols++] = cvmetric.getMae();
        	 }
        	 if (hastest) {
        		 Scalar.setValue("e(test_mae)", testmetric.getMae());
                 rtable[5][ncols++] = testmetric.getMae();
        	 }
         }          
         
         StH2OUtil.text("RMSLE", firstcolwidth - 1);
         StH2OUtil.vbar();
         StH2OUtil.text(SFIToolkit.formatValue(trainmetric.getRmsle(), "%8.0g"), colwidth, true);
         if (hasvalid) {
             StH2OUtil.text(SFIToolkit.formatValue(validmetric.getRmsle(), "%8.0g"), colwidth, true);
         }
         if (hascv) {
             StH2OUtil.text(SFIToolkit.formatValue(cvmetric.getRmsle(), "%8.0g"), colwidth, true);
         }
         if (hastest) {
             StH2OUtil.text(SFIToolkit.formatValue(testmetric.getRmsle(), "%8.0g"), colwidth, true);
         }           
         StH2OUtil.newline();          
  
         if (eststore) {
        	 Scalar.setValue("e(train_rmsle)", trainmetric.getRmsle());
        	 ncols = 0;          
        	 // RMSLE is the last row, index 6, matching the seventh name in rowNames.
        	 rtable[6][ncols++] = trainmetric.getRmsle();
        	 if (hasvalid) {
        		 Scalar.setValue("e(valid_rmsle)", validmetric.getRmsle());
                 rtable[6][ncols++] = validmetric.getRmsle();
        	 }
        	 if (hascv) {
        		 Scalar.setValue("e(cv_rmsle)", cvmetric.getRmsle());
                 rtable[6][ncols++] = cvmetric.getRmsle();
        	 }
        	 if (hastest) {
        		 Scalar.setValue("e(test_rmsle)", testmetric.getRmsle());
                 rtable[6][ncols++] = testmetric.getRmsle();
        	 }
         }          

        
         // The regression table closes with the same full-width rule as the classification tables.
         StH2OUtil.divider(firstcolwidth - 1, colwidth, 3);
         if (hasvalid) {
        	 StH2OUtil.line(colwidth);
         }
         if (hascv) {
        	 StH2OUtil.line(colwidth);
         }
         if (hastest) {
        	 StH2OUtil.line(colwidth);
         }
         
         StH2OUtil.newline();          

         
       }
    }

    /**
     * The description is printed first, followed by a blank line and then the metric table. With
     * eststore, both calls store their e() results, so e(depcol) is available to a later predict
     * call.
     */
    public void  showOutput(boolean eststore) {
    	showDescription(eststore);
    	StH2OUtil.newline();
    	showSummary(eststore);
    }
    
    /**
     * Scores the current frame with the model held in the local DKV store and appends the
     * prediction columns to that frame in place. Option checks come first, and each failure prints
     * a message and returns a nonzero code before any scoring happens. Success returns 0.
     */
    private int  predict_local(StH2OCluster stcluster, String preds, boolean bmu, boolean bpr,boolean bpclass) {
    	// Read only for the error messages below. This value exists once showOutput has run with
    	// eststore set.
    	String depcol = Macro.getGlobal("e(depcol)");
    	
    	String modCat = getModelCategory();
    	
    	// The current frame's name serves both as the key into the driver's frame map and as the
    	// DKV key of the H2O Frame that gets scored and extended.
    	String curframe = StH2OFrameDriver.curframe;
    	StH2OFrame stcurfr = StH2OFrameDriver.h2oframes.get(curframe);
    	
    	String colNames[] = stcurfr.getColNames();
    	Frame curfr = (Frame)DKV.getGet(Key.make(curframe));
    	Model model = null;
    	
    	// model
    	String algo = getAlgoName();
    	// The model is loaded by its id and cast to the class for its algorithm. Any algorithm
    	// other than drf or gbm stops here with 198.
    	if (algo.equals("drf")) {
    		model = ((DRFModel)DKV.get(Key.make(getModelId())).get());
    	}
    	else if (algo.equals("gbm")) {
    		model = ((GBMModel)DKV.get(Key.make(getModelId())).get());
    	}
    	else {
    		SFIToolkit.errorln("model not supported");
    		return 198;
    	}
    	
    	int nclass = 0;
    	String newNames[] = null;
    	String predname = null;
    	String prednamej = null;
    	String prednames[] = null;
    	
    	
    	// After trimming, names are split on single spaces. For example, "p1 p2 p3" gives three
    	// names and "p*" gives one stub.
    	if (preds != null) {
    		preds = preds.trim(); 
    		prednames = preds.split(" ");
    	}
    	
    	// check options
    	if (modCat.equals("Regression")) {
    		// Regression produces one predicted value, so pr and class are rejected and mu is
    		// switched on regardless of what was passed.
    		if (bpr || bpclass) {
    			SFIToolkit.errorln("option {bf:pr} or {bf:class} is only available for classification model");
    			return 198;
    		}
    		bmu = true;
    	    
    		// check new column names
    		if (preds != null) {
    			// Regression accepts exactly one new name, which may not be a stub ending in "*",
    			// must be a valid variable name, and must not match an existing column.
    			if (prednames.length >= 2) {
    				SFIToolkit.errorln("too many variables specified");
    				return 103;
    			}
    			
    			if (prednames[0].charAt(prednames[0].length() - 1) == '*') {
    				SFIToolkit.errorln("too many variables specified");
    				return 103;
    			}
    			
    			if (!SFIToolkit.isValidVariableName(preds)) {
    				SFIToolkit.errorln(preds + " invalid name");
    				return 198;
    			}
    			
				if (StH2OFrameUtil.getColumnIndex(colNames, preds) >= 0) {
					return StH2OUtil.alreadyExist("column",preds);
				}
    			
    			newNames = new String[1];
    			newNames[0] = preds;
    		}
    	}
    	else {
    		// mu applies only to regression. For classifiers with neither pr nor class requested,
    		// class becomes the default, so the predicted label is what gets added.
    		if (bmu) {
    			return StH2OUtil.optionOnlyAvailable("mu", "regression");
    		}
    		if (!bpr && !bpclass) {
    			bpclass = true;
    		}
    	
    		// check new column names
    		if (preds != null) {
    			// With class, exactly one new name is needed for the single predicted-label
    			// column.
    			if (bpclass) {
    				if (prednames.length >= 2) {
    					SFIToolkit.errorln("too many variables specified");
    					return 103;
    				}
 
    				if (preds.charAt(preds.length() - 1) == '*') {
    					SFIToolkit.errorln("too many variables specified");
    					return 103;
    				}
    				
    				if (!SFIToolkit.isValidVariableName(preds)) {
    					SFIToolkit.errorln(preds + " invalid name");
    					return 198;
    				}
    				
    				newNames = new String[1];
    				newNames[0] = preds;    				
    			}
    			else {
    				// The class count comes from the training metric's domain; for example, a
    				// response with outcomes a, b and c gives nclass 3.
    				nclass = getTrainMetric().domain.length;
    			    				
    				// An explicit list must name exactly one column per class: with nclass 3, two
    				// names return 102 and four return 103. Each name is then checked for a
    				// trailing "*" and for validity.
    				if (prednames.length >= 2) {
    					if (prednames.length < nclass) {
    						SFIToolkit.errorln("too few variables specified");
    						SFIToolkit.errorln(depcol + " has " + nclass + " outcomes " + "and so you must specify " + nclass + " new column names");
    						return 102;
    					}
    					else if (prednames.length > nclass) { 
    						SFIToolkit.errorln("too many variables specified");
    						return 103;
    					}
    					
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
    						
    						newNames[i] = prednames[i];
    					}
    				}
    				else {
						// A single name ending in "*" is a stub. With nclass 3, "p*" expands to
						// p1, p2, p3, and each generated name must not already be a column. The
						// invalid-name message reports the first generated name, stub plus "1".
						if (preds.charAt(preds.length() - 1) == '*') {
							predname = preds.substring(0, preds.length() - 1);
							if (!SFIToolkit.isValidVariableName(predname)) {
								SFIToolkit.errorln(predname + "1 invalid name");
								return 198;
							}
							
							newNames = new String[nclass];
							for (int j = 1; j <= nclass; j++) {
								prednamej = predname + j;
								if (StH2OFrameUtil.getColumnIndex(colNames, prednamej) >= 0) {
									return StH2OUtil.alreadyExist("column",prednamej);
								}
								newNames[j-1] = prednamej;
							}
						}
						else {
	    					// A single plain name cannot cover several probability columns, so
	    					// after the validity check this path always returns 102, suggesting
	    					// the stub form.
	    					if (!SFIToolkit.isValidVariableName(preds)) {
	    						SFIToolkit.errorln(preds + " invalid name");
	    						return 198;
	    					}
	    					
    						SFIToolkit.errorln("too few variables specified");
    						SFIToolkit.errorln(depcol + " has " + nclass + " outcomes " + "and so you must specify " + nclass + " new column names, " + "or you can use stub " + preds + "*");
    						return 102; 						
						}
    				}
    			}
    		}
    	}

    	// make predictions
    	Frame pred = model.score(curfr);
    	// The code takes column 0 of the scored frame as the predicted value or label, and columns
    	// 1 to nclass as per-class probabilities in domain order.
    	Vec predvecs[] = pred.vecs();

    	// add predictions to the current frame
		if (bpclass || bmu) {
			// When class or mu is set, only column 0 is added. Class is checked first, so if both
			// class and pr are given only the label is added. Without user names, the scored
			// frame's own column names are used.
			if (preds != null) {
				curfr.add(newNames[0],predvecs[0]);
    		}
    		else {
    			curfr.add(pred.name(0),predvecs[0]);
    		}
		}
		else {
			// For pr, the probability columns are offset by one: for example, with nclass 3,
			// predvecs[1..3] are added under newNames[0..2].
			nclass = getTrainMetric().domain.length;
			for (int j = 0; j < nclass; j++) {
				if (preds != null) {
					curfr.add(newNames[j],predvecs[j+1]);
				}
				else {
					curfr.add(pred.name(j+1),predvecs[j+1]);
				}
			}
		}
			    	
    	// The frame now has more columns, so the cached count is set to the new total and the
    	// cached names, types and data are cleared.
    	stcurfr.setNcols(curfr.numCols());
    	stcurfr.setColNames(null);
    	stcurfr.setColTypes(null);
    	stcurfr.setData(null);

    	StH2OFrameDriver.h2oframes.replace(curframe, stcurfr);
    	return(0);
    }

    /**
     * Does the same checks as predict_local, but scores through the cluster's REST interface. It
     * then copies the needed prediction columns into a temporary frame with Rapids, column-binds
     * that frame onto the current one, and renames the appended columns if names were given.
     * Temporary and prediction frames are removed along the way. Any step returning a positive
     * code ends the method with that code.
     */
    private int  predict_remote(StH2OCluster stcluster, String preds, boolean bmu, boolean bpr,boolean bpclass) {
       	int rc;
    	String depcol = Macro.getGlobal("e(depcol)");
    	
    	String modCat = getModelCategory();
    	
    	String curframe = StH2OFrameDriver.curframe;
    	StH2OFrame stcurfr = StH2OFrameDriver.h2oframes.get(curframe);
    	
    	String colNames[] = stcurfr.getColNames();
    	
    	int nclass = 0;
    	String newNames[] = null;
    	String predname = null;
    	String prednamej = null;
    	String prednames[] = null;
       	// oldNames holds the indexes the appended prediction columns will have in the current
       	// frame after the bind; the later rename targets these indexes.
       	int oldNames[] = null;
    	
    	
    	if (preds != null) {
    		preds = preds.trim(); 
    		prednames = preds.split(" ");
    	}
    	
    	// check options
    	if (modCat.equals("Regression")) {
    		if (bpr || bpclass) {
    			SFIToolkit.errorln("option {bf:pr} or {bf:class} is only available for classification model");
    			return 198;
    		}
    		bmu = true;
    	    
    		// check new column names
    		if (preds != null) {
    			if (prednames.length >= 2) {
    				SFIToolkit.errorln("too many variables specified");
    				return 103;
    			}
    			
    			if (prednames[0].charAt(prednames[0].length() - 1) == '*') {
    				SFIToolkit.errorln("too many variables specified");
    				return 103;
    			}
    			
    			if (!SFIToolkit.isValidVariableName(preds)) {
    				SFIToolkit.errorln(preds + " invalid name");
    				return 198;
    			}
    			
				if (StH2OFrameUtil.getColumnIndex(colNames, preds) >= 0) {
					return StH2OUtil.alreadyExist("column",preds);
				}
    			
    			newNames = new String[1];
    			newNames[0] = preds;
    			oldNames = new int[1];
    			// The single new column follows the existing ones, so with 10 existing columns it
    			// sits at index 10.
    			oldNames[0] = colNames.length;
    		}
    	}
    	else {
    		if (bmu) {
    			return StH2OUtil.optionOnlyAvailable("mu", "regression");
    		}
    		if (!bpr && !bpclass) {
    			bpclass = true;
    		}
    	
    		// check new column names
    		if (preds != null) {
    			if (bpclass) {
    				if (prednames.length >= 2) {
    					SFIToolkit.errorln("too many variables specified");
    					return 103;
    				}
 
    				if (preds.charAt(preds.length() - 1) == '*') {
    					SFIToolkit.errorln("too many variables specified");
    					return 103;
    				}
    				
    				if (!SFIToolkit.isValidVariableName(preds)) {
    					SFIToolkit.errorln(preds + " invalid name");
    					return 198;
    				}
    				
    				newNames = new String[1];
    				newNames[0] = preds;
    				oldNames = new int[1];
    				oldNames[0] = colNames.length;
    			}
    			else {
    				nclass = getTrainMetric().domain.length;
    			    				
    				if (prednames.length >= 2) {
    					if (prednames.length < nclass) {
    						SFIToolkit.errorln("too few variables specified");
    						SFIToolkit.errorln(depcol + " has " + nclass + " outcomes " + "and so you must specify " + nclass + " new column names");
    						return 102;
    					}
    					else if (prednames.length > nclass) { 
    						SFIToolkit.errorln("too many variables specified");
    						return 103;
    					}
    					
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
    						
    						newNames[i] = prednames[i];
    					}
    				}
    				else {
						if (preds.charAt(preds.length() - 1) == '*') {
							predname = preds.substring(0, preds.length() - 1);
							if (!SFIToolkit.isValidVariableName(predname)) {
								SFIToolkit.errorln(predname + "1 invalid name");
								return 198;
							}
							
							newNames = new String[nclass];
							for (int j = 1; j <= nclass; j++) {
								prednamej = predname + j;
								if (StH2OFrameUtil.getColumnIndex(colNames, prednamej) >= 0) {
									return StH2OUtil.alreadyExist("column",prednamej);
								}
								newNames[j-1] = prednamej;
							}
						}
						else {
	    					if (!SFIToolkit.isValidVariableName(preds)) {
	    						SFIToolkit.errorln(preds + " invalid name");
	    						return 198;
	    					}
	    					
    						SFIToolkit.errorln("too few variables specified");
    						SFIToolkit.errorln(depcol + " has " + nclass + " outcomes " + "and so you must specify " + nclass + " new column names, " + "or you can use stub " + preds + "*");
    						return 102; 						
						}
    				}
    				
    				// Probability columns follow the existing ones in order: with 10 existing
    				// columns and nclass 3, oldNames is [10, 11, 12].
    				oldNames = new int[nclass];
    				for (int j = 0; j < nclass; j++) {
    					oldNames[j] = colNames.length + j;
    				}
    			}
    		}
    	}
    	
    	// make predictions
    	String tmpfr = null;
    	String expr = null;
    	
    	JSONObject jobObject = null;

    	// Prediction is requested by POSTing the model id and current frame name to the
    	// Predictions endpoint. A null reply prints "failed to predict" and returns 198.
    	jobObject = stcluster.stconn.doH2ORequest("/4/Predictions/models/" + getModelId() + "/frames/" + curframe, "POST", null, null);
 
        if (jobObject == null) {
        	SFIToolkit.errorln("failed to predict");
        	return 198;
        }
        
        StH2OJob job = new StH2OJob(stcluster, jobObject);
        
        // A positive code from poll is returned at once, and the prediction frame is not read.
        rc = job.poll();
        if (rc > 0) {        	
        	return rc;
        }
        
        // The destination key names the prediction frame the job created on the cluster.
        String predfr = job.getDestKey();        
     
        // add predictions to the current frame
		if (bpclass || bmu) {
			// The Rapids tmp= assignment copies column 0 of the prediction frame into a new
			// temporary frame named by getTempFrame.
			tmpfr = StH2OUtil.getTempFrame();
			expr = "(tmp= " + tmpfr + " (cols " + predfr + " [0]))";
			if ((rc = stcluster.rapids(expr)) > 0) {
				return rc;
			}

	    	String cbindfr[] = new String[2];
	    	cbindfr[0] = curframe;
	    	cbindfr[1] = tmpfr;
	    	
	    	// The current frame comes first in the bind list, so the prediction columns follow its
	    	// existing columns, as the oldNames indexes assume.
	    	StH2OFrameDriver.cbindfr_internal(stcluster, cbindfr, null);

			// remove temp frame
			if ((rc = stcluster.rmFrame(tmpfr)) > 0) {
				return rc;
			}
		}
		else {
			tmpfr = StH2OUtil.getTempFrame();
			nclass = getTrainMetric().domain.length;
			// Builds the Rapids column list of probability indexes 1 to nclass; for nclass 3 the
			// result is "[1 2 3]", which skips the predicted-label column 0.
			String tmp = "[";
			for (int i = 0; i < nclass; i++) {
				if (i == 0) {
					tmp += (i+1);
				}
				else{
					tmp += " " + (i+1);
				}
			}
			tmp += "]";
			expr = "(tmp= " + tmpfr + " (cols " + predfr + " " + tmp + "))";
			if ((rc = stcluster.rapids(expr)) > 0) {
				return rc;
			}

	    	String cbindfr[] = new String[2];
	    	cbindfr[0] = curframe;
	    	cbindfr[1] = tmpfr;
	    	
	    	StH2OFrameDriver.cbindfr_internal(stcluster, cbindfr, null);
			
			// remove temp frame
			if ((rc = stcluster.rmFrame(tmpfr)) > 0) {
				return rc;
			}
		}
    	
		// remove prediction frame
		if ((rc = stcluster.rmFrame(predfr)) > 0) {
			return rc;
		}
		
		// Renaming happens only with user names. Without them, the appended columns keep the names
		// they carried in the prediction frame.
		if (preds != null) {
			StH2OFrameDriver.renamefr_internal(stcluster, curframe, oldNames, newNames);	
		}
    	
    	// The column count is set to -1 instead of the new total, and the cached names, types and
    	// data are cleared, because the bind happened on the cluster.
    	stcurfr.setNcols(-1);
    	stcurfr.setColNames(null);
    	stcurfr.setColTypes(null);
    	stcurfr.setData(null);

    	StH2OFrameDriver.h2oframes.replace(curframe, stcurfr);
    	return 0;
    }    
    
    /**
     * is_local chooses the in-process DKV path or the REST path; both take the same arguments and
     * return 0 on success or the first error code.
     */
    public int  predict(StH2OCluster stcluster, String preds, boolean bmu, boolean bpr,boolean bpclass) {
    	if (stcluster.is_local) {
    		return predict_local(stcluster, preds, bmu, bpr, bpclass);
    	}
    	else {
    		return predict_remote(stcluster,preds, bmu, bpr, bpclass);
    	}
    }
    
    /**
     * Copies the rtable filled by the last showSummary call with eststore into the matrix
     * _h2o_rtable. The matrix is sized and named from the stored row and column names, then filled
     * cell by cell. If rtable was never initialized, nothing is created. The return value is 0 in
     * both cases.
     */
    public int storeRtable() {
		if (rtable != null) {
			int nrows = rtable_rownames.length;
			int ncols = rtable_colnames.length;

			Matrix.createMatrix("_h2o_rtable", nrows, ncols, Missing
					.getValue());
			Matrix.setMatrixColNames("_h2o_rtable", rtable_colnames);
			Matrix.setMatrixRowNames("_h2o_rtable", rtable_rownames);
			
			for (int i = 0; i < nrows; i++) {
				for (int j = 0; j < ncols; j++) {
					Matrix.storeMatrixAt("_h2o_rtable", i, j, rtable[i][j]);
				}
			}
		}

		return (0);
	}
    
}
