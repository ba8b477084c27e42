/*
 * Classifies a model from its response column and holds the Metrics table, which ties each
 * evaluation metric's H2O name, short st name and display label together. It also has string
 * translators between those naming schemes and H2O option values. A ModelCategory from
 * getModelCategory picks which category-specific Metrics array applies when a metric() choice is
 * checked for early stopping, grid tuning or permutation importance, or when the score-history
 * choices are listed in an error. Each check method returns 0 when the name is allowed; otherwise
 * it prints the allowed st names through SFIToolkit.errorln and returns 198. All members are
 * static and no method here writes shared state, so call order does not matter.
 */
package com.fendanex.h2o.model;

import com.fendanex.sfi.SFIToolkit;

public class StH2OModelGlobal {
	/* model category */
	public static enum ModelCategory {
		/**
		 * UNKNOWN is never returned by getModelCategory, and every checker below sends any
		 * category other than BINOMIAL and MULTINOMIAL, UNKNOWN included, to the regression lists.
		 */
		BINOMIAL, MULTINOMIAL, REGRESSION, UNKNOWN
	}
	
	/**
	 * given enum type and categorical levels, find the corresponding model category
	 * @param colType
	 * @param nlevels
	 */
	public static ModelCategory getModelCategory(String colType, int nlevels) {
		// This is a case-sensitive test: any other type string means regression, and a null
		// colType throws NullPointerException. A categorical response with nlevels 3 gives
		// MULTINOMIAL, while 2, and also 1 or 0, gives BINOMIAL, because only counts above 2 are
		// treated as multiclass.
		if (colType.equals("enum")) {
			if (nlevels > 2)
				return ModelCategory.MULTINOMIAL;
			else
				return ModelCategory.BINOMIAL;
		}	
		else return ModelCategory.REGRESSION;
	}
	
	/**
	 * display, h2o and estimation table names when option {bf:metric()} is present
	 *
	 */
	public static enum Metrics  {
		/**
		 * Each constant carries three names in order: the H2O name, the short st name that users
		 * type in metric() and that all checkers compare against, and a display label. Example:
		 * F0POINT5 is f0point5 to H2O, fhalf to users, and shown as F0.5.
		 */
		ACCURACY                 ("accuracy",              "accuracy", "Accuracy"),
		AUC                      ("auc",                   "auc", "AUC"),
		AUCPR                    ("aucpr",                 "aucpr", "AUCPR"),
		DEVIANCE                 ("deviance",              "deviance", "Deviance"),
		F0POINT5                 ("f0point5",              "fhalf", "F0.5"),
		F1                       ("f1",                    "f1", "F1"),
		F2                       ("f2",                    "f2", "F2"),
		FNEG                     ("fn",                    "fn", "False negatives"),
		FNEGRATE                 ("fnr",                   "fnr", "False-negative rate"),
		FPOS                     ("fp",                    "fp", "False positives"),
		FPOSRATE                 ("fpr",                   "fpr", "False-positive rate"),
		GINI                     ("gini",                  "gini", "Gini coefficient"),
		LOGLOSS                  ("logloss",               "logloss", "Log loss"),
		MAE                      ("mae",                   "mae", "MAE"),
		MAXPCE                   ("max_per_class_error",   "maxclasserror", "Max. class error"),
		MCC                      ("mcc",                   "mcc", "MCC"),
		MINPCA                   ("min_per_class_accuracy","minclassaccuracy", "Min. class accuracy"),
		MISCLASSIFICATION        ("misclassification",     "misclassification", "Misclassification"),
		MISCLASSIFICATIONCOUNT   ("misclassification_count","misclasscount", "Misclassification count"),
		MPCA                     ("mean_per_class_accuracy","meanclassaccuracy", "Mean class accuracy"),
		/**
		 * MPCEABBR and MPCE share the label Mean class error but differ in both lookup names, so
		 * getStValue maps mpce to mpce and mean_per_class_error to meanclasserror.
		 */
		MPCEABBR                 ("mpce",                  "mpce", "Mean class error"),
		MPCE                     ("mean_per_class_error",  "meanclasserror", "Mean class error"),
		MSE                      ("mse",                   "mse", "MSE"),
		PRECISION                ("precision",             "precision", "Precision"),
		R2                       ("r2",                    "r2", "R-squared"),
		RECALL                   ("recall",                "recall", "Recall"),
		RMSE                     ("rmse",                  "rmse", "RMSE"),
		RMSLE                    ("rmsle",                 "rmsle", "RMSLE"),
		SPECIFICITY              ("specificity",           "specificity", "Specificity"),
		TNEG                     ("tn",                    "tn", "True negatives"),
		TNEGRATE                 ("tnr",                   "tnr", "True-negative rate"),
		TPOS                     ("tp",                    "tp", "True positives"),
		TPOSRATE                 ("tpr",                   "tpr", "True-positive rate"),
		TOTALROWS                ("total_rows",            "totalrows", "Total obs.")		;
		
