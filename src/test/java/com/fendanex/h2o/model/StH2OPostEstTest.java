/*
 * Tests the post-estimation jobs of StH2O against a shared H2O test cluster. setUp writes two CSV
 * frames, imports them, and fits and stores four estimates once. Most tests then build a host
 * script that restores one estimate, sets option locals and calls jobs through javacall. Job
 * scripts go through run, which prepends RESET so no option leaks from an earlier script. Results
 * come back as r() and s() values, as locals naming host frames, or as printed output, which is
 * searched for the expected message and return code.
 */
package com.fendanex.h2o.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fendanex.h2o.H2OTestCluster;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.Matrix;
import com.fendanex.sfi.Scalar;

/**
 * The post-estimation results and plot data of StH2O, run with the runner on the shared test
 * cluster. Four small models are fitted once on a 300-row training frame and kept as stored
 * estimates: a binary GBM (gbin) and random forest (rbin), a multiclass random forest with
 * cross-validation and an AUC type (rmul), and a regression GBM (greg). Each test restores the
 * one it needs, runs a job, reads the r() results or the host frame it wrote, and gives the job
 * one mistake that its code checks for.
 */
class StH2OPostEstTest {
    /**
     * Script prefix for one job; the method name is appended and the line ended with a newline.
     */
    private static final String H2O = "javacall com.fendanex.h2o.StH2O ";
    /** Every option local the jobs below read; each script starts with them unset. */
    private static final String RESET = "local train\nlocal valid\nlocal cv\nlocal test\nlocal testframe\nlocal frame\n"
        + "local framelabel\nlocal threshold\nlocal metric\nlocal labels\nlocal thresholds\nlocal allths\nlocal index\n"
        + "local columns\nlocal pairon\nlocal obs\nlocal missing\nlocal target\nlocal nbins\nlocal column\n"
        + "local maxlevels\nlocal nquantiles\nlocal row\nlocal top\nlocal samples\nlocal seed\nlocal models\n"
        + "local postestframe\nlocal postestlabel\nlocal postesttest\nlocal _npdp\nlocal _ntarget\n";

    /**
     * Shared by all tests: the CSV files are written once in setUp and imported by later scripts,
     * so the directory must live for the whole class.
     */
    @TempDir
    static Path tmp;

    @BeforeAll
    static void setUp() throws Exception {
        // The cluster must be up before any script runs, since importCsv and every job below use
        // it.
        H2OTestCluster.start();
        // Different seeds give the training and test frames different rows; the sizes 300 and 100
        // are the r(N) values the tests expect for each sample.
        write("train.csv", 300, 1);
        write("test.csv", 100, 2);
        // These fit locals are shared by all four fits and cleared at the end of the script,
        // because RESET does not list ntrees, maxdepth, predictors or response.
        String fit = "local ntrees 5\nlocal maxdepth 3\nlocal seed 1\nlocal predictors x1 x2 g\n";
        // pe_test is imported first without current, then pe_train as the current frame, before
        // any fit. Each store saves the estimate just fitted. Between fits the response changes,
        // and auctype and the three-fold cvopts are set only for rmul, then cleared before greg so
        // the regression fit does not inherit them.
        String out = run(importCsv("pe_test", false) + importCsv("pe_train", true) + fit
            + "local response yb\n" + H2O + "doGBM\n" + store("gbin")
            + H2O + "doRandomForest\n" + store("rbin")
            + "local response ym\nlocal auctype macro_ovr\nlocal cvopts \" folds(3)\"\n" + H2O + "doRandomForest\n" + store("rmul")
            + "local auctype\nlocal cvopts\nlocal response yr\n" + H2O + "doGBM\n" + store("greg")
            + "local ntrees\nlocal maxdepth\nlocal seed\nlocal predictors\nlocal response\n");
        // A failing job prints its return code as r(...); none may appear, or later tests would
        // restore an estimate that was never stored.
        assertTrue(!out.contains("r("), out);
    }

