/*
 * Trains a gradient boosting model on an H2O cluster, reads back its metrics, parameters and
 * output tables, and scores a test frame against it. Each public operation (train, getModel, test)
 * checks stcluster.is_local and takes one of two paths: an in-process path that reads objects
 * straight from the H2O key-value store (DKV), or a remote path that sends REST requests through
 * stcluster.stconn and parses the JSON replies. Results are stored through inherited setters
 * (category, metrics, valid and CV flags) and in the three table fields here. The private helpers
 * return 0 on success and 198 on failure, usually after printing a message. test reads the
 * response column from getParms(), which this class fills only during getModel with metriconly
 * false, so that call must come first.
 */
package com.fendanex.h2o.model;

import com.fendanex.h2o.StH2OJob;
import com.fendanex.h2o.StH2OUtil;
import com.fendanex.h2o.frame.StH2OFrame;
import com.fendanex.h2o.frame.StH2OFrameDriver;
import com.fendanex.h2o.frame.StH2OFrameUtil;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.SFIToolkit;

import hex.Model;
import hex.ModelMetricsBinomial;
import hex.ModelMetricsMultinomial;
import hex.ModelMetricsRegression;
import hex.tree.gbm.GBM;
import hex.tree.gbm.GBMModel;

import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import water.DKV;
import water.Job;
import water.Key;
import water.fvec.Frame;

public class StH2OGBMModel extends StH2OModel {
	
	/**
	 * Filled by getOutput_local or getOutput_remote; cvsummary is set only when hasCV() is true,
	 * so it can stay null.
	 */
	private StH2OTwoDimTable cvsummary;
	private StH2OTwoDimTable scorehistory;
	private StH2OTwoDimTable varimp;
	
	public StH2OGBMModel() {
		super();
	}
	
	/**
	 * Stores the requested settings in _parms, which training reads, and clears parms, which holds
	 * the settings read back from a built model; the two are kept apart.
	 */
	public StH2OGBMModel(StH2OGBMParameters parms) {
		super();
		_parms = parms;
		this.parms = null;
	}
	
	@Override
	public StH2OGBMParameters get_Parms() {
		return (StH2OGBMParameters) _parms;
	}

	@Override
	public StH2OGBMParameters getParms() {
		return (StH2OGBMParameters) parms;
	}

	public void setParms(StH2OGBMParameters parms) {
		this.parms = parms;
	}
    
	public StH2OTwoDimTable getCvsummary() {
		return cvsummary;
	}

	public void setCvsummary(StH2OTwoDimTable cvsummary) {
		this.cvsummary = cvsummary;
	}

	public StH2OTwoDimTable getScorehistory() {
		return scorehistory;
	}

	public void setScorehistory(StH2OTwoDimTable scorehistory) {
		this.scorehistory = scorehistory;
	}

	public StH2OTwoDimTable getVarimp() {
		return varimp;
	}

	public void setVarimp(StH2OTwoDimTable varimp) {
		this.varimp = varimp;
	}

