/*
 * Exposes static, Stata-callable entry points that start or join an H2O cluster and run frame
 * commands on it, each taking its inputs from Stata local macros and returning a Stata return code
 * (0 on success, 198 for most input or state errors). connect and init build the single shared
 * StH2OCluster and set is_running. Every other entry point calls checkCluster first and stops with
 * its code when no cluster is running. The frame commands then pass the parsed macro values, with
 * the shared cluster, to StH2OFrameDriver. shutdown clears both static fields, so a later connect
 * or init builds a new cluster object.
 */
package com.fendanex.h2o;

import com.fendanex.h2o.frame.StH2OFrameDriver;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.Matrix;
import com.fendanex.sfi.SFIToolkit;

/**
 * 
 * Static Stata class for H2O functions.
 * 
 * 
 */
public class StH2O {
    
    /**
     * Set to true only after connect or init succeeds, and back to false by shutdown; checkCluster
     * reads it to guard every command that needs a cluster.
     */
    private static boolean is_running = false;
    /**
     * The one cluster object shared by all entry points. It is non-null whenever is_running is
     * true, and shutdown sets it back to null.
     */
    private static StH2OCluster stcluster = null;

    /**
     * Connect to an H2O cluster.
     * 
     * @param args
     * @return return code
     */
    public static int connect(String[] args) {

        // When h2ourl is set, it takes precedence, and h2oip, h2oport and h2ohttps are then
        // ignored. The cluster is also treated as non-local, because islocal keeps its false
        // default on that path.
        String ip       = Macro.getLocal("h2oip");
        int    port     = 54321;
        String https    = Macro.getLocal("h2ohttps");
        String url      = Macro.getLocal("h2ourl");
        String baseurl  = null;
        int rc          = 0;
        boolean islocal = false;

        if (url != null) {
            // A null result means the address could not be turned into a base URL, so the command
            // fails with 198 before any connection is attempted.
            baseurl = StH2OUtil.getUrlByAddr(url);
            if (baseurl == null) {
                SFIToolkit.errorln("invalid {bf:url()} specified");
                return 198;
            }
        }
        else {
            // On this path h2oport must hold an integer: Integer.parseInt throws on a missing or
            // non-numeric value, and the 54321 default above is overwritten either way.
            port = Integer.parseInt(Macro.getLocal("h2oport"));
            if (ip != null) {                
                if (!StH2OUtil.isValidIp(ip)) {
                    SFIToolkit.errorln("invalid IP address");
                    return 198;
                }
                // The local flag travels into StH2OCluster.connect; shutdown later reads it
                // through is_local to decide whether a plain shutdown is refused.
                if (StH2OUtil.isLocalServer(ip)) {
                    islocal = true;
                }
                else {
                    islocal = false;
                }
            }
            else {
                // Without an IP the loopback address is used, and the server is always taken to be
                // local.
                ip      = "127.0.0.1";
                islocal = true;
            }
            // The port is turned into a string, and https is treated as on whenever the h2ohttps
            // macro exists, whatever its value.
            baseurl = StH2OUtil.getUrlByIp(ip, ""+port, https!=null);
        }

        boolean checkversion = true;
        // Any value in h2ocheckversion, not just a particular word, turns the version check off.
        if (Macro.getLocal("h2ocheckversion") != null) {
            checkversion = false;
        }

        // A second connect while a cluster is running does not reconnect: the newly computed base
        // URL is discarded and only the status of the existing cluster is shown.
        if (!is_running) {
            stcluster = new StH2OCluster(false);
            stcluster.setCheckversion(checkversion);
            rc = stcluster.connect(baseurl, islocal);
            // The cluster's own nonzero code is passed back, and is_running stays false, so later
            // commands still report that no cluster is running.
            if (rc>0) {
                SFIToolkit.errorln("failed to connect to the H2O cluster");
                return rc;
            }
            is_running = true;
        }
        else {
            stcluster.showStatus("Cluster is running at " + stcluster.getBaseurl() + ". Connection successful.", false);
        }

        return 0;
    }

