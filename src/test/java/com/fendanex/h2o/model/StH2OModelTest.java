/*
 * Each test runs StH2O jobs on the shared cluster through run(), which puts RESET in front of each
 * script so that no local from an earlier script leaks in. The e(), r() and s() results and the
 * stored estimates do carry from one script to the next. Later scripts in a test therefore replay,
 * select or compare what earlier ones trained. Results are read back from the printed lists with
 * value(), from listed frame rows with rows(), or straight from the cluster's REST API with
 * rest(). setUp draws all three frames from one seeded Random, so the data is the same on every
 * run.
 */
package com.fendanex.h2o.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fendanex.h2o.H2OTestCluster;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.h2o.server.StH2OConnection;
import com.fendanex.sfi.Matrix;

/**
 * The model jobs of StH2O on the shared test cluster, as the runner calls them: training (GBM and
 * random forest, with a validation frame, cross-validation and grids), the response type,
 * prediction, replay, grid summaries and selection, stored estimates, goodness of fit, trees and
 * clearing the cluster's models. Frames: models_train (300 rows), models_valid and models_pred
 * (150 rows each) with numeric x1 x2, enum c1, responses ybin (2 levels), ymulti (3 levels) and
 * ynum (real), and an enum fold column.
 */
class StH2OModelTest {
    /**
     * A prefix that turns a job name into a javacall line.
     */
    private static final String H2O = "javacall com.fendanex.h2o.StH2O ";

    /** Every local the model jobs read, emptied before each script, and the training frame made current. */
    private static final String RESET = List.of("response", "predictors", "valid", "modelid", "cvopts",
            "stopopts", "scoreevery", "ntrees", "maxdepth", "minrows", "samplerate", "maxruntime",
            "balanceclass", "mtries", "minsplitimprove", "catencoder", "noignoreconstvars", "gridpars",
            "gridopts", "nbinscont", "nbinscat", "nbinsroot", "auctype", "seed", "learnrate",
            "learnrateanneal", "colsamplerate", "distropts", "monotone", "preds", "mu", "pr", "class",
            "frame", "threshold", "outcome", "metric", "top", "id", "post", "estname", "nocopy", "estnames",
            "fullnames", "train", "cv", "test", "testframe", "framelabel", "treeid", "treetarget", "rule",
            "saving", "title", "direction", "force").stream().map(n -> "local " + n + "\n")
            .collect(Collectors.joining())
            + "local frcur models_train\n" + H2O + "changefr\n";

    @TempDir
    static Path tmp;

    @BeforeAll
    static void setUp() throws Exception {
        H2OTestCluster.start();
        // The seed fixes the data, and the frames are drawn from it in order, training first;
        // importing them in another order would change all three.
        Random r = new Random(7);
        // Only the training frame is imported with current set; the other two pass an empty value.
        importCsv("models_train", data(r, 300), "current");
        importCsv("models_valid", data(r, 150), "");
        importCsv("models_pred", data(r, 150), "");
    }

    /**
     * Builds n CSV rows in which a noisy linear score eta sets ybin ("yes" when eta > 0) and
     * ymulti (A below -0.8, B up to 0.8, C above). ynum comes from a separate linear formula, and
     * fold cycles f1, f2, f3 by row, since i % 3 + 1 maps rows 0, 1 and 2 to 1, 2 and 3.
     */
    private static String data(Random r, int n) {
        StringBuilder csv = new StringBuilder("x1,x2,c1,ybin,ymulti,ynum,fold\n");
        for (int i = 0; i < n; i++) {
            double x1 = r.nextGaussian();
            double x2 = 10 * r.nextDouble();
            char c = "abc".charAt(r.nextInt(3));
            double eta = 1.5 * x1 + 0.3 * (x2 - 5) + (c == 'a' ? 0.8 : -0.4) + 0.7 * r.nextGaussian();
            double y = 2 * x1 + 0.5 * x2 + (c == 'b' ? 1 : 0) + 0.5 * r.nextGaussian();
            csv.append(String.format("%.4f,%.4f,%c,%s,%s,%.4f,f%d%n", x1, x2, c, eta > 0 ? "yes" : "no",
                eta < -0.8 ? "A" : eta < 0.8 ? "B" : "C", y, i % 3 + 1));
        }
        return csv.toString();
    }

