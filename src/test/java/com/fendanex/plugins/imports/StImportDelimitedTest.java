/*
 * Checks StImportDelimited.main end to end. Each test writes a small file to a temporary directory
 * and calls run with j_* option pairs. It then reads back the return code, the variable names and
 * types, observations via row, and the r() globals. run clears the dataset and every option first,
 * so each call sees only the options it is given. Numbers are compared as text, printed by row's
 * own rules.
 */
package com.fendanex.plugins.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendanex.sfi.Data;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.Missing;
import com.fendanex.sfi.SFIToolkit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs StImportDelimited.main as the host calls it: j_* locals set, then the dataset read back. */
class StImportDelimitedTest {
    /**
     * Every option local main reads; run unsets all of them before each call so no option carries
     * over.
     */
    private static final String[] OPTIONS = {"j_filename", "j_delimiter", "j_charset", "j_caseType",
        "j_asstring", "j_firstrow", "j_bindquotes", "j_stripquotes", "j_sequential", "j_multichardelim",
        "j_favorstrfixed", "j_vRange1", "j_vRange2", "j_hRange1", "j_hRange2", "j_varnamerow",
        "j_strvars", "j_numvars", "j_max_quoted_rows", "j_numlocale", "j_groupsep", "j_decimalsep"};

    @TempDir
    static Path dir;

    /** Clears the dataset and the options, sets the given name/value pairs and runs the import. */
    private static int run(String... nameValues) {
        // Clears the dataset first so names() and row() see only the new import.
        SFIToolkit.executeCommand("clear", false);
        for (String o : OPTIONS) Macro.setLocal(o, null);
        // nameValues alternate name and value; an odd count throws on the missing value.
        for (int i = 0; i < nameValues.length; i += 2) Macro.setLocal(nameValues[i], nameValues[i + 1]);
        // Returns main's return code; 0 is success throughout these tests.
        return StImportDelimited.main(new String[0]);
    }

    private static String file(String name, String text) throws IOException {
        return file(name, text, StandardCharsets.UTF_8);
    }

    private static String file(String name, String text, Charset cs) throws IOException {
        // Writes the text in charset cs, so the same text can be stored as UTF-8 or Latin-1, and
        // returns the file's path.
        return Files.write(dir.resolve(name), text.getBytes(cs)).toString();
    }

    private static String names() {
        List<String> names = new ArrayList<>();
        for (int v = 1; v <= Data.getVarCount(); v++) names.add(Data.getVarName(v));
        return String.join(" ", names);
    }

    /** One observation, its values joined by "|". */
    private static String row(long obs) {
        List<String> cells = new ArrayList<>();
        for (int v = 1; v <= Data.getVarCount(); v++) {
            // Types of 100 and above are read as strings, the rest as numbers.
            if (Data.getType(v) >= 100) {
                cells.add(Data.getStr(v, obs));
            } else {
                double x = Data.getNum(v, obs);
                // Missing becomes a dot and whole numbers lose their fraction: 30.0 prints as 30,
                // 41.5 as 41.5.
                cells.add(Missing.isMissing(x) ? "." : x == Math.rint(x) ? Long.toString((long) x) : Double.toString(x));
            }
        }
        return String.join("|", cells);
    }

    @Test
    void commaAndTabFilesWithTheFirstRowAutoForcedOnAndOff() throws IOException {
        String comma = file("comma.csv", "Name,Age,City\nAl,30,\"Rome, IT\"\nBo,41.5,Paris\n");
        // auto takes the first row as names here, lower-cased.
        assertEquals(0, run("j_filename", comma, "j_firstrow", "auto"));
        assertEquals("name age city", names());
        assertEquals(4, Data.getType(2));
        assertEquals("Al|30|Rome, IT", row(1));
        assertEquals("Bo|41.5|Paris", row(2));
        // Only two data rows exist; observation 3 reads as an empty string.
        assertEquals("", Data.getStr(1, 3));
        assertEquals(",", Macro.getGlobal("r(delimiters)"));
        assertEquals("UTF-8", Macro.getGlobal("r(encoding)"));

        String tab = file("tab.tsv", "id\tFull Name\n1\tx y\n2\tz\n");
        // No delimiter is given, so the tab is detected and reported escaped as \t, and Full Name
        // loses its blank.
        assertEquals(0, run("j_filename", tab));
        assertEquals("id fullname", names());
        assertEquals("2|z", row(2));
        assertEquals("\\t", Macro.getGlobal("r(delimiters)"));

        // With the first row forced off, the header becomes observation 1 and the names default to
        // v1 and v2.
        assertEquals(0, run("j_filename", tab, "j_firstrow", "no"));
        assertEquals("v1 v2", names());
        assertEquals("id|Full Name", row(1));
        assertEquals("2|z", row(3));

        String numbers = file("numbers.csv", "1,2\n3,4\n");
        // An all-numeric first row is read as data under auto.
        assertEquals(0, run("j_filename", numbers));
        assertEquals("v1 v2", names());
        // Forced on, the digit names become _1 and _2, and the first data row is 3,4.
        assertEquals(0, run("j_filename", numbers, "j_firstrow", "yes"));
        assertEquals("_1 _2", names());
        assertEquals("3|4", row(1));
    }