		/**
		 * h2oValue is read only by getStValue's reverse lookup in this class; stValue is what
		 * users type and what every membership check and error message uses.
		 */
		private final String h2oValue;
		private final String stValue;
		private final String description;
		/**
		 * Lists every constant in declaration order, the same content values() would return.
		 * getStValue scans only this array, so a new constant must also be added here or it cannot
		 * be found by its H2O name.
		 */
		private static final Metrics [] ALL = {
			ACCURACY, AUC, AUCPR, DEVIANCE, F0POINT5, F1, F2, FNEG, FNEGRATE, FPOS, FPOSRATE, GINI,
			LOGLOSS, MAE, MAXPCE, MCC, MINPCA, MISCLASSIFICATION, MISCLASSIFICATIONCOUNT, MPCA, MPCEABBR, MPCE,
			MSE, PRECISION, R2, RECALL, RMSE, RMSLE, SPECIFICITY, TNEG, TNEGRATE, TPOS, TPOSRATE, TOTALROWS
		} ;

		/**
		 * These are space-separated st names; for example ESTIMATES_BINARY is "logloss
		 * meanclasserror auc aucpr gini mse rmse". These static fields may read the constants'
		 * stValue because enum constants are initialised before the enum's other static fields.
		 */
		public static final String ESTIMATES_BINARY = LOGLOSS.stValue  + " " + MPCE.stValue + " " + 
											    AUC.stValue + " " + AUCPR.stValue + " " + GINI.stValue + " " + MSE.stValue + " " + RMSE.stValue;
		public static final String ESTIMATES_MULTINOMIAL_AUC = LOGLOSS.stValue + " " + 
											    MPCE.stValue + " " + AUC.stValue + " " + 
												AUCPR.stValue + " " + MSE.stValue + " " + RMSE.stValue;
		/**
		 * This is the multinomial AUC list with auc and aucpr removed, giving "logloss
		 * meanclasserror mse rmse".
		 */
		public static final String ESTIMATES_MULTINOMIAL_NOAUC = LOGLOSS.stValue + " " + 
											    MPCE.stValue + " " +  MSE.stValue + " " + RMSE.stValue;
		public static final String ESTIMATES_REGRESSION = DEVIANCE.stValue + " " + 
												MSE.stValue + " " + RMSE.stValue + " " + 
												RMSLE.stValue + " " + MAE.stValue + " " + 
												R2.stValue;
		// stopping metrics
		private static final Metrics[] STOPPING_BINARY = {LOGLOSS,MPCE,MISCLASSIFICATION,AUC,AUCPR,MSE,RMSE};
		/**
		 * Each category has its own early-stopping list, and membership is tested against stValue.
		 * Users must therefore pass the short name, e.g. meanclasserror rather than
		 * mean_per_class_error.
		 */
		private static final Metrics[] STOPPING_MULTINOMIAL = {LOGLOSS,MPCE,MISCLASSIFICATION,MSE,RMSE};
		private static final Metrics[] STOPPING_REGRESSION = {DEVIANCE,MSE,RMSE,RMSLE,MAE};
		
		// grid metrics
		private static final Metrics[] GRID_BINARY = {
			LOGLOSS, F1, F2, F0POINT5, ACCURACY, PRECISION, RECALL, SPECIFICITY, MISCLASSIFICATION,
			MPCE, MAXPCE, MPCA, MISCLASSIFICATIONCOUNT, AUC, AUCPR, MSE, RMSE
		};
		/**
		 * Grid arrays are read by isGridMetricExist and printed by invalidGridMetric in array
		 * order, so reordering an array changes the error message text.
		 */
		private static final Metrics[] GRID_MULTINOMIAL = {
			LOGLOSS, ACCURACY, MISCLASSIFICATION, MPCE, MAXPCE, MPCA, MISCLASSIFICATIONCOUNT, MSE, RMSE
		};
		private static final Metrics[] GRID_REGRESSION = {
			DEVIANCE,MSE, RMSE, RMSLE, MAE, R2 };
		
		// crossvalidation summary metrics
		public static final Metrics[] CVSUMMARY_BINARY = {LOGLOSS,F1,F2,F0POINT5,ACCURACY,PRECISION,RECALL,SPECIFICITY,MISCLASSIFICATION,MPCE,MAXPCE,MPCA,MISCLASSIFICATIONCOUNT,AUC,AUCPR,MSE,RMSE};
		/**
		 * Unlike the private stopping and grid arrays, the cross-validation, score-history and
		 * permutation-importance arrays are public so other classes can read them. The NOAUC
		 * variant is the multinomial summary list without AUC and AUCPR.
		 */
		public static final Metrics[] CVSUMMARY_MULTINOMIAL = {LOGLOSS,ACCURACY,MISCLASSIFICATION,MPCE,MAXPCE,MPCA,MISCLASSIFICATIONCOUNT,AUC,AUCPR,MSE,RMSE};
		public static final Metrics[] CVSUMMARY_MULTINOMIAL_NOAUC = {LOGLOSS,ACCURACY,MISCLASSIFICATION,MPCE,MAXPCE,MPCA,MISCLASSIFICATIONCOUNT,MSE,RMSE};
		public static final Metrics[] CVSUMMARY_REGRESS = { DEVIANCE,MSE, RMSE, RMSLE, MAE, R2 };