    private static void importCsv(String frame, String csv, String current) throws Exception {
        Path f = tmp.resolve(frame + ".csv");
        Files.write(f, csv.getBytes(StandardCharsets.UTF_8));
        String out = H2OTestCluster.run("local imfile " + f + "\nlocal destframe " + frame + "\nlocal header 1\n"
            + "local delimiter\nlocal nastring\nlocal pattern\nlocal skipcols\nlocal replace replace\n"
            + "local current " + current + "\n" + H2O + "importfr\n");
        assertFalse(out.contains("r("), out);
    }

    private static String run(String script) {
        return H2OTestCluster.run(RESET + script);
    }

    /** The value of NAME in the last "... list" printed in out ("e(cmd)", "r(names)", ...), or null. */
    private static String value(String out, String name) {
        Matcher m = Pattern.compile("(?m)^  " + Pattern.quote(name) + " [:=] \"?(.*?)\"?$").matcher(out);
        String v = null;
        while (m.find()) v = m.group(1);
        return v;
    }

    private static JSONObject rest(String path) {
        // Each call opens its own connection at the test port and returns the parsed JSON of a GET
        // request.
        StH2OCluster cl = new StH2OCluster();
        cl.stconn = new StH2OConnection("http://127.0.0.1:" + H2OTestCluster.PORT);
        return cl.stconn.doH2ORequest(path, "GET", null, null);
    }

    /**
     * Binary GBM settings shared by several tests: response ybin, the three predictors, 3 trees
     * and a fixed seed.
     */
    private static final String GBM_BIN = "local response ybin\nlocal predictors x1 x2 c1\nlocal ntrees 3\nlocal seed 1\n";

    @Test
    void gbmTrainsPlainWithValidationAndCrossValidation() {
        String out = run(GBM_BIN + H2O + "doGBM\nereturn list\n");
        assertEquals("h2oml gbbinclass", value(out, "e(cmd)"), out);
        assertEquals("300", value(out, "e(N_train)"));
        assertEquals("3", value(out, "e(n_trees_a)"));
        assertEquals("ybin", value(out, "e(response)"));
        // No valid frame was given, so no e(valid_frame) is posted.
        assertNull(value(out, "e(valid_frame)"));

        out = run(GBM_BIN + "local valid models_valid\n" + H2O + "doGBM\nereturn list\n");
        assertEquals("models_valid", value(out, "e(valid_frame)"), out);
        assertEquals("150", value(out, "e(N_valid)"));

        // The quotes keep the leading blank in cvopts; with 3 folds every one of the 300 training
        // rows counts toward e(N_cv).
        out = run(GBM_BIN + "local cvopts \" folds(3)\"\n" + H2O + "doGBM\nereturn list\nmatrix list e(metrics)\n");
        assertEquals("3", value(out, "e(n_cvfolds)"), out);
        assertEquals("300", value(out, "e(N_cv)"));
        assertTrue(out.contains("e(metrics)[7,2]"), out);

        // An unknown response name stops the job with return code 111.
        out = run(GBM_BIN + "local response nosuch\n" + H2O + "doGBM\n");
        assertTrue(out.contains("variable {bf:nosuch} not found") && out.contains("r(111);"), out);
    }

    @Test
    void randomForestTrainsMulticlassAndRegressionAndSendsScoreEvery() {
        String rf = "local predictors x1 x2 c1\nlocal ntrees 4\nlocal seed 1\n";
        String out = run(rf + "local response ymulti\nlocal valid models_valid\n" + H2O + "doRandomForest\nereturn list\n");
        assertEquals("h2oml rfmulticlass", value(out, "e(cmd)"), out);
        assertEquals("3", value(out, "e(n_class)"));
        assertEquals("models_valid", value(out, "e(valid_frame)"));

        out = run(rf + "local response ymulti\nlocal cvopts \" column(fold)\"\n" + H2O + "doRandomForest\nereturn list\n");
        assertEquals("fold", value(out, "e(cv_varname)"), out);
        assertTrue(value(out, "e(N_cv)") != null, out);

        // scoreevery 2 should reach the cluster as the model's score_tree_interval, read from
        // /3/Models/<id>; json-simple parses whole numbers as Long, hence 2L.
        out = run(rf + "local response ynum\nlocal scoreevery 2\n" + H2O + "doRandomForest\nereturn list\n");
        assertEquals("regression", value(out, "e(method_type)"), out);
        assertEquals("2", value(out, "e(scoreevery)"));
        JSONObject model = (JSONObject) ((JSONArray) rest("/3/Models/" + value(out, "e(model_id)")).get("models")).get(0);
        Object interval = null;
        for (Object p : (JSONArray) model.get("parameters")) {
            if (((JSONObject) p).get("name").equals("score_tree_interval")) interval = ((JSONObject) p).get("actual_value");
        }
        assertEquals(2L, interval);

        // mtries 4 on this three-predictor model is refused with return code 198, in a message
        // that names predsampvalue().
        out = run(rf + "local response ybin\nlocal mtries 4\n" + H2O + "doRandomForest\n");
        assertTrue(out.contains("option {bf:predsampvalue()} requires") && out.contains("r(198);"), out);
    }

