/*
 * Assigns a model category from an outcome column's type and level count, then checks and
 * translates metric names between two spellings: the short option names held as stValue and the
 * longer names held as h2oValue or in the BIN_ strings. The category chosen by getModelCategory
 * selects which Metrics array a check method searches. Each check pairs a membership test with a
 * message builder that walks that same array; a miss prints the allowed names through
 * SFIToolkit.errorln and returns 198, and a match returns 0. The remaining static methods are
 * stateless string switches that map names for display or lookup, and most of them return the
 * input, unchanged or lowercased, when no case matches.
 */
package com.fendanex.h2o.model;

import com.fendanex.sfi.SFIToolkit;

public class StH2OModelGlobal {
	/**
	 * getModelCategory never returns UNKNOWN. Methods that branch on a category send UNKNOWN to
	 * their final else, so it is treated like REGRESSION.
	 */
	public static enum ModelCategory {
		BINOMIAL, MULTINOMIAL, REGRESSION, UNKNOWN
	}
	
	/**
	 * Only an exact, case-sensitive "enum" type gives a classification category. For example,
	 * ("enum", 3) gives MULTINOMIAL, ("enum", 2) gives BINOMIAL, and so do ("enum", 1) and
	 * ("enum", 0), because only nlevels above 2 counts as multinomial. Any other type, such as
	 * "real", gives REGRESSION. A null colType throws NullPointerException.
	 */
	public final static ModelCategory getModelCategory(String colType, int nlevels) {
		ModelCategory modelCat;
		if (colType.equals("enum")) {
			if (nlevels > 2)
				modelCat = ModelCategory.MULTINOMIAL;
			else
				modelCat = ModelCategory.BINOMIAL;
		}
		else
			modelCat = ModelCategory.REGRESSION;
		
		return modelCat;
	}

	/**
	 * Each constant carries three strings: the long name matched by getStValue, the short option
	 * name used in every check and error message in this class, and a display label. MPCEABBR and
	 * MPCE share the label "Mean class error" but have different short names, "mpce" and
	 * "meanclasserror".
	 */
	public static enum Metrics {
		ACCURACY("accuracy", "accuracy", "Accuracy"),
		AUC("auc", "auc", "AUC"),
		AUCPR("aucpr", "aucpr", "AUCPR"),
		DEVIANCE("deviance", "deviance", "Deviance"),
		F0POINT5("f0point5", "fhalf", "F0.5"),
		F1("f1", "f1", "F1"),
		F2("f2", "f2", "F2"),
		FNEG("fn", "fn", "False negatives"),
		FNEGRATE("fnr", "fnr", "False-negative rate"),
		FPOS("fp", "fp", "False positives"),
		FPOSRATE("fpr", "fpr", "False-positive rate"),
		GINI("gini", "gini", "Gini coefficient"),
		LOGLOSS("logloss", "logloss", "Log loss"),
		MAE("mae", "mae", "MAE"),
		MAXPCE("max_per_class_error", "maxclasserror", "Max. class error"),
		MCC("mcc", "mcc", "MCC"),
		MINPCA("min_per_class_accuracy", "minclassaccuracy", "Min. class accuracy"),
		MISCLASSIFICATION("misclassification", "misclassification", "Misclassification"),
		MISCLASSIFICATIONCOUNT("misclassification_count", "misclasscount", "Misclassification count"),
		MPCA("mean_per_class_accuracy", "meanclassaccuracy", "Mean class accuracy"),
		MPCEABBR("mpce", "mpce", "Mean class error"),
		MPCE("mean_per_class_error", "meanclasserror", "Mean class error"),
		MSE("mse", "mse", "MSE"),
		PRECISION("precision", "precision", "Precision"),
		R2("r2", "r2", "R-squared"),
		RECALL("recall", "recall", "Recall"),
		RMSE("rmse", "rmse", "RMSE"),
		RMSLE("rmsle", "rmsle", "RMSLE"),
		SPECIFICITY("specificity", "specificity", "Specificity"),
		TNEG("tn", "tn", "True negatives"),
		TNEGRATE("tnr", "tnr", "True-negative rate"),
		TPOS("tp", "tp", "True positives"),
		TPOSRATE("tpr", "tpr", "True-positive rate"),
		TOTALROWS("total_rows", "totalrows", "Total obs.");
		
