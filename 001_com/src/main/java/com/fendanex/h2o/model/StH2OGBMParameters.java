/*
 * Turns a set of GBM training settings, held as strings and numbers, into input for H2O's gradient
 * boosting builder. The settings are filled through the setters first, and then one of two
 * builders reads them. buildParms produces an ordered name-to-value map with H2O parameter names,
 * and buildParams fills a native GBMModel.GBMParameters object. Both builders skip a setting while
 * it still holds its "unset" marker, so H2O's own default applies. Because the skip rules match in
 * both builders, the two outputs describe the same model.
 */
package com.fendanex.h2o.model;

import hex.tree.gbm.GBMModel;

import java.util.LinkedHashMap;
import java.util.Map;

import water.DKV;
import water.Key;
import water.fvec.Frame;

/**
 * Numeric fields use a negative or zero value to mean "unset", and string fields use null; each
 * builder checks these markers one setting at a time.
 */
public class StH2OGBMParameters extends StH2OParameters {
    private String trainingFrame = null;
    private String validationFrame = null;
    private String responseCol = null;
    private String ignoreCols = null;
    private int nfolds = 0;
    private String foldAssign = null;
    private String foldCol = null;
    /**
     * From here through colSampleRate, -1 means unset, because both builders forward these values
     * only when they are greater than 0.
     */
    private int ntrees = -1;
    private int maxDepth = -1;
    private double minRows = -1;
    private int nbins = -1;
    private double learnRate = -1;
    private double sampleRate = -1;
    private double colSampleRate = -1;
    /**
     * maxRuntime and minSplitImprove start at 0, which the "> 0" checks also treat as unset.
     */
    private double maxRuntime = 0;
    private boolean balanceClass = false;
    private double minSplitImprove = 0;
    /**
     * Only a value other than exactly "auto" is forwarded, so the default leaves H2O's own
     * categorical encoding in place.
     */
    private String catEncoder = "auto";
    private boolean ignoreConstCols;
    private String distribution = null;
    /**
     * The alpha fields are forwarded when they are >= 0, so an explicit 0 is passed on and only
     * the -1 default is skipped; tweediePower instead needs a value above 0.
     */
    private double quantileAlpha = -1;
    private double tweediePower = -1;
    private double huberAlpha = -1;
    private String grid;
    /**
     * The seed is forwarded only when it is greater than 0, so the constructor's -1, as well as 0
     * or any negative seed, leaves the seed to H2O.
     */
    private long seed;


    /**
     * ignoreConstCols starts true, so only an explicit false is ever sent to H2O.
     */
    public StH2OGBMParameters() {
        this.ignoreConstCols = true;
        this.grid = null;
        this.seed = -1;
    }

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

    public double getLearnRate() {
        return learnRate;
    }

    public void setLearnRate(double learnRate) {
        this.learnRate = learnRate;
    }

    public double getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(double sampleRate) {
        this.sampleRate = sampleRate;
    }

    public double getColSampleRate() {
        return colSampleRate;
    }

