/*
 * Runs the commands that build and reshape frames through H2OTestCluster.run, against the cluster
 * that setUp starts. setUp also writes d.csv with five rows and y.csv with three rows, which share
 * ids 1 and 3. The helpers build pieces of a script: importCsv loads a file and makes it current,
 * change switches frames, create sets every createfr option, and count tallies regex hits. Each
 * test concatenates these pieces into one script, runs it once, and checks the printed log, where
 * an error shows as its message and r(code). run resets the options only before each script.
 */
package com.fendanex.h2o.frame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fendanex.h2o.H2OTestCluster;

/**
 * The frame commands that make, copy, reshape and join frames, run through StH2O with the runner
 * on the shared test cluster and read back with listfr, describefr and dirfr: createfr, assignfr,
 * copyfr, renamefr, dropfr, keepfr, generatefr, replacefr, sortfr, splitfr, cbindfr, rbindfr and
 * mergefr. Each script starts with the option locals unset, since locals outlive a script.
 */
class StH2OFrameCommandsTest {
    private static final String H2O = "javacall com.fendanex.h2o.StH2O ";
    private static final String RESET = "local current\nlocal replace\nlocal force\nlocal fullnames\nlocal lhs\n"
        + "local cols\nlocal simple\nlocal numbers\nlocal columnlist\nlocal string\nlocal obs\nlocal abbreviate 8\n"
        + "local header 1\nlocal delimiter\nlocal nastring\nlocal pattern\nlocal skipcols\nlocal frinto\n"
        + "local allx\nlocal ally\nlocal onx\nlocal ony\nlocal method\nlocal suffix\nlocal stratify\nlocal seed\n"
        + "local names\nlocal cases\n";

    @TempDir
    static Path tmp;
    private static String csv;
    private static String csvy;

    @BeforeAll
    static void setUp() throws Exception {
        H2OTestCluster.start();
        csv = tmp.resolve("d.csv").toString();
        // x is missing in row 2 and s is empty in row 3. g holds a, b and c.
        Files.write(tmp.resolve("d.csv"), "id,x,g,s\n1,1.5,a,foo\n2,,b,bar\n3,3.5,a,\n4,4.25,c,baz\n5,0.5,b,qux\n"
            .getBytes(StandardCharsets.UTF_8));
        csvy = tmp.resolve("y.csv").toString();
        // y.csv has its own x column, which clashes with the x of d.csv when the two are merged.
        Files.write(tmp.resolve("y.csv"), "id,x,z\n1,10,p\n3,30,q\n6,60,r\n".getBytes(StandardCharsets.UTF_8));
    }

    private static String run(String script) {
        return H2OTestCluster.run(RESET + script);
    }

    /** Imports file as frame id and makes it current. */
    private static String importCsv(String file, String id) {
        return "local imfile " + file + "\nlocal destframe " + id + "\nlocal current current\nlocal replace replace\n"
            + H2O + "importfr\nlocal current\nlocal replace\n";
    }

    /** Makes frame id current. */
    private static String change(String id) {
        return "local frcur " + id + "\n" + H2O + "changefr\n";
    }

    /** The createfr locals: a frame name, its size and seed, and the fractions; others at their defaults. */
    private static String create(String id, int rows, int cols, String fractions) {
        // Seed 42 fixes the random content. current and cols are cleared afterwards, because
        // describefr also reads a local named cols.
        return "local frname " + id + "\nlocal rows " + rows + "\nlocal cols " + cols + "\nlocal seed 42\n"
            + "local coltypeseed\nlocal randomize\nlocal value 0\nlocal realr 100\nlocal factors 3\nlocal intr 100\n"
            + "local binonefr 0.5\nlocal missfr 0\nlocal response\nlocal resfactors 2\nlocal realfr\nlocal catfr\n"
            + "local intfr\nlocal binfr\nlocal timefr\nlocal strfr\n" + fractions + "local current current\n"
            + H2O + "createfr\nlocal current\nlocal cols\n";
    }

    private static int count(String out, String regex) {
        // Counts the non-overlapping matches of regex in out, scanning from left to right.
        Matcher m = Pattern.compile(regex).matcher(out);
        int n = 0;
        while (m.find()) {
            n++;
        }
        return n;
    }

