/*
 * Runs an H2O grid search for a DRF or GBM model and returns the key or name of the top-ranked
 * model. The constructor splits one string into a hyperparameter spec and trailing options, and
 * parseGridOpts turns the options into strategy, limits, seed and sort fields. train picks a path
 * from the cluster's is_local flag. The local path converts the spec to typed arrays, runs
 * GridSearch in-process, polls it and sorts the models itself. The remote path turns the spec into
 * text, posts it to the REST grid endpoint and reads the sorted grid back.
 */
package com.fendanex.h2o.model;

import com.fendanex.h2o.StH2OJob;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.SFIToolkit;

import hex.Model;
import hex.ModelMetrics;
import hex.grid.Grid;
import hex.grid.GridSearch;
import hex.grid.HyperSpaceSearchCriteria;
import hex.tree.drf.DRFModel;
import hex.tree.gbm.GBMModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import water.DKV;
import water.Job;
import water.Key;

public class StH2OGrid {
  /**
   * Hyperparameter spec without outer braces; both builders wrap it in "{...}" and parse it as a
   * JSON object.
   */
  private String grid;
  
  /**
   * Option text after the spec, or null when the constructor found none.
   */
  private String gridopts;
  
  /**
   * 1 selects random discrete search; 0, and any strategy value other than "random", selects
   * cartesian search.
   */
  private int strategy;
  /**
   * Applied only for random search, and only when positive, so 0 means no limit is set.
   */
  private int maxmodels;
  /**
   * Seconds; like maxmodels, used only for random search when above 0.
   */
  private double maxruntime;
  private long seed;
  /**
   * Metric name for sorting; null makes train_local use its default metric and train_remote send
   * no sort_by.
   */
  private String sort;
  private boolean decreasing;
  
  /**
   * For example, "ntrees":[50,100], strategy(random) maxmodels(5) gives the spec "ntrees":[50,100]
   * and the options " strategy(random) maxmodels(5)". For "ntrees":[50,100] alone, the last comma
   * sits inside the brackets, so the whole string stays the spec.
   */
  public StH2OGrid(String grid) {
    // The text after the last comma becomes the options when it holds no "]". Otherwise the whole
    // string is the hyperparameter spec.
    int cut = grid.lastIndexOf(",");
    if (cut >= 0 && grid.indexOf("]", cut) < 0) {
      this.grid = grid.substring(0, cut);
      this.gridopts = grid.substring(cut + 1);
    }
    else {
      this.grid = grid;
      this.gridopts = null;
    }

    this.parseGridOpts();
  }
  
  /**
   * Each option is found by substring search, and its value is the text between the first "(" and
   * the first ")" after the keyword. When options exist, any option not named keeps the Java
   * default (0, null or false), except seed.
   */
  private void parseGridOpts() {
    if (gridopts != null) {
      int pos = gridopts.indexOf("strategy");
      if (pos >= 0) {
        int pos1 = gridopts.indexOf("(", pos);
        int pos2 = gridopts.indexOf(")", pos);

        if (gridopts.substring(pos1+1, pos2).equals("random")) {
          this.strategy = 1;
        }
        else
          this.strategy = 0;
      }
      
      pos = gridopts.indexOf("maxmodels");
      if (pos >= 0) {
        int pos1 = gridopts.indexOf("(", pos);
        int pos2 = gridopts.indexOf(")", pos);
        
        this.maxmodels = Integer.parseInt(gridopts.substring(pos1+1, pos2));
      }
      
      pos = gridopts.indexOf("maxruntime");
      if (pos >= 0) {
        int pos1 = gridopts.indexOf("(", pos);
        int pos2 = gridopts.indexOf(")", pos);
        
        this.maxruntime = Double.parseDouble(gridopts.substring(pos1+1, pos2));
      }
      
      // When options are given without seed(), seed is set to -1, meaning "not set".
      pos = gridopts.indexOf("seed");
      if (pos >= 0) {
        int pos1 = gridopts.indexOf("(", pos);
        int pos2 = gridopts.indexOf(")", pos);
        
        this.seed = Long.parseLong(gridopts.substring(pos1+1, pos2));
      }
      else
        this.seed = -1;
      
      pos = gridopts.indexOf("sortby");
      if (pos >= 0) {
        int pos1 = gridopts.indexOf("(", pos);
        int pos2 = gridopts.indexOf(")", pos);
        
        // The value is "metric & order"; for example, sortby(auc & ascending) gives sort "auc"
        // with decreasing false, and any order word other than "ascending" gives decreasing true.
        String[] s = gridopts.substring(pos1+1, pos2).split("&");
        this.sort = s[0].trim();
        
        String sortorder = s[1].trim().toLowerCase();        
        if (sortorder.equals("ascending"))
          this.decreasing = false;
        else
          this.decreasing = true;
      }
    }
    else {
      // With no options, the search is cartesian with no limits, no seed and the default sort
      // metric.
      this.strategy = 0;
      this.maxmodels = 0;
      this.maxruntime = 0;
      this.seed = -1;
      this.sort = null;
      this.decreasing = true;
    }
  }
  
