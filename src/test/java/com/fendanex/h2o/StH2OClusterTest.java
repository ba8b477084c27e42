/*
 * Exercises the cluster commands of StH2O by feeding scripts of local macros and javacall lines to
 * the runner and matching the text they print. Tests that only query or change the shared cluster
 * run in this JVM through H2OTestCluster.run, which keeps plug-in state and locals between
 * scripts, so each such script clears the locals it set before it ends. Tests that start, stop or
 * separately connect to a server spawn a child JVM with runJvm, each on its own port offset from
 * the shared one, and afterwards probe ports over HTTP to see which servers are still up.
 */
package com.fendanex.h2o;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The cluster commands of StH2O, run through the runner. Most use the shared test cluster; those
 * that start a second server run the runner in a JVM of their own (StH2O holds one cluster per
 * JVM), each on its own port.
 */
class StH2OClusterTest {
    private static final int PORT = H2OTestCluster.PORT;
    /**
     * Each second server gets its own port at an even offset from PORT, so none collides with the
     * shared cluster or with another test's server, and the port between each pair stays unused;
     * the HTTPS test uses PORT + 10, past all of these.
     */
    private static final int AUTH_PORT = PORT + 2;
    private static final int SHUTDOWN_PORT = PORT + 4;
    private static final int EXIT_PORT = PORT + 6;
    private static final int JAR_PORT = PORT + 8;
    /**
     * Absolute path of the jar the build ships, in the form that init and setJar take it.
     */
    private static final String JAR = new File(H2OTestCluster.BUILD_DIR, "h2o.jar").getAbsolutePath();

    /**
     * Static, so the class-level setup and cleanup and every test share one directory, created
     * once for the class.
     */
    @TempDir
    static Path tmp;

    @BeforeAll
    static void startCluster() {
        // Starts the shared cluster only on the first call in the test run; other H2O test classes
        // reuse it.
        H2OTestCluster.start();
    }

    /** Stops any server a failed test left running on the ports of this class. */
    @AfterAll
    static void stopSecondServers() {
        // The pattern needs a space after the port number, so for port 54323 a command line
        // holding "-port 543230" does not match; the HTTPS server is not in this list and is
        // stopped in its own test.
        for (int port : new int[] { AUTH_PORT, SHUTDOWN_PORT, EXIT_PORT, JAR_PORT }) {
            ProcessHandle.allProcesses()
                .filter(p -> p.info().commandLine().orElse("").matches(".*h2o\\.jar.* -port " + port + " .*"))
                .forEach(ProcessHandle::destroy);
        }
    }