		// score history metrics
		public static final Metrics[] SCOREHISTORY_BINARY = {LOGLOSS,MISCLASSIFICATION,AUC,AUCPR,RMSE};
		/**
		 * Score-history arrays feed only invalidScorehistoryMetric's message; no membership test
		 * for them is defined in this class.
		 */
		public static final Metrics[] SCOREHISTORY_MULTINOMIAL = {LOGLOSS,MISCLASSIFICATION,RMSE};
		public static final Metrics[] SCOREHISTORY_REGRESS = {DEVIANCE,RMSE,MAE};
		
		// permutation importance metrics
		public static final Metrics[] PERMIMP_BINARY = { LOGLOSS, MPCE, AUC, AUCPR, MSE, RMSE};
		/**
		 * checkPermImpMetric indexes these three through a 2-D array in binary, multinomial,
		 * regression order.
		 */
		public static final Metrics[] PERMIMP_MULTINOMIAL = { LOGLOSS, MPCE, MSE, RMSE};
		public static final Metrics[] PERMIMP_REGRESS = { MSE, RMSE, MAE };

		/**
		 * Runs once per constant during class initialisation; the fields are final, so a
		 * constant's names never change afterwards.
		 */
		Metrics (
			String h2oValue, String stValue, String description
		) {
			this.h2oValue = h2oValue;
			this.stValue = stValue;
			this.description = description;
		}

		/**
		 * Static accessor that takes the constant as its argument; a null metric throws
		 * NullPointerException.
		 */
		public static String getDescription(Metrics metric) {
			return metric.description;
		}
		/**
		 * Translates an H2O metric name into its st name by a linear scan over ALL, matching
		 * h2oValue exactly and case-sensitively. Example: "f0point5" returns "fhalf" and
		 * "max_per_class_error" returns "maxclasserror". An st name such as "fhalf", or any
		 * unlisted name, returns null, so callers must handle null.
		 */
		public static String getStValue(String metric) {
			for(int i = 0; i< ALL.length; i++)
				if (metric.equals(ALL[i].h2oValue))  
					return ALL[i].stValue;
			return null;
		}
	}
	
	/**
	 * check valid stopping metric
	 * @param mcat
	 * @param metric
	 */
	private static boolean isStoppingMetricExist(ModelCategory mcat, String metric) {
		// Membership is an exact, case-sensitive compare with stValue, and a null metric throws
		// NullPointerException at the first equals call. Example: "auc" passes for BINOMIAL but
		// fails for MULTINOMIAL, whose stopping list has no AUC.
		if (mcat.equals(ModelCategory.BINOMIAL)){
			 for(int i = 0; i < Metrics.STOPPING_BINARY.length; i++)
				 if (metric.equals(Metrics.STOPPING_BINARY[i].stValue)) return true;
		}
		else if (mcat.equals(ModelCategory.MULTINOMIAL)){
			 for(int i = 0; i< Metrics.STOPPING_MULTINOMIAL.length; i++)
				 if (metric.equals(Metrics.STOPPING_MULTINOMIAL[i].stValue)) return true;
		}
		else {
			// REGRESSION and UNKNOWN both land here.
			for(int i = 0; i < Metrics.STOPPING_REGRESSION.length; i++)
				if (metric.equals(Metrics.STOPPING_REGRESSION[i].stValue)) return true;
		} 
		return false;
	}
	
	/**
	 * display error message for invalid stopping metric
	 * @param mcat
	 */
	private static int invalidStoppingMetric(ModelCategory mcat) {
		// Builds an English list of the category's names: every entry but the last is followed by
		// ", ", and the last is prefixed with "or ". For REGRESSION this yields "only one of
		// {bf:deviance}, {bf:mse}, {bf:rmse}, {bf:rmsle}, or {bf:mae} allowed in option
		// {bf:metric()} for stopping in a regression model".
		String error = "only one of ";
		if (mcat.equals( ModelCategory.BINOMIAL )){
			for(int i = 0; i< Metrics.STOPPING_BINARY.length; i++)
			   if ( i != Metrics.STOPPING_BINARY.length - 1 )
				   error = error + "{bf:" + Metrics.STOPPING_BINARY [i].stValue + "}, ";
			   else
				   error = error + "or {bf:" + Metrics.STOPPING_BINARY [i].stValue + "}";
			error = error + " allowed in option {bf:metric()} for stopping in a binary classification model";
		}
		else if (mcat.equals( ModelCategory.MULTINOMIAL)){
			for(int i = 0; i< Metrics.STOPPING_MULTINOMIAL.length; i++)
			   if ( i != Metrics.STOPPING_MULTINOMIAL.length - 1 )
				   error = error + "{bf:" + Metrics.STOPPING_MULTINOMIAL[i].stValue + "}, ";
			   else
				   error = error + "or {bf:" + Metrics.STOPPING_MULTINOMIAL[i].stValue + "}";
			error = error + " allowed in option {bf:metric()} for stopping in a multinomial classification model";
			}
			else {
				for(int i = 0; i< Metrics.STOPPING_REGRESSION.length; i++)
				   if ( i != Metrics.STOPPING_REGRESSION.length - 1 )
					   error = error + "{bf:" + Metrics.STOPPING_REGRESSION[i].stValue + "}, ";
				   else
					   error = error + "or {bf:" + Metrics.STOPPING_REGRESSION[i].stValue + "}";
				error = error + " allowed in option {bf:metric()} for stopping in a regression model";
			} 
		// The message is printed here, so callers only need to pass on the returned 198.
		SFIToolkit.errorln (error);
		return 198;
	}
	