    /**
     * Open H2O Flow.
     * 
     * @param args
     * @return return code
     */
    public static int flow(String[] args) {

        // Flow needs a known base URL, so this is refused until connect or init has succeeded.
        int rc = checkCluster();
        if (rc != 0) return rc;
                
        return stcluster.openFlow();
    }

    /**
     * Initialize an H2O cluster.
     * 
     * @param args
     * @return return code
     */
    public static int init(String[] args) {
        
        int rc             = 0;
        boolean ishttps    = false;

        // Any value in h2ohttps turns HTTPS on.
        if (Macro.getLocal("h2ohttps") != null) {
            ishttps = true;
        }
        
        String ip           = Macro.getLocal("h2oip");
        // The IP is checked before the running-cluster check below, so an invalid address fails
        // with 198 even when a cluster is already up.
        if (ip != null) {
            if (!StH2OUtil.isValidIp(ip)) {
                SFIToolkit.errorln("invalid IP address");
                return 198;
            }
        }
        else {
            ip = "127.0.0.1";
        }

        // The port stays a string here and may be null; StH2OCluster.init receives it unparsed.
        String port = Macro.getLocal("h2oport");

        String h2onthreads = Macro.getLocal("h2onthreads");
        // -1 is passed when h2onthreads is absent; otherwise the macro must parse as an integer.
        int nthreads = -1;
        if (h2onthreads != null) {
            nthreads = Integer.parseInt(h2onthreads);
        }

        // As in connect, a running cluster is reused and the requested IP, port and thread count
        // are ignored.
        if (is_running) {
            stcluster.showStatus("Cluster is running at " + stcluster.getBaseurl() + ". Connection successful.", false);
            return 0;
        }

        boolean checkversion = true;
        if (Macro.getLocal("h2ocheckversion") != null) {
            checkversion = false;
        }
        
        
        String logdir = Macro.getLocal("h2ologdir");

        // init constructs the cluster with true and connect with false; the cluster code decides
        // what that flag changes.
        stcluster = new StH2OCluster(true);
        stcluster.setCheckversion(checkversion);
        rc = stcluster.init(ip, port, ishttps, nthreads, logdir);
        // On failure stcluster already holds the new object, but is_running stays false, so
        // checkCluster still blocks other commands.
        if (rc != 0) return rc;

        is_running = true;
        return 0;
    }

    /**
     * Show extensions
     * 
     * @param args
     * @return return code
     */
    public static int listExtensions(String[] args) {
        
        int rc = checkCluster();
        if (rc != 0) return rc;

        String coreext = Macro.getLocal("coreext");
        String apiext  = Macro.getLocal("apiext");
        
        // Selection rule: with neither macro set, every extension is printed. With only apiext
        // set, getRestext output is printed. Whenever coreext is set, getCorext output is printed,
        // even if apiext is also set.
        if ((coreext==null) && (apiext==null)) {
            StH2OUtil.textln(stcluster.getAllExtensions(), true);
        }
        else if (coreext==null) {
            StH2OUtil.textln(stcluster.getRestext(), true);
        }
        else {
            StH2OUtil.textln(stcluster.getCorext(), true);
        }

        return 0;
    }

    /**
     * List time zones.
     * 
     * @param args
     * @return return code
     */
    public static int listTimeZones(String[] args) {
        
        int rc = checkCluster();
        if (rc != 0) return rc;

        // The pattern may be null; it is passed through unchanged to the cluster's time-zone
        // listing.
        String pattern = Macro.getLocal("pattern");
        
        return stcluster.listTimeZones(pattern);
        
    }

    /**
     * Query the H2O cluster status.
     * 
     * @param args
     * @return return code
     */
    public static int query(String[] args) {
        
        int rc = checkCluster();
        if (rc != 0) return rc;

        String detail = Macro.getLocal("detail");
        // Any value in the detail macro turns on the detailed query and the detailed status
        // display.
        boolean show_detail = (detail != null);
        
        // Any nonzero code from the query is replaced by 198 after the error message.
        rc = stcluster.query(show_detail);
        if (rc != 0) {
            SFIToolkit.errorln("failed to access the H2O cluster information");
            return 198;
        }
        
        // Status is shown first and then stored, both using the data the query just fetched.
        stcluster.showStatus("Cluster is running at " + stcluster.getBaseurl() + ".", show_detail);
        stcluster.storeStatus();
        
        return 0;
    }