		/**
		 * Long name, for example "mean_per_class_error". getStValue is the only method here that
		 * matches on it.
		 */
		private final String h2oValue;
		/**
		 * Short option name, for example "meanclasserror". All the is…Exist checks, invalid…Metric
		 * messages and sortGridInDecreaseOrder compare user input against this field.
		 */
		private final String stValue;
		private final String description;
		/**
		 * Lists every constant in declaration order. getStValue searches only this array, so a new
		 * constant must also be added here or getStValue will return null for its long name.
		 */
		private final static Metrics[] ALL = new Metrics[] {
			ACCURACY,
			AUC,
			AUCPR,
			DEVIANCE,
			F0POINT5,
			F1,
			F2,
			FNEG,
			FNEGRATE,
			FPOS,
			FPOSRATE,
			GINI,
			LOGLOSS,
			MAE,
			MAXPCE,
			MCC,
			MINPCA,
			MISCLASSIFICATION,
			MISCLASSIFICATIONCOUNT,
			MPCA,
			MPCEABBR,
			MPCE,
			MSE,
			PRECISION,
			R2,
			RECALL,
			RMSE,
			RMSLE,
			SPECIFICITY,
			TNEG,
			TNEGRATE,
			TPOS,
			TPOSRATE,
			TOTALROWS
		};
		
		/**
		 * Space-separated short names; this one is "logloss meanclasserror auc aucpr gini mse
		 * rmse". These static fields can read stValue because enum constants are constructed
		 * before the enum's other static initializers run.
		 */
		public final static String ESTIMATES_BINARY =
			LOGLOSS.stValue + " "
			+ MPCE.stValue + " "
			+ AUC.stValue + " "
			+ AUCPR.stValue + " "
			+ GINI.stValue + " "
			+ MSE.stValue + " "
			+ RMSE.stValue;
		
		/**
		 * Same as the binary list minus gini: "logloss meanclasserror auc aucpr mse rmse".
		 */
		public final static String ESTIMATES_MULTINOMIAL_AUC =
			LOGLOSS.stValue + " "
			+ MPCE.stValue + " "
			+ AUC.stValue + " "
			+ AUCPR.stValue + " "
			+ MSE.stValue + " "
			+ RMSE.stValue;
		
		/**
		 * For multinomial models without AUC: "logloss meanclasserror mse rmse".
		 */
		public final static String ESTIMATES_MULTINOMIAL_NOAUC =
			LOGLOSS.stValue + " "
			+ MPCE.stValue + " "
			+ MSE.stValue + " "
			+ RMSE.stValue;
		
		/**
		 * Regression list: "deviance mse rmse rmsle mae r2".
		 */
		public final static String ESTIMATES_REGRESSION =
			DEVIANCE.stValue + " "
			+ MSE.stValue + " "
			+ RMSE.stValue + " "
			+ RMSLE.stValue + " "
			+ MAE.stValue + " "
			+ R2.stValue;
		
		/**
		 * isStoppingMetricExist and invalidStoppingMetric both walk this array. Because they read
		 * the same array, the error message always lists exactly the names that pass the check,
		 * and editing the array changes both.
		 */
		private final static Metrics[] STOPPING_BINARY = new Metrics[] {
			LOGLOSS,
			MPCE,
			MISCLASSIFICATION,
			AUC,
			AUCPR,
			MSE,
			RMSE
		};
		
		private final static Metrics[] STOPPING_MULTINOMIAL = new Metrics[] {
			LOGLOSS,
			MPCE,
			MISCLASSIFICATION,
			MSE,
			RMSE
		};
		
		private final static Metrics[] STOPPING_REGRESSION = new Metrics[] {
			DEVIANCE,
			MSE,
			RMSE,
			RMSLE,
			MAE
		};
		
		/**
		 * Searched by isGridMetricExist and listed by invalidGridMetric. It has more entries than
		 * the stopping list, including the F-scores and the per-class measures.
		 */
		private final static Metrics[] GRID_BINARY = new Metrics[] {
			LOGLOSS,
			F1,
			F2,
			F0POINT5,
			ACCURACY,
			PRECISION,
			RECALL,
			SPECIFICITY,
			MISCLASSIFICATION,
			MPCE,
			MAXPCE,
			MPCA,
			MISCLASSIFICATIONCOUNT,
			AUC,
			AUCPR,
			MSE,
			RMSE
		};
		
		private final static Metrics[] GRID_MULTINOMIAL = new Metrics[] {
			LOGLOSS,
			ACCURACY,
			MISCLASSIFICATION,
			MPCE,
			MAXPCE,
			MPCA,
			MISCLASSIFICATIONCOUNT,
			MSE,
			RMSE
		};
		
