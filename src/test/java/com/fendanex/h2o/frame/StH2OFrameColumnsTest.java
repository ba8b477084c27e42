/*
 * Drives the column commands through H2OTestCluster.run, after setUp has started the shared
 * cluster and written the six-row CSV once, before any test. Each test concatenates one script of
 * local assignments and javacall lines, runs it, and checks the printed log with (?s) regexes or
 * substrings. An error shows as its message followed by r(code). importCsv loads the file under a
 * new frame id and makes it current, so the later commands in a script act on that frame without
 * naming it. Frames stay on the cluster between runs, and the second run in the exportfr test
 * depends on that.
 */
package com.fendanex.h2o.frame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fendanex.h2o.H2OTestCluster;

/**
 * The column commands of the frames, run through StH2O with the runner on the shared test
 * cluster: imputefr, scalefr, toenumfr, tonumericfr, tostringfr, levelsfr, relevelfr, setlevelfr,
 * uniquefr, summarizefr and exportfr, each on a frame imported here and read back with listfr,
 * describefr or r(). Each script sets every option local it reads, and unsets them at its end,
 * since locals outlive a script.
 */
class StH2OFrameColumnsTest {
    /**
     * Each command line is this prefix followed by the subcommand name.
     */
    private static final String H2O = "javacall com.fendanex.h2o.StH2O ";
    /** The options of the commands below; each script starts with them unset. */
    private static final String RESET = "local current\nlocal replace\nlocal delimiter\nlocal nastring\n"
        + "local skipcols\nlocal pattern\nlocal header 1\nlocal abbreviate 8\nlocal string\nlocal obs\nlocal lhs\n"
        + "local cols\nlocal simple\nlocal fullnames\nlocal numbers\nlocal columnlist\nlocal colname\n"
        + "local colnames\nlocal newnames\nlocal method\nlocal combine\nlocal groupby\nlocal value\nlocal nocenter\n"
        + "local noscale\nlocal center\nlocal scale\nlocal clean\nlocal separator\nlocal reflevel\nlocal levels\n"
        + "local missing\nlocal table\n";

    @TempDir
    static Path tmp;
    private static String csv;

    @BeforeAll
    static void setUp() throws Exception {
        H2OTestCluster.start();
        csv = tmp.resolve("c.csv").toString();
        // Columns are id, x, g and n. x is missing in rows 2 and 5, n is missing in row 4, and g
        // alternates a and b. The expected means, medians, levels and sums below are worked out
        // from these values.
        Files.write(tmp.resolve("c.csv"), ("id,x,g,n\n1,1,a,10\n2,,b,20\n3,3,a,30\n4,5,b,\n5,,a,50\n6,8,b,60\n")
            .getBytes(StandardCharsets.UTF_8));
    }

    private static String run(String script) {
        return H2OTestCluster.run(RESET + script + RESET);
    }

    /** Imports the test CSV as frame id and makes it current. */
    private static String importCsv(String id) {
        // current and replace are set only for importfr and cleared right after it, so later
        // commands in the script do not see them. replace also lets a test re-import under an id
        // that an earlier run already used.
        return "local imfile " + csv + "\nlocal destframe " + id + "\nlocal current current\nlocal replace replace\n"
            + H2O + "importfr\nlocal current\nlocal replace\n";
    }