    /**
     * Determines whether to show progress.
     * 
     * @param args
     * @return return code
     */
    public static int setProgress(String[] args) {
        
        int rc = checkCluster();
        if (rc != 0) return rc;

        String progress  = Macro.getLocal("progress");
        
        // Only the exact lowercase string "on" enables progress display; a null or any other value
        // disables it.
        if ("on".equals(progress)) {
            stcluster.setShowprogress(true);
        }
        else {
            stcluster.setShowprogress(false);
        }
        
        return 0;
    }

    /**
     * Set time zone.
     * 
     * @param args
     * @return return code
     */
    public static int setTimeZone(String[] args) {
        
        int rc = checkCluster();
        if (rc != 0) return rc;

        String tz  = Macro.getLocal("tz");
        
        // A null tz is passed as is, and a failure from the cluster is reported as 198.
        rc = stcluster.setTimeZone(tz);
        if (rc != 0) {
            SFIToolkit.errorln("failed to set the time zone");
            return 198;
        }
        
        return 0;
    }

    /**
     * Shut down the H2O cluster or close the connection to it.
     * 
     * @param args
     * @return return code
     */
    public static int shutdown(String[] args) {

        int rc = checkCluster();
        if (rc != 0) return rc;

        String force = Macro.getLocal("force");
        // Any value in force takes this path. The cluster is shut down without checking a return
        // code, and the state is cleared in every case.
        if (force != null) {
            stcluster.setShowprogress(true);
            stcluster.shutdown();
            // The success line is printed only for a remote cluster.
            if (!stcluster.is_local) {
                StH2OUtil.textln("The cluster running at " + stcluster.getBaseurl() + " shuts down successfully.");
            }
            is_running = false;
            stcluster  = null;
        }
        else {
            // A local server without force is refused with 198 and left running, and the static
            // state is not touched.
            if (stcluster.is_local) {
                SFIToolkit.errorln("{p 0 4 2}warning: current H2O cluster is a local server running at " + 
                    stcluster.getBaseurl() +
                    ". Shutting it down " + 
                    " will also close Stata. If you still want to shut down, specify the {bf:force} option.{p_end}");
                return 198;
            }
            else {
                // For a remote cluster without force, only the connection is closed. If that
                // fails, 198 is returned and is_running stays true.
                rc = stcluster.stconn.closeConnection();
                if (rc != 0) {
                    SFIToolkit.errorln("failed to close the connection");
                    return 198;
                }
                StH2OUtil.textln("connection closed");
                is_running = false;
                stcluster  = null;
            }
        }

        return 0;
    }

    /**
     * Shared guard used by every command except connect and init. It prints the error and a hint,
     * then returns 198 while no cluster is running, and returns 0 otherwise.
     */
    private static int checkCluster() {

        if (!is_running) {
            SFIToolkit.errorln("no H2O cluster is running");
            SFIToolkit.errorln("{p 4 4 2}You can start a new local cluster with {bf:h2o init} or connect to an existing cluster with {bf:h2o connect}.{p_end}");
            return 198;
        }

        return 0;
    }


    //
    // H2O frame functions
    //

    /**
     * Assigns a new Frame ID to an existing Frame.
     * 
     * @param args
     * @return return code
     */
    public static int assignfr(String[] args) {
        
        int rc = checkCluster();
        if (rc != 0) return rc;

        String oldname  = Macro.getLocal("oldname");
        String newname  = Macro.getLocal("newname");
        
        // Both names may be null; StH2OFrameDriver.assignfr receives them unchanged.
        return StH2OFrameDriver.assignfr(stcluster, oldname, newname);
    }
    
    /**
     * Combine two or more H2O frames by joining their columns.
     * 
     * @param args 
     * @return return code
     */
    public static int cbindfr(String[] args) {
        
        int rc = checkCluster();
        if (rc != 0) return rc;

        // The frames macro must be set, because split is called on it directly. Splitting on one
        // space counts empty tokens: "f1 f2" gives 2 names, while "f1" alone gives 1 and is
        // rejected below.
        String names[] = Macro.getLocal("frames").split(" ");
        
        if (names.length < 2) {
            SFIToolkit.errorln("two or more H2O frame names are required");
            return 198;
        }            
        // The target name may be null; the driver decides what that means.
        String newname = Macro.getLocal("frinto");
        
        
        return StH2OFrameDriver.cbindfr(stcluster, names, newname);
    }

