/*
 * Connects Stata commands to an H2O cluster. Each public static method reads its options from
 * Stata local macros through Macro.getLocal, checks or converts them, and passes them to the
 * cluster object or to the frame, model, estimates or tree drivers, returning a Stata return code.
 * Two static fields hold the session: isRunning and the single StH2OCluster handle. init or
 * connect must succeed first, because nearly every other command starts with checkCluster, which
 * refuses with 198 until then. disconnect, a forced shutdown and shutdownOnStataExit reset both
 * fields together with isLocalServer. setJar, getJar, the credential methods, doEstatGridQuery and
 * doPostEstFrameQuery run without that guard.
 */
package com.fendanex.h2o;

import com.fendanex.h2o.frame.StH2OFrame;
import com.fendanex.h2o.frame.StH2OFrameDriver;
import com.fendanex.h2o.frame.StH2OFrameUtil;
import com.fendanex.h2o.model.StH2OEstimatesDriver;
import com.fendanex.h2o.model.StH2OGBMParameters;
import com.fendanex.h2o.model.StH2OGrid;
import com.fendanex.h2o.model.StH2OModelDriver;
import com.fendanex.h2o.model.StH2OModelGlobal;
import com.fendanex.h2o.model.StH2OModelUtil;
import com.fendanex.h2o.model.StH2ORandomForestParameters;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.h2o.tree.StH2OTreeDriver;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.Matrix;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.util.Preference;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.jar.JarFile;

/**
 * Methods return 0 on success and 198 for option errors found here. setJar returns 498 when it is
 * called while a cluster is running. Other codes come from the delegate that was called. The
 * String[] args parameter is read only by setJar; every other method takes its input from locals.
 * A switch counts as on when its local exists at all, whatever its text.
 */
public class StH2O {

    /**
     * Set to true only after init or connect succeeds, and always together with a non-null
     * stcluster. Every path that clears it also nulls stcluster, so commands that pass
     * checkCluster can dereference stcluster without a null test.
     */
    private static boolean isRunning = false;
    /**
     * The one cluster handle shared by all commands and drivers. init and connect replace it with
     * a new object whenever no cluster is running. After a failed attempt that unconnected object
     * stays here, but isRunning stays false, so guarded commands never reach it.
     */
    private static StH2OCluster stcluster = null;
    /**
     * Read at Stata exit to decide whether the cluster is stopped; cleared by disconnect, shutdown
     * and shutdownOnStataExit.
     */
    public static boolean isLocalServer = false;
    
    /**
     * Unlike the other commands, this returns 0 without printing anything when no cluster is
     * running. Otherwise the result comes from StH2OCluster.clear.
     */
    public static int clear(String[] args) 
    {
        if (!isRunning) return 0;
        return stcluster.clear();
    }
    
    /**
     * Builds a base URL from the url() option when given, or else from ip, port and https. With no
     * cluster running, it connects a new StH2OCluster and marks the session running. With a
     * cluster already running, the address options are still checked but not used: the existing
     * connection is refreshed and its status shown instead.
     */
    public static int connect(String[] args) 
    {
        int rc = 0;
        int port = 54321;
        String baseurl = null;
        String url = Macro.getLocal("h2ourl");
        if (url != null) {
            baseurl = StH2OUtil.getUrlByAddr(url);
            if (baseurl == null) {
                SFIToolkit.errorln("invalid {bf:url()} specified");
                return 198;
            }
            // Only -1 skips the range test. Any other port must lie in 1..65535, so 8080 passes
            // and 70000 or 0 fails with 198. The port is carried to the cluster inside baseurl,
            // not as a separate argument.
            port = StH2OUtil.getPort(baseurl);
            if (port != -1 && (port < 1 || port > 65535)) {
                SFIToolkit.errorln("port number in option {bf:url} requires a "
                        + "positive integer between 1 and 65535");
                return 198;
            }
        } else {
            // Integer.parseInt throws NumberFormatException when h2oport is absent or not numeric.
            port = Integer.parseInt(Macro.getLocal("h2oport"));
            String ip = Macro.getLocal("h2oip");
            if (ip != null) {
                if (!StH2OUtil.isValidIp(ip)) {
                    SFIToolkit.errorln("invalid IP address");
                    return 198;
                }
            } else ip = StH2OUtil.DEFAULT_IP;
            String https = Macro.getLocal("h2ohttps");
            // The presence of h2ohttps, whatever its content, selects HTTPS when the address is
            // built from ip and port. The url() path takes its scheme from the URL itself.
            baseurl = StH2OUtil.getUrlByIp(ip, ""+port, (https!=null?true:false));
        }
        boolean checkVersion = false;
        if (Macro.getLocal("h2ocheckversion") != null) checkVersion = true;
        String truststore = Macro.getLocal("h2otruststore");
        String trustpass = Macro.getLocal("h2otrustpass");
        String username = Macro.getLocal("h2ousername");
        String password = Macro.getLocal("h2opassword");
        boolean insecure = false;
        if (Macro.getLocal("h2oinsecure") != null) insecure = true;
        String clustername = Macro.getLocal("h2oclustername");
        // Version checking must be configured before connect, since it is set on the fresh object
        // first. Only a positive code from connect counts as failure.
        if (!isRunning) {
            stcluster = new StH2OCluster();
            stcluster.setCheckversion(checkVersion);
            rc = stcluster.connect(baseurl, clustername, false, truststore, trustpass, username, password, insecure);
            if (rc > 0) {
                SFIToolkit.errorln("H2O cluster running at " + baseurl + " not found");
                return rc;
            }
            isRunning = true;
        } else {
            // A second connect reuses the live connection object: getCluster fills the existing
            // StH2OCluster with fresh cluster data. A failure is reported as 198, whatever code it
            // returned.
            rc = stcluster.stconn.getCluster(stcluster);
            if (rc > 0) {
                SFIToolkit.errorln("failed to connect to the H2O cluster");
                return 198;
            }
            stcluster.showStatus("An H2O connection is established at "
                    + stcluster.getBaseurl() + ".", false);
        }
        return 0;
    }
    