    @Test
    void imputefrFillsByMethodByGroupOrWithAValue() {
        // With method unset, the first imputefr fills x with its mean. The colname nosuch call at
        // the end must fail with 111 and not as a syntax error.
        String out = run(importCsv("imp") + "local colname x\n" + H2O + "imputefr\n"
            + "local colname n\nlocal method median\nlocal groupby g\n" + H2O + "imputefr\n" + H2O + "listfr\n"
            + "local groupby\nlocal method\nlocal colname nosuch\n" + H2O + "imputefr\n");
        // x by its mean 4.25; n by the median of its group b (20 60)
        assertTrue(out.matches("(?s).*2\\{txt\\} +2 +4\\.25 +b +20\\n.*4\\{txt\\} +4 +5\\.0 +b +40\\n"
            + ".*5\\{txt\\} +5 +4\\.25 +a +50\\n.*"), out);
        assertTrue(out.contains("column {bf:nosuch} not found in H2O frame {bf:imp}\nr(111);"), out);
        assertFalse(out.contains("r(198);"), out);
        // Filling with the value 0 makes x 1 0 3 5 0 8, so N is 6 and the sum is 17.
        out = run(importCsv("imp") + "local colname x\nlocal value 0\n" + H2O + "imputefr\nlocal lhs x\n"
            + "local separator 5\n" + H2O + "summarizefr\nmatrix list r(N)\nmatrix list r(sum)\n");
        assertTrue(out.matches("(?s).*r\\(N\\)\\[1,1\\]\\s+c1\\s+r1 +6\\n.*r\\(sum\\)\\[1,1\\]\\s+c1\\s+r1 +17\\n.*"), out);
    }

    @Test
    void scalefrCentersAndScalesByTheColumnsOrTheGivenValues() {
        // id becomes (id − 1)/2 and n becomes (n − 10)/10, so row 2 turns into .5 and 1, and row 6
        // into 2.5 and 5. id is then only centered, by its mean 1.25. g fails because it is text,
        // and two center values for one column fail. x is scaled by its own mean and sd.
        String out = run(importCsv("scl") + "local cols id n\nlocal center 1 10\nlocal scale 2 10\n" + H2O + "scalefr\n"
            + H2O + "listfr\nlocal center\nlocal scale\nlocal cols id\nlocal noscale noscale\n" + H2O + "scalefr\n"
            + "local noscale\nlocal cols g\n" + H2O + "scalefr\nlocal cols id\nlocal center 1 2\n" + H2O + "scalefr\n"
            + "local center\nlocal cols x\n" + H2O + "scalefr\nlocal lhs x id\nlocal separator 5\n" + H2O
            + "summarizefr\nmatrix list r(mean)\nmatrix list r(sd)\n");
        assertTrue(out.matches("(?s).*2\\{txt\\} +\\.5 +\\. +b +1\\n.*6\\{txt\\} +2\\.5 +8 +b +5\\n.*"), out);
        assertTrue(out.contains("column {bf:g} is not numeric\nr(109);"), out);
        // The standard deviation of id (0 to 2.5 in steps of .5) is half that of the integers 0 to
        // 5, and x's mean may print as a tiny rounding residue.
        assertTrue(out.contains("number of values in {bf:center()} does not match number of columns\nr(198);"), out);
        // x by its mean and sd; id (0 .5 … 2.5) only centered
        assertTrue(out.matches("(?s).*r\\(mean\\)\\[1,2\\]\\s+c1\\s+c2\\s+r1 +-?[0-9.E-]+ +0\\n"
            + ".*r\\(sd\\)\\[1,2\\]\\s+c1\\s+c2\\s+r1 +1 +0\\.935414346693485\\d*\\n.*"), out);
    }

    @Test
    void toenumfrMakesCategoricalColumnsInPlaceOrNew() {
        // ide and ne are new categorical copies of id and n, and x is converted in place. Three
        // calls then fail: g with the existing name id, g with neither newnames nor replace, and
        // two columns given one new name.
        String out = run(importCsv("enm") + "local colnames id n\nlocal newnames ide ne\n" + H2O + "toenumfr\n"
            + "local newnames\nlocal replace replace\nlocal colnames x\n" + H2O + "toenumfr\n"
            + "local replace\nlocal colnames g\nlocal newnames id\n" + H2O + "toenumfr\nlocal newnames\n" + H2O
            + "toenumfr\nlocal colnames id n\nlocal newnames a\n" + H2O + "toenumfr\nlocal newnames\n" + H2O
            + "describefr\n");
        // x shows its 2 missing values and 4 levels (1 3 5 8), ide shows 6 levels, and ne shows 1
        // missing value and 5 levels.
        assertTrue(out.matches("(?s).*\\nx +enum +2 .* 4\\n.*\\nide +enum +0 .* 6\\nne +enum +1 .* 5\\n.*"), out);
        assertTrue(out.contains("column {bf:id} already exists\nr(110);"), out);
        assertTrue(out.contains("option {bf:generate()} or {bf:replace} required\nr(198);"), out);
        assertTrue(out.contains("number of new column names does not match number of columns\nr(198);"), out);
    }