    @Test
    void responseTypeOfBinaryMulticlassAndNumeric() {
        String out = run("local response ybin\n" + H2O + "getResponseType\nsreturn list\n");
        assertEquals("enum", value(out, "s(resptype)"), out);
        assertEquals("2", value(out, "s(resplevel)"));
        out = run("local response ymulti\n" + H2O + "getResponseType\nsreturn list\n");
        assertEquals("3", value(out, "s(resplevel)"), out);
        // s() results carry over between scripts, so they are cleared first; otherwise the
        // multiclass run's s(resplevel) of 3 would still be listed.
        out = run("sreturn clear\nlocal response ynum\n" + H2O + "getResponseType\nsreturn list\n");
        assertEquals("real", value(out, "s(resptype)"), out);
        assertNull(value(out, "s(resplevel)"));

        // Two variable names as the response give return code 103.
        out = run("local response x1 x2\n" + H2O + "getResponseType\n");
        assertTrue(out.contains("too many variables specified") && out.contains("r(103);"), out);
    }

    /** The rows 1 to 5 of columns in models_pred, each row's cells split on blanks (observation number first). */
    private static List<String[]> rows(String columns) {
        // Lists rows 1 to 5 of the named columns of models_pred.
        String out = run("local frcur models_pred\n" + H2O + "changefr\nlocal abbreviate 8\nlocal string\nlocal obs\n"
            + "local lhs " + columns + " in 1/5\n" + H2O + "listfr\n");
        // Data lines start with {txt}, a number and {txt} again; the tags become blanks, so index
        // 0 is the observation number and the columns follow in the order asked for.
        return out.lines().filter(l -> l.startsWith("{txt}") && l.matches("\\{txt\\}\\d+\\{txt\\}.*"))
            .map(l -> l.replace("{txt}", " ").trim().split(" +")).collect(Collectors.toList());
    }

    @Test
    void predictWritesClassesProbabilitiesAndThresholdClasses() {
        // The first doPredict gets no type and falls back to class, writing pc; the second, with
        // pr, writes one probability column per level of ybin, pp1 and pp2.
        String out = run(GBM_BIN + H2O + "doGBM\nlocal frame models_pred\nlocal preds pc\n" + H2O + "doPredict\n"
            + "local preds pp*\nlocal pr pr\n" + H2O + "doPredict\n");
        assertTrue(out.contains("(option {bf:class} assumed; predicted class)"), out);
        assertFalse(out.contains("r("), out);
        List<String[]> rows = rows("ybin pc pp1 pp2");
        assertEquals(5, rows.size());
        // In ybin pc pp1 pp2, index 2 is the predicted class and 3 and 4 the two probabilities,
        // which must add up to 1.
        for (String[] row : rows) {
            double p1 = Double.parseDouble(row[3]);
            double p2 = Double.parseDouble(row[4]);
            assertEquals(1.0, p1 + p2, 1e-6);
            assertTrue(row[2].equals("no") || row[2].equals("yes"));
        }

        // The threshold holds for its own prediction only: the next one classifies as pc did.
        out = run("local frame models_pred\nlocal preds pt\nlocal class class\nlocal threshold 0\n" + H2O + "doPredict\n"
            + "local preds pd\nlocal threshold\n" + H2O + "doPredict\n");
        assertFalse(out.contains("r("), out);
        rows = rows("pt pc pd");
        for (String[] row : rows) assertEquals(List.of("yes", row[2]), List.of(row[1], row[3]));
        assertTrue(rows.stream().anyMatch(row -> row[2].equals("no")), "pc has a no");

        // Writing predictions into the existing x1 gives return code 110.
        out = run("local frame models_pred\nlocal preds x1\n" + H2O + "doPredict\n");
        assertTrue(out.contains("variable {bf:x1} already exists") && out.contains("r(110);"), out);
    }