	/**
	 * retrieve GBM local model parameters
	 * 
	 * @param h2omodel target model
	 * @return 0 on success
	 */
	private int getParameters_local(Model h2omodel)
	{
		try {
			// Builds a new parameter object and installs it only at the end, so a failure partway
			// leaves the previous parms untouched.
			StH2OGBMParameters pgbm = new StH2OGBMParameters();
			GBMModel gbm = (GBMModel) h2omodel;
			// train() and valid() return the frames; their DKV key names are what get recorded,
			// not the frame contents.
			pgbm.setTrainingFrame(((GBMModel.GBMParameters) gbm._parms).train()._key.toString());
			
			if (((GBMModel.GBMParameters) gbm._parms).valid() != null)
				pgbm.setValidationFrame(((GBMModel.GBMParameters) gbm._parms).valid()._key.toString());
			pgbm.setResponseCol(((GBMModel.GBMParameters) gbm._parms)._response_column);
			pgbm.setNfolds(((GBMModel.GBMParameters) gbm._parms)._nfolds);
			// The fold assignment can be null, so its enum name is copied only when it is present.
			if (((GBMModel.GBMParameters) gbm._parms)._fold_assignment != null)
				pgbm.setFoldAssign(((GBMModel.GBMParameters) gbm._parms)._fold_assignment.name());
			pgbm.setFoldCol(((GBMModel.GBMParameters) gbm._parms)._fold_column);
			pgbm.setNtrees(((GBMModel.GBMParameters) gbm._parms)._ntrees);
			pgbm.setMaxDepth(((GBMModel.GBMParameters) gbm._parms)._max_depth);
			pgbm.setMinRows(((GBMModel.GBMParameters) gbm._parms)._min_rows);
			pgbm.setNbins(((GBMModel.GBMParameters) gbm._parms)._nbins);
			pgbm.setLearnRate(((GBMModel.GBMParameters) gbm._parms)._learn_rate);
			pgbm.setSampleRate(((GBMModel.GBMParameters) gbm._parms)._sample_rate);
			pgbm.setColSampleRate(((GBMModel.GBMParameters) gbm._parms)._col_sample_rate);
			pgbm.setMaxRuntime(((GBMModel.GBMParameters) gbm._parms)._max_runtime_secs);
			pgbm.setBalanceClass(((GBMModel.GBMParameters) gbm._parms)._balance_classes);
			pgbm.setMinSplitImprove(((GBMModel.GBMParameters) gbm._parms)._min_split_improvement);
			// Unlike fold assignment, the encoding and distribution are not null-checked; a null
			// here throws, and the catch turns it into 198.
			pgbm.setCatEncoder(((GBMModel.GBMParameters) gbm._parms)._categorical_encoding.name());
			pgbm.setDistribution(((GBMModel.GBMParameters) gbm._parms)._distribution.name());
			pgbm.setQuantileAlpha(((GBMModel.GBMParameters) gbm._parms)._quantile_alpha);
			pgbm.setTweediePower(((GBMModel.GBMParameters) gbm._parms)._tweedie_power);
			pgbm.setHuberAlpha(((GBMModel.GBMParameters) gbm._parms)._huber_alpha);
			pgbm.setIgnoreConstCols(((GBMModel.GBMParameters) gbm._parms)._ignore_const_cols);
			pgbm.setSeed(((GBMModel.GBMParameters) gbm._parms)._seed);
						
			setParms(pgbm);
			return 0;
		} catch(Exception e) {
			SFIToolkit.errorln("failed to retrieve model parameters");
			return 198;
		}
	}
	