    /**
     * Change the current H2O frame.
     * 
     * @param args
     * @return return code
     */
    public static int changefr(String[] args) {
        
        int rc = checkCluster();
        if (rc != 0) return rc;

        // The frame id from frcur is passed without any check of its own.
        String frameid = Macro.getLocal("frcur");
        
        return StH2OFrameDriver.changefr(stcluster, frameid);
    }

    /**
     * Copy an H2O frame.
     * 
     * @param args 
     * @return return code
     */
    public static int copyfr(String[] args) {
       
        int rc = checkCluster();
        if (rc != 0) return rc;

        String oldname  = Macro.getLocal("oldname");
        String newname  = Macro.getLocal("newname");
        boolean replace = false;
        
        // Any value in the replace macro allows the copy to replace an existing target.
        if (Macro.getLocal("replace")!=null) {
            replace = true;
        }
        
        return StH2OFrameDriver.copyfr(stcluster, oldname, newname, replace);
    }

    /**
     * Create a new H2O frame.
     * 
     * @param args 
     * @return return code
     */
    public static int createfr(String[] args) {
        
        int rc = checkCluster();
        if (rc != 0) return rc;

        String frname         = Macro.getLocal("frname");

        // rows, cols, value, realr, factors, intr, binonefr, missfr and resfactors must all be
        // present and numeric, since each parse throws otherwise; only the fraction names, seeds
        // and flags may be absent.
        long rows            = Long.parseLong(Macro.getLocal("rows"));
        int cols              = Integer.parseInt(Macro.getLocal("cols"));

        boolean rand = true;
        // Randomization is off only when the randomize macro holds exactly "norandomize".
        if (Macro.getLocal("randomize") != null && Macro.getLocal("randomize").equals("norandomize")) {
            rand = false;
        }

        long value           = Long.parseLong(Macro.getLocal("value"));

        String realfr          = Macro.getLocal("realfr");
        long realr            = Long.parseLong(Macro.getLocal("realr"));

        String catfr           = Macro.getLocal("catfr");
        int factors          = Integer.parseInt(Macro.getLocal("factors"));

        String intfr           = Macro.getLocal("intfr");
        long intr            = Long.parseLong(Macro.getLocal("intr"));

        String binfr           = Macro.getLocal("binfr");
        double binonefr          = Double.parseDouble(Macro.getLocal("binonefr"));

        String timefr           = Macro.getLocal("timefr");

        String strfr        = Macro.getLocal("strfr");

        double missfr         = Double.parseDouble(Macro.getLocal("missfr"));

        boolean response = false;
        // Any value in the response macro asks for a response column.
        if (Macro.getLocal("response")!=null) {
            response = true;
        }
        
        int resfactors       = Integer.parseInt(Macro.getLocal("resfactors")); 

        // Both seeds stay strings and may be null; the driver receives them unparsed.
        String seed   = Macro.getLocal("seed");

        String coltypeseed   = Macro.getLocal("coltypeseed");

        
        // Argument order differs from the reading order above: seed and coltypeseed come right
        // after cols.
        return StH2OFrameDriver.createfr(stcluster, frname, rows, cols, seed, coltypeseed, rand, value, realfr, realr, catfr, factors, 
            intfr, intr, binfr, binonefr, timefr, strfr, missfr, response, resfactors);
        
    }

