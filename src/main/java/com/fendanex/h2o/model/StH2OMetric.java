/*
 * Carries a model metric's confusion matrix, top-hit values, class domain and two AUC-related
 * tables as public fields.
 */
package com.fendanex.h2o.model;

import org.json.simple.JSONObject;

public class StH2OMetric {
	
    /**
     * Rows and columns of the confusion matrix are read as doubles.
     */
    public double[][] cm;
    public float[] top_hit;
    public String[] domain;

    public StH2OTwoDimTable auc_table;
    public StH2OTwoDimTable aucpr_table;

	public void setCm(double[][] cm) {

	}
	
	public double[][] getCm(){
		return null;
	}
	
	public void setTop_hit(float[] top_hit){
		
	}
	
	public float[] getTop_hit(){
		return null;
	}
	
	public void setDomain(String[] domain) {
		
	}
	
	public String[] getDomain(){
		return null;
	}

    public StH2OTwoDimTable getAuc_table() {
        return null;
    }

    public void setAuc_table(StH2OTwoDimTable auc_table) {
    
    }

    public StH2OTwoDimTable getAucpr_table() {
        return null;
    }

    public void setAucpr_table(StH2OTwoDimTable aucpr_table) {
    
    }

    public void setConfusionMatrix(JSONObject joutput) {
    
    }

}