		private final static Metrics[] GRID_REGRESSION = new Metrics[] {
			DEVIANCE,
			MSE,
			RMSE,
			RMSLE,
			MAE,
			R2
		};
		
		/**
		 * Public arrays; none of the methods in this class reads the CVSUMMARY lists.
		 */
		public final static Metrics[] CVSUMMARY_BINARY = new Metrics[] {
			LOGLOSS,
			F1,
			F2,
			F0POINT5,
			ACCURACY,
			PRECISION,
			RECALL,
			SPECIFICITY,
			MISCLASSIFICATION,
			MPCE,
			MAXPCE,
			MPCA,
			MISCLASSIFICATIONCOUNT,
			AUC,
			AUCPR,
			MSE,
			RMSE
		};
		
		public final static Metrics[] CVSUMMARY_MULTINOMIAL = new Metrics[] {
			LOGLOSS,
			ACCURACY,
			MISCLASSIFICATION,
			MPCE,
			MAXPCE,
			MPCA,
			MISCLASSIFICATIONCOUNT,
			AUC,
			AUCPR,
			MSE,
			RMSE
		};
		
		/**
		 * Same as CVSUMMARY_MULTINOMIAL with AUC and AUCPR removed.
		 */
		public final static Metrics[] CVSUMMARY_MULTINOMIAL_NOAUC = new Metrics[] {
			LOGLOSS,
			ACCURACY,
			MISCLASSIFICATION,
			MPCE,
			MAXPCE,
			MPCA,
			MISCLASSIFICATIONCOUNT,
			MSE,
			RMSE
		};
		
		public final static Metrics[] CVSUMMARY_REGRESS = new Metrics[] {
			DEVIANCE,
			MSE,
			RMSE,
			RMSLE,
			MAE,
			R2
		};
		
		/**
		 * invalidScorehistoryMetric lists these three SCOREHISTORY arrays in its message.
		 */
		public final static Metrics[] SCOREHISTORY_BINARY = new Metrics[] {
			LOGLOSS,
			MISCLASSIFICATION,
			AUC,
			AUCPR,
			RMSE
		};
		
		public final static Metrics[] SCOREHISTORY_MULTINOMIAL = new Metrics[] {
			LOGLOSS,
			MISCLASSIFICATION,
			RMSE
		};
		
		public final static Metrics[] SCOREHISTORY_REGRESS = new Metrics[] {
			DEVIANCE,
			RMSE,
			MAE
		};
		
		Metrics(String h2oValue, String stValue, String description) {
			this.h2oValue = h2oValue;
			this.stValue = stValue;
			this.description = description;
		}
		
		/**
		 * A static accessor that takes the constant as an argument, so a null metric throws
		 * NullPointerException.
		 */
		public final static String getDescription(Metrics metric) {
			return metric.description;
		}
		
		/**
		 * Linear, case-sensitive search of ALL by long name. For example, "f0point5" gives
		 * "fhalf", "mean_per_class_error" gives "meanclasserror", and "mpce" gives "mpce". Any
		 * name not found returns null, so callers must handle null.
		 */
		public final static String getStValue(String metric) {
			for (int i=0; i<Metrics.ALL.length; i++) {
				if (metric.equals(ALL[i].h2oValue))
					return ALL[i].stValue;
			}
			
			return null;
		}
	}
	
