/*
 * Fetches one tree of a model from an H2O cluster's /3/Tree endpoint and turns its parallel JSON
 * arrays into linked StH2OLeafNode and StH2OSplitNode objects. getTree must run first, because it
 * renumbers child links to array positions, resolves categorical levels and builds root, which
 * every output method reads. show picks the output: a DOT file when a path is given, otherwise
 * numbered root-to-leaf rules or a nested if/else listing printed through StH2OUtil.textln.
 * pathIndex is shared state that numbers the rules and is reset before each rule printout.
 */
package com.fendanex.h2o.tree;

import com.fendanex.h2o.StH2OError;
import com.fendanex.h2o.StH2OUtil;
import com.fendanex.h2o.server.StH2OCluster;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class StH2OTree {

	private String modelId;
	/**
	 * Sent as tree_number, then replaced by the value the server returns. The default DOT title
	 * shows it plus one.
	 */
	private int treeNumber;
	private String treeClass;
	/**
	 * When true, the returned tree_class is dropped and no class appears in the DOT title.
	 */
	private boolean isReg;
	/**
	 * Holds the node id from the response for each array position, as built by getNodeIds.
	 */
	private int[] nodeIds;
	/**
	 * After getNodeIds, these hold the array positions of the children, or -1 where there is no
	 * child.
	 */
	private int[] leftChildren;
	private int[] rightChildren;
	private double[] thresholds;
	private String[] features;
	/**
	 * Category names sent down to each child, keyed by the child's array position. Numeric splits
	 * add no entry.
	 */
	private Map<Integer, List<String>> levels;
	private String[] naDirections; 
	private double[] predictions;
	/**
	 * Counts the leaves reached while printing rules, which gives each rule its number.
	 */
	private int pathIndex;
	private StH2ONode root;

	public StH2OTree(String modelId, int treeNumber, String treeClass, boolean isReg) {
		this.modelId = modelId;
		this.treeNumber = treeNumber;
		this.treeClass = treeClass;
		this.isReg = isReg;
	}

	public int[] getNodeIDs() {
		return nodeIds;
	}

	public double[] getPredictions() {
		return predictions;
	}

	/**
	 * Returns 0 on success, or the code from StH2OError.failedToRetrieveFromH2O when the request
	 * yields no JSON. Each call replaces all arrays and the root.
	 */
	@SuppressWarnings("unchecked")
	public int getTree(StH2OCluster stcluster, Map<String, String[]> catDomains) {
		
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("model", modelId);
		params.put("tree_number", treeNumber);
		if (treeClass != null)
			params.put("tree_class", treeClass);
		params.put("plain_language_rules", "true");

		JSONObject jsonObject = null;
		jsonObject = stcluster.stconn.doH2ORequest("/3/Tree", "GET", params, null);

		if (jsonObject == null) {
			return StH2OError.failedToRetrieveFromH2O("the tree information");
		}

		// The children must be read before getNodeIds rewrites them, and getCatLevels and
		// assembleTree rely on the rewritten positions.
		leftChildren = getIntArray((JSONArray) jsonObject.get("left_children"));
		rightChildren = getIntArray((JSONArray) jsonObject.get("right_children"));
		nodeIds = getNodeIds(((Long) jsonObject.get("root_node_id")).intValue());
		treeNumber = ((Long) jsonObject.get("tree_number")).intValue();
		if (!isReg)
			treeClass = (String) jsonObject.get("tree_class");
		else
			treeClass = null;
		// Without a thresholds array, every node gets NaN, which the node classes treat as a
		// categorical split.
		if (jsonObject.get("thresholds") != null)
			thresholds = getDoubleArray((JSONArray) jsonObject.get("thresholds"));
		else { 
			thresholds = new double[nodeIds.length];
			Arrays.fill(thresholds, Double.NaN);
		}
		features = getStrArray((JSONArray) jsonObject.get("features"));
		naDirections = getStrArray((JSONArray) jsonObject.get("nas"));
		predictions = getDoubleArray((JSONArray) jsonObject.get("predictions"));
		levels = getCatLevels(catDomains, features, (JSONArray) jsonObject.get("levels"));
		// Position 0 is the root because getNodeIds reserves it.
		root = assembleTree(0);
		
		pathIndex = 0;

		return 0;
	}

	@SuppressWarnings("unchecked")
	private int[] getIntArray(JSONArray jarr) {
		ArrayList<Integer> arr = new ArrayList<Integer>();
		for (int i = 0; i < jarr.size(); i++) {
			arr.add(((Long) jarr.get(i)).intValue());
		}
		// convert ArrayList<Integer> to an array of int's
		return arr.stream().mapToInt(i -> i).toArray();
	}

	/**
	 * Gives each child a position in order of appearance, taking the left and then the right child
	 * of each node in turn. It writes that position back into the child arrays and records the
	 * original id at that position. Position 0 is the root, recorded with id 0. Example: left
	 * [5,-1,-1] and right [7,-1,-1] become left [1,-1,-1] and right [2,-1,-1], with ids [0,5,7].
	 * assembleTree indexes features, thresholds and predictions by these positions.
	 */
	@SuppressWarnings("unchecked")
	private int[] getNodeIds(int rootNodeId) {
		ArrayList<Integer> arr = new ArrayList<Integer>();
		int idx2 = 0;
		arr.add(0);
		for (int i = 0; i < leftChildren.length; i++) {
			if (leftChildren[i] != -1) {
				idx2+=1;
				arr.add(leftChildren[i]);
				leftChildren[i] = idx2;
			} else {
				leftChildren[i] = -1;
			}
			if (rightChildren[i] != -1) {
				idx2+=1;
				arr.add(rightChildren[i]);
				rightChildren[i] = idx2;
			} else {
				rightChildren[i] = -1;
			}
		}
		// convert ArrayList<Integer> to an array of int's
		return arr.stream().mapToInt(i -> i).toArray();
	}

	@SuppressWarnings("unchecked")
	private double[] getDoubleArray(JSONArray jarr) {
		ArrayList<Double> arr = new ArrayList<Double>();
		for (int i = 0; i < jarr.size(); i++) {
			if (jarr.get(i).toString().equals("NaN")) {
				arr.add(Double.NaN);
			} else {
				arr.add((Double) jarr.get(i));
			}
		}
		// convert ArrayList<Double> to an array of double's
		return arr.stream().mapToDouble(i -> i).toArray();
	}
	
	@SuppressWarnings("unchecked")
	private String[] getStrArray(JSONArray jarr) {
		ArrayList<String> arr = new ArrayList<String>();
		for (int i = 0; i < jarr.size(); i++) {
			if (jarr.get(i) == null) {
				arr.add(null);
			} else {
				arr.add((String) jarr.get(i));
			}
		}
		// convert ArrayList<String> to a String array
		return arr.toArray((new String[0]));
	}
	
	@SuppressWarnings("unchecked")
	private Map<Integer, List<String>> getCatLevels(Map<String, String[]> catDomains, String[] features, JSONArray jlevels) {
		Map<Integer, List<String>> levels = new HashMap<Integer, List<String>>(features.length);
		String[] domain;
		int leftId = -1;
		int rightId = -1;
		for (int i = 0; i < features.length; i++) {
			if (features[i] != null ) {
				domain = catDomains.get(features[i]);
				if (domain != null) {
					leftId = leftChildren[i];
					rightId = rightChildren[i];
					// Checking -1 first keeps jlevels from being indexed with it.
					if (leftId != -1 && jlevels.get(leftId) != null) {
						JSONArray jl = (JSONArray) jlevels.get(leftId);
						List<String> leftLevels = new ArrayList<String>(jl.size());
						for (int j = 0; j < jl.size(); j++) {
							leftLevels.add(domain[((Long) jl.get(j)).intValue()]);
						}
						levels.put(leftId, leftLevels);
					}
					if (rightId != -1 && jlevels.get(rightId) != null) {
						JSONArray jl = (JSONArray) jlevels.get(rightId);
						List<String> rightLevels = new ArrayList<String>(jl.size());
						for (int j = 0; j < jl.size(); j++) {
							rightLevels.add(domain[((Long) jl.get(j)).intValue()]);
						}
						levels.put(rightId, rightLevels);
					}
				}

			}
		}
		return levels;
	}
	

	/**
	 * Builds the subtree at array position id depth-first, and -1 yields null. A node with no
	 * children becomes a leaf holding its prediction. Any other node becomes a split node: its
	 * children are built recursively, and its branch levels come from the levels map, which gives
	 * null for numeric splits. Node ids come from nodeIds, not positions.
	 */
	public StH2ONode assembleTree(int id) {
		if (id == -1) {
			return null;
		}
		int leftId = leftChildren[id];
		int rightId = rightChildren[id];
		if (leftId == -1 && rightId == -1) {
			// Leaf node
			StH2OLeafNode node = new StH2OLeafNode(nodeIds[id]);
			node.setPrediction(predictions[id]);
			return node;
		} else {
			StH2OSplitNode node = new StH2OSplitNode(nodeIds[id]);
			node.setSplitFeature(features[id]);
			node.setThreshold(thresholds[id]);
			node.setNaDirection(naDirections[id]);
			node.setLeftChild(assembleTree(leftId));
			node.setRightChild(assembleTree(rightId));
			node.setLeftLevels(levels.get(leftId));
			node.setRightLevels(levels.get(rightId));
			return node;
		}
	}
	
	/**
	 * Prints the rule for the root-to-leaf path held in the first len slots. Each split states the
	 * branch taken, found by checking whether the next path node is its left child, and the leaf
	 * states the prediction. For a three-node path the root is indented 0, the middle split 4 and
	 * the leaf 12. Only the first line carries pathIndex.
	 */
	private void printRule(StH2ONode[] path, int len) {
		for (int i = 0; i < len; i++) {
			if (i == 0) {
				// The len > 1 test avoids reading path[1] when the root itself is a leaf.
				StH2OUtil.textln("\n{p " + 0 + " " + 4 + " 2}" + pathIndex + ") " + path[i].getRule(len > 1 && path[i + 1].id == path[i].getLeftChild().id) + "{p_end}");
			} else if (i == len - 1) {
				StH2OUtil.textln("{p " + ((i + 1) * 4) + " " + ((i + 2) * 4) + " 2}" + path[i].getRule(false) + "{p_end}");
			} else {
				StH2OUtil.textln("{p " + ((i) * 4) + " " + ((i + 1) * 4) + " 2}---> " + path[i].getRule(path[i + 1].id == path[i].getLeftChild().id) + "{p_end}");
			}
		}
	}
	
	/**
	 * Reaches leaves from left to right. path is shared across calls, and because pathLen is
	 * passed by value each sibling overwrites the slots below its parent. Each leaf raises
	 * pathIndex before printing, so rules are numbered from 1.
	 */
	private void recursivePrintRule(StH2ONode node, StH2ONode[] path, int pathLen) {
		if (node == null) {
			return;
		}
		path[pathLen] = node;
		pathLen++;
		if (node.getLeftChild() == null && node.getRightChild() == null) {
			pathIndex++;
			printRule(path, pathLen);
		} else {
			recursivePrintRule(node.getLeftChild(), path, pathLen);
			recursivePrintRule(node.getRightChild(), path, pathLen);
		}
	}

	public void printDecisionRules() {
		// A path never holds more nodes than the tree has, so nodeIds.length slots are enough.
		StH2ONode[] path = new StH2ONode[nodeIds.length];
		pathIndex = 0;
		recursivePrintRule(root, path, 0);
	}

	private StringBuilder getPadding(int padding) {
		// Newline followed by what StH2OUtil.dupblnk returns for four columns per level, placed
		// before a closing brace.
		StringBuilder paddingStr = new StringBuilder("\n");
		paddingStr.append(StH2OUtil.dupblnk(padding * 4));
		return paddingStr;
	}
	
	private StringBuilder getElse(StH2ONode node, int padding) {
		// Closes the left branch's block and opens the right one. Numeric splits get a plain else;
		// categorical splits get an else-if over the right levels, joined as in getIf. The cast
		// means only split nodes may be passed.
		StringBuilder elseLine = new StringBuilder();
		elseLine.append("{p " + (padding * 4) + " " + (padding * 4) + " 2}");
		StH2OSplitNode spNode = (StH2OSplitNode) node;
		if (!Double.isNaN(spNode.getThreshold())) {
			elseLine.append("}{break}");	
			elseLine.append("else {");
		} else {
			StringBuilder sb = new StringBuilder();
			List<String> levels = spNode.getRightLevels();
			for (int i = 0; i < levels.size(); i++) {
				if (i > 0) {
					sb.append(", {bf:" + levels.get(i) + "}");
				} else {
					sb.append("{bf:" + levels.get(i) + "}");
				}
			}
			elseLine.append("}{break}");
			elseLine.append("else if (");
			elseLine.append("{bf:").append(spNode.getSplitFeature()).append("} is in ["); 
			elseLine.append(sb.toString()).append("]) {"); 
		}
		elseLine.append("{p_end}");
		return elseLine;
	}
	
	
	private StringBuilder getIf(StH2ONode node, int padding) {
		// Opens the left branch's block at the given level. Numeric splits test feature <
		// threshold, adding a test for . when missing values go left. Categorical splits test
		// membership in the left levels. Example: levels [a,b] give if ({bf:f} is in [{bf:a},
		// {bf:b}]) {.
		StringBuilder ifLine = new StringBuilder();
		ifLine.append("{p " + (padding * 4) + " " + ((padding + 1) * 4) + " 2}");
		StH2OSplitNode spNode = (StH2OSplitNode) node;
		if (!Double.isNaN(spNode.getThreshold())) {
			ifLine.append("if ({bf:" + spNode.getSplitFeature() + "} < {bf:" + spNode.getThreshold() + "}");
			if (spNode.getNaDirection() != null && spNode.getNaDirection().equals("LEFT")) {
				ifLine.append(" or {bf:").append(spNode.getSplitFeature()).append("} == {bf:.}) {"); 
			} else {
				ifLine.append(") {");
			}
		} else {
			StringBuilder sb = new StringBuilder();
			List<String> levels = spNode.getLeftLevels();
			for (int i = 0; i < levels.size(); i++) {
				if (i > 0) {
					sb.append(", {bf:" + levels.get(i) + "}");
				} else {
					sb.append("{bf:" + levels.get(i) + "}");
				}
			}
			ifLine.append("if ({bf:" + spNode.getSplitFeature() + "} is in [" + sb.toString());
			ifLine.append("]) {");
		}
		ifLine.append("{p_end}");
		return ifLine;
	}
	
	private StringBuilder getTreePrediction(StH2ONode node, int padding) {
		// The cast means only leaves may be passed.
		StringBuilder predictionLine = new StringBuilder();
		predictionLine.append("{p " + (padding * 4) + " " + ((padding + 1) * 4) + " 2}");
		predictionLine.append("Predicted value = {bf:" + ((StH2OLeafNode) node).getPrediction() + "}");
		predictionLine.append("{p_end}");
		return predictionLine;
	}
	
	private StringBuilder getTreeDecisionPaths(StH2ONode node, StringBuilder paths, int padding) {
		// Appends the subtree in pre-order into one shared builder: the if line, the left subtree
		// one level deeper, the else line, the right subtree, then a closing brace on its own
		// indented line. A split with two leaves yields if, prediction, else, prediction, closing
		// brace.
		if (node instanceof StH2OLeafNode) {
			paths.append(getTreePrediction(node, padding));
		} else {
			paths.append(getIf(node, padding));
			paths = getTreeDecisionPaths(node.getLeftChild(), paths, padding + 1);
			paths.append(getElse(node, padding));
			paths = getTreeDecisionPaths(node.getRightChild(), paths, padding + 1);
			paths.append(getPadding(padding));
			paths.append("}");
		}
		return paths;
	}
	
	private void printTreeDecisionPaths() {
		// The whole listing is built before it is printed in one call.
		StH2OUtil.textln("\n" + getTreeDecisionPaths(root, new StringBuilder(), 0).toString());
	}

	// Functions below are used in saving the tree in DOT language (graphviz)
	private void getTreeLevels(StH2ONode root, int level, Map<Integer, List<String>> map) {
		// Collects DOT node declarations by depth in pre-order, so the keys run consecutively from
		// the start level; saveTree relies on this when it loops from 1 to map.size(). Leaves show
		// the prediction with at most three decimals, so 0.12345 becomes 0.123. Splits show a box
		// labelled with the feature name.
		if (root == null) {
			return;
		} else {
			map.putIfAbsent(level, new ArrayList<String>());

			String node = "\"Node_" + root.id + "\" ";
			if (root.getLeftChild() == null && root.getRightChild() == null) {
				StH2OLeafNode leaf = (StH2OLeafNode) root;
				DecimalFormat df = new DecimalFormat("#.###");
				node += "[fontsize=20, label=\"" + df.format(leaf.getPrediction()) + "\"]";
			} else {
				StH2OSplitNode split = (StH2OSplitNode) root;
				node += "[shape=box, fontsize=20, label=\"" + split.getSplitFeature() + "\"]";
			}
			map.get(level).add(node);

			getTreeLevels(root.getLeftChild(), level + 1, map);
			getTreeLevels(root.getRightChild(), level + 1, map);
		}
	}

	private void getTreeEdges(StH2ONode root, Writer dotWriter) throws IOException {
		// Walks the tree with a stack and writes one edge from each split node to each child,
		// labelled with that branch's condition. Left is pushed before right, so right subtrees
		// are written first.
		Stack<StH2ONode> nodes = new Stack<StH2ONode>();
		nodes.push(root);

		String desc = null;
		String ldesc = null;
		String rdesc = null;
		boolean hasna = false;

		dotWriter.append("/* Edges */\n");
		while (!nodes.isEmpty()) {
			StH2ONode current = nodes.pop();

			if (current instanceof StH2OSplitNode) {
				StH2OSplitNode split = (StH2OSplitNode) current;
				desc = "\"Node_" + current.id + "\"";
				desc += " -> ";
				hasna = false;
				StH2ONode left = split.getLeftChild();

				if (left != null) {
					ldesc = "\"Node_" + left.id + "\"";
					ldesc += " [fontsize=20, label=\"";
					// When missing values follow this branch, the label begins with [NA] on its
					// own line. Because the edge head was already written there, only the
					// condition follows. Example: NA left with threshold 3.5 gives the label lines
					// [NA] and < 3.5.
					if (split.getNaDirection() != null && split.getNaDirection().equals("LEFT")) {
						ldesc += "[NA]";
						dotWriter.append(desc + ldesc + "\n");
						ldesc = "";
						hasna = true;
					} 
					if (!hasna) {
						dotWriter.append(desc); 
					}
					if (!Double.isNaN(split.getThreshold())) {
						ldesc += "< " + split.getThreshold();
						dotWriter.append(ldesc + "\n");
					} else {
						List<String> levels = split.getLeftLevels();
						// More than ten levels are shown as a count, such as 12 levels; otherwise
						// each level takes its own label line.
						if (levels.size() > 10) {
							ldesc += levels.size() + " levels";
							dotWriter.append(ldesc + "\n");
						} else {
							for (int i = 0; i < levels.size(); i++) {
								if (i == 0) {
									dotWriter.append(ldesc);
								}
								dotWriter.append(levels.get(i) + "\n");
							}
						}
					}
                    dotWriter.append("\"]\n");
				}
				
				// Reset so the right edge does not inherit the left edge's NA state.
				hasna = false;
				StH2ONode right = split.getRightChild();
				if (right != null) {
					rdesc = "\"Node_" + right.id + "\"";
					rdesc += " [fontsize=20, label=\"";
					if (split.getNaDirection() != null && split.getNaDirection().equals("RIGHT")) {
						rdesc += "[NA]";
						dotWriter.append(desc + rdesc + "\n");
						rdesc = "";
						hasna = true;
					}
					if (!hasna) {
						dotWriter.append(desc);
					}
					if (!Double.isNaN(split.getThreshold())) {
						rdesc += ">= " + split.getThreshold();
						dotWriter.append(rdesc + "\n");
					} else {
						List<String> levels = split.getRightLevels();
						if (levels.size() > 10) {
							rdesc += levels.size() + " levels";
							dotWriter.append(rdesc + "\n");
						} else {
							for (int i = 0; i < levels.size(); i++) {
								if (i == 0) {
									dotWriter.append(rdesc);
								}
								dotWriter.append(levels.get(i) + "\n"); 
							}
						}
					}
                    dotWriter.append("\"]\n");   
				}
				
			}

			// push child nodes on to stack
			if (current.getLeftChild() != null)
				nodes.push(current.getLeftChild());
			if (current.getRightChild() != null)
				nodes.push(current.getRightChild());
		}
	}
	
	// Escapes double quotes so the text can be used inside a DOT label.
	private String handleQuotes(String str) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == '\"') {
				result.append("\\").append(c);
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}

	private void saveTree(String saving, String title, String direction) {
		// save graph in dot format
		Writer dotWriter = null;
		File dotFile = new File(saving);
		if (!dotFile.getName().endsWith(".dot"))
			dotFile = new File(saving + ".dot");
		if (dotFile.exists()) {
			dotFile.delete();
		}
		try {
			dotWriter = new OutputStreamWriter(new FileOutputStream(dotFile), "UTF-8");
			dotWriter.append("digraph G {\n");
			// Without a direction, rankdir defaults to TB.
			if (direction == null) {
				dotWriter.append("rankdir = TB\n");
			} else {
				dotWriter.append("rankdir = " + direction + "\n");
			}
			Map<Integer, List<String>> map = new HashMap<Integer, List<String>>();
			getTreeLevels(root, 1, map);
			for (int i = 1; i <= map.size(); i++) {
				dotWriter.append("/* Level " + (i - 1) + " */\n");
				dotWriter.append("{\n");
				List<String> l = map.get(i);
				for (int j = 0; j < l.size(); j++) {
					dotWriter.append(l.get(j) + "\n");
				}
				dotWriter.append("}\n\n");
			}
			getTreeEdges(root, dotWriter);
			dotWriter.append("fontsize=40\n");
			dotWriter.append("labelloc=\"t\"\n");
			if (title != null) {
				title = "label = \"" + handleQuotes(title) + "\"";
			} else {
				// The default title counts trees from 1 and, for classification trees, names the
				// class, e.g. Tree 1, class followed by the class name.
				title = "label = \"Tree " + (treeNumber + 1);
				if (!isReg) {
					title += ", class " + handleQuotes(treeClass);
				}
				title = title + "\"";
			}
			dotWriter.append(title + "\n");
			dotWriter.append("}\n");
			dotWriter.flush();
			dotWriter.close();
		} catch (Exception e) {
			if (dotWriter != null) {
				try {
					dotWriter.close();
				} catch (IOException ce) {
				}
			}
			dotFile.delete();
		}
	}

	public void show(boolean rule, String saving, String title, String direction) {
		// A save path takes precedence over rule, and with neither the nested if/else listing is
		// printed. getTree must have run first, since every branch reads root.
		if (saving != null) {
			saveTree(saving, title, direction);
		} else if (rule) {
			printDecisionRules();
		} else {
			printTreeDecisionPaths();
		}
	}

}