	/**
	 * check valid metric for early stopping
	 * 
	 * @param mcat
	 * @param metric
	 * @return 0 for valid metric; 198 for invalid metric
	 */
	public static int checkStoppingMetric(ModelCategory mcat, String metric) {
		// Prints only when the metric is absent, so a valid call is silent and returns 0.
		if (!isStoppingMetricExist(mcat, metric)) return invalidStoppingMetric(mcat);
		return 0;
	}
	
	/**
	 * check valid grid metric
	 * @param mcat
	 * @param metric
	 */
	private static boolean isGridMetricExist(ModelCategory mcat, String metric) {
		// Uses the same exact-match scheme as the stopping check but over the grid lists, which
		// are wider. For example "f1" passes for BINOMIAL tuning though it is not a stopping
		// metric, while "mcc" is in neither binary list.
		if (mcat.equals(ModelCategory.BINOMIAL)){
			 for(int i = 0; i< Metrics.GRID_BINARY.length; i++)
				 if (metric.equals(Metrics.GRID_BINARY[i].stValue)) return true;
		}
		else if (mcat.equals(ModelCategory.MULTINOMIAL)){
			 for(int i = 0; i< Metrics.GRID_MULTINOMIAL.length; i++)
				 if (metric.equals(Metrics.GRID_MULTINOMIAL[i].stValue)) return true;
		}
		else {
			for(int i = 0; i< Metrics.GRID_REGRESSION.length; i++)
				if (metric.equals(Metrics.GRID_REGRESSION[i].stValue)) return true;
		} 
		return false;
	}
	
	/**
	 * display error message for invalid grid metric
	 * @param mcat
	 */
	private static int invalidGridMetric ( ModelCategory mcat) {
		// Formats the message exactly as invalidStoppingMetric does, with the grid arrays and the
		// word tuning instead, so a wording change to one usually belongs in the other too.
		String error = "only one of ";
		if (mcat.equals( ModelCategory.BINOMIAL )){
			for(int i = 0; i< Metrics.GRID_BINARY.length; i++)
			   if ( i != Metrics.GRID_BINARY.length - 1 )
				   error = error + "{bf:" + Metrics.GRID_BINARY [i].stValue + "}, ";
			   else
				   error = error + "or {bf:" + Metrics.GRID_BINARY [i].stValue + "}";
			error = error + " allowed in option {bf:metric()} for tuning in a binary classification model";
		}
		else if (mcat.equals( ModelCategory.MULTINOMIAL)){
			for(int i = 0; i< Metrics.GRID_MULTINOMIAL.length; i++)
			   if ( i != Metrics.GRID_MULTINOMIAL.length - 1 )
				   error = error + "{bf:" + Metrics.GRID_MULTINOMIAL[i].stValue + "}, ";
			   else
				   error = error + "or {bf:" + Metrics.GRID_MULTINOMIAL[i].stValue + "}";
			error = error + " allowed in option {bf:metric()} for tuning in a multinomial classification model";
			}
			else {
				for(int i = 0; i< Metrics.GRID_REGRESSION.length; i++)
				   if ( i != Metrics.GRID_REGRESSION.length - 1 )
					   error = error + "{bf:" + Metrics.GRID_REGRESSION[i].stValue + "}, ";
				   else
					   error = error + "or {bf:" + Metrics.GRID_REGRESSION[i].stValue + "}";
				error = error + " allowed in option {bf:metric()} for tuning in a regression model";
			} 
		SFIToolkit.errorln (error);
		return 198;
	}
	
