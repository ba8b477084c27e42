/*
 * Holds one set of regression metrics, a long observation count and six double scores, behind
 * plain getters and setters that store any value given without checks.
 */
package com.fendanex.h2o.model;

/**
 * Holds one regression metric set. The scalar fields start at 0, so an unset value can't be told
 * apart from a real 0.
 */
public class StH2ORegressionMetric extends StH2OMetric {
	private long nobs = 0;
	private double mse = 0;
	private double rmse = 0;
	private double r2 = 0;
	private double mean_residual_deviance = 0;
	private double mae = 0;
	private double rmsle = 0;

	public StH2ORegressionMetric() {
		// The inherited fields cm, domain and top_hit are set to null only after super() has run,
		// so they end up null whatever the parent constructor assigned them.
		super();
		cm = null;
		domain = null;
		top_hit = null;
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

	public double getR2() {
		return r2;
	}

	public void setR2(double r2) {
		this.r2 = r2;
	}

	public double getMean_residual_deviance() {
		return mean_residual_deviance;
	}

	public void setMean_residual_deviance(double mean_residual_deviance) {
		this.mean_residual_deviance = mean_residual_deviance;
	}

	public double getMae() {
		return mae;
	}

	public void setMae(double mae) {
		this.mae = mae;
	}

	public double getRmsle() {
		return rmsle;
	}

	public void setRmsle(double rmsle) {
		this.rmsle = rmsle;
	}

}