    /** A frame of x1, x2 (real), g (enum p-s) and the responses yb (no/yes), ym (a/b/c), yr. */
    private static void write(String name, int n, long seed) throws Exception {
        // A fixed seed makes the frame, and so every fitted model, the same on each run.
        Random r = new Random(seed);
        StringBuilder sb = new StringBuilder("x1,x2,g,yb,ym,yr\n");
        for (int i = 0; i < n; i++) {
            // Values are rounded to three decimals; x1 is standard normal and x2 lies in [0, 10].
            double x1 = Math.round(r.nextGaussian() * 1000) / 1000.0;
            double x2 = Math.round(r.nextDouble() * 10000) / 1000.0;
            char g = "pqrs".charAt(r.nextInt(4));
            // All three responses come from the latent score s. For example, x1 = 0.2, x2 = 5, g =
            // p and zero noise give s = 0.2 + 1.5 + 1 = 2.7. So yb is yes (s > 1.5), ym is c (s >=
            // 2.5), and yr is about 5.4 plus its own half-scaled noise.
            double s = x1 + 0.3 * x2 + (g < 'r' ? 1 : -1) + r.nextGaussian();
            sb.append(x1).append(',').append(x2).append(',').append(g).append(',').append(s > 1.5 ? "yes" : "no")
                .append(',').append(s < 0.5 ? "a" : s < 2.5 ? "b" : "c").append(',')
                .append(Math.round((2 * s + r.nextGaussian() / 2) * 1000) / 1000.0).append('\n');
        }
        Files.writeString(tmp.resolve(name), sb.toString());
    }

    /**
     * Builds the import lines for frame id, reading the CSV named by id without its
     * three-character prefix: pe_test reads test.csv, pe_wide reads wide.csv. current and replace
     * are cleared after the call because RESET does not list them.
     */
    private static String importCsv(String id, boolean current) {
        return "local imfile " + tmp.resolve(id.substring(3) + ".csv") + "\nlocal destframe " + id
            + "\nlocal header 1\nlocal replace replace\nlocal current" + (current ? " current" : "") + "\n"
            + H2O + "importfr\nlocal current\nlocal replace\n";
    }

    /**
     * Saves the active estimate under name so a later script can restore it.
     */
    private static String store(String name) {
        return "local estname " + name + "\n" + H2O + "doEstimateStore\n";
    }

    /**
     * Makes the stored estimate active again; a script otherwise starts with whatever estimate the
     * previous script left active.
     */
    private static String restore(String name) {
        return "local estname " + name + "\n" + H2O + "doEstimateRestore\n";
    }

    /**
     * RESET comes first so the script's own local lines override the unset ones.
     */
    private static String run(String script) {
        return H2OTestCluster.run(RESET + script);
    }

    /** Cell (obs, var) of a frame listing, 1-based; values hold no blanks here. */
    private static String cell(String listing, int obs, int var) {
        // Listing lines start with the observation number and a dot, so f[0] looks like 3. and
        // f[var] is the var-th value. Returns null when no line starts with that number.
        for (String line : listing.split("\n")) {
            String[] f = line.trim().split(" +");
            if (f[0].equals(obs + ".")) return f[var];
        }
        return null;
    }

    /** Lists the host frame named by the local; returns what was printed. */
    private static String frame(String local) {
        // Bypasses run, so RESET is not prepended; the local was set by the previous script and is
        // read in this JVM to name the frame to list.
        return H2OTestCluster.run("frame " + Macro.getLocal(local) + ": list\n");
    }

    @Test
    void estatMetricsReportsTheSampleMetrics() {
        // Two jobs in one script: the first scores the training sample, the second pe_test. The
        // r() values read below are the second job's, over 100 rows.
        String out = run(restore("gbin") + H2O + "doEstatMetrics\n" + "local testframe pe_test\n" + H2O + "doEstatMetrics\n");
        assertEquals(100, Scalar.getValue("r(N)"));
        assertEquals("pe_test", Macro.getGlobal("r(postest_frame)"));
        double[] m = Matrix.getMatrix("r(metrics)");
        // Seven binomial metrics, of which element 2 (0-based) is checked as an AUC.
        assertEquals(7, m.length, out);
        assertTrue(m[2] > 0.5 && m[2] <= 1, "auc " + m[2]);
        // regression: the metrics of StH2ORegressionMetric; validation was not performed
        out = run(restore("greg") + H2O + "doEstatMetrics\n" + "local valid valid\n" + H2O + "doEstatMetrics\n");
        // The second job fails on valid, so these r() values are still the first job's, over the
        // 300 training rows.
        assertEquals(300, Scalar.getValue("r(N)"));
        m = Matrix.getMatrix("r(metrics)");
        assertEquals(6, m.length);
        // Element 2 must be the square root of element 1, up to rounding.
        assertEquals(Math.sqrt(m[1]), m[2], 1e-9);
        assertTrue(out.contains("validation was not performed") && out.contains("r(198);"), out);
    }

