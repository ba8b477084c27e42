/*
 * Tests moving data into and out of the cluster. setUp starts the shared cluster and writes a
 * four-row CSV that has a time column. Each test runs one or more scripts through
 * H2OTestCluster.run and checks the log, the host dataset through Data, or both. The rapids helper
 * posts straight to the cluster's Rapids endpoint, so a test can make or remove frames without the
 * plug-in and see how dirfr and changefr notice this. Frames and the current frame persist between
 * scripts, and Data holds whatever the last command loaded.
 */
package com.fendanex.h2o.frame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fendanex.h2o.H2OTestCluster;
import com.fendanex.sfi.Data;
import com.fendanex.sfi.Missing;

/**
 * The data path of the frame commands, run through StH2O with the runner on the shared test
 * cluster: a CSV made here goes in by importfr, uploadfr and (from the dataset) putfr, is looked
 * at with dirfr, pwffr, changefr, describefr and listfr, comes back by getfr and is removed by
 * removefr. Each script sets every option local it reads, since locals outlive a script.
 */
class StH2OFrameDataPathTest {
    private static final String H2O = "javacall com.fendanex.h2o.StH2O ";
    /** The options of the commands below that are flags; each script starts with them unset. */
    private static final String RESET = "local current\nlocal replace\nlocal force\nlocal fullnames\n"
        + "local delimiter\nlocal nastring\nlocal skipcols\nlocal pattern\nlocal cols\nlocal simple\n"
        + "local numbers\nlocal columnlist\nlocal string\nlocal obs\nlocal label\nlocal coltypes\n"
        + "local asfloat\nlocal asdouble\nlocal case preserve\nlocal abbreviate 8\nlocal lhs\nlocal header 1\n";

    @TempDir
    static Path tmp;
    private static String csv;

    @BeforeAll
    static void setUp() throws Exception {
        H2OTestCluster.start();
        csv = tmp.resolve("d.csv").toString();
        // x is missing in row 2, and both s and t are empty in row 3, so t imports as a time
        // column with a gap.
        Files.write(tmp.resolve("d.csv"), ("id,x,g,s,t\n1,1.5,a,foo,2020-01-02 03:04:05\n2,,b,bar,2021-05-06 07:08:09\n"
            + "3,3.5,a,,\n4,4.25,c,baz,2022-12-31 23:59:59\n").getBytes(StandardCharsets.UTF_8));
    }

    private static String run(String script) {
        return H2OTestCluster.run(RESET + script);
    }

    /** Imports the test CSV as frame id and makes it current. */
    private static String importCsv(String id) {
        return "local imfile " + csv + "\nlocal destframe " + id + "\nlocal current current\nlocal replace replace\n"
            + H2O + "importfr\nlocal current\nlocal replace\n";
    }

