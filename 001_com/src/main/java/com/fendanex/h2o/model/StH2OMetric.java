/*
 * Carries a confusion matrix, top-hit values and a class-label domain for a model metric as three
 * public fields.
 */
package com.fendanex.h2o.model;

public class StH2OMetric {
  public double[][] cm;
  public float[] top_hit;
  public String[] domain;
 
  public void setCm(double[][] cm) {}
  public double[][] getCm() {return null;}
  
  public void setTop_hit(float[] top_hit) {}
  public float[] getTop_hit() {return null;}
  
  public void setDomain(String[] domain) {}
  public String[] getDomain() {return null;}
}