    @Test
    void tostringfrMakesStringColumnsInPlaceOrNew() {
        // g is copied into a new string column gs and stays categorical, while x is converted in
        // place.
        String out = run(importCsv("str") + "local colnames g\nlocal newnames gs\n" + H2O + "tostringfr\n"
            + "local newnames\nlocal replace replace\nlocal colnames x\n" + H2O + "tostringfr\nlocal replace\n" + H2O
            + "describefr\n");
        assertTrue(out.matches("(?s).*\\nx +string +2 .*\\ng +enum .*\\ngs +string +0 .*"), out);
    }

    @Test
    void tonumericfrMakesNumbersOfLevelsInPlaceOrNew() {
        // id goes from enum to string in place, because colnames id and replace are still set for
        // tostringfr. tonumericfr then turns id and x into int, and g becomes the new column gn.
        String out = run(importCsv("num") + "local colnames id\nlocal replace replace\n" + H2O + "toenumfr\n"
            + H2O + "tostringfr\nlocal colnames x id\n" + H2O + "tonumericfr\nlocal replace\nlocal colnames g\n"
            + "local newnames gn\n" + H2O + "tonumericfr\n" + H2O + "describefr\nlocal lhs id gn\n" + H2O + "listfr\n");
        // numeric levels keep their values, others become level indices
        assertTrue(out.matches("(?s).*\\nid +int .*\\nx +int .*\\ngn +int .*"), out);
        // Row 1 shows id 1 and level a as 0, and row 6 shows id 6 and level b as 1.
        assertTrue(out.matches("(?s).*1\\{txt\\} +1 +0\\n.*6\\{txt\\} +6 +1\\n.*"), out);
    }

    @Test
    void levelsfrReturnsTheLevelsOrTheDistinctValues() {
        // g's levels come back as compound-quoted words. For the numeric n, levelsfr gives the
        // distinct values without the missing one, and clean with separator , joins them bare with
        // commas.
        String out = run(importCsv("lev") + "local colname g\n" + H2O + "levelsfr\nreturn list\n"
            + "local colname n\nlocal clean clean\nlocal separator ,\n" + H2O + "levelsfr\nreturn list\n"
            + "local colname nosuch\n" + H2O + "levelsfr\n");
        assertTrue(out.contains("r(r) = 2\nmacros:\n  r(levels) : \"`\"a\"' `\"b\"'\""), out);
        assertTrue(out.contains("r(r) = 5\nmacros:\n  r(levels) : \"10,20,30,50,60\""), out);
        assertTrue(out.contains("column {bf:nosuch} not found in H2O frame {bf:lev}\nr(111);"), out);
    }

    @Test
    void relevelfrAndSetlevelfrChangeTheBaseAndNamesOfLevels() {
        // relevelfr makes b the base level, so the clean list reads b a. setlevelfr renames the
        // levels in that order, b to "B b" and a to A, which rows 1 (a) and 2 (b) show. colname g
        // and reflevel b stay set for the two failing calls that follow.
        String out = run(importCsv("rel") + "local colname g\nlocal reflevel b\n" + H2O + "relevelfr\n"
            + "local clean clean\n" + H2O + "levelsfr\nlocal levels \"B b\" A\n" + H2O + "setlevelfr\n"
            + "local lhs g in 1/2\n" + H2O + "listfr\nlocal levels a b c\n" + H2O + "setlevelfr\n"
            + "local colname id\n" + H2O + "relevelfr\n");
        assertTrue(out.contains("\nb a\n"), out);
        assertTrue(out.matches("(?s).*1\\{txt\\} +A\\n\\{txt\\}2\\{txt\\} +B b\\n.*"), out);
        assertTrue(out.contains("number of levels does not match the number of levels of column {bf:g}\nr(198);"), out);
        assertTrue(out.contains("column {bf:id} is not categorical\nr(109);"), out);
    }