	/**
	 * check valid metric for hyper-parameter tuning
	 * 
	 * @param mcat
	 * @param metric
	 * @return 0 for valid metric; 198 for invalid metric
	 */
	public static int checkGridMetric(ModelCategory mcat, String metric) {
		// Returns 0 for an allowed grid metric; otherwise invalidGridMetric prints the choices and
		// returns 198.
		if (!isGridMetricExist(mcat, metric))
			return invalidGridMetric(mcat);
		return 0;
	}
	
	
	/**
	 * check hyper-parameter tuning metric can be sorted in decreasing order
	 * @param metric
	 * @return true for performance metric; otherwise error metric
	 */
	public static boolean sortGridInDecreaseOrder(String metric) {
		// Returns true for metrics where a larger value is better, so grid results are ranked
		// highest first. All others, including error and loss metrics and any unrecognised string,
		// return false. The comparison is against stValue, so "fhalf" and "minclassaccuracy" match
		// but H2O spellings like "f0point5" do not.
		if (metric.equals(Metrics.ACCURACY.stValue)    || 
			metric.equals(Metrics.AUC.stValue)         ||
			metric.equals(Metrics.AUCPR.stValue)       ||
			metric.equals(Metrics.F0POINT5.stValue)    ||
			metric.equals(Metrics.F1.stValue)          ||
			metric.equals(Metrics.F2.stValue)          ||
			metric.equals(Metrics.MCC.stValue)         ||
			metric.equals(Metrics.PRECISION.stValue)   ||
			metric.equals(Metrics.R2.stValue)          ||
			metric.equals(Metrics.RECALL.stValue)      ||
			metric.equals(Metrics.SPECIFICITY.stValue) ||
			metric.equals(Metrics.MINPCA.stValue)      ||
			metric.equals(Metrics.MPCA.stValue) )
				return true;
		return false;
	}
	
	/**
	 * Generic Permutation Importance: valid performance metric
	 *  
	 * @param mcat
	 * @param metric
	 * @return - 0: valid metric; 198: invalid metric
	 */
	public static int checkPermImpMetric(ModelCategory mcat, String metric) {
		// The row is chosen by index m, which starts at 2 so that REGRESSION and UNKNOWN use the
		// regression list and the "regression" label. modelType must keep the same row order as
		// metrics.
		Metrics [][] metrics = {Metrics.PERMIMP_BINARY, Metrics.PERMIMP_MULTINOMIAL, Metrics.PERMIMP_REGRESS};
		String [] modelType = {"binary classification", "multiclass classification", "regression"};
		int m = 2;
		if (mcat.equals(ModelCategory.BINOMIAL))
			m = 0;
		else if (mcat.equals(ModelCategory.MULTINOMIAL))
			m = 1;
		
		Metrics [] permImpMetrics = metrics[m];
		for(Metrics h2ometric : permImpMetrics) {
			// Unlike the stopping and grid checks, this match trims the input and ignores case, so
			// " RMSE " is accepted.
			if (h2ometric.stValue.equalsIgnoreCase(metric.trim()))
				return 0;
		}
		
		// report invalid metric error.
		StringBuilder errormsg = new StringBuilder("only one of ");
		// Separator logic: nothing before the first item, ", or " before the last, and ", "
		// otherwise. For BINOMIAL this gives "{bf:logloss}, {bf:meanclasserror}, {bf:auc},
		// {bf:aucpr}, {bf:mse}, or {bf:rmse}". A one-element list would print with no "or".
		for (int i = 0; i < permImpMetrics.length; i++) {
			if (i > 0)
				errormsg.append(i == permImpMetrics.length -1 ? ", or " : ", ");
			errormsg.append("{bf:").append(permImpMetrics[i].stValue).append("}");
		}
		errormsg.append(" allowed in option {bf:metric()} for a ").append(modelType[m]).append(" model");
		SFIToolkit.errorln(errormsg.toString());
        return 198;
	}
	
	/**
	 * score History: display error message for invalid metric
	 * 
	 * @param mcat
	 */
	public static int invalidScorehistoryMetric(ModelCategory mcat) {
		// Never validates anything: it always prints the category's score-history names and
		// returns 198, so the caller decides beforehand that the metric is invalid. For
		// MULTINOMIAL the list reads "{bf:logloss}, {bf:misclassification}, or {bf:rmse}".
		String error = "only one of ";
		if (mcat.equals( ModelCategory.BINOMIAL))	{
			for(int i = 0; i< Metrics.SCOREHISTORY_BINARY.length; i++)
			   if ( i != Metrics.SCOREHISTORY_BINARY.length - 1 )
				   error = error + "{bf:" + Metrics.SCOREHISTORY_BINARY[i].stValue + "}, ";
			   else
				   error = error + "or {bf:" + Metrics.SCOREHISTORY_BINARY[i].stValue + "}";
			error = error + " allowed in option {bf:metric()} for a binary classification model";
		}
		else if (mcat.equals( ModelCategory.MULTINOMIAL )){
			for(int i = 0; i< Metrics.SCOREHISTORY_MULTINOMIAL.length; i++)
			   if ( i != Metrics.SCOREHISTORY_MULTINOMIAL.length - 1 )
				   error = error + "{bf:" + Metrics.SCOREHISTORY_MULTINOMIAL[i].stValue + "}, ";
			   else
				   error = error + "or {bf:" + Metrics.SCOREHISTORY_MULTINOMIAL[i].stValue + "}";
			error = error + " allowed in option {bf:metric()} for a multinomial classification model";
		}
		else {
			for(int i = 0; i< Metrics.SCOREHISTORY_REGRESS.length; i++)
			   if ( i != Metrics.SCOREHISTORY_REGRESS.length - 1 )
				   error = error + "{bf:" + Metrics.SCOREHISTORY_REGRESS[i].stValue + "}, ";
			   else
				   error = error + "or {bf:" + Metrics.SCOREHISTORY_REGRESS[i].stValue + "}";
			error = error + " allowed in option {bf:metric()} for a regression model";
		} 
		SFIToolkit.errorln (error);
		return 198;
	}
	
