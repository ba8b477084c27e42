/*
 * Tracks one H2O cluster's reported state and runs the plug-in's cluster commands against it. init
 * first tries connect at the given address, and only when that fails for a local address does it
 * start a server process and poll it until the REST API answers. Every remote action (status
 * refresh, time zones, Rapids expressions, shutdown) goes through the StH2OConnection held in
 * stconn, whose getCluster fills this object's fields, so connect or init must run before any
 * other remote method. The fields are then printed by showStatus or copied into return results by
 * storeStatus. Credentials are static and shared by all instances, and the frame registry in
 * StH2OFrameDriver is emptied after a successful connect or start, a successful shutdown, and
 * clear.
 */
package com.fendanex.h2o.server;

import com.fendanex.h2o.StH2O;
import com.fendanex.h2o.StH2OUtil;
import com.fendanex.h2o.frame.StH2OFrame;
import com.fendanex.h2o.frame.StH2OFrameDriver;
import com.fendanex.h2o.model.StH2OEstimatesDriver;
import com.fendanex.h2o.model.StH2OModelDriver;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.util.Preference;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Holds the status of one H2O cluster and sends each operation to it through the REST connection
 * in stconn. A local cluster is started by StH2OServer as a separate process.
 */
public class StH2OCluster {
	/**
	 * Version the plug-in was built against; check_h2o_version compares the cluster's reported
	 * version to it by exact string match, so any difference at all produces the warning.
	 */
	private static final String H2O_API_INTERNAL = "3.40.0.4";

	/** Credentials of the last init or connect that gave them. */
	private static String username = null;
	/**
	 * Static, so shared by every instance and kept until clearCredentials; init and connect set
	 * both together, and only when both are given.
	 */
	private static String password = null;

	private String uptime;
	private String timezone;
	private String datatimezone;
	private String version;
	private String age;
	private int numnodes;
	private String freemem;
	private int numcores;
	private int allowcores; 
	private String healthystatus;
	private String baseurl;
	private boolean security; 
	private String restext;
	private String corext;
	private String sessionid;
	private String clustername;
	/**
	 * Keyed by node index from 0; showNodes reads keys 0 to numnodes-1 and labels them Node 1
	 * upward.
	 */
	private HashMap<Integer, StH2ONode> nodes;
	private boolean showprogress;
	/**
	 * When true, init and connect print a warning after success if the cluster's version differs
	 * from H2O_API_INTERNAL.
	 */
	private boolean checkversion;
	/**
	 * Null until connect or init runs. Each connect replaces it, and init replaces it again after
	 * starting a server. query, setTimeZone, listTimeZones, rapids and shutdown all call through
	 * it.
	 */
	public StH2OConnection stconn=null;

	public String getUptime() {
		return uptime;
	}