    @Test
    void createfrMakesRandomFramesWithTheColumnFractions() {
        // Four createfr calls: the defaults at 20 by 6, the fractions at 50 by 10, the name cfrac
        // again without replace, and fractions that sum to 1.5.
        String out = run(create("cdef", 20, 6, "") + H2O + "describefr\nreturn list\n"
            + create("cfrac", 50, 10, "local realfr .3\nlocal catfr .3\nlocal intfr .2\n") + H2O + "describefr\n"
            + create("cfrac", 50, 10, "") + create("cbad", 5, 5, "local realfr .5\nlocal catfr .5\nlocal intfr .5\n"));
        assertTrue(out.contains("r(N) = 20") && out.contains("r(k) = 6"), out);
        // The substring starts at the second describefr, so the columns of the default frame are
        // not counted.
        String frac = out.substring(out.indexOf("Rows:        50"));
        // .3 of 10 columns categorical; the binary columns take the .2 left, as int columns
        assertEquals(3, count(frac, "\\nC\\d+ +enum "), out);
        assertEquals(3, count(frac, "\\nC\\d+ +real "), out);
        assertEquals(4, count(frac, "\\nC\\d+ +int "), out);
        assertTrue(out.contains("H2O frame {bf:cfrac} already exists\nr(110);"), out);
        assertTrue(out.contains("fractions cannot add up to a number greater than 1\nr(198);"), out);
    }

    @Test
    void copyfrCopiesAndRefusesAnExistingNameWithoutReplace() {
        // The first copyfr, with replace, succeeds. The second, without replace, finds that cp2
        // exists.
        String out = run(importCsv(csv, "cp") + "local oldname cp\nlocal newname cp2\nlocal replace replace\n"
            + H2O + "copyfr\nlocal replace\n" + H2O + "copyfr\n" + change("cp2") + H2O + "describefr\nreturn list\n");
        assertTrue(out.contains("H2O frame {bf:cp2} already exists\nr(110);"), out);
        assertTrue(out.contains("r(N) = 5") && out.contains("r(k) = 4"), out);
    }

    @Test
    void assignfrRenamesTheFrameAndTheCurrentOneFollows() {
        // The second assignfr still names as1, which is gone by then.
        String out = run(importCsv(csv, "as1") + "local oldname as1\nlocal newname as2\n" + H2O + "assignfr\n"
            + H2O + "pwffr\n" + H2O + "dirfr\n" + H2O + "assignfr\n");
        assertTrue(out.contains("current H2O frame: as2"), out);
        // dirfr marks the current frame with * and shows its 5 rows and 4 columns.
        assertTrue(out.matches("(?s).*\\* as2 +5 +4 .*"), out);
        assertFalse(out.contains(" as1 "), out);
        assertTrue(out.contains("H2O frame {bf:as1} not found"), out);
    }

    @Test
    void renamefrRenamesByPairsAndByCase() {
        // x becomes xx, id and g become key and grp, and key turns into KEY by case. Renaming s to
        // xx then fails because xx exists.
        String out = run(importCsv(csv, "ren") + "local names x xx\n" + H2O + "renamefr\n"
            + "local names (id g) (key grp)\n" + H2O + "renamefr\nlocal names key\nlocal cases upper\n" + H2O
            + "renamefr\nlocal cases\nlocal names s xx\n" + H2O + "renamefr\nlocal lhs in 1/1\n" + H2O + "listfr\n"
            + "local names (KEY s) (s KEY)\n" + H2O + "renamefr\nlocal names (xx grp) (z z)\n" + H2O + "renamefr\n"
            + H2O + "listfr\n");
        assertTrue(out.contains("column {bf:xx} already exists\nr(110);"), out);
        assertTrue(out.matches("(?s).* KEY +xx +grp +s *\\n.*"), out);
        // a swap renames both; a repeated new name is refused as an existing one
        assertTrue(out.contains("column {bf:z} already exists\nr(110);"), out);
        // After the refused (xx grp) (z z), the header is still the one from the swap, so the
        // refused call renamed no column, not even xx.
        assertTrue(out.matches("(?s).* s +xx +grp +KEY *\\n.*"), out);
    }