    /**
     * Only closes the connection through stconn.closeConnection; unlike shutdown it never calls
     * stcluster.shutdown. The session fields are reset only after the close succeeds, so a failed
     * close leaves the session marked running.
     */
    public static int disconnect(String[] args) 
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        rc = stcluster.stconn.closeConnection();
        if (rc != 0) {
            SFIToolkit.errorln("failed to close the connection");
            return 198;
        }
        StH2OUtil.textln("connection closed");
        // resetFrames is static and runs before stcluster is dropped, so frame records from this
        // cluster are not carried into the next init or connect.
        StH2OCluster.resetFrames();
        isRunning = false;
        stcluster = null;
        isLocalServer = false;
        return 0;
    }
    
    /**
     * Delegates to openFlow on the running cluster and returns its code unchanged.
     */
    public static int flow(String[] args) 
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        return stcluster.openFlow();
    }
    
    /**
     * Every option is parsed and checked before the isRunning test, so a bad IP address or memory
     * size fails with 198 even when a cluster is already up. Only after validation does a running
     * session get reused instead of started. A new local cluster is created only when none is
     * running.
     */
    public static int init(String[] args) 
    {
        int rc = 0;
        boolean isHttps = false;
        if (Macro.getLocal("h2ohttps") != null) {
            isHttps = true;
        } 
        String ip = Macro.getLocal("h2oip");
        if (ip != null) {
            if (!StH2OUtil.isValidIp(ip)) {
                SFIToolkit.errorln("invalid IP address");
                return 198;
            }
        } else {
            ip = StH2OUtil.DEFAULT_IP;
        }
        String port = Macro.getLocal("h2oport");
        String h2onthreads = Macro.getLocal("h2onthreads");
        // -1 marks nthreads as not given; a supplied value is parsed as an int without a range
        // check here.
        int nthreads = -1;
        if (h2onthreads != null) {
            nthreads = Integer.parseInt(h2onthreads);
        }
        String maxMem = Macro.getLocal("h2omaxmem");
        long xmax = -1L;
        if (maxMem != null) {
            // getMemSize reads a bare number in GB and returns a negative value for a bad entry.
            // This code then returns 198 without printing its own message. A valid result is
            // suffixed with "m" before it is passed to StH2OCluster.init.
            xmax = StH2OUtil.getMemSize(maxMem.trim(), "GB", "maxmem");
            if (xmax < 0) return 198;
            maxMem = xmax + "m";
        }
        String minMem = Macro.getLocal("h2ominmem");
        long xmin = -1L;
        if (minMem != null) {
            xmin = StH2OUtil.getMemSize(minMem.trim(), "GB", "minmem");
            if (xmin < 0) return 198;
            minMem = xmin + "m";
        }
        // Compares the numbers left after the trailing "m" suffix is stripped. For example, minmem
        // 4096m against maxmem 2048m fails with 198. Equal values pass, because only a strictly
        // larger minimum is rejected.
        if (maxMem != null && minMem != null) {
            if (Long.parseLong(minMem.substring(0, minMem.length() - 1)) > 
                    Long.parseLong(maxMem.substring(0, maxMem.length() - 1))){
                SFIToolkit.errorln("value specified in option {bf:maxmem()} "
                        + "must be greater than the value specified in option "
                        + "{bf:minmem()}");
                return 198;
            }
        }
        String logsize = Macro.getLocal("h2ologsize");
        long xlog = -1L;
        if (logsize != null) {
            // logsize uses MB as its default unit, and its result is suffixed with "MB" rather
            // than "m".
            xlog = StH2OUtil.getMemSize(logsize.trim(), "MB", "logsize");
            if (xlog < 0) return 198;
            logsize= xlog + "MB";
        }
        // Reached only after all options are valid. A running session is refreshed and its status
        // shown, and the new options are not applied.
        if (isRunning) {
            rc = stcluster.stconn.getCluster(stcluster);
            if (rc > 0) {
                SFIToolkit.errorln("failed to connect to the H2O cluster");
                return 198;
            }
            stcluster.showStatus("An H2O connection is already established at "
                    + stcluster.getBaseurl() + ".", false);
            return 0;
        }
        boolean checkVersion = false;
        if (Macro.getLocal("h2ocheckversion") != null) {
            checkVersion = true;
        }
        // Binding to localhost is the default; the presence of h2obind turns it off.
        boolean bindToLocalhost = true;
        if (Macro.getLocal("h2obind") != null) {
            bindToLocalhost = false;
        }
        String clustername = Macro.getLocal("h2oclustername");
        String logdir = Macro.getLocal("h2ologdir");
        String loglevel = Macro.getLocal("h2ologlevel");
        String iceroot = Macro.getLocal("h2oiceroot");
        String username = Macro.getLocal("h2ousername");
        String password = Macro.getLocal("h2opassword");
        
        // The new handle is assigned before init runs. If init fails, the handle stays in place
        // with isRunning false, and the next init replaces it.
        stcluster = new StH2OCluster();
        stcluster.setCheckversion(checkVersion);

        // h2ojar may be null; it is passed as given and is not checked against the value kept by
        // setJar.
        String h2ojar = Macro.getLocal("h2ojar");
        rc = stcluster.init(ip, port, isHttps, nthreads, maxMem, minMem, 
                        clustername, logdir, loglevel, logsize, iceroot, 
                        bindToLocalhost, username, password, h2ojar);
        
        // Any nonzero code, positive or negative, counts as failure here, unlike connect, which
        // tests only rc > 0.
        if (rc != 0) return rc;
        isRunning = true;
        return 0;
    }
    
    /**
     * With neither option, all extensions are listed. When coreext is given it wins, even if
     * apiext is also given. apiext alone lists only the REST API extensions.
     */
    public static int listExtensions(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        String coreext = Macro.getLocal("coreext");
        String apiext = Macro.getLocal("apiext"); 
        if (coreext==null && apiext==null) {
            StH2OUtil.textln(stcluster.getAllExtensions(), true);
            return 0;
        }
        if (coreext==null) {
            StH2OUtil.textln(stcluster.getRestext(), true);
        } else {
            StH2OUtil.textln(stcluster.getCorext(), true);
        }
        return 0;
    }
    
    /**
     * pattern may be null and is passed to StH2OCluster.listTimeZones unchanged; that method's
     * return code is returned as is.
     */
    public static int listTimeZones(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String pattern = Macro.getLocal("pattern");
        
        return stcluster.listTimeZones(pattern);
    }
    
    /**
     * query must succeed before showStatus and storeStatus, so the shown and stored values come
     * from this refresh. A failed query is reported as 198 and nothing is shown or stored.
     */
    public static int query(String[] args) 
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String detail = Macro.getLocal("detail");
        // The detail switch only controls how much showStatus prints; it does not change what is
        // queried or stored.
        boolean showDetail = detail != null;
        
        rc = stcluster.query();
        
        if (rc != 0) {
            SFIToolkit.errorln("failed to access the H2O cluster information");
            return 198;
        }
        
        stcluster.showStatus("Cluster is running at "
                + stcluster.getBaseurl() + ".", showDetail);
        
        stcluster.storeStatus();
        
        return 0;
    }
    
    public static int setProgress(String[] args) 
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String progress = Macro.getLocal("progress");
        // Only the exact text "on" turns progress display on; any other text turns it off.
        if (progress.equals("on")) {
            stcluster.setShowprogress(true);
        } else {
            stcluster.setShowprogress(false);
        }
        return 0;
    }
    
    /**
     * The tz local is passed unchanged, and any nonzero code from StH2OCluster.setTimeZone becomes
     * 198.
     */
    public static int setTimeZone(String[] args) 
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String tz = Macro.getLocal("tz");
        
        rc = stcluster.setTimeZone(tz);
        if (rc != 0) {
            SFIToolkit.errorln("failed to set the time zone");
            return 198;
        }
        
        return 0;
    }
    
    /**
     * Records which H2O jar init should use. It is refused with 498 while a cluster runs. args[0]
     * is the working directory and args[1] the jar path. A third element of any content makes the
     * choice permanent. A blank path clears the choice. A path that is given is checked and stored
     * as an absolute path.
     */
    public static int setJar(String[] args) 
    {
        if (isRunning) {
            SFIToolkit.errorln("An H2O cluster is already running. "
                    + "You need to shutdown the cluster "
                    + "before setting a new h2o.jar to use");
            return 498;
        }
        
        String pwd = args[0];
        String h2ojar = args[1];
        // A blank or all-space path becomes null, which later writes empty strings to the
        // preference and the global and so clears the choice.
        if (h2ojar.trim().equals("")) h2ojar = null;
        boolean permanently = false;
        if (args.length > 2) {
            permanently = true;
        }
        if (h2ojar != null) {
            File hjar = new File(h2ojar);
            // The name test runs before the path is resolved or opened; for example, h2o.zip fails
            // at once with 198.
            if (!hjar.getName().endsWith(".jar")) {
                SFIToolkit.errorln("{bf:"+h2ojar+"} is not a valid Java Archive (.jar) file");
                return 198;
            }
            // A relative path is resolved against args[0], not the JVM working directory;
            // "lib/h2o.jar" with "/data" becomes "/data/lib/h2o.jar".
            if (!hjar.isAbsolute()) {
                hjar = new File(pwd, h2ojar);
            }
            
            try (JarFile jar = new JarFile(hjar)) {
                // A jar is accepted only when its manifest names water.H2OApp as Main-Class. An
                // unreadable jar, or one without a manifest, gets the same error as a wrong one.
                String mainClassName=jar.getManifest()==null?null
                        :jar.getManifest().getMainAttributes().getValue("Main-Class");
                if (mainClassName ==null || !mainClassName.equals("water.H2OApp")) {
                    jar.close();
                    SFIToolkit.errorln("{bf:"+h2ojar+"} is not a valid Java Archive (.jar) file");
                    return 198;
                }
                jar.close();
            } catch (IOException e) {
                SFIToolkit.errorln("{bf:"+h2ojar+"} is not a valid Java Archive (.jar) file");
                return 198;
            }
            // Stores the resolved absolute path, so later reads of the global or preference do not
            // depend on the directory in effect when setJar ran.
            h2ojar = hjar.getAbsolutePath();
        }
        
        boolean success = false;
        // The preference is written before the global. If saving fails, the method returns 198 and
        // leaves ST__H2O_JAR unchanged.
        if (permanently) {
            if (h2ojar != null) {
                success = Preference.setSavedPref("sth2o", "h2ojar", h2ojar);
            } else {
                success = Preference.setSavedPref("sth2o", "h2ojar", "");
            }
            if (!success) {
                SFIToolkit.errorln("failed to set {bf:h2o.jar}");
                return 198;
            }
            StH2OUtil.textln("{txt}({bf:h2o_jar} preference recorded)");
        }
        
        // The global is set whether or not the choice was made permanent, so the choice holds for
        // the rest of the session in both cases.
        if (h2ojar != null) {
            Macro.setGlobal("ST__H2O_JAR", h2ojar, 1);
        } else {
            Macro.setGlobal("ST__H2O_JAR", "", 1);
        }
        
        return 0;
    }
    
    /**
     * The session global ST__H2O_JAR takes precedence. Only when it is null is the saved
     * preference read, with "" as its default. The result goes to local ST__H2O_JAR_PREF, and
     * setLocal's code is returned.
     */
    public static int getJar(String[] args) 
    {
        String h2ojar = Macro.getGlobal("ST__H2O_JAR");
        if (h2ojar == null) {
            h2ojar = Preference.getSavedPref("sth2o", "h2ojar", "");
        }
        return Macro.setLocal("ST__H2O_JAR_PREF", h2ojar);
    }
    
    /**
     * Without force it prints a warning and returns 198, leaving the cluster untouched. With force
     * it turns on progress display and calls shutdown(false). A nonzero code is returned at once,
     * with the session still marked running.
     */
    public static int shutdown(String[] args) 
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String force = Macro.getLocal("force");
        if (force != null) {
            stcluster.setShowprogress(true);
            rc = stcluster.shutdown(false);
            if (rc != 0) return rc;
            // The base URL is read for the message before stcluster is nulled. Moving the reset
            // above this line would dereference null.
            StH2OUtil.textln(
                "The cluster running at " + stcluster.getBaseurl() 
                + " shut down successfully.");
            
            isRunning = false;
            stcluster = null;
            isLocalServer = false;
            
            return 0;
        } else {
            SFIToolkit.errorln("no; current H2O cluster is running at " + stcluster.getBaseurl());
            SFIToolkit.errorln("{p 4 4 2}Shutting down will discard all resources within the cluster. "
            + "If you still want to shut down, use option {bf:force}.{p_end}");
            return 198;
        }
    }
    
    /**
     * Stops the cluster only when the session is running and isLocalServer is set. Otherwise the
     * cluster keeps running and the fields are left as they are. The code from shutdown(true) is
     * ignored, and the method returns 0 in every case.
     */
    public static int shutdownOnStataExit(String[] args)
    {
        if (isRunning && stcluster != null) {
            if (isLocalServer) {
                stcluster.shutdown(true);
                isRunning = false;
                stcluster = null;
                isLocalServer = false;
            }
        }
        return 0;
    }
    
    /**
     * Static on StH2OCluster, so it needs no running cluster and skips checkCluster; it always
     * returns 0.
     */
    public static int queryCredentials(String[] args) 
    {
        StH2OCluster.queryCredentials();
        return 0;
    }
    
    /**
     * Like queryCredentials, it works without a cluster and always returns 0.
     */
    public static int clearCredentials(String[] args) 
    {
        StH2OCluster.clearCredentials();
        return 0;
    }
    
    /**
     * The guard used by almost every command. It prints a two-line message pointing to init and
     * connect and returns 198 when isRunning is false; otherwise it returns 0 and prints nothing.
     */
    private static int checkCluster()
    {
        if (!isRunning) {
            SFIToolkit.errorln("no H2O cluster is running");
            SFIToolkit.errorln("{p 4 4 2}You can start a new local cluster with "
                + "{bf:h2o init} or connect to an existing cluster with "
                + "{bf:h2o connect}; see "
                + "{bf:{mansection H2OML H2Osetup:[H2OML] H2O setup}}"
                + ".{p_end}");
            return 198;
        }
        return 0;
    }
    
    /**
     * Both names are passed to StH2OFrameDriver.assignfr unvalidated; that driver's code is
     * returned.
     */
    public static int assignfr(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String oldname = Macro.getLocal("oldname");
        String newname = Macro.getLocal("newname");
        
        return StH2OFrameDriver.assignfr(stcluster, oldname, newname);
    }

    /**
     * Frame names are split on single spaces and at least two are required: "a b" passes and "a"
     * fails with 198. frinto may be null and is passed as is.
     */
    public static int cbindfr(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        String[] frames = Macro.getLocal("frames").split(" ");
        if (frames.length < 2) {
            SFIToolkit.errorln("two or more H2O frame names are required");
            return 198;
        }
        String frinto = Macro.getLocal("frinto");
        return StH2OFrameDriver.cbindfr(stcluster, frames, frinto);
    }
    
    /**
     * frcur names the frame for StH2OFrameDriver.changefr, and the force switch is passed along.
     */
    public static int changefr(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String frameid = Macro.getLocal("frcur");
        boolean force = false;
        if (Macro.getLocal("force") != null) force = true;

        return StH2OFrameDriver.changefr(stcluster, frameid, force);
    }

    /**
     * Without replace, the choice of what to do with an existing newname is left to
     * StH2OFrameDriver.copyfr, which receives the flag.
     */
    public static int copyfr(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String oldname;
        String newname;

        oldname = Macro.getLocal("oldname");
        newname = Macro.getLocal("newname");
        boolean replace = false;
        if (Macro.getLocal("replace") != null) replace = true;
        
        return StH2OFrameDriver.copyfr(stcluster, oldname, newname, replace);
    }

    /**
     * Every numeric local read here must be present and parse; parseLong, parseInt and parseDouble
     * throw on a missing or non-numeric value. The seed locals stay strings and may be null.
     */
    public static int createfr(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String frname = Macro.getLocal("frname");
        long rows = Long.parseLong(Macro.getLocal("rows"));
        int cols = Integer.parseInt(Macro.getLocal("cols"));

        boolean rand=true;
        // Only the exact text "norandomize" turns randomization off; absence or any other text
        // keeps it on.
        if (Macro.getLocal("randomize")!=null && Macro.getLocal("randomize").equals("norandomize")) {
            rand=false;
        }
        long value=Long.parseLong(Macro.getLocal("value"));

        String realfr = Macro.getLocal("realfr");
        long realr=Long.parseLong(Macro.getLocal("realr"));

        String catfr = Macro.getLocal("catfr");
        int factors = Integer.parseInt(Macro.getLocal("factors"));

        String intfr = Macro.getLocal("intfr");
        long intr=Long.parseLong(Macro.getLocal("intr"));

        String binfr = Macro.getLocal("binfr");
        double binonefr=Double.parseDouble(Macro.getLocal("binonefr"));

        String timefr = Macro.getLocal("timefr");

        String strfr = Macro.getLocal("strfr");

        double missfr=Double.parseDouble(Macro.getLocal("missfr"));

        boolean response=false;
        if (Macro.getLocal("response")!=null) response=true;
        int resfactors=Integer.parseInt(Macro.getLocal("resfactors"));

        String seed = Macro.getLocal("seed");
        String coltypeseed = Macro.getLocal("coltypeseed");
        boolean current = false;
        if (Macro.getLocal("current")!=null) current=true;
        
        return StH2OFrameDriver.createfr(stcluster, frname, rows, 
                cols, seed, coltypeseed,
                rand, value, realfr, realr, catfr, factors, intfr, intr,
                binfr, binonefr, timefr, strfr, missfr, response, resfactors,
                current);
    }

    /**
     * Reads five independent switches and the optional column list and passes them to
     * StH2OFrameDriver.describefr without checking them against each other.
     */
    public static int describefr(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;

        String collist = Macro.getLocal("cols");
        boolean simple = false;
        if (Macro.getLocal("simple")!=null) simple = true;

        boolean fullnames = false;
        if (Macro.getLocal("fullnames") != null) fullnames = true;        
        
        boolean numbers = false;
        if (Macro.getLocal("numbers") != null) numbers = true;                
                        
        boolean replace = false;
        if (Macro.getLocal("replace") != null) replace = true;
        
        boolean columnlist = false;
        if (Macro.getLocal("columnlist") != null) columnlist = true;
        
        return StH2OFrameDriver.describefr(stcluster, collist, 
                simple, fullnames, numbers, replace, columnlist);
    }

    /**
     * fullnames is the only option; the frame listing itself comes from StH2OFrameDriver.dirfr.
     */
    public static int dirfr(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        boolean fullnames = false;
        if (Macro.getLocal("fullnames") != null) fullnames = true;
        
        return StH2OFrameDriver.dirfr(stcluster, fullnames);
    }

    /**
     * The column list is read from collist and passed unparsed; it may be null.
     */
    public static int dropfr(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String cols = Macro.getLocal("collist");

        return StH2OFrameDriver.dropfr(stcluster, cols);
    }

    /**
     * lhs holds the unparsed specification, and the replace switch lets StH2OFrameDriver.exportfr
     * overwrite an existing target.
     */
    public static int exportfr(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String lhs = Macro.getLocal("lhs");
        boolean replace = false;
        if (Macro.getLocal("replace") != null) replace = true;
        
        return StH2OFrameDriver.exportfr(stcluster, lhs, replace);
    }

    /**
     * The expression text is passed unparsed; StH2OFrameDriver.generatefr evaluates it and creates
     * colname.
     */
    public static int generatefr(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String colname = Macro.getLocal("colname");
        String expr = Macro.getLocal("expr");
        
        return StH2OFrameDriver.generatefr(stcluster, colname, expr);
    }

    /**
     * colnames is the raw sort list; its ordering rules belong to StH2OFrameDriver.sortfr.
     */
    public static int sortfr(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String colnames = Macro.getLocal("colnames");
        
        return StH2OFrameDriver.sortfr(stcluster, colnames);
    }

    /**
     * Differs from uploadfr in reading the path from imfile and in also passing a file pattern.
     * header must be an integer local, since it is parsed with parseInt.
     */
    public static int importfr(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String path= Macro.getLocal("imfile");
        String destframe = Macro.getLocal("destframe");
        int header = Integer.parseInt(Macro.getLocal("header"));
        String delimiter = Macro.getLocal("delimiter");
        String nastring = Macro.getLocal("nastring");
        String pattern = Macro.getLocal("pattern");
        String skipcols = Macro.getLocal("skipcols");
        boolean replace = false;
        if (Macro.getLocal("replace") != null) replace = true;
        boolean current = false;
        if (Macro.getLocal("current") != null) current = true;
        
        return StH2OFrameDriver.importfr(stcluster, path, header, delimiter, 
                nastring, pattern, skipcols, destframe, current, replace);
    }

    /**
     * method defaults to "mean" and combine to "interpolate" when their locals are absent. groupby
     * and value may be null.
     */
    public static int imputefr(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String colname = Macro.getLocal("colname");
        String method= Macro.getLocal("method");
        if (method == null) method = "mean";
        String combine = Macro.getLocal("combine");
        if (combine == null) combine = "interpolate";
        String groupby= Macro.getLocal("groupby");
        String value = Macro.getLocal("value");
        
        return StH2OFrameDriver.imputefr(stcluster, colname, method, 
                                            combine, groupby, value);
    }

    /**
     * lhs is passed unparsed to StH2OFrameDriver.keepfr.
     */
    public static int keepfr(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        String lhs = Macro.getLocal("lhs");
        return StH2OFrameDriver.keepfr(stcluster, lhs);        
    }
    
    /**
     * The separator defaults to a single space; the clean switch is passed as bclean.
     */
    public static int levelsfr(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String colname = Macro.getLocal("colname");
        boolean bclean = false;
        if (Macro.getLocal("clean")!=null) bclean = true;
        String separator = Macro.getLocal("separator");
        if (separator == null) separator = " ";
        
        return StH2OFrameDriver.levelsfr(stcluster, colname, bclean, separator);
    }

    /**
     * reflevel is passed as text; StH2OFrameDriver.relevelfr checks it against the column's
     * levels.
     */
    public static int relevelfr(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String colname = Macro.getLocal("colname");
        String reflevel = Macro.getLocal("reflevel");
        return StH2OFrameDriver.relevelfr(stcluster, colname, reflevel);
    }

    /**
     * levels is the raw level list for colname and is not split here.
     */
    public static int setlevelfr(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String colname = Macro.getLocal("colname");
        String levels = Macro.getLocal("levels");
        return StH2OFrameDriver.setlevelfr(stcluster, colname, levels);
    }

    /**
     * abbreviate is floored at 5, so 3 becomes 5 and 12 stays 12. strlen is -1 unless string is
     * given. Only the exact text "noobs" in obs suppresses observation numbers.
     */
    public static int listfr(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String lhs = Macro.getLocal("lhs");
        int abbreviate = Integer.parseInt(Macro.getLocal("abbreviate"));
        if (abbreviate < 5) abbreviate = 5;
        int strlen = -1;
        if (Macro.getLocal("string") != null) {
            strlen = Integer.parseInt(Macro.getLocal("string"));
        }
        boolean noobs = false;
        if (Macro.getLocal("obs")!=null && Macro.getLocal("obs").equals("noobs")) noobs = true;
        
        return StH2OFrameDriver.listfr(stcluster, lhs, abbreviate, strlen, noobs);
    }
    
    /**
     * method defaults to "auto". allx and ally are on when their locals exist. The frame list,
     * keys, suffix and target name are passed unparsed.
     */
    public static int mergefr(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String frames= Macro.getLocal("frames");
        boolean allx = Macro.getLocal("allx") != null;
        boolean ally = Macro.getLocal("ally") != null;
        String onx = Macro.getLocal("onx");
        String ony = Macro.getLocal("ony");
        String method = Macro.getLocal("method");
        if (method==null) method="auto";
        String suffix=Macro.getLocal("suffix");
        String frinto=Macro.getLocal("frinto");
        
        return StH2OFrameDriver.mergefr(stcluster, frames, 
                allx, ally, onx, ony,
                method, suffix, frinto);
    }

    /**
     * The label logic is inverted: labels are used by default, and the presence of the label local
     * turns them off.
     */
    public static int putfr(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String frinto = Macro.getLocal("frinto");
        boolean useLabel = true;
        if (Macro.getLocal("label")!=null) useLabel=false;
        boolean replace=false;
        if (Macro.getLocal("replace")!= null) replace=true;
        boolean current = false;
        if (Macro.getLocal("current")!=null) current=true;
        String coltypes = Macro.getLocal("coltypes");
        
        return StH2OFrameDriver.putfr(stcluster, frinto, useLabel, coltypes, current, replace);
    }

    /**
     * Takes no options; returns the code of StH2OFrameDriver.pwffr.
     */
    public static int pwffr(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        return StH2OFrameDriver.pwffr(stcluster);
    }

    /**
     * Same two-frame minimum as cbindfr, with names split on single spaces.
     */
    public static int rbindfr(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        String[] frames = Macro.getLocal("frames").split(" ");
        if (frames.length < 2) {
            SFIToolkit.errorln("two or more H2O frame names are required");
            return 198;
        }
        String frinto = Macro.getLocal("frinto");
        return StH2OFrameDriver.rbindfr(stcluster, frames, frinto);
    }
    
    /**
     * frameid is passed as given, possibly null, to StH2OFrameDriver.removefr.
     */
    public static int removefr(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String frid= Macro.getLocal("frameid");
        
        return StH2OFrameDriver.removefr(stcluster, frid);
    }

    /**
     * The locals are read as cases and names, but are passed in the order names, cases.
     */
    public static int renamefr(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String cases = Macro.getLocal("cases");
        String names = Macro.getLocal("names");
        
        return StH2OFrameDriver.renamefr(stcluster, names, cases);
    }

    /**
     * Like generatefr, but the expression replaces an existing column.
     */
    public static int replacefr(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String colname = Macro.getLocal("colname");
        String expr= Macro.getLocal("expr");
        
        return StH2OFrameDriver.replacefr(stcluster, colname, expr);
    }

    /**
     * Both the nocenter and noscale switches and the center and scale values are passed on; no
     * conflict between a switch and its value is checked here.
     */
    public static int scalefr(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String collist= Macro.getLocal("cols");
        boolean nocenter = false;
        if (Macro.getLocal("nocenter") != null) nocenter = true;
        boolean noscale= false;
        if (Macro.getLocal("noscale") != null) noscale = true;
        String center = Macro.getLocal("center");
        String scale = Macro.getLocal("scale");
        
        return StH2OFrameDriver.scalefr(stcluster, collist, nocenter, center, noscale, scale);
    }

    /**
     * Splits a frame into two or more frames by proportions taken from the Stata matrix frratio.
     * The proportions are turned into cumulative bounds: every bound except the last must stay
     * below 1, and the total must equal 1 within 1e-5. With stratify, exactly two target frames
     * are allowed.
     */
    public static int splitfr(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String frkey = Macro.getLocal("frname");
        double[] ratios = Matrix.getMatrix("frratio");
        String[] frinto = StH2OUtil.getUnique(Macro.getLocal("frinto"));
        String frseed = Macro.getLocal("seed");
        // The temporary matrix is dropped right after it is read, before any check can return, so
        // it is removed on every path.
        SFIToolkit.executeCommand("matrix drop frratio", false);
        
        if (frinto.length < 2) {
            SFIToolkit.errorln("at least two names must be "
                        + "specified in option {bf:into()}");
            return 198;
        }

        if (ratios.length != frinto.length) {
            SFIToolkit.errorln("number of proportions does not match number of"
                    + " new H2O frame names");
            return 198;
        }

        // The two checks above ensure at least two ratios, so nbounds is at least 1 and the loop
        // sets bound at least once. Example: ratios .6 .3 .1 give bounds .6 and .9.
        int nbounds = ratios.length - 1;
        double[] bounds = new double[nbounds];
        double lower = 0;
        double bound = 0;
        double ratio = 0;
        int i = 0;
        
        // Only the first nbounds ratios are tested for being positive here. The last one still
        // ends up positive, because its partial sum is below 1 - 1e-5 and the total must be within
        // 1e-5 of 1.
        for (i = 0; i < nbounds; i++) {
            ratio = ratios[i];
            
            if (ratio <= 0) {
                SFIToolkit.errorln("ratio must be greater than 0");
                return 198;
            }
            
            /* q1 q2 q3 q4 val 
             * .2 .2 .2 .2  
             * .2 .4 .6 .8
             */
            
            bound = lower + ratio;
            
            // A partial sum of 1 or more (within 1e-5) would leave nothing for the frames still to
            // come, so it is rejected. For example, .5 .5 .2 and .6 .5 -.1 stop at the second ratio.
            if (bound-1.0 >= -1e-5) {
                SFIToolkit.errorln("ratios cannot add up to be greater than 1");
                return 198;
            }
            bounds[i] = bound;
            lower = bound;
        }

        // After the loop, i equals nbounds, the index of the last ratio, and bound is the sum of
        // all the others. For .6 .3 .1 the total is 1.0 and passes; for .6 .3 .2 it is 1.1 and
        // fails with 198.
        if (Math.abs(bound + ratios[i] - 1.0) > 1e-5) {
            SFIToolkit.errorln("ratios must add up to 1");
            return 198;
        }


        if (ratios.length != frinto.length) {
            SFIToolkit.errorln("number of proportions do not match number of"
                    + " new H2O frame names");
            return 198;
        }
        
        // -1 stands for no seed; a given seed must parse as a long.
        long seed = -1;
        if (frseed != null) {
            seed = Long.parseLong(frseed);
        }
        
        boolean replace = false;
        if (Macro.getLocal("replace")!= null) replace = true;
        
        String stratify = Macro.getLocal("stratify");
        if (stratify != null && frinto.length != 2) {
            SFIToolkit.errorln("only two new H2O frames allowed "
                    + "when option {bf:stratify()} specified");
            return 198;
        }
        // The driver receives the cumulative bounds, not the raw ratios. It receives one fewer
        // bound than there are target names.
        return StH2OFrameDriver.splitfr(stcluster, frkey, frinto, bounds, 
                                     stratify, seed, replace);
    }

    /**
     * separator must be an integer local; table is a switch.
     */
    public static int summarizefr(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String lhs = Macro.getLocal("lhs");
        int separator = Integer.parseInt(Macro.getLocal("separator"));
        boolean table = false;
        if (Macro.getLocal("table")!= null) {
            table= true;
        }
        
        return StH2OFrameDriver.summarizefr(stcluster, lhs, separator, table);
    }

    /**
     * colnames and newnames are passed unparsed. replace lets the converted columns overwrite the
     * originals instead of being created under newnames.
     */
    public static int toenumfr(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String colnames = Macro.getLocal("colnames");
        String newnames = Macro.getLocal("newnames");
        boolean replace = false;
        if (Macro.getLocal("replace") != null) {
            replace = true;
        } 
        
        return StH2OFrameDriver.toenumfr(stcluster, colnames, newnames, replace);
    }

    /**
     * Same option shape as toenumfr, converting to numeric instead.
     */
    public static int tonumericfr(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String colnames = Macro.getLocal("colnames");
        String newnames = Macro.getLocal("newnames");
        boolean replace = false;
        if (Macro.getLocal("replace") != null) {
            replace = true;
        } 
        
        return StH2OFrameDriver.tonumericfr(stcluster, colnames, newnames, replace);
    }

    /**
     * Same option shape as toenumfr, converting to string instead.
     */
    public static int tostringfr(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String colnames = Macro.getLocal("colnames");
        String newnames = Macro.getLocal("newnames");
        boolean replace = false;
        if (Macro.getLocal("replace") != null) {
            replace = true;
        } 
        
        return StH2OFrameDriver.tostringfr(stcluster, colnames, newnames, replace);
    }

    /**
     * Both switches default to false and the separator to a single space, as in levelsfr.
     */
    public static int uniquefr(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String lhs = Macro.getLocal("lhs");
        boolean bclean = false;
        if (Macro.getLocal("clean")!=null) bclean = true;
        boolean bmiss = false;
        if (Macro.getLocal("missing")!=null) {
            bmiss=true;
        }
        String separator = Macro.getLocal("separator");
        if (separator == null) separator = " ";
        
        return StH2OFrameDriver.uniquefr(stcluster, lhs, bclean, bmiss, separator);
    }

    /**
     * Like importfr, but the path comes from upfile and no file pattern is passed.
     */
    public static int uploadfr(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String path= Macro.getLocal("upfile");
        String destframe = Macro.getLocal("destframe");
        int header = Integer.parseInt(Macro.getLocal("header"));
        String delimiter = Macro.getLocal("delimiter");
        String nastring = Macro.getLocal("nastring");
        String skipcols = Macro.getLocal("skipcols");
        boolean replace = false;
        if (Macro.getLocal("replace") != null) replace = true;
        boolean current = false;
        if (Macro.getLocal("current") != null) current = true;
        
        return StH2OFrameDriver.uploadfr(stcluster, path, header, delimiter, nastring, 
                skipcols, destframe, current, replace);
    }

    /**
     * case defaults to "preserve". asfloat and asdouble are read independently and may both be on;
     * StH2OFrameDriver.getfr receives both.
     */
    public static int getfr(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String lhs = Macro.getLocal("lhs");
        String vcase = Macro.getLocal("case");
        if (vcase == null) vcase = "preserve";
        boolean asfloat = false;
        if (Macro.getLocal("asfloat")!=null) asfloat = true;
        boolean asdouble = false;
        if (Macro.getLocal("asdouble")!=null) asdouble = true;
        
        return StH2OFrameDriver.getfr(stcluster, lhs, vcase, asfloat, asdouble);
    }
    
    /**
     * Passes the raw response text to StH2OModelDriver.getResponseType.
     */
    public static int getResponseType(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;

        String response = Macro.getLocal("response");
        return StH2OModelDriver.getResponseType(stcluster, response);
    }
    
    /**
     * Builds random forest parameters from the current frame, which serves as the training frame.
     * The response, predictors, validation frame, cross-validation and stopping options are
     * checked against that frame's stored column metadata before the model call. Each tuning
     * option is set only when its local exists, so parameters not given keep their
     * StH2ORandomForestParameters defaults. Any check that fails returns before
     * StH2OModelDriver.doRandomForest is called.
     */
    public static int doRandomForest(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        StH2ORandomForestParameters drfargs = new StH2ORandomForestParameters();
        String[] trainColumns;
        Map<String, Object> result;
        
        String train = StH2OFrameDriver.curframe;
        if (train == null) return StH2OError.noCurrentFrameSetForH2OML();
        drfargs.setTrainingFrame(train.trim());
        // The frame metadata comes from the cached h2oframes map keyed by the trimmed name. The
        // column names, types, standard deviations, cardinality, missing counts and row count used
        // below all come from this cached object.
        StH2OFrame trainFrame = StH2OFrameDriver.h2oframes.get(drfargs.getTrainingFrame());
        drfargs.setTrainingH2OFrame(trainFrame);
        String response = Macro.getLocal("response").trim();
        trainColumns = trainFrame.getColNames();
        // getVarlist resolves the response against the training columns and reports failure
        // through the "rc" entry. Only a positive rc stops the method. The resolved name is then
        // used in place of the typed one.
        result = StH2OParser.getVarlist(trainColumns, response, null, true, false);
        rc = (Integer) result.get("rc");
        if (rc > 0) return rc;
        response = (String) result.get("varlist");
        int varIdx = StH2OFrameUtil.getColumnIndex(trainColumns, response);
        // A response is constant when its standard deviation is 0 or it has a single level; either
        // case is refused before any parameter is set.
        if (trainFrame.getStds()[varIdx] == 0 || 
                trainFrame.getCardinality()[varIdx] == 1) {
            return StH2OError.constantResponse(response);
        }
        drfargs.setResponseCol(response);
        // The response type and level count are saved now, because varIdx is reused for the fold
        // column below. Stratify and early stopping depend on these saved values, not on varIdx.
        String responseType = trainFrame.getColTypes()[varIdx];
        int responseLevels = trainFrame.getCardinality()[varIdx];
        String predictors = Macro.getLocal("predictors");
        // With predictors given, the ignore list is computed from them. Without predictors, no
        // ignore list is set, and the list that getIgnoreColumns returns for a null predictor list
        // becomes the predictor list.
        if (predictors != null) {
            result = StH2OParser.getVarlist(trainColumns, predictors.trim(), null, true, false);
            rc = (Integer) result.get("rc");
            if (rc > 0) return rc;
            predictors = (String) result.get("varlist");
            drfargs.setIgnoreCols(
                  StH2OModelUtil.getIgnoreColumns(trainColumns, response, predictors));
        } else {
            predictors = StH2OModelUtil.getIgnoreColumns(trainColumns, response, null);
        }
        drfargs.setPredictorCols(predictors);
        String valid = Macro.getLocal("valid");
        // The validation frame must already be in h2oframes. validateFrame compares it with the
        // training setup, and any positive code stops the method.
        if (valid != null) {
            valid = valid.trim();
            StH2OFrame validFrame = StH2OFrameDriver.h2oframes.get(valid);
            if (validFrame == null) return StH2OError.frameNotFound(valid);
            rc = StH2OModelUtil.validateFrame(drfargs, validFrame, false);
            if (rc > 0) return rc;
            drfargs.setValidationFrame(valid);
        }
        String modelid = Macro.getLocal("modelid");
        if (modelid != null) {
            drfargs.setModelID(modelid);
        }
        String cv = Macro.getLocal("cvopts");
        if (cv != null) {
            // parseFold yields three slots: number of folds, fold assignment, and fold column.
            // Each slot is applied only when it is non-null.
            String[] cvspec = drfargs.parseFold(cv);
            if (cvspec[0] != null) drfargs.setNfolds(Integer.parseInt(cvspec[0]));
            if (cvspec[1] != null) {
                // Stratified fold assignment is refused for a real-valued response, using the
                // response type saved earlier.
                if (responseType.equals("real") && cvspec[1].equals("stratify")) {
                    SFIToolkit.errorln("option {bf:stratify} allowed only when the response type "
                            + "is integer or categorical");
                    return 198;
                }
                drfargs.setFoldAssign(cvspec[1]);
            }
            // A fold column must exist in the training frame and must be neither the response nor
            // a predictor. It must also be categorical ("enum") and free of missing values; each
            // failure has its own message.
            if (cvspec[2] != null) {
                varIdx = StH2OFrameUtil.getColumnIndex(trainColumns, cvspec[2]);
                if (varIdx < 0) {
                    return StH2OError.varNotFoundinTrainingFrame(cvspec[2]);
                }
                if (cvspec[2].equals(response)) {
                    SFIToolkit.errorln("variable specified in option {bf:cv()} must not be the response");
                    return 198;
                }
                if (StH2OFrameUtil.getColumnIndex(predictors.split(" "), cvspec[2]) >= 0) {
                    SFIToolkit.errorln("variable specified in option {bf:cv()} must not be one of the predictors");
                    return 198;
                }
                if (!trainFrame.getColTypes()[varIdx].equals("enum")) {
                    SFIToolkit.errorln("variable specified in option {bf:cv()} must be categorical");
                    return 198;
                }
                if (trainFrame.getNaCnt()[varIdx] != 0) {
                    SFIToolkit.errorln("variable specified in option {bf:cv()} cannot contain missing values");
                    return 198;
                }
                drfargs.setFoldCol(cvspec[2]);
            }
        }
        String stops = Macro.getLocal("stopopts");
        if (stops != null) {
            // The model category, derived from the saved response type and level count, lets
            // parseEarlyStopping accept only fitting metrics. A null result returns 198 without a
            // message here. The three slots are stopping rounds, metric and tolerance.
            String[] stopspec = drfargs.parseEarlyStopping(stops, 
                                                StH2OModelGlobal.getModelCategory(responseType, responseLevels));
            if (stopspec == null) return 198;
            if (stopspec[0] != null) drfargs.setStopRound(Integer.parseInt(stopspec[0]));
            if (stopspec[1] != null) drfargs.setStopMetric(stopspec[1]);
            if (stopspec[2] != null) {
                drfargs.setStopTolerance(Double.parseDouble(stopspec[2]));
            }
        }
        String scoreevery = Macro.getLocal("scoreevery");
        if (scoreevery != null) {
            drfargs.setScoreEvery(Integer.parseInt(scoreevery));
        }
        String sntrees = Macro.getLocal("ntrees");
        if (sntrees != null) {
            drfargs.setNtrees(Integer.parseInt(sntrees));
        }
        String smaxdepth = Macro.getLocal("maxdepth");
        if (smaxdepth != null) {
            drfargs.setMaxDepth(Integer.parseInt(smaxdepth));
        }
        String sminrows = Macro.getLocal("minrows");
        if (sminrows != null) {
            // minrows may not exceed the training frame's row count: with 500 rows, 600 fails with
            // 198 and 500 passes.
            if (Integer.parseInt(sminrows) > trainFrame.getNrows()) {
                SFIToolkit.errorln("option {bf:minobsleaf()} must not exceed number of observations in the training frame");
                return 198;
            }
            drfargs.setMinRows(Integer.parseInt(sminrows));
        }
        String ssamplerate = Macro.getLocal("samplerate");
        if (ssamplerate != null) {
            drfargs.setSampleRate(Double.parseDouble(ssamplerate));
        }
        String smaxruntime = Macro.getLocal("maxruntime");
        if (smaxruntime != null) {
            drfargs.setMaxRuntime(Double.parseDouble(smaxruntime));
        }
        if (Macro.getLocal("balanceclass") != null) {
            drfargs.setBalanceClass(true);
        }
        String smtries = Macro.getLocal("mtries");
        if (smtries != null) {
            // mtries is compared with the number of space-separated predictor names: with four
            // predictors, 5 fails and 4 passes.
            if (Integer.parseInt(smtries) > predictors.split(" ").length) {
                SFIToolkit.errorln("option {bf:predsampvalue()} requires a value less than or equal to the number of predictors");
                return 198;
            }
            drfargs.setMtries(Integer.parseInt(smtries));
        }
        String sminsplitimprove = Macro.getLocal("minsplitimprove");
        if (sminsplitimprove != null) {
            drfargs.setMinSplitImprove(Double.parseDouble(sminsplitimprove));
        }
        String catencoder = Macro.getLocal("catencoder");
        if (catencoder != null) {
            drfargs.setCatEncoder(catencoder);
        }
        String noignoreconstcol = Macro.getLocal("noignoreconstvars");
        if (noignoreconstcol != null) {
            drfargs.setIgnoreConstCols(false);
        }
        // gridopts is appended to gridpars after a comma, and only when gridpars is present;
        // gridopts on its own is ignored.
        String gridpars = Macro.getLocal("gridpars");
        if (gridpars != null) {
            String gridopts = Macro.getLocal("gridopts");
            if (gridopts != null) {
                gridpars = gridpars + "," + gridopts;
            }
            drfargs.setGrid(gridpars);
        }
        String snbinscont = Macro.getLocal("nbinscont");
        if (snbinscont != null) {
            drfargs.setNbinsNum(Integer.parseInt(snbinscont));
        }
        String snbinscat = Macro.getLocal("nbinscat");
        if (snbinscat != null) {
            drfargs.setNbinsCat(Integer.parseInt(snbinscat));
        }
        String snbinsroot= Macro.getLocal("nbinsroot");
        if (snbinsroot != null) {
            drfargs.setNbinsTop(Integer.parseInt(snbinsroot));
        }
        String auctype = Macro.getLocal("auctype");
        if (auctype != null) {
            drfargs.setAucType(auctype);
        }
        // A seed must parse as a long; without it the seed stays at the parameter object's
        // default.
        String seed = Macro.getLocal("seed");
        if (seed != null) {
            drfargs.setSeed(Long.parseLong(seed));
        } 
        return StH2OModelDriver.doRandomForest(stcluster, drfargs);
    }

    /**
     * Same pipeline as doRandomForest, building StH2OGBMParameters. It adds learning rate,
     * annealing, column sampling, distribution and monotone constraints, and has no mtries option.
     * The checks on the response, predictors, validation frame, folds, stopping and minrows are
     * identical and fail the same way. The result comes from StH2OModelDriver.doGBM.
     */
    public static int doGBM(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        StH2OGBMParameters gbmargs = new StH2OGBMParameters();
        String[] trainColumns;
        Map<String, Object> result;
        String train = StH2OFrameDriver.curframe;
        if (train == null) return StH2OError.noCurrentFrameSetForH2OML();
        gbmargs.setTrainingFrame(train.trim());
        StH2OFrame trainFrame = StH2OFrameDriver.h2oframes.get(gbmargs.getTrainingFrame());
        gbmargs.setTrainingH2OFrame(trainFrame);
        String response = Macro.getLocal("response").trim();
        trainColumns = trainFrame.getColNames();
        result = StH2OParser.getVarlist(trainColumns, response, null, true, false);
        rc = (Integer) result.get("rc");
        if (rc > 0) return rc;
        response = (String) result.get("varlist");
        int varIdx = StH2OFrameUtil.getColumnIndex(trainColumns, response);
        if (trainFrame.getStds()[varIdx] == 0 || 
                trainFrame.getCardinality()[varIdx] == 1) {
            return StH2OError.constantResponse(response);
        }
        gbmargs.setResponseCol(response);
        // As in doRandomForest, the response type and levels are saved before varIdx is reused for
        // the fold column.
        String responseType = trainFrame.getColTypes()[varIdx];
        int responseLevels = trainFrame.getCardinality()[varIdx];
        String predictors = Macro.getLocal("predictors");
        if (predictors != null) {
            result = StH2OParser.getVarlist(trainColumns, predictors.trim(), null, true, false);
            rc = (Integer) result.get("rc");
            if (rc > 0) return rc;
            predictors = (String) result.get("varlist");
            gbmargs.setIgnoreCols(
                  StH2OModelUtil.getIgnoreColumns(trainColumns, response, predictors));
        } else {
            predictors = StH2OModelUtil.getIgnoreColumns(trainColumns, response, null);
        }
        gbmargs.setPredictorCols(predictors);
        String valid = Macro.getLocal("valid");
        if (valid != null) {
            valid = valid.trim();
            StH2OFrame validFrame = StH2OFrameDriver.h2oframes.get(valid);
            if (validFrame == null) return StH2OError.frameNotFound(valid);
            rc = StH2OModelUtil.validateFrame(gbmargs, validFrame, false);
            if (rc > 0) return rc;
            gbmargs.setValidationFrame(valid);
        }
        String modelid = Macro.getLocal("modelid");
        if (modelid != null) {
            gbmargs.setModelID(modelid);
        }
        String cv = Macro.getLocal("cvopts");
        if (cv != null) {
            String[] cvspec = gbmargs.parseFold(cv);
            if (cvspec[0] != null) gbmargs.setNfolds(Integer.parseInt(cvspec[0]));
            if (cvspec[1] != null) {
                if (responseType.equals("real") && cvspec[1].equals("stratify")) {
                    SFIToolkit.errorln("option {bf:stratify} allowed only when the response type "
                            + "is integer or categorical");
                    return 198;
                }
                gbmargs.setFoldAssign(cvspec[1]);
            }
            if (cvspec[2] != null) {
                varIdx = StH2OFrameUtil.getColumnIndex(trainColumns, cvspec[2]);
                if (varIdx < 0) {
                    return StH2OError.varNotFoundinTrainingFrame(cvspec[2]);
                }
                if (cvspec[2].equals(response)) {
                    SFIToolkit.errorln("variable specified in option {bf:cv()} must not be the response");
                    return 198;
                }
                if (StH2OFrameUtil.getColumnIndex(predictors.split(" "), cvspec[2]) >= 0) {
                    SFIToolkit.errorln("variable specified in option {bf:cv()} must not be one of the predictors");
                    return 198;
                }
                if (!trainFrame.getColTypes()[varIdx].equals("enum")) {
                    SFIToolkit.errorln("variable specified in option {bf:cv()} must be categorical");
                    return 198;
                }
                if (trainFrame.getNaCnt()[varIdx] != 0) {
                    SFIToolkit.errorln("variable specified in option {bf:cv()} cannot contain missing values");
                    return 198;
                }
                gbmargs.setFoldCol(cvspec[2]);
            }
        }
        String stops = Macro.getLocal("stopopts");
        if (stops != null) {
            String[] stopspec = gbmargs.parseEarlyStopping(stops, 
                                                StH2OModelGlobal.getModelCategory(responseType, responseLevels));
            if (stopspec == null) return 198;
            if (stopspec[0] != null) gbmargs.setStopRound(Integer.parseInt(stopspec[0]));
            if (stopspec[1] != null) gbmargs.setStopMetric(stopspec[1]);
            if (stopspec[2] != null) {
                gbmargs.setStopTolerance(Double.parseDouble(stopspec[2]));
            }
        }
        String scoreevery = Macro.getLocal("scoreevery");
        if (scoreevery != null) {
            gbmargs.setScoreEvery(Integer.parseInt(scoreevery));
        }
        String sntrees = Macro.getLocal("ntrees");
        if (sntrees != null) {
            gbmargs.setNtrees(Integer.parseInt(sntrees));
        }
        String smaxdepth = Macro.getLocal("maxdepth");
        if (smaxdepth != null) {
            gbmargs.setMaxDepth(Integer.parseInt(smaxdepth));
        }
        String sminrows = Macro.getLocal("minrows");
        if (sminrows != null) {
            if (Integer.parseInt(sminrows) > trainFrame.getNrows()) {
                SFIToolkit.errorln("option {bf:minobsleaf()} must not exceed number of observations in the training frame");
                return 198;
            }
            gbmargs.setMinRows(Integer.parseInt(sminrows));
        }
        String slearnrate = Macro.getLocal("learnrate");
        if (slearnrate != null) {
            gbmargs.setLearnRate(Double.parseDouble(slearnrate));
        }
        String slearnrateanneal = Macro.getLocal("learnrateanneal");
        if (slearnrateanneal != null) {
            gbmargs.setLearnRateAnneal(Double.parseDouble(slearnrateanneal));
        }
        String ssamplerate = Macro.getLocal("samplerate");
        if (ssamplerate != null) {
            gbmargs.setSampleRate(Double.parseDouble(ssamplerate));
        }
        String scolsamplerate = Macro.getLocal("colsamplerate");
        if (scolsamplerate != null) {
            gbmargs.setColSampleRate(Double.parseDouble(scolsamplerate));
        }
        String smaxruntime = Macro.getLocal("maxruntime");
        if (smaxruntime != null) {
            gbmargs.setMaxRuntime(Double.parseDouble(smaxruntime));
        }
        if (Macro.getLocal("balanceclass") != null) {
            gbmargs.setBalanceClass(true);
        }
        String sminsplitimprove = Macro.getLocal("minsplitimprove");
        if (sminsplitimprove != null) {
            gbmargs.setMinSplitImprove(Double.parseDouble(sminsplitimprove));
        }
        String catencoder = Macro.getLocal("catencoder");
        if (catencoder != null) {
            gbmargs.setCatEncoder(catencoder);
        }
        String noignoreconstcol = Macro.getLocal("noignoreconstvars");
        if (noignoreconstcol != null) {
            gbmargs.setIgnoreConstCols(false);
        }
        // parseDistribution is called for its effect on gbmargs, and its result is not checked
        // here.
        String distropts = Macro.getLocal("distropts");
        if (distropts != null) {
            gbmargs.parseDistribution(distropts);
        }
        String snbinscont = Macro.getLocal("nbinscont");
        if (snbinscont != null) {
            gbmargs.setNbinsNum(Integer.parseInt(snbinscont));
        }
        String snbinscat = Macro.getLocal("nbinscat");
        if (snbinscat != null) {
            gbmargs.setNbinsCat(Integer.parseInt(snbinscat));
        }
        String snbinsroot= Macro.getLocal("nbinsroot");
        if (snbinsroot != null) {
            gbmargs.setNbinsTop(Integer.parseInt(snbinsroot));
        }
        String gridpars = Macro.getLocal("gridpars");
        if (gridpars != null) {
            String gridopts = Macro.getLocal("gridopts");
            if (gridopts != null) {
                gridpars = gridpars + "," + gridopts;
            }
            gbmargs.setGrid(gridpars);
        }
        // Monotone constraints are set in two stages. The spec is parsed first, and any positive
        // code becomes a generic 198 error. If that produced a map, a second call resolves it
        // against the training columns, their types and the predictor list. The second call's own
        // code is returned when positive.
        String monotone = Macro.getLocal("monotone");
        if (monotone != null) {
            rc = gbmargs.setMonotoneConstraints(monotone);
            if (rc > 0) {
                SFIToolkit.errorln("invalid specification in option {bf:monotone()}");
                return 198;
            }
            Map<String, Integer> monotones = gbmargs.getMonotoneConstraints();
            if (monotones != null) {
                rc = gbmargs.setMonotoneConstraints(trainColumns, trainFrame.getColTypes(), predictors.split(" "));
                if (rc > 0) return rc;
            }
        }
        String auctype = Macro.getLocal("auctype");
        if (auctype != null) {
            gbmargs.setAucType(auctype);
        }
        String seed = Macro.getLocal("seed");
        if (seed != null) {
            gbmargs.setSeed(Long.parseLong(seed));
        } 
        
        return StH2OModelDriver.doGBM(stcluster, gbmargs);
    }

    /**
     * Takes no options; the model to replay is chosen by StH2OModelDriver.doReplay from the
     * cluster state.
     */
    public static int doReplay(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        return StH2OModelDriver.doReplay(stcluster);
    }

    public static int doModelClear(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return 0;
        
        return StH2OModelDriver.doClearAllModels(stcluster);
    }
    
    /**
     * threshold is -1 unless given. The mu, pr and class switches are read independently and
     * passed to StH2OModelDriver.doPredict along with the outcome and frame names.
     */
    public static int doPredict(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String preds = Macro.getLocal("preds");
        boolean bmu = false;
        if (Macro.getLocal("mu")!=null) bmu = true;
        boolean bpr = false;
        if (Macro.getLocal("pr")!=null) bpr = true;
        boolean bclass = false;
        if (Macro.getLocal("class")!=null) bclass = true;
        String frame= Macro.getLocal("frame");
        double threshold = -1;
        String sthreshold=Macro.getLocal("threshold");
        if (sthreshold != null) {
            threshold = Double.parseDouble(sthreshold);
        }
        String outcome=Macro.getLocal("outcome");
        return StH2OModelDriver.doPredict(stcluster, preds, bmu, bpr, bclass,
                threshold, outcome, frame);
    }

    /**
     * The sample is chosen by the train, valid, cv and test switches, plus an optional test frame
     * and label. The four display switches default to true, and the presence of their locals turns
     * them off. labels is parsed from quoted text and stays null when absent.
     */
    public static int doEstatConfusionMatrix(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        boolean train = false;
        if (Macro.getLocal("train")!=null) train=true;
        boolean valid = false;
        if (Macro.getLocal("valid")!=null) valid=true;
        boolean cv = false;
        if (Macro.getLocal("cv")!=null) cv=true;
        boolean test = false;
        if (Macro.getLocal("test")!=null) test=true;
        String testframe = Macro.getLocal("testframe");
        String frame = Macro.getLocal("frame");
        String framelabel = Macro.getLocal("framelabel");
        double threshold = -1;
        String sthreshold=Macro.getLocal("threshold");
        if (sthreshold != null) {
            threshold = Double.parseDouble(sthreshold);
        }
        String metric=Macro.getLocal("metric");
        String[] labels = null;
        String labs = Macro.getLocal("labels");
        if (labs != null) {
            labels = StH2OUtil.parseQuotedStr(labs);
        }
        boolean browtotals = true;
        if (Macro.getLocal("rowtotals")!=null) browtotals=false;
        boolean bcoltotals = true;
        if (Macro.getLocal("coltotals")!=null) bcoltotals=false;
        boolean berrors = true;
        if (Macro.getLocal("errors")!=null) berrors=false;
        boolean brate = true;
        if (Macro.getLocal("rate")!=null) brate=false;
        
        return StH2OModelDriver.doEstatConfusionMatrix(stcluster, 
                 train, valid, cv, test, testframe, frame, framelabel,
                 threshold, metric, labels, browtotals, bcoltotals, berrors, brate);
    }
    
    /**
     * Takes no options; reports the current model's cross-validation summary through
     * StH2OModelDriver.doEstatCVSummary.
     */
    public static int doEstatCVSummary(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        return StH2OModelDriver.doEstatCVSummary(stcluster);
    }

    /**
     * Uses the same sample-selection locals as the other estat methods and passes them unchanged
     * to StH2OModelDriver.doEstatHitRatio.
     */
    public static int doEstatHitRatio(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        boolean train = false;
        if (Macro.getLocal("train")!=null) train=true;
        boolean valid = false;
        if (Macro.getLocal("valid")!=null) valid=true;
        boolean cv = false;
        if (Macro.getLocal("cv")!=null) cv=true;
        boolean test = false;
        if (Macro.getLocal("test")!=null) test=true;
        String testframe = Macro.getLocal("testframe");
        String frame = Macro.getLocal("frame");
        String framelabel = Macro.getLocal("framelabel");
        
        return StH2OModelDriver.doEstatHitRatio(stcluster, 
                 train, valid, cv, test, testframe, frame, framelabel);
    }
    
    public static int doEstatThreshMetric(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        boolean train = false;
        if (Macro.getLocal("train")!=null) train=true;
        boolean valid = false;
        if (Macro.getLocal("valid")!=null) valid=true;
        boolean cv = false;
        if (Macro.getLocal("cv")!=null) cv=true;
        boolean test = false;
        if (Macro.getLocal("test")!=null) test=true;
        String testframe = Macro.getLocal("testframe");
        String frame = Macro.getLocal("frame");
        String framelabel = Macro.getLocal("framelabel");
        
        boolean bindex = false;
        if (Macro.getLocal("index")!=null) bindex=true;
        
        // Thresholds are split on single spaces and parsed as doubles: "0.3 0.5" gives {0.3, 0.5}.
        // Without the local the array stays null, and allths and index are passed as separate
        // switches.
        double[] thresholds = null;
        String sthresholds=Macro.getLocal("thresholds");
        if (sthresholds != null) {
            String[] arr = sthresholds.split(" ");
            thresholds = new double[arr.length];
            for (int i = 0 ;i < arr.length; i++) {
                thresholds[i] = Double.parseDouble(arr[i]);
            }
        }
        boolean ball = false;
        if (Macro.getLocal("allths")!=null) ball=true;
        
        return StH2OModelDriver.doEstatThreshMetric(stcluster, 
                 train, valid, cv, test, testframe, frame, framelabel,
                 thresholds, ball, bindex);
    }

    /**
     * top must be an integer local; metric may be null.
     */
    public static int doEstatGridSummary(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        String metric = Macro.getLocal("metric");
        int top= Integer.parseInt(Macro.getLocal("top"));
        return StH2OModelDriver.doEstatGridSummary(stcluster, metric, top);
    }
    
    /**
     * Skips checkCluster and reads the grid summary held by StH2OGrid.
     */
    public static int doEstatGridQuery(String[] args)
    {
        return StH2OGrid.queryGridSummary();
    }
    
    /**
     * id names the model to select; the post switch is passed on.
     */
    public static int doSelect(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        boolean post = false;
        if (Macro.getLocal("post")!=null) post = true;
        String id = Macro.getLocal("id");
        return StH2OModelDriver.doSelect(stcluster, id, post);
    }
    
    /**
     * Reads the shared train, valid, cv and test sample locals and passes them to
     * StH2OModelDriver.doEstatAucSummary.
     */
    public static int doEstatAucSummary(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        boolean train = false;
        if (Macro.getLocal("train")!=null) train = true;
        boolean valid = false;
        if (Macro.getLocal("valid")!=null) valid = true;
        boolean cv = false;
        if (Macro.getLocal("cv")!=null) cv = true;
        boolean test = false;
        if (Macro.getLocal("test")!=null) test = true;
        String testframe = Macro.getLocal("testframe");
        String frame = Macro.getLocal("frame");
        String framelabel = Macro.getLocal("framelabel");
        return StH2OModelDriver.doEstatAucSummary(stcluster, 
                train, valid, cv, test, testframe, frame, framelabel);
    }
    
    /**
     * Same sample locals; the driver method called is doEstatEstmetrics.
     */
    public static int doEstatMetrics(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        boolean train = false;
        if (Macro.getLocal("train")!=null) train = true;
        boolean valid = false;
        if (Macro.getLocal("valid")!=null) valid = true;
        boolean cv = false;
        if (Macro.getLocal("cv")!=null) cv = true;
        boolean test = false;
        if (Macro.getLocal("test")!=null) test = true;
        String testframe = Macro.getLocal("testframe");
        String frame = Macro.getLocal("frame");
        String framelabel = Macro.getLocal("framelabel");
        
        return StH2OModelDriver.doEstatEstmetrics(stcluster, 
                train, valid, cv, test, testframe, frame, framelabel);
    }
    
    /**
     * postesttest defaults to true, and the presence of its local turns it off. The frame name and
     * label are passed as given.
     */
    public static int doPostEstFrame(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        String postestframe = Macro.getLocal("postestframe");
        String postestlabel = Macro.getLocal("postestlabel");
        boolean postesttest = true;
        if (Macro.getLocal("postesttest")!=null) postesttest=false;
        
        return StH2OModelDriver.doPostestFrame(stcluster, postestframe, 
                postesttest, postestlabel);
    }
    
    /**
     * Skips checkCluster and returns the code of StH2OModelDriver.doPostestFrameQuery.
     */
    public static int doPostEstFrameQuery(String[] args)
    {
        return StH2OModelDriver.doPostestFrameQuery();
    }
    
    /**
     * top must be an integer local; it sets how many predictors the driver plots.
     */
    public static int doPlotVarImp(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        int n=Integer.parseInt(Macro.getLocal("top"));
        return StH2OModelDriver.doPlotVarImp(stcluster, n);
    }
    
    /**
     * StH2OModelDriver.getPDPCount returns a positive count or a non-positive code. A count is
     * stored in _npdp, and the target count in _ntarget when targets are given, and the method
     * returns 0. Otherwise the sign is flipped: -198 returns 198, and 0 returns 0 without setting
     * _npdp.
     */
    public static int getPDPCount(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        boolean bpair=false;
        if (Macro.getLocal("pairon")!=null) bpair=true;
        String columns = Macro.getLocal("columns");
        int n = StH2OModelDriver.getPDPCount(stcluster, columns, bpair);
        if (n > 0) {
            Macro.setLocal("_npdp", ""+n);
            String targets = Macro.getLocal("target");
            if (targets != null) {
                // _ntarget holds the number of quoted target names; for example, "a" "b c" counts
                // as two.
                String[] targetarr = StH2OUtil.parseQuotedStr(targets.trim());
                Macro.setLocal("_ntarget", ""+targetarr.length);
            }
            return 0;
        }
        return -n;
    }
    
    /**
     * obs and nbins default to -1 when absent. targets is trimmed but not parsed here, and the
     * pair and missing switches are passed as booleans.
     */
    public static int doPlotPDP(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        boolean train = false;
        if (Macro.getLocal("train")!=null) train=true;
        boolean valid = false;
        if (Macro.getLocal("valid")!=null) valid=true;
        boolean test = false;
        if (Macro.getLocal("test")!=null) test=true;
        String testframe=Macro.getLocal("testframe");
        String frame = Macro.getLocal("frame");
        String framelabel = Macro.getLocal("framelabel");
        String columns = Macro.getLocal("columns");
        boolean bpair=false;
        if (Macro.getLocal("pairon")!=null) bpair = true;
        long obs=-1;
        if (Macro.getLocal("obs")!=null) {
            obs=Long.parseLong(Macro.getLocal("obs"));
        }
        boolean bmissing=false;
        if (Macro.getLocal("missing")!=null) bmissing = true;
        String targets = Macro.getLocal("target");
        if (targets!=null) targets=targets.trim();
        int nbins=-1;
        if (Macro.getLocal("nbins")!=null) {
            nbins = Integer.parseInt(Macro.getLocal("nbins"));
        }
        
        return StH2OModelDriver.doPlotPDP(stcluster, 
                train, valid, test, testframe, frame, framelabel, 
                columns, bpair, obs, bmissing, targets, nbins);
    }

    /**
     * models is passed as the raw list of models to overlay, along with the shared
     * sample-selection locals.
     */
    public static int doPlotPrecisionRecall(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        boolean train = false;
        if (Macro.getLocal("train")!=null) train=true;
        boolean valid = false;
        if (Macro.getLocal("valid")!=null) valid=true;
        boolean cv = false;
        if (Macro.getLocal("cv")!=null) cv=true;
        boolean test = false;
        if (Macro.getLocal("test")!=null) test=true;
        String testframe = Macro.getLocal("testframe");
        String frame = Macro.getLocal("frame");
        String framelabel = Macro.getLocal("framelabel");
        String models=Macro.getLocal("models");
        return StH2OModelDriver.doPlotPrecisionRecall(stcluster, 
                 train, valid, cv, test, testframe, frame, framelabel, models);
    }

    /**
     * Same option set as doPlotPrecisionRecall, sent to StH2OModelDriver.doPlotRoc.
     */
    public static int doPlotRoc(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        boolean train = false;
        if (Macro.getLocal("train")!=null) train=true;
        boolean valid = false;
        if (Macro.getLocal("valid")!=null) valid=true;
        boolean cv = false;
        if (Macro.getLocal("cv")!=null) cv=true;
        boolean test = false;
        if (Macro.getLocal("test")!=null) test=true;
        String testframe = Macro.getLocal("testframe");
        String frame = Macro.getLocal("frame");
        String framelabel = Macro.getLocal("framelabel");
        String models=Macro.getLocal("models");
        return StH2OModelDriver.doPlotRoc(stcluster, 
                 train, valid, cv, test, testframe, frame, framelabel, models);
    }

    /**
     * metric may be null; the driver picks the scoring history to plot.
     */
    public static int doPlotScoreHistory(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String metric = Macro.getLocal("metric");
        
        return StH2OModelDriver.doPlotScoreHistory(stcluster, metric);
    }
    
    /**
     * maxlevels, nquantiles and nbins default to -1 when absent; target may be null.
     */
    public static int doPlotICE(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        boolean train = false;
        if (Macro.getLocal("train")!=null) train=true;
        boolean valid = false;
        if (Macro.getLocal("valid")!=null) valid=true;
        boolean test = false;
        if (Macro.getLocal("test")!=null) test=true;
        String testframe=Macro.getLocal("testframe");
        String frame = Macro.getLocal("frame");
        String framelabel = Macro.getLocal("framelabel");
        String column = Macro.getLocal("column");
        int maxlevels = -1;
        if (Macro.getLocal("maxlevels")!=null) {
            maxlevels=Integer.parseInt(Macro.getLocal("maxlevels"));
        }
        
        String target = Macro.getLocal("target");
        
        int nquantiles=-1;
        if (Macro.getLocal("nquantiles")!=null) {
            nquantiles=Integer.parseInt(Macro.getLocal("nquantiles"));
        }
        int nbins=-1;
        if (Macro.getLocal("nbins")!=null) {
            nbins=Integer.parseInt(Macro.getLocal("nbins"));
        }
        
        return StH2OModelDriver.doPlotICE(stcluster, 
                train, valid, test, testframe, frame, framelabel, column, 
                target, maxlevels, nquantiles, nbins);
    }
    
    public static int doPlotShap(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        boolean train = false;
        if (Macro.getLocal("train")!=null) train=true;
        boolean valid = false;
        if (Macro.getLocal("valid")!=null) valid=true;
        boolean test = false;
        if (Macro.getLocal("test")!=null) test=true;
        String testframe=Macro.getLocal("testframe");
        String frame = Macro.getLocal("frame");
        String framelabel = Macro.getLocal("framelabel");
        String columns = Macro.getLocal("columns");
        
        // A row number typed as 1-based is converted to 0-based: row 1 becomes 0. An entered 0
        // becomes -1, the same value used when row is absent.
        long row=-1;
        if (Macro.getLocal("row")!=null) {
            row=Long.parseLong(Macro.getLocal("row"));
            row--;
        }
        
        // top and samples default to -1. seed is -1 unless given, as in splitfr.
        int top=-1;
        if (Macro.getLocal("top")!=null) {
            top=Integer.parseInt(Macro.getLocal("top"));
        }
        
        long samples=-1;
        if (Macro.getLocal("samples")!=null) {
            samples=Long.parseLong(Macro.getLocal("samples"));
        }
        
        long seed = -1;
        String frseed = Macro.getLocal("seed");
        if (frseed != null) {
            seed = Long.parseLong(frseed);
        }
        
        return StH2OModelDriver.doPlotShap(stcluster, 
                train, valid, test, testframe, frame, framelabel, columns, 
                samples, seed, top, row);
    }
    
    /**
     * Requires a running cluster although StH2OEstimatesDriver.doEstimateClear takes no cluster
     * argument.
     */
    public static int doEstimateClear(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        return StH2OEstimatesDriver.doEstimateClear();
    }
    
    /**
     * fullnames is the only option and is passed with the cluster handle.
     */
    public static int doEstimateDir(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        boolean fullnames = false;
        if (Macro.getLocal("fullnames") != null) fullnames=true;
        return StH2OEstimatesDriver.doEstimateDir(stcluster, fullnames);
    }
    
    /**
     * estnames is the unparsed list of stored estimates to drop.
     */
    public static int doEstimateDrop(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String estnames = Macro.getLocal("estnames");
        return StH2OEstimatesDriver.doEstimateDrop(estnames);
    }
    
    /**
     * Restores the stored estimates named by estname; like drop and store, it is guarded by
     * checkCluster but does not receive stcluster.
     */
    public static int doEstimateRestore(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String estname = Macro.getLocal("estname");

        return StH2OEstimatesDriver.doEstimateRestore(estname);
    }
    
    /**
     * The nocopy switch is passed as bnocopy together with the estimate name.
     */
    public static int doEstimateStore(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String estname = Macro.getLocal("estname");
        boolean bnocopy=false;
        if (Macro.getLocal("nocopy")!=null) bnocopy=true;
        
        return StH2OEstimatesDriver.doEstimateStore(estname, 
                    bnocopy);
    }
    
    /**
     * Combines an estimate list with the shared sample-selection locals and passes both to
     * StH2OEstimatesDriver.doGof.
     */
    public static int doGof(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        String estnames = Macro.getLocal("estnames");
        boolean train = false;
        if (Macro.getLocal("train")!=null) train=true;
        boolean valid = false;
        if (Macro.getLocal("valid")!=null) valid=true;
        boolean cv = false;
        if (Macro.getLocal("cv")!=null) cv=true;
        boolean test = false;
        if (Macro.getLocal("test")!=null) test=true;
        String testframe=Macro.getLocal("testframe");
        String frame = Macro.getLocal("frame");
        String framelabel = Macro.getLocal("framelabel");
        
        return StH2OEstimatesDriver.doGof(stcluster, estnames,
                train, valid, cv, test, testframe, frame, framelabel);
    }
    
    /**
     * treeid must be an integer local. The rule switch, save target, title and direction go
     * unchanged to StH2OTreeDriver.show.
     */
    public static int doGetTree(String[] args)
    {
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        int treeId = Integer.parseInt(Macro.getLocal("treeid"));
        String treeTarget = Macro.getLocal("treetarget");
        boolean brule = false;
        if (Macro.getLocal("rule") != null) {
            brule=true;
        }
        String saving = Macro.getLocal("saving");
        String title = Macro.getLocal("title");
        String direction = Macro.getLocal("direction");
        
        return StH2OTreeDriver.show(stcluster, treeId, treeTarget, brule, 
                saving, title, direction);
    }

}
