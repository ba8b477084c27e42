/*
 * Integration tests of the StJdbc jobs against live PostgreSQL and MariaDB servers, each test
 * looping over both. A test sets up tables through its own JDBC connection (sql), then runs a
 * script of host lines in a child JVM through run. It matches the printed output after lines has
 * normalised it, or reads tables back with query. Most scripts start with Db.connect, which loads
 * the driver jar and opens the plug-in's connection. Tests that make tables drop them in finally
 * so a failure leaves none behind.
 */
package com.fendanex.plugins.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * Runs the JDBC plug-in's jobs as the host does: a script of host command lines run by
 * com.fendanex.Javacall in a child JVM, which loads the driver jar through addDriver. Each test
 * makes and drops its own tables in database test of PostgreSQL and of MariaDB.
 */
class StJdbcTest {
    /**
     * Prefix of each job line; the job name and its arguments follow.
     */
    static final String J = "javacall com.fendanex.plugins.jdbc.StJdbc ";
    /**
     * The directory above the compiled classes; drivers, classes and lib are all resolved against
     * it.
     */
    static final Path BUILD = buildDir();

    /**
     * One server under test; pg selects the PostgreSQL forms of SQL, the expected type names and
     * the expected output.
     */
    record Db(String name, String driver, String url, String user, String jar, boolean pg) {
        /** The script lines that load the driver and set the connection. */
        String connect() {
            // Loads the jar from drivers and connects as user with an empty password, passed as ""
            // since a setConnectString without it returns 198 in the connect test.
            return J + "addDriver " + BUILD.resolve("drivers").resolve(jar) + "\n"
                + J + "setConnectString " + driver + " " + url + " " + user + " \"\"\n";
        }
    }

    static final Db PG = new Db("PostgreSQL", "org.postgresql.Driver", "jdbc:postgresql://127.0.0.1:5432/test",
        "postgres", "postgresql-42.7.13.jar", true);
    static final Db MARIA = new Db("MariaDB", "org.mariadb.jdbc.Driver", "jdbc:mariadb://127.0.0.1:3306/test",
        "root", "mariadb-java-client-3.5.6.jar", false);
    static final List<Db> DBS = List.of(PG, MARIA);