	public void setUptime(String uptime) {
		this.uptime = uptime;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public String getDatatimezone() {
		return datatimezone;
	}

	public void setDatatimezone(String datatimezone) {
		this.datatimezone = datatimezone;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public int getNumnodes() {
		return numnodes;
	}

	public void setNumnodes(int numnodes) {
		this.numnodes = numnodes;
	}

	public String getFreemem() {
		return freemem;
	}

	public void setFreemem(String freemem) {
		this.freemem = freemem;
	}

	public int getNumcores() {
		return numcores;
	}

	public void setNumcores(int numcores) {
		this.numcores = numcores;
	}

	public int getAllowcores() {
		return allowcores;
	}

	public void setAllowcores(int allowcores) {
		this.allowcores = allowcores;
	}

	public String getHealthystatus() {
		return healthystatus;
	}

	/**
	 * Joins two parts. For example, locked=true with badnodes=2 gives "locked, 2 nodes are not
	 * healthy", and locked=false with 0 gives "accepting new members, healthy".
	 */
	public void setHealthystatus(boolean locked, int badnodes) {
		String cloudStatus="";

		if (locked) cloudStatus = "locked";
		else cloudStatus = "accepting new members";

		if (badnodes == 0) cloudStatus += ", healthy";
		else cloudStatus += ", " + badnodes + " nodes are not healthy";

		healthystatus = cloudStatus;
	}

	public String getBaseurl() {
		return baseurl;
	}

	public void setBaseurl(String baseurl) {
		this.baseurl = baseurl;
	}

	public boolean getSecurity() {
		return security;
	}

	public void setSecurity(boolean security) {
		this.security = security;
	}

	public String getRestext() {
		return restext;
	}

	public void setRestext(String restext) {
		this.restext = restext;
	}

	public String getCorext() {
		return corext;
	}

	public void setCorext(String corext) {
		this.corext = corext;
	}

	public String getSessionId() {
		return sessionid;
	}

	public void setSessionId(String sessionid) {
		this.sessionid = sessionid;
	}

	public String getClustername() {
		return clustername;
	}

	public void setClustername(String clustername) {
		this.clustername = clustername;
	}

	public HashMap<Integer, StH2ONode> getNodes() {
		return nodes;
	}

	public void setNodes(HashMap<Integer, StH2ONode> nodes) {
		this.nodes = nodes;
	}

	public StH2OCluster() {
		showprogress=true;
		checkversion=true;
	}

	public boolean isShowprogress() {
		return showprogress;
	}

	public void setShowprogress(boolean showprogress) {
		this.showprogress = showprogress;
	}

	public boolean isCheckversion() {
		return checkversion;
	}

	public void setCheckversion(boolean checkversion) {
		this.checkversion = checkversion;
	}

	/**
	 * corext and restext must both be non-null here, since each is compared with equals.
	 */
	public String getAllExtensions() {
		// Either list may be empty, e.g. "" and "A, B" give "A, B".
		if (corext.equals("")) return restext;
		if (restext.equals("")) return corext;
		return corext+", "+restext;
	}

	private void showNodes() {
		int i=0;
		StH2OUtil.newline();
		StH2OUtil.textln("Node Details:");
		StH2OUtil.lineln(78);
		for(i=0;i<numnodes;i++) {
			StH2OUtil.textln("Node "+(i+1));
			StH2ONode node=nodes.get(i);
			node.displayNodeInfo();
		}
	}

	/**
	 * msg is printed first as a heading; with detail set, the per-node listing follows the summary
	 * box.
	 */
	public void showStatus(String msg, boolean detail) {
		StH2OUtil.textln(msg, false);

		StH2OUtil.lineln(78);
		StH2OUtil.text("H2O cluster uptime:        ");
		StH2OUtil.textln(uptime, true);
		StH2OUtil.text("H2O cluster timezone:      ");
		StH2OUtil.textln(timezone, true);
		StH2OUtil.text("H2O data parsing timezone: ");
		StH2OUtil.textln(datatimezone, true);
		StH2OUtil.text("H2O cluster version:       ");
		StH2OUtil.textln(version, true);
		StH2OUtil.text("H2O cluster version age:   ");
		StH2OUtil.textln(age, true);
		StH2OUtil.text("H2O cluster total nodes:   ");
		StH2OUtil.textln(numnodes+"", true);
		StH2OUtil.text("H2O cluster free memory:   ");
		StH2OUtil.textln(freemem, true);
		StH2OUtil.text("H2O cluster total cores:   ");
		StH2OUtil.textln(numcores+"", true);
		StH2OUtil.text("H2O cluster allowed cores: ");
		StH2OUtil.textln(allowcores+"", true);
		StH2OUtil.text("H2O cluster status:        ");
		StH2OUtil.textln(healthystatus, true);
		StH2OUtil.text("H2O connection url:        ");
		StH2OUtil.textln(baseurl, true);
		StH2OUtil.lineln(78);
		if (detail) showNodes();
	}

	/**
	 * Publishes the status as return results: counts as scalars and text values as double-quoted
	 * locals, which is why each text value passes through quoteValue. The leading clear drops any
	 * earlier results so none from a previous command remain.
	 */
	public void storeStatus() {

		SFIToolkit.executeCommand("return clear", false);
		SFIToolkit.executeCommand("return scalar allowed_cores ="+allowcores, false);
		SFIToolkit.executeCommand("return scalar total_cores ="+numcores, false);
		SFIToolkit.executeCommand("return scalar nodes ="+numnodes, false);
		SFIToolkit.executeCommand("return local freemem \""+quoteValue(freemem)+"\"", false);
		SFIToolkit.executeCommand("return local timezone \""+quoteValue(timezone)+"\"", false);
		SFIToolkit.executeCommand("return local datatimezone \""+quoteValue(datatimezone)+"\"", false);
		SFIToolkit.executeCommand("return local version \""+quoteValue(version)+"\"", false);
		SFIToolkit.executeCommand("return local url \""+quoteValue(baseurl)+"\"", false);
	}

	/**
	 * Makes a value fit inside the double quotes of a return local command. Null becomes empty,
	 * double quotes and control characters are dropped, and a backtick or dollar sign gets a
	 * backslash before it. For example, a$b"c becomes a\$bc.
	 */
	private static String quoteValue(String value) {
		if (value == null) return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"' || Character.isISOControl(c)) continue;
			if (c == '`' || c == '$') sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Opens the base URL with the usual launcher for the OS named in os.name: rundll32 on Windows,
	 * open on macOS, and otherwise a shell chain over the listed browsers. Returns 0 once the
	 * command is launched and 677 if exec throws. exec does not wait, so a browser that starts and
	 * then fails goes unseen.
	 */
	public int openFlow() {
		String os = System.getProperty("os.name").toLowerCase();
		Runtime rt = Runtime.getRuntime();
		String urlStr = baseurl;

		try{
			if (os.indexOf( "win" ) >= 0) {
				rt.exec( "rundll32 url.dll,FileProtocolHandler " + urlStr);
			} else if (os.indexOf( "mac" ) >= 0) {
				rt.exec( "open " + urlStr);
			} else {
				String[] browsers = {
						"firefox", "mozilla", "epiphany",
						"konqueror", "netscape", "opera",
						"links", "lynx"
				};

				// the url is passed to the shell as $1 so it is never parsed as shell code
				StringBuffer cmd = new StringBuffer();
				// Builds firefox "$1"  || mozilla "$1"  and so on; || runs the next browser only
				// when the one before exits nonzero.
				for (int i = 0; i < browsers.length; i++)
					cmd.append( (i == 0  ? "" : " || " ) + browsers[i] +
							" \"$1\" ");
				// The second "sh" fills $0, so urlStr becomes $1 for the script.
				rt.exec(new String[] { "sh", "-c", cmd.toString(), "sh", urlStr });
			}
			StH2OUtil.textln("connect to "+urlStr, true);
		} catch (Exception e) {
			SFIToolkit.errorln("failed to connect to "+urlStr);
			return 677;
		}
		return 0;
	}

	/**
	 * Returns 0 when a cluster is reached, whether it was found or started, else an error code. A
	 * failed connect to a remote address is an error, and so is a failed local one with https,
	 * because a server is started here only over plain http. A null ip skips both checks and goes
	 * on to start a server. port defaults to 54321 and loglevel to INFO.
	 */
	public int init(String ip, String port, boolean ishttps, int nthreads,
			String maxmem, String minmem, String clustername, String logdir,
			String loglevel, String logsize, String iceroot, boolean bindToLocalhost,
			String username, String password, String h2ojar) {
		int rc=0, i=0, mtries=240;
		boolean islocal=StH2OUtil.isLocalServer(ip);

		if (port==null) port="54321";
		if (loglevel==null) loglevel="INFO";

		baseurl=StH2OUtil.getUrlByIp(ip,""+port,ishttps);
		// Passes no trust store and insecure=false. A cluster already answering is adopted with rc
		// 0, which skips the whole start block below.
		rc=connect(baseurl, clustername, islocal, null, null, username, password, false);

		if (rc>0) {
			if (ip!=null) {
				if (!islocal) {
					SFIToolkit.errorln("failed to connect to the H2O cluster");
					return 198;
				}
				else if (ishttps) {
					SFIToolkit.errorln("local H2O cluster cannot be started when "
							+ "option {bf:https} is enabled");
					return 198;
				}
			}

			// Normalised before the start so the server and the URL built below both use the
			// numeric loopback address.
			if ("localhost".equals(ip)) ip="127.0.0.1";

			// The jar is the h2ojar local, else the one set by setJar for this session, else the
			// saved preference.
			if (h2ojar==null || h2ojar.trim().equals("")) {
				h2ojar=Macro.getGlobal("ST__H2O_JAR");
				if (h2ojar==null || h2ojar.trim().equals(""))
					h2ojar=Preference.getSavedPref("sth2o", "h2ojar", "");
			}
			if (h2ojar==null || h2ojar.trim().equals("")) {
				SFIToolkit.errorln("{bf:h2o.jar} not found");
				SFIToolkit.errorln("{p 4 4 2}Set the {bf:h2o.jar} to use with {bf:setJar}.{p_end}");
				return 198;
			}

			rc=StH2OServer.start(ip,port,ishttps,nthreads,maxmem,minmem,clustername,logdir,
					loglevel,logsize,iceroot,bindToLocalhost,username,password,h2ojar);
			if (rc!=0) return rc;

			// The server runs in its own process. It is polled every 250 ms, for up to 60 s,
			// until its REST API answers; a process that ends or a break stops the wait.
			baseurl=StH2OUtil.getUrlByIp(ip,""+port,false);
			stconn=new StH2OConnection(baseurl);
			stconn.setCredentials(username, password);
			for(i=0;i<mtries;i++) {
				if (stconn.getCluster(this)==0) break;
				// Setting i to mtries marks failure, since a success breaks with i below mtries
				// even on the last try.
				if (SFIToolkit.pollnow()!=0 || !StH2OServer.h2oprocess.isAlive()) {
					i=mtries;
					break;
				}
				try {
					Thread.sleep(250);
				}
				catch (InterruptedException ie) {
					i=mtries;
					break;
				}
			}
			// Reached only when all tries ran out or the wait was aborted; the started process is
			// destroyed so no half-started server is left running.
			if (i==mtries) {
				StH2OServer.h2oprocess.destroy();
				StH2OServer.exitOnError();
				SFIToolkit.errorln("failed to start a local H2O cluster");
				return 198;
			}

			showStatus("Starting a new cluster running at "
					+ getBaseurl()+".",false);
			if (isCheckversion()) {
				check_h2o_version();
			}

			// The exit hook stops a local server.
			StH2O.isLocalServer=true;
			// Credentials are remembered only when both are given, as in connect.
			if (username!=null && password!=null) {
				StH2OCluster.username=username;
				StH2OCluster.password=password;
			}
			// Frames known from any earlier cluster are dropped, because their objects refer to
			// that cluster.
			resetFrames();
		}

		return 0;
	}

	/**
	 * Makes up to 5 attempts to read cluster info, 200 ms apart for a local address and 500 ms
	 * otherwise, printing a dot after each failed try. On success it checks the name, stores
	 * credentials, resets frames, prints the status and returns 0. It returns 198 for a pending
	 * break, a different cluster name, an interrupted sleep or exhausted tries, and the
	 * trust-store code if setting the trust store fails.
	 */
	public int connect(String baseurl, String clustername, boolean islocal, String truststore,
			String trustpass, String username, String password, boolean insecure) {
	// check if a cluster already exists in baseurl
		int rc=0, mtries=5, i=0;

		stconn=new StH2OConnection(baseurl);
		stconn.setCredentials(username, password);
		// A trust-store error returns before any request, so no connecting message is shown.
		rc=stconn.setTrustStore(truststore, trustpass, insecure);
		if (rc!=0) return rc;

		StH2OUtil.text("Connecting to the H2O cluster running at "+baseurl, false);

		for(i=0;i<mtries;i++) {
			// Checked before each try, so a user break ends the attempts at once.
			rc=SFIToolkit.pollnow();
			if (rc!=0) {
				SFIToolkit.errorln("failed to connect to the H2O cluster");
				return 198;
			}
			// getCluster fills this object's fields, so getClustername below gives the name the
			// server reported; a null clustername accepts any name.
			rc=stconn.getCluster(this);
			if (rc==0) {
				// A cluster of another name is not the one asked for.
				if (clustername!=null && !clustername.equals(getClustername())) {
					StH2OUtil.textln("not found.", false);
					SFIToolkit.errorln("H2O cluster {bf:"+clustername+"} not found; the cluster "
							+ "running at "+baseurl+" is {bf:"+getClustername()+"}");
					return 198;
				}
				if (username!=null && password!=null) {
					StH2OCluster.username=username;
					StH2OCluster.password=password;
				}
				resetFrames();
				showStatus(". Successful.", false);
				if (isCheckversion()) {
					check_h2o_version();
				}
				return 0;
			}
			try {
				if (islocal)
					Thread.sleep(200);
				else
					Thread.sleep(500);
			}
			catch (InterruptedException ie) {
				SFIToolkit.errorln("failed to connect to the H2O cluster");
				return 198;
			}
			SFIToolkit.display(".");
		}
		StH2OUtil.textln("not found.", false);
		return 198;
	}

	/**
	 * Splits an entry of the form "offset canonical[, aliases]" at its first space. Index 0 holds
	 * the offset, 1 the canonical ID alone, and 2 the canonical ID with its aliases; index 3 stays
	 * null. For example, "UTC+01 Europe/Paris, Europe/Monaco" gives "UTC+01", "Europe/Paris" and
	 * "Europe/Paris, Europe/Monaco". An empty entry gives null.
	 */
	private String[] getTimeZoneDetail(String timezone) {
		String[] tzs=new String[4];
		String offset=null;
		String canid=null;
		int pos=0;

		if (timezone.equals("")) return null;

		pos=timezone.indexOf(" ");
		offset=timezone.substring(0,pos);
		canid=timezone.substring(pos).trim();
		pos=canid.indexOf(", ");

		if (pos<0) {
			tzs[0]=offset;
			tzs[1]=canid;
			tzs[2]=canid;
		}
		else { // include alias
			tzs[0]=offset;
			tzs[1]=canid.substring(0,pos);
			tzs[2]=tzs[1]+", "+canid.substring(pos+2);
		}

		return tzs;
	}

	/**
	 * Strips a leading and/or trailing asterisk for display, so "*euro*" and "euro*" both give
	 * "euro"; pattern must be non-empty.
	 */
	private String getPattern(String pattern) {
		if (pattern.charAt(0)=='*'&&
			pattern.charAt(pattern.length()-1)=='*')
			return pattern.substring(1, pattern.length()-1);
		else if (pattern.charAt(0)=='*')
			return pattern.substring(1);
		else if (pattern.charAt(pattern.length()-1)=='*')
			return pattern.substring(0, pattern.length()-1);
		else
			return pattern;
	}

	/**
	 * tz is the comma list from getTimeZoneDetail, canonical ID first, and matching ignores case.
	 * If the canonical ID matches, the whole list is returned; otherwise only the matching aliases
	 * are returned, or null when none match. For example, "Europe/Paris, Europe/Monaco" with
	 * "*monaco" gives only "Europe/Monaco", while "europe*" gives both, because the canonical
	 * entry matched.
	 */
	private String[] getMatchedTimeZone(String tz, String pattern) {
		String[] tzs=tz.split(", ");
		int i=0;
		if (pattern.equals("*")||pattern.equals("_all"))
			return tzs;
		String pat=null;
		String res="";

		// substring matching:
		// abc*, implies, begins with abc.
		// *abc, implies, ends with abc.
		// *abc*, implies, includes abc
		if (pattern.charAt(0)=='*' 	&&
				pattern.charAt(pattern.length()-1)=='*') {
			// include
			pat=pattern.substring(1, pattern.length()-1).toLowerCase();
			for(i=0;i<tzs.length;i++) {
				if (tzs[i].toLowerCase().indexOf(pat)>=0) {
					if (i==0) return tzs;
					if (res.length()==0) res=tzs[i];
					else res+=", "+tzs[i];
				}
			}
		}
		else if (pattern.charAt(0)=='*') { // endswith
			pat=pattern.substring(1).toLowerCase();
			for(i=0;i<tzs.length;i++) {
				if (tzs[i].toLowerCase().endsWith(pat)) {
					if (i==0) return tzs;
					if (res.length()==0) res=tzs[i];
					else res+=", "+tzs[i];
				}
			}
		}
		else if (pattern.charAt(pattern.length()-1)=='*') { // startswith
			pat=pattern.substring(0, pattern.length()-1).toLowerCase();
			for(i=0;i<tzs.length;i++) {
				if (tzs[i].toLowerCase().startsWith(pat)) {
					if (i==0) return tzs;
					if (res.length()==0) res=tzs[i];
					else res+=", "+tzs[i];
				}
			}
		}
		else { // matches exactly
			pat=pattern.toLowerCase();
			for(i=0;i<tzs.length;i++) {
				if (tzs[i].toLowerCase().equals(pat)) {
					if (i==0) return tzs;
					if (res.length()==0) res=tzs[i];
					else res+=", "+tzs[i];
				}
			}
		}
		// Matched aliases are collected as one comma string and split back, so the caller gets the
		// same array form as for a full match.
		if (res.equals(""))
			return null;
		else
			return res.split(", ");
	}

	/**
	 * Prints each listed time zone whose canonical ID or aliases match pattern (null means all).
	 * Each row shows the offset and canonical ID, with the matched names under Alias, one per
	 * line. The header appears before the first match and the closing rule after the last entry.
	 * Returns 0, or the not-found code when a real pattern matches nothing.
	 */
	public int listTimeZones(String pattern) {
		String[] tzs=null, tz=null, tz2=null;
		int i=0,j=0,count=0;
		tzs=stconn.getTimeZones();

		if (pattern==null) pattern="*";
		String out=null;
		// Starts at index 1, so the first element returned by getTimeZones is never listed.
		for(i=1;i<tzs.length;i++) {
			tz=getTimeZoneDetail(tzs[i]);
			// tz[2] carries both the canonical ID and its aliases, so a pattern can select a zone
			// by either.
			tz2=getMatchedTimeZone(tz[2], pattern);
			if (tz2!=null) {
				if (count==0) {
					StH2OUtil.newline();
					StH2OUtil.text("Standard offset", 16);
					StH2OUtil.text("Canonical ID", 31);
					StH2OUtil.text("Alias", 31);
					StH2OUtil.newline();
					StH2OUtil.lineln(78);
				}
				out=String.format("%16s%31s", tz[0], tz[1]);
				StH2OUtil.text(out);
				for(j=0;j<tz2.length;j++) {
					if (j==0) {
						out=String.format("%31s", tz2[j]);
						StH2OUtil.textln(out);
					}
					else {
						out=String.format("%16s%31s%31s", "", "", tz2[j]);
						StH2OUtil.textln(out);
					}
				}
				count++;
			}
			// Closes the table on the last entry, whether or not that entry matched.
			if (count!=0&&i==tzs.length-1)
				StH2OUtil.lineln(78);
		}

		// An empty result counts as an error only for a real pattern; "*" and "_all" still return
		// 0.
		if (count==0&&
			!pattern.equals("*")&&!pattern.equals("_all"))
		return StH2OUtil.notFound("timezone matching", getPattern(pattern));

		return 0;
	}

	/**
	 * Refreshes every status field from the server and returns getCluster's code unchanged.
	 */
	public int query() {

		return stconn.getCluster(this);
	}

	public int setTimeZone(String tz) {

		return stconn.setTimeZone(tz);
	}

	/**
	 * Sends the shutdown request. A local server's process is then waited for and, if it has not
	 * ended, stopped; its credential file is removed. At exit (atexit) the wait is shorter.
	 */
	public int shutdown(boolean atexit) {
		// The request's code stays the result unless a local process is handled below.
		int rc=stconn.shutdown();

		if (StH2O.isLocalServer && StH2OServer.h2oprocess!=null) {
			try {
				// Waits 5 s at exit and 30 s otherwise; a process still running is destroyed and
				// given up to 10 s more to end.
				if (!StH2OServer.h2oprocess.waitFor(atexit?5:30, TimeUnit.SECONDS)) {
					StH2OServer.h2oprocess.destroy();
					StH2OServer.h2oprocess.waitFor(10, TimeUnit.SECONDS);
				}
			}
			catch (InterruptedException ie) {
				StH2OServer.h2oprocess.destroy();
			}
			StH2OServer.deleteConfidential();
			// For a local server, a process that has ended counts as success even if the request
			// itself failed.
			if (!StH2OServer.h2oprocess.isAlive()) rc=0;
		}
		// Frames are forgotten only when the shutdown is judged successful.
		if (rc==0) resetFrames();

		return rc;
	}

	/**
	 * Drops the plug-in state of this cluster: the frame list and current frame, the current
	 * model, the postestimation and grid state, and the stored estimates. The cluster itself and
	 * its frames and models are kept.
	 */
	public int clear() {
		resetFrames();
		StH2OModelDriver.clearCache();
		StH2OEstimatesDriver.models.clear();
		return 0;
	}

	/**
	 * Forgets the current frame and the known frames, whose objects refer to a cluster.
	 */
	public static void resetFrames() {
		StH2OFrameDriver.curframe=null;
		StH2OFrameDriver.h2oframes=new HashMap<String, StH2OFrame>();
	}

	/**
	 * Shows the stored username and masks the password with one asterisk per character; nothing is
	 * sent to the server.
	 */
	public static void queryCredentials() {
		if (username==null) {
			StH2OUtil.textln("no credentials stored");
			return;
		}
		StH2OUtil.text("Username: ");
		StH2OUtil.textln(username, true);
		StH2OUtil.text("Password: ");
		StH2OUtil.textln(StH2OUtil.getSpaces(password.length()).replace(' ', '*'), true);
	}

	/**
	 * Forgets the stored credentials and removes the credential file of a local server.
	 */
	public static void clearCredentials() {
		username=null;
		password=null;
		StH2OServer.deleteConfidential();
		StH2OUtil.textln("(credentials cleared)");
	}

	public int rapids (String expr) {

		return stconn.rapids(expr);
	}

	/**
	 * Removes a frame on the cluster through a Rapids expression; for example, frname "train"
	 * sends "(rm train)". A positive code is returned as is, and zero or a negative code gives 0.
	 */
	public int rmFrame(String frname) {
		 String expr = "(rm "+frname+")";
		 int rc=0;

		 if ((rc=rapids(expr))>0) return rc;

		 return 0;
	 }

	/**
	 * Only warns: a version mismatch never stops init or connect. It relies on the version that
	 * getCluster has already stored.
	 */
	private void check_h2o_version() {
		String h2o_api_external=getVersion();
		if (!h2o_api_external.equals(H2O_API_INTERNAL)) {
			SFIToolkit.errorln("Warning: the H2O version of the "
				+ "remote cluster "+h2o_api_external+" does not "
				+ "match the H2O version "+H2O_API_INTERNAL+" that "
				+ "Stata shipped.");
		}
	}
}