	/**
	 * retrieve GBM remote model parameters
	 * 
	 * @param jmodel target model
	 * @return 0 on success
	 */
	private int getParameters_remote(JSONObject jmodel)
	{
		// Scratch values reused across loop iterations; each branch overwrites the ones it needs
		// before use.
		String svalue = null;
		int ivalue = 0;
		boolean bvalue = false;
		double dvalue = 0;
		long lvalue = 0;
		JSONObject pact = null;
		
		try {
			JSONArray jparameters = (JSONArray)jmodel.get("parameters");
			StH2OGBMParameters pgbm = new StH2OGBMParameters();
			
			// Each entry carries a "name" and an "actual_value"; names not matched below are
			// ignored, and the order of entries does not matter.
			for (int i = 0; i < jparameters.size(); ++i) {
				JSONObject pobj = (JSONObject)jparameters.get(i);
				String pname = (String)pobj.get("name");
				
				if (pname.equals("training_frame")) {
					// Frame and column settings arrive as JSON objects, so the name is read from
					// inside them; a null training frame would throw and return 198.
					pact = (JSONObject)pobj.get("actual_value");
					svalue = (String)pact.get("name");
					pgbm.setTrainingFrame(svalue);
				}
				else if (pname.equals("validation_frame")) {
					pact = (JSONObject)pobj.get("actual_value");
					if (pact != null) {
						svalue = (String)pact.get("name");
						pgbm.setValidationFrame(svalue);
					}
				}
				else if (pname.equals("response_column")) {
					pact = (JSONObject)pobj.get("actual_value");
					svalue = (String)pact.get("column_name");
					pgbm.setResponseCol(svalue);
				}
				else if (pname.equals("nfolds")) {
					// json-simple decodes integers as Long, so the value is unboxed to long and
					// then narrowed to int.
					ivalue = (int) (long) (Long)pobj.get("actual_value");
					pgbm.setNfolds(ivalue);
				}
				else if (pname.equals("fold_assignment")) {
					// fold_assignment and the other enum-like settings arrive as plain strings
					// rather than objects.
					svalue = (String)pobj.get("actual_value");
					pgbm.setFoldAssign(svalue);
				}
				else if (pname.equals("fold_column")) {
					// fold_column is null when no fold column was used, and then nothing is set.
					pact = (JSONObject)pobj.get("actual_value");
					if (pact != null) {
						svalue = (String)pact.get("column_name");
						pgbm.setFoldCol(svalue);
					}
				}
				else if (pname.equals("ntrees")) {
					ivalue = (int) (long) (Long)pobj.get("actual_value");
					pgbm.setNtrees(ivalue);
				}
				else if (pname.equals("max_depth")) {
					ivalue = (int) (long) (Long)pobj.get("actual_value");
					pgbm.setMaxDepth(ivalue);
				}
				else if (pname.equals("min_rows")) {
					dvalue =  (Double)pobj.get("actual_value");
					pgbm.setMinRows(dvalue);
				}
				else if (pname.equals("nbins")) {
					ivalue = (int) (long) (Long)pobj.get("actual_value");
					pgbm.setNbins(ivalue);
				}
				else if (pname.equals("learn_rate")) {
					dvalue =  (Double)pobj.get("actual_value");
					pgbm.setLearnRate(dvalue);
				}
				else if (pname.equals("sample_rate")) {
					dvalue =  (Double)pobj.get("actual_value");
					pgbm.setSampleRate(dvalue);
				}
				else if (pname.equals("col_sample_rate")) {
					dvalue =  (Double)pobj.get("actual_value");
					pgbm.setColSampleRate(dvalue);
				}
				else if (pname.equals("max_runtime_secs")) {
					dvalue =  (Double)pobj.get("actual_value");
					pgbm.setMaxRuntime(dvalue);
				}
				else if (pname.equals("balance_classes")) {
					bvalue = (Boolean)pobj.get("actual_value");
					pgbm.setBalanceClass(bvalue);
				}
				else if (pname.equals("min_split_improvement")) {
					dvalue =  (Double)pobj.get("actual_value");
					pgbm.setMinSplitImprove(dvalue);
				}
				else if (pname.equals("categorical_encoding")) {
					svalue = (String)pobj.get("actual_value");
					pgbm.setCatEncoder(svalue);
				}
				else if (pname.equals("ignore_const_cols")) {
					bvalue = (Boolean)pobj.get("actual_value");
					pgbm.setIgnoreConstCols(bvalue);
				}
				else if (pname.equals("distribution")) {
					svalue = (String)pobj.get("actual_value");
					pgbm.setDistribution(svalue);
				}
				else if (pname.equals("quantile_alpha")) {
					dvalue =  (Double)pobj.get("actual_value");
					pgbm.setQuantileAlpha(dvalue);
				}
				else if (pname.equals("tweedie_power")) {
					dvalue =  (Double)pobj.get("actual_value");
					pgbm.setTweediePower(dvalue);
				}
				else if (pname.equals("huber_alpha")) {
					dvalue =  (Double)pobj.get("actual_value");
					pgbm.setHuberAlpha(dvalue);
				}
				else if (pname.equals("seed")) {
					lvalue =  (Long)pobj.get("actual_value");
					pgbm.setSeed(lvalue);
				}
			}
			
			setParms(pgbm);
			return 0;
		} catch(Exception e) {
			SFIToolkit.errorln("failed to retrieve model parameters");
			return 198;
		}
	}
	
	/**
	 * retrieve GBM local output
	 * 
	 * @return 0 on success
	 */
	private int getOutput_local()
	{
		try {
			// Looks the model up again by its id rather than taking the Model object that
			// getModel_local already fetched.
			GBMModel gbm = DKV.get(Key.make(getModelId())).get();
			
			// hasCV() reads the flag that getModel_local sets just before calling this, so the
			// order of those calls matters.
			if (hasCV()) {
				StH2OTwoDimTable cvsum = StH2OModelUtil.getTwoDimTable_local(((GBMModel.GBMOutput) gbm._output)._cross_validation_metrics_summary);
				setCvsummary(cvsum);
			}
			StH2OTwoDimTable scorehistory = StH2OModelUtil.getTwoDimTable_local(((GBMModel.GBMOutput) gbm._output)._scoring_history);
			setScorehistory(scorehistory);
			
			StH2OTwoDimTable varimp = StH2OModelUtil.getTwoDimTable_local(((GBMModel.GBMOutput) gbm._output)._variable_importances);
			setVarimp(varimp);
			
			return 0;
		} catch(Exception e) {
			SFIToolkit.errorln("failed to retrieve model output");
			return 198;
		}			
	}
	
