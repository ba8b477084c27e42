/*
 * Holds the settings for a random-forest model build and turns them into an ordered map of request
 * parameters. The constructor gives every field a marker value (-1, 0, null, "auto" or "none")
 * that means "not set". The setters store values as given. buildParms then adds a key only when
 * its field differs from that marker, so untouched options are left out and the receiving side
 * applies its own defaults. setAucType also keeps the inherited calculateAuc flag in step with
 * aucType. buildParms reads the training frame to decide whether auc_type applies, so the training
 * frame and response column must be set before it is called.
 */
package com.fendanex.h2o.model;

import com.fendanex.h2o.StH2OUtil;
import com.fendanex.h2o.frame.StH2OFrame;
import com.fendanex.h2o.frame.StH2OFrameUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Adds forest-specific options to the shared fields inherited from StH2OParameters: responseCol,
 * predictCols, grid, calculateAuc, balanceClass, trainingFrame and validationFrame.
 */
public class StH2ORandomForestParameters extends StH2OParameters {

    private String   ignoreCols;
    private String   modelID;
    private int      nfolds;
    private String   foldAssign;
    private String   foldCol;
    private int      ntrees;
    private int      maxDepth;
    private long     minRows;
    private double   sampleRate;
    private double   maxRuntime;
    private int      mtries;
    private double   minSplitImprove;
    private String   catEncoder;
    private boolean  ignoreConstCols;
    private int      stopRound;
    private String   stopMetric;
    private double   stopTolerance;
    private int      scoreEvery;
    private int      nbinsNum;
    private int      nbinsCat;
    private int      nbinsTop;
    private String   aucType;
    /**
     * Fields from ntreesActual through minRowsMax are only set and read through their accessors;
     * buildParms never puts them in the map.
     */
    private int      ntreesActual;
    private int      maxDepthMin;
    private double   maxDepthAvg;
    private int      maxDepthMax;
    private long     minRowsMin;
    private double   minRowsAvg;
    private long     minRowsMax;
    private long     seed;

    /**
     * Each default is the value that buildParms treats as unset. For most numeric options the test
     * is "> 0", so -1 and 0 both mean omitted; mtries is the exception and is tested against -1
     * only.
     */
    public StH2ORandomForestParameters()
    {
        responseCol      = null;
        predictCols      = null;
        ignoreCols       = null;
        modelID          = null;
        nfolds           = 0;
        foldAssign       = null;
        foldCol          = null;
        ntrees           = -1;
        maxDepth         = -1;
        minRows          = -1;
        sampleRate       = -1.0;
        maxRuntime       = 0.0;
        mtries           = -1;
        minSplitImprove  = 0.0;
        catEncoder       = "auto";
        ignoreConstCols  = true;
        grid             = null;
        stopRound        = 0;
        stopMetric       = null;
        stopTolerance    = -1.0;
        scoreEvery       = -1;
        nbinsNum         = -1;
        nbinsCat         = -1;
        nbinsTop         = -1;
        aucType          = "none";
        calculateAuc     = false;
        balanceClass     = false;
        ntreesActual     = -1;
        maxDepthMin      = -1;
        maxDepthAvg      = -1.0;
        maxDepthMax      = -1;
        minRowsMin       = -1;
        minRowsAvg       = -1.0;
        minRowsMax       = -1;
        seed             = -1;
    }

    @Override
    public String getResponseCol() {
        return responseCol;
    }

    @Override
    public void setResponseCol(String responseCol) {
        this.responseCol = responseCol;
    }

    @Override
    public String getPredictorCols() {
        return predictCols;
    }