    public void setColSampleRate(double colSampleRate) {
        this.colSampleRate = colSampleRate;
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

    public String getDistribution() {
        return distribution;
    }

    public void setDistribution(String distribution) {
        this.distribution = distribution;
    }

    public double getQuantileAlpha() {
        return quantileAlpha;
    }

    public void setQuantileAlpha(double quantileAlpha) {
        this.quantileAlpha = quantileAlpha;
    }

    public double getTweediePower() {
        return tweediePower;
    }

    public void setTweediePower(double tweediePower) {
        this.tweediePower = tweediePower;
    }

    public double getHuberAlpha() {
        return huberAlpha;
    }

    public void setHuberAlpha(double huberAlpha) {
        this.huberAlpha = huberAlpha;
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
        Map<String, Object> params = new LinkedHashMap<String, Object>();

        // training_frame is the one key written every time, and it holds null if no frame name was
        // set.
        params.put("training_frame", this.trainingFrame);

        if (this.validationFrame != null) {
            params.put("validation_frame", this.validationFrame);
        }

        if (this.responseCol != null) {
            params.put("response_column", this.responseCol);
        }

        if (this.ignoreCols != null) {
            // Ignored columns arrive as one space-separated string, for example "id date" splits
            // into ["id", "date"] before being formatted by the utility method; two adjacent
            // spaces would yield an empty name between them.
            params.put("ignored_columns", StH2OModelUtil.getColumnNameList(this.ignoreCols.split(" ")));
        } else {
            // With no ignored columns, the literal string "[]" is stored rather than a list.
            params.put("ignored_columns", "[]");
        }
        if (this.nfolds > 0) {
            params.put("nfolds", this.nfolds);
        }

        if (this.foldAssign != null) {
            params.put("fold_assignment", this.foldAssign);
        }

        if (this.foldCol != null) {
            params.put("fold_column", this.foldCol);
        }

        if (this.ntrees > 0) {
            params.put("ntrees", this.ntrees);
        }

        if (this.maxDepth > 0) {
            params.put("max_depth", this.maxDepth);
        }

        if (this.minRows > 0) {
            params.put("min_rows", this.minRows);
        }

        if (this.nbins > 0) {
            params.put("nbins", this.nbins);
        }

        if (this.learnRate > 0) {
            params.put("learn_rate", this.learnRate);
        }

        if (this.sampleRate > 0) {
            params.put("sample_rate", this.sampleRate);
        }

        if (this.colSampleRate > 0) {
            params.put("col_sample_rate", this.colSampleRate);
        }

        if (this.maxRuntime > 0) {
            params.put("max_runtime_secs", this.maxRuntime);
        }

        if (this.balanceClass) {
            // Boolean options go into the map as the strings "true" or "false", and only when they
            // differ from the default.
            params.put("balance_classes", "true");
        }

        if (this.minSplitImprove > 0) {
            params.put("min_split_improvement", this.minSplitImprove);
        }

        // The comparison is case-sensitive, so "AUTO" would be forwarded as a non-default
        // encoding.
        if (!this.catEncoder.equals("auto")) {
            params.put("categorical_encoding", this.catEncoder);
        }

        if (this.distribution != null) {
            params.put("distribution", this.distribution);
        }

        if (this.quantileAlpha>=0) {
            params.put("quantile_alpha", this.quantileAlpha);
        }

        if (this.tweediePower>0) {
            params.put("tweedie_power", this.tweediePower);
        }


        if (this.huberAlpha>=0) {
            params.put("huber_alpha", this.huberAlpha);
        }

        if (!this.ignoreConstCols) {
            // The string "false" is written only when constant columns must be kept, since H2O
            // ignores them by default.
            params.put("ignore_const_cols", "false");
        }

        if (this.seed > 0) {
            params.put("seed", this.seed);
        }

        return params;
    }

    /**
     * Fills the native parameter object directly; any field skipped below keeps the value
     * GBMParameters was constructed with.
     */
    public GBMModel.GBMParameters buildParams() {
        GBMModel.GBMParameters gbmParams = new GBMModel.GBMParameters();

        // The training frame name is looked up in H2O's distributed key-value store, so a frame
        // with that key must already be loaded before this call.
        Frame train = DKV.getGet(this.trainingFrame);
        // Only the key of the fetched frame is stored, not the frame itself.
        gbmParams._train = train._key;

        if (this.responseCol != null) {
            gbmParams._response_column = this.responseCol;
        }

        if (this.ignoreCols != null) {
            // Uses the same single-space split as buildParms, but passes the raw array without
            // extra formatting.
            gbmParams._ignored_columns = this.ignoreCols.split(" ");
        }

        if (this.validationFrame != null) {
            // Unlike the training frame, the validation frame is not looked up here; a key is made
            // from the name as given.
            gbmParams._valid = Key.make(this.validationFrame);
        }

        if (this.ntrees > 0) {
            gbmParams._ntrees = this.ntrees;
        }

        if (this.nfolds > 0) {
            gbmParams._nfolds = this.nfolds;
        }

        if (this.foldAssign != null) {
            // The fold assignment string is converted to H2O's enum by
            // StH2OModelUtil.getFoldAssignment.
            gbmParams._fold_assignment = StH2OModelUtil.getFoldAssignment(this.foldAssign);
        }

        if (this.foldCol != null) {
            gbmParams._fold_column = this.foldCol;
        }

        if (this.maxDepth > 0) {
            gbmParams._max_depth = this.maxDepth;
        }

        if (this.minRows > 0) {
            gbmParams._min_rows = this.minRows;
        }

        if (this.nbins > 0) {
            gbmParams._nbins = this.nbins;
        }

        if (this.learnRate > 0) {
            gbmParams._learn_rate = this.learnRate;
        }

        if (this.sampleRate > 0) {
            gbmParams._sample_rate = this.sampleRate;
        }

        if (this.colSampleRate > 0) {
            gbmParams._col_sample_rate = this.colSampleRate;
        }

        if (this.maxRuntime > 0) {
            gbmParams._max_runtime_secs = this.maxRuntime;
        }

        if (this.balanceClass) {
            // The flag is assigned only when true, so a false value leaves the library default
            // untouched.
            gbmParams._balance_classes = this.balanceClass;
        }

        if (this.minSplitImprove > 0) {
            gbmParams._min_split_improvement = this.minSplitImprove;
        }

        if (!this.catEncoder.equals("auto")) {
            // The encoding name is converted by StH2OModelUtil.getCategoricalEncoding, and only
            // when it is not "auto".
            gbmParams._categorical_encoding = StH2OModelUtil.getCategoricalEncoding(this.catEncoder);
        }

        if (!this.ignoreConstCols) {
            gbmParams._ignore_const_cols = false;
        }

        if (this.distribution != null) {
            // The distribution name is mapped to H2O's distribution enum by
            // StH2OModelUtil.getDistribution.
            gbmParams._distribution = StH2OModelUtil.getDistribution(this.distribution);
        }

        // The alpha and power checks mirror buildParms: 0 is forwarded for the alphas, while
        // tweediePower must be positive.
        if (this.quantileAlpha>=0) {
            gbmParams._quantile_alpha = this.quantileAlpha;
        }

        if (this.tweediePower>0) {
            gbmParams._tweedie_power = this.tweediePower;
        }

        if (this.huberAlpha>=0) {
            gbmParams._huber_alpha = this.huberAlpha;
        }

        if (this.seed > 0) {
            // For example, setSeed(42) reaches _seed, while the default -1 or a 0 leaves the seed
            // chosen by H2O.
            gbmParams._seed = this.seed;
        }

        return gbmParams;
    }
}
