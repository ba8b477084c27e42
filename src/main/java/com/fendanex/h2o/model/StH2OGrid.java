/*
 * Runs a hyperparameter grid search on an H2O cluster and reports the results to the host through
 * matrices, macros and scalars. parseGrid must run first: it turns the user's grid text into the
 * hyper_parameters string, the search settings and orgHyperParams. train posts the search, polls
 * the job and fetches the grid sorted by sortMetric. It then sets id and bestHyperParams, which
 * storeGridSummary and storeHyperParameterValues read afterwards. The static helpers stand alone:
 * getCustomizeGridSummaryTable fetches a grid by id, tabulates its top rows and records the model
 * names and row count that queryGridSummary later publishes.
 */
package com.fendanex.h2o.model;

import com.fendanex.h2o.StH2OError;
import com.fendanex.h2o.StH2OJob;
import com.fendanex.h2o.StH2OUtil;
import com.fendanex.h2o.frame.StH2OFrame;
import com.fendanex.h2o.frame.StH2OFrameUtil;
import com.fendanex.h2o.model.StH2OModelGlobal.ModelCategory;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.Matrix;
import com.fendanex.sfi.Missing;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.Scalar;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class StH2OGrid {
	
	/**
	 * Space-separated names of the models in the last table built by getCustomizeGridSummaryTable,
	 * in the same order as that table's ID column; shared by all instances.
	 */
	public static String current_grid_models = null;
	/**
	 * Number of rows in that table; stays 0 until a table is built, and queryGridSummary publishes
	 * it as grid_max_id.
	 */
	public static int current_grid_max_id = 0;
	
	/**
	 * Grid key on the cluster; train sets it from the finished job's destination key and
	 * storeGridSummary publishes it.
	 */
	private String id = null;
	
	/**
	 * Built by buildHyperParams in the form "{ntrees: [50,100], max_depth: [3,5]}" and sent
	 * unchanged as hyper_parameters.
	 */
	private String hyperParams;
	
	/**
	 * Raw user key to value text, with the wrapping characters still on the value;
	 * storeHyperParameterValues reads its first and last listed values.
	 */
	HashMap<String, String> orgHyperParams = null;
	/**
	 * Filled by train from the first summary row and keyed by the user-style names, so its keys
	 * line up with orgHyperParams.
	 */
	HashMap<String, String> bestHyperParams = null;
	
	private int strategy;     // 0 -- Cartesian, 1 -- Random Discrete
	
    private int maxModels;    // for Random Discrete
    private double maxRuntime; // for Random Discrete
    private long seed; // for Random Discrete
    
    /**
     * Chosen in parseGrid from the model category unless sortby() overrides it; it orders the grid
     * that train fetches, so it decides which model counts as best.
     */
    private String sortMetric;    
    
    private int stopRound;    // for Random Discrete
    private String stopMetric; // for Random Discrete
    private double stopTolerance; // for Random Discrete
   
    /**
     * Sent to the server for both strategies, with the default of 0 when no option sets it.
     */
    private int parallelism;
    
    
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSortMetric() {
		return sortMetric;
	}

	public void setSortMetric(String sortMetric) {
		this.sortMetric = sortMetric;
	}

	
	/**
	 * Returns 0 on success or a nonzero code; the grid text is "<hyperparameters>,<options>". The
	 * options part is read only when splitting on "," gives exactly two pieces; with any other
	 * count, all settings keep their defaults.
	 */
	public int parseGrid(StH2OParameters params) {
    	StH2OFrame trainFrame = params.getTrainingH2OFrame();
    	String response = params.getResponseCol();
    	String predictors = params.getPredictorCols();
    	String grid = params.getGrid();
    	if (grid == null) {
    		return StH2OError.hyperparameterTuningNotPerformed();
    	}
    	
    	String[] trainColumns = trainFrame.getColNames();
    	
    	// The response column's type and number of levels decide the model category, which sets
    	// the default sort metric and is checked against any sortby() or metric() value.
    	int responseIdx = StH2OFrameUtil.getColumnIndex(trainColumns,  response);
    	
    	String responseType = trainFrame.getColTypes()[responseIdx];
        int responseLevels = trainFrame.getCardinality()[responseIdx];
    	
    	ModelCategory modelCat = StH2OModelGlobal.getModelCategory(responseType, responseLevels);
    	// Number of space-separated predictor names; buildHyperParams uses it as the upper bound
    	// for mtries values.
    	long numCols = predictors.split(" ").length;
    	
    	
    	String [] gridspec = grid.split(",");
    	String gridopts = null;
    	if (gridspec.length == 2)
    		gridopts = gridspec[1];
    	       	
    	// Also fills orgHyperParams. A null result means an mtries value was too large, and
    	// buildHyperParams has already printed the error.
    	hyperParams = buildHyperParams(gridspec[0], numCols);
    	if(hyperParams==null)
    		return 198;
    	
    	// default values 
    	strategy = 0;     // 0 -- Cartesian, 1 -- Random Discrete
        
    	// Zero or negative limits mean "not set"; train and storeGridSummary send or report them
    	// only when they are positive (seed only when it is nonnegative).
    	maxModels = 0;
    	maxRuntime = 0;
    	seed = -1;
        
        // Classification models sort by logloss by default and all other models by deviance.
        if (modelCat.equals(ModelCategory.BINOMIAL) || modelCat.equals(ModelCategory.MULTINOMIAL))
        {
        	sortMetric = "logloss";
        }
        else
        {
        	sortMetric = "deviance";
        }
        
        stopRound = 0;
        stopMetric = null;
        stopTolerance = -1.0;
        
        parallelism = 0;
    	
        // Each option is found by a substring search for its keyword, and its value is the text
        // between the next "(" and the next ")". For "strategy(randomdiscrete) maxmodels(20)" this
        // gives strategy 1 and maxModels 20. A non-numeric value in a numeric option throws out of
        // this method.
        if (gridopts != null) {
        	// strategy
	        int pos = gridopts.indexOf("strategy");
	        if (pos >= 0) {
	        	int pos1 = gridopts.indexOf("(", pos);
	        	int pos2 = gridopts.indexOf(")", pos);
	        	// Any value other than randomdiscrete selects the Cartesian strategy.
	        	if (gridopts.substring(pos1+1, pos2).equals("randomdiscrete")) {
	        		strategy = 1;
	        	}
	        	else
	        	{
	        		strategy = 0;
	        	}
	        }
	        
	        // max no. of models
	        pos = gridopts.indexOf("maxmodels");
	        if (pos >= 0) {
	        	int pos1 = gridopts.indexOf("(", pos);
	        	int pos2 = gridopts.indexOf(")", pos);
	        	maxModels = Integer.parseInt(gridopts.substring(pos1+1, pos2));
	        }
	        
	        // max_runtime_secs
	        pos = gridopts.indexOf("maxruntime");
	        if (pos >= 0) {
	        	int pos1 = gridopts.indexOf("(", pos);
	        	int pos2 = gridopts.indexOf(")", pos);
	        	maxRuntime = Double.parseDouble(gridopts.substring(pos1+1, pos2));
	        }
	        
	        // seed
	        pos = gridopts.indexOf("seed");
	        if (pos >= 0) {
	        	int pos1 = gridopts.indexOf("(", pos);
	        	int pos2 = gridopts.indexOf(")", pos);
	        	seed = Long.parseLong(gridopts.substring(pos1+1, pos2));
	        }
	        
	        // sortby
	        pos = gridopts.indexOf("sortby");
	        if (pos >= 0) {
	        	int pos1 = gridopts.indexOf("(", pos);
	        	int pos2 = gridopts.indexOf(")", pos);
	        	sortMetric = gridopts.substring(pos1+1, pos2).trim();
	        	// A positive result from checkGridMetric rejects a metric that does not fit the
	        	// model category, and the method stops with 198 before reading any later option.
	        	if (StH2OModelGlobal.checkGridMetric(modelCat, sortMetric) > 0) {
	        		return 198;
	        	}
	        }
	        
	        
	        // rounds
	        pos = gridopts.indexOf("round");
	        if (pos >= 0) {
	        	int pos1 = gridopts.indexOf("(", pos);
	        	int pos2 = gridopts.indexOf(")", pos);
	        	stopRound = Integer.parseInt(gridopts.substring(pos1+1, pos2));
	        }
	        
	        // metric for early stopping
	        pos = gridopts.indexOf("metric");
	        if (pos >= 0) {
	        	int pos1 = gridopts.indexOf("(", pos);
	        	int pos2 = gridopts.indexOf(")", pos);
	        	stopMetric = gridopts.substring(pos1+1, pos2).trim();
	        	// The stopping metric is checked against the model category in the same way as the
	        	// sort metric.
	        	if (StH2OModelGlobal.checkStoppingMetric(modelCat, stopMetric) > 0) {
	        		return 198;
	        	}
	        }
	        // tolerance for early stopping
	        pos = gridopts.indexOf("tolerance");
	        if (pos >= 0) {
	        	int pos1 = gridopts.indexOf("(", pos);
	        	int pos2 = gridopts.indexOf(")", pos);
	        	stopTolerance = Double.parseDouble(gridopts.substring(pos1+1, pos2));
	        }
	        
	        // parallelism
	        pos = gridopts.indexOf("parallelism");
	        if (pos >= 0) {
	        	int pos1 = gridopts.indexOf("(", pos);
	        	int pos2 = gridopts.indexOf(")", pos);
	        	parallelism = Integer.parseInt(gridopts.substring(pos1+1, pos2));
	        }
        }
        
        return 0;
    }
	
	/**
	 * Splits the text on "&" into "key:value" entries and strips one character from each end of
	 * the key. For example, "ntrees":(50 100)&"maxdepth":(3 5) gives "{ntrees: [50,100],
	 * max_depth: [3,5]}". Entries come out in HashMap order, not input order.
	 */
	@SuppressWarnings("unchecked")
	private String buildHyperParams(String hyperParams, long numCols) 
	{
		String hp = null;
		HashMap<String, String> map = new HashMap<>();
		
		String[] pars = hyperParams.split("&");
		String [] p = null;
		for (int i=0; i<pars.length; i++) {
			// Skips the empty pieces left by a leading, trailing or doubled "&".
			if (pars[i].equals("")) continue;
			p = pars[i].split(":");
			map.put(p[0].substring(1, p[0].length()-1), p[1]);
		}
		
		// Stored before any translation so that storeHyperParameterValues can later read the
		// user's own value lists.
		orgHyperParams = map;
		hp = "{";
		
		// Keys outside the recognized set stay in orgHyperParams but add nothing to the result.
		for (Object key : map.keySet()) {
			String val = map.get(key).toString();
			// Strips one wrapping character from each end and splits on single spaces. Values are
			// copied as text and are not parsed, except for mtries.
			String[] vals = val.substring(1, val.length()-1).split(" ");
			String tmp = null;
			
			// The separator test looks at the text built so far, not the loop index, because
			// unrecognized keys append nothing and the first written entry must not get a leading
			// comma.
			if (!hp.equals("{")) { // not the first entry
				hp += ", ";
			}
			
			// Each branch joins the values into a bracketed comma list and renames the user key to
			// the server parameter name, for example maxdepth becoming max_depth.
			if(key.toString().equals("ntrees")) {
				tmp = "[";
				for(int i=0; i<vals.length; i++) {
					if(i==0) {
						tmp += vals[i];
					}
					else {
						tmp += ","+vals[i];
					}
				}
				tmp += "]";
				hp += "ntrees: " + tmp;
			}
			else if(key.toString().equals("maxdepth")) {
				tmp = "[";
				for(int i=0; i<vals.length; i++) {
					if(i==0) {
						tmp += vals[i];
					}
					else {
						tmp += ","+vals[i];
					}
				}
				tmp += "]";
				hp += "max_depth: " + tmp;
			}
			else if(key.toString().equals("minrows")) {
				tmp = "[";
				for(int i=0; i<vals.length; i++) {
					if(i==0) {
						tmp += vals[i];
					}
					else {
						tmp += ","+vals[i];
					}
				}
				tmp += "]";
				hp += "min_rows: " + tmp;
			}
			else if(key.toString().equals("learnrate")) {
				tmp = "[";
				for(int i=0; i<vals.length; i++) {
					if(i==0) {
						tmp += vals[i];
					}
					else {
						tmp += ","+vals[i];
					}
				}
				tmp += "]";
				hp += "learn_rate: " + tmp;
			}
			else if(key.toString().equals("learnrateanneal")) {
				tmp = "[";
				for(int i=0; i<vals.length; i++) {
					if(i==0) {
						tmp += vals[i];
					}
					else {
						tmp += ","+vals[i];
					}
				}
				tmp += "]";
				hp += "learn_rate_annealing: " + tmp;
			}
			else if(key.toString().equals("samplerate")) {
				tmp = "[";
				for(int i=0; i<vals.length; i++) {
					if(i==0) {
						tmp += vals[i];
					}
					else {
						tmp += ","+vals[i];
					}
				}
				tmp += "]";
				hp += "sample_rate: " + tmp;
			}
			else if(key.toString().equals("colsamplerate")) {
				tmp = "[";
				for(int i=0; i<vals.length; i++) {
					if(i==0) {
						tmp += vals[i];
					}
					else {
						tmp += ","+vals[i];
					}
				}
				tmp += "]";
				hp += "col_sample_rate: " + tmp;
			}
			else if(key.toString().equals("minsplitimprove")) {
				tmp = "[";
				for(int i=0; i<vals.length; i++) {
					if(i==0) {
						tmp += vals[i];
					}
					else {
						tmp += ","+vals[i];
					}
				}
				tmp += "]";
				hp += "min_split_improvement: " + tmp;
			}
			else if(key.toString().equals("nbinscont")) {
				tmp = "[";
				for(int i=0; i<vals.length; i++) {
					if(i==0) {
						tmp += vals[i];
					}
					else {
						tmp += ","+vals[i];
					}
				}
				tmp += "]";
				hp += "nbins: " + tmp;
			}
			else if(key.toString().equals("nbinscat")) {
				tmp = "[";
				for(int i=0; i<vals.length; i++) {
					if(i==0) {
						tmp += vals[i];
					}
					else {
						tmp += ","+vals[i];
					}
				}
				tmp += "]";
				hp += "nbins_cats: " + tmp;
			}
			else if(key.toString().equals("nbinsroot")) {
				tmp = "[";
				for(int i=0; i<vals.length; i++) {
					if(i==0) {
						tmp += vals[i];
					}
					else {
						tmp += ","+vals[i];
					}
				}
				tmp += "]";
				hp += "nbins_top_level: " + tmp;
			}
			else if(key.toString().equals("mtries")) {
				tmp = "[";
				for(int i=0; i<vals.length; i++) {
					// Each mtries value must parse as an integer no greater than numCols. With 4
					// predictors, a value of 5 prints the error and drops the whole string.
					if(Integer.parseInt(vals[i]) > numCols) {
						SFIToolkit.errorln("option {bf:predsampvalue()} requires a value less than or equal to the number of predictors");
						return null;
					}
					if(i==0) {
						tmp += vals[i];
					}
					else {
						tmp += ","+vals[i];
					}
				}
				tmp += "]";
				hp += "mtries: " + tmp;
			}
		}
		
		hp += "}";
		
		return hp;

	}
	
	/**
	 * Reverses the renaming done in buildHyperParams, turning a server name back into the user
	 * key; returns null for any name it does not know.
	 */
	private String getGridParameterName(String para) {
		String res = null;
		switch (para) {
			case "ntrees":
				res = "ntrees";
    			break;
    		case "max_depth":
    			res = "maxdepth";
    			break;
    		case "min_rows":
    			res = "minrows";
    			break;
    		case "learn_rate":
    			res = "learnrate";
    			break;
    		case "learn_rate_annealing":
    			res = "learnrateanneal";
    			break;
    		case "sample_rate":
    			res = "samplerate";
    			break;
    		case "col_sample_rate":
    			res = "colsamplerate";
    			break;
    		case "min_split_improvement":
    			res = "minsplitimprove";
    			break;
    		case "nbins":
    			res = "nbinscont";
    			break;
    		case "nbins_cats":
    			res = "nbinscat";
    			break;
    		case "nbins_top_level":
    			res = "nbinsroot";
    			break;
    		case "mtries":
    			res = "mtries";
    			break;    			
		}
		
		return res;
	}
	
	/**
	 * Accepts both the user and the server spelling and returns the short name used for table
	 * columns and matrix rows; returns null for any name it does not know.
	 */
	public static String getGridParameterPrintName(String para) {
		String res = null;
		switch (para) {
			case "ntrees":
				res = "ntrees";
    			break;
    		case "maxdepth":
    		case "max_depth":
    			res = "maxdepth";
    			break;
    		case "minrows":
    		case "min_rows":
    			res = "minobsleaf";
    			break;
    		case "learnrate":
    		case "learn_rate":
    			res = "lrate";
    			break;
    		case "learnrateanneal":
    		case "learn_rate_annealing":
    			res = "lratedecay";
    			break;
    		case "samplerate":
    		case "sample_rate":
    			res = "samprate";
    			break;
    		case "colsamplerate":
    		case "col_sample_rate":
    			res = "predsamprate";
    			break;
    		case "minsplitimprove":
    		case "min_split_improvement":
    			res = "minsplitthreshold";
    			break;
    		case "nbinscont":
    		case "nbins":
    			res = "binscont";
    			break;
    		case "nbinscat":
    		case "nbins_cats":
    			res = "binscat";
    			break;
    		case "nbinsroot":
    		case "nbins_top_level":
    			res = "binsroot";
    			break;    	
    		case "mtries":
    			res = "predsampvalue";
    			break;
		}
		
		return res;
	}
	
	/**
	 * Gives the descriptive label for either spelling, used as column names and in the
	 * hyperparameter description macro.
	 */
	public static String getGridParameterLongName(String para) {
		String res = null;
		switch (para) {
			case "ntrees":
				res = "Number of trees";
    			break;
    		case "maxdepth":
    		case "max_depth":
    			res = "Max. tree depth";
    			break;
    		case "minrows":
    		case "min_rows":
    			res = "Min. obs. leaf split";
    			break;
    		case "learnrate":
    		case "learn_rate":
    			res = "Learning rate";
    			break;
    		case "learnrateanneal":
    		case "learn_rate_annealing":
    			res = "Learning rate decay";
    			break;
    		case "samplerate":
    		case "sample_rate":
    			res = "Sampling rate";
    			break;
    		case "colsamplerate":
    		case "col_sample_rate":
    			res = "Pred. sampling rate";
    			break;
    		case "minsplitimprove":
    		case "min_split_improvement":
    			res = "Min. split thresh.";
    			break;
    		case "nbinscont":
    		case "nbins":
    			res = "No. of bins cont.";
    			break;
    		case "nbinscat":
    		case "nbins_cats":
    			res = "No. of bins cat.";
    			break;
    		case "nbinsroot":
    		case "nbins_top_level":
    			res = "No. of bins root";
    			break;    	
    		case "mtries":
    			res = "Pred. sampling value";
    			break;
		}
		
		return res;
	}
	
	/**
	 * Fetches a grid by id, asking the server to sort its models by the given metric. Three
	 * metrics are renamed to the server's summary column names, and the direction comes from
	 * sortGridInDecreaseOrder. If the metric has no server name, no sort settings are sent. Row 0
	 * of the reply is treated as the best model, so the sort decides which model that is.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject getGrid(StH2OCluster stcluster, String id, String metric) 
	{
		Map<String, Object> stgridspec = new LinkedHashMap<>();
		
		String h2ometric = StH2OModelGlobal.getH2OMetric(metric);
		
		if (h2ometric != null) {
			if (h2ometric.equals("deviance")) {
				stgridspec.put("sort_by", "mean_residual_deviance");
			}
			else if (h2ometric.equals("misclassification")) {
				stgridspec.put("sort_by", "err");
			}
			else if (h2ometric.equals("misclassification_count")) {
				stgridspec.put("sort_by", "err_count");
			}
			else
			{
				stgridspec.put("sort_by", h2ometric);
			}
			
			if (StH2OModelGlobal.sortGridInDecreaseOrder(metric)) {
				stgridspec.put("decreasing", "true");
			}
			else
				stgridspec.put("decreasing", "false");
		}	
		
		
		return stcluster.stconn.doH2ORequest("/99/Grids/"+id, "GET", stgridspec, null);
	}
	
	/**
	 * Copies the hyper_names array; a missing field or wrong type returns null instead of
	 * throwing.
	 */
	public String[] getGridHyperParams(JSONObject grid) {
		String[] hyperNames = null;
		try {
			JSONArray hnames = (JSONArray)grid.get("hyper_names");
			hyperNames = new String[hnames.size()];
			for (int i=0; i<hnames.size(); i++) {
				hyperNames[i] = (String)hnames.get(i);
			}
		} catch (Exception e) {
			return null;
		}
		
		return hyperNames;
	}
	
	/**
	 * Returns one row per model, with one column per hyperparameter in hyper_names order and the
	 * sort metric as the last column. The server's summary data is stored by column: data[k] holds
	 * the whole k-th column. Each output column is matched to a summary column by name. For
	 * example, hyper_names [ntrees, max_depth] and sort_by logloss give three columns, with the
	 * last one read from the logloss column.
	 */
	public double[][] getGridSummaryData(JSONObject grid) {
		double[][] gridValue = null;
		
		try {
			JSONArray modelIds = (JSONArray) grid.get("model_ids");
			String sortBy = (String) grid.get("sort_by");
			String[] hyperNames = getGridHyperParams(grid);
			
			JSONObject sumTable = (JSONObject)grid.get("summary_table");
			
			JSONArray sumColumns = (JSONArray)sumTable.get("columns");
			
			JSONArray gridData = (JSONArray)sumTable.get("data");
			
			// The number of rows comes from model_ids, so each summary column is expected to have
			// one entry per model.
			gridValue = new double[modelIds.size()][hyperNames.length+1];
			
			int[] colIndex = new int[hyperNames.length+1];
			// An output column whose name matches no summary column keeps index 0.
			for (int i=0; i<(hyperNames.length+1); ++i) {
				for (int j=0; j<sumColumns.size(); ++j) {
					JSONObject jobj = (JSONObject) sumColumns.get(j);
					String coln = (String)jobj.get("name"); 
					if (i == hyperNames.length) { // the last column
						if (coln.equals(sortBy)) {							
							colIndex[i] = j;
							break;
						}
					}
					else {
						if (coln.equals(hyperNames[i])) {
							colIndex[i] = j;
							break;
						}
					}
				}
			}
			
			for (int i=0; i<(hyperNames.length+1); ++i) {
				JSONArray rowdata = (JSONArray)gridData.get(colIndex[i]);
				for (int j=0; j<rowdata.size(); ++j) {
					String sval = rowdata.get(j).toString();
					// NaN and infinite values become the host's missing value instead of being
					// parsed.
					if (sval.equals("NaN") || sval.equals("-Infinity") || sval.equals("Infinity")) {
						gridValue[j][i] = Missing.getValue();
					}
					else
					{
						gridValue[j][i] = Double.parseDouble(sval);
					}
				}
			}	
		} catch (Exception e) {
			return null;
		}
		return gridValue;
	}
	
	/**
	 * Returns the name of the best model, an error result from StH2OError, or null after printing
	 * a job exception. The algorithm's own parameters are sent along with hyper_parameters,
	 * search_criteria and parallelism.
	 */
	@SuppressWarnings("unchecked")
	public String train(StH2OCluster stcluster, StH2OModel stmodel) {
		Map<String, Object> params = stmodel.get_Parms().buildParms();
		
		params.put("hyper_parameters", hyperParams);
		
		Map<String, Object> stgridopts = new LinkedHashMap<>();
		
		// strategy
    	if (strategy == 0) {
    		stgridopts.put("strategy", "Cartesian");
    	}
    	else {
    		stgridopts.put("strategy", "RandomDiscrete");
    		if (maxModels > 0)
    			stgridopts.put("max_models", maxModels);
    		
    		if (maxRuntime >0)
    			stgridopts.put("max_runtime_secs", maxRuntime);
    		
    		if (seed >= 0)
    			stgridopts.put("seed", seed);
    		
    		// stopping criteria
    		if (stopRound > 0) {
    			stgridopts.put("stopping_rounds", stopRound);
    			
    			if (stopMetric != null) {
    				stgridopts.put("stopping_metric", StH2OModelGlobal.getH2OMetric(stopMetric));
    			}
    			
    			if (stopTolerance > 0) {
    				stgridopts.put("stopping_tolerance", stopTolerance);
    			}
    		}
    	}
    	
    	params.put("search_criteria", stgridopts);
    	params.put("parallelism", parallelism);
    	
    	int rc = 0;
    	
    	JSONObject jobObject = null;
    	
    	jobObject =  stcluster.stconn.doH2ORequest("/99/Grid/"+stmodel.getAlgoName(), "POST", params, null);
    	
    	if (jobObject == null) {
    		return StH2OError.failedToTrainModel();
    	}
    	
    	// poll waits for the job to finish, and a positive code means it failed. The job's own
    	// exception message is preferred over the generic error.
    	StH2OJob job = new StH2OJob(stcluster, jobObject);
    	rc = job.poll();
    	
    	if (rc > 0) {
    		if(job.getException()!=null) {
    			SFIToolkit.errorln(job.getException());
    			return null;
    		}
    		else 
    			return StH2OError.failedToTrainModel();
    	}
    	
    	// This key is used to fetch the grid and is later published as grid_id.
    	id = job.getDestKey();
    	
    	// Sorting by sortMetric puts the best model in row 0 of the summary and at index 0 of
    	// model_ids.
    	JSONObject jsonObject = getGrid(stcluster, id, sortMetric);    	
    	if(jsonObject==null)
    		return StH2OError.failedToTrainModel();
    	
    	
    	try {
	    	String[] hyperNames = getGridHyperParams(jsonObject);
			double[][] gridValue = getGridSummaryData(jsonObject);
	    	
			//store one row of the values of grid search hyper parameters
            bestHyperParams = new HashMap<>();
	    	for (int i=0; i<hyperNames.length; ++i) {
	    		// Values are stored as doubles turned into text, so an integer such as 100 becomes
	    		// "100.0"; storeHyperParameterValues parses it back with parseDouble.
	    		bestHyperParams.put(getGridParameterName(hyperNames[i]), ""+gridValue[0][i]);
	    	}
	    	    	    	
	    	JSONArray models = (JSONArray) jsonObject.get("model_ids");
	    	// An empty grid, or a null summary from the helpers, throws here and is reported as a
	    	// failure to retrieve the grid.
	    	JSONObject bestModel = (JSONObject) models.get(0);
	    	//return the first model
			return (String)bestModel.get("name");
    	} catch (Exception e) {
    		return StH2OError.failedToRetrieveModelGrid(e);
    	}
    	
	}
	
	/**
	 * Clears the s-returns and publishes the row count of the last built table; if no table has
	 * been built, the count is 0.
	 */
	public static int queryGridSummary() {
		SFIToolkit.executeCommand("sreturn clear", false);
		
		Macro.setGlobal("grid_max_id", ""+current_grid_max_id, 6);
		
		return 0;
	}
	
	
	/**
	 * Builds r(gridsummary) with an ID column, the hyperparameters in a fixed display order and
	 * the metric as the last column, over the top rows. Returns 0, 198 or a storage error code. A
	 * new instance is used only for its fetch helpers, so its fields play no part.
	 */
	public static int getCustomizeGridSummaryTable(StH2OCluster stcluster, String id, String metric, int top) {
		StH2OGrid stgrid = new StH2OGrid();
		JSONObject jsonObject = stgrid.getGrid(stcluster, id, metric);
		
		if (jsonObject == null) {
			SFIToolkit.errorln("failed to get grid-search summary from the H2O cluster");
    		return 198;// invalid syntax;
    	}
		
		double[][] gridValues = null;
		String[] hyperNames = null;
		JSONArray models = null;
		
		try {
			models = (JSONArray) jsonObject.get("model_ids");
			hyperNames = stgrid.getGridHyperParams(jsonObject);
			gridValues = stgrid.getGridSummaryData(jsonObject);	
		} catch (Exception e) {
			SFIToolkit.errorln("failed to get grid-search summary from the H2O cluster");
	    	return 198;// invalid syntax;
		}
		
		
		// A negative or oversized top shows every model; with 10 models, top 3 gives 3 rows, and
		// top -1 or 25 gives 10.
		if (top < 0 || top>gridValues.length) {
			top = gridValues.length;
		}
		
		// please change the order of names according to post-estimation table.
		String[] gridHypersInOrder = new String[] {"ntrees", "maxdepth", "minobsleaf", "lrate", "lratedecay", "predsamprate", "predsampvalue", "samprate", 
				"binscat", "binsroot", "binscont", "minsplitthreshold"};
		
		StH2OTwoDimTable gridSummaryTable = new StH2OTwoDimTable();
		
		gridSummaryTable.setNrows(top);
		gridSummaryTable.setNcols(hyperNames.length+2);
		String[] colHeaders = new String[hyperNames.length+2];
		String[] colNames = new String[hyperNames.length+2];
		Double[][] cellValues = new Double[top][hyperNames.length+2];
		colHeaders[0] = "ID";
		colNames[0] = "ID";
		for (int i=0; i<cellValues.length; i++) {
			// The ID is a 1-based rank in the sorted order of the grid.
			cellValues[i][0] = (double)i+1;
		}
		
		int paramIndex = 1;
		String param = null;
		for (String s : gridHypersInOrder) {
			for (int j=0; j<hyperNames.length; ++j) {
				// Comparing short names matches each server hyperparameter to its slot in the
				// display order; the matching source column is copied into the next free table
				// column.
				param = StH2OGrid.getGridParameterPrintName(hyperNames[j].toString());
				if (param.equals(s)) {
					colHeaders[paramIndex] = param;
					colNames[paramIndex] = StH2OGrid.getGridParameterLongName(hyperNames[j].toString());
					for (int i=0; i<cellValues.length; i++) {
						cellValues[i][paramIndex] = gridValues[i][j];
					}
					paramIndex++;
					break;
				}
			}
		}
		
		for (int i=0; i<cellValues.length; i++) {
			// The metric column is copied from the last column of gridValues and always stays
			// last.
			cellValues[i][hyperNames.length+1] = gridValues[i][hyperNames.length];
		}
		
		colNames[hyperNames.length+1] = StH2OModelGlobal.getMetricDescription(metric);
		colHeaders[hyperNames.length+1] = metric;
		
		gridSummaryTable.setColHeaders(colHeaders,false);
		
		gridSummaryTable.setCellValues(cellValues);
		
		SFIToolkit.executeCommand("return clear",false);
		
		if(gridSummaryTable.storeRetMatrix("gridsummary",false,false) > 0) {
			return StH2OError.failedToStorePostestTable("r(gridsummary)");
		}
		
		Macro.setGlobal("colnames", StH2OUtil.getQuotedList(colNames, 1, " "), 2, 2);
		Macro.setGlobal("metric", metric, 2, 2);
		
		String modelIds = "";
		// The model names are in the same order as the IDs, so ID k belongs to the k-th word of
		// current_grid_models.
		for(int i = 0; i < top; ++i) {
			JSONObject jmodel = (JSONObject) models.get(i);
			modelIds += (String)jmodel.get("name")+" ";
		}
		StH2OGrid.current_grid_models = modelIds;
		StH2OGrid.current_grid_max_id = top;
		
		return 0;
	}
	
	/**
	 * Writes one row per searched hyperparameter, in a fixed order, to e(hyperparam_table). Each
	 * row holds the first listed value as Min., the last as Max., and the best model's value as
	 * Selected. For example, a raw value of (50 100 200) with a best value of "100.0" gives 50,
	 * 200, 100. Min. and Max. are the true extremes only when the user listed the values in order.
	 */
	private void storeHyperParameterValues() {
		String gridHypersDesc = "";
		String[] gridHypersInOrder = new String[] {"ntrees", "maxdepth", "minrows", "learnrate", "learnrateanneal", "colsamplerate", "mtries",
									"samplerate", "nbinscat", "nbinsroot", "nbinscont", "minsplitimprove"};
		
		String[] svalues = null;
		
		double min = 0;
		double max = 0;
		double select = 0;
		String gridTableRows = "";
		String[] gridTableCols = new String[] {"Min.","Max.","Selected"};
		String value = "";
		String selectValue = "";
		int rowCount = 0;
		
		// Allocates one row for every entry in orgHyperParams. If allocation fails, the method
		// returns without storing anything.
		int rc = Matrix.createMatrix("_h2o_hyperparam_table", orgHyperParams.size(), 3, Missing.getValue());
		if(rc!=0)
			return;
		
		for(String s : gridHypersInOrder) {
			if(orgHyperParams.keySet().contains(s)) {
				gridHypersDesc += " \"" + StH2OGrid.getGridParameterLongName(s) + "\"";
				
				value = orgHyperParams.get(s);
				
				// Needs bestHyperParams, so train must have succeeded before this runs.
				selectValue = bestHyperParams.get(s);
				
				svalues = value.substring(1, value.length()-1).split(" ");
				min = Double.parseDouble(svalues[0]);
				max = Double.parseDouble(svalues[svalues.length-1]);
				select = Double.parseDouble(selectValue);
				
				Matrix.storeMatrixAt("_h2o_hyperparam_table", rowCount, 0, min);
				Matrix.storeMatrixAt("_h2o_hyperparam_table", rowCount, 1, max);
				Matrix.storeMatrixAt("_h2o_hyperparam_table", rowCount, 2, select);
				
				// Row names are gathered in the same order as the rows are filled; splitting them
				// on spaces works because no short name contains one.
				gridTableRows += " " + getGridParameterPrintName(s);
				
				rowCount++;
			}
		}
		
		Matrix.setMatrixColNames("_h2o_hyperparam_table",gridTableCols);
		Matrix.setMatrixRowNames("_h2o_hyperparam_table",gridTableRows.trim().split(" "));
		
		// The equation names label the column group and the row group before the matrix is posted
		// as an estimation result.
		SFIToolkit.executeCommand("matrix coleq _h2o_hyperparam_table = \"Grid values\"", false);
		SFIToolkit.executeCommand("matrix roweq _h2o_hyperparam_table = Hyperparameters", false);
		SFIToolkit.executeCommand("ereturn matrix hyperparam_table = _h2o_hyperparam_table", false);
		
		Macro.setGlobal("tune_hyperparams_desc", gridHypersDesc.trim(), 4, 2);
		
		
	}
	
	/**
	 * Writes the search settings to the estimation results and must run after train, because it
	 * reads id and bestHyperParams. Limits and the seed are written only when the options set
	 * them.
	 */
	public void storeGridSummary(boolean isClassifier) {
		
		if (seed >= 0) {
			Scalar.setValue("e(tune_h2orseed)", seed);
		}
		
		// When no tolerance or metric was given, 0.001 and logloss (classification) or deviance
		// (other models) are only reported here; train sent no values for them.
		if (stopRound > 0) {
			// namely, stopping criteria is defined
			if (stopTolerance > 0)
				Scalar.setValue("e(tune_stop_tol)", stopTolerance);
			else
				Scalar.setValue("e(tune_stop_tol)", 0.001);
			
			if (stopMetric != null) {
				Macro.setGlobal("e(tune_stop_metric)", stopMetric);
				
				Macro.setGlobal("tune_stop_metric_desc", StH2OModelGlobal.getMetricDescription(stopMetric), 4, 2);
			}
			else {
				if (isClassifier) {
					Macro.setGlobal("e(tune_stop_metric)", "logloss");
					Macro.setGlobal("tune_stop_metric_desc", StH2OModelGlobal.getMetricDescription("logloss"), 4, 2);
				}
				else {
					Macro.setGlobal("e(tune_stop_metric)", "deviance");
					Macro.setGlobal("tune_stop_metric_desc", StH2OModelGlobal.getMetricDescription("deviance"), 4, 2);
				}
			}
			Scalar.setValue("e(tune_stop_iter)", stopRound);
			
		}
		
		// The runtime and model limits are reported whatever the strategy, although train sends
		// them only for random discrete searches.
		if (maxRuntime > 0) {
			Scalar.setValue("e(tune_maxtime)", maxRuntime);
		}
		
		if (maxModels > 0) {
			Scalar.setValue("e(tune_maxmodels)", maxModels);
		}
		
		if (sortMetric != null) {
			Macro.setGlobal("e(tune_metric)", sortMetric);
			Macro.setGlobal("tune_metric_desc", StH2OModelGlobal.getMetricDescription(sortMetric), 4, 2);
		}
		
		if (strategy == 1) {
			Macro.setGlobal("e(tune_grid)", "random");
		}
		else {
			Macro.setGlobal("e(tune_grid)", "cartesian");
		}
		
		// grid_id
		Macro.setGlobal("grid_id", id, 4, 2);
		
		// The hyperparameter table is written last, after the scalars and macros above.
		storeHyperParameterValues();
		
		
	}
}
