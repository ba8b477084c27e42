/*
 * Collects distributed random forest settings for H2O and turns them into either a name-to-value
 * map or an H2O DRFParameters object. Fields start at sentinel values (null, 0, -1 or "auto") that
 * mean unset. Both builders copy a setting only when it differs from that sentinel, so H2O keeps
 * its own defaults for the rest. buildParms writes entries under H2O's snake_case parameter names.
 * buildParams looks up the training frame in the DKV, so that frame must be loaded first.
 */
package com.fendanex.h2o.model;

import hex.tree.drf.DRFModel;

import java.util.LinkedHashMap;
import java.util.Map;

import water.DKV;
import water.Key;
import water.fvec.Frame;

public class StH2ORandomForestParameters extends StH2OParameters{
	
	/**
	 * Key name of the training frame. buildParms passes it through even when null, while
	 * buildParams fetches it from the DKV.
	 */
	private String trainingFrame = null;
	private String validationFrame = null;
	private String responseCol = null;
	/**
	 * Space-separated column names, such as "id date", which both builders split on single spaces.
	 */
	private String ignoreCols = null;
	/**
	 * A value of 0 or below leaves the fold count out of both builders.
	 */
	private int nfolds = 0;
	private String foldAssign = null;
	private String foldCol = null;
	/**
	 * For ntrees, maxDepth, minRows, nbins, sampleRate and seed, the -1 default and any value of 0
	 * or below are left out by the builders.
	 */
	private int ntrees = -1;
	private int maxDepth = -1;
	private double minRows = -1.0;
	private int nbins = -1;
	private double sampleRate = -1.0;
	private double maxRuntime = 0.0;
	private boolean balanceClass = false;
	private int mtries = 0;
	private double minSplitImprove = 0.0;
	/**
	 * The comparison with "auto" is case-sensitive, so "AUTO" would be passed on as an explicit
	 * encoding.
	 */
	private String catEncoder = "auto";
	private boolean ignoreConstCols = true;
	private String grid = null;
	private long seed = -1L;
	
	public String getTrainingFrame() {
		return trainingFrame;
	}

	public void setTrainingFrame(String trainingFrame) {
		this.trainingFrame = trainingFrame;
	}

	public String getValidationFrame() {
		return validationFrame;
	}

	public void setValidationFrame(String validationFrame) {
		this.validationFrame = validationFrame;
	}

	public String getResponseCol() {
		return responseCol;
	}

	public void setResponseCol(String responseCol) {
		this.responseCol = responseCol;
	}

	public String getIgnoreCols() {
		return ignoreCols;
	}

	public void setIgnoreCols(String ignoreCols) {
		this.ignoreCols = ignoreCols;
	}
	
	public int getNfolds() {
		return nfolds;
	}

	public void setNfolds(int nfolds) {
		this.nfolds = nfolds;
	}

	public String getFoldAssign() {
		return foldAssign;
	}

	public void setFoldAssign(String foldAssign) {
		this.foldAssign = foldAssign;
	}

	public String getFoldCol() {
		return foldCol;
	}

	public void setFoldCol(String foldCol) {
		this.foldCol = foldCol;
	}
	
	public int getNtrees() {
		return ntrees;
	}

	public void setNtrees(int ntrees) {
		this.ntrees = ntrees;
	}

	public int getMaxDepth() {
		return maxDepth;
	}

	public void setMaxDepth(int maxDepth) {
		this.maxDepth = maxDepth;
	}

	public double getMinRows() {
		return minRows;
	}

	public void setMinRows(double minRows) {
		this.minRows = minRows;
	}

	public int getNbins() {
		return nbins;
	}

	public void setNbins(int nbins) {
		this.nbins = nbins;
	}

	public double getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(double sampleRate) {
		this.sampleRate = sampleRate;
	}

	public double getMaxRuntime() {
		return maxRuntime;
	}

	public void setMaxRuntime(double maxRuntime) {
		this.maxRuntime = maxRuntime;
	}

	public boolean getBalanceClass() {
		return balanceClass;
	}

	public void setBalanceClass(boolean balanceClass) {
		this.balanceClass = balanceClass;
	}

	public int getMtries() {
		return mtries;
	}

	public void setMtries(int mtries) {
		this.mtries = mtries;
	}

	public double getMinSplitImprove() {
		return minSplitImprove;
	}

	public void setMinSplitImprove(double minSplitImprove) {
		this.minSplitImprove = minSplitImprove;
	}

	public String getCatEncoder() {
		return catEncoder;
	}

	public void setCatEncoder(String catEncoder) {
		this.catEncoder = catEncoder;
	}