  public int getStrategy() {
    return strategy;
  }

  public void setStrategy(int strategy) {
    this.strategy = strategy;
  }

  public int getMaxmodels() {
    return maxmodels;
  }

  public void setMaxmodels(int maxmodels) {
    this.maxmodels = maxmodels;
  }

  public double getMaxruntime() {
    return maxruntime;
  }

  public void setMaxruntime(double maxruntime) {
    this.maxruntime = maxruntime;
  }

  public long getSeed() {
    return seed;
  }

  public void setSeed(long seed) {
    this.seed = seed;
  }

  public String getSort() {
    return sort;
  }

  public void setSort(String sort) {
    this.sort = sort;
  }

  public boolean isDecreasing() {
    return decreasing;
  }

  public void setDecreasing(boolean decreasing) {
    this.decreasing = decreasing;
  }

  /**
   * Returns a map from H2O parameter field names to arrays of candidate values. Keys outside the
   * six handled names are ignored. On a JSON parse error, it prints the error and returns null.
   */
  public HashMap<String, Object[]> buildHyperParms_local() {
    HashMap<String, Object[]> hp = new HashMap<String, Object[]>();
      
    JSONParser parser = new JSONParser();
    // LinkedHashMap keeps the keys in spec order, and LinkedList holds each bracketed array.
    ContainerFactory containerFactory = new ContainerFactory() {
      @Override
      public Map createObjectContainer() { return new LinkedHashMap(); }

      @Override
      public List creatArrayContainer() { return new LinkedList(); }
    };

    try {
      Map map = (Map) parser.parse("{" + this.grid + "}", containerFactory);
      for (Object key : map.keySet()) {
        // The list prints as "[50, 100]". Dropping the first and last characters and splitting on
        // commas gives "50" and " 100", which are trimmed before parsing.
        String val = map.get(key).toString();
        String vals[] = val.substring(1, val.length()-1).split(",");
        if (key.toString().equals("ntrees")) {
          // ntrees and maxdepth become Integer arrays, minrows Double, and the three rate options
          // Float.
          Integer[] nt = new Integer[vals.length];
          for (int i = 0; i < vals.length; i++)
            nt[i] = Integer.parseInt(vals[i].trim());
          
          hp.put("_ntrees", nt);
        }
        else if (key.toString().equals("maxdepth")) {
          Integer[] md = new Integer[vals.length];
          for (int i = 0; i < vals.length; i++)
            md[i] = Integer.parseInt(vals[i].trim());
          
          hp.put("_max_depth", md);
        }
        else if (key.toString().equals("minrows")) {
          Double[] md = new Double[vals.length];
          for (int i = 0; i < vals.length; i++)
            md[i] = Double.parseDouble(vals[i].trim());
          
          hp.put("_min_rows", md);
        }
        else if (key.toString().equals("learnrate")) {
          Float[] lr = new Float[vals.length];
          for (int i = 0; i < vals.length; i++)
            lr[i] = Float.parseFloat(vals[i].trim());
          
          hp.put("_learn_rate", lr);
        }
        else if (key.toString().equals("samplerate")) {
          Float[] sr = new Float[vals.length];
          for (int i = 0; i < vals.length; i++)
            sr[i] = Float.parseFloat(vals[i].trim());
          
          hp.put("_sample_rate", sr);
        }
        else if (key.toString().equals("colsamplerate")) {
          Float[] csr = new Float[vals.length];
          for (int i = 0; i < vals.length; i++)
            csr[i] = Float.parseFloat(vals[i].trim());
          
          hp.put("_col_sample_rate", csr);
        }
      }
      
      return hp;
    }
    catch(ParseException pe){
      SFIToolkit.errorln(pe.toString());
      
      return null;
    }
  }
  