	/**
	 * retrieve GBM remote output
	 * 
	 * @param joutput model output
	 * @return 0 on success
	 */
	private int getOutput_remote(JSONObject joutput)
	{
		try {
			if (hasCV()) {
				StH2OTwoDimTable cvsum = StH2OModelUtil.getTwoDimTable_remote(joutput,"cross_validation_metrics_summary");
				setCvsummary(cvsum);
			}
			StH2OTwoDimTable scorehistory = StH2OModelUtil.getTwoDimTable_remote(joutput,"scoring_history");
			setScorehistory(scorehistory);
			
			StH2OTwoDimTable varimp = StH2OModelUtil.getTwoDimTable_remote(joutput,"variable_importances");
			setVarimp(varimp);
			
			return 0;
		} catch(Exception e) {
			SFIToolkit.errorln("failed to retrieve model output");
			return 198;
		}
	}
	
	/**
	 * retrieve model from the local cluster
	 * 
	 * @param stcluster cluster information
	 * @param metriconly retrieve metric only?
	 * @return 0 on success
	 */
	private int getModel_local(StH2OCluster stcluster, boolean metriconly) {
		Model h2omodel = null;
		// No try block here: a failed lookup or cast throws to the caller instead of returning
		// 198.
		h2omodel = DKV.get(Key.make(getModelId())).get();
		// Element 0 is the category name used to choose the metric type (for example "Binomial"),
		// and element 1 is its description.
		String[] modCat = StH2OModelUtil.getModelCategory(((GBMModel.GBMOutput) h2omodel._output).getModelCategory().toString());
		boolean hasvalid = false;
		boolean hascv = false;
		
		if (((GBMModel.GBMParameters) h2omodel._parms).valid() != null)
			hasvalid = true;
		// Cross-validation counts as present only for a positive fold count; for example nfolds=5
		// gives true and nfolds=0 gives false.
		if (((GBMModel.GBMParameters) h2omodel._parms)._nfolds > 0)
			hascv = true;
		
		setModelCategory(modCat[0]);
		setModelCategoryDescription(modCat[1]);
		setValid(hasvalid);
		setCV(hascv);		
		
		setTrainMetric(StH2OModelUtil.getModelMetric_local(((GBMModel.GBMOutput) h2omodel._output)._training_metrics,modCat[0]));
		
		if (hasvalid) {
			setValidMetric(StH2OModelUtil.getModelMetric_local(((GBMModel.GBMOutput) h2omodel._output)._validation_metrics,modCat[0]));
		}
		
		if (hascv) {
			setCvMetric(StH2OModelUtil.getModelMetric_local(((GBMModel.GBMOutput) h2omodel._output)._cross_validation_metrics,modCat[0]));
		}
		
		int rc = 0;
		// With metriconly set, the parameters and output tables are skipped, so parms and the
		// table fields keep whatever they held before.
		if (!metriconly) {
			//get parameters
			rc = getParameters_local(h2omodel);
			if (rc > 0)
				return rc;
		
			//get output
			rc = getOutput_local();
			if (rc > 0)
				return rc;
		}
		
		return 0;
	}
	
