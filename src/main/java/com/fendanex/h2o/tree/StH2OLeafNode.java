/*
 * Terminal tree node that carries a predicted value. It reports no children through the base
 * accessors and shows the prediction as its description or rule text.
 */
package com.fendanex.h2o.tree;

public class StH2OLeafNode extends StH2ONode {
	
	private double prediction;
	
	public StH2OLeafNode(int id) {
		this.id = id;
	}
	
	public double getPrediction() {
		return prediction;
	}
	
	public void setPrediction(double prediction) {
		this.prediction = prediction;
	}
	
	@Override
	public String getDescription() {
		return "Leaf node ID " + id + ". Predicted value at leaf node is " + prediction + "\n";
	}
	
	@Override
	public String getRule(boolean left) {
		return "Predicted value = {bf:" + prediction + "}";
	}

}