    /**
     * Describe an H2O frame.
     * 
     * @param args 
     * @return return code
     */
    public static int describefr(String[] args) {
        
        int rc = checkCluster();
        if (rc != 0) return rc;

        // The column list may be null; each following flag is true when its macro exists, whatever
        // the value.
        String collist = Macro.getLocal("cols");
        boolean simple = false;
        if (Macro.getLocal("simple")!=null) {
            simple = true;
        }
        
        boolean fullnames = false;
        if (Macro.getLocal("fullnames")!=null) {
            fullnames = true;
        }
        
        boolean numbers = false;
        if (Macro.getLocal("numbers")!=null) {
            numbers = true;
        }

        boolean replace = false;
        if (Macro.getLocal("replace")!=null) {
            replace = true;
        }
        
        boolean columnlist = false;
        if (Macro.getLocal("columnlist")!=null) {
            columnlist = true;
        }
                
        return StH2OFrameDriver.describefr(stcluster, collist, simple, fullnames, numbers, replace, columnlist);
    }

    
    /**
     * List all frames in H2O.
     * 
     * @param args
     * @return return code
     */
    public static int dirfr(String[] args) {
        
        int rc = checkCluster();
        if (rc != 0) return rc;
        
        boolean fullnames = false;
        // Any value in the fullnames macro turns full names on.
        if (Macro.getLocal("fullnames")!=null) {
            fullnames = true;
        }
                
        return StH2OFrameDriver.dirfr(stcluster, fullnames);
    }
    
    /**
     * Drop the specified columns.
     * 
     * @param args 
     * @return return code
     */
    public static int dropfr(String[] args) {
        
        int rc = checkCluster();
        if (rc != 0) return rc;

        // The column list is passed unparsed; the driver splits and checks it.
        String cols = Macro.getLocal("collist");
        
        return StH2OFrameDriver.dropfr(stcluster, cols);
    }

    /**
     * @param args 
     * @return return code
     */
    public static int exportfr(String[] args) {
        
        int rc = checkCluster();
        if (rc != 0) return rc;

        String lhs = Macro.getLocal("lhs");
        boolean replace = false;
        // Any value in replace allows an existing output to be replaced.
        if (Macro.getLocal("replace")!=null) {
            replace = true;
        }
        
        return StH2OFrameDriver.exportfr(stcluster, lhs, replace);
    }

    /**
     * @param args 
     * @return return code
     */
    public static int generatefr(String[] args) {
        
        int rc = checkCluster();
        if (rc != 0) return rc;

        String colname = Macro.getLocal("colname");
        // The expression is passed unchanged to the driver.
        String expr = Macro.getLocal("expr");
        
        return StH2OFrameDriver.generatefr(stcluster, colname, expr);
    }

    /**
     * @param args 
     * @return return code
     */
    public static int sortfr(String[] args) {
        
        int rc = checkCluster();
        if (rc != 0) return rc;

        // The column names stay one unsplit string.
        String colnames = Macro.getLocal("colnames");
        
        return StH2OFrameDriver.sortfr(stcluster, colnames);
    }
    
    /**
     * H2O Frame importfr
     * @param args 
     * @return return code
     */
    public static int importfr(String[] args) {

        int rc = checkCluster();
        if (rc != 0) return rc;

        String   path       = Macro.getLocal("imfile");
        String   destframe  = Macro.getLocal("destframe");
        // header must be an integer, because Integer.parseInt throws otherwise. The literal false
        // is passed to the driver for every call from here.
        int      header     = Integer.parseInt(Macro.getLocal("header"));
        String   delimiter  = Macro.getLocal("delimiter");
        String   nastring   = Macro.getLocal("nastring");
        String   pattern    = Macro.getLocal("pattern");
        String   skipcols   = Macro.getLocal("skipcols");

        return StH2OFrameDriver.importfr(stcluster, path, header, delimiter, nastring, pattern, skipcols, 
            false, destframe);    
    }

    /**
     * @param args 
     * @return return code
     */
    public static int imputefr(String[] args) {
        
        int rc = checkCluster();
        if (rc != 0) return rc;

        String colname = Macro.getLocal("colname");
        
        String method  = Macro.getLocal("method");
        // Defaults are filled in here, so the driver always receives a non-null method ("mean")
        // and combine ("interpolate").
        if (method==null) method = "mean";
        
        String combine  = Macro.getLocal("combine");
        if (combine==null) combine = "interpolate";
        
        String groupby  = Macro.getLocal("groupby");
        String value  = Macro.getLocal("value");
        
        return StH2OFrameDriver.imputefr(stcluster, colname, method, combine, groupby, value);
    }