    @Test
    void replayRepostsTheModelResults() {
        // With no estimates (e(cmd) unset) the jobs that check e(cmd) say so instead of failing.
        String none = H2O + String.join("\n" + H2O, "doReplay", "doPredict", "doEstatGridSummary", "doSelect", "doGetTree");
        String out = run("ereturn clear\nlocal top 10\nlocal id 1\nlocal treeid 1\n" + none + "\n");
        // Splitting with limit -1 gives one more piece than there are matches, so a count of 5
        // means each of the five jobs printed the message once.
        assertEquals(5, out.split("last estimates not found\\R+r\\(301\\);", -1).length - 1, out);

        out = run(GBM_BIN + H2O + "doGBM\nereturn list\n");
        String id = value(out, "e(model_id)");
        // Replay reposts from the model, so the response overwritten in e() goes back to ybin and
        // the model id stays the same.
        out = run("ereturn local response = other\n" + H2O + "doReplay\nereturn list\n");
        assertEquals("ybin", value(out, "e(response)"), out);
        assertEquals(id, value(out, "e(model_id)"));

        // With e(cmd) set to another command, replay treats the estimates as missing.
        out = run("ereturn local cmd = regress\n" + H2O + "doReplay\n");
        assertTrue(out.contains("last estimates not found") && out.contains("r(301);"), out);

        // the model cleared, its e() results stay: replay says they are not found
        out = run(GBM_BIN + H2O + "doGBM\n" + H2O + "doModelClear\n" + H2O + "doReplay\n");
        assertTrue(out.contains("last estimates not found") && out.contains("r(301);"), out);
    }

    @Test
    void gridSummarySelectAndPostKeepStoredEstimates() {
        // A cartesian grid over 2 values of ntrees and 2 of maxdepth builds four models, sorted by
        // logloss.
        String grid = "local response ybin\nlocal predictors x1 x2 c1\nlocal seed 1\n"
            + "local gridpars \"ntrees\":[2 3]&\"maxdepth\":[2 3]\nlocal gridopts sortby(logloss)\n";
        String out = run(grid + H2O + "doRandomForest\nereturn list\n");
        assertEquals("cartesian", value(out, "e(tune_grid)"), out);
        assertTrue(value(out, "e(grid_id)") != null);

        // Before any summary has run, s(grid_max_id) is 0, and the e(model_id) posted after the
        // grid is kept as the best model for later checks.
        out = run(grid + H2O + "doGBM\nereturn list\n" + H2O + "doEstatGridQuery\nsreturn list\n");
        String best = value(out, "e(model_id)");
        assertEquals("logloss", value(out, "e(tune_metric)"), out);
        assertTrue(out.contains("e(hyperparam_table) : 2 x 3"), out);
        assertEquals("0", value(out, "s(grid_max_id)"));

        // After storing the estimates as g_best, the summary of the four models sets
        // s(grid_max_id) to 4.
        out = run("local estname g_best\n" + H2O + "doEstimateStore\nlocal top 10\n" + H2O + "doEstatGridSummary\n"
            + "return list\n" + H2O + "doEstatGridQuery\nsreturn list\n");
        assertTrue(out.contains("r(gridsummary) : 4 x 4"), out);
        assertEquals("4", value(out, "s(grid_max_id)"));

        out = run("local id 2 3\n" + H2O + "doSelect\nreturn list\n");
        assertEquals("2 3", value(out, "r(ids)"), out);
        assertTrue(out.contains("r(table) : 8 x 2"), out);

        // ID 9 is past the four grid models, so it gives return code 198.
        out = run("local id 9\n" + H2O + "doSelect\n");
        assertTrue(out.contains("invalid ID specified") && out.contains("r(198);"), out);

        // post makes grid model 3 the active estimates; it is not the best model kept above,
        // though it stays in the same grid.
        out = run("local id 3\nlocal post post\n" + H2O + "doSelect\nereturn list\n");
        String selected = value(out, "e(model_id)");
        assertNotEquals(best, selected, out);
        assertTrue(value(out, "e(grid_id)") != null);

        // Restoring g_best brings back the best model posted before the selection.
        out = run("local estname g_best\n" + H2O + "doEstimateRestore\nereturn list\n");
        assertEquals(best, value(out, "e(model_id)"), out);

        // max class error is an error: the best (lowest) model comes first
        run(grid.replace("logloss", "maxclasserror") + H2O + "doGBM\nlocal top 10\n" + H2O + "doEstatGridSummary\n");
        // The summary comes back as a flat array of its 4 x 4 cells.
        double[] g = Matrix.getMatrix("r(gridsummary)");
        assertTrue(g[3] <= g[15], Arrays.toString(g));

        // A single model with no grid has nothing to summarize, so the job gives return code 198.
        out = run(GBM_BIN + H2O + "doGBM\nlocal top 10\n" + H2O + "doEstatGridSummary\n");
        assertTrue(out.contains("no hyperparameter tuning is performed") && out.contains("r(198);"), out);
    }