	public boolean isIgnoreConstCols() {
		return ignoreConstCols;
	}

	public void setIgnoreConstCols(boolean ignoreConstCols) {
		this.ignoreConstCols = ignoreConstCols;
	}	

	public String getGrid() {
		return grid;
	}

	public void setGrid(String grid) {
		this.grid = grid;
	}

	public long getSeed() {
		return seed;
	}

	public void setSeed(long seed) {
		this.seed = seed;
	}

	@Override
	public Map<String, Object> buildParms() {
		// A LinkedHashMap keeps entries in insertion order, so training_frame always comes first.
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("training_frame", trainingFrame);
		if (validationFrame != null) params.put("validation_frame", validationFrame);
		if (responseCol != null) params.put("response_column", responseCol);
		// With ignoreCols "a b", the entry is built by StH2OModelUtil from {"a","b"}. When
		// ignoreCols is unset, the literal string "[]" is stored instead, so this key is always
		// present.
		if (ignoreCols != null) params.put("ignored_columns", StH2OModelUtil.getColumnNameList(ignoreCols.split(" ")));
		else params.put("ignored_columns", "[]");
		if (nfolds > 0) params.put("nfolds", nfolds);
		if (foldAssign != null) params.put("fold_assignment", foldAssign);
		if (foldCol != null) params.put("fold_column", foldCol);
		if (ntrees > 0) params.put("ntrees", ntrees);
		if (maxDepth > 0) params.put("max_depth", maxDepth);
		if (minRows > 0) params.put("min_rows", minRows);
		if (nbins > 0) params.put("nbins", nbins);
		if (sampleRate > 0) params.put("sample_rate", sampleRate);
		if (maxRuntime > 0) params.put("max_runtime_secs", maxRuntime);
		// Booleans are stored as the strings "true" or "false", and only when they differ from the
		// field defaults.
		if (balanceClass == true) params.put("balance_classes", "true");
		if (mtries > 0) params.put("mtries", mtries);
		if (minSplitImprove > 0) params.put("min_split_improvement", minSplitImprove);
		// A null catEncoder is skipped, the same as "auto".
		if (catEncoder != null && !catEncoder.equals("auto")) params.put("categorical_encoding", catEncoder);
		if (ignoreConstCols == false) params.put("ignore_const_cols", "false");
		// A seed of 0 is treated like the -1 default and left out.
		if (seed > 0) params.put("seed", seed);
		return params;
	}

	/**
	 * Mirrors buildParms field by field but writes typed values straight into DRFParameters.
	 * Unlike buildParms, a null ignoreCols leaves H2O's own default in place.
	 */
	public DRFModel.DRFParameters buildParams() {
		DRFModel.DRFParameters drfParams = new DRFModel.DRFParameters();
    	// The training frame must already be in the DKV under this name. Its key is then taken
    	// from the fetched Frame.
    	Frame train = (Frame)DKV.getGet(trainingFrame);
    	drfParams._train = train._key;
    	if (responseCol != null) drfParams._response_column = responseCol;
    	if (ignoreCols != null) drfParams._ignored_columns = ignoreCols.split(" ");
    	// The validation frame is only wrapped in a Key here and is not fetched, so its presence
    	// is not checked at this point.
    	if (validationFrame != null) drfParams._valid = Key.make(validationFrame);
    	if (ntrees > 0) drfParams._ntrees = ntrees;
        if (nfolds > 0) drfParams._nfolds = nfolds;
        // Fold assignment and categorical encoding arrive as strings and are converted to H2O
        // values through StH2OModelUtil.
        if (foldAssign != null) drfParams._fold_assignment = StH2OModelUtil.getFoldAssignment(foldAssign);
        if (foldCol != null) drfParams._fold_column = foldCol;
    	if (maxDepth > 0) drfParams._max_depth = maxDepth;
    	if (minRows > 0) drfParams._min_rows = minRows;
    	if (nbins > 0) drfParams._nbins = nbins;
    	if (sampleRate > 0) drfParams._sample_rate = sampleRate;
    	if (maxRuntime > 0) drfParams._max_runtime_secs = maxRuntime;
    	if (balanceClass == true) drfParams._balance_classes = balanceClass;
    	if (mtries > 0) drfParams._mtries = mtries;
    	if (minSplitImprove > 0) drfParams._min_split_improvement = minSplitImprove;
    	if (catEncoder != null && !catEncoder.equals("auto")) drfParams._categorical_encoding = StH2OModelUtil.getCategoricalEncoding(catEncoder);
    	if (ignoreConstCols == false) drfParams._ignore_const_cols = false;
    	if (seed > 0) drfParams._seed = seed;
		return drfParams;
	}	
}
