/*
 * Checks StH2OParser against a fixed six-column list: wildcard, range and abbreviation expansion,
 * dropped duplicates, the return codes of bad lists and the error text for a missing name, plus
 * one parser each for an in range and a quoted using file. getVarlist returns a map whose rc key
 * holds the code and whose varlist key holds the expanded names on success; the helpers at the end
 * read those keys, and errors captures what a call prints on System.err.
 */
package com.fendanex.h2o;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * StH2OParser.getVarlist, as the model commands expand response, predictors and columns, and the
 * "[if] [in] [using]" syntax of the frame commands.
 */
class StH2OParserTest {
    /**
     * Order matters: x1-y spans by position, so x10 falls between x2 and y.
     */
    private static final String[] COLS = {"id", "x1", "x2", "x10", "y", "group"};

    @Test
    void listsExpandLikeVarlists() {
        // x1-y gives x1 x2 x10 y; x* takes all three x columns; x? takes one character after x, so
        // x10 is left out.
        assertEquals("x1 x2 x10 y", varlist("x1-y"));
        assertEquals("x1 x2 x10", varlist("x*"));
        assertEquals("x1 x2", varlist("x?"));
        // gr abbreviates group, whose later repeat is dropped; duplicates keep their first
        // position, so "y x1 y" gives "y x1".
        assertEquals("group id", varlist("gr  id group"));
        assertEquals("y x1", varlist("y x1 y"));
    }

    @Test
    void errorsGiveTheirCodes() {
        // 111 for a name that matches no column or a range with no end; 198 for a bare or tilde x
        // that fits several columns, a reversed range, or a wildcard inside a range.
        assertEquals(111, rc("id z", null, false));
        assertEquals(111, rc("id-", null, false));
        assertEquals(198, rc("x", null, false));
        assertEquals(198, rc("x~", null, false));
        assertEquals(198, rc("y-x1", null, false));
        assertEquals(198, rc("x*-y", null, false));
        // regex characters in a name are taken as they are
        assertEquals(111, rc("x(", null, false));
        assertEquals(111, rc("x.", null, false));
        // A list that fails leaves no varlist key in the result.
        assertFalse(StH2OParser.getVarlist(COLS, "z", null, true, false).containsKey("varlist"));
    }

    @Test
    void aMissingNameIsReportedForTheFrameOrAsNoPredictor() {
        assertTrue(errors(() -> rc("z", null, false)).contains("variable {bf:z} not found in the training H2O frame"));
        assertTrue(errors(() -> rc("z", "fr", false)).contains("variable {bf:z} not found in H2O frame {bf:fr}"));
        assertTrue(errors(() -> rc("z", null, true)).contains("variable {bf:z} is not one of the predictors"));
    }

    @Test
    void aStartBeforeTheFirstRowIsOutOfRangeAndALoneQuotedFileIsUnquoted() {
        // A negative start counts back from the end: -20 in a 10-row frame lies before the first
        // row, so parseSyntax accepts the text and parseObs(10) rejects it with 198.
        StH2OParser p = new StH2OParser("in -20/l");
        // in is parsed only when inable is set.
        p.inable = true;
        assertEquals(0, p.parseSyntax());
        assertEquals(198, p.parseObs(10));
        p = new StH2OParser("\"out.csv\"");
        // using is parsed only when usable is set; the lone quoted file name comes back without
        // its quotes.
        p.usable = true;
        assertEquals(0, p.parseSyntax());
        assertEquals("out.csv", p.usestr);
    }

    private static String varlist(String list) {
        Map<String, Object> result = StH2OParser.getVarlist(COLS, list, null, true, false);
        assertEquals(0, result.get("rc"));
        return (String) result.get("varlist");
    }

    private static int rc(String list, String frame, boolean predictors) {
        return (Integer) StH2OParser.getVarlist(COLS, list, frame, true, predictors).get("rc");
    }

    /**
     * System.err is swapped only while r runs and restored in the finally, even when r throws.
     */
    private static String errors(Runnable r) {
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            r.run();
        } finally {
            System.setErr(err);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }
}