    @Test
    void estimatesStoreDirRestoreDropAndClear() {
        // Stored estimates outlast scripts, so they are cleared first and the directory counts
        // only these two; doRandomForest reuses the response and predictors that GBM_BIN set in
        // the same script.
        String out = run(H2O + "doEstimateClear\n" + GBM_BIN + H2O + "doGBM\nereturn list\nlocal estname m_gbm\n"
            + H2O + "doEstimateStore\n" + H2O + "doRandomForest\nlocal estname m_rf\n" + H2O + "doEstimateStore\n"
            + H2O + "doEstimateDir\nreturn list\n");
        String gbm = value(out, "e(model_id)");
        assertTrue(out.contains("Total: 2"), out);
        assertTrue(List.of(value(out, "r(names)").split(" ")).containsAll(List.of("m_gbm", "m_rf")), out);

        out = run("local estname m_gbm\n" + H2O + "doEstimateRestore\nereturn list\n");
        assertTrue(out.contains("(results {bf:m_gbm} are active now)"), out);
        assertEquals(gbm, value(out, "e(model_id)"));
        assertEquals("m_gbm", value(out, "e(restore)"));

        // After m_rf is dropped, only m_gbm is listed, and restoring m_rf gives return code 111.
        out = run("local estnames m_rf\n" + H2O + "doEstimateDrop\n" + H2O + "doEstimateDir\nreturn list\n"
            + "local estname m_rf\n" + H2O + "doEstimateRestore\n");
        assertEquals("m_gbm", value(out, "r(names)"), out);
        assertTrue(out.contains("estimation result {bf:m_rf} not found") && out.contains("r(111);"), out);

        // m_none is reported as not found and the directory still counts one result. Storing under
        // a non-h2oml e(cmd) then fails with 301.
        out = run("local estnames m_gbm m_none\n" + H2O + "doEstimateDrop\n" + H2O + "doEstimateDir\n"
            + "ereturn local cmd = regress\nlocal estname m_reg\n" + H2O + "doEstimateStore\n");
        assertTrue(out.contains("estimation result {bf:m_none} not found") && out.contains("Total: 1"), out);
        assertTrue(out.contains("last estimates not found") && out.contains("r(301);"), out);

        // return clear removes the r(names) left by earlier listings, so the null check sees only
        // what the empty directory posts.
        out = run(H2O + "doEstimateClear\nreturn clear\n" + H2O + "doEstimateDir\nreturn list\n");
        assertFalse(out.contains("Total:"), out);
        assertNull(value(out, "r(names)"));
    }

