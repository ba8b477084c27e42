/*
 * Launches a local H2O cluster as a separate Java process and removes its files after a failed
 * launch. start builds the H2O arguments and a JVM command from the c(java_home) global, creates
 * or reuses the log directory, picks an ice root, may write a login file, then starts the process
 * and drains its input stream on a background thread. The public static fields hold the process
 * and the paths that cleanup may delete. start sets them, and exitOnError reads them through the
 * three delete methods, so cleanup removes only what start recorded.
 */
package com.fendanex.h2o.server;

import com.fendanex.h2o.StH2OUtil;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.util.Platform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class StH2OServer
{
    /**
     * Handle to the launched H2O process; it is assigned only when pb.start succeeds.
     */
    public static Process h2oprocess = null;

    /**
     * Log directory that deleteLogdir removes; start sets it back to null when the directory
     * already existed, so a user's directory is never deleted.
     */
    public static String h2ologdir = null;
    
    /**
     * Ice root that deleteICERoot removes, kept under the same rule as h2ologdir: null when the
     * directory existed before start.
     */
    public static String h2oiceroot = null;
    
    /**
     * Path of the temporary login file; it is set only when both username and password are given.
     */
    public static String h2ocredential = null;
    
    /**
     * Processor count of this JVM, used as the default thread count and as the upper bound; with 8
     * processors, nthreads 12 makes start return 198.
     */
    private static int maxthreads = Runtime.getRuntime().availableProcessors();

    private StH2OServer()
    {
    }

    /**
     * Returns 0 once the process has started, or 198 after printing an error; most null options
     * are left out of the command, but loglevel is always passed.
     */
    public static int start(String ip, String port, boolean ishttps,
            int nthreads, String maxmem, String minmem,
            String clustername, String logdir, String loglevel, String logsize,
            String iceroot, boolean bindToLocalhost, String username, String password, String h2ojar)
    {
        List<String> h2oargs = new ArrayList<String>();
        
        h2oargs.add("-ip");
        h2oargs.add(ip);

        // bind the web UI to the given ip
        if (bindToLocalhost) {
        	h2oargs.add("-web_ip");
        	h2oargs.add(ip);
        } 
        
        h2oargs.add("-port");
        h2oargs.add(port);

        // set threads number
        if (nthreads>0) {
            h2oargs.add("-nthreads");
            h2oargs.add(String.valueOf(nthreads));
        } else {
            // With nthreads 0 or below, no -nthreads flag is passed and the count becomes
            // maxthreads, so the check below cannot fail.
            nthreads = maxthreads;
        }

        // validation on threads number
        if (nthreads>maxthreads) {
            SFIToolkit.errorln("number of threads specified exceeds total number of threads " + maxthreads);
            return 198;
        }

        // turning off initializing XGBoost when cluster starts
        System.setProperty("sys.ai.h2o.ext.core.toggle.XGBoost", "False");

        // setting the active processor count property
        System.setProperty("sys.ai.h2o.activeProcessorCount", String.valueOf(maxthreads));

        // local variables
        File flogdir = null;
        boolean keepLogdir = false;
        boolean keepIceroot = false;
        String tmpd = null;
        String javabin = null;
        String cmd = null;
        
        // cmd call to java
        String javahome = Macro.getGlobal("c(java_home)");
        
        // check that c(java_home) is set
        if (javahome == null) {
            SFIToolkit.errorln("failed to start a local H2O cluster");
            SFIToolkit.errorln("    c(java_home) not found");
            return 198;
        }
        
        // remove / or \ if the char is at the end
        if (javahome.endsWith("/") || javahome.endsWith("\\")) {
            // Only one trailing separator is stripped, so "/opt/jdk/" becomes "/opt/jdk" and the
            // joined bin path has no doubled separator.
            javahome = javahome.substring(0, javahome.length() - 1);
        }

        // find the path java binary
        if (Platform.isMac()) {
            // A macOS JDK bundle keeps its binaries under Contents/Home/bin; when that folder is
            // absent, the plain bin layout is used.
            File binDir =
                    new File(javahome
                            + File.separator
                            + "Contents"
                            + File.separator
                            + "Home"
                            + File.separator
                            + "bin");
            if (binDir.exists()) {
                javabin = binDir.getPath();
            } else {
                javabin = javahome + File.separator + "bin";
            }

        } else {
            javabin = javahome + File.separator + "bin";
        }

        // Find path to java
        if (Platform.isWindows()) {
            cmd = javabin + File.separator + "java.exe";
        } else {
            cmd = javabin + File.separator + "java";
        }

        // java command to start h2o cluster
        List<String> commands = new ArrayList<String>();
        commands.add(cmd);

        // set JVM memory options
        if (maxmem!=null) {
            commands.add("-Xmx" + maxmem);
        }

        if (minmem!=null) {
            commands.add("-Xms" + minmem);
        }

        // add jar
        commands.add("-jar");
        // The jar path is made absolute because the working directory is later set to the java bin
        // directory, where a relative path would resolve differently.
        commands.add(SFIToolkit.resolvePath(h2ojar).getAbsolutePath());
        
        
        // credential file
        File credential = null;
        
        // output stream for credential file
        FileWriter fw = null;

        try {
            // this is the log directory for H2O cluster
            if (logdir!=null) {
                logdir = logdir.trim();
                tmpd = SFIToolkit.resolvePath(logdir).getAbsolutePath();
            } else {
                tmpd = StH2OUtil.getTempDirectory();
            }

            flogdir = new File(tmpd);
            // This is recorded before mkdir so that only a directory created here is marked for
            // deletion; mkdir creates just the last path element, so a missing parent makes start
            // return 198.
            keepLogdir = flogdir.exists();
            if (!flogdir.exists()) {
                boolean created = flogdir.mkdir();
                if (!created) {
                    SFIToolkit.errorln("failed to write log");
                    return 198;
                }
            }

            // remember the log directory so it can be cleaned up later
            h2ologdir = flogdir.getAbsolutePath();

            if (iceroot!=null) {
                iceroot = iceroot.trim();
                h2oiceroot = SFIToolkit.resolvePath(iceroot).getAbsolutePath();
            } else {
                h2oiceroot = StH2OUtil.getTempDirectory();
            }

            // The ice root is not created here; only whether it already existed is recorded, for
            // cleanup.
            keepIceroot = new File(h2oiceroot).exists();

            // store ice_root
            h2oargs.add("-ice_root");
            h2oargs.add(h2oiceroot);

            // store log_dir
            h2oargs.add("-log_dir");
            h2oargs.add(h2ologdir);

            // A directory that was there before is the user's: exitOnError leaves it.
            if (keepLogdir) {
                // The fields are cleared only after both paths were added to h2oargs, since the
                // command still needs them even when cleanup must skip them.
                h2ologdir = null;
            }
            if (keepIceroot) {
                h2oiceroot = null;
            }

            // store log level
            h2oargs.add("-log_level");
            h2oargs.add(loglevel);
            
            // add log file size
            if (logsize!=null) {
                h2oargs.add("-max_log_file_size");
                h2oargs.add(logsize);
            }

            // add clustername
            h2oargs.add("-name");
            if (clustername!=null) {
                h2oargs.add(clustername);
            } else {
                // The temp name makes the default cluster name differ between calls.
                h2oargs.add("H2O_from_stata" + SFIToolkit.getTempName());
            }

            // set up authentication if user inputs username and password
            if (username!=null && password!=null) {
                h2ocredential = SFIToolkit.getTempFile();
                credential = new File(h2ocredential);
                fw = new FileWriter(credential);
                // The login file holds the single line "username: password" and is handed to H2O
                // through -hash_login and -login_conf.
                fw.write(username + ": " + password);
                fw.close();

                // enable login file
                h2oargs.add("-hash_login");

                // pass login file
                h2oargs.add("-login_conf");
                h2oargs.add(h2ocredential);
            }

            // force allow_unsupported_java
            h2oargs.add("-allow_unsupported_java");

            ProcessBuilder pb = null;

            // the working directory is the java binary directory
            File workDir = new File(javabin);

            // Java command arguments
            commands.addAll(h2oargs);
            
            // start the process
            pb = new ProcessBuilder(commands);
            // Both output streams are discarded, so the child's output is not read through pipes
            // here.
            pb.redirectError(ProcessBuilder.Redirect.DISCARD);
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            pb.directory(workDir);
            h2oprocess = pb.start();
            
            // The stream is drained on its own thread so start can return at once instead of
            // waiting for the process to close it.
            new Thread(new Runnable() {
                public void run() {
                    flushResponse(h2oprocess.getInputStream());
                }
            }).start();
        }
        catch (Exception e)
        {
            // A SecurityException returns without cleanup, while any other failure, such as an
            // IOException from the FileWriter or pb.start, first runs exitOnError.
            if (e instanceof SecurityException) {
                SFIToolkit.errorln("failed to write log");
                return 198;
            }
            else {
                exitOnError();
                SFIToolkit.errorln("failed to start a local H2O cluster");
                return 198;
            }
        }

        return 0;
    }

    private static void flushResponse(InputStream is)
    {
        // The stream is read 1024 bytes at a time until read returns -1; the collected bytes are
        // not used after the loop.
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        try {
            while ((length = is.read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }
            result.flush();
            result.close();
            is.close();
        }
        catch (Exception e) {
            // output is only drained, errors are ignored
        }
    }

    /**
     * Each step is skipped when its field is null, so only a log directory, ice root or login file
     * that start recorded is removed.
     */
    public static void exitOnError() {
        deleteLogdir();
        deleteICERoot();
        deleteConfidential();
    }

    private static void deleteLogdir() {
        if (h2ologdir!=null) {
            File flogdir = new File(h2ologdir);
            if (flogdir.exists()) {
                String[] entries = flogdir.list();
                // Every entry is deleted with File.delete and the false results are ignored; the
                // directory goes last because File.delete removes only an empty directory.
                for(String s: entries) {   
                    File currentFile = new File(flogdir.getPath(), s);
                    currentFile.delete();
                }
                flogdir.delete();
            }
        }
    }

    private static void deleteICERoot() {
        if (h2oiceroot!=null) {
            File ficedir = new File(h2oiceroot);
            if (ficedir.exists()) {
                String[] entries = ficedir.list();
                // The same entry-then-directory order as in deleteLogdir is used for the ice root.
                for(String s: entries) {   
                    File currentFile = new File(ficedir.getPath(), s);
                    currentFile.delete();
                }
                ficedir.delete();
            }
        }
    }

    /**
     * This method is public, so it can be called after a successful start to remove the login
     * file, which holds the password in plain text.
     */
    public static void deleteConfidential() {
        if (h2ocredential!=null) {
            File credential = new File(h2ocredential);
            if (credential.exists()) {
                credential.delete();
            }
        }
    }
}
