/*
 * Runs one script through Javacall.run with standard output captured, then checks the return code,
 * the single error code expected from the plug-in call with too few arguments, and the macro
 * values that the final macro list prints.
 */
package com.fendanex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.Test;

class JavacallTest {
    @Test
    void scriptSetsMacrosCallsAPlugInAndShowsResults() throws Exception {
        // Only the first javacall, with two arguments, is expected to fail; the second passes
        // four, the last an empty quoted string, and must print no error code.
        String script = String.join("\n",
            "* macros, then a plug-in call with a wrong and a right number of args",
            "local jtestlocal \"two words\"",
            "global JTESTGLOBAL hello",
            "javacall com.fendanex.plugins.jdbc.StJdbc setConnectString org.Driver jdbc:x://h",
            "javacall com.fendanex.plugins.jdbc.StJdbc setConnectString org.Driver jdbc:x://h \"a user\" \"\"",
            "macro list");
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Capturing as UTF-8 with autoflush puts every printed line in bytes before they are
        // decoded, and the finally restores System.out even when run throws.
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        int rc;
        try {
            rc = Javacall.run(new BufferedReader(new StringReader(script)));
        } finally {
            System.setOut(out);
        }
        // Splitting on an optional carriage return before each newline gives the same lines for
        // either line ending.
        List<String> lines = List.of(bytes.toString("UTF-8").split("\r?\n"));

        assertEquals(0, rc);
        // The error code must be the very first line, so the local and global commands before it
        // print nothing.
        assertEquals("r(198);", lines.get(0));
        assertEquals(1, lines.stream().filter(s -> s.startsWith("r(")).count());
        assertTrue(lines.contains("JTESTGLOBAL: hello"), lines.toString());
        // A local is listed with a leading underscore before its name, a global under its name as
        // given.
        assertTrue(lines.contains("_jtestlocal: two words"), lines.toString());
    }
}