    @Test
    void givenAndMultiCharDelimitersCaseRangesAndForcedTypes() throws IOException {
        // preserve keeps the case of Id and Val.
        assertEquals(0, run("j_filename", file("semi.txt", "Id;Val\n1;a\n"), "j_delimiter", ";", "j_caseType", "preserve"));
        assertEquals("Id Val", names());
        assertEquals("1|a", row(1));

        String text = "junk line\nskip\nID::Val::Note\n1::2.5::a\n2::x::b\n3::4::c\n4::5::d\n";
        String multi = file("multi.txt", text);
        assertEquals(0, run("j_filename", multi, "j_delimiter", "::", "j_multichardelim", "1",
                "j_varnamerow", "3", "j_caseType", "upper"));
        assertEquals("ID VAL NOTE", names());
        assertEquals("1|2.5|a", row(1));
        assertEquals("4|5|d", row(4));

        assertEquals(0, run("j_filename", multi, "j_delimiter", "::", "j_multichardelim", "1",
                "j_varnamerow", "3", "j_vRange1", "5", "j_vRange2", "6", "j_hRange1", "2", "j_hRange2", "3"));
        assertEquals("val note", names());
        assertEquals("x|b", row(1));
        assertEquals("4|c", row(2));
        assertEquals("", Data.getStr(1, 3));

        // each ':' is a delimiter, two in a row count as one; column 1 forced to string, 2 to numeric
        assertEquals(0, run("j_filename", multi, "j_delimiter", ":", "j_sequential", "1", "j_varnamerow", "3",
                "j_strvars", "1", "j_numvars", "2"));
        // Forced to string, id has type 100; Val, forced to numeric, turns x into missing.
        assertEquals(100, Data.getType(1));
        assertEquals("1|2.5|a", row(1));
        assertEquals("2|.|b", row(2));
    }

    @Test
    void quotedFieldsUnderStrictLooseAndNobindAndStripQuotes() throws IOException {
        String q = file("quoted.csv", "id,txt\n1,\"multi\nline, here\"\n2,\"say \"\"hi\"\"\"\n3,\"x,y\"\n");
        // By default quotes bind: a quoted newline and comma stay in the field, and doubled quotes
        // become one.
        assertEquals(0, run("j_filename", q));
        assertEquals("1|multi\nline, here", row(1));
        assertEquals("2|say \"hi\"", row(2));
        assertEquals("3|x,y", row(3));

        // Loose binding breaks the multi-line field at its newline, so the file yields four rows
        // and the x,y row is row 4.
        assertEquals(0, run("j_filename", q, "j_bindquotes", "loose", "j_firstrow", "yes"));
        assertEquals("1|\"multi", row(1));
        assertEquals("line| here\"", row(2));
        assertEquals("3|x,y", row(4));

        // nobind ignores quotes when splitting, so x,y becomes two fields that keep their quote
        // marks.
        assertEquals(0, run("j_filename", q, "j_bindquotes", "nobind", "j_firstrow", "yes"));
        assertEquals("3|\"x|y\"", row(4));

        // stripquotes yes drops every quote mark; no keeps the field text as written.
        assertEquals(0, run("j_filename", q, "j_stripquotes", "yes"));
        assertEquals("2|say hi", row(2));
        assertEquals(0, run("j_filename", q, "j_stripquotes", "no"));
        assertEquals("2|\"say \"\"hi\"\"\"", row(2));
    }