  /**
   * Builds the hyper_parameters text for the REST request. For example,
   * "ntrees":[50,100],"maxdepth":[3] becomes {ntrees: [50, 100], max_depth: [3]}. It returns null
   * after printing the error when the spec is not valid JSON.
   */
  public String buildGridHyperParms_remote() {
    String hp = null;
      
    JSONParser parser = new JSONParser();
    ContainerFactory containerFactory = new ContainerFactory() {
      @Override
      public Map createObjectContainer() { return new LinkedHashMap(); }

      @Override
      public List creatArrayContainer() { return new LinkedList(); }
    };

    try {
      Map map = (Map) parser.parse("{" + this.grid + "}", containerFactory);
      hp = "{";
      
      for (Object key : map.keySet()) {
        String val = map.get(key).toString();
        // The elements keep any leading space from the list's printed form, because they are
        // joined back without trimming.
        String vals[] = val.substring(1, val.length()-1).split(",");
        
        String tmp = null;
        // A ", " separator is added before each key after the first one.
        if (!hp.equals("{")) {
          hp += ", ";
        }
        
        if (key.toString().equals("ntrees")) {
          tmp = "[";
          for (int i = 0; i < vals.length; i++) {
            if (i == 0)
              tmp += vals[i];
            else
              tmp += "," + vals[i];
          }
          tmp += "]";
          
          hp += "ntrees: " + tmp;
        }
        else if (key.toString().equals("maxdepth")) {
          tmp = "[";
          for (int i = 0; i < vals.length; i++) {
            if (i == 0)
              tmp += vals[i];
            else
              tmp += "," + vals[i];
          }
          tmp += "]";
          
          hp += "max_depth: " + tmp;
        }
        else if (key.toString().equals("minrows")) {
          tmp = "[";
          for (int i = 0; i < vals.length; i++) {
            if (i == 0)
              tmp += vals[i];
            else
              tmp += "," + vals[i];
          }
          tmp += "]";
          
          hp += "min_rows: " + tmp;
        }
        else if (key.toString().equals("learnrate")) {
          tmp = "[";
          for (int i = 0; i < vals.length; i++) {
            if (i == 0)
              tmp += vals[i];
            else
              tmp += "," + vals[i];
          }
          tmp += "]";
          
          hp += "learn_rate: " + tmp;
        }
        else if (key.toString().equals("samplerate")) {
          tmp = "[";
          for (int i = 0; i < vals.length; i++) {
            if (i == 0)
              tmp += vals[i];
            else
              tmp += "," + vals[i];
          }
          tmp += "]";
          
          hp += "sample_rate: " + tmp;
        }
        else if (key.toString().equals("colsamplerate")) {
          tmp = "[";
          for (int i = 0; i < vals.length; i++) {
            if (i == 0)
              tmp += vals[i];
            else
              tmp += "," + vals[i];
          }
          tmp += "]";
          
          hp += "col_sample_rate: " + tmp;
        }
      }
      
      hp = hp + "}";
      return hp;
    }
    catch(ParseException pe){
      SFIToolkit.errorln(pe.toString());
      
      return null;
    }
  }
  