    static Path buildDir() {
        try {
            // The location StJdbc was loaded from; its parent is taken as the build directory.
            return Paths.get(StJdbc.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a script in a child JVM; returns what it printed, stdout and stderr together. */
    static String run(String script, String... jvmOptions) throws Exception {
        // The script goes to a temporary file because Javacall takes the script's path as its
        // argument.
        Path file = Files.createTempFile("jdbc", ".do");
        Files.writeString(file, script);
        // UTF-8 is forced for the child's output so accented values compare equal once decoded
        // here.
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-Dfile.encoding=UTF-8", "-Dsun.stdout.encoding=UTF-8", "-Dsun.stderr.encoding=UTF-8"));
        // Extra options go before -cp so they apply to the child JVM, as the time zone does in the
        // export test.
        cmd.addAll(List.of(jvmOptions));
        cmd.addAll(List.of("-cp", BUILD.resolve("classes") + File.pathSeparator + BUILD.resolve("lib") + File.separator + "*",
            "com.fendanex.Javacall", file.toString()));
        // stderr is merged into stdout, so notes and return codes appear in the one returned
        // string.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waitFor; waiting first could stall the child once the pipe's
        // buffer fills.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        Files.delete(file);
        return out;
    }

    /** The lines of a run's output, with runs of blanks as one blank. */
    static List<String> lines(String out) {
        List<String> lines = new ArrayList<>();
        // Host output pads with runs of blanks; collapsing them lets tests compare whole lines.
        for (String s : out.split("\r?\n")) lines.add(s.trim().replaceAll(" +", " "));
        return lines;
    }

    /** A connection of the test itself, for making tables and reading them back. */
    static Connection connection(Db db) throws Exception {
        // The driver jar is not on the test's class path, so it gets its own class loader and the
        // Driver instance connects directly.
        URLClassLoader loader = new URLClassLoader(new URL[] {BUILD.resolve("drivers").resolve(db.jar).toUri().toURL()});
        Driver driver = (Driver) Class.forName(db.driver, true, loader).getDeclaredConstructor().newInstance();
        Properties props = new Properties();
        props.put("user", db.user);
        // Empty password, as in Db.connect.
        props.put("password", "");
        return driver.connect(db.url, props);
    }

    static void sql(Db db, String... statements) throws Exception {
        try (Connection c = connection(db); Statement s = c.createStatement()) {
            // Statements run in order on one connection, which is closed at the end.
            for (String sql : statements) s.execute(sql);
        }
    }

    /** The rows of a query, columns joined by "|", NULL as "NULL". */
    static List<String> query(Db db, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        // Connection, statement and result set are all closed once every row is read.
        try (Connection c = connection(db); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                // Column indices are 1-based.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.add(rs.getString(i) == null ? "NULL" : rs.getString(i));
                rows.add(String.join("|", row));
            }
        }
        return rows;
    }

    /** A table of every kind the plug-in loads: one row of values, one of NULLs. */
    static void typesTable(Db db, String name) throws Exception {
        // Drops and recreates the table, then inserts row 1 with a value in each of the 13 columns
        // and row 2 with only id and tail, leaving 11 columns NULL. Column types differ by dialect
        // but the names match, so one INSERT serves both servers.
        sql(db, "DROP TABLE IF EXISTS " + name,
            db.pg ? "CREATE TABLE " + name + " (id integer, i_small smallint, i_big bigint, d_num numeric(10,2), "
                    + "f_real real, f_dbl double precision, d_date date, t_ts timestamp(3), s_short varchar(20), "
                    + "s_long text, b_flag boolean, u uuid, tail varchar(5))"
                : "CREATE TABLE " + name + " (id int, i_small smallint, i_big bigint, d_num decimal(10,2), "
                    + "f_real float, f_dbl double, d_date date, t_ts datetime(3), s_short varchar(20), "
                    + "s_long longtext, b_flag boolean, u uuid, tail varchar(5)) DEFAULT CHARSET=utf8mb4",
            "INSERT INTO " + name + " VALUES (1, 7, 9000000000, 12.34, 1.5, 2.25, '2024-02-29', "
                + "'2024-02-29 13:45:10.250', 'abc', 'ééé long text', true, 'a0eebc99-9c0b-4ef8-bb6d-6bb9bd380a11', 'z1')",
            "INSERT INTO " + name + " (id, tail) VALUES (2, 'z2')");
    }

    static long td(LocalDate d) {
        // Day count from the fixed origin to d, the form the import test expects for a date; one
        // day after the origin gives 1.
        return ChronoUnit.DAYS.between(LocalDate.of(1960, 1, 1), d);
    }

    static long tc(LocalDateTime t) {
        // Milliseconds from midnight of the same origin; one day later gives 86400000.
        return ChronoUnit.MILLIS.between(LocalDateTime.of(1960, 1, 1, 0, 0), t);
    }

    @Test
    void setConnectStringWithAndWithoutPropertiesConnects() throws Exception {
        for (Db db : DBS) {
            // A connection property the server reports back: PostgreSQL's application name, or a
            // MariaDB session variable set to 7.
            String property = db.pg ? "ApplicationName:jt_app" : "sessionVariables:auto_increment_increment=7";
            String show = db.pg ? "SELECT current_setting(\\RQapplication_name\\RQ) AS setting"
                : "SELECT @@auto_increment_increment AS setting";
            // Five steps: connect and query 42, reconnect with the property and show it, then two
            // setConnectString calls that must fail. One has no password; the other's property has
            // no colon.
            String out = run(db.connect()
                + J + "executeSQLQuery \"SELECT 41 + 1 AS answer\" 10 false\n"
                + J + "setConnectString " + db.driver + " " + db.url + " " + db.user + " \"\" \"" + property + "\"\n"
                + J + "executeSQLQuery \"" + show + "\" 10 true\n"
                + J + "setConnectString " + db.driver + " " + db.url + " " + db.user + "\n"
                + J + "setConnectString " + db.driver + " " + db.url + " " + db.user + " \"\" nocolon\n");
            List<String> lines = lines(out);
            // Each column of a row prints as a boxed line of name and value, padded to a fixed
            // width.
            assertTrue(lines.contains("{space 2}{c |}{text} answer {space 0} {c |}{result} 42 {space 60}{c |}"), db.name + out);
            assertTrue(lines.contains("{space 2}{c |}{text} setting {space 0} {c |}{result} " + (db.pg ? "jt_app {space 55}" : "7 {space 60}")
                + "{c |}"), db.name + out);
            // Only the last two calls fail, so exactly two lines read r(198);.
            assertEquals(2, lines.stream().filter(s -> s.equals("r(198);")).count(), db.name + out);
            assertTrue(out.contains("invalid connection property key value pair"), db.name + out);
        }
    }

    @Test
    void addDriverLoadsTheJarAndAConnectWithoutItFails() throws Exception {
        for (Db db : DBS) {
            // setConnectString comes before any addDriver, so the driver class is not found.
            // addDriver of a missing jar is reported, and then db.connect loads the real jar.
            String out = run(J + "setConnectString " + db.driver + " " + db.url + " " + db.user + " \"\"\n"
                + J + "showDatabases\n"
                + J + "addDriver no_such_driver.jar\n"
                + db.connect()
                + J + "showDatabases\n");
            List<String> lines = lines(out);
            assertTrue(out.contains("JDBC driver class {bf:" + db.driver + "} not found"), db.name + out);
            // The failed connect returns 681, and the showDatabases that follows without a
            // connection returns 603 after it.
            assertTrue(lines.indexOf("r(681);") >= 0 && lines.indexOf("r(603);") > lines.indexOf("r(681);"), db.name + out);
            assertTrue(out.contains("{bf:no_such_driver.jar} not found"), db.name + out);
            // Only those two return codes appear, so the missing jar prints its note without one.
            assertEquals(2, lines.stream().filter(s -> s.startsWith("r(")).count(), db.name + out);
            // Once the real jar is loaded, showDatabases lists the test database.
            assertTrue(lines.contains("{result}test"), db.name + out);
        }
    }

    @Test
    void showDatabasesListsTheCatalogs() throws Exception {
        for (Db db : DBS) {
            // macro list prints the r() values, including k.
            String out = run(db.connect() + J + "showDatabases\nmacro list\n");
            List<String> lines = lines(out);
            int first = lines.indexOf("{text}Databases");
            int last = lines.lastIndexOf("{text}{hline}");
            assertTrue(first >= 0 && lines.subList(first, last).contains("{result}test"), db.name + out);
            // k must equal the number of lines between the Databases header and the last rule,
            // less two.
            assertTrue(lines.contains("k: " + (last - first - 2)), db.name + out);
        }
    }

    @Test
    void showTablesFiltersByPatternAndType() throws Exception {
        for (Db db : DBS) {
            // A table and a view on it, created in that order and dropped in the reverse order.
            sql(db, "DROP VIEW IF EXISTS jt_show_v", "DROP TABLE IF EXISTS jt_show_t",
                "CREATE TABLE jt_show_t (id integer)", "CREATE VIEW jt_show_v AS SELECT id FROM jt_show_t");
            try {
                // Four calls: a pattern with type 1, the same with type 0, a pattern that matches
                // nothing, and an empty pattern with -1, which must fail.
                String out = run(db.connect()
                    + J + "showTables jt_show% 1\nmacro list\n"
                    + J + "showTables jt_show% 0\nmacro list\n"
                    + J + "showTables jt_none% 1\nmacro list\n"
                    + J + "showTables \"\" -1\n");
                // Splitting on k: cuts the output after each count, so parts 1 to 3 begin with the
                // k of calls 1 to 3.
                String[] parts = out.split("k: ");
                // Type 1 lists both the table and the view.
                assertTrue(parts[0].contains("jt_show_t\njt_show_v\n"), db.name + out);
                // k is 2 for call 1, and call 2, with type 0, lists the table only.
                assertTrue(parts[1].startsWith("2\n") && parts[1].contains("\njt_show_t\n") && !parts[1].contains("jt_show_v"),
                    db.name + out);
                assertTrue(parts[2].startsWith("1\n") && parts[2].contains("No tables found."), db.name + out);
                // parts[2] holds k 1 from call 2 and the empty result of call 3; parts[3] holds k
                // 0 from call 3 and ends with the failure of call 4.
                assertTrue(parts[3].startsWith("0\n") && parts[3].endsWith("r(198);\n"), db.name + out);
            } finally {
                sql(db, "DROP VIEW jt_show_v", "DROP TABLE jt_show_t");
            }
        }
    }

    @Test
    void describeTableListsColumnsAndTheirTypes() throws Exception {
        for (Db db : DBS) {
            sql(db, "DROP TABLE IF EXISTS jt_desc", "CREATE TABLE jt_desc (id integer, name varchar(10), born date)");
            try {
                String out = run(db.connect()
                    + J + "describeTable jt_desc\nmacro list\n"
                    + J + "describeTable jt_none\nmacro list\n");
                List<String> lines = lines(out);
                // The drivers report type names differently: int4 and lower case from PostgreSQL,
                // upper-case SQL names from MariaDB.
                List<String> types = db.pg ? List.of("int4", "varchar", "date") : List.of("INT", "VARCHAR", "DATE");
                // Column lines put the name first and the type at column 44.
                int at = lines.indexOf("{result}id{col 44}{text}" + types.get(0));
                assertTrue(at > 0, db.name + out);
                // The three columns come in table order, followed by the closing rule and k: 3
                // from macro list.
                assertEquals(List.of("{result}name{col 44}{text}" + types.get(1), "{result}born{col 44}{text}" + types.get(2),
                    "{text}{hline}", "k: 3"), lines.subList(at + 1, at + 5), db.name + out);
                // An unknown table prints a note, and its macro list ends the output with k: 0.
                assertTrue(lines.contains("{p}{bf:jt_none}: table not found{p_end}"), db.name + out);
                assertTrue(lines.get(lines.size() - 1).equals("k: 0"), db.name + out);
            } finally {
                sql(db, "DROP TABLE jt_desc");
            }
        }
    }

    @Test
    void executeSQLQueryRunsAnUpdateAndShowsASelect() throws Exception {
        for (Db db : DBS) {
            // Three rows, the third with a NULL name.
            sql(db, "DROP TABLE IF EXISTS jt_exec", "CREATE TABLE jt_exec (id integer, name varchar(10))",
                "INSERT INTO jt_exec VALUES (1, 'one'), (2, 'two'), (3, NULL)");
            try {
                // An UPDATE reports its rows affected and N of 1; a SELECT prints each row as a
                // numbered box with one line per column.
                String out = run(db.connect()
                    + J + "executeSQLQuery \"UPDATE jt_exec SET name = \\RQbig\\RQ WHERE id = 2\" 10 true\nmacro list\n"
                    + J + "executeSQLQuery \"SELECT id, name FROM jt_exec ORDER BY id\" 10 false\nmacro list\n");
                List<String> lines = lines(out);
                int upd = lines.indexOf("{p}{text}({bf:1} rows affected){p_end}");
                assertEquals("N: 1", lines.get(upd + 1), db.name + out);
                // Observation 1's box: a top rule, one line per column, then a bottom rule.
                int at = lines.indexOf("{space 2}1.");
                assertEquals(List.of("{space 2}1.", "{space 2}{c TLC}{hline 7}{c TT}{hline 66}{c TRC}",
                    "{space 2}{c |}{text} id {space 2} {c |}{result} 1 {space 63}{c |}",
                    "{space 2}{c |}{text} name {space 0} {c |}{result} one {space 61}{c |}",
                    "{space 2}{c BLC}{hline 7}{c BT}{hline 66}{c BRC}"), lines.subList(at, at + 5), db.name + out);
                assertTrue(lines.contains("{space 2}{c |}{text} name {space 0} {c |}{result} big {space 61}{c |}"), db.name + out);
                // The NULL name of id 3 prints as an empty value.
                assertTrue(lines.contains("{space 2}{c |}{text} name {space 0} {c |}{result} {space 64}{c |}"), db.name + out);
                // The SELECT leaves N of 3 rows and k of 2 columns.
                assertEquals(List.of("N: 3", "k: 2"), lines.subList(lines.size() - 2, lines.size()), db.name + out);
                // Read back through the test's own connection, the UPDATE persisted.
                assertEquals(List.of("1|one", "2|big", "3|NULL"), query(db, "SELECT id, name FROM jt_exec ORDER BY id"));
                // an UPDATE before the SELECT; on MariaDB a column name wider than the line
                out = run(db.connect()
                    + J + "executeSQLQuery \"UPDATE jt_exec SET name = \\RQtwo\\RQ WHERE id = 2; SELECT name FROM jt_exec WHERE id = 2\" 10 true\nmacro list\n"
                    + (db.pg ? "" : J + "executeSQLQuery \"SELECT \\RQa long value\\RQ AS " + "w".repeat(70) + "\" 10 true\n"));
                lines = lines(out);
                // Only the SELECT's result is shown, after the UPDATE in the same string ran; its
                // N and k follow it.
                int two = lines.indexOf("{space 2}{c |}{text} name {space 0} {c |}{result} two {space 61}{c |}");
                assertTrue(two > 0 && lines.subList(two, lines.size()).containsAll(List.of("N: 1", "k: 1")), db.name + out);
                // On MariaDB the 70-character name is cut to 29 characters plus three dots, and
                // the value is shown as three dots.
                assertTrue(db.pg || lines.contains("{space 2}{c |}{text} " + "w".repeat(29) + "... {space 0} {c |}{result} ... {space 0}{c |}"), db.name + out);
                // No job in either script may return an error code.
                assertFalse(out.contains("r("), db.name + out);
            } finally {
                sql(db, "DROP TABLE jt_exec");
            }
        }
    }

    @Test
    void importResultSetLoadsEveryKindSingleBatchAndAllString() throws Exception {
        // The expected day and millisecond values of the inserted date and timestamp, computed
        // with td and tc.
        String day = String.valueOf(td(LocalDate.of(2024, 2, 29)));
        String ms = String.valueOf(tc(LocalDateTime.of(2024, 2, 29, 13, 45, 10, 250_000_000)));
        for (Db db : DBS) {
            typesTable(db, "jt_imp");
            try {
                String select = "SELECT * FROM jt_imp ORDER BY id";
                String batch = db.pg ? "SET application_name = \\RQjt_batch\\RQ; SELECT current_setting(\\RQapplication_name\\RQ) AS app, s_long FROM jt_imp ORDER BY id"
                    : "SET @app = \\RQjt_batch\\RQ; SELECT @app AS app, s_long FROM jt_imp ORDER BY id";
                // Four imports, each listed and then cleared. The first loads all 13 columns; the
                // second runs a SET and a SELECT as one batch. The third repeats the first with
                // its first flag true, which lists values as text. The fourth runs an UPDATE
                // before a SELECT whose aliases kk and vv become the variable names.
                String out = run(db.connect()
                    + J + "importResultSet \"" + select + "\" 10 false true false\nlist\nmacro list\nclear\n"
                    + J + "importResultSet \"" + batch + "\" 10 false false true\nlist\nclear\n"
                    + J + "importResultSet \"" + select + "\" 10 true true false\nlist\nclear\n"
                    + J + "importResultSet \"UPDATE jt_imp SET tail = \\RQz9\\RQ WHERE id = 2; SELECT id AS kk, tail AS vv FROM jt_imp ORDER BY id\" 10 false false true\nlist\n");
                List<String> lines = lines(out);
                // Integers and decimals load as numbers, the date as its day count, the timestamp
                // as milliseconds and the boolean as 1.
                assertTrue(lines.contains("1. 1 7 9000000000 12.34 1.5 2.25 " + day + " " + ms + " abc ééé long text 1 z1"), db.name + out);
                // Row 2 holds only id and tail; its other columns are missing or empty.
                assertTrue(lines.contains("2. 2 . . . . . . . z2"), db.name + out);
                assertTrue(lines.contains("N: 2") && lines.contains("k: 13"), db.name + out);
                // The SET ran in the same session before the SELECT, so app is jt_batch on both
                // rows.
                assertTrue(lines.contains("1. jt_batch ééé long text") && lines.contains("2. jt_batch"), db.name + out);
                // an UPDATE before the SELECT, and the column labels name the variables
                int kk = lines.indexOf("kk vv");
                assertEquals(List.of("1. 1 z1", "2. 2 z9"), lines.subList(kk + 1, kk + 3), db.name + out);
                // As text the timestamp follows each server's formatting: PostgreSQL drops the
                // trailing zero, MariaDB prints six digits.
                String ts = db.pg ? "2024-02-29 13:45:10.25" : "2024-02-29 13:45:10.250000";
                // Booleans come out as t from PostgreSQL and 1 from MariaDB, and the uuid appears
                // as its text.
                assertTrue(lines.contains("1. 1 7 9000000000 12.34 1.5 2.25 2024-02-29 " + ts + " abc ééé long text "
                    + (db.pg ? "t" : "1") + " a0eebc99-9c0b-4ef8-bb6d-6bb9bd380a11 z1"), db.name + out);
                // In the text import the NULL columns of row 2 are empty, so after blanks collapse
                // only id and tail remain.
                assertTrue(lines.contains("2. 2 z2"), db.name + out);
                assertFalse(out.contains("r("), db.name + out);
            } finally {
                sql(db, "DROP TABLE jt_imp");
            }
        }
    }

    @Test
    void exportResultSetWritesTheVarlistIfInBatchesAndOverwrites() throws Exception {
        for (Db db : DBS) {
            // Source and destination share column names and types; the destination starts with one
            // row, id 99.
            sql(db, "DROP TABLE IF EXISTS jt_exp_src", "DROP TABLE IF EXISTS jt_exp_dst",
                db.pg ? "CREATE TABLE jt_exp_src (id integer, d_num numeric(10,2), d_date date, t_ts timestamp(3), s_short varchar(20), s_long text)"
                    : "CREATE TABLE jt_exp_src (id int, d_num decimal(10,2), d_date date, t_ts datetime(3), s_short varchar(20), s_long longtext) DEFAULT CHARSET=utf8mb4",
                db.pg ? "CREATE TABLE jt_exp_dst (id integer, d_num numeric(10,2), d_date date, t_ts timestamp(3), s_short varchar(20), s_long text)"
                    : "CREATE TABLE jt_exp_dst (id int, d_num decimal(10,2), d_date date, t_ts datetime(3), s_short varchar(20), s_long longtext) DEFAULT CHARSET=utf8mb4",
                "INSERT INTO jt_exp_dst (id) VALUES (99)");
            try {
                List<String> rows = new ArrayList<>();
                // Row i holds i.25, day 10 + i of the month and the text r followed by i; row 3
                // sets only id and an empty s_long.
                for (int i = 1; i <= 12; i++) {
                    rows.add(i == 3 ? "INSERT INTO jt_exp_src (id, s_long) VALUES (3, '')"
                        : "INSERT INTO jt_exp_src VALUES (" + i + ", " + i + ".25, '2024-02-" + (10 + i) + "', '2024-02-"
                            + (10 + i) + " 23:30:00.125', 'r" + i + "', 'héllo wörld " + i + "')");
                }
                sql(db, rows.toArray(new String[0]));
                // the dates go out from a JVM on Los Angeles time; strL goes out only where the driver has createClob
                String out = run(db.connect()
                    + J + "importResultSet \"SELECT * FROM jt_exp_src ORDER BY id\" 10 false true false\n"
                    + J + "exportResultSet in 1/3, args(jt_exp_dst 3 true)\n"
                    + J + "exportResultSet id d_num d_date t_ts s_short if id != 9 in 5/12, args(jt_exp_dst 3 true)\nmacro list\n"
                    + J + "exportResultSet id d_date t_ts " + (db.pg ? "" : "s_long ") + "in 1/3, args(jt_exp_dst 1 false)\nmacro list\n",
                    "-Duser.timezone=America/Los_Angeles");
                List<String> lines = lines(out);
                // The export without a varlist prints varlist required and returns 100.
                assertEquals("r(100);", lines.get(lines.indexOf("varlist required") + 1), db.name + out);
                // Rows 5 to 12 less id 9 make 7 rows of 5 columns.
                assertTrue(lines.contains("N: 7") && lines.contains("k: 5"), db.name + out);
                // The third export writes 3 rows; MariaDB also takes s_long, hence 4 columns.
                assertTrue(lines.contains("N: 3") && lines.contains("k: " + (db.pg ? 3 : 4)), db.name + out);
                assertEquals(1, lines.stream().filter(s -> s.startsWith("r(")).count(), db.name + out);
                // The query of id >= 5 returns exactly the 7 exported rows, so the row with id 99
                // is gone after the export with true. Dates and times match the source text
                // despite the child's Los Angeles zone, and MariaDB's six-digit fraction is
                // trimmed before comparing.
                assertEquals(List.of("5|5.25|2024-02-15|2024-02-15 23:30:00.125|r5", "6|6.25|2024-02-16|2024-02-16 23:30:00.125|r6",
                    "7|7.25|2024-02-17|2024-02-17 23:30:00.125|r7", "8|8.25|2024-02-18|2024-02-18 23:30:00.125|r8",
                    "10|10.25|2024-02-20|2024-02-20 23:30:00.125|r10", "11|11.25|2024-02-21|2024-02-21 23:30:00.125|r11",
                    "12|12.25|2024-02-22|2024-02-22 23:30:00.125|r12"),
                    query(db, "SELECT id, d_num, d_date, " + (db.pg ? "to_char(t_ts, 'YYYY-MM-DD HH24:MI:SS.MS')" : "date_format(t_ts, '%Y-%m-%d %H:%i:%s.%f')")
                        + ", s_short FROM jt_exp_dst WHERE id >= 5 ORDER BY id").stream().map(s -> s.replace("125000", "125")).toList());
                // The third export added rows 1 to 3 without removing the others. On PostgreSQL
                // s_long was not exported and stays NULL, and row 3's missing date and empty
                // s_long arrive as NULL.
                assertEquals(db.pg ? List.of("1|2024-02-11|NULL", "2|2024-02-12|NULL", "3|NULL|NULL")
                    : List.of("1|2024-02-11|héllo wörld 1", "2|2024-02-12|héllo wörld 2", "3|NULL|NULL"),
                    query(db, "SELECT id, d_date, s_long FROM jt_exp_dst WHERE id < 5 ORDER BY id"));
            } finally {
                sql(db, "DROP TABLE jt_exp_src", "DROP TABLE jt_exp_dst");
            }
        }
    }
}