    @Test
    void utf8AndLatin1GivenAndDetectedAndNumberLocales() throws IOException {
        assertEquals(0, run("j_filename", file("utf8.csv", "name,n\ncafé,1\n")));
        assertEquals("UTF-8", Macro.getGlobal("r(encoding)"));
        assertEquals("café|1", row(1));

        // The same text as Latin-1 bytes: without j_charset the encoding is detected, and given as
        // latin1 it reads the same.
        String latin = file("latin1.csv", "name,n\ncafé,1\n", StandardCharsets.ISO_8859_1);
        assertEquals(0, run("j_filename", latin));
        assertEquals("ISO-8859-1", Macro.getGlobal("r(encoding)"));
        assertEquals("café|1", row(1));
        assertEquals(0, run("j_filename", latin, "j_charset", "latin1"));
        assertEquals("café|1", row(1));

        String de = file("de.csv", "x;y\n\"1.234,5\";2\n7,25;3\n");
        // Under de, numbers use . for groups and , for decimals: 1.234,5 is 1234.5 and 7,25 is
        // 7.25.
        assertEquals(0, run("j_filename", de, "j_delimiter", ";", "j_numlocale", "de"));
        assertEquals("1234.5|2", row(1));
        assertEquals("7.25|3", row(2));
        // Giving the two separators explicitly has the same effect as the locale.
        assertEquals(0, run("j_filename", de, "j_delimiter", ";", "j_groupsep", ".", "j_decimalsep", ","));
        assertEquals("1234.5|2", row(1));
    }

    @Test
    void longTextBecomesStrLAndManyRowsRescanOnALateString() throws IOException {
        StringBuilder text = new StringBuilder("id,txt\n");
        // Row 7 holds 3000 characters, enough to make txt a strL; the other rows stay short.
        for (int i = 1; i <= 50; i++) text.append(i).append(',').append(i == 7 ? "y".repeat(3000) : "short").append('\n');
        assertEquals(0, run("j_filename", file("long.csv", text.toString())));
        assertTrue(Data.isVarTypeStrL(2));
        assertEquals(3000, Data.getStr(2, 7).length());
        assertEquals("8|short", row(8));

        // the string in row 15000 is past the pre-scan, so the import rescans the whole file
        StringBuilder many = new StringBuilder("a,b,c\n");
        // 20000 rows; column b holds i × 0.5 as Java prints it, such as 10000.0, except in row
        // 15000. Column c is s followed by i mod 97: 15000 gives s62, 20000 gives s18.
        for (int i = 1; i <= 20000; i++) many.append(i).append(',').append(i == 15000 ? "late" : i * 0.5).append(",s").append(i % 97).append('\n');
        assertEquals(0, run("j_filename", file("many.csv", many.toString())));
        // The late string makes b a string column, so its values keep their text: 10000.0 rather
        // than 10000.
        assertEquals(2, Data.getType(1));
        assertEquals(100, Data.getType(2));
        assertEquals("15000|late|s62", row(15000));
        assertEquals("20000|10000.0|s18", row(20000));
        assertEquals(".||", row(20001));
    }

    @Test
    void checkedMistakesGiveTheirNoteOrReturnCode() throws IOException {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The note is printed to System.out, so output is captured here and the stream restored in
        // finally even if the run throws.
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            // A quote left open in the last row yields a note, not an error.
            assertEquals(0, run("j_filename", file("open.csv", "a,b\n1,\"open\n")));
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString(StandardCharsets.UTF_8).contains("Unmatched quote while processing row 2"));

        // The open quote is followed by 30 more lines: with the default limit this returns 5101,
        // with j_max_quoted_rows 40 it imports.
        String past = file("past.csv", "a,b\n1,\"open\n" + "x\n".repeat(30));
        assertEquals(5101, run("j_filename", past));
        assertEquals(0, run("j_filename", past, "j_max_quoted_rows", "40"));
        // A missing file and an unknown or malformed charset each give their own return code.
        assertEquals(601, run("j_filename", dir.resolve("absent.csv").toString()));
        String comma = file("c.csv", "a\n1\n");
        assertEquals(198, run("j_filename", comma, "j_charset", "no-such-charset"));
        assertEquals(198, run("j_filename", comma, "j_charset", "bad name"));
    }
}