	/**
	 * retrieve model from remote cluster
	 * 
	 * @param stcluster cluster information
	 * @param metriconly retrieve metric only?
	 * @return 0 on success
	 */
	private int getModel_remote(StH2OCluster stcluster,boolean metriconly)
	{		
		int rc = 0;
		JSONObject jsonObject = null;
		// A null reply means the request failed; in that case nothing on this object has been
		// changed yet.
		jsonObject = stcluster.stconn.doH2ORequest("/3/Models/" + getModelId(), "GET", null, null);
		
		if (jsonObject == null) {
			SFIToolkit.errorln("failed to retrieve model information");
			return 198;
		}
		try {
			JSONArray jmodels = (JSONArray)jsonObject.get("models");
			// Only the first entry of "models" is read.
			JSONObject jmodel = (JSONObject)jmodels.get(0);
			JSONObject joutput = (JSONObject)jmodel.get("output");
			
			String[] modCat = StH2OModelUtil.getModelCategory((String)joutput.get("model_category"));
			setModelCategory(modCat[0]);
			setModelCategoryDescription(modCat[1]);
			
			JSONObject trainmetric = (JSONObject)joutput.get("training_metrics");	
			setTrainMetric(StH2OModelUtil.getModelMetric_remote(trainmetric,modCat[0]));
		
			JSONObject validmetric = (JSONObject)joutput.get("validation_metrics");
			// The valid and CV flags are only ever set to true on this path, never reset to false,
			// so a flag that is already true stays true when the metric is absent.
			if (validmetric != null) {	
				setValid(true);
				setValidMetric(StH2OModelUtil.getModelMetric_remote(validmetric,modCat[0]));				
			}
			
			JSONObject cvmetric = (JSONObject)joutput.get("cross_validation_metrics");
			if (cvmetric != null) {	
				setCV(true);
				setCvMetric(StH2OModelUtil.getModelMetric_remote(cvmetric,modCat[0]));				
			}

			// The metrics above are already stored when this returns early.
			if (metriconly)
				return 0;
							
			//get parameters
			rc = getParameters_remote(jmodel);
			if (rc > 0)
				return rc;
			
			rc = getOutput_remote(joutput);
			if (rc > 0)
				return rc;
			
		} catch (Exception e) {
			SFIToolkit.errorln("failed to retrieve model information");
			return 198;
		}
		
		return 0;
	}
	
	/**
	 * retrieve model metrics, parameters, output
	 * 
	 * @param stcluster cluster information
	 * @param metriconly retrieve metric only?
	 * @return 0 on success
	 */
	public int getModel(StH2OCluster stcluster,boolean metriconly) {
		if (stcluster.is_local)
			return getModel_local(stcluster,metriconly);
		else
			return getModel_remote(stcluster,metriconly);		
	}
	
	/**
	 * train a gbm model on the local cluster
	 * 
	 * @param  stcluster cluster information
	 * @return model name	 
	 */
	
	private String train_local(StH2OCluster stcluster) {
		// Converts the stored settings into H2O's own GBM parameter object; trainModel starts an
		// asynchronous job.
		GBMModel.GBMParameters gbmParams = ((StH2OGBMParameters)this.get_Parms()).buildParams();
		int rc = 0;
		
		Job<GBMModel> jobServer = (new GBM(gbmParams)).trainModel();
		
		StH2OJob job = new StH2OJob(stcluster,jobServer);
		// poll blocks until the job ends; any nonzero code yields null, and only then is the
		// finished model's key read as its name.
		rc = job.poll();
		
		if (rc != 0)
			return null;
		else
			return jobServer.get()._key.toString();

	}
	
	/**
	 * train a gbm model on the remote cluster
	 * 
	 * @param  stcluster cluster information
	 * @return model name	 
	 */
	
	private String train_remote(StH2OCluster stcluster) {
		// Builds a name-to-value map that is posted to the model builder endpoint for this
		// algorithm.
		Map<String, Object> params = ((StH2OGBMParameters)this.get_Parms()).buildParms();
		int rc = 0;
		
		JSONObject jobObject = null;
		jobObject = stcluster.stconn.doH2ORequest("/3/ModelBuilders/" + this.getAlgoName(), "POST", params, null);

		if (jobObject == null)
			return null;
		StH2OJob job = new StH2OJob(stcluster,jobObject);	
		rc = job.poll();
		
		if (rc > 0)
			return null;
		
		// On success the model name is the destination key reported by the polled job.
		String modelname = (String)job.getDestKey();
		return modelname;		
	}
	
	/** 
	 * train a gbm model on either the local or remote H2O server
	 * 
	 * @param stcluster H2O cluster
	 * @return model name, or null on error
	 */
	public String train(StH2OCluster stcluster) {
		if (stcluster.is_local)
			return train_local(stcluster);
		else
			return train_remote(stcluster);
	}
	
