package com.fendanex.h2o.model;

/**
 * Holds one binomial metric set. The scalar fields start at 0 and the two tables start null, so an
 * unset value can't be told apart from a real 0.
 */
public class StH2OBinomialMetric extends StH2OMetric {
	private long nobs = 0;	
	private double mse = 0;
	private double rmse = 0;
	private double logloss = 0;
	private double mean_per_class_error = 0;
	private double auc = 0;
	private double aucpr = 0;
	private double gini = 0;
	
	private StH2OTwoDimTable threshmetric;
	private StH2OTwoDimTable gainslift;
	
	/**
	 * The inherited confusion matrix, domain and top-hit fields are set to null so their getters
	 * return null until a setter runs.
	 */
	public StH2OBinomialMetric() {
		super();
		cm = null;
		domain = null;
		top_hit = null;
		threshmetric = null;
		gainslift = null;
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

	public double getAuc() {
		return auc;
	}

	public void setAuc(double auc) {
		this.auc = auc;
	}

	public double getAucpr() {
		return aucpr;
	}

	public void setAucpr(double aucpr) {
		this.aucpr = aucpr;
	}

	public double getGini() {
		return gini;
	}

	public void setGini(double gini) {
		this.gini = gini;
	}

	/**
	 * These overrides only pass the inherited field through. The stored array is returned and kept
	 * as given, so callers share it with this object.
	 */
	@Override
	public double[][] getCm() {
		return cm;
	}

	@Override
	public void setCm(double[][] cm) {
		this.cm = cm;
	}

	@Override
	public float[] getTop_hit() {
		return top_hit;
	}

	@Override
	public void setTop_hit(float[] top_hit) {
		this.top_hit = top_hit;
	}

	@Override
	public String[] getDomain() {
		return domain;
	}

	@Override
	public void setDomain(String[] domain) {
		this.domain = domain;
	}

	public StH2OTwoDimTable getThreshmetric() {
		return threshmetric;
	}

	public void setThreshmetric(StH2OTwoDimTable threshmetric) {
		this.threshmetric = threshmetric;
	}

	public StH2OTwoDimTable getGainslift() {
		return gainslift;
	}

	public void setGainslift(StH2OTwoDimTable gainslift) {
		this.gainslift = gainslift;
	}

}