    /**
     * Trims predictCols, then counts the pieces left after splitting on single spaces. For
     * example, " x y z " becomes "x y z", which gives 3. Two spaces in a row add an empty piece,
     * so "x  y" counts 3. A null predictCols throws NullPointerException.
     */
    public int getNpredictors() {
        String preds = null;
        String[] prednames = null;
        preds = predictCols;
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

    @Override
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

    @Override
    public String getGrid() {
        return grid;
    }

    @Override
    public void setGrid(String grid) {
        this.grid = grid;
    }

    public int getStopRound() {
        return stopRound;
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

    public void setNbinsNum(int nbinsNum) {
        this.nbinsNum = nbinsNum;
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

    /**
     * Any string other than "none" sets calculateAuc to true. A null argument throws
     * NullPointerException before either field is consistent, because aucType has already been
     * assigned.
     */
    public void setAucType(String aucType) {
        this.aucType = aucType;
        calculateAuc = !this.aucType.equals("none");
    }

    @Override
    public boolean calculateAuc() {
        return calculateAuc;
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

    public long getSeed() {
        return seed;
    }

    public void setSeed(long seed) {
        this.seed = seed;
    }

    @Override
    public Map<String, Object> buildParms()
    {
        // LinkedHashMap keeps insertion order, so keys come out in the order of the steps below.
        Map<String, Object> params = new LinkedHashMap<String, Object>();

        // training_frame is put unconditionally, even when trainingFrame is null, unlike
        // validation_frame below.
        params.put("training_frame", trainingFrame);

        if (validationFrame != null)
            params.put("validation_frame", validationFrame);

        if (responseCol != null)
            params.put("response_column", responseCol);

        if (ignoreCols != null) {
            // Splits on single spaces before quoting, so names containing spaces cannot be
            // expressed.
            params.put("ignored_columns", StH2OUtil.getQuotedListInBracket(ignoreCols.split(" "), 2, ","));
        } else {
            // Without ignored columns the literal "[]" is sent, so ignored_columns is always
            // present in the map.
            params.put("ignored_columns", "[]");
        }

        if (modelID != null)
            params.put("model_id", modelID);

        // nfolds of 0 or below leaves cross-validation out entirely; foldAssign and foldCol are
        // still sent independently when non-null.
        if (nfolds > 0)
            params.put("nfolds", nfolds);

        if (foldAssign != null)
            params.put("fold_assignment", StH2OModelGlobal.getH2OCVMethod(foldAssign));

        if (foldCol != null)
            params.put("fold_column", foldCol);

        if (ntrees > 0)
            params.put("ntrees", ntrees);

        if (maxDepth > 0)
            params.put("max_depth", maxDepth);

        if (minRows > 0)
            params.put("min_rows", minRows);

        if (sampleRate > 0)
            params.put("sample_rate", sampleRate);

        if (maxRuntime > 0)
            params.put("max_runtime_secs", maxRuntime);

        // Boolean options are sent as the strings "true"/"false" and only when they differ from
        // their defaults. For example, balance_classes is sent only when true, and
        // ignore_const_cols only when false.
        if (balanceClass)
            params.put("balance_classes", "true");

        // Because the test is != -1, an mtries of 0 or -2 is still sent.
        if (mtries != -1)
            params.put("mtries", mtries);

        if (minSplitImprove > 0)
            params.put("min_split_improvement", minSplitImprove);

        // catEncoder must not be null here; the default "auto" is omitted, and any other value is
        // mapped through StH2OModelGlobal.
        if (!catEncoder.equals("auto"))
            params.put("categorical_encoding", StH2OModelGlobal.getH2OCatEncoder(catEncoder));

        if (!ignoreConstCols)
            params.put("ignore_const_cols", "false");

        // stopping_metric and stopping_tolerance depend on stopping_rounds. If they are set while
        // stopRound stays 0, neither is sent.
        if (stopRound > 0) {

            params.put("stopping_rounds", stopRound);

            if (stopMetric != null)
                params.put("stopping_metric", StH2OModelGlobal.getH2OMetric(stopMetric));

            // The constructor default of -1.0 fails this test, so a tolerance is sent only after
            // an explicit positive value is set.
            if (stopTolerance > 0)
                params.put("stopping_tolerance", stopTolerance);

        }

        // score_tree_interval, nbins, nbins_cats and nbins_top_level each follow the same rule:
        // they are sent only when set above zero.
        if (scoreEvery > 0)
            params.put("score_tree_interval", scoreEvery);

        if (nbinsNum > 0)
            params.put("nbins", nbinsNum);

        if (nbinsCat > 0)
            params.put("nbins_cats", nbinsCat);

        if (nbinsTop > 0)
            params.put("nbins_top_level", nbinsTop);

        // Called after the other options, so a missing training frame or response column only
        // fails at this point. It also fails even when aucType is "none", because the aucType test
        // comes last in the condition below.
        StH2OFrame    train         = getTrainingH2OFrame();
        int           responseIndex = StH2OFrameUtil.getColumnIndex(train.getColNames(), getResponseCol());

        // auc_type is sent only for a categorical ("enum") response with at least 3 levels. For
        // example, a two-level response with aucType set still sends no auc_type, while a
        // four-level one does.
        if (train.getColTypes()[responseIndex].equals("enum") && train.getCardinality()[responseIndex] >= 3 && !aucType.equals("none"))
            params.put("auc_type", aucType);

        // Only a positive seed is sent; a seed of 0 or any negative value leaves seeding to the
        // receiving side.
        if (seed > 0)
            params.put("seed", seed);

        return params;
    }
}
