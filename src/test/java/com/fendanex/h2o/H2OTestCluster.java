package com.fendanex.h2o;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import com.fendanex.Javacall;

/**
 * The one local H2O cluster that the H2O tests of a test run share. start() starts it through
 * the runner (StH2O init with h2ojar = BUILD_DIR/h2o.jar, h2oport = PORT, h2omaxmem 2g and
 * h2oclustername = NAME), and it stays up until the JVM exits, when StH2O's exit hook stops it.
 * run() runs a script in this JVM, so its javacalls see the plug-in state of the earlier ones
 * (the cluster, the current frame); locals also stay set from one script to the next.
 */
public final class H2OTestCluster {
    /** The cluster's port: system property h2o.test.port, else 54321. */
    public static final int PORT = Integer.getInteger("h2o.test.port", 54321);

    /**
     * The cluster's name. Servers of one name join one cloud, and a name of its own keeps it
     * apart from the servers that other test runs start at the same time.
     */
    public static final String NAME = "h2otest" + PORT;

    /** The build directory: it holds classes/, lib/ and h2o.jar. */
    public static final File BUILD_DIR = buildDir();

    private static boolean started = false;

    private H2OTestCluster() {
    }

    private static File buildDir() {
        try {
            return new File(Javacall.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the cluster on the first call; later calls do nothing. */
    public static synchronized void start() {
        if (started) return;
        String out = run("local h2ojar " + new File(BUILD_DIR, "h2o.jar").getAbsolutePath() + "\n"
            + "local h2oport " + PORT + "\n"
            + "local h2omaxmem 2g\n"
            + "local h2oclustername " + NAME + "\n"
            + "javacall com.fendanex.h2o.StH2O init\n"
            + "local h2oclustername\n");
        if (!out.contains("Starting a new cluster") && !out.contains("Successful")) {
            throw new IllegalStateException("the test cluster did not start:\n" + out);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> run("javacall com.fendanex.h2o.StH2O shutdownOnStataExit")));
        started = true;
    }

    /** Runs the lines of script through the runner; returns what they printed (out and err). */
    public static synchronized String run(String script) {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(buf, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        System.setErr(capture);
        try {
            Javacall.run(new BufferedReader(new StringReader(script)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        String text = buf.toString(StandardCharsets.UTF_8);
        out.print(text);
        return text;
    }
}