    @Test
    void confusionMatrixAtAThresholdAndAtAMetricsBest() {
        // A threshold of 0.4 on the training sample, so the cells of the matrix add up to its 300
        // rows.
        String out = run(restore("gbin") + "local threshold 0.4\n" + H2O + "doEstatConfusionMatrix\n");
        double[] cm = Matrix.getMatrix("r(confmatrix)");
        assertEquals(300, Arrays.stream(cm).sum(), 0);
        assertEquals(0.4, Scalar.getValue("r(threshold)"));
        // r(threshold_a) is the threshold actually used; it need only lie within 0.05 of the one
        // asked for.
        assertTrue(Math.abs(Scalar.getValue("r(threshold_a)") - 0.4) < 0.05, out);
        // The table is read before the next job replaces r(), so tm[1] can be compared with the
        // threshold chosen for F1.
        run(H2O + "doEstatThreshMetric\n");
        double[] tm = Matrix.getMatrix("r(threshmetric)");
        // at the threshold that maximises F1 (row f1 of threshmetric)
        run("local metric f1\n" + H2O + "doEstatConfusionMatrix\n");
        assertEquals(tm[1], Scalar.getValue("r(threshold_a)"), 1e-12);
        assertEquals("F1", Macro.getGlobal("r(metric_desc)"));
        // A regression estimate has no confusion matrix; the job must print the note and return
        // 198.
        out = run(restore("greg") + H2O + "doEstatConfusionMatrix\n");
        assertTrue(out.contains("not available for regression model") && out.contains("r(198);"), out);
    }

    @Test
    void threshMetricAtGivenThresholds() {
        // Two thresholds give two columns: 36 entries are 18 rows of 2, stored row by row.
        run(restore("gbin") + "local thresholds 0.3 0.5\n" + H2O + "doEstatThreshMetric\n");
        double[] tm = Matrix.getMatrix("r(threshmetric)");
        assertEquals(36, tm.length);
        assertEquals("0.3 0.5", Macro.getGlobal("r(thresholds)"));
        // r(thresholds_a) holds one actual threshold for each threshold asked for.
        String[] actual = Macro.getGlobal("r(thresholds_a)").split(" ");
        assertEquals(2, actual.length);
        // rows 10-13 are tn fn tp fp: they add up to the 300 training rows
        assertEquals(300, tm[18] + tm[20] + tm[22] + tm[24], 0);
        // The multiclass estimate is refused with a note and a return code.
        String out = run(restore("rmul") + H2O + "doEstatThreshMetric\n");
        assertTrue(out.contains("available only for binary classification") && out.contains("r(198);"), out);
    }

    @Test
    void hitRatioOfAMulticlassModel() {
        // The hit ratio is scored on the test frame.
        run(restore("rmul") + "local testframe pe_test\n" + H2O + "doEstatHitRatio\n");
        double[] h = Matrix.getMatrix("r(hitratio)");
        // Three rows of (k, ratio) stored row by row: even indices hold k = 1 to 3, odd ones the
        // ratios.
        assertArrayEquals(new double[] {1, 2, 3}, new double[] {h[0], h[2], h[4]});
        // Ratios cannot fall as k grows, and with three classes the top-3 ratio is 1.
        assertTrue(h[1] <= h[3] && h[5] == 1, Arrays.toString(h));
        String out = run(restore("gbin") + H2O + "doEstatHitRatio\n");
        assertTrue(out.contains("available only for multiclass") && out.contains("r(198);"), out);
    }