    @Test
    void gofComparesTwoStoredEstimates() {
        // Two binary models from the same response are compared; train selects the training
        // statistics.
        String out = run(GBM_BIN + H2O + "doGBM\nlocal estname f_gbm\n" + H2O + "doEstimateStore\n"
            + H2O + "doRandomForest\nlocal estname f_rf\n" + H2O + "doEstimateStore\n"
            + "local estnames f_gbm f_rf\nlocal train train\n" + H2O + "doGof\nreturn list\nmatrix list r(table)\n");
        assertEquals("f_gbm f_rf", value(out, "r(names)"), out);
        assertEquals("binary", value(out, "r(class_type)"));
        // The train_nobs line holds one value per model, and the first is the GBM's 300 training
        // rows.
        Matcher m = Pattern.compile("(?m)^train_nobs +(\\S+) +(\\S+)$").matcher(out);
        assertTrue(m.find(), out);
        assertEquals("300", m.group(1));

        // f_gbm is still stored from the previous script; set against a multiclass model it gives
        // return code 198, and an unknown name gives 111.
        out = run("local response ymulti\nlocal predictors x1 x2 c1\nlocal ntrees 2\n" + H2O + "doGBM\n"
            + "local estname f_multi\n" + H2O + "doEstimateStore\nlocal estnames f_gbm f_multi\n" + H2O + "doGof\n"
            + "local estnames f_gbm f_none\n" + H2O + "doGof\n");
        assertTrue(out.contains("models specified must be of the same type") && out.contains("r(198);"), out);
        assertTrue(out.contains("estimation result {bf:f_none} not found") && out.contains("r(111);"), out);
    }

    @Test
    void treeRulesDotFileTargetsAndTreesBuilt() throws Exception {
        // A file named "tree" already exists; saving to that path must write tree.dot and leave
        // "tree" as it was.
        Path dot = tmp.resolve("tree");
        Files.writeString(dot, "other");
        // Three calls: the rules of tree 2, the same tree saved as a dot file, and tree 4, which
        // is more than the 3 trees built and gives return code 198.
        String out = run(GBM_BIN + H2O + "doGBM\nlocal treeid 2\nlocal rule rule\n" + H2O + "doGetTree\n"
            + "local rule\nlocal saving " + dot + "\n" + H2O + "doGetTree\nlocal saving\nlocal treeid 4\n" + H2O + "doGetTree\n");
        assertTrue(out.contains("1) if ") && out.contains("Predicted value = "), out);
        assertTrue(Files.readString(tmp.resolve("tree.dot")).startsWith("digraph G {"));
        assertEquals("other", Files.readString(dot));
        assertTrue(out.contains("option {bf:id()} must not exceed the total number of trees") && out.contains("r(198);"), out);

        // In a multiclass model, a tree with no target gives the target() message, and the second
        // call with target B prints rules.
        out = run("local response ymulti\nlocal predictors x1 x2 c1\nlocal ntrees 2\n" + H2O + "doGBM\n"
            + "local treeid 1\n" + H2O + "doGetTree\nlocal treetarget B\nlocal rule rule\n" + H2O + "doGetTree\n");
        assertTrue(out.contains("option {bf:target()} must be specified") && out.contains("Predicted value = "), out);

        // a tree that is one leaf: its only rule is the prediction
        out = run(GBM_BIN + "local ntrees 1\nlocal minsplitimprove 1e6\n" + H2O + "doGBM\nlocal treeid 1\nlocal rule rule\n" + H2O + "doGetTree\n");
        assertTrue(out.contains("1) Predicted value = ") && !out.contains("r("), out);

        // Early stopping builds fewer trees than asked for: only those built can be shown.
        out = run("local response ynum\nlocal predictors x1 x2 c1\nlocal seed 1\nlocal ntrees 60\nlocal scoreevery 1\n"
            + "local stopopts rounds(1) tolerance(0.5)\n" + H2O + "doRandomForest\nereturn list\n");
        int built = Integer.parseInt(value(out, "e(n_trees_a)"));
        assertTrue(built < 60, out);
        // Tree built + 1 is refused, while tree built, the last one made, still prints its rules.
        out = run("local rule rule\nlocal treeid " + (built + 1) + "\n" + H2O + "doGetTree\n"
            + "local treeid " + built + "\n" + H2O + "doGetTree\n");
        assertTrue(out.contains("must not exceed the total number of trees") && out.contains("Predicted value = "), out);
    }

    @Test
    void modelClearDeletesTheClusterModels() {
        // After clearing, /3/Models lists no model, and clearing again with none left raises no
        // error.
        String out = run(GBM_BIN + H2O + "doGBM\n" + H2O + "doModelClear\n");
        assertFalse(out.contains("r("), out);
        assertEquals(0, ((JSONArray) rest("/3/Models").get("models")).size());
        out = run(H2O + "doModelClear\n");
        assertFalse(out.contains("r("), out);
        // Without names, goodness of fit shows the active model, which clearing has removed.
        out = run(H2O + "doGof\n");
        assertTrue(out.contains("last estimates not found") && out.contains("r(301);"), out);
    }
}