  /**
   * Returns the key of the best model, or null when the algorithm is neither drf nor gbm, the spec
   * fails to parse, the job fails or no model survives. It builds the base parameters from the
   * model's own parameter object before adding the hyperparameter space.
   */
  private String train_local(StH2OCluster stcluster, StH2OModel stmodel) {
    Grid grid = null;
    Model.Parameters h2opara = null;
    int rc = 0;

    String algo = stmodel.getAlgoName(); 
    if (algo.equals("drf")) {
      StH2ORandomForestModel stdrf = (StH2ORandomForestModel)stmodel;
      h2opara = stdrf.get_Parms().buildParams();
    }
    else if (algo.equals("gbm")) {
      StH2OGBMModel stgbm = (StH2OGBMModel)stmodel;
      h2opara = stgbm.get_Parms().buildParams();
    }
    else
      return null;
    
    HashMap<String, Object[]> hyperParms = this.buildHyperParms_local();
    if (hyperParms == null)
      return null;
    
    Job<Grid> gridSearchJob = null;
    GridSearch.SimpleParametersBuilderFactory simpleParametersBuilderFactory = new GridSearch.SimpleParametersBuilderFactory<>();
    // Cartesian search tries every combination, and maxmodels, maxruntime and seed are not applied
    // to it.
    if (this.getStrategy() == 0) {
      HyperSpaceSearchCriteria.CartesianSearchCriteria searchCriteria = new HyperSpaceSearchCriteria.CartesianSearchCriteria();
      
      // Launch grid search
      gridSearchJob = GridSearch.startGridSearch(
              /*grid key*/ null,
              h2opara,
              hyperParms,
              simpleParametersBuilderFactory,
              searchCriteria,
              1
      );
    }
    else {
      HyperSpaceSearchCriteria.RandomDiscreteValueSearchCriteria searchCriteria = new HyperSpaceSearchCriteria.RandomDiscreteValueSearchCriteria();
      
      // Only positive limits and a non-negative seed are passed on; otherwise the criteria keep
      // their own defaults.
      if (this.getMaxmodels() > 0)
        searchCriteria.set_max_models(this.getMaxmodels());
      if (this.getMaxruntime() > 0)
        searchCriteria.set_max_runtime_secs(this.getMaxruntime());
      if (this.getSeed() >= 0)
        searchCriteria.set_seed(this.getSeed());
      
      // Launch grid search
      gridSearchJob = GridSearch.startGridSearch(
              /*grid key*/ null,
              h2opara,
              hyperParms,
              simpleParametersBuilderFactory,
              searchCriteria,
              1
      );
    }
    
    StH2OJob job = new StH2OJob(stcluster, gridSearchJob);
    // poll waits for the job to finish; any nonzero code is treated as failure.
    rc = job.poll();
    if (rc != 0)
      return null;
    
    grid = gridSearchJob.get();
    
    // get grid models
    Key<Model>[] gridModelKeys = grid.getModelKeys();
    List<Key<Model>> modelKeys = new ArrayList<Key<Model>>(gridModelKeys.length);
    // Keys that are null or no longer hold a value in the DKV are left out, so only retrievable
    // models get sorted.
    for(Key k: gridModelKeys) {
      if( (k != null) && (DKV.get(k) != null) )
        modelKeys.add(k);
    }
    
    if (modelKeys.isEmpty())
      return null;
    // The first model decides whether the grid is classification or regression, which picks the
    // default metric.
    Model model = (Model)DKV.getGet(modelKeys.get(0));
    if (model._output.isClassifier()) {
      if (this.getSort() == null) {
        String sortby = "logloss";
        // The default metrics are sorted with decreasing false, so the lowest logloss or residual
        // deviance comes first.
        modelKeys = ModelMetrics.sortModelsByMetric(sortby, false, modelKeys);
      }
      else {
        modelKeys = ModelMetrics.sortModelsByMetric(this.getSort(), this.isDecreasing(), modelKeys);
      }
    }
    else {
      if (this.getSort() == null) {
        String sortby = "residual_deviance";
        modelKeys = ModelMetrics.sortModelsByMetric(sortby, false, modelKeys);
      }
      else {
        modelKeys = ModelMetrics.sortModelsByMetric(this.getSort(), this.isDecreasing(), modelKeys);
      }
    }
      
    if (modelKeys == null)
      return null;
    
    // The grid id is recorded on the model only after sorting has succeeded.
    stmodel.setGridId(grid._key.toString());
      
    if (algo.equals("drf")) {
      // After sorting, index 0 holds the best model, and its key string is what train returns.
      DRFModel h2odrf = (DRFModel)DKV.getGet(modelKeys.get(0));
      return h2odrf._key.toString();
    }
    else {
      if (algo.equals("gbm")) {
        GBMModel h2ogbm = (GBMModel)DKV.getGet(modelKeys.get(0));
        return h2ogbm._key.toString();
      }
      else
        return null;
    }
  }
  