	/* binary classification confusion metrics*/
	public static final String BIN_F1 		= "f1";
	public static final String BIN_F2		= "f2";	
	public static final String BIN_F0POINT5	= "f0point5";
	public static final String BIN_ACCURACY	= "accuracy";
	public static final String BIN_PRECISION= "precision";
	public static final String BIN_RECALL	= "recall";
	public static final String BIN_SPECIFICITY="specificity";
	public static final String BIN_MIN_PER_CLASS_ACCURACY="min_per_class_accuracy";
	public static final String BIN_MEAN_PER_CLASS_ACCURACY="mean_per_class_accuracy";
	public static final String BIN_TNS		= "tn";
	public static final String BIN_FNS      = "fn";
	public static final String BIN_TPS      = "tp";
	public static final String BIN_FPS      = "fp";
	public static final String BIN_TNR		= "tnr";
	public static final String BIN_FNR      = "fnr";
	public static final String BIN_TPR      = "tpr";
	public static final String BIN_FPR      = "fpr";
	public static final String BIN_MCC      = "mcc";
	
	/**
	 * Display labels in the same order as the BIN_ constants above, so index i labels the i-th
	 * constant; keep both in step when adding one.
	 */
	public static final String [] BIN_METRICS = {
		"F1",
		"F2",
		"F0.5",
		"Accuracy",
		"Precision",
		"Recall",
		"Specificity",
		"Min. class accuracy",
		"Mean class accuracy",
		"True negatives",
		"False negatives",
		"True positives",
		"False positives",
		"True-negative rate",
		"False-negative rate",
		"True-positive rate",
		"False-positive rate",
		"MCC"
	};
	
	/**
	 * Maps a BIN_ name to a phrase for running text; F1, F2, F0.5 and MCC keep capitals, and
	 * accuracy, precision, recall and specificity echo the input. Any string not among the BIN_
	 * constants yields "F1". A null input throws NullPointerException, because a switch on a
	 * String calls hashCode.
	 */
	public static String getBinMetricDescription(String st_metric) {
		String metric;
		
		switch(st_metric) {
		case BIN_F1:   metric =  "F1"; break;
		case BIN_F2:   metric =  "F2"; break;
		case BIN_F0POINT5: metric =  "F0.5"; break;
		case BIN_ACCURACY:    metric =  st_metric; break;
		case BIN_PRECISION:   metric =  st_metric; break;
		case BIN_RECALL:      metric =  st_metric; break;
		case BIN_SPECIFICITY: metric =  st_metric; break;
		case BIN_MIN_PER_CLASS_ACCURACY: metric =  "minimum class accuracy"; break;
		case BIN_MEAN_PER_CLASS_ACCURACY: metric =  "mean class accuracy"; break;		
		case BIN_TNS: metric =  "true negatives"; break;
		case BIN_FNS: metric =  "false negatives"; break;
		case BIN_TPS: metric =  "true positives"; break;
		case BIN_FPS: metric =  "false positives"; break;
		case BIN_TNR: metric =  "true-negative rate"; break;
		case BIN_FNR: metric =  "false-negative rate"; break;
		case BIN_TPR: metric =  "true-positive rate"; break;
		case BIN_FPR: metric =  "false-positive rate"; break;
		case BIN_MCC: metric =  "MCC (Matthews correlation coefficient)"; break;
		default:     metric =  "F1"; break;
		}
		
		return metric;
	}
	/**
	 * Performs an exact, case-sensitive test against the BIN_ constants, returning 0 on a match;
	 * otherwise it prints a fixed list of options and returns 198. The condition and the message
	 * are literals rather than built from BIN_METRICS, so a new BIN_ constant needs manual edits
	 * to both.
	 */
	public static int checkBinMetric(String metric) {
		if (metric.equals(BIN_F1)   || 
			metric.equals(BIN_F2)   || 
			metric.equals(BIN_F0POINT5)    || 
			metric.equals(BIN_ACCURACY)    ||
			metric.equals(BIN_PRECISION)   ||
			metric.equals(BIN_RECALL)      ||
			metric.equals(BIN_SPECIFICITY) ||
			metric.equals(BIN_MIN_PER_CLASS_ACCURACY) ||
			metric.equals(BIN_MEAN_PER_CLASS_ACCURACY)    ||
			metric.equals(BIN_TNS) ||
			metric.equals(BIN_FNS) ||
			metric.equals(BIN_TPS) ||
			metric.equals(BIN_FPS) ||
			metric.equals(BIN_TNR) ||
			metric.equals(BIN_FNR) ||
			metric.equals(BIN_TPR) ||
			metric.equals(BIN_FPR) ||
			metric.equals(BIN_MCC))
			return 0;	
		SFIToolkit.errorln (
			"only one of {bf:f1}, {bf:f2}, {bf:fhalf}, {bf:accuracy}, " +
			"{bf:precision}, {bf:recall}, {bf:specificity}, " + 
			"{bf:minclassaccuracy}, {bf:meanclassaccuracy}, " +
			"{bf:tn}, {bf:fn}, {bf:tp}, {bf:fp}, " +
			"{bf:tnr}, {bf:fnr}, {bf:tpr}, {bf:fpr}, " +
			"or {bf:mcc} allowed in option {bf:metric()}"	
		);		
		return 198;
	}	
	