    /**
     * @param args 
     * @return return code
     */
    public static int keepfr(String[] args) {

        int rc = checkCluster();
        if (rc != 0) return rc;

        // The left-hand list may be null and is passed straight on.
        String lhs = Macro.getLocal("lhs");

        return StH2OFrameDriver.keepfr(stcluster, lhs);
    }

    /**
     * @param args 
     * @return return code
     */
    public static int listfr(String[] args) {

        int rc = checkCluster();
        if (rc != 0) return rc;

        String lhs = Macro.getLocal("lhs");
        int abbreviate = Integer.parseInt(Macro.getLocal("abbreviate"));
        // The abbreviation width is raised to at least 5, so a request of 3 becomes 5, while 12 is
        // kept.
        if (abbreviate<5) {
            abbreviate = 5;
        }

        // -1 means the string option was not given; when it is given, it must be an integer.
        int strlen = -1;
        if (Macro.getLocal("string") != null) {
            strlen = Integer.parseInt(Macro.getLocal("string"));
        }

        boolean noobs = false;
        // Observation numbers are hidden only when the obs macro holds exactly "noobs".
        if (Macro.getLocal("obs")!=null && Macro.getLocal("obs").equals("noobs")) {
            noobs = true;
        }

        return StH2OFrameDriver.listfr(stcluster, lhs, abbreviate, strlen, noobs);
    }

    /**
     * @param args 
     * @return return code
     */
    public static int mergefr(String[] args) {

        int rc = checkCluster();
        if (rc != 0) return rc;

        String   frames    = Macro.getLocal("frames");
        // The allx and ally flags are true whenever their macros exist; the key lists, method,
        // suffix and target name may be null.
        boolean  allx      = Macro.getLocal("allx")!=null;
        boolean  ally      = Macro.getLocal("ally")!=null;

        String   onx       = Macro.getLocal("onx");
        String   ony       = Macro.getLocal("ony");
        String   method    = Macro.getLocal("method");
        String   suffix    = Macro.getLocal("suffix");
        String   frinto    = Macro.getLocal("frinto");

        return StH2OFrameDriver.mergefr(stcluster, frames, allx, ally, onx, ony, method, suffix, frinto);
    }

    /**
     * @param args 
     * @return return code
     */
    public static int putfr(String[] args) {

        int rc = checkCluster();
        if (rc != 0) return rc;

        String frinto    = Macro.getLocal("frinto");
        boolean uselabel= true;
        // Labels are used unless the label macro exists; any value, not only a word such as
        // "nolabel", turns them off.
        String nolabel = Macro.getLocal("label");
        if (nolabel != null) {
            uselabel = false;
        }
        
        return StH2OFrameDriver.putfr(stcluster, frinto, uselabel);
    }

    /**
     * @param args 
     * @return return code
     */
    public static int pwffr(String[] args) {
        
        int rc = checkCluster();
        if (rc != 0) return rc;

        // No macros are read; the driver works only from the shared cluster.
        return StH2OFrameDriver.pwffr(stcluster);
    }

    /**
     * @param args 
     * @return return code
     */
    public static int rbindfr(String[] args) {
        
        int rc = checkCluster();
        if (rc != 0) return rc;

        // The same rule as cbindfr: frames must be set, split on single spaces, and give at least
        // two tokens.
        String names[] = Macro.getLocal("frames").split(" ");
        
        if (names.length < 2) {
            SFIToolkit.errorln("two or more H2O frame names are required");
            return 198;
        }            
        String newname = Macro.getLocal("frinto");

        return StH2OFrameDriver.rbindfr(stcluster, names, newname);
    }

    /**
     * @param args 
     * @return return code
     */
    public static int removefr(String[] args) {

        int rc = checkCluster();
        if (rc != 0) return rc;

        // The frame id is passed as read; any check is left to the driver.
        String frid    = Macro.getLocal("frameid");
        
        return StH2OFrameDriver.removefr(stcluster, frid);
    }

    /**
     * @param args 
     * @return return code
     */
    public static int renamefr(String[] args) {

        int rc = checkCluster();
        if (rc != 0) return rc;

        String cases = Macro.getLocal("cases");
        String names = Macro.getLocal("names");
        

        // The driver receives names before cases, the reverse of the order in which they are read.
        return StH2OFrameDriver.renamefr(stcluster, names, cases);
    }