	/**
	 * Matches against short names. "meanclasserror" passes for a binary model but
	 * "mean_per_class_error" does not. Any category other than BINOMIAL or MULTINOMIAL, including
	 * UNKNOWN, is checked against the regression list.
	 */
	private static boolean isStoppingMetricExist(ModelCategory modelCat, String metric) {
		if (modelCat.equals(ModelCategory.BINOMIAL)) {
			for (int i=0; i<Metrics.STOPPING_BINARY.length; i++) {
				if (metric.equals(Metrics.STOPPING_BINARY[i].stValue))
					return true;
			}
		} else if (modelCat.equals(ModelCategory.MULTINOMIAL)) {
			for (int i=0; i<Metrics.STOPPING_MULTINOMIAL.length; i++) {
				if (metric.equals(Metrics.STOPPING_MULTINOMIAL[i].stValue))
					return true;
			}
		} else {
			for (int i=0; i<Metrics.STOPPING_REGRESSION.length; i++) {
				if (metric.equals(Metrics.STOPPING_REGRESSION[i].stValue))
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Joins the list as "{bf:a}, {bf:b}, …" and puts "or " before the last entry. For regression
	 * this gives "only one of {bf:deviance}, {bf:mse}, {bf:rmse}, {bf:rmsle}, or {bf:mae} allowed
	 * in option {bf:metric()} for stopping in a regression model".
	 */
	private static int invalidStoppingMetric(ModelCategory modelCat) {
		String error = "only one of ";
		
		if (modelCat.equals(ModelCategory.BINOMIAL)) {
			for (int i=0; i<Metrics.STOPPING_BINARY.length; i++) {
				if (i != Metrics.STOPPING_BINARY.length - 1)
					error = error + "{bf:" + Metrics.STOPPING_BINARY[i].stValue + "}, ";
				else
					error = error + "or {bf:" + Metrics.STOPPING_BINARY[i].stValue + "}";
			}
			
			error = error + " allowed in option {bf:metric()} for stopping in a binary classification model";
		} else if (modelCat.equals(ModelCategory.MULTINOMIAL)) {
			for (int i=0; i<Metrics.STOPPING_MULTINOMIAL.length; i++) {
				if (i != Metrics.STOPPING_MULTINOMIAL.length - 1)
					error = error + "{bf:" + Metrics.STOPPING_MULTINOMIAL[i].stValue + "}, ";
				else
					error = error + "or {bf:" + Metrics.STOPPING_MULTINOMIAL[i].stValue + "}";
			}
			
			error = error + " allowed in option {bf:metric()} for stopping in a multinomial classification model";
		} else {
			for (int i=0; i<Metrics.STOPPING_REGRESSION.length; i++) {
				if (i != Metrics.STOPPING_REGRESSION.length - 1)
					error = error + "{bf:" + Metrics.STOPPING_REGRESSION[i].stValue + "}, ";
				else
					error = error + "or {bf:" + Metrics.STOPPING_REGRESSION[i].stValue + "}";
			}
			
			error = error + " allowed in option {bf:metric()} for stopping in a regression model";
		}
		
		// Printing happens here, so each caller only forwards the code.
		SFIToolkit.errorln(error);
		
		return 198;
	}
	
	/**
	 * Returns 0 when the short name belongs to the category's stopping list. Otherwise it prints
	 * the message and returns 198, the only value invalidStoppingMetric returns.
	 */
	public static int checkStoppingMetric(ModelCategory modelCat, String metric) {
		int rc = 0;
		if (!isStoppingMetricExist(modelCat, metric)) {
			rc = invalidStoppingMetric(modelCat);
			if (rc != 0)
				return rc;
		}
		
		return 0;
	}
	
	/**
	 * Same structure as isStoppingMetricExist, but over the GRID arrays. "f1" passes for a binary
	 * model but fails for multinomial and regression.
	 */
	private static boolean isGridMetricExist(ModelCategory modelCat, String metric) {
		if (modelCat.equals(ModelCategory.BINOMIAL)) {
			for (int i=0; i<Metrics.GRID_BINARY.length; i++) {
				if (metric.equals(Metrics.GRID_BINARY[i].stValue))
					return true;
			}
		} else if (modelCat.equals(ModelCategory.MULTINOMIAL)) {
			for (int i=0; i<Metrics.GRID_MULTINOMIAL.length; i++) {
				if (metric.equals(Metrics.GRID_MULTINOMIAL[i].stValue))
					return true;
			}
		} else {
			for (int i=0; i<Metrics.GRID_REGRESSION.length; i++) {
				if (metric.equals(Metrics.GRID_REGRESSION[i].stValue))
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Builds the message the same way as invalidStoppingMetric; only the list and the "for tuning"
	 * wording differ.
	 */
	private static int invalidGridMetric(ModelCategory modelCat) {
		String error = "only one of ";
		
		if (modelCat.equals(ModelCategory.BINOMIAL)) {
			for (int i=0; i<Metrics.GRID_BINARY.length; i++) {
				if (i != Metrics.GRID_BINARY.length - 1)
					error = error + "{bf:" + Metrics.GRID_BINARY[i].stValue + "}, ";
				else
					error = error + "or {bf:" + Metrics.GRID_BINARY[i].stValue + "}";
			}
			
			error = error + " allowed in option {bf:metric()} for tuning in a binary classification model";
		} else if (modelCat.equals(ModelCategory.MULTINOMIAL)) {
			for (int i=0; i<Metrics.GRID_MULTINOMIAL.length; i++) {
				if (i != Metrics.GRID_MULTINOMIAL.length - 1)
					error = error + "{bf:" + Metrics.GRID_MULTINOMIAL[i].stValue + "}, ";
				else
					error = error + "or {bf:" + Metrics.GRID_MULTINOMIAL[i].stValue + "}";
			}
			
			error = error + " allowed in option {bf:metric()} for tuning in a multinomial classification model";
		} else {
			for (int i=0; i<Metrics.GRID_REGRESSION.length; i++) {
				if (i != Metrics.GRID_REGRESSION.length - 1)
					error = error + "{bf:" + Metrics.GRID_REGRESSION[i].stValue + "}, ";
				else
					error = error + "or {bf:" + Metrics.GRID_REGRESSION[i].stValue + "}";
			}
			
			error = error + " allowed in option {bf:metric()} for tuning in a regression model";
		}
		
		SFIToolkit.errorln(error);
		
		return 198;
	}
	
	/**
	 * Returns 0 on a match, otherwise 198 after the message has been printed.
	 */
	public static int checkGridMetric(ModelCategory modelCat, String metric) {
		int rc = 0;
		if (!isGridMetricExist(modelCat, metric)) {
			rc = invalidGridMetric(modelCat);
			if (rc != 0)
				return rc;
		}
		
		return 0;
	}
	
	/**
	 * Returns true only for the thirteen short names tested here, all measures where a higher
	 * value is better. Every other string gives false, including loss and error names such as
	 * logloss or rmse and unknown names. The match is on short names, so "fhalf" and
	 * "minclassaccuracy" give true, while "f0point5" and "min_per_class_accuracy" give false.
	 */
	public static boolean sortGridInDecreaseOrder(String metric) {
		if (metric.equals(Metrics.ACCURACY.stValue) ||
				metric.equals(Metrics.AUC.stValue) ||
				metric.equals(Metrics.AUCPR.stValue) ||
				metric.equals(Metrics.F0POINT5.stValue) ||
				metric.equals(Metrics.F1.stValue) ||
				metric.equals(Metrics.F2.stValue) ||
				metric.equals(Metrics.MCC.stValue) ||
				metric.equals(Metrics.PRECISION.stValue) ||
				metric.equals(Metrics.R2.stValue) ||
				metric.equals(Metrics.RECALL.stValue) ||
				metric.equals(Metrics.SPECIFICITY.stValue) ||
				metric.equals(Metrics.MINPCA.stValue) ||
				metric.equals(Metrics.MPCA.stValue))
			return true;
		else
			return false;
	}
	
	/**
	 * Public message builder with no matching check method in this class. It always prints and
	 * returns 198, and its text leaves out the "for stopping" or "for tuning" phrase.
	 */
	public static int invalidScorehistoryMetric(ModelCategory modelCat) {
		String error = "only one of ";
		
		if (modelCat.equals(ModelCategory.BINOMIAL)) {
			for (int i=0; i<Metrics.SCOREHISTORY_BINARY.length; i++) {
				if (i != Metrics.SCOREHISTORY_BINARY.length - 1)
					error = error + "{bf:" + Metrics.SCOREHISTORY_BINARY[i].stValue + "}, ";
				else
					error = error + "or {bf:" + Metrics.SCOREHISTORY_BINARY[i].stValue + "}";
			}
			
			error = error + " allowed in option {bf:metric()} for a binary classification model";
		} else if (modelCat.equals(ModelCategory.MULTINOMIAL)) {
			for (int i=0; i<Metrics.SCOREHISTORY_MULTINOMIAL.length; i++) {
				if (i != Metrics.SCOREHISTORY_MULTINOMIAL.length - 1)
					error = error + "{bf:" + Metrics.SCOREHISTORY_MULTINOMIAL[i].stValue + "}, ";
				else
					error = error + "or {bf:" + Metrics.SCOREHISTORY_MULTINOMIAL[i].stValue + "}";
			}
			
			error = error + " allowed in option {bf:metric()} for a multinomial classification model";
		} else {
			for (int i=0; i<Metrics.SCOREHISTORY_REGRESS.length; i++) {
				if (i != Metrics.SCOREHISTORY_REGRESS.length - 1)
					error = error + "{bf:" + Metrics.SCOREHISTORY_REGRESS[i].stValue + "}, ";
				else
					error = error + "or {bf:" + Metrics.SCOREHISTORY_REGRESS[i].stValue + "}";
			}
			
			error = error + " allowed in option {bf:metric()} for a regression model";
		}
		
		SFIToolkit.errorln(error);
		
		return 198;
	}
	
	/* Confusionmatrix extended */
	
	public final static String BIN_F1 = "f1";
	/**
	 * The BIN_ strings are compile-time constants, which is what allows them to serve as case
	 * labels in getBinMetricDescription.
	 */
	public final static String BIN_F2 = "f2";
	public final static String BIN_F0POINT5 = "f0point5";
	public final static String BIN_ACCURACY = "accuracy";
	public final static String BIN_PRECISION = "precision";
	public final static String BIN_RECALL = "recall";
	public final static String BIN_SPECIFICITY = "specificity";
	public final static String BIN_MIN_PER_CLASS_ACCURACY = "min_per_class_accuracy";
	public final static String BIN_MEAN_PER_CLASS_ACCURACY = "mean_per_class_accuracy";
	public final static String BIN_TNS = "tn";
	public final static String BIN_FNS = "fn";
	public final static String BIN_TPS = "tp";
	public final static String BIN_FPS = "fp";
	public final static String BIN_TNR = "tnr";
	public final static String BIN_FNR = "fnr";
	public final static String BIN_TPR = "tpr";
	public final static String BIN_FPR = "fpr";
	public final static String BIN_MCC = "mcc";
	
	/**
	 * Display labels listed in the same order as the BIN_ constants, eighteen in both: F1, F2,
	 * F0.5, and so on through MCC.
	 */
	public final static String[] BIN_METRICS = new String[] {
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
	 * Returns a lowercase prose label. Accuracy, precision, recall and specificity come back as
	 * the input string itself. Any unrecognised name falls through to "F1" rather than an error,
	 * and a null metric throws NullPointerException from the switch.
	 */
	public static String getBinMetricDescription(String metric) {
		switch (metric) {
			case BIN_F1:
				return "F1";
			case BIN_F2:
				return "F2";
			case BIN_F0POINT5:
				return "F0.5";
			case BIN_ACCURACY:
			case BIN_PRECISION:
			case BIN_RECALL:
			case BIN_SPECIFICITY:
				return metric;
			case BIN_MIN_PER_CLASS_ACCURACY:
				return "minimum class accuracy";
			case BIN_MEAN_PER_CLASS_ACCURACY:
				return "mean class accuracy";
			case BIN_TNS:
				return "true negatives";
			case BIN_FNS:
				return "false negatives";
			case BIN_TPS:
				return "true positives";
			case BIN_FPS:
				return "false positives";
			case BIN_TNR:
				return "true-negative rate";
			case BIN_FNR:
				return "false-negative rate";
			case BIN_TPR:
				return "true-positive rate";
			case BIN_FPR:
				return "false-positive rate";
			case BIN_MCC:
				return "MCC (Matthews correlation coefficient)";
			default:
				return "F1";
		}
	}
	
	/**
	 * Compares against the BIN_ strings, which are long names such as "f0point5" and
	 * "min_per_class_accuracy". The message, however, shows the short names, so input should first
	 * pass through getH2OMetric, which maps "fhalf" to "f0point5" and "minclassaccuracy" to
	 * "min_per_class_accuracy".
	 */
	public static int checkBinMetric(String metric) {
		if (!(metric.equals(BIN_F1) ||
				metric.equals(BIN_F2) ||
				metric.equals(BIN_F0POINT5) ||
				metric.equals(BIN_ACCURACY) ||
				metric.equals(BIN_PRECISION) ||
				metric.equals(BIN_RECALL) ||
				metric.equals(BIN_SPECIFICITY) ||
				metric.equals(BIN_MIN_PER_CLASS_ACCURACY) ||
				metric.equals(BIN_MEAN_PER_CLASS_ACCURACY) ||
				metric.equals(BIN_TNS) ||
				metric.equals(BIN_FNS) ||
				metric.equals(BIN_TPS) ||
				metric.equals(BIN_FPS) ||
				metric.equals(BIN_TNR) ||
				metric.equals(BIN_FNR) ||
				metric.equals(BIN_TPR) ||
				metric.equals(BIN_FPR) ||
				metric.equals(BIN_MCC))) {
			SFIToolkit.errorln("only one of {bf:f1}, {bf:f2}, {bf:fhalf}, {bf:accuracy}, {bf:precision}, {bf:recall}, "
					+ "{bf:specificity}, {bf:minclassaccuracy}, {bf:meanclassaccuracy}, {bf:tn}, {bf:fn}, {bf:tp}, "
					+ "{bf:fp}, {bf:tnr}, {bf:fnr}, {bf:tpr}, {bf:fpr}, or {bf:mcc} allowed in option {bf:metric()}");
			// Returns the same code that the other check methods return on failure.
			return 198;
		}
		
		return 0;
	}
	
	/* Utilities */
	
	public static String getMetricDescription(String metric) {
		// Accepts both spellings of many metrics. For example, "pr_auc" and "aucpr" both give
		// "AUCPR", and "mrd" gives "Mean residual deviance". An unknown name is returned as given,
		// so the result is never null for non-null input.
		String res = null;
		
		switch (metric) {
			case "accuracy":
				res = "Accuracy";
				break;
			case "auc":
				res = "AUC";
				break;
			case "deviance":
				res = "Deviance";
				break;
			case "err":
			case "misclassification":
			case "misclassification_error":
				res = "Misclassification";
				break;
			case "err_count":
			case "misclasscount":
				res = "Misclassification count";
				break;
			case "fhalf":
			case "f0point5":
				res = "F0.5";
				break;
			case "f1":
				res = "F1";
				break;
			case "f2":
				res = "F2";
				break;
			case "lift_top_group":
				res = "Lift top group";
				break;
			case "logloss":
				res = "Log loss";
				break;
			case "mae":
				res = "MAE";
				break;
			case "maxclasserror":
			case "max_per_class_error":
				res = "Max. class error";
				break;
			case "mcc":
				res = "MCC";
				break;
			case "meanclassaccuracy":
			case "mean_per_class_accuracy":
				res = "Mean class accuracy";
				break;
			case "meanclasserror":
			case "mean_per_class_error":
				res = "Mean class error";
				break;
			case "mrd":
			case "mean_residual_deviance":
				res = "Mean residual deviance";
				break;
			case "mse":
				res = "MSE";
				break;
			case "precision":
				res = "Precision";
				break;
			case "pr_auc":
			case "aucpr":
				res = "AUCPR";
				break;
			case "r2":
				res = "R-squared";
				break;
			case "recall":
				res = "Recall";
				break;
			case "residual_deviance":
				res = "Residual deviance";
				break;
			case "rmse":
				res = "RMSE";
				break;
			case "rmsle":
				res = "RMSLE";
				break;
			case "specificity":
				res = "Specificity";
				break;
			default:
				res = metric;
				break;
		}
		
		return res;
	}
	
	public static String formalizeMetric(String metric) {
		String res = null;
		
		// Case-sensitive, which is why "Classification" and "classification" need separate cases.
		// "CLASSIFICATION", or any other string, is returned unchanged.
		switch (metric) {
		case "pr_auc":
			res = "aucpr";
			break;
		case "Classification":
			res = "Misclassification";
			break;
		case "classification":
			res = "misclassification";
			break;
		default:
			res = metric;
			break;
		}
		
		return res;
	}
	
	public static String getMetricStripName(String metric) {
		String res = null;
		// Lowercasing first lets mixed-case labels match. For example, "R-Squared" gives "r2",
		// "F0.5" gives "fhalf", and "Mean_Per_Class_Error" gives "meanclasserror". Spaces are not
		// converted, so only underscore forms such as "max._class_error" match.
		metric = metric.toLowerCase();
		
		switch (metric) {
			case "mcc":
			case "absolute_mcc":
				res = "mcc";
				break;
			case "accuracy":
				res = "accuracy";
				break;
			case "auc":
				res = "auc";
				break;
			case "aucpr":
				res = "aucpr";
				break;
			case "misclassification_error":
				res = "misclassification";
				break;
			case "misclassification_count":
				res = "misclasscount";
				break;
			case "f0.5":
				res = "fhalf";
				break;
			case "f1":
				res = "f1";
				break;
			case "f2":
				res = "f2";
				break;
			case "logloss":
				res = "logloss";
				break;
			case "mae":
				res = "mae";
				break;
			case "max._class_error":
			case "max_class_error":
			case "max_per_class_error":
				res = "maxclasserror";
				break;
			case "mean_class_accuracy":
			case "mean_per_class_accuracy":
				res = "meanclassaccuracy";
				break;
			case "mean_class_error":
			case "mean_class._error":
			case "mean_per_class_error":
				res = "meanclasserror";
				break;
			case "min._class_accuracy":
			case "min_class_accuracy":
			case "min_per_class_accuracy":
				res = "minclassaccuracy";
				break;
			// The result "mrd" is a short name that getMetricDescription can turn back into "Mean
			// residual deviance".
			case "mean_residual_deviance":
				res = "mrd";
				break;
			case "mse":
				res = "mse";
				break;
			case "precision":
				res = "precision";
				break;
			case "r-squared":
				res = "r2";
				break;
			case "recall":
				res = "recall";
				break;
			case "residual_deviance":
				res = "deviance";
				break;
			case "rmse":
				res = "rmse";
				break;
			case "rmsle":
				res = "rmsle";
				break;
			case "specificity":
				res = "specificity";
				break;
			case "true_negative_rate":
			case "true-negative_rate":
				res = "tnr";
				break;
			case "false_negative_rate":
			case "false-negative_rate":
				res = "fnr";
				break;
			case "false_positive_rate":
			case "false-positive_rate":
				res = "fpr";
				break;
			case "true_positive_rate":
			case "true-positive_rate":
				res = "tpr";
				break;
			case "true_negatives":
				res = "tn";
				break;
			case "false_negatives":
				res = "fn";
				break;
			case "false_positives":
				res = "fp";
				break;
			case "true_positives":
				res = "tp";
				break;
			default:
				// The default returns the lowercased input, not the caller's original string, so
				// for example "Gini" becomes "gini".
				res = metric;
				break;
		}
		
		return res;
	}
	
	public static String getH2OMetric(String metric) {
		String res = null;
		// Also lowercases first, so an unknown name comes back lowercased. It maps short names and
		// abbreviations to long names: "FHALF" gives "f0point5", "maxpcerr" gives
		// "max_per_class_error", and "mccorr" gives "mcc".
		metric = metric.toLowerCase();
		
		switch (metric) {
			case "fhalf":
				res = "f0point5";
				break;
			case "tneg":
				res = "tn";
				break;
			case "fneg":
				res = "fn";
				break;
			case "tpos":
				res = "tp";
				break;
			case "fpos":
				res = "fp";
				break;
			case "tnegrate":
				res = "tnr";
				break;
			case "fnegrate":
				res = "fnr";
				break;
			case "tposrate":
				res = "tpr";
				break;
			case "fposrate":
				res = "fpr";
				break;
			case "meanclasserror":
			case "meanpcerr":
				res = "mean_per_class_error";
				break;
			case "maxclasserror":
			case "maxpcerr":
				res = "max_per_class_error";
				break;
			case "minclassaccuracy":
			case "minpcacc":
				res = "min_per_class_accuracy";
				break;
			case "meanclassaccuracy":
			case "meanpcacc":
				res = "mean_per_class_accuracy";
				break;
			// Both spellings end up as "misclassification", so a name that is already long passes
			// through unchanged.
			case "misclassification":
			case "misclasserror":
				res = "misclassification";
				break;
			case "misclasscount":
			case "misclasscnt":
				res = "misclassification_count";
				break;
			case "mccorr":
				res = "mcc";
				break;
			default:
				res = metric;
				break;
		}
		
		return res;
	}
	
	public static String getH2OCVMethod(String input) {
		String res;
		
		// Only "stratify" is renamed, to "stratified". "modulo", "random" and any other string are
		// returned as given, case-sensitively.
		switch (input) {
		case "modulo":
			res = "modulo";
			break;
		case "random":
			res = "random";
			break;
		case "stratify":
			res = "stratified";
			break;
		default:
			res = input;
			break;
		}
		
		return res;
	}
	
	public static String getH2OCatEncoder(String input) {
		String res;
		
		// Renames four option names, for example "onehotexplicit" to "one_hot_explicit" and
		// "enumfreq" to "enum_limited". "binary", "enum", "eigen" and unknown strings are returned
		// unchanged. There is no lowercasing, so "OneHotExplicit" also passes through unchanged.
		switch (input) {
		case "onehotexplicit":
			res = "one_hot_explicit";
			break;
		case "binary":
			res = "binary";
			break;
		case "sortbyresponse":
			res = "sort_by_response";
			break;
		case "enumfreq":
			res = "enum_limited";
			break;
		case "label":
			res = "label_encoder";
			break;
		case "enum":
			res = "enum";
			break;
		case "eigen":
			res = "eigen";
			break;
		default:
			res = input;
			break;
		}
		
		return res;
	}
}