    @Test
    void dropfrAndKeepfrKeepTheSelectedColumnsAndRows() {
        // dropfr removes g, and keepfr id-s keeps the span from id to s, which is id x s. if x > 3
        // then keeps ids 2, 3 and 4, and in 2/3 keeps ids 3 and 4.
        String out = run(importCsv(csv, "kp") + "local collist g\n" + H2O + "dropfr\nlocal lhs id-s\n" + H2O
            + "keepfr\nlocal lhs if x > 3\n" + H2O + "keepfr\nlocal lhs in 2/3\n" + H2O + "keepfr\nlocal lhs\n" + H2O
            + "listfr\nlocal collist nosuch\n" + H2O + "dropfr\n");
        // the host counts a missing value as larger than any number
        assertTrue(out.matches("(?s).* id +x +s *\\n.*1\\{txt\\} +3 +3\\.5 *\\n.*2\\{txt\\} +4 +4\\.25 +baz\\n"
            + "\\n\\[2 rows x 3 columns\\].*"), out);
        assertTrue(out.contains("column {bf:nosuch} not found in H2O frame {bf:kp}\nr(111);"), out);
    }

    @Test
    void generatefrAndReplacefrComputeHostExpressions() {
        // On row 1, e is (1.5 + 1) * 2 − 1/2 = 4.5, and gt is 1 on row 2 because its x is missing.
        // replacefr multiplies x by 10 after e has been made from the old x, and generatefr on x
        // then fails because x exists. With the expression nosuch + 1, replacefr reports the
        // missing target q and generatefr reports the unknown name.
        String out = run(importCsv(csv, "gen") + "local colname e\nlocal expr (x + id) * 2 - id / 2\n" + H2O
            + "generatefr\nlocal colname gt\nlocal expr x > 2\n" + H2O + "generatefr\nlocal colname m\n"
            + "local expr x == . | g == \"c\"\n" + H2O + "generatefr\nlocal colname n\nlocal expr !missing(x) & id != 3\n"
            + H2O + "generatefr\nlocal colname x\nlocal expr x * 10\n" + H2O + "replacefr\n" + H2O + "generatefr\n"
            + "local colname q\nlocal expr nosuch + 1\n" + H2O + "replacefr\n" + H2O + "generatefr\n" + H2O + "listfr\n");
        assertTrue(out.contains("column {bf:x} already exists\nr(110);"), out);
        assertTrue(out.contains("column {bf:q} not found in H2O frame {bf:gen}\nr(111);"), out);
        assertTrue(out.contains("column {bf:nosuch} not found in {bf:gen} H2O frame\nr(198);"), out);
        assertTrue(out.matches("(?s).* id +x +g +s +e +gt +m +n\\n"
            + ".*1\\{txt\\} +1 +15\\.0 +a +foo +4\\.5 +0 +0 +1\\n"
            + ".*2\\{txt\\} +2 +\\. +b +bar +\\. +1 +1 +0\\n"
            + ".*3\\{txt\\} +3 +35\\.0 +a +11\\.5 +1 +0 +0\\n"
            + ".*4\\{txt\\} +4 +42\\.5 +c +baz +14\\.5 +1 +1 +1\\n.*"), out);
    }

    @Test
    void sortfrSortsBySeveralColumns() {
        // x becomes 10 − id, which is 9 8 7 6 5, so within each g the higher id sorts first: a
        // gives 3 then 1, b gives 5 then 2, and c gives 4.
        String out = run(importCsv(csv, "srt") + "local colname x\nlocal expr 10 - id\n" + H2O + "replacefr\n"
            + "local colnames g x\n" + H2O + "sortfr\nlocal lhs id\n" + H2O + "listfr\n");
        assertTrue(out.matches("(?s).* id\\n.*1\\{txt\\} +3\\n.*2\\{txt\\} +1\\n.*3\\{txt\\} +5\\n.*4\\{txt\\} +2\\n"
            + ".*5\\{txt\\} +4\\n.*"), out);
    }