    @Test
    void uniquefrReturnsTheDistinctValuesOfTheSelectedRows() {
        // x's distinct values are listed with missing kept. Rows 2 to 4 of g hold b a b and give a
        // and b. Two columns fail.
        String out = run(importCsv("unq") + "local lhs x\nlocal missing missing\n" + H2O + "uniquefr\nreturn list\n"
            + "local missing\nlocal lhs g in 2/4\n" + H2O + "uniquefr\nreturn list\nlocal lhs id x\n" + H2O + "uniquefr\n");
        // a missing value sorts last, as in the host
        assertTrue(out.contains("r(r) = 5\nmacros:\n  r(levels) : \"1 3 5 8 .\""), out);
        assertTrue(out.contains("r(r) = 2\nmacros:\n  r(levels) : \"`\"a\"' `\"b\"'\""), out);
        assertTrue(out.contains("one column name required\nr(198);"), out);
    }

    @Test
    void summarizefrShowsTheTableAndReturnsTheStatistics() {
        // id > 2 selects rows 3 to 6. x there is 3, 5, 8 and one missing value, with mean 16/3. n
        // is 30, 50, 60, with mean 140/3.
        String out = run(importCsv("sum") + "local lhs x n if id > 2\nlocal separator 5\nlocal table table\n" + H2O
            + "summarizefr\nreturn list\nmatrix list r(mean)\nlocal lhs id x n\nlocal separator 1\n" + H2O
            + "summarizefr\nlocal separator 0\n" + H2O + "summarizefr\nlocal table\n" + H2O + "summarizefr\n");
        assertTrue(out.matches("(?s).*Column \\{c \\|\\}.*\\n\\{txt\\} +x \\{c \\|\\} +3 +5\\.3333333 .* 3 +8\\n"
            + "\\{txt\\} +n \\{c \\|\\} +3 +46\\.666667 .* 30 +60\\n.*"), out);
        assertTrue(out.contains("r(k) = 2"), out);
        assertTrue(out.matches("(?s).*r\\(mean\\)\\[1,2\\]\\s+c1\\s+c2\\s+r1 +5\\.333333333333333 +46\\.66666666666666\\d*\\n.*"),
            out);
        // a divider every separator columns (1 + 3 + 1); 0 leaves the one under the header; without
        // table only r() is set
        assertEquals(3, out.split("Column \\{c \\|\\}", -1).length - 1, out);
        assertEquals(5, out.split("\\{c \\+\\}", -1).length - 1, out);
    }

    @Test
    void exportfrWritesAFileThatReopens() throws Exception {
        String file = tmp.resolve("out.csv").toString();
        // Rows 5 and 6 pass id > 4. The second exportfr runs with replace unset and finds the file
        // the first one wrote.
        String out = run(importCsv("exp") + "local lhs id g if id > 4 using " + file + "\n" + H2O + "exportfr\n"
            + H2O + "exportfr\nlocal lhs\nlocal imfile " + file + "\nlocal destframe back\nlocal current current\n"
            + H2O + "importfr\nlocal current\n" + H2O + "listfr\n");
        assertTrue(out.contains("file " + file + " already exists\nr(602);"), out);
        assertTrue(out.matches("(?s).* id +g\\n\\{txt\\}1\\{txt\\} +5 +a\\n\\{txt\\}2\\{txt\\} +6 +b\\n\\n\\[2 rows x 2 columns\\].*"), out);
        // This is a new run, but the current frame is still back from the run above, and its first
        // row has id 5. With replace, the file is overwritten with a quoted header and that one
        // value.
        out = run("local lhs id in 1/1 using " + file + "\nlocal replace replace\n" + H2O + "exportfr\n");
        assertEquals("\"id\"\n5\n", Files.readString(tmp.resolve("out.csv")), out);
    }
}