    @Test
    void aucSummaryNamesEachPairOfClasses() {
        run(restore("rmul") + "local train train\n" + H2O + "doEstatAucSummary\n");
        assertEquals(3, Scalar.getValue("r(nlevels)"));
        // Three levels give ten summary rows of two columns, 20 entries.
        assertEquals(20, Matrix.getMatrix("r(aucmulticlass)").length);
        // "Class b vs. c" holds the a of "Class": the row is still b against c
        assertEquals("`\"a vs. rest\"' `\"b vs. rest\"' `\"c vs. rest\"' `\"Macro OVR\"' `\"Weighted OVR\"' "
            + "`\"a vs. b\"' `\"a vs. c\"' `\"b vs. c\"' `\"Macro OVO\"' `\"Weighted OVO\"'", Macro.getGlobal("r(rownames)"));
        // The matrix's own row names are short forms such as 2_vs_3 and macro_ovo, unlike the
        // labels in r(rownames).
        String out = run("matrix list r(aucmulticlass)\n");
        assertTrue(out.contains("2_vs_3") && out.contains("macro_ovo"), out);
        out = run(restore("gbin") + H2O + "doEstatAucSummary\n");
        assertTrue(out.contains("available only for multiclass") && out.contains("r(198);"), out);
    }

    @Test
    void cvSummaryOfACrossValidatedModel() {
        run(restore("rmul") + H2O + "doEstatCVSummary\n");
        // 11 rows by 5 columns for the three-fold rmul estimate.
        assertEquals(11 * 5, Matrix.getMatrix("r(cvsummary)").length);
        assertTrue(Macro.getGlobal("r(colnames)").contains("Fold 3"));
        // gbin was fitted without folds.
        String out = run(restore("gbin") + H2O + "doEstatCVSummary\n");
        assertTrue(out.contains("cross-validation was not performed") && out.contains("r(198);"), out);
    }

    @Test
    void postEstFrameSetsTheSampleOfLaterJobs() {
        // The sample setting persists into later scripts, as the check after the finally block
        // relies on, so it is set back to the default even if an assertion fails.
        try {
            // doPostEstFrameQuery reports the label in r() and the frame and its type in s().
            String out = run(restore("gbin") + "local postestframe pe_test\nlocal postestlabel Test data\n"
                + H2O + "doPostEstFrame\n" + H2O + "doPostEstFrameQuery\n");
            assertEquals("Test data", Macro.getGlobal("r(postest_label)"));
            assertEquals("pe_test", Macro.getGlobal("s(postest_frame)"));
            assertEquals("test", Macro.getGlobal("s(postest_type)"));
            // A later job with no testframe uses the stored sample: the 100 rows of pe_test.
            run(H2O + "doEstatMetrics\n");
            assertEquals(100, Scalar.getValue("r(N)"));
            // An unknown frame name is rejected with a note.
            out = run("local postestframe pe_none\n" + H2O + "doPostEstFrame\n");
            assertTrue(out.contains("H2O frame {bf:pe_none} not found"), out);
        } finally {
            run("local postestframe _default\n" + H2O + "doPostEstFrame\n");
        }
        // After the reset the query reports the training sample again.
        run(H2O + "doPostEstFrameQuery\n");
        assertEquals("train", Macro.getGlobal("s(postest_type)"));
    }

    @Test
    void plotVarImpWritesTheTable() {
        // top(2) keeps two predictors, so _varimp_n is 2.
        run(restore("gbin") + "local top 2\n" + H2O + "doPlotVarImp\n");
        assertEquals("2", Macro.getLocal("_varimp_n"));
        String out = frame("_varimp_frame");
        // The frame has a Scaled_importance column and an observation 3, so it holds at least
        // three rows even though top is 2.
        assertTrue(out.contains("Scaled_importance") && out.contains("3.  "), out);
        // ereturn local cmd regress replaces the estimate's command, so the job finds no estimate
        // of its own and must return 301.
        out = run("ereturn local cmd regress\nlocal top 2\n" + H2O + "doPlotVarImp\n");
        assertTrue(out.contains("r(301);"), out);
    }