    /**
     * @param args 
     * @return return code
     */
    public static int replacefr(String[] args) {

        int rc = checkCluster();
        if (rc != 0) return rc;

        String colname = Macro.getLocal("colname");
        String expr = Macro.getLocal("expr");
        
        return StH2OFrameDriver.replacefr(stcluster, colname, expr);
    }

    /**
     * @param args 
     * @return return code
     */
    public static int scalefr(String[] args) {

        int rc = checkCluster();
        if (rc != 0) return rc;

        String collist = Macro.getLocal("cols");
        
        boolean nocenter = false;
        // Each of nocenter and noscale is true when its macro exists; the center and scale values
        // stay strings and may be null.
        if (Macro.getLocal("nocenter")!=null) {
            nocenter = true;
        }
        
        boolean noscale = false;
        if (Macro.getLocal("noscale")!=null) {
            noscale = true;
        }
        
        String center      = Macro.getLocal("center");
        String scale       = Macro.getLocal("scale");
        
        return StH2OFrameDriver.scalefr(stcluster, collist, nocenter, center, noscale, scale);
    }

    /**
     * @param args
     * @return return code
     */
    public static int splitfr(String[] args) {

        int rc = checkCluster();
        if (rc != 0) return rc;

        String frkey    = Macro.getLocal("frname");
        // The ratios come from the Stata matrix frsplit, in the same order as the names in frinto.
        double ratios[] = Matrix.getMatrix("frsplit");
        String frinto[] = Macro.getLocal("frinto").split(" ");
        String  frseed   = Macro.getLocal("seed");
        
        // The matrix is dropped before any validation, so it is removed even when the ratios are
        // later rejected.
        SFIToolkit.executeCommand("matrix drop frsplit", false);
        
        if (frinto.length < 2) {
            SFIToolkit.errorln("at least two names must be specified in option {bf:into()}");
            return 198;
        }

        if (ratios.length != frinto.length) {
            SFIToolkit.errorln("number of ratios does not match number of new H2O frame names");
            return 198;
        }
        
        // Only the first n-1 ratios become cumulative bounds; the last share is implied by the
        // remainder. For ratios {0.6, 0.2, 0.2}, bounds is {0.6, 0.8}.
        int nbounds       = ratios.length - 1;
        double bounds[]  = new double[nbounds];
        double lower     = 0d;
        double bound      = 0d;
        double ratio      = 0d;
        
        int i;
        // Every ratio except the last must be positive. A running total that comes within 1e-5 of
        // 1, or exceeds 1, before the last ratio is rejected, because that would leave no share for
        // the remaining frames.
        for (i=0; i < nbounds; i++) {
            ratio = ratios[i];
            if (ratio <= 0) {
                SFIToolkit.errorln("ratio must be greater than 0");
                return 198;
            }
            bound  = lower + ratio;
            if (bound - 1 >= -1e-5) {
                SFIToolkit.errorln("ratios cannot add up to be greater than 1");
                return 198;
            }
            bounds[i] = bound;
            lower   = bound;
        }

        // After the loop, i equals nbounds, so ratios[i] is the last ratio. For {0.6, 0.2, 0.2},
        // 0.8 + 0.2 - 1 = 0 passes. Because the loop keeps bound below 1 - 1e-5, this check also
        // forces the last ratio to be positive.
        if (Math.abs(bound + ratios[i] - 1) > 1e-5) {
            SFIToolkit.errorln("ratios must add up to 1");
            return 198;
        }
        
        if (ratios.length != frinto.length) {
            SFIToolkit.errorln("number of ratios do not match number of new H2O frame names");
            return 198;
        }

        // -1 is passed when no seed is given; otherwise the seed must parse as a long.
        long seed = -1;
        if (frseed!=null) {
            seed = Long.parseLong(frseed);
        }

        // The driver gets the cumulative bounds, not the raw ratios, together with the target
        // names, which are one more than the bounds.
        return StH2OFrameDriver.splitfr(stcluster, frkey, frinto, bounds, seed);
    }

