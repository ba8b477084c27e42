/*
 * Each test drives StH2O jobs on the shared test cluster by running scripts of "local" settings
 * and "javacall" lines. setUp starts the cluster once and imports a 20-row CSV as exprtest_rows.
 * The listing tests, through changefr, leave that frame current for the tests that follow. Any
 * "r(" in the printed output is a return code, so its absence means the script ran without error.
 */
package com.fendanex.h2o.frame;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fendanex.h2o.H2OTestCluster;
import com.fendanex.h2o.StH2OUtil;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.h2o.server.StH2OConnection;

/**
 * Rows of a frame on the shared test cluster: listed through StH2O with "if" and "in" or with
 * string(), and loaded near the frame's end; and the column fractions of createfr.
 */
class StH2OFrameTest {
    private static final String FRAME = "exprtest_rows";

    @TempDir
    static Path tmp;

    @BeforeAll
    static void setUp() throws Exception {
        H2OTestCluster.start();
        StringBuilder csv = new StringBuilder("id,x\n");
        for (int i = 1; i <= 20; i++) {
            // Each row i holds id i and x = 10*i, except row 17, whose x is left empty and so is
            // missing; the listing test filters on that missing value.
            csv.append(i).append(',').append(i == 17 ? "" : String.valueOf(i * 10)).append('\n');
        }
        Path f = tmp.resolve("rows.csv");
        Files.write(f, csv.toString().getBytes(StandardCharsets.UTF_8));
        // importfr reads every option from a local, so each one is set, most of them to nothing,
        // before the call.
        String out = H2OTestCluster.run("local imfile " + f + "\nlocal destframe " + FRAME + "\nlocal header 1\n"
            + "local delimiter\nlocal nastring\nlocal pattern\nlocal skipcols\nlocal replace replace\n"
            + "local current current\njavacall com.fendanex.h2o.StH2O importfr\n");
        assertFalse(out.contains("r("), out);
    }

    @Test
    void listWithIfAndInFiltersTheRange() {
        String out = H2OTestCluster.run("local frcur " + FRAME + "\nlocal force\njavacall com.fendanex.h2o.StH2O changefr\n"
            + "local abbreviate 8\nlocal string\nlocal obs\n"
            + "local lhs id x if x > 150 | x == . in 14/18\njavacall com.fendanex.h2o.StH2O listfr\n");
        assertFalse(out.contains("r("), out);
        // A data line has three blank-separated fields, the observation number, id and x, and its
        // second field, the id, is kept.
        String[] ids = out.lines().map(String::trim).filter(l -> l.matches("\\S+ +\\d+ +\\S+"))
            .map(l -> l.split(" +")[1]).toArray(String[]::new);
        assertArrayEquals(new String[] {"16", "17", "18"}, ids, out);
        // the default listing shows 10 of the 20 rows, and says so
        out = H2OTestCluster.run("local lhs\njavacall com.fendanex.h2o.StH2O listfr\n");
        assertTrue(out.contains("(note: only the first 10 observations were listed by default)"), out);
    }

    @Test
    void listCapsEveryStringColumnAtString() {
        // Builds exprtest_str with two string columns: a_long_name from id, and v from id +
        // 1000000; rapids returning 0 marks success.
        assertEquals(0, cluster().rapids("(assign exprtest_str (cbind (colnames= (as.character (cols " + FRAME
            + " [0])) [0] [\"a_long_name\"]) (colnames= (as.character (+ (cols " + FRAME + " [0]) 1000000)) [0] [\"v\"])))"));
        // After listing exprtest_str with string 5, the script makes exprtest_rows current again
        // and clears string, so the following tests find that frame current.
        String out = H2OTestCluster.run("local fullnames\njavacall com.fendanex.h2o.StH2O dirfr\n"
            + "local frcur exprtest_str\nlocal force\njavacall com.fendanex.h2o.StH2O changefr\n"
            + "local abbreviate 12\nlocal string 5\nlocal obs\nlocal lhs in 1/2\njavacall com.fendanex.h2o.StH2O listfr\n"
            + "local frcur " + FRAME + "\njavacall com.fendanex.h2o.StH2O changefr\nlocal string\n");
        assertTrue(out.contains("a_long_name  v"), out);
        // With string 5, v's first value 1000001 is cut to its first three characters plus two
        // dots.
        assertTrue(out.contains("100.."), out);
        assertFalse(out.contains("1000001"), out);
        // double-width text is cut to what fits in the column
        assertEquals("\u65e5\u672c..", StH2OUtil.getFormatStringByWidth("\u65e5\u672c\u65e5\u672c", 7, true));
    }

    @Test
    void rowsNearTheEndLoadWhatIsLeft() {
        StH2OFrame fr = new StH2OFrame(cluster());
        fr.setId(FRAME);

        // Ten rows are asked for after row 15, but only rows 16 to 20 remain: getNrows2 counts the
        // 5 loaded and getNrows keeps the frame's 20.
        assertEquals(0, fr.load(10, 15));
        assertEquals(20, fr.getNrows());
        assertEquals(5, fr.getNrows2());
        // Column 0 is id, so this holds the ids of the loaded rows.
        assertEquals(Arrays.asList(16.0, 17.0, 18.0, 19.0, 20.0), fr.getData().get(0));

        // With -1 as the second argument, 15 rows load from the first one, so index 14 of column x
        // (column 1) holds row 15's value, 150.
        assertEquals(0, fr.load(15, -1));
        assertEquals(15, fr.getNrows2());
        ArrayList<Object> x = fr.getData().get(1);
        assertEquals(150.0, x.get(14));
    }

    /** A connection of its own to the test cluster, leaving the plug-in's state alone. */
    private static StH2OCluster cluster() {
        StH2OCluster cl = new StH2OCluster();
        // The connection points at the local test port, so this cluster object shares nothing with
        // the one the scripts use.
        cl.stconn = new StH2OConnection("http://127.0.0.1:" + H2OTestCluster.PORT);
        return cl;
    }

    @Test
    void unsetFractionsShareWhatIsLeftOrFail() {
        // With only the first fraction given as 0.6, the 0.4 left goes to the next three as 0.16,
        // 0.16 and 0.08, and the last two get 0.
        double[] fr = StH2OFrameUtil.getColumnFractions("0.6", null, null, null, null, null);
        assertArrayEquals(new double[] {0.6, 0.16, 0.16, 0.08, 0, 0}, fr, 1e-9);
        // Four fractions given with the fifth unset give null, not a filled array.
        assertNull(StH2OFrameUtil.getColumnFractions("0.3", "0.3", "0.2", "0.1", null, null));
        // With five fractions given, the sixth is 0.
        assertTrue(StH2OFrameUtil.getColumnFractions("0.3", "0.3", "0.2", "0.1", "0.1", null)[5] == 0);
    }
}
