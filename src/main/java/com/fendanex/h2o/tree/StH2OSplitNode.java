/*
 * Inner tree node that holds one split: the feature, a numeric threshold, the category lists sent
 * to each side when the threshold is NaN, the side that missing values take, and both children.
 * getDescription lists the children and split details in plain text. getRule writes the condition
 * for one branch with {bf:} tags.
 */
package com.fendanex.h2o.tree;

import java.util.List;

public class StH2OSplitNode extends StH2ONode {

	/**
	 * NaN marks a categorical split. If it is never set it stays 0.0 and is read as numeric.
	 */
	private double threshold;
	private StH2ONode leftChild;
	private StH2ONode rightChild;
	private String splitFeature;
	/**
	 * Compared with LEFT and RIGHT to decide which branch also receives missing values.
	 */
	private String naDirection;
	/**
	 * Category names for each branch, read only when the threshold is NaN.
	 */
	private List<String> leftLevels;
	private List<String> rightLevels;
	
	public StH2OSplitNode(int id) {
		this.id = id;
	}
	
	public double getThreshold() {
		return threshold;
	}
	
	public void setThreshold(double threshold) {
		this.threshold = threshold;
	}
	
	@Override
	public StH2ONode getLeftChild() {
		return leftChild;
	}
	
	public void setLeftChild(StH2ONode leftChild) {
		this.leftChild = leftChild;
	}
	
	@Override
	public StH2ONode getRightChild() {
		return rightChild;
	}
	
	public void setRightChild(StH2ONode rightChild) {
		this.rightChild = rightChild;
	}
	
	public String getSplitFeature() {
		return splitFeature;
	}
	
	public void setSplitFeature(String splitFeature) {
		this.splitFeature = splitFeature;
	}
	
	public String getNaDirection() {
		return naDirection;
	}
	
	public void setNaDirection(String naDirection) {
		this.naDirection = naDirection;
	}
	
	public List<String> getLeftLevels() {
		return leftLevels;
	}
	
	public void setLeftLevels(List<String> leftLevels) {
		this.leftLevels = leftLevels;
	}
	
	public List<String> getRightLevels() {
		return rightLevels;
	}
	
	public void setRightLevels(List<String> rightLevels) {
		this.rightLevels = rightLevels;
	}
	
	@Override
	public String getDescription() {
		StringBuilder s = new StringBuilder();
		s.append("Node ID " + id + "\n");
		if (splitFeature != null) {
			if (leftChild != null)
				s.append("Left child node ID = " + leftChild.id + "\n");
			else
				s.append("There is no left child\n");
			if (rightChild != null) 
				s.append("Right child node ID = " + rightChild.id + "\n");
			else
				s.append("There is no right child\n");
			s.append("\nSplits on column " + splitFeature + "\n");
		} else {
			s.append("This is a terminal node\n");
		}
		if (Double.isNaN(threshold)) {
			if (leftChild != null) 
				s.append("  - Categorical levels going to the left node: " + leftLevels + "\n");	
			if (rightChild != null)
				s.append("  - Categorical levels going to the right node: " + rightLevels + "\n");
		} else {
			s.append("Split threshold < " + threshold + " to the left node, >= " + threshold + " to the right node \n");
		}
		if (naDirection != null)
			s.append("\nNA values go to the " + naDirection + "\n");
		
		return s.toString();
	}
	
	@Override
	public String getRule(boolean left) {
		StringBuilder s = new StringBuilder();
		if (Double.isNaN(threshold)) {
			if (left) {
				s.append("if {bf:");
				s.append(splitFeature);
				s.append("} in [");
				for (int i = 0; i < getLeftLevels().size(); i++) {
					if (i > 0) {
						s.append(",");
					}
					s.append("{bf:" + getLeftLevels().get(i) + "}");
            		
				}
				s.append("]");
			} else {
				s.append("if {bf:");
				s.append(splitFeature);
				s.append("} in [");
				for (int i = 0; i < getRightLevels().size(); i++) {
					if (i > 0) {
						s.append(",");
					}
					s.append("{bf:" + getRightLevels().get(i) + "}");
					
				}
				s.append("]");
			}
		} else {
			if (left) {
				s.append("if {bf:");
				s.append(splitFeature);
				s.append("} < {bf:");
				s.append(threshold);
				s.append("}");
				if (naDirection != null && naDirection.equals("LEFT")) {
					s.append(" or {bf:");
					s.append(splitFeature);
					s.append("} == {bf:.}");
				}
			} else {
				s.append("if {bf:");
				s.append(splitFeature);
				s.append("} >= {bf:");
				s.append(threshold);
				s.append("}");
				if (naDirection != null && naDirection.equals("RIGHT")) {
					s.append(" or {bf:");
					s.append(splitFeature);
					s.append("} == {bf:.}");
				}
			}
		}
		return s.toString();
		
	}
	
}
