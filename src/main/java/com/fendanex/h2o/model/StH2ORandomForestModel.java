/*
 * Wraps a distributed random forest model on an H2O cluster, reached through its REST API. train
 * posts the parameters held in _parms and returns the destination key of the build job. getModel
 * reads /3/Models/{id} into category, metrics and column domains; unless asked for metrics only,
 * it then fills parms, the summary figures and the output tables, in that order. test and evaluate
 * score the model on a frame registered in StH2OFrameDriver and keep the metrics whose frame name
 * matches. Integer results are 0 on success and a positive StH2OError code on failure.
 */
package com.fendanex.h2o.model;

import com.fendanex.h2o.StH2OError;
import com.fendanex.h2o.StH2OJob;
import com.fendanex.h2o.frame.StH2OFrame;
import com.fendanex.h2o.frame.StH2OFrameDriver;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.SFIToolkit;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class StH2ORandomForestModel extends StH2OModel {

	/**
	 * Filled only when the model has cross-validation, from cross_validation_metrics_summary.
	 */
	private StH2OTwoDimTable cvsummary;
	private StH2OTwoDimTable scorehistory;
	/**
	 * One table per entry of cv_scoring_history; it stays as it was when that key is absent.
	 */
	private StH2OTwoDimTable[] cvscorehistory;
	private StH2OTwoDimTable varimp;

	/**
	 * Two parameter slots: _parms is what train and the frame checks read, while parms is built
	 * from the server's answer in getParameters.
	 */
	public StH2ORandomForestModel() {
		super();
		_parms = null;
		parms = null;
	}

	public StH2ORandomForestParameters get_Parms() {
		return (StH2ORandomForestParameters) _parms;
	}

	public void set_Parms(StH2ORandomForestParameters _parms) {
		this._parms = _parms;
	}
	
	public StH2ORandomForestParameters getParms() {
		return (StH2ORandomForestParameters) parms;
	}

	public void setParms(StH2ORandomForestParameters parms) {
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
	
	public StH2OTwoDimTable[] getCvScorehistory() {
		return cvscorehistory;
	}

	/**
	 * This overload takes an array and stores it in cvscorehistory, not in scorehistory.
	 */
	public void setScorehistory(StH2OTwoDimTable[] cvscorehistory) {
		this.cvscorehistory = cvscorehistory;
	}

	public StH2OTwoDimTable getVarimp() {
		return varimp;
	}

	public void setVarimp(StH2OTwoDimTable varimp) {
		this.varimp = varimp;
	}

	/**
	 * Walks the "parameters" array of name/value objects and copies the recognised names into a
	 * fresh parameter object; unknown names are skipped, and names not found keep the object's
	 * defaults. Depending on the name, the value comes from actual_value or from input_value.
	 * json-simple gives integral numbers as Long and decimals as Double, hence casts such as
	 * (int)(long)(Long). A missing value or an unexpected type throws, and the catch turns this
	 * into a failure code.
	 */
	@SuppressWarnings("unchecked")
	private int getParameters(JSONObject jmodel) {
		String svalue = null;
		int ivalue = 0;
		boolean bvalue = false;
		double dvalue = 0;
		long lvalue = 0;
		JSONObject pact=null;
		try {
			JSONArray jparameters = (JSONArray) jmodel.get("parameters");
			JSONObject pobj;
			String pname;
			StH2ORandomForestParameters pdrf = new StH2ORandomForestParameters();
			for (int i=0; i<jparameters.size(); i++) {
				pobj = (JSONObject)jparameters.get(i);
				pname = (String)pobj.get("name");
				if ( pname.equals("training_frame") ) {
					pact = (JSONObject)pobj.get("actual_value");
					// Only training_frame falls back to input_value; if both are null, the next
					// line throws and the method fails.
					if( pact == null )
						pact = (JSONObject)pobj.get("input_value");
					svalue = (String)pact.get("name");
					pdrf.setTrainingFrame(svalue);
				}
				else if ( pname.equals("validation_frame") ) {
					pact = (JSONObject)pobj.get("actual_value");
					if( pact != null ) {
						svalue = (String)pact.get("name");
						pdrf.setValidationFrame(svalue);
					}
				}
				else if ( pname.equals("response_column") ) {
					pact = (JSONObject)pobj.get("actual_value");
					svalue = (String)pact.get("column_name");
					pdrf.setResponseCol(svalue);
				}
				else if ( pname.equals("model_id") ) {
					pact = (JSONObject)pobj.get("actual_value");
					if ( pact != null ) {
						svalue = (String)pact.get("name");
						pdrf.setModelID(svalue);
					}
				}
				else if ( pname.equals("nfolds") ) {
					// The Long is narrowed to int, so a value beyond the int range would wrap.
					ivalue = (int)(long)(Long)pobj.get("actual_value");
					pdrf.setNfolds(ivalue);
				}
				else if ( pname.equals("fold_assignment") ) {
					svalue = (String)pobj.get("actual_value");
					pdrf.setFoldAssign(svalue);
				}
				else if ( pname.equals("fold_column") ) {
					pact = (JSONObject)pobj.get("actual_value");
					if( pact != null ) {
						svalue = (String)pact.get("column_name");
						pdrf.setFoldCol(svalue);
					}
				}
				else if ( pname.equals("ntrees") ) {
					ivalue = (int)(long)(Long)pobj.get("input_value");
					pdrf.setNtrees(ivalue);
				}
				else if ( pname.equals("max_depth") ) {
					ivalue = (int)(long)(Long)pobj.get("input_value");
					pdrf.setMaxDepth(ivalue);
				}
				else if ( pname.equals("min_rows") ) {
					// min_rows arrives as a decimal and is truncated toward zero, so 2.7 becomes
					// 2.
					lvalue = (long)(double)(Double)pobj.get("input_value");
					pdrf.setMinRows(lvalue);
				}
				else if ( pname.equals("sample_rate") ) {
					dvalue = (Double)pobj.get("actual_value");
					pdrf.setSampleRate(dvalue);
				}
				else if ( pname.equals("max_runtime_secs") ) {
					dvalue = (Double)pobj.get("actual_value");
					pdrf.setMaxRuntime(dvalue);
				}
				else if ( pname.equals("balance_classes") ) {
					bvalue = (Boolean)pobj.get("actual_value");
					pdrf.setBalanceClass(bvalue);
				}
				else if ( pname.equals("mtries") ) {
					ivalue = (int)(long)(Long)pobj.get("actual_value");
					pdrf.setMtries(ivalue);
				}
				else if ( pname.equals("min_split_improvement") ) {
					dvalue = (Double)pobj.get("actual_value");
					pdrf.setMinSplitImprove(dvalue);
				}
				else if ( pname.equals("categorical_encoding" ) ) {
					svalue = (String)pobj.get("actual_value");
					pdrf.setCatEncoder(svalue);
				}
				else if ( pname.equals("ignore_const_cols") ) {
					bvalue = (Boolean)pobj.get("actual_value");
					pdrf.setIgnoreConstCols(bvalue);
				}
				else if ( pname.equals("stopping_rounds") ) {
					ivalue = (int)(long)(Long)pobj.get("actual_value");
					pdrf.setStopRound(ivalue);
				}
				else if ( pname.equals("stopping_metric") ) {
					svalue = (String)pobj.get("actual_value");
					pdrf.setStopMetric(svalue);
				}
				else if ( pname.equals("stopping_tolerance") ) {
					dvalue = (Double)pobj.get("actual_value");
					pdrf.setStopTolerance(dvalue);
				}
				else if ( pname.equals("score_tree_interval") ) {
					ivalue = (int)(long)(Long)pobj.get("input_value");
					pdrf.setScoreEvery(ivalue);
				}
				else if ( pname.equals("nbins") ) {
					ivalue = (int)(long)(Long)pobj.get("actual_value");
					pdrf.setNbinsNum(ivalue);
				}
				else if ( pname.equals("nbins_cats") ) {
					ivalue = (int)(long)(Long)pobj.get("actual_value");
					pdrf.setNbinsCat(ivalue);
				}
				else if ( pname.equals("nbins_top_level") ) {
					ivalue = (int)(long)(Long)pobj.get("actual_value");
					pdrf.setNbinsTop(ivalue);
				}
				else if ( pname.equals("auc_type") ) {
					svalue = (String)pobj.get("actual_value");
					pdrf.setAucType(svalue);
				}
				else if ( pname.equals("seed") ) {
					// The seed keeps its full 64-bit Long value.
					lvalue = (Long)pobj.get("actual_value");
					pdrf.setSeed(lvalue);
				}
			}
			// Predictor columns are not read from the JSON. They come from the training parameters
			// when these exist, otherwise from the global macro e(predictors).
			if ( get_Parms() != null )
				pdrf.setPredictorCols(get_Parms().getPredictorCols());
			else 
				pdrf.setPredictorCols(Macro.getGlobal("e(predictors)"));
			// parms is replaced only after every entry was read; on an exception it keeps its
			// previous value.
			setParms(pdrf);
		}
		catch (Exception e) {
			return StH2OError.failedToRetrieveModel(e);
		}		
		return 0;
	}

	/**
	 * model_summary's data is read as a list of columns, and the first entry of columns 1 and 4
	 * through 9 is taken. It writes into parms, so getParameters must have run first.
	 */
	private int getModelSummary(JSONObject joutput) {
		try {
			// JSON - model_summary
			JSONObject jcm = (JSONObject) joutput.get("model_summary");
			// A missing summary is a failure with no exception detail.
			if (jcm == null)
				return StH2OError.failedToRetrieveModel();
			JSONArray jdata = (JSONArray) jcm.get("data");
			JSONArray jrow = null;
			String s = null;
			jrow = (JSONArray) jdata.get(1);
			s = jrow.get(0).toString();
			// Each value has its own try, so a failure skips only that setter.
			// Long.parseLong("12") gives 12, but "12.0" throws, and the field keeps its earlier
			// value. Because the call is inside the try, a null parms is swallowed here as well.
			try {
				getParms().setNtreesActual((int) Long.parseLong(s));
			} catch (Exception e) {
			}
			// A data array with fewer than ten columns throws outside the inner tries and reaches
			// the outer catch.
			jrow = (JSONArray) jdata.get(4);
			s = jrow.get(0).toString();
			try {
				getParms().setMaxDepthMin((int) Long.parseLong(s));
			} catch (Exception e) {
			}
			jrow = (JSONArray) jdata.get(5);
			s = jrow.get(0).toString();
			try {
				getParms().setMaxDepthMax((int) Long.parseLong(s));
			} catch (Exception e) {
			}
			jrow = (JSONArray) jdata.get(6);
			s = jrow.get(0).toString();
			try {
				getParms().setMaxDepthAvg(Double.parseDouble(s));
			} catch (Exception e) {
			}
			jrow = (JSONArray) jdata.get(7);
			s = jrow.get(0).toString();
			try {
				getParms().setMinRowsMin(Long.parseLong(s));
			} catch (Exception e) {
			}
			jrow = (JSONArray) jdata.get(8);
			s = jrow.get(0).toString();
			try {
				getParms().setMinRowsMax(Long.parseLong(s));
			} catch (Exception e) {
			}
			jrow = (JSONArray) jdata.get(9);
			s = jrow.get(0).toString();
			try {
				getParms().setMinRowsAvg(Double.parseDouble(s));
			} catch (Exception e) {
			}
		} catch (Exception e) {
			return StH2OError.failedToRetrieveModel(e);
		}
		return 0;
	}

	/**
	 * Reads the output tables. The cross-validation tables are read only if hasCV() is true, which
	 * getModel sets through setCV(true) when cross-validation metrics exist.
	 */
	private int getOutput(JSONObject joutput) {
		try {
			if (hasCV() == true) {
				StH2OTwoDimTable cvsum = StH2OTwoDimTable.getTwoDimTable(joutput, "cross_validation_metrics_summary", true);
				setCvsummary(cvsum);
				JSONArray jscorehistory = (JSONArray) joutput.get("cv_scoring_history");
				if ( jscorehistory != null ) {
					cvscorehistory = new StH2OTwoDimTable[jscorehistory.size()];
					for (int i=0; i<jscorehistory.size(); i++) {
						// Each history entry is a table object of its own, so no key name is
						// passed.
						cvscorehistory[i] = StH2OTwoDimTable.getTwoDimTable((JSONObject)jscorehistory.get(i), null, true);
					}
				}
			}
			
			// The local variable shadows the field; the setter on the next line is what stores it.
			StH2OTwoDimTable scorehistory = StH2OTwoDimTable.getTwoDimTable(joutput, "scoring_history", true);
			setScorehistory(scorehistory);

			StH2OTwoDimTable varimp = StH2OTwoDimTable.getTwoDimTable(joutput, "variable_importances", true);
			setVarimp(varimp);
		} catch (Exception e) {
			return StH2OError.failedToRetrieveModel(e);
		}
		return 0;
	}

	/**
	 * Only the first element of "models" is used. The metrics are built for the model category
	 * read from the same output. The valid and CV flags are only ever set to true here, so values
	 * from an earlier call stay set.
	 */
	@SuppressWarnings("unchecked")
	public int getModel(StH2OCluster stcluster, boolean metriconly) {
		int rc = 0;
		JSONObject jsonObject = null;
		// GET: /3/Models/{model_id}
		jsonObject = stcluster.stconn.doH2ORequest("/3/Models/" + getModelId(), "GET", null, null);
		if ( jsonObject == null )
			return StH2OError.failedToRetrieveModel();
		try {
			JSONArray jmodels = (JSONArray) jsonObject.get("models");
			JSONObject jmodel = (JSONObject) jmodels.get(0);
			JSONObject joutput = (JSONObject) jmodel.get("output");
			// model category
			StH2OModelGlobal.ModelCategory modelCat = getModelCategory((String) joutput.get("model_category"));
			setModelCategory(modelCat);
			// model category description
			String modelDesc = getModelCategoryDescription((String) joutput.get("model_category"));
			setModelCategoryDescription(modelDesc);
			// Training metrics
			JSONObject trainmetric = (JSONObject) joutput.get("training_metrics");
			setTrainMetric(getModelMetric(trainmetric, modelCat));
			// Validation Metrics
			JSONObject validmetric = (JSONObject)joutput.get("validation_metrics");
			if( validmetric != null ) {
				setValid(true);
				setValidMetric(getModelMetric(validmetric, modelCat));
			}
			// CV Metrics
			JSONObject cvmetric = (JSONObject)joutput.get("cross_validation_metrics");
			if ( cvmetric != null ) {
				setCV(true);
				setCvMetric(getModelMetric(cvmetric, modelCat));
			}
			// column names
			JSONArray jcolnames = (JSONArray) joutput.get("names");
			String[] colnames = new String[jcolnames.size()];
			for ( int i=0; i<jcolnames.size(); i++ ) {
				colnames[i] = (String) jcolnames.get(i);
			}
			Map<String, String[]> catDomains  = new HashMap<String, String[]>();
			JSONArray jcoldomains = (JSONArray) joutput.get("domains");
			for (int i=0; i<jcoldomains.size(); i++) {
				if ( jcoldomains.get(i) == null ) {
					// A null domain is still stored under its column name, so every indexed column
					// gets a key.
					catDomains.put(colnames[i], null);
				}
				else {
					JSONArray jdomains = (JSONArray)jcoldomains.get(i);
					String[] domains = new String[jdomains.size()];
					for (int j=0; j<jdomains.size(); j++) {
						domains[j] = (String) jdomains.get(j);
					}
					catDomains.put(colnames[i], domains);
				}
			}
			setCatDomains(catDomains);
			// With metriconly, parms, the summary values and the output tables are left as they
			// were.
			if ( metriconly == true ) return 0;
			// Model Parameters
			rc = getParameters(jmodel);
			if ( rc > 0 ) return rc;
			// Model Summary
			rc = getModelSummary(joutput);
			if ( rc > 0 ) return rc;
			// Model Output
			rc = getOutput(joutput);
			if ( rc > 0 ) return rc;
		} catch (Exception e) {
			return StH2OError.failedToRetrieveModel(e);
		}
		return 0;
	}

	/**
	 * The request body is built from _parms, so set_Parms must be called before training.
	 */
	public String train(StH2OCluster stcluster) {
		Map<String, Object> params = get_Parms().buildParms();
		JSONObject jobObject = stcluster.stconn.doH2ORequest("/3/ModelBuilders/" + getAlgoName(), "POST", params, null);
		if ( jobObject == null )
			return StH2OError.failedToTrainModel();
		StH2OJob job = new StH2OJob(stcluster, jobObject);
		// A positive poll result means the job failed. If the job carries an exception message, it
		// is printed and null is returned; otherwise the StH2OError result is returned.
		int rc = job.poll();
		if ( rc > 0 ) {
			if ( job.getException() != null ) {
				SFIToolkit.errorln(job.getException());
				return null;
			}
			else return StH2OError.failedToTrainModel();
		}
		// On success, the key of the built model is returned.
		return job.getDestKey();
	}

	/**
	 * The frame must be registered under the same name both locally and on the cluster, because
	 * that name is both the map key and part of the URL.
	 */
	@SuppressWarnings("unchecked")
	public int test(StH2OCluster stcluster, String frame, boolean notest) {
		StH2OFrame testFrame = StH2OFrameDriver.h2oframes.get(frame);   
		if (testFrame == null)
			return StH2OError.frameNotFound(frame);		
		// The frame is checked against the training parameters before any request is sent.
		int rc = StH2OModelUtil.validateFrame(get_Parms(), testFrame, false);
		if ( rc > 0 ) return rc;
		JSONObject jsonObject = stcluster.stconn.doH2ORequest("/3/ModelMetrics/models/" + getModelId() + "/frames/" + frame, "POST", null, null);
		if ( jsonObject == null )
			return StH2OError.failedToEvaluateModel(frame); 
		try {
			JSONArray jmetrics = (JSONArray) jsonObject.get("model_metrics");
			JSONObject jmetric, jframe;
			String jframename;
			for (int i=0; i<jmetrics.size(); i++) {
				jmetric = (JSONObject)jmetrics.get(i);
				jframe = (JSONObject)jmetric.get("frame");
				jframename = (String)jframe.get("name");
				// Only the entry whose frame name equals the argument is used; if several match,
				// the last one wins, and if none match, 0 is returned with nothing stored.
				if ( jframename.equals(frame) ) {
					// No Test Metric
					setNoTestMetric(getModelMetric(jmetric, getModelCategory()));
					setNoTestFrame(frame);
					// With notest, only the no-test slot is filled and any earlier test metric is
					// kept.
					if ( notest == false ) {
						// Test Metric
						setTestMetric(getModelMetric(jmetric, getModelCategory()));
						setTestFrame(frame);
					}
				}
			}
			return 0;
		}
		catch (Exception e) {
			// Parse errors give the retrieval failure without the exception detail.
			return StH2OError.failedToRetrieveModel();
		}
	}
	
	/**
	 * Follows the same path as test but keeps a single evaluation metric and frame name.
	 */
	@SuppressWarnings("unchecked")
	public int evaluate(StH2OCluster stcluster, String frame) {
		StH2OFrame evaluateFrame = StH2OFrameDriver.h2oframes.get(frame);   
		if (evaluateFrame == null)
			return StH2OError.frameNotFound(frame);
		
		int rc = StH2OModelUtil.validateFrame(get_Parms(), evaluateFrame, false);
		if ( rc > 0 ) return rc;
		
		JSONObject jsonObject = stcluster.stconn.doH2ORequest("/3/ModelMetrics/models/" + getModelId() + "/frames/" + frame, "POST", null, null);
		if ( jsonObject == null )
			return StH2OError.failedToEvaluateModel(frame);
		
		try {
			JSONArray jmetrics = (JSONArray) jsonObject.get("model_metrics");
			JSONObject jmetric, jframe;
			String jframename;
			for (int i=0; i<jmetrics.size(); i++) {
				jmetric = (JSONObject)jmetrics.get(i);
				jframe = (JSONObject)jmetric.get("frame");
				jframename = (String)jframe.get("name");
				// If no entry matches the frame name, 0 is still returned, and the earlier
				// evaluation result stays in place.
				if ( jframename.equals(frame) ) {
					// outcome metric
					setEvaluateMetric(getModelMetric(jmetric, getModelCategory()));
					setEvaluateFrame(frame);
				}
			}
			return 0;
		}
		catch (Exception e) {
			return StH2OError.failedToRetrieveModel();
		}
	}

}