  /**
   * Adds the hyperparameter text to the model's REST parameters and posts them to /99/Grid/<algo>.
   * It then polls the job, stores the grid id and fetches the grid listing to read the first
   * model's name.
   */
  private String train_remote(StH2OCluster stcluster, StH2OModel stmodel) {
    String hyperParms = this.buildGridHyperParms_remote();
    
    Map<String, Object> params = stmodel.get_Parms().buildParms();
    params.put("hyper_parameters", hyperParms);
    
    int rc = 0;
    JSONObject jobObject = null;
    // A null reply means the request failed, so no job is polled.
    jobObject = stcluster.stconn.doH2ORequest("/99/Grid/" + stmodel.getAlgoName(), "POST", params, null);
    if (jobObject == null)
      return null;
    
    StH2OJob job = new StH2OJob(stcluster, jobObject);
    rc = job.poll();
    // Only a positive poll code counts as failure here.
    if (rc > 0)
      return null;
    
    // The job's destination key is the grid id used for the follow-up GET.
    String gridname = job.getDestKey();
    stmodel.setGridId(gridname);
    
    JSONObject jsonObject = null;
    String modelname = null;
    
    Map<String, Object> stgridspec = new LinkedHashMap<String, Object>();
    // sort_by and decreasing are sent only when a sort metric was given; otherwise the server's
    // own order decides which model comes first.
    if (this.getSort() != null) {
      stgridspec.put("sort_by", this.getSort());
      if (this.isDecreasing())
        stgridspec.put("decreasing", "true");
      else
        stgridspec.put("decreasing", "false");
    }

    jsonObject = stcluster.stconn.doH2ORequest("/99/Grids/" + gridname, "GET", stgridspec, null);    
    if (jsonObject == null)
      return null;
    
    try {
      // The first entry of model_ids is taken as the best model. A missing field, a wrong type or
      // an empty array raises an exception, which gives null.
      JSONArray model_ids = (JSONArray) jsonObject.get("model_ids");
      JSONObject model_id = (JSONObject) model_ids.get(0);
      modelname = (String) model_id.get("name");
    }
    catch (Exception e){
      return null;
    }
    
    return modelname;
  }
  
  /**
   * Uses the in-process path when the cluster is local and the REST path otherwise; null from
   * either means no best model was found.
   */
  public String train(StH2OCluster stcluster, StH2OModel stmodel) {
    if (stcluster.is_local)
      return this.train_local(stcluster, stmodel);
    else
      return this.train_remote(stcluster, stmodel);
  }
}