	/**
	 * Turns an st name, an H2O name or an H2O scoring-history alias into a display label. Several
	 * cases fall through so aliases share one label; e.g. "err", "misclassification" and
	 * "misclassification_error" all give Misclassification. Unlisted names such as "gini" come
	 * back unchanged, and a null input throws NullPointerException.
	 */
	public static String getMetricDescription(String metric) {
		String res = null;
		switch (metric) {
		// generic metrics
		case "accuracy": res = "Accuracy"; break;
		case "auc": res = "AUC"; break;
		case "deviance": res = "Deviance"; break;
		
		case "err":
		case "misclassification":
		case "misclassification_error": res = "Misclassification"; break;
		case "err_count":
		case "misclasscount": res = "Misclassification count"; break;
		
		case "fhalf":
		case "f0point5": 	res = "F0.5"; break;
		case "f1": 	res = "F1"; break;
		case "f2": 	res = "F2"; break;
		case "lift_top_group": res = "Lift top group"; break;
		case "logloss": res = "Log loss"; break;
		case "mae": res = "MAE"; break;
		case "maxclasserror":
		case "max_per_class_error": res = "Max. class error"; break;
		case "mcc": res = "MCC"; break;
		case "meanclassaccuracy":
		case "mean_per_class_accuracy": res = "Mean class accuracy"; break;
		case "meanclasserror":
		case "mpce":
		case "mean_per_class_error": res = "Mean class error"; break;
			
		// "mrd" is the short form getMetricStripName gives for mean_residual_deviance, so both
		// spellings reach the same label.
		case "mrd":
		case "mean_residual_deviance": res = "Mean residual deviance"; break;
		case "mse": res = "MSE"; break;
		case "precision": res = "Precision"; break;
		case "pr_auc":
		case "aucpr": res = "AUCPR"; break;
		case "r2": res = "R-squared"; break;
		case "recall": res = "Recall"; break;
		case "residual_deviance": res = "Residual deviance"; break;
		case "rmse": res = "RMSE"; break;
		case "rmsle": res = "RMSLE"; break;
		case "specificity": res = "Specificity"; break;
		default: res = metric;  break;
		}
		return res;
	}
	
	
	/**
	 * transform from H2O scoring history metrics to ST generic metrics
	 * @param metric
	 */
	public static String formalizeMetric (String metric) {
		String res;
		// The match is case-sensitive and case is kept in the output: "Classification" becomes
		// "Misclassification" and "classification" becomes "misclassification". Anything else,
		// including "PR_AUC", is returned as is.
		switch(metric) {
		case "pr_auc": 		res = "aucpr"; break;
		case "Classification":  res = "Misclassification"; break;	
		case "classification":  res = "misclassification"; break;	
		default: 	res = metric; break;
		}
		return res;
	}
	
	
	/**
	 * strip H2O metric names for display
	 * @param metric
	 */
	public static String getMetricStripName(String metric) {
		String res = null;
		// Lowercasing first lets labels such as "R-squared" or "F0.5" match, giving "r2" and
		// "fhalf". The default returns this lowercased string rather than the original, so "Gini"
		// comes back as "gini". Spaces are not converted, so only inputs joined by underscores or
		// hyphens, as in the case labels, reach those cases.
		metric = metric.toLowerCase();
		switch (metric) {
		// absolute_mcc and mcc both strip to mcc, so the two cannot be told apart afterwards.
		case "absolute_mcc":
		case "mcc": res = "mcc"; break;
		case "accuracy": res = "accuracy"; break;
		case "auc": res = "auc"; break;
		case "aucpr": res = "aucpr"; break;
		
		case "misclassification_error": res = "misclassification"; break;
		case "misclassification_count": res = "misclasscount"; break;
		
		case "f0.5": 	res = "fhalf"; break;
		case "f1": 	res = "f1"; break;
		case "f2": 	res = "f2"; break;
		case "logloss": res = "logloss"; break;
		case "mae": res = "mae"; break;
		case "max._class_error":
		case "max_class_error":
		case "max_per_class_error": res = "maxclasserror"; break;
		case "mean_class_accuracy":
		case "mean_per_class_accuracy": res = "meanclassaccuracy"; break;
		case "mean_class_error":
		case "mean_class._error":
		case "mean_per_class_error": res = "meanclasserror"; break;
		case "min._class_accuracy":
		case "min_class_accuracy":
		case "min_per_class_accuracy": res = "minclassaccuracy"; break;
			
		case "mean_residual_deviance": res = "mrd"; break;
		case "mse": res = "mse"; break;
		case "precision": res = "precision"; break;
		
		case "r-squared": res = "r2"; break;
		case "recall": res = "recall"; break;
		// residual_deviance becomes deviance, while mean_residual_deviance keeps its own short
		// form mrd above.
		case "residual_deviance": res = "deviance"; break;
		case "rmse": res = "rmse"; break;
		case "rmsle": res = "rmsle"; break;
		case "specificity": res = "specificity"; break;
		
		case "true_negative_rate":
		case "true-negative_rate": res = "tnr"; break;
		case "false_negative_rate":
		case "false-negative_rate": res = "fnr"; break;
		case "false_positive_rate":
		case "false-positive_rate":res = "fpr"; break;
		case "true_positive_rate":
		case "true-positive_rate":res = "tpr"; break;
		
		case "true_negatives": res = "tn"; break;
		case "false_negatives": res = "fn"; break;
		case "false_positives": res = "fp"; break;
		case "true_positives": res = "tp"; break;

		default: res = metric; break;
		}
		
		return res;
	}
	

