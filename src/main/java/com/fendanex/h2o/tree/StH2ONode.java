/*
 * Base tree node with an id. Its child, description and rule accessors return null unless a
 * subclass overrides them.
 */
package com.fendanex.h2o.tree;

public class StH2ONode {

	public int id;
	public StH2ONode getLeftChild() { return null; }
	public StH2ONode getRightChild() { return null; }
	public String getDescription() { return null; }
	public String getRule(boolean left) { return null; }
	
}