	/**
	 * perform prediction on test frame for a GBM local model
	 * 
	 * @param stcluster cluster information
	 * @param testframe test frame name
	 * @return 0 on success
	 */
	private int test_local(StH2OCluster stcluster, String testframe) {
		GBMModel h2omodel = DKV.get(Key.make(getModelId())).get();
		String[] modCat = StH2OModelUtil.getModelCategory(((GBMModel.GBMOutput) h2omodel._output).getModelCategory().toString());
		
		// Scoring appends a new prediction frame to the store, which the finally block removes
		// whichever way the switch exits.
		Frame test = DKV.getGet(Key.make(testframe));
				
		//perform prediction		
		Frame preds = h2omodel.score(test);
		try {
		
		// The category decides which prediction columns feed the metric: for Binomial the last
		// column, the probability of the second class; for Multinomial every column after the
		// predicted label; for Regression column 0, the prediction.
		switch (modCat[0]) {
			case "Binomial":
				ModelMetricsBinomial bmm = ModelMetricsBinomial.make(preds.lastVec(), test.vec(this.getParms().getResponseCol()));
				this.setTestMetric(StH2OModelUtil.getModelMetric_local(bmm, modCat[0]));
			    this.setTestFrame(testframe);
			    break;
			case "Multinomial":
				ModelMetricsMultinomial mmm = ModelMetricsMultinomial.make(preds.subframe(1, preds.numCols()), test.vec(this.getParms().getResponseCol()));
				this.setTestMetric(StH2OModelUtil.getModelMetric_local(mmm, modCat[0]));
				this.setTestFrame(testframe);
			    break;
			case "Regression":
				ModelMetricsRegression rmm = ModelMetricsRegression.make(preds.vec(0), test.vec(this.getParms().getResponseCol()), null);
				this.setTestMetric(StH2OModelUtil.getModelMetric_local(rmm, modCat[0]));
				this.setTestFrame(testframe);
			    break;
			default:
				// An unknown category returns 198 with no test metric set, but preds is still
				// removed.
				return 198;
		}
		} finally {
			preds.remove();
		}
		return 0;		
	}
	
	/**
	 * perform prediction on test frame for a GBM remote model
	 * 
	 * @param stcluster cluster information
	 * @param testframe test frame name
	 * @return 0 on success
	 */
	private int test_remote(StH2OCluster stcluster, String testframe) {
		String model = this.getModelId();
		JSONObject jsonObject = null;
		// The server computes metrics for this model and frame; the reply lists one or more metric
		// entries.
		jsonObject = stcluster.stconn.doH2ORequest("/3/ModelMetrics/models/" + model + "/frames/" + testframe, "POST", null, null);
		
		if (jsonObject == null)
			return 198;
		
		try {
			JSONArray jmetricss = (JSONArray) jsonObject.get("model_metrics");
			for (int i = 0; i < jmetricss.size(); ++i) {
				JSONObject jmetric = (JSONObject) jmetricss.get(i);
			
				JSONObject jframe = (JSONObject)jmetric.get("frame");
				String jframename = (String) jframe.get("name");
				// Only an entry computed on the named frame is kept; if none matches, this still
				// returns 0 and the test metric is left as it was.
				if (jframename.equals(testframe)) {
					// The category comes from an earlier getModel call, so that call must have run
					// first.
					this.setTestMetric(StH2OModelUtil.getModelMetric_remote(jmetric, this.getModelCategory()));
					this.setTestFrame(testframe);
				}
			}			
			return 0;
		} catch(Exception e) {
			return 198;
		}
	}
	
	/**
	 * perform prediction on test frame for a GBM model
	 * 
	 * @param stcluster cluster information
	 * @param testframe test frame name
	 * @return 0 on success
	 */
	public int test(StH2OCluster stcluster, String testframe) {
		// The frame must be registered with the local frame driver and must contain the model's
		// response column before any scoring is tried; each failure returns the code from
		// StH2OUtil.
		StH2OFrame tframe = (StH2OFrame) StH2OFrameDriver.h2oframes.get(testframe);
		
		if (tframe == null)
			return StH2OUtil.frameNotFound(testframe);
		
		String[] vacols = tframe.getColNames();
		if (StH2OFrameUtil.getColumnIndex(vacols, this.getParms().getResponseCol()) < 0)
			return StH2OUtil.columnNotFoundinFrame("test", this.getParms().getResponseCol());
		
		if (stcluster.is_local)
			return test_local(stcluster,testframe);
		else
			return test_remote(stcluster,testframe);		
	}
}