    @Test
    void splitfrSplitsByTheRatiosWithASeedOrByStrata() {
        // Two real columns plus the response make the 3 columns that the dirfr pattern below
        // matches on.
        String out = run(create("spl", 200, 2, "local realfr 1\nlocal response response\n")
            + "local frname spl\nlocal frinto sa sb sc\nlocal seed 7\nlocal replace replace\n"
            + "matrix frratio = (.5, .3, .2)\n" + H2O + "splitfr\nlocal frinto sd se sf\nmatrix frratio = (.5, .3, .2)\n"
            + H2O + "splitfr\nlocal frinto sg sh\nlocal stratify response\nmatrix frratio = (.75, .25)\n" + H2O
            + "splitfr\nlocal fullnames fullnames\n" + H2O + "dirfr\n"
            + "local stratify\nlocal frinto s1 s2 s3\nmatrix frratio = (.6, .5, -.1)\n" + H2O + "splitfr\n");
        // Reads each split's row count from the dirfr lines of 3-column frames, indexed by the
        // second letter of the name, so sa is 0 and sh is 7.
        Matcher m = Pattern.compile("  (s[a-h]) +(\\d+) +3 ").matcher(out);
        int[] rows = new int[8];
        while (m.find()) {
            rows[m.group(1).charAt(1) - 'a'] = Integer.parseInt(m.group(2));
        }
        assertEquals(200, rows[0] + rows[1] + rows[2], out);
        // The bounds are loose around the expected 100 and 40 rows, because the split is random.
        assertTrue(rows[0] > 70 && rows[0] < 130 && rows[2] > 15 && rows[2] < 65, out);
        // the same seed draws the same split
        assertEquals(rows[0], rows[3], out);
        assertEquals(rows[1], rows[4], out);
        assertEquals(200, rows[6] + rows[7], out);
        // .25 of 200 rows is 50, and the stratified split stays close to that.
        assertTrue(rows[7] > 40 && rows[7] < 60, out);
        assertTrue(out.contains("ratios cannot add up to be greater than 1\nr(198);"), out);
    }

    @Test
    void cbindfrAndRbindfrBindFramesThatMatch() {
        // by and by2 have the same 3 rows and the same names, so cbind gives bc at 3 by 6 and
        // rbind gives br at 6 by 3. bx has 5 rows and other names, so both binds with it fail.
        String out = run(importCsv(csvy, "by") + importCsv(csv, "bx") + "local oldname by\nlocal newname by2\n"
            + "local replace replace\n" + H2O + "copyfr\nlocal replace\nlocal frames by by2\nlocal frinto bc\n" + H2O
            + "cbindfr\nlocal frinto br\n" + H2O + "rbindfr\nlocal frames bx by\n" + H2O + "cbindfr\n" + H2O + "rbindfr\n"
            + "local fullnames fullnames\n" + H2O + "dirfr\n" + change("bc") + H2O + "describefr\nreturn list\n");
        assertTrue(out.matches("(?s).*  bc +3 +6 .*  br +6 +3 .*"), out);
        assertTrue(out.contains("failed to bind the H2O frames\nr(198);"), out);
        assertTrue(out.contains("column names of H2O frame {bf:by} do not match those of H2O frame {bf:bx}\nr(198);"),
            out);
    }

    @Test
    void mergefrJoinsOnColumnsWithAllxAllyAndSuffix() {
        // The frames are joined on id, with suffix _y for the shared x. The inner join mi keeps
        // ids 1 and 3. allx keeps all 5 rows of mx in ml. ally, with allx and suffix cleared,
        // keeps the 3 rows of my in mr.
        String out = run(importCsv(csvy, "my") + importCsv(csv, "mx") + "local frames mx my\nlocal onx id\n"
            + "local suffix _y\nlocal frinto mi\n" + H2O + "mergefr\nlocal allx allx\nlocal frinto ml\n" + H2O
            + "mergefr\nlocal allx\nlocal ally ally\nlocal suffix\nlocal frinto mr\n" + H2O + "mergefr\n"
            + change("mi") + H2O + "listfr\n" + change("ml") + H2O + "describefr\nreturn list\n" + change("mr") + "local lhs id z\n"
            + H2O + "listfr\n");
        // Row 2 (id 3) has an empty s, so its 3.5 and a are followed directly by 30 and q.
        assertTrue(out.matches("(?s).* id +x +g +s +x_y +z\\n.*1\\{txt\\} +1 +1\\.5 +a +foo +10 +p\\n"
            + ".*2\\{txt\\} +3 +3\\.5 +a +30 +q\\n\\n\\[2 rows x 6 columns\\].*"), out);
        assertTrue(out.contains("r(N) = 5"), out);
        assertTrue(out.matches("(?s).*1\\{txt\\} +1 +p\\n.*2\\{txt\\} +3 +q\\n.*3\\{txt\\} +6 +r\\n.*"), out);
    }
}
