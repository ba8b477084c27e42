/*
 * Checks that constructing a StJdbcDsn prints its seven fields once, blank-separated on one line,
 * with the password replaced by eight asterisks. System.out is swapped for a buffer during the
 * call and restored in finally.
 */
package com.fendanex.plugins.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import com.fendanex.jdbc.StJdbcDsn;

class StJdbcDsnTest {
    @Test
    void aNewDsnEchoesItsFieldsOnceWithThePasswordMasked() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            new StJdbcDsn("pgdsn", "postgresql.jar", "org.postgresql.Driver", "jdbc:postgresql://127.0.0.1:5432/test",
                "postgres", "secret", "ssl:false");
        } finally {
            System.setOut(out);
        }
        // A six-character password still shows as eight asterisks.
        assertEquals("pgdsn postgresql.jar org.postgresql.Driver jdbc:postgresql://127.0.0.1:5432/test postgres ******** ssl:false",
            bytes.toString("UTF-8").trim());
    }
}