    /**
     * @param args 
     * @return return code
     */
    public static int summarizefr(String[] args) {
        
        int rc = checkCluster();
        if (rc != 0) return rc;

        // The variable list is passed unchanged and may be null.
        String lhs    = Macro.getLocal("lhs");
        
        return StH2OFrameDriver.summarizefr(stcluster, lhs);
    }

    /**
     * @param args 
     * @return return code
     */
    public static int toenumfr(String[] args) {
        
        int rc = checkCluster();
        if (rc != 0) return rc;

        // The new names may be null; any value in replace makes replace true.
        String colnames    = Macro.getLocal("colnames");
        String newnames = Macro.getLocal("newnames");
        
        boolean replace = false;
        if (Macro.getLocal("replace")!=null) {
            replace = true;
        }        

        return StH2OFrameDriver.toenumfr(stcluster, colnames, newnames, replace);
    }

    /**
     * @param args 
     * @return return code
     */
    public static int tonumericfr(String[] args) {
        
        int rc = checkCluster();
        if (rc != 0) return rc;

        // The same macro handling as toenumfr, with conversion to numeric columns.
        String colnames    = Macro.getLocal("colnames");
        String newnames = Macro.getLocal("newnames");
        
        boolean replace = false;
        if (Macro.getLocal("replace")!=null) {
            replace = true;
        }        

        return StH2OFrameDriver.tonumericfr(stcluster, colnames, newnames, replace);
    }

    /**
     * @param args 
     * @return return code
     */
    public static int tostringfr(String[] args) {
        
        int rc = checkCluster();
        if (rc != 0) return rc;

        // The same macro handling as toenumfr, with conversion to string columns.
        String colnames    = Macro.getLocal("colnames");
        String newnames = Macro.getLocal("newnames");
        
        boolean replace = false;
        if (Macro.getLocal("replace")!=null) {
            replace = true;
        }        

        return StH2OFrameDriver.tostringfr(stcluster, colnames, newnames, replace);
    }

    /**
     * @param args 
     * @return return code
     */
    public static int uniquefr(String[] args) {

        int rc = checkCluster();
        if (rc != 0) return rc;

        String lhs = Macro.getLocal("lhs");
        
        boolean bclean = false;
        // clean and missing are true when their macros exist; the separator may be null.
        if (Macro.getLocal("clean")!=null) {
            bclean = true;
        }        

        boolean bmiss = false;
        if (Macro.getLocal("missing")!=null) {
            bmiss = true;
        }        

        String separator  = Macro.getLocal("separator");

        return StH2OFrameDriver.uniquefr(stcluster, lhs, bclean, bmiss, separator);
    }

    /**
     * H2O Frame uploadfr
     * @param args 
     * @return return code
     */
    public static int uploadfr(String[] args) {

        int rc = checkCluster();
        if (rc != 0) return rc;

        String   path       = Macro.getLocal("upfile");
        String   destframe  = Macro.getLocal("destframe");
        // As in importfr, header must parse as an integer. Upload reads upfile and has no pattern
        // argument, and false is again passed for the flag.
        int      header     = Integer.parseInt(Macro.getLocal("header"));
        String   delimiter  = Macro.getLocal("delimiter");
        String   nastring   = Macro.getLocal("nastring");
        String   skipcols   = Macro.getLocal("skipcols");

        return StH2OFrameDriver.uploadfr(stcluster, path, header, delimiter, nastring, skipcols, 
            false, destframe);    
    }

    /**
     * @param args 
     * @return return code
     */
    public static int getfr(String[] args) {

        int rc = checkCluster();
        if (rc != 0) return rc;

        String lhs = Macro.getLocal("lhs");
        // The case macro is passed as a string; asfloat and asdouble are independent flags, and
        // both may be true.
        String vcase = Macro.getLocal("case");
        boolean asfloat = false;
        if (Macro.getLocal("asfloat")!=null) asfloat = true;
        boolean asdouble = false;
        if (Macro.getLocal("asdouble")!=null) asdouble = true;
        
        return StH2OFrameDriver.getfr(stcluster, lhs, vcase, asfloat, asdouble);
    }

}