    @Test
    void pdpCountOfColumnsAndPairs() {
        // Two columns and two targets: _npdp counts the columns, _ntarget the targets.
        run(restore("rmul") + "local columns x1 g\nlocal target a c\n" + H2O + "getPDPCount\n");
        assertEquals("2", Macro.getLocal("_npdp"));
        assertEquals("2", Macro.getLocal("_ntarget"));
        // With pairon each pair of distinct columns is one plot: three columns give 3 × 2 / 2 = 3.
        run("local columns x1 x2 g\nlocal pairon pairon\n" + H2O + "getPDPCount\n");
        assertEquals("3", Macro.getLocal("_npdp"));
        // Pairing needs at least two predictors, so a single column is an error.
        String out = run("local columns x1\nlocal pairon pairon\n" + H2O + "getPDPCount\n");
        assertTrue(out.contains("at least two different predictors") && out.contains("r(198);"), out);
        // without an estimate: the error's code, not a count
        out = run("ereturn local cmd regress\n" + "local columns x1\n" + H2O + "getPDPCount\n");
        assertTrue(out.contains("r(301);"), out);
        // RESET cleared _npdp at the start of the script, so an unset local shows the failed job
        // wrote none.
        assertNull(Macro.getLocal("_npdp"));
    }

    @Test
    void plotPDPOfNumericEnumPairedAndMulticlassColumns() {
        // nbins(10) on the numeric x1 gives ten rows, and _pdp_factorlist 0 marks x1 as not a
        // factor.
        run(restore("gbin") + "local columns x1\nlocal nbins 10\n" + H2O + "doPlotPDP\n");
        assertEquals("x1", Macro.getLocal("_pdp_xvarlist"));
        assertEquals("0", Macro.getLocal("_pdp_factorlist"));
        String out = frame("_pdp_frame");
        assertTrue(out.contains("mean_response") && out.contains("breaks") && out.contains("10.  "), out);
        // The enum g yields one row per level, p to s in order, plus a count column.
        run("local columns g\nlocal nbins 4\n" + H2O + "doPlotPDP\n");
        assertEquals("1", Macro.getLocal("_pdp_factorlist"));
        out = frame("_pdp_frame");
        assertTrue(out.matches("(?s).*1\\.  p .*4\\.  s .*") && out.contains("count"), out);
        // For a pair the second column becomes the x variable and the first the y variable.
        run("local columns x1 x2\nlocal pairon pairon\n" + H2O + "doPlotPDP\n");
        assertEquals("x2", Macro.getLocal("_pdp_xvarlist"));
        assertEquals("x1", Macro.getLocal("_pdp_yvarlist"));
        // two targets on an enum column with a histogram: labels once, counts on every row
        run(restore("rmul") + "local columns g\nlocal target a c\nlocal nbins 4\n" + H2O + "doPlotPDP\n");
        // Rows 1 to 4 belong to target a and rows 5 to 8 to target c, one row per level of g.
        // Variable 1 is the target, 2 the level and 7 the histogram count.
        out = frame("_pdp_frame");
        assertEquals("a p", cell(out, 1, 1) + " " + cell(out, 1, 2), out);
        assertEquals("c p", cell(out, 5, 1) + " " + cell(out, 5, 2), out);
        // The count of level p is the same under both targets, and row 8 (level s under c) still
        // carries one.
        assertEquals(cell(out, 1, 7), cell(out, 5, 7), out);
        assertTrue(Integer.parseInt(cell(out, 8, 7)) > 0, out);
        // A binary estimate takes no target, so naming one is an error.
        out = run(restore("gbin") + "local columns x1\nlocal target yes\n" + H2O + "doPlotPDP\n");
        assertTrue(out.contains("r(198);"), out);
    }