    /** Runs the script with the runner in a new JVM; returns what it printed. */
    private static String runJvm(String script, String userHome, String path) throws Exception {
        // The child runner takes a script path as its argument, so the script goes to a file under
        // tmp.
        Path f = Files.createTempFile(tmp, "script", ".do");
        Files.write(f, script.getBytes(StandardCharsets.UTF_8));
        String cp = new File(H2OTestCluster.BUILD_DIR, "classes") + File.pathSeparator
            + new File(H2OTestCluster.BUILD_DIR, "lib") + File.separator + "*";
        // The child runs the same java as this JVM; user.home falls back to tmp, so preference
        // files the runner writes land there and not in the real home.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Duser.home=" + (userHome == null ? tmp.toString() : userHome), "-cp", cp,
            "com.fendanex.Javacall", f.toString());
        // A given PATH replaces the inherited one, which lets a test put its own executable first.
        if (path != null) pb.environment().put("PATH", path);
        // Merging standard error into the output puts error messages and codes into the returned
        // text.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        // readAllBytes blocks until the child closes its output, normally when it exits; waitFor
        // then bounds any remaining wait at 60 seconds, and its result is not checked.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor(60, TimeUnit.SECONDS);
        System.out.print(out);
        return out;
    }

    /** init of a second server; its own name keeps it out of the cloud of the others. */
    private static String init(int port, String more) {
        // Example: init(54323, "") sets h2oport 54323 and h2oclustername h2otest54323, giving the
        // server a cloud of its own; more goes before the javacall, so any extra locals in it
        // apply to this init.
        return "local h2ojar " + JAR + "\nlocal h2oport " + port + "\nlocal h2omaxmem 1g\n"
            + "local h2oclustername h2otest" + port + "\n" + more
            + "javacall com.fendanex.h2o.StH2O init\n";
    }

    /** True when the H2O REST API answers at port, with any status. */
    private static boolean answers(int port) {
        try {
            // The request only tests whether something accepts the connection: any HTTP status
            // counts as an answer, while a refused connection or a connect timeout after 2 seconds
            // returns false.
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/3/Cloud").openConnection();
            c.setConnectTimeout(2000);
            c.getResponseCode();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    void initStartsALocalClusterThatQueryDetailReports() {
        // query reports node details while local detail is set; return list then prints the r()
        // results that query left, and the last init, with the cluster already up, only reports
        // it.
        String out = H2OTestCluster.run("local detail detail\n"
            + "javacall com.fendanex.h2o.StH2O query\n"
            + "local detail\n"
            + "return list\n"
            + "javacall com.fendanex.h2o.StH2O init\n");
        assertTrue(out.contains("Cluster is running at http://127.0.0.1:" + PORT + "."), out);
        assertTrue(out.contains("Node Details:"), out);
        assertTrue(out.contains("IP:                        127.0.0.1:" + PORT), out);
        assertTrue(out.contains("r(nodes) = 1"), out);
        // The version of the h2o.jar the build ships.
        assertTrue(out.contains("r(version) : \"3.40.0.4\""), out);
        assertTrue(out.contains("r(url) : \"http://127.0.0.1:" + PORT + "\""), out);
        // a second init only reports the running cluster
        assertTrue(out.contains("An H2O connection is already established at http://127.0.0.1:" + PORT + "."), out);
    }

    @Test
    void initRejectsMinmemAboveMaxmemAndABadSize() {
        // The first init has minmem 2g above maxmem 1g; the second has minmem cleared and the
        // invalid size 2x; the last line sets maxmem back to 2g, the value the shared cluster
        // started with.
        String out = H2OTestCluster.run("local h2omaxmem 1g\nlocal h2ominmem 2g\n"
            + "javacall com.fendanex.h2o.StH2O init\n"
            + "local h2ominmem\nlocal h2omaxmem 2x\n"
            + "javacall com.fendanex.h2o.StH2O init\n"
            + "local h2omaxmem 2g\n");
        assertTrue(out.contains("must be greater than the value specified in option {bf:minmem()}"), out);
        assertTrue(out.contains("invalid {bf:maxmem()} specified"), out);
        // split with limit -1 keeps trailing empty strings, so the piece count minus one is
        // exactly the number of r(198); occurrences: both inits must fail.
        assertEquals(2, out.split("r\\(198\\);", -1).length - 1, out);
    }

    @Test
    void listExtensionsPrintsAllApiOrCore() {
        // Run once with coreext and apiext unset and once with apiext set; both runs must print
        // the same line.
        String out = H2OTestCluster.run("local coreext\nlocal apiext\n"
            + "javacall com.fendanex.h2o.StH2O listExtensions\n"
            + "local apiext apiext\n"
            + "javacall com.fendanex.h2o.StH2O listExtensions\n"
            + "local apiext\n");
        // 3.40.0.4 has API extensions only: the list has no stray separators
        assertEquals(2, out.lines().filter(l -> l.equals("Algos, Core V3, Core V4")).count(), out);
    }

    @Test
    void listTimeZonesMatchesAPattern() {
        // A pattern with asterisks; the second one matches no zone, which must print the not-found
        // message and r(111).
        String out = H2OTestCluster.run("local pattern *Berlin*\n"
            + "javacall com.fendanex.h2o.StH2O listTimeZones\n"
            + "local pattern Nowhere/*\n"
            + "javacall com.fendanex.h2o.StH2O listTimeZones\n"
            + "local pattern\n");
        // (?s) lets .* span lines, so the offset and zone name only need to share one line,
        // separated by spaces.
        assertTrue(out.matches("(?s).*\\+01:00 +Europe/Berlin.*"), out);
        assertFalse(out.contains("Europe/Paris"), out);
        assertTrue(out.contains("timezone matching {bf:Nowhere/} not found"), out);
        assertTrue(out.contains("r(111);"), out);
    }

    @Test
    void setTimeZoneChangesTheParsingTimeZone() {
        // New_York is set and shown by query, Not/AZone is the only command that fails with 198,
        // and UTC is set last so later tests on the shared cluster parse in UTC.
        String out = H2OTestCluster.run("local tz America/New_York\n"
            + "javacall com.fendanex.h2o.StH2O setTimeZone\n"
            + "javacall com.fendanex.h2o.StH2O query\n"
            + "local tz Not/AZone\n"
            + "javacall com.fendanex.h2o.StH2O setTimeZone\n"
            + "local tz UTC\n"
            + "javacall com.fendanex.h2o.StH2O setTimeZone\n"
            + "local tz\n");
        assertTrue(out.contains("H2O data parsing timezone: America/New_York"), out);
        assertTrue(out.contains("failed to set the time zone"), out);
        assertEquals(1, out.split("r\\(198\\);", -1).length - 1, out);
    }

    @Test
    void setProgressTurnsTheJobProgressOffAndOn() throws Exception {
        Path csv = tmp.resolve("progress.csv");
        // A two-row CSV, enough to start an import job that reports progress.
        Files.write(csv, "x,y\n1,2\n3,4\n".getBytes(StandardCharsets.UTF_8));
        // replace lets the second import overwrite the frame named progress that the first one
        // created.
        String importfr = "local imfile " + csv + "\nlocal destframe progress\nlocal header 1\nlocal replace replace\n"
            + "javacall com.fendanex.h2o.StH2O importfr\n";
        String off = H2OTestCluster.run("local progress off\njavacall com.fendanex.h2o.StH2O setProgress\n" + importfr);
        // The import locals are cleared only after the second run, since the shared runner keeps
        // them between scripts; setProgress was last called with on, so progress stays on for
        // later tests.
        String on = H2OTestCluster.run("local progress on\njavacall com.fendanex.h2o.StH2O setProgress\n" + importfr
            + "local imfile\nlocal destframe\nlocal header\nlocal replace\nlocal progress\n");
        assertFalse(off.contains("Progress (%)"), off);
        assertTrue(on.contains("Progress (%)"), on);
        assertFalse(on.contains("r("), on);
    }

    @Test
    void setJarRecordsAJarThatInitStartsAndGetJarReports() throws Exception {
        // refused while a cluster runs
        String running = H2OTestCluster.run("javacall com.fendanex.h2o.StH2O setJar " + tmp + " " + JAR + "\n");
        // setJar must fail with r(498) while the shared cluster runs in this JVM.
        assertTrue(running.contains("r(498);"), running);

        // A fresh home for the child, so its preference file starts absent and can be read back
        // afterwards.
        Path home = Files.createTempDirectory(tmp, "home");
        // A jar from lib whose name starts with json-simple, a real jar that is not H2O; indexing
        // [0] throws if lib holds none.
        String lib = new File(H2OTestCluster.BUILD_DIR, "lib").listFiles((d, n) -> n.startsWith("json-simple"))[0].getPath();
        // A zip with a single entry and no manifest, which setJar must also reject.
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(tmp.resolve("nomanifest.jar")))) {
            z.putNextEntry(new ZipEntry("a.txt"));
        }
        // Three rejected files, then h2o.jar from the build directory with persist; init then runs
        // with no h2ojar local, so it can only start from the recorded jar, on JAR_PORT, and the
        // exit hook stops that server.
        String out = runJvm("javacall com.fendanex.h2o.StH2O setJar " + tmp + " notajar.txt\n"
            + "javacall com.fendanex.h2o.StH2O setJar " + tmp + " " + lib + "\n"
            + "javacall com.fendanex.h2o.StH2O setJar " + tmp + " nomanifest.jar\n"
            + "javacall com.fendanex.h2o.StH2O setJar " + H2OTestCluster.BUILD_DIR + " h2o.jar persist\n"
            + "javacall com.fendanex.h2o.StH2O getJar\n"
            + "macro list\n"
            + "local h2oport " + JAR_PORT + "\nlocal h2omaxmem 1g\nlocal h2oclustername h2otest" + JAR_PORT + "\n"
            + "javacall com.fendanex.h2o.StH2O init\n"
            + "javacall com.fendanex.h2o.StH2O shutdownOnStataExit\n", home.toString(), null);
        assertTrue(out.contains("{bf:notajar.txt} is not a valid Java Archive (.jar) file"), out);
        assertTrue(out.contains("{bf:" + lib + "} is not a valid Java Archive (.jar) file"), out);
        assertTrue(out.contains("{bf:nomanifest.jar} is not a valid Java Archive (.jar) file"), out);
        assertTrue(out.contains("({bf:h2o_jar} preference recorded)"), out);
        assertTrue(out.contains("_ST__H2O_JAR_PREF: " + JAR), out);
        assertTrue(out.contains("Starting a new cluster running at http://127.0.0.1:" + JAR_PORT + "."), out);
        // The persisted preference lives under the given home, in .fendanex/prefs.properties.
        String prefs = Files.readString(home.resolve(".fendanex/prefs.properties"));
        assertTrue(prefs.contains("sth2o.h2ojar="), prefs);

        // a new session finds the saved preference
        String next = runJvm("javacall com.fendanex.h2o.StH2O getJar\nmacro list\n", home.toString(), null);
        assertTrue(next.contains("_ST__H2O_JAR_PREF: " + JAR), next);
        assertFalse(answers(JAR_PORT));
    }

    @Test
    void aFailedStartLeavesTheFilesOfTheGivenLogDirAndIceRoot() throws Exception {
        Path logs = Files.createDirectories(tmp.resolve("logs"));
        Path ice = Files.createDirectories(tmp.resolve("ice"));
        // Empty marker files: both must survive the failed start, so init must not delete the
        // contents of the log directory or ice root it was given.
        Files.write(logs.resolve("keep.txt"), new byte[0]);
        Files.write(ice.resolve("keep.txt"), new byte[0]);
        // a jar that is no H2O: its process ends at once
        String lib = new File(H2OTestCluster.BUILD_DIR, "lib").listFiles((d, n) -> n.startsWith("json-simple"))[0].getPath();
        // With the json-simple jar as h2ojar, init must report a failed start; SHUTDOWN_PORT is
        // reused here since no server comes up on it.
        String out = runJvm("local h2ojar " + lib + "\nlocal h2oport " + SHUTDOWN_PORT + "\nlocal h2ologdir " + logs
            + "\nlocal h2oiceroot " + ice + "\njavacall com.fendanex.h2o.StH2O init\n", null, null);
        assertTrue(out.contains("failed to start a local H2O cluster"), out);
        assertTrue(Files.exists(logs.resolve("keep.txt")) && Files.exists(ice.resolve("keep.txt")), out);
    }

    @Test
    void initWithCredentialsNeedsThemToConnectAndClearCredentialsForgetsThem() throws Exception {
        // The server starts with a username and password; queryCredentials must mask the password,
        // connect without credentials after the disconnect must fail with not found, and connect
        // with them must succeed before clearCredentials empties the store.
        String out = runJvm(init(AUTH_PORT, "local h2ousername alice\nlocal h2opassword s3cret\n")
            + "javacall com.fendanex.h2o.StH2O queryCredentials\n"
            + "javacall com.fendanex.h2o.StH2O disconnect\n"
            + "local h2ousername\nlocal h2opassword\n"
            + "javacall com.fendanex.h2o.StH2O connect\n"
            + "local h2ousername alice\nlocal h2opassword s3cret\n"
            + "javacall com.fendanex.h2o.StH2O connect\n"
            + "javacall com.fendanex.h2o.StH2O clearCredentials\n"
            + "javacall com.fendanex.h2o.StH2O queryCredentials\n"
            // reached with connect after the disconnect, the cluster is a connected one, which
            // the exit hook leaves running
            + "local force force\njavacall com.fendanex.h2o.StH2O shutdown\n", null, null);
        assertTrue(out.contains("Starting a new cluster running at http://127.0.0.1:" + AUTH_PORT + "."), out);
        assertTrue(out.contains("Username: alice"), out);
        assertTrue(out.contains("Password: ******"), out);
        assertFalse(out.contains("s3cret"), out);
        assertTrue(out.contains("H2O cluster running at http://127.0.0.1:" + AUTH_PORT + " not found"), out);
        assertTrue(out.contains(". Successful."), out);
        assertTrue(out.contains("(credentials cleared)"), out);
        assertTrue(out.contains("no credentials stored"), out);
        // The server can take time to stop after shutdown, so the port is polled for up to 100 ×
        // 100 ms, ten seconds, before the check.
        for (int i = 0; i < 100 && answers(AUTH_PORT); i++) Thread.sleep(100);
        assertFalse(answers(AUTH_PORT));
    }

    @Test
    void flowStartsTheOpenerWithTheClusterUrl() throws Exception {
        // An executable shell script in its own bin directory writes its first argument to
        // opened.txt; with that directory first on the child's PATH, the script is what flow runs
        // with the cluster url.
        Path bin = Files.createTempDirectory(tmp, "bin");
        Path opened = tmp.resolve("opened.txt");
        Path firefox = bin.resolve("firefox");
        Files.write(firefox, ("#!/bin/sh\necho \"$1\" > " + opened + "\n").getBytes(StandardCharsets.UTF_8));
        // Without the execute bit the PATH lookup skips the script.
        firefox.toFile().setExecutable(true);
        String out = runJvm("local h2oport " + PORT + "\n"
            + "javacall com.fendanex.h2o.StH2O connect\n"
            + "javacall com.fendanex.h2o.StH2O flow\n", null, bin + File.pathSeparator + System.getenv("PATH"));
        assertTrue(out.contains("connect to http://127.0.0.1:" + PORT), out);
        // The opener runs on its own after flow returns, so the file is awaited for up to 50 × 100
        // ms.
        for (int i = 0; i < 50 && !Files.exists(opened); i++) Thread.sleep(100);
        // trim drops the newline that echo appends.
        assertEquals("http://127.0.0.1:" + PORT, Files.readString(opened).trim());
    }

    @Test
    void disconnectThenConnectToTheRunningClusterOfTheGivenName() throws Exception {
        // in a JVM of its own: the shared cluster, reached again with connect, would be left
        // running at exit
        String out = runJvm("local h2oport " + PORT + "\n"
            + "javacall com.fendanex.h2o.StH2O connect\n"
            + "javacall com.fendanex.h2o.StH2O disconnect\n"
            + "javacall com.fendanex.h2o.StH2O query\n"
            + "local h2oclustername other\n"
            + "javacall com.fendanex.h2o.StH2O connect\n"
            + "local h2oclustername " + H2OTestCluster.NAME + "\n"
            + "local h2ourl http://127.0.0.1:70000\n"
            + "javacall com.fendanex.h2o.StH2O connect\n"
            // a url ending in "/" connects as the same url without it
            + "local h2ourl http://127.0.0.1:" + PORT + "/\n"
            + "local h2ocheckversion checkversion\n"
            + "javacall com.fendanex.h2o.StH2O connect\n"
            + "javacall com.fendanex.h2o.StH2O query\n", null, null);
        assertTrue(out.contains("connection closed"), out);
        assertTrue(out.contains("no H2O cluster is running"), out);
        assertTrue(out.contains("H2O cluster {bf:other} not found; the cluster running at http://127.0.0.1:"
            + PORT + " is {bf:" + H2OTestCluster.NAME + "}"), out);
        // 70000 lies outside 1 to 65535.
        assertTrue(out.contains("port number in option {bf:url} requires a positive integer between 1 and 65535"), out);
        // Two successes, the first connect by port and the last by url; both print the url without
        // a trailing slash.
        assertEquals(2, out.split("Connecting to the H2O cluster running at http://127.0.0.1:" + PORT
            + "\\{txt\\}\\. Successful\\.", -1).length - 1, out);
        // the cluster is of the version the build ships
        assertFalse(out.contains("does not match"), out);
        assertTrue(out.contains("Cluster is running at http://127.0.0.1:" + PORT + "."), out);
        // Three of the failing commands must end with r(198).
        assertEquals(3, out.split("r\\(198\\);", -1).length - 1, out);
    }

    @Test
    void connectOverHttpsTrustsTheGivenTrustStoreOrAnyServerWhenInsecure() throws Exception {
        int port = PORT + 10;
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        String ks = tmp.resolve("server.jks").toString();
        String ts = tmp.resolve("trust.jks").toString();
        String cer = tmp.resolve("server.cer").toString();
        for (String[] cmd : new String[][] {
            { keytool, "-genkeypair", "-keystore", ks, "-storepass", "secret", "-keypass", "secret", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-alias", "h2o", "-ext", "SAN=ip:127.0.0.1", "-validity", "2" },
            { keytool, "-exportcert", "-keystore", ks, "-storepass", "secret", "-alias", "h2o", "-file", cer },
            { keytool, "-importcert", "-noprompt", "-keystore", ts, "-storepass", "trustme", "-alias", "h2o", "-file", cer } }) {
            // Each keytool step must exit with 0 before the server starts.
            assertEquals(0, new ProcessBuilder(cmd).redirectErrorStream(true).start().waitFor());
        }
        // the plug-in starts no https server: this one is started as H2O documents it
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Xmx1g",
            "-jar", JAR, "-ip", "127.0.0.1", "-port", String.valueOf(port), "-name", "h2otest" + port,
            "-jks", ks, "-jks_pass", "secret").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // Order: https with the JVM's default trust fails, the trust store with a wrong
            // password fails to load, the right password succeeds, and after a disconnect insecure
            // succeeds with no trust store.
            String out = runJvm("local h2oport " + port + "\nlocal h2ohttps https\n"
                + "javacall com.fendanex.h2o.StH2O connect\n"
                + "local h2otruststore " + ts + "\nlocal h2otrustpass wrong!\n"
                + "javacall com.fendanex.h2o.StH2O connect\n"
                + "local h2otrustpass trustme\n"
                + "javacall com.fendanex.h2o.StH2O connect\n"
                + "javacall com.fendanex.h2o.StH2O disconnect\n"
                + "local h2otruststore\nlocal h2otrustpass\nlocal h2oinsecure insecure\n"
                + "javacall com.fendanex.h2o.StH2O connect\n", null, null);
            String https = "https://127.0.0.1:" + port;
            // the JVM does not trust the server's own certificate
            assertTrue(out.contains("H2O cluster running at " + https + " not found"), out);
            assertTrue(out.contains("failed to load the trust store {bf:" + ts + "}"), out);
            // Two successful connects: the one with the right trust store password and the
            // insecure one.
            assertEquals(2, out.split("Connecting to the H2O cluster running at " + https + "\\{txt\\}\\. Successful\\.", -1).length - 1, out);
            assertTrue(out.contains("H2O connection url:        " + https), out);
        } finally {
            // The server is destroyed even when an assertion fails; the class cleanup does not
            // look at this port.
            server.destroy();
            server.waitFor(30, TimeUnit.SECONDS);
        }
    }

    @Test
    void clearForgetsTheCurrentFrame() throws Exception {
        Path csv = tmp.resolve("clear.csv");
        Files.write(csv, "x\n1\n".getBytes(StandardCharsets.UTF_8));
        // current makes the imported frame the current one; pwffr prints it before and after
        // clear.
        String out = H2OTestCluster.run("local imfile " + csv + "\nlocal destframe clearme\nlocal header 1\n"
            + "local replace replace\nlocal current current\n"
            + "javacall com.fendanex.h2o.StH2O importfr\n"
            + "javacall com.fendanex.h2o.StH2O pwffr\n"
            + "javacall com.fendanex.h2o.StH2O clear\n"
            + "javacall com.fendanex.h2o.StH2O pwffr\n"
            + "local imfile\nlocal destframe\nlocal header\nlocal replace\nlocal current\n");
        // If the not-set message is missing, cleared is -1 and the comparison on the next line
        // fails as well.
        int cleared = out.indexOf("working H2O frame is not set");
        assertTrue(out.indexOf("current H2O frame: clearme") >= 0 && out.indexOf("clearme") < cleared, out);
    }

    @Test
    void shutdownNeedsForceAndThenStopsTheServer() throws Exception {
        // Without force, shutdown is declined and query still finds the server; with force it
        // stops, and the second query finds no cluster.
        String out = runJvm(init(SHUTDOWN_PORT, "")
            + "local force\n"
            + "javacall com.fendanex.h2o.StH2O shutdown\n"
            + "javacall com.fendanex.h2o.StH2O query\n"
            + "local force force\n"
            + "javacall com.fendanex.h2o.StH2O shutdown\n"
            + "javacall com.fendanex.h2o.StH2O query\n", null, null);
        // The decline message names the cluster that is still running.
        assertTrue(out.contains("no; current H2O cluster is running at http://127.0.0.1:" + SHUTDOWN_PORT), out);
        assertTrue(out.contains("Cluster is running at http://127.0.0.1:" + SHUTDOWN_PORT + "."), out);
        assertTrue(out.contains("The cluster running at http://127.0.0.1:" + SHUTDOWN_PORT + " shut down successfully."), out);
        assertTrue(out.contains("no H2O cluster is running"), out);
        assertFalse(answers(SHUTDOWN_PORT));
    }

    @Test
    void exitHookStopsALocalServerOnlyAndLeavesAConnectedOne() throws Exception {
        // The child starts its own server and calls the exit hook directly; the server must no
        // longer answer once the child has ended.
        String out = runJvm(init(EXIT_PORT, "")
            + "javacall com.fendanex.h2o.StH2O shutdownOnStataExit\n", null, null);
        assertTrue(out.contains("Starting a new cluster running at http://127.0.0.1:" + EXIT_PORT + "."), out);
        assertFalse(answers(EXIT_PORT));

        // A child that only connects to the shared cluster must leave it running after the hook.
        String connected = runJvm("local h2oport " + PORT + "\n"
            + "javacall com.fendanex.h2o.StH2O connect\n"
            + "javacall com.fendanex.h2o.StH2O shutdownOnStataExit\n", null, null);
        assertTrue(connected.contains(". Successful."), connected);
        assertTrue(answers(PORT));

        // after a disconnect, a cluster reached with connect is a connected one: neither the hook
        // nor shutdown acts on the local cluster that was left, which stays up
        String other = runJvm(init(SHUTDOWN_PORT, "") + "javacall com.fendanex.h2o.StH2O disconnect\n"
            + init(EXIT_PORT, "") + "javacall com.fendanex.h2o.StH2O disconnect\n"
            + "local h2oport " + SHUTDOWN_PORT + "\nlocal h2oclustername h2otest" + SHUTDOWN_PORT + "\n"
            + "javacall com.fendanex.h2o.StH2O connect\n"
            + "javacall com.fendanex.h2o.StH2O shutdownOnStataExit\n"
            + "javacall com.fendanex.h2o.StH2O query\n"
            + "local force force\njavacall com.fendanex.h2o.StH2O shutdown\n"
            + "local h2oport " + EXIT_PORT + "\nlocal h2oclustername h2otest" + EXIT_PORT + "\n"
            + "javacall com.fendanex.h2o.StH2O connect\n"
            + "javacall com.fendanex.h2o.StH2O shutdown\n", null, null);
        // The query after the hook must still report the first server, reached with connect, and
        // the second, also reached with connect, must shut down; force is still set from the
        // earlier line.
        assertTrue(other.contains("Cluster is running at http://127.0.0.1:" + SHUTDOWN_PORT + "."), other);
        assertTrue(other.contains("Connecting to the H2O cluster running at http://127.0.0.1:" + EXIT_PORT + "{txt}. Successful."), other);
        assertTrue(other.contains("The cluster running at http://127.0.0.1:" + EXIT_PORT + " shut down successfully."), other);
        // No command in that child may print an error code.
        assertFalse(other.contains("r("), other);
        // Both ports are polled for up to ten seconds, and both must stop answering after the
        // child ends.
        for (int i = 0; i < 100 && (answers(SHUTDOWN_PORT) || answers(EXIT_PORT)); i++) Thread.sleep(100);
        assertFalse(answers(SHUTDOWN_PORT) || answers(EXIT_PORT));
    }
}
