/*
 * Checks the Rapids text that StH2OParser.buildExpr writes for host expressions over the columns
 * id, x, y and g, which appear as (cols W [0]) to (cols W [3]), and checks that it returns null
 * for input it cannot translate. In an ordered comparison, each column side is wrapped in an
 * ifelse on is.na that puts 8.98846567431158e307 in place of a missing value, so that a missing
 * value compares as larger. The != operator leaves the column bare. generateIfInExpr is checked as
 * well, with and without a row range.
 */
package com.fendanex.h2o.expression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.fendanex.h2o.StH2OParser;

/**
 * The host expressions of generatefr, replacefr and every "if", as StH2OParser.buildExpr turns
 * them into Rapids for the frame W with the columns below.
 */
class ExpressionTest {
    private static final String[] COLS = {"id", "x", "y", "g"};

    private static String rapids(String expr) {
        // The parser is built with null and no row range is given, so every column is read from W
        // and T is not used.
        return new StH2OParser(null).buildExpr(expr, "W", "T", COLS, null);
    }

    @Test
    void operatorsFollowHostPrecedence() {
        assertEquals("(+ (cols W [1]) (* (cols W [2]) 2))", rapids("x + y * 2"));
        assertEquals("(* (+ (cols W [1]) (cols W [2])) 2)", rapids("(x + y) * 2"));
        // Unary minus binds looser than ^ and is written as a subtraction from 0, so -2^2 is
        // -(2^2). The ^ operator groups from the left, so 2^3^2 is (2^3)^2.
        assertEquals("(- 0 (^ 2 2))", rapids("-2^2"));
        assertEquals("(^ (^ 2 3) 2)", rapids("2^3^2"));
        // A number may start with a dot, and - groups from the left: (x - 1) - .5.
        assertEquals("(- (- (cols W [1]) 1) 0.5)", rapids("x - 1 - .5"));
        // & binds tighter than |, and ~= is written as !=, which gets no missing-value wrap.
        assertEquals("(| (> (ifelse (is.na (cols W [1])) 8.98846567431158e307 (cols W [1])) 1) (& (<= (ifelse (is.na (cols W [2])) 8.98846567431158e307 (cols W [2])) 3) (!= (cols W [0]) 4)))",
                rapids("x > 1 | y <= 3 & id ~= 4"));
        // ! becomes !!, and 1.5e2 is written as the plain 150.
        assertEquals("(& (!! (>= (ifelse (is.na (cols W [1])) 8.98846567431158e307 (cols W [1])) 1)) (< (ifelse (is.na (cols W [2])) 8.98846567431158e307 (cols W [2])) 150))", rapids("!(x >= 1) & y < 1.5e2"));
    }

    @Test
    void comparingWithMissingTestsForMissing() {
        // Against ., the result depends on missingness alone, because missing counts as the
        // largest value. x >= . holds only for a missing x and x < . only for a present one. x > .
        // is never true, since (< is.na 0) cannot hold, and x <= . is always true.
        assertEquals("(is.na (cols W [1]))", rapids("x == ."));
        assertEquals("(is.na (cols W [1]))", rapids(". == x"));
        assertEquals("(is.na (cols W [1]))", rapids("x >= ."));
        assertEquals("(!! (is.na (cols W [1])))", rapids("x != ."));
        assertEquals("(!! (is.na (cols W [1])))", rapids("x < ."));
        assertEquals("(!! (is.na (cols W [1])))", rapids(". > x"));
        assertEquals("(< (is.na (cols W [1])) 0)", rapids("x > ."));
        assertEquals("(>= (is.na (cols W [1])) 0)", rapids("x <= ."));
        // missing() takes any expression, not only a column.
        assertEquals("(| (is.na (cols W [1])) (!! (is.na (+ (cols W [2]) 1))))", rapids("missing(x) | !missing(y + 1)"));
        // A . inside arithmetic becomes NaN, so the sum is missing.
        assertEquals("(+ (cols W [1]) NaN)", rapids("x + ."));
    }

    @Test
    void stringsAreComparedForEqualityOnly() {
        assertEquals("(== (cols W [3]) \"a b\")", rapids("g == \"a b\""));
        assertEquals("(!= \"a\" (cols W [3]))", rapids("\"a\" != g"));
        // Only == and != accept a string. An ordered comparison, arithmetic, ! applied to a
        // string, or a string compared with . all give null.
        assertNull(rapids("g > \"a\""));
        assertNull(rapids("\"a\" + 1"));
        assertNull(rapids("g == \"a\" & !\"b\""));
        assertNull(rapids("\"a\" == ."));
    }

    @Test
    void badInputGivesNull() {
        // Each entry fails in its own way: empty input, = instead of ==, a missing operand,
        // unbalanced parentheses, operands with no operator, the unknown column z, the unknown
        // function log, missing() with no argument, an unclosed string, the unknown character #
        // and a trailing extra dot.
        for (String bad : new String[] {"", "x = 1", "x >", "* x", "(x + 1", "x + 1)", "x y", "x (y)",
                "z > 1", "log(x)", "missing()", "g == \"a", "x # 1", "x >= . ."}) {
            assertNull(rapids(bad), bad);
        }
    }

    @Test
    void withAnInRangeColumnsAreReadFromItsRows() {
        StH2OParser p = new StH2OParser(null);
        // With the range {2, 8}, columns are read from T, the temporary that holds those rows.
        assertEquals("(> (ifelse (is.na (cols T [1])) 8.98846567431158e307 (cols T [1])) 5)", p.buildExpr("x > 5", "W", "T", COLS, new long[] {2, 8}));
        // generateIfInExpr binds T to rows [2:6] of W, which is the range's start and its length 8
        // − 2, and then filters T by the condition. Without a range, it filters W directly.
        assertEquals(" (rows (tmp= T (rows W [2:6])) (> (ifelse (is.na (cols T [1])) 8.98846567431158e307 (cols T [1])) 5))",
                p.generateIfInExpr("W", "T", COLS, "x > 5", new long[] {2, 8}));
        assertEquals(" (rows W (> (ifelse (is.na (cols W [1])) 8.98846567431158e307 (cols W [1])) 5))", p.generateIfInExpr("W", "T", COLS, "x > 5", null));
    }
}