    @Test
    void plotPDPOfAllPairsOfThirteenColumns() throws Exception {
        // A 60-row frame of 13 integer columns with values 0 to 4 and a two-level response u or v.
        StringBuilder sb = new StringBuilder("c1,c2,c3,c4,c5,c6,c7,c8,c9,c10,c11,c12,c13,y\n");
        Random r = new Random(3);
        for (int i = 0; i < 60; i++) {
            for (int j = 0; j < 13; j++) sb.append(r.nextInt(5)).append(',');
            sb.append(r.nextBoolean() ? "u" : "v").append('\n');
        }
        Files.writeString(tmp.resolve("wide.csv"), sb.toString());
        // A small GBM on the wide frame becomes the active estimate; pairon over 13 columns then
        // asks for every pair.
        String out = run(importCsv("pe_wide", true) + "local response y\nlocal ntrees 2\nlocal maxdepth 2\n" + H2O + "doGBM\n"
            + "local response\nlocal ntrees\nlocal maxdepth\nlocal columns c1 c2 c3 c4 c5 c6 c7 c8 c9 c10 c11 c12 c13\nlocal pairon pairon\nlocal nbins 2\n"
            + H2O + "getPDPCount\n" + H2O + "doPlotPDP\n");
        // 13 × 12 / 2 = 78 pairs, and _pdp_frame must name 78 frames, one per pair.
        assertEquals("78", Macro.getLocal("_npdp"), out);
        assertEquals(78, Macro.getLocal("_pdp_frame").split(" ").length, out);
    }

    @Test
    void plotICEOfNumericEnumAndMulticlassColumns() {
        // nquantiles(3) gives curves at 0, 50 and 100, one mean_response column each.
        run(restore("gbin") + "local column x1\nlocal nquantiles 3\n" + H2O + "doPlotICE\n");
        assertEquals("0", Macro.getLocal("_ice_factor"));
        String out = frame("_ice_frame");
        assertTrue(out.contains("mean_response0") && out.contains("mean_response50") && out.contains("mean_response100"), out);
        // one quantile: one curve, no division by zero
        out = run("local column g\nlocal nquantiles 1\n" + H2O + "doPlotICE\n");
        // With one quantile the count stays 1 and the only curve column is mean_response0.
        assertEquals("1", Macro.getLocal("_ice_nquantiles"));
        assertEquals("mean_response0", frame("_ice_frame").split("\n")[0].trim().split(" +")[1]);
        // a multiclass target occupies variable 1: the histogram counts the levels of g
        run(restore("rmul") + "local column g\nlocal target b\nlocal nquantiles 2\nlocal nbins 4\n" + H2O + "doPlotICE\n");
        out = frame("_ice_frame");
        // Variable 1 holds the target b.
        assertEquals("b", cell(out, 1, 1), out);
        int total = 0;
        // Variable 6 holds the histogram count of each of g's four levels; together the counts
        // cover all 300 training rows.
        for (int i = 1; i <= 4; i++) total += Integer.parseInt(cell(out, i, 6));
        assertEquals(300, total, out);
        // maxlevels() may equal the 4 levels of g, not exceed them
        out = run("local column g\nlocal target b\nlocal maxlevels 4\n" + H2O + "doPlotICE\n");
        assertTrue(!out.contains("r("), out);
        // Five levels asked of a four-level column is an error.
        out = run("local column g\nlocal target b\nlocal maxlevels 5\n" + H2O + "doPlotICE\n");
        assertTrue(out.contains("must not exceed the number of levels") && out.contains("r(198);"), out);
    }

    @Test
    void plotsKeepAnExplicitSampleUnderAStoredCvSample() {
        try {
            // _cv is stored as the sample for rmul, but the testframe given in the same script
            // must still win, for both ICE and PDP.
            run(restore("rmul") + "local postestframe _cv\n" + H2O + "doPostEstFrame\n" + "local testframe pe_test\n"
                + "local target b\nlocal column x1\nlocal nquantiles 2\n" + H2O + "doPlotICE\n");
            assertEquals("pe_test", Macro.getLocal("_ice_postest_frame"));
            run("local testframe pe_test\nlocal target b\nlocal columns x1\n" + H2O + "doPlotPDP\n");
            assertEquals("pe_test", Macro.getLocal("_pdp_postest_frame"));
        } finally {
            // Resets the stored sample so later tests score the training rows.
            run("local postestframe _default\n" + H2O + "doPostEstFrame\n");
        }
    }