	/**
	 * convert ST generic metric to H2O metrics.
	 * @param metric
	 */
	public static String getH2OMetric(String metric) {
		String res = null;
		// Lowercases the st input, then maps st names and their abbreviations to H2O names; e.g.
		// "MeanClassError" becomes "meanclasserror" and then "mean_per_class_error". A name not
		// listed, such as "auc" or "rmse", is returned lowercased.
		metric = metric.toLowerCase();
		switch (metric) {
		case "fhalf": res = "f0point5"; break;
		case "tneg": res = "tn"; break;
		case "fneg": res = "fn"; break;
		case "tpos": res = "tp"; break;
		case "fpos": res = "fp"; break;
		case "tnegrate": res = "tnr"; break;
		case "fnegrate": res = "fnr"; break;
		case "tposrate": res = "tpr"; break;
		case "fposrate": res = "fpr"; break;
		case "meanclasserror":
		case "mpce": 
		case "meanpcerr": res = "mean_per_class_error"; break;
		case "maxclasserror":
		case "maxpcerr": res = "max_per_class_error"; break;
		case "minclassaccuracy":
		case "minpcacc": res = "min_per_class_accuracy"; break;
		case "meanclassaccuracy":
		case "meanpcacc": res = "mean_per_class_accuracy"; break;
		case "misclassification":
		case "misclasserror": res = "misclassification"; break;
		case "misclasscount":
		case "misclasscnt": res = "misclassification_count"; break;
		case "mccorr": res = "mcc"; break;
		case "aucpr": res = "pr_auc";
		default: res = metric; break;
		}
		return res;
	}
	
	/**
	 * convert ST value to H2O value (crossvalidation method)
	 * @param input
	 */
	public static String getH2OCVMethod(String input) {
		String res;
		// Only "stratify" changes spelling, to "stratified"; "modulo", "random" and any other
		// value pass through unchanged, and the match is case-sensitive.
		switch (input) {
		case "modulo":  res = "modulo"; break;
		case "random": 	res = "random"; break;
		case "stratify":	res = "stratified"; break;
		default: 	res=input; break;
		}
		return res;
	}
	
	/**
	 * convert ST value to H2O value (cat_encoding method)
	 * @param input
	 */
	public static String getH2OCatEncoder(String input) {
		String res;
		// Maps st option words to H2O categorical-encoding names, e.g. "onehotexplicit" to
		// "one_hot_explicit" and "enumfreq" to "enum_limited". Unknown input passes through
		// unchanged, so an invalid value is not rejected here.
		switch (input) {
		case "onehotexplicit":	res = "one_hot_explicit"; break;
		case "binary":	res = "binary"; break;
		case "sortbyresponse": res = "sort_by_response"; break;
		case "enumfreq": res = "enum_limited"; break;
		case "label": 	res = "label_encoder"; break;
		case "enum":  	res = "enum"; break;
		case "eigen": 	res = "eigen"; break;
		default: 	res=input; break;
		}
		return res;
	}
}