    /** Sends a Rapids expression to the test cluster outside the plug-in; returns the HTTP status. */
    private static int rapids(String ast) throws Exception {
        // The port comes from H2OTestCluster, and the body is the single form field ast,
        // URL-encoded.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + H2OTestCluster.PORT + "/99/Rapids")
            .openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(("ast=" + URLEncoder.encode(ast, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        // Only the status is returned, and the response body is never read.
        int status = c.getResponseCode();
        c.disconnect();
        return status;
    }

    @Test
    void importfrParsesAFileTheClusterReads() {
        // After the first import, replace and current are unset. The later calls reuse destframe
        // imp, and from the missing file on they use imp2, where delimiter ;; and skipcols nosuch
        // are each refused.
        String out = run(importCsv("imp") + H2O + "describefr\nreturn list\n"
            + "local imfile " + csv + "\n" + H2O + "importfr\n"
            + "local imfile " + tmp.resolve("none.csv") + "\nlocal destframe imp2\n" + H2O + "importfr\n"
            + "local imfile " + csv + "\nlocal delimiter ;;\n" + H2O + "importfr\nlocal delimiter\nlocal skipcols nosuch\n"
            + H2O + "importfr\nlocal fullnames fullnames\n" + H2O + "dirfr\n");
        assertTrue(out.contains("r(N) = 4") && out.contains("r(k) = 5"), out);
        assertTrue(out.matches("(?s).*g\\s+enum .*s\\s+string .*t\\s+time .*"), out);
        // a frame of that name exists: 110 without replace; a file the cluster cannot find: 601
        assertTrue(out.contains("H2O frame {bf:imp} already exists\nr(110);"), out);
        assertTrue(out.contains("r(601);"), out);
        // a parse refused: its message, and the imported raw file is gone from the cluster
        assertTrue(out.contains("invalid delimiter\nr(198);"), out);
        assertTrue(out.contains("column {bf:nosuch} not found in the file\nr(111);"), out);
        assertFalse(out.contains("nfs:/" + csv), out);
    }

    @Test
    void uploadfrSendsTheFileWithItsParseOptions() throws Exception {
        // The file is semicolon-separated with NA as its missing marker, and skipcols a leaves
        // only b and c.
        Files.write(tmp.resolve("u.csv"), "a;b;c\n1;x;NA\n2;y;7\n3;NA;8\n".getBytes(StandardCharsets.UTF_8));
        String out = run("local upfile " + tmp.resolve("u.csv") + "\nlocal destframe up\nlocal delimiter ;\n"
            + "local nastring NA\nlocal skipcols a\nlocal current current\nlocal replace replace\n" + H2O + "uploadfr\n"
            + "local current\nlocal replace\n" + H2O + "listfr\n"
            + "local delimiter ab\nlocal destframe up2\n" + H2O + "uploadfr\n");
        assertTrue(out.contains("[3 rows x 2 columns]"), out);
        // Row 1 shows x and a missing c. Row 3's NA in b prints as nothing before its 8.
        assertTrue(out.matches("(?s).* b +c\\n.*1\\{txt\\} x +\\.\\n.*3\\{txt\\} +8\\n.*"), out);
        // The two-character delimiter ab is refused.
        assertTrue(out.contains("invalid delimiter\nr(198);"), out);
    }

    @Test
    void putfrCopiesTheDatasetWithItsTypes() {
        // The dataset is cleared first, and then three observations of v, name and when are built
        // directly through Data. Variables are numbered from 1 in the order they are created.
        run("clear\n");
        Data.setObsTotal(3);
        Data.addVarDouble("v");
        Data.addVarStr("name", 5);
        Data.addVarDouble("when");
        Data.setVarFormat(3, "%tc");
        for (int i = 1; i <= 3; i++) {
            // v is 1.5, missing, 4.5, and each when is 1000 ms after the one before. The %tc
            // format makes when arrive as a time column.
            Data.storeNum(1, i, i == 2 ? Missing.getValue() : i * 1.5);
            Data.storeStr(2, i, "n" + i);
            Data.storeNum(3, i, 1893553445000.0 + i * 1000);
        }
        // a value-labeled variable goes as the categorical column of its labels, or with label
        // (nolabel) as numbers
        String out = run("encode name, generate(code) label(codes)\n"
            + "local frinto put\nlocal current current\nlocal replace replace\n" + H2O + "putfr\n"
            + "local current\nlocal replace\n" + H2O + "describefr\n" + H2O + "listfr\n" + H2O + "putfr\n"
            + "local coltypes numeric\nlocal replace replace\n" + H2O + "putfr\n"
            + "local coltypes real string time int\nlocal frinto putct\nlocal current current\n" + H2O + "putfr\n"
            + H2O + "listfr\n"
            + "local coltypes\nlocal label label\nlocal frinto putnl\nlocal current current\n" + H2O + "putfr\n"
            + "local replace\n" + H2O + "describefr\n");
        // encode adds code, and the codes 1 and 3 on rows 1 and 3 show that the names n1 to n3 get
        // 1 to 3. The second putfr fails because put exists and replace is unset. coltypes numeric
        // gives one type for four variables and fails. The first describefr (put) shows code as
        // enum and the last (putnl) as int.
        assertTrue(out.matches("(?s).*v\\s+real .*name\\s+string .*when\\s+time .*code\\s+enum .*code\\s+int .*"), out);
        assertTrue(out.matches("(?s).*1\\{txt\\} +1\\.5 +n1 +2020-01-02 03:04:06 +n1\\n.*2\\{txt\\} +\\. +n2 .*"), out);
        // a numeric type in coltypes sends a labeled variable's values
        assertTrue(out.matches("(?s).*1\\{txt\\} +1\\.5 +n1 +2020-01-02 03:04:06 +1\\n"
            + ".*3\\{txt\\} +4\\.5 +n3 +\\S+ \\S+ +3\\n.*"), out);
        assertTrue(out.contains("H2O frame {bf:put} already exists\nr(110);"), out);
        assertTrue(out.contains("number of column types does not match number of variables\nr(198);"), out);
    }

    @Test
    void dirfrListsTheClusterFramesAndForgetsRemovedOnes() throws Exception {
        String out = run(importCsv("dir1") + "local fullnames fullnames\n" + H2O + "dirfr\n");
        // With fullnames every frame is listed, and * marks dir1 as current, at 4 rows by 5
        // columns.
        assertTrue(out.matches("(?s).*\\* dir1 +4 +5 .*"), out);
        // a frame made and one removed outside the plug-in: dirfr learns both
        String made = "made" + System.nanoTime();
        // made takes columns 0 and 1 of dir1, and then dir1 is removed even though it is the
        // current frame.
        assertEquals(200, rapids("(assign " + made + " (cols dir1 [0 1]))"));
        assertEquals(200, rapids("(rm dir1)"));
        // changefr fails before dirfr has seen made, and pwffr fails because the current dir1 is
        // gone. After dirfr has run, the same changefr succeeds.
        out = run("local frcur " + made + "\n" + H2O + "changefr\n" + H2O + "dirfr\n" + H2O + "pwffr\n"
            + H2O + "changefr\n" + H2O + "pwffr\n");
        assertTrue(out.matches("(?s)H2O frame \\{bf:" + made + "\\} not found.*r\\(111\\);.*  " + made + " +4 +2 .*"), out);
        assertFalse(out.contains(" dir1 "), out);
        assertTrue(out.contains("working H2O frame is not set\nr(198);"), out);
        assertTrue(out.contains("current H2O frame: " + made), out);
    }

    @Test
    void pwffrShowsTheCurrentFrame() {
        String out = run(importCsv("pwf") + H2O + "pwffr\nreturn list\n");
        assertTrue(out.contains("current H2O frame: pwf"), out);
        assertTrue(out.contains("r(frame) : \"pwf\""), out);
    }

    @Test
    void changefrSwitchesToAKnownFrameOrWithForceToAnyOnTheCluster() throws Exception {
        // Importing ch2 last makes it current, so the ch1 that pwffr shows comes from changefr.
        String out = run(importCsv("ch1") + importCsv("ch2") + "local frcur ch1\n" + H2O + "changefr\n" + H2O + "pwffr\n");
        assertTrue(out.contains("current H2O frame: ch1"), out);
        String made = "made" + System.nanoTime();
        assertEquals(200, rapids("(assign " + made + " ch1)"));
        // Without force, made is unknown and the current frame stays ch1, while with force it
        // switches. force still needs the frame to exist on the cluster, so nosuch fails.
        out = run("local frcur " + made + "\n" + H2O + "changefr\n" + H2O + "pwffr\nlocal force force\n" + H2O + "changefr\n"
            + H2O + "pwffr\nlocal frcur nosuch\n" + H2O + "changefr\n");
        assertTrue(out.matches("(?s)H2O frame \\{bf:" + made + "\\} not found.*r\\(111\\);.*current H2O frame: ch1.*"
            + "current H2O frame: " + made + ".*H2O frame \\{bf:nosuch\\} not found.*r\\(111\\);.*"), out);
    }

    @Test
    void describefrDescribesColumnsOrReplacesTheDataset() {
        // cols x-s spans x, g and s. With replace, describefr turns the dataset into one row per
        // column, with variable 2 holding the name and variable 3 the type, and the fifth row is
        // t.
        String out = run(importCsv("desc") + "local cols x-s\nlocal columnlist columnlist\n" + H2O + "describefr\n"
            + "return list\nlocal columnlist\nlocal cols\nlocal replace replace\n" + H2O + "describefr\nlist\n"
            + "local replace\nlocal cols nosuch\n" + H2O + "describefr\n");
        assertTrue(out.matches("(?s).*\\nx +real +1 +0 .*\\ng +enum +0 +2 +0 +0 +3\\n.*"), out);
        assertTrue(out.contains("r(columnlist) : \"x g s\""), out);
        assertEquals(5, Data.getObsTotal());
        assertEquals("t", Data.getStr(2, 5));
        assertEquals("time", Data.getStr(3, 5));
        assertTrue(out.contains("column {bf:nosuch} not found in H2O frame {bf:desc}\nr(111);"), out);
    }

    @Test
    void listfrListsTheSelectedRowsAndColumns() {
        // The script lists rows 2 and 3, then the rows with x > 2, and then 9/10, which lies past
        // the 4 rows.
        String out = run(importCsv("lst") + "local lhs id g in 2/3\n" + H2O + "listfr\n"
            + "local lhs id x if x > 2\n" + H2O + "listfr\nlocal lhs id in 9/10\n" + H2O + "listfr\n");
        assertTrue(out.matches("(?s).* id +g\\n.*1\\{txt\\} +2 +b\\n.*2\\{txt\\} +3 +a\\n\\n\\[2 rows x 2 columns\\].*"), out);
        // a missing x counts as larger than any number, as in the host
        assertTrue(out.matches("(?s).* id +x\\n.*1\\{txt\\} +2 +\\.\\n.*2\\{txt\\} +3 +3\\.5\\n.*3\\{txt\\} +4 +4\\.25\\n"
            + "\\n\\[3 rows x 2 columns\\].*"), out);
        assertTrue(out.contains("observation numbers out of range\nr(198);"), out);
    }

    @Test
    void getfrLoadsTheFrameIntoTheDataset() {
        // An empty lhs selects all columns, and case upper turns the names into upper case.
        String out = run(importCsv("get") + "local lhs\nlocal case upper\n" + H2O + "getfr\n");
        assertFalse(out.contains("r("), out);
        assertEquals(4, Data.getObsTotal());
        assertEquals("ID X G S T", Data.getVarName(1) + " " + Data.getVarName(2) + " " + Data.getVarName(3) + " "
            + Data.getVarName(4) + " " + Data.getVarName(5));
        assertEquals(3.5, Data.getNum(2, 3));
        assertTrue(Missing.isMissing(Data.getNum(2, 2)));
        assertEquals("c", Data.getStr(3, 4));
        // The empty s of row 3 comes back as an empty string.
        assertEquals("", Data.getStr(4, 3));
        // times come back as milliseconds since 01jan1960, with a %tc format
        assertEquals("%tc", Data.getVarFormat(5));
        assertEquals(1893553445000.0, Data.getNum(5, 1));
        assertTrue(Missing.isMissing(Data.getNum(5, 3)));

        // The ids 3 and 4 of x and s are loaded with asfloat, which replaces the dataset and
        // leaves 2 variables.
        out = run("local lhs x s if id >= 3\nlocal asfloat asfloat\n" + H2O + "getfr\n");
        assertFalse(out.contains("r("), out);
        assertEquals(2, Data.getVarCount());
        assertEquals(2, Data.getObsTotal());
        assertEquals(4, Data.getType(1));
        // Row 2 of this subset is id 4, whose s is baz.
        assertEquals("baz", Data.getStr(2, 2));
    }

    @Test
    void removefrDropsFramesAndTheCurrentOne() {
        // rm2 was imported last and is current, so removing both frames leaves no current frame
        // for pwffr, and rm1 is unknown to the second removefr.
        String out = run(importCsv("rm1") + importCsv("rm2") + "local frameid rm1 rm2\n" + H2O + "removefr\n"
            + H2O + "pwffr\n" + H2O + "dirfr\nlocal frameid rm1\n" + H2O + "removefr\n");
        assertTrue(out.contains("working H2O frame is not set\nr(198);"), out);
        assertFalse(out.contains(" rm1 ") || out.contains(" rm2 "), out);
        assertTrue(out.contains("H2O frame {bf:rm1} not found"), out);
    }
}