    @Test
    void plotRocAndPrecisionRecallOverTwoStoredEstimates() {
        // rbin is active, yet models(gbin rbin) plots both stored estimates, and the ROC and
        // precision-recall jobs each return one value per model.
        run(restore("rbin") + "local models gbin rbin\n" + H2O + "doPlotRoc\n" + H2O + "doPlotPrecisionRecall\n");
        assertEquals("gbin rbin", Macro.getLocal("_roc_models"));
        assertEquals(2, Macro.getLocal("_roc_values").split(" ").length);
        assertEquals(2, Macro.getLocal("_pr_values").split(" ").length);
        String out = frame("_roc_stframe");
        // Column names carry the sample and the model's position as a suffix: 1 for gbin, 2 for
        // rbin.
        assertTrue(out.contains("train_fpr1") && out.contains("train_tpr2"), out);
        out = frame("_pr_stframe");
        assertTrue(out.contains("1.  "), out);
        // models is unset again by RESET, so only one estimate is plotted, here on pe_test.
        out = run("local testframe pe_test\n" + H2O + "doPlotRoc\n");
        assertEquals("pe_test", Macro.getLocal("_roc_postest_frame"));
        assertEquals(1, Macro.getLocal("_roc_values").split(" ").length);
        out = run(restore("rmul") + H2O + "doPlotRoc\n" + H2O + "doPlotPrecisionRecall\n");
        // Both jobs refuse the multiclass estimate: the message must appear exactly twice, counted
        // as the split's pieces minus one.
        assertEquals(2, out.split("available only for binary classification", -1).length - 1, out);
    }

    @Test
    void plotScoreHistoryOfAMetric() {
        // The GBM has 5 trees, and the history frame must reach observation 6.
        run(restore("gbin") + "local metric logloss\n" + H2O + "doPlotScoreHistory\n");
        assertEquals("Log loss", Macro.getLocal("_scorehistory_metric_desc"));
        String out = frame("_scorehistory_frame");
        assertTrue(out.contains("numberoftrees") && out.contains("6.  "), out);
        run(restore("rmul") + H2O + "doPlotScoreHistory\n");
        // For the cross-validated rmul the local reports 3 folds.
        assertEquals("3", Macro.getLocal("_scorehistory_cv_fold"));
        out = run(restore("greg") + "local metric rmsle\n" + H2O + "doPlotScoreHistory\n");
        // rmsle is refused for a regression estimate.
        assertTrue(out.contains("for a regression model") && out.contains("r(198);"), out);
    }

    @Test
    void plotShapSummaryAndOneRow() {
        // without samples(): every row of the frame; without top(): every predictor
        run(restore("gbin") + H2O + "doPlotShap\n");
        // Three predictors, x1, x2 and g, give three variables.
        assertEquals(3, Macro.getLocal("_shap_frame_variable").split(" ").length);
        String out = frame("_shap_frame");
        // All 300 rows appear, and the enum g contributes a column named g__c.
        assertTrue(out.contains("300.  ") && out.contains("g__c"), out);
        // samples(50) with seed(3) keeps 50 rows; top(2) keeps two variables and drops the third.
        run("local samples 50\nlocal seed 3\nlocal top 2\n" + H2O + "doPlotShap\n");
        assertEquals(2, Macro.getLocal("_shap_frame_variable").split(" ").length);
        assertEquals(1, Macro.getLocal("_shap_frame_drop_variable").split(" ").length);
        out = frame("_shap_frame");
        assertTrue(out.contains("50.  ") && !out.contains("51.  "), out);
        // one row: the last one, then one past it
        run(restore("greg") + "local row 300\n" + H2O + "doPlotShap\n");
        // Row 300 is the last training row and still valid; the job must return a nonzero
        // _shap_prediction and a frame with a BiasTerm.
        assertTrue(Double.parseDouble(Macro.getLocal("_shap_prediction")) != 0);
        out = frame("_shap_frame");
        assertTrue(out.contains("BiasTerm"), out);
        // Row 301 is past the 300 rows of the sample.
        out = run("local row 301\n" + H2O + "doPlotShap\n");
        assertTrue(out.contains("must be less than or equal to number of observation") && out.contains("r(198);"), out);
        // SHAP is refused for the multiclass estimate.
        out = run(restore("rmul") + H2O + "doPlotShap\n");
        assertTrue(out.contains("r(198);"), out);
    }
}
