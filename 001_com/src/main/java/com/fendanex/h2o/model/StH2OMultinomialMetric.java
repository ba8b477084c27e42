/*
 * Holds the results of a multinomial evaluation. The observation count, squared error, root
 * squared error, log loss and mean per-class error are kept as plain fields. The confusion matrix,
 * class labels and top-hit ratios are kept in the cm, domain and top_hit fields inherited from
 * StH2OMetric. The constructor zeroes the scores and sets the arrays to null, so each array reads
 * as null until its setter is called.
 */
package com.fendanex.h2o.model;

public class StH2OMultinomialMetric extends StH2OMetric {
	private long nobs;             // # of observations
	private double mse;            // mean square error
	private double rmse;           // sqrt of mean square error
	private double logloss;
	private double mean_per_class_error;
	
	public StH2OMultinomialMetric() {
		this.nobs=0;
		this.mse=0.0;
		this.rmse=0.0;
		this.logloss=0.0;
		this.mean_per_class_error=0.0;
		this.cm=null;
		this.domain=null;
		this.top_hit=null;
	}
	
	public long getNobs() {
		return nobs;
	}
	public void setNobs(long nobs) {
		this.nobs = nobs;
	}
	public double getMse() {
		return mse;
	}
	public void setMse(double mse) {
		this.mse = mse;
	}
	public double getRmse() {
		return rmse;
	}
	public void setRmse(double rmse) {
		this.rmse = rmse;
	}
	public double getLogloss() {
		return logloss;
	}
	public void setLogloss(double logloss) {
		this.logloss = logloss;
	}
	public double getMean_per_class_error() {
		return mean_per_class_error;
	}
	public void setMean_per_class_error(double mean_per_class_error) {
		this.mean_per_class_error = mean_per_class_error;
	}
	@Override
	public double[][] getCm() {
		return cm;
	}
	@Override
	public void setCm(double[][] cm) {
		this.cm = cm;
	}
	@Override
	public String[] getDomain() {
		return domain;
	}
	@Override
	public void setDomain(String[] domain) {
		this.domain = domain;
	}
	@Override
	public float[] getTop_hit() {
		return top_hit;
	}
	@Override
	public void setTop_hit(float[] top_hit) {
		this.top_hit = top_hit;
	}

}
