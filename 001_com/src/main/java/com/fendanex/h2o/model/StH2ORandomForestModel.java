/*
 * Wraps an H2O distributed random forest on a cluster that is either in-process or reached over
 * the REST API; train, getModel and test each branch on stcluster.is_local. train runs a DRF job
 * from the parameters in _parms and returns the new model key, or null on failure. getModel fills
 * in the category and metrics, plus the parameters and output tables unless metriconly is set.
 * test then scores a named frame. Local branches read objects from the DKV; remote ones parse JSON
 * replies. The int methods return 0 on success and 198 on failure.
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
import hex.tree.drf.DRF;
import hex.tree.drf.DRFModel;
import hex.tree.drf.DRFModel.DRFOutput;
import hex.tree.drf.DRFModel.DRFParameters;

import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import water.DKV;
import water.Job;
import water.Key;
import water.fvec.Frame;

public class StH2ORandomForestModel extends StH2OModel {
	/**
	 * Cross-validation summary table; it is filled only when hasCV() is true at the time the
	 * output is read.
	 */
	private StH2OTwoDimTable cvsummary;
	/**
	 * Scoring history table taken from the model output.
	 */
	private StH2OTwoDimTable scorehistory;
	/**
	 * Variable importance table taken from the model output.
	 */
	private StH2OTwoDimTable varimp;
	
	public StH2ORandomForestModel() {
 		super();
	}


	/**
	 * Keeps the requested training parameters in _parms, which train reads through get_Parms.
	 * parms stays null until getModel copies the parameters back from the built model.
	 */
	public StH2ORandomForestModel(StH2ORandomForestParameters parms) {
		super();
		this._parms = parms;
		this.parms = null;
		this.cvsummary=null;
		this.scorehistory=null;
		this.varimp=null;
	}

	@Override
	public StH2ORandomForestParameters get_Parms() {
		return (StH2ORandomForestParameters)_parms;
	}

	@Override
	public StH2ORandomForestParameters getParms() {
		return (StH2ORandomForestParameters)parms;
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


	public StH2OTwoDimTable getVarimp() {
		return varimp;
	}


	public void setVarimp(StH2OTwoDimTable varimp) {
		this.varimp = varimp;
	}

	/*
	 * Copies the parameters of a locally trained model
	 */
	private int getParameters_local(Model h2omodel) {
		try {
		StH2ORandomForestParameters pdrf=new StH2ORandomForestParameters( );
		DRFModel m = (DRFModel) h2omodel;
		// The training frame is read without a null check, so a model with no training frame ends
		// in the catch block and returns 198.
		pdrf.setTrainingFrame(((DRFParameters)m._parms).train()._key.toString());
		// A validation frame is optional, and without one the holder's validation frame is left
		// unset.
		if ( (((DRFParameters)m._parms).valid()) != null ) {
			 pdrf.setValidationFrame(((DRFParameters)m._parms).valid()._key.toString());
		}
		pdrf.setResponseCol(((DRFParameters)m._parms)._response_column);
		pdrf.setNfolds(((DRFParameters)m._parms)._nfolds);
		// Fold assignment is copied by enum name and only when it is set.
		if ( ((DRFParameters)m._parms)._fold_assignment != null )
			pdrf.setFoldAssign(((DRFParameters)m._parms)._fold_assignment.name());
		pdrf.setFoldCol(((DRFParameters)m._parms)._fold_column);
		
		pdrf.setNtrees(((DRFParameters)m._parms)._ntrees);
		pdrf.setMaxDepth(((DRFParameters)m._parms)._max_depth);
		pdrf.setMinRows(((DRFParameters)m._parms)._min_rows);
		pdrf.setNbins(((DRFParameters)m._parms)._nbins);
		pdrf.setSampleRate(((DRFParameters)m._parms)._sample_rate);
		pdrf.setMaxRuntime(((DRFParameters)m._parms)._max_runtime_secs);
		pdrf.setBalanceClass(((DRFParameters)m._parms)._balance_classes);
		pdrf.setMtries(((DRFParameters)m._parms)._mtries);
		pdrf.setMinSplitImprove(((DRFParameters)m._parms)._min_split_improvement);
		pdrf.setCatEncoder(((DRFParameters)m._parms)._categorical_encoding.name());
		pdrf.setIgnoreConstCols(((DRFParameters)m._parms)._ignore_const_cols);
		
		pdrf.setSeed(((DRFParameters)m._parms)._seed);

		setParms(pdrf);
		
		return 0;
		}
		catch ( Exception e ) {
			SFIToolkit.errorln("failed to retrieve model parameters");
			return 198;
		}
	}
	
	/**
	 * Walks the "parameters" array of the model JSON, where each entry has a "name" and an
	 * "actual_value". Names that match no branch are ignored. parms is replaced only after the
	 * whole loop finishes.
	 */
	private int getParameters_remote(JSONObject jmodel) {
		String svalue=null;
		int ivalue=0;
		boolean bvalue=false;
		double dvalue=0.0;
		long lvalue = 0;
		JSONObject pact=null;
		
		try {	
			JSONArray jparameters = (JSONArray)jmodel.get("parameters");
			
			StH2ORandomForestParameters pdrf=new StH2ORandomForestParameters( );
		
			for ( int i=0; i < jparameters.size(); i++ ) {
				JSONObject pobj = (JSONObject)jparameters.get(i);
				String pname = (String)pobj.get("name");
				if ( pname.equals("training_frame") ) {
					// Frames arrive as objects, and the frame key is stored under "name".
					pact = (JSONObject)pobj.get("actual_value"); 
					svalue = (String)pact.get("name");
					pdrf.setTrainingFrame(svalue);
				}
				else if ( pname.equals("validation_frame") ) {
					pact = (JSONObject)pobj.get("actual_value"); 
					// actual_value is JSON null when no validation frame was used, so the setter
					// is skipped.
					if ( pact != null ) {
						svalue = (String)pact.get("name");
						pdrf.setValidationFrame(svalue);
					}
				}
				else if ( pname.equals("response_column") ) {
					pact = (JSONObject)pobj.get("actual_value"); 
					// Columns arrive as objects, and the column name is stored under
					// "column_name".
					svalue = (String)pact.get("column_name");
					pdrf.setResponseCol(svalue);
				}  
				else if ( pname.equals("nfolds") ) {
					// json-simple parses whole numbers as Long, so the value is unboxed to long
					// and then narrowed to int. For example, 50 trees arrives as Long 50 and
					// becomes int 50.
					ivalue = (int)((long)pobj.get("actual_value"));
					pdrf.setNfolds(ivalue);
				}
				else if ( pname.equals("fold_assignment") ) {
					svalue = (String)pobj.get("actual_value");
					pdrf.setFoldAssign(svalue);
				}
				
				else if ( pname.equals("fold_column") ) {
					pact = (JSONObject)pobj.get("actual_value"); 
					if ( pact != null ) {
						svalue = (String)pact.get("column_name");
						pdrf.setFoldCol(svalue);
					}
				}
				else if ( pname.equals("ntrees") ) {
					ivalue = (int)((long)pobj.get("actual_value"));
					pdrf.setNtrees(ivalue);
				}
				else if ( pname.equals("max_depth") ) {
					ivalue = (int)((long)pobj.get("actual_value"));
					pdrf.setMaxDepth(ivalue);
				}
				else if ( pname.equals("min_rows") ) {
					// The cast unboxes a Double, so a value that json-simple parsed as Long causes
					// a ClassCastException, which the catch block turns into 198.
					dvalue = (double)pobj.get("actual_value");
					pdrf.setMinRows(dvalue);
				}
				else if ( pname.equals("nbins") ) {
					ivalue = (int)((long)pobj.get("actual_value"));
					pdrf.setNbins(ivalue);
				}
				else if ( pname.equals("sample_rate") ) {
					dvalue = (double)pobj.get("actual_value");
					pdrf.setSampleRate(dvalue);
				}
				else if ( pname.equals("max_runtime_secs") ) {
					dvalue = (double)pobj.get("actual_value");
					pdrf.setMaxRuntime(dvalue);
				}
				else if ( pname.equals("balance_classes") ) {
					bvalue = (boolean)pobj.get("actual_value");
					pdrf.setBalanceClass(bvalue);
				}
				else if ( pname.equals("mtries") ) {
					ivalue = (int)((long)pobj.get("actual_value"));
					pdrf.setMtries(ivalue);
				}
				else if ( pname.equals("min_split_improvement") ) {
					dvalue = (double)pobj.get("actual_value");
					pdrf.setMinSplitImprove(dvalue);
				}
				else if ( pname.equals("categorical_encoding") ) {
					svalue = (String)pobj.get("actual_value");
					pdrf.setCatEncoder(svalue);
				}
				else if ( pname.equals("ignore_const_cols") ) {
					bvalue = (boolean)pobj.get("actual_value");
					pdrf.setIgnoreConstCols(bvalue);
				}
				else if ( pname.equals("seed") ) {
					// The seed keeps its full long range, with no narrowing.
					lvalue = (long)pobj.get("actual_value");
					pdrf.setSeed(lvalue);
				}
	
			}
			setParms(pdrf);
		}	
		catch ( Exception e ) {
			SFIToolkit.errorln("failed to retrieve model parameters");
			return 198;
		} 
		return 0;
	}
	
	/**
	 * Looks the model up again in the DKV by its id and converts its H2O tables with
	 * StH2OModelUtil. Any failure, including a missing key or a different model type, returns 198.
	 */
	private int getOutput_local() {
		try {
			DRFModel drf = (DRFModel) (DKV.get(Key.make(this.getModelId()))).get();
			
			// hasCV() relies on the flag that getModel_local sets before calling this method, so
			// the call order matters.
			if ( hasCV() ) {
				StH2OTwoDimTable cvsum=StH2OModelUtil.getTwoDimTable_local(((DRFOutput)drf._output)._cross_validation_metrics_summary);
				this.setCvsummary(cvsum);
			}
			StH2OTwoDimTable scorehistory=StH2OModelUtil.getTwoDimTable_local(((DRFOutput)drf._output)._scoring_history);
			this.setScorehistory(scorehistory);
			StH2OTwoDimTable varimp=StH2OModelUtil.getTwoDimTable_local(((DRFOutput)drf._output)._variable_importances);
			this.setVarimp(varimp);
			return 0;
		}
		catch ( Exception e ) {
			SFIToolkit.errorln("failed to retrieve model output");
			return 198;
		} 		
	}
	
	/**
	 * Reads the same three tables as getOutput_local, but from keys of the JSON "output" object.
	 */
	private int getOutput_remote(JSONObject joutput ) {
		try {
		
			if ( hasCV() ) {
				StH2OTwoDimTable cvsum=StH2OModelUtil.getTwoDimTable_remote(joutput,"cross_validation_metrics_summary");
				this.setCvsummary(cvsum);
			}
			
			StH2OTwoDimTable scorehistory=StH2OModelUtil.getTwoDimTable_remote(joutput,"scoring_history");
			this.setScorehistory(scorehistory);
			
			StH2OTwoDimTable varimp=StH2OModelUtil.getTwoDimTable_remote(joutput,"variable_importances");
			this.setVarimp(varimp);
			
	
			return 0;
	
		}
		catch ( Exception e ) {
			SFIToolkit.errorln("failed to retrieve model output");
			return 198;
		} 			
	}
	
	/**
	 * The DKV lookup and cast sit outside any try block, so a missing key or a non-DRF model
	 * throws to the caller instead of returning 198.
	 */
	private int getModel_local(StH2OCluster stcluster, boolean metriconly) {
		DRFModel h2omodel = (DRFModel) (DKV.get(Key.make(this.getModelId()))).get();
		// The category string is split into a name such as "Binomial" ([0]) and a description
		// ([1]); the name decides which metric type is built.
		String[] modCat=StH2OModelUtil.getModelCategory(h2omodel._output.getModelCategory().toString());	
		boolean hasvalid=false;
		boolean hascv=false;
		
		if ( ((DRFParameters)h2omodel._parms).valid() != null ) hasvalid=true;
		// Cross-validation counts as present only when nfolds is above 0. For example, nfolds=5
		// sets hascv and reads the cross-validation metrics, while nfolds=0 skips them.
		if ( ((DRFParameters)h2omodel._parms)._nfolds > 0 ) hascv=true;
		this.setModelCategory(modCat[0]);
		this.setModelCategoryDescription(modCat[1]);
		this.setValid(hasvalid);
		this.setCV(hascv);
		
		this.setTrainMetric(StH2OModelUtil.getModelMetric_local(((DRFOutput)h2omodel._output)._training_metrics,modCat[0]));
		
		if ( hasvalid ) this.setValidMetric(StH2OModelUtil.getModelMetric_local(((DRFOutput)h2omodel._output)._validation_metrics,modCat[0]));
		if ( hascv ) this.setCvMetric(StH2OModelUtil.getModelMetric_local(((DRFOutput)h2omodel._output)._cross_validation_metrics,modCat[0]));
		
		int rc=0;
		// Parameters and output tables are read only for a full load. The output step needs the CV
		// flag set above.
		if ( !metriconly ) {
			rc=this.getParameters_local(h2omodel);
			if (rc > 0) return rc;
			
			rc=this.getOutput_local();
			if (rc > 0) return rc;
		}
			 	
		return 0;		
	}
	
	/**
	 * Fetches the model with GET /3/Models/{id} and uses the first entry of "models". Unlike the
	 * local branch, validation and cross-validation are detected by whether their metric objects
	 * exist.
	 */
	private int getModel_remote(StH2OCluster stcluster, boolean metriconly) {
		int rc=0;
		
		JSONObject jsonObject=null;
		jsonObject=stcluster.stconn.doH2ORequest("/3/Models/"+this.getModelId(),"GET",null,null);
		if (jsonObject == null ) {
			SFIToolkit.errorln("failed to retrieve model information");
			return 198;
		}			
		
		try {
			JSONArray jmodels = (JSONArray)jsonObject.get("models");
			JSONObject jmodel = (JSONObject) jmodels.get(0);
			JSONObject joutput = (JSONObject)jmodel.get("output");
			
			// The category comes from the JSON "model_category" string and is split the same way
			// as in the local branch.
			String[] modCat = StH2OModelUtil.getModelCategory((String)joutput.get("model_category"));	
			this.setModelCategory(modCat[0]);
			this.setModelCategoryDescription(modCat[1]);
			
			JSONObject trainmetric = (JSONObject)(joutput.get("training_metrics"));
			this.setTrainMetric(StH2OModelUtil.getModelMetric_remote(trainmetric,modCat[0]));
			
			JSONObject validmetric = (JSONObject)joutput.get("validation_metrics");
			if ( validmetric != null ) {
				this.setValid(true);
				this.setValidMetric(StH2OModelUtil.getModelMetric_remote(validmetric,modCat[0]));
			}
	
			JSONObject cvmetric = (JSONObject)joutput.get("cross_validation_metrics");
			if ( cvmetric != null ) {
				this.setCV(true);
				this.setCvMetric(StH2OModelUtil.getModelMetric_remote(cvmetric,modCat[0]));
			}			
			 
			// Returning here leaves parms untouched, and test later reads its response column from
			// parms.
			if ( metriconly ) return 0;

			rc=this.getParameters_remote(jmodel);
			if (rc > 0) return rc;
			
			rc=this.getOutput_remote(joutput);
			if (rc > 0) return rc;
				
		} catch ( Exception e ) {
			SFIToolkit.errorln("failed to retrieve model information");
			return 198;
		}
		 
		return 0;
	}

	/**
	 * Returns 0 on success, or the first non-zero code from the step that failed.
	 */
	public int getModel(StH2OCluster stcluster,boolean metriconly) {
		if (stcluster.is_local)
			return this.getModel_local(stcluster,metriconly);
		else
			return this.getModel_remote(stcluster,metriconly);
	}


	/**
	 * Builds the H2O DRFParameters from _parms, starts training, and lets StH2OJob.poll wait for
	 * the job. Any non-zero poll result gives null; otherwise the trained model's key string is
	 * returned as the model id.
	 */
	private String train_local(StH2OCluster stcluster) {
		DRFModel.DRFParameters drfParams = this.get_Parms().buildParams();
		int rc=0;
		Job<DRFModel> jobServer = new DRF(drfParams).trainModel();
		StH2OJob job =new StH2OJob(stcluster,jobServer);
		rc=job.poll();
		if (rc != 0 ) return null;
		
		return jobServer.get()._key.toString();
	}
	
	/**
	 * POSTs the parameter map to /3/ModelBuilders/{algorithm}, then polls the job it returns. A
	 * null reply or a positive poll result gives null; otherwise the job's destination key is the
	 * model id.
	 */
	private String train_remote(StH2OCluster stcluster) {
		Map<String, Object> params=this.get_Parms().buildParms();
		int rc=0;
		JSONObject jobObject=null;	
	
	    jobObject=stcluster.stconn.doH2ORequest("/3/ModelBuilders/"+this.getAlgoName(), "POST", params, null);
	    
	    if (jobObject == null ) return null;
	    
	    StH2OJob job =new StH2OJob(stcluster,jobObject);
		rc=job.poll();
		if (rc > 0 ) return null;
		
		String modelname = job.getDestKey();
	    	
		return modelname;
	}
	
	public String train(StH2OCluster stcluster) {
		if (stcluster.is_local)
			return this.train_local(stcluster);
		else
			return this.train_remote(stcluster);
		
	}
	
	/**
	 * Scores the test frame and builds the metric type that matches the model category. The
	 * prediction frame is removed in the finally block, even when the category is not recognised
	 * and 198 is returned.
	 */
	private int test_local(StH2OCluster stcluster, String testframe) {
		DRFModel h2omodel = (DRFModel) (DKV.get(Key.make(this.getModelId()))).get();
		String[] modCat=StH2OModelUtil.getModelCategory(h2omodel._output.getModelCategory().toString());	

		// The response column named in parms must exist in this frame; test checks this before
		// dispatching here.
		Frame test=(Frame)DKV.getGet(Key.make(testframe));
		
		Frame preds=h2omodel.score(test);
		
	    try {
		
	    switch (modCat[0]) {
	    case "Binomial":
	    	// For a binomial model the last prediction column holds the probability of the second
	    	// class. With columns predict, p0, p1, that is p1.
	    	ModelMetricsBinomial bmm = ModelMetricsBinomial.make(preds.lastVec(), test.vec(this.getParms().getResponseCol()));
			this.setTestMetric(StH2OModelUtil.getModelMetric_local(bmm,modCat[0]));
			this.setTestFrame(testframe);
			
	    	break;
	    case "Multinomial":
	    	// Column 0 holds the predicted label, so only the probability columns are taken. For 3
	    	// classes the prediction frame has 4 columns, and subframe(1,4) keeps p0, p1 and p2.
	    	ModelMetricsMultinomial mmm = ModelMetricsMultinomial.make(preds.subframe(1,preds.numCols()), test.vec(this.getParms().getResponseCol()));
			this.setTestMetric(StH2OModelUtil.getModelMetric_local(mmm,modCat[0]));
			this.setTestFrame(testframe);
			
	    	break;
	    case "Regression":
	    	// A regression prediction frame holds the prediction in column 0.
	    	ModelMetricsRegression rmm = ModelMetricsRegression.make(preds.vec(0), test.vec(this.getParms().getResponseCol()), null);
			this.setTestMetric(StH2OModelUtil.getModelMetric_local(rmm,modCat[0]));
			this.setTestFrame(testframe);
			
	    	break;
	    default:
	    	return 198;
	    }	    

	    } finally {
	    	preds.remove();
	    }

	    return 0;
		
	}
	
	/**
	 * POSTs to /3/ModelMetrics/models/{m}/frames/{f} and keeps the entry whose frame name equals
	 * testframe. The category comes from an earlier getModel call. If no entry matches, nothing is
	 * stored and 0 is still returned.
	 */
	private int test_remote(StH2OCluster stcluster, String testframe) {
		String model=getModelId();

		JSONArray jmetricss=null;
			
		JSONObject jsonObject=null;
		jsonObject=stcluster.stconn.doH2ORequest("/3/ModelMetrics/models/"+model+"/frames/"+testframe,"POST",null,null);
		
		if ( jsonObject == null ) return 198;
		
		try {
			jmetricss = (JSONArray)jsonObject.get("model_metrics");
			for (int i=0; i < jmetricss.size(); i++ ) {
				JSONObject jmetric=(JSONObject) jmetricss.get(i);
				JSONObject jframe = (JSONObject) jmetric.get("frame");
				String jframename=(String)jframe.get("name");
				if ( jframename.equals(testframe) ) {
					this.setTestMetric(StH2OModelUtil.getModelMetric_remote(jmetric,this.getModelCategory()));
					this.setTestFrame(testframe);
				}
			}
		}
		catch( Exception e )  {
			// A malformed reply returns 198 without printing any message.
			return 198;
		}
		
		return 0;
	}
	
	/**
	 * Before dispatching, checks that the frame is registered in StH2OFrameDriver.h2oframes and
	 * that it has the response column. If either check fails, the code from the matching StH2OUtil
	 * helper is returned.
	 */
	public int test(StH2OCluster stcluster, String testframe) {
		StH2OFrame tframe=StH2OFrameDriver.h2oframes.get(testframe);
		
		if (tframe == null) 
			return StH2OUtil.frameNotFound(testframe);
		
		String[] vacols=tframe.getColNames();
		
		// The response column name comes from parms, so getModel must have loaded the parameters
		// beforehand.
		if ( StH2OFrameUtil.getColumnIndex(vacols,this.getParms().getResponseCol()) < 0) 
			return StH2OUtil.columnNotFoundinFrame("test",this.getParms().getResponseCol());

		
		if (stcluster.is_local)
			return this.test_local(stcluster,testframe);
		else	
			return this.test_remote(stcluster,testframe);
		

	}

}
