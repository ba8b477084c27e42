/*
 * Collects the settings for one gradient boosting model run and turns them into a parameter map
 * keyed by H2O's parameter names. The constructor puts a "not given" sentinel in each field
 * (mostly -1, 0, null, "auto" or "none"), the setters fill in what the user asked for, and
 * buildParms adds a key only when its field differs from that sentinel. parseDistribution splits a
 * distribution option string into the distribution name and its alpha or power value. The three
 * setMonotoneConstraints overloads fill the constraint map from a semicolon list, from a JSON
 * array, or by expanding the stored keys against the dataset's variable list. buildParms must run
 * after the training frame and response column are set, because it reads the response column's
 * type and cardinality from that frame.
 */
package com.fendanex.h2o.model;

import com.fendanex.h2o.StH2OParser;
import com.fendanex.h2o.StH2OUtil;
import com.fendanex.h2o.frame.StH2OFrame;
import com.fendanex.h2o.frame.StH2OFrameUtil;
import com.fendanex.sfi.SFIToolkit;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class StH2OGBMParameters extends StH2OParameters {

    private String ignoreCols;

    private String modelID;

    /**
     * 0 means no cross-validation; only a positive count reaches buildParms.
     */
    private int nfolds;

    private String foldAssign;

    private String foldCol;

    private int ntrees;

    private int maxDepth;

    private long minRows;

    private double learnRate;

    /**
     * The constructor never assigns this, so it starts at Java's 0, and buildParms leaves it out
     * unless a positive value is set.
     */
    private double learnRateAnneal;

    private double sampleRate;

    private double colSampleRate;

    private double maxRuntime;

    private double minSplitImprove;

    private String catEncoder;

    private boolean ignoreConstCols;

    private String distribution;

    private double quantileAlpha;

    private double tweediePower;

    private double huberAlpha;

    private int stopRound;

    private String stopMetric;

    private double stopTolerance;

    private int scoreEvery;

    private int nbinsNum;

    private int nbinsCat;

    private int nbinsTop;

    private String aucType;

    /**
     * This field and the depth and row statistics below are held only for their getters and
     * setters; buildParms does not read them.
     */
    private int ntreesActual;

    private int maxDepthMin;

    private double maxDepthAvg;

    private int maxDepthMax;

    private long minRowsMin;

    private double minRowsAvg;

    private long minRowsMax;

    /**
     * Maps a variable name (or, before expansion, a varlist pattern) to its constraint direction;
     * null means no constraints and no key in buildParms.
     */
    private Map<String, Integer> monotoneConstraints;

    /**
     * Only a positive seed is emitted, so both the -1 default and a seed of 0 leave the key out.
     */
    private long seed;

    /**
     * Also resets the inherited response, predictor, grid, AUC and class-balance fields. Most
     * numeric sentinels are -1, but nfolds, stopRound, maxRuntime and minSplitImprove start at 0,
     * and each matches the comparison buildParms uses for that field.
     */
    public StH2OGBMParameters() {
        this.responseCol = null;
        this.predictCols = null;
        this.ignoreCols = null;
        this.modelID = null;
        this.nfolds = 0;
        this.foldAssign = null;
        this.foldCol = null;
        this.ntrees = -1;
        this.maxDepth = -1;
        this.minRows = -1;
        this.learnRate = -1;
        this.sampleRate = -1;
        this.colSampleRate = -1;
        this.maxRuntime = 0;
        this.minSplitImprove = 0;
        // Must stay non-null, since buildParms calls equals on it directly; "auto" means no
        // categorical_encoding key.
        this.catEncoder = "auto";
        this.distribution = null;
        this.quantileAlpha = -1;
        this.tweediePower = -1;
        this.huberAlpha = -1;
        this.ignoreConstCols = true;
        this.grid = null;
        this.stopRound = 0;
        this.stopMetric = null;
        this.stopTolerance = -1;
        this.scoreEvery = -1;
        this.nbinsNum = -1;
        this.nbinsCat = -1;
        this.nbinsTop = -1;
        // aucType "none" and calculateAuc false are set together here; setAucType keeps them in
        // step afterwards.
        this.aucType = "none";
        this.calculateAuc = false;
        this.balanceClass = false;
        this.ntreesActual = -1;
        this.maxDepthMin = -1;
        this.maxDepthAvg = -1;
        this.maxDepthMax = -1;
        this.minRowsMin = -1;
        this.minRowsAvg = -1;
        this.minRowsMax = -1;
        this.monotoneConstraints = null;
        this.seed = -1;
    }

    @Override
    public String getResponseCol() {
    	return this.responseCol;
    }

    @Override
    public void setResponseCol(String responseCol) {
    	this.responseCol = responseCol;
    }

    @Override
    public String getPredictorCols() {
    	return this.predictCols;
    }

    /**
     * Counts the names split on single spaces after trimming, e.g. " x1 x2 x3 " gives 3; two
     * spaces between names add an empty token to the count, and a null predictor list throws.
     */
    public int getNpredictors() {
        String preds = null;
        String[] prednames = null;
        preds = this.predictCols;
        preds = preds.trim();
        prednames = preds.split(" ");
        return prednames.length;
    }

    @Override
    public void setPredictorCols(String predictCols) {
    	this.predictCols = predictCols;
    }

    public String getIgnoreCols() {
        return ignoreCols;
    }

    public void setIgnoreCols(String ignoreCols) {
        this.ignoreCols = ignoreCols;
    }

    public String getModelID() {
        return modelID;
    }

    public void setModelID(String modelID) {
        this.modelID = modelID;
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

    public long getMinRows() {
        return minRows;
    }

    public void setMinRows(long minRows) {
        this.minRows = minRows;
    }

    public double getLearnRate() {
        return learnRate;
    }

    public void setLearnRate(double learnRate) {
        this.learnRate = learnRate;
    }

    public double getLearnRateAnneal() {
        return learnRateAnneal;
    }

    public void setLearnRateAnneal(double learnRateAnneal) {
        this.learnRateAnneal = learnRateAnneal;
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

    @Override
    public boolean getBalanceClass() {
        return this.balanceClass;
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

    @Override
    public String getGrid() {
        return this.grid;
    }

    @Override
    public void setGrid(String grid) {
        this.grid = grid;
    }

    public int getStopRound() {
        return this.stopRound;
    }

    public void setStopRound(int stopRound) {
        this.stopRound = stopRound;
    }

    public String getStopMetric() {
        return stopMetric;
    }

    public void setStopMetric(String stopMetric) {
        this.stopMetric = stopMetric;
    }

    public double getStopTolerance() {
        return stopTolerance;
    }

    public void setStopTolerance(double stopTolerance) {
        this.stopTolerance = stopTolerance;
    }

    public int getScoreEvery() {
        return scoreEvery;
    }

    public void setScoreEvery(int scoreEvery) {
        this.scoreEvery = scoreEvery;
    }

    public int getNbinsNum() {
        return nbinsNum;
    }

    public void setNbinsNum(int nbins) {
        this.nbinsNum = nbins;
    }

    public int getNbinsCat() {
        return nbinsCat;
    }

    public void setNbinsCat(int nbinsCat) {
        this.nbinsCat = nbinsCat;
    }

    public int getNbinsTop() {
        return nbinsTop;
    }

    public void setNbinsTop(int nbinsTop) {
        this.nbinsTop = nbinsTop;
    }

    public String getAucType() {
        return aucType;
    }

    public void setAucType(String aucType) {
        this.aucType = aucType;
        // Derives the flag from the new type, so any value other than "none" turns AUC on; a null
        // type throws here.
        this.calculateAuc = !this.aucType.equals("none");
    }

    @Override
    public boolean calculateAuc() {
        return this.calculateAuc;
    }

    public int getNtreesActual() {
        return ntreesActual;
    }

    public void setNtreesActual(int ntreesActual) {
        this.ntreesActual = ntreesActual;
    }

    public int getMaxDepthMin() {
        return maxDepthMin;
    }

    public void setMaxDepthMin(int maxDepthMin) {
        this.maxDepthMin = maxDepthMin;
    }

    public double getMaxDepthAvg() {
        return maxDepthAvg;
    }

    public void setMaxDepthAvg(double maxDepthAvg) {
        this.maxDepthAvg = maxDepthAvg;
    }

    public int getMaxDepthMax() {
        return maxDepthMax;
    }

    public void setMaxDepthMax(int maxDepthMax) {
        this.maxDepthMax = maxDepthMax;
    }

    public long getMinRowsMin() {
        return minRowsMin;
    }

    public void setMinRowsMin(long minRowsMin) {
        this.minRowsMin = minRowsMin;
    }

    public double getMinRowsAvg() {
        return minRowsAvg;
    }

    public void setMinRowsAvg(double minRowsAvg) {
        this.minRowsAvg = minRowsAvg;
    }

    public long getMinRowsMax() {
        return minRowsMax;
    }

    public void setMinRowsMax(long minRowsMax) {
        this.minRowsMax = minRowsMax;
    }

    public Map<String, Integer> getMonotoneConstraints() {
        return monotoneConstraints;
    }

    /**
     * Expands each stored key as a varlist pattern against the dataset's variables and rebuilds
     * the map with one entry per concrete variable, carrying the key's direction. Each variable
     * must be a predictor, numeric, and named by only one key. It returns the parser's nonzero
     * code or 198 on the first failure and 0 on success. It needs the map already filled, for
     * example by the string overload.
     */
    public int setMonotoneConstraints(String[] varlist, String[] varTypes, String[] predictors) {
        int rc;
        int colidx;
        int i;
        String[] monolist;
        String coltype;
        Map<String,Integer> monotones = new HashMap<>();
        Map.Entry<String,Integer> entry;
        Map<String,Object> result;
        for (Map.Entry<String, Integer> entry1 : this.monotoneConstraints.entrySet()) {
            entry = entry1;
            result = StH2OParser.getVarlist(varlist, entry.getKey(), null, true, false);
            rc = (int) result.get("rc");
            // A parser error is passed up unchanged, and the map is left as it was.
            if (rc > 0) return rc;
            monolist = ((String) result.get("varlist")).split(" ");
            for (i=0; i<monolist.length; i++) {
                colidx = StH2OFrameUtil.getColumnIndex(predictors, monolist[i]);
                if (colidx < 0) {
                    SFIToolkit.errorln("variable {bf:" + monolist[i] + "} is not one of the predictors");
                    return 198;
                }
                // The index is looked up again in varlist because varTypes runs parallel to
                // varlist, not to predictors.
                colidx = StH2OFrameUtil.getColumnIndex(varlist, monolist[i]);
                coltype = varTypes[colidx];
                if (!coltype.equals("int") && !coltype.equals("real")) {
                    SFIToolkit.errorln("only numeric variables allowed in option {bf:monotone()}");
                    return 198;
                }
                // Duplicates are checked across all keys, so "x*:1;x1:-1" fails if x* also expands
                // to x1.
                if (monotones.containsKey(monolist[i])) {
                    SFIToolkit.errorln("variable {bf:" + monolist[i] + "} specified multiple times in option {bf:monotone()}");
                    return 198;
                }
                monotones.put(monolist[i], entry.getValue());
            }
        }
        // The map is replaced only after every entry passes; an early return keeps the unexpanded
        // map.
        this.monotoneConstraints = monotones;
        return 0;
    }

    /**
     * Reads objects with "key" and "value" members, and each value must be a JSON number stored as
     * a double. Zero values are dropped and the rest become their sign, so -0.5 becomes -1 and 2.0
     * becomes 1. A null array leaves the current map untouched.
     */
    public void setMonotoneConstraints(JSONArray monotoneConstraints) {
        if (monotoneConstraints != null) {
            int len = monotoneConstraints.size();
            this.monotoneConstraints = new HashMap<>();
            for (int i = 0; i < len; i++) {
                JSONObject jcons = (JSONObject) monotoneConstraints.get(i);
                String key = (String) jcons.get("key");
                double val = (double) jcons.get("value");
                if (val != 0)
                    this.monotoneConstraints.put(key, (val < 0) ? -1 : 1);
            }
        }
    }

    /**
     * Parses entries of the form name:value separated by semicolons, where the name may be in
     * double quotes. For example, "\"x1\":1; x2:-1" yields x1→1 and x2→-1. The map is reset first,
     * so on a 198 return it holds the entries parsed before the bad one. Values are not limited to
     * -1, 0 or 1.
     */
    public int setMonotoneConstraints(String monotoneConstraints) {
        this.monotoneConstraints = new HashMap<>();
        String[] cons = monotoneConstraints.split(";");
        for (int i = 0 ; i < cons.length; i++) {
            String[] spec = cons[i].trim().split(":");
            if (spec.length != 2) {
                // Any entry without exactly one colon fails, including an empty input string,
                // which splits into a single empty entry.
                return 198;
            }
            String key = spec[0];
            String value = spec[1];
            if (key.startsWith("\"")) {
                key = key.substring(1, key.length()-1).trim();
            }
            else {
                key = key.trim();
            }
            try {
                // The value is not trimmed, so "x1: 1" fails to parse and returns 198.
                this.monotoneConstraints.put(key, Integer.parseInt(value));
            } catch (Exception e) {
                return 198;
            }
        }
        return 0;
    }

    public long getSeed() {
        return seed;
    }

    public void setSeed(long seed) {
        this.seed = seed;
    }

    /**
     * Takes either a bare name or a name followed by options. For example, "quantile alpha(0.3)"
     * sets the distribution to "quantile" and quantileAlpha to 0.3, and "tweedie power(1.5)" sets
     * tweediePower to 1.5. An alpha given with a name other than quantile or huber, or a power
     * given with a name other than tweedie, is read but not stored. The name is always stored.
     * dist[1] is only a scratch slot for the text inside the parentheses.
     */
    public void parseDistribution(String distopts) {
        int pos;
        int pos1;
        int pos2;
        String opts;
        String[] dist = new String[2];
        distopts = distopts.trim();
        pos = distopts.indexOf(" ");
        if (pos >= 0) {
            dist[0] = distopts.substring(0, pos);
            opts = distopts.substring(pos+1);
            pos = opts.indexOf("alpha");
            if (pos >= 0) {
                pos1 = opts.indexOf("(", pos);
                // Both parentheses are searched from the keyword's position, so the value is the
                // first parenthesised text after "alpha".
                pos2 = opts.indexOf(")", pos);
                dist[1] = opts.substring(pos1+1, pos2);
                if (dist[0].equals("quantile")) {
                    this.setQuantileAlpha(Double.parseDouble(dist[1]));
                }
                else if (dist[0].equals("huber")) {
                    this.setHuberAlpha(Double.parseDouble(dist[1]));
                }
            }
            else {
                dist[1] = null;
            }
            // Power is looked for on its own, independent of whether alpha was found.
            pos = opts.indexOf("power");
            if (pos >= 0) {
                pos1 = opts.indexOf("(", pos);
                pos2 = opts.indexOf(")", pos);
                dist[1] = opts.substring(pos1+1, pos2);
                if (dist[0].equals("tweedie")) {
                    this.setTweediePower(Double.parseDouble(dist[1]));
                }
            }
            else {
                dist[1] = null;
            }
        }
        else {
            dist[0] = distopts;
            dist[1] = null;
        }
        this.setDistribution(dist[0]);
    }

    @Override
    public Map<String, Object> buildParms() {
    	Map<String, Object> params = new LinkedHashMap<>();

    	params.put("training_frame", this.trainingFrame);
        if (this.validationFrame != null) {
            params.put("validation_frame", this.validationFrame);
        }
    	if (this.responseCol != null) {
            params.put("response_column", this.responseCol);
        }
        if (this.ignoreCols != null) {
            // The space-separated names become a bracketed list of quoted names; the key is always
            // present, with "[]" when nothing is ignored.
            params.put("ignored_columns", StH2OUtil.getQuotedListInBracket(this.ignoreCols.split(" "), 2, ","));
        }
        else {
            params.put("ignored_columns", "[]");
        }
        if (this.modelID != null) {
            params.put("model_id", this.modelID);
        }
        if (this.nfolds > 0) {
            params.put("nfolds", this.nfolds);
        }
        if (this.foldAssign != null) {
            // The fold method, encoder and stopping metric are translated through StH2OModelGlobal
            // rather than passed as typed.
            params.put("fold_assignment", StH2OModelGlobal.getH2OCVMethod(this.foldAssign));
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
        if (this.learnRate > 0) {
            params.put("learn_rate", this.learnRate);
        }
        if (this.learnRateAnneal > 0) {
            params.put("learn_rate_annealing", this.learnRateAnneal);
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
        // Booleans are emitted as the strings "true" and "false", and only when they differ from
        // the constructor's defaults.
        if (this.balanceClass) {
            params.put("balance_classes", "true");
        }
        if (this.minSplitImprove > 0) {
            params.put("min_split_improvement", this.minSplitImprove);
        }
        if (!this.catEncoder.equals("auto")) {
            params.put("categorical_encoding", StH2OModelGlobal.getH2OCatEncoder(this.catEncoder));
        }
        if (this.distribution != null) {
            params.put("distribution", this.distribution);
        }
        // Alpha values use >= 0, so an alpha of 0 is sent, whereas tweediePower needs to be
        // strictly positive.
        if (this.quantileAlpha >= 0) {
            params.put("quantile_alpha", this.quantileAlpha);
        }
        if (this.tweediePower > 0) {
            params.put("tweedie_power", this.tweediePower);
        }
        if (this.huberAlpha >= 0) {
            params.put("huber_alpha", this.huberAlpha);
        }
        if (!this.ignoreConstCols) {
            params.put("ignore_const_cols", "false");
        }
        // The metric and tolerance are sent only together with a positive stopRound; setting them
        // while stopRound is 0 has no effect here.
        if (this.stopRound > 0) {
            params.put("stopping_rounds", this.stopRound);
            if (this.stopMetric != null) {
                params.put("stopping_metric", StH2OModelGlobal.getH2OMetric(this.stopMetric));
            }
            if (this.stopTolerance > 0.0) {
                params.put("stopping_tolerance", this.stopTolerance);
            }
        }
        if (this.scoreEvery > 0) {
            params.put("score_tree_interval", this.scoreEvery);
        }
        if (this.nbinsNum > 0) {
            params.put("nbins", this.nbinsNum);
        }
        if (this.nbinsCat > 0) {
            params.put("nbins_cats", this.nbinsCat);
        }
        if (this.nbinsTop > 0) {
            params.put("nbins_top_level", this.nbinsTop);
        }
        StH2OFrame train = this.getTrainingH2OFrame();
        // The response column must exist in the training frame; a missing column gives index -1
        // and the array read below throws.
        int responseIndex = StH2OFrameUtil.getColumnIndex(train.getColNames(), this.getResponseCol());
        // auc_type is sent only for a categorical response with three or more levels, so a
        // two-level response gets no key even though calculateAuc() is true.
        if (train.getColTypes()[responseIndex].equals("enum") && train.getCardinality()[responseIndex]>=3 &&
            !this.aucType.equals("none")) {
            params.put("auc_type", this.aucType);
        }
        // Builds the list as text, e.g. {x1=1, x2=-1} becomes "[{'key': \"x1\", 'value': 1},
        // {'key': \"x2\", 'value': -1}]". Entries follow the map's iteration order, not the order
        // the user gave, and an empty map yields "[]".
        if (this.monotoneConstraints != null) {
            String constraints = "[";
            int idx = 0;
            for (Map.Entry<String, Integer> cons : this.monotoneConstraints.entrySet()) {
                if (idx == 0) {
                    constraints += "{'key': \"" + cons.getKey() + "\", 'value': " + cons.getValue() + "}";
                }
                else {
                    constraints += ", {'key': \"" + cons.getKey() + "\", 'value': " + cons.getValue() + "}";
                }
                idx++;
            }
            constraints += "]";
            params.put("monotone_constraints", constraints);
        }
        if (this.seed > 0) {
            params.put("seed", this.seed);
        }

        return params;
    }
}
