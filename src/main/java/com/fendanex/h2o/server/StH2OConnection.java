/*
 * Talks to an H2O server's REST API over HTTP or HTTPS and turns its JSON replies into return
 * codes and objects. Public calls go through doH2ORequest, which has doRequest write the response
 * body to a temporary file, then parses that file as JSON and deletes it; doH2OExport instead
 * streams the body into a file the caller names. Credentials and trust settings stored beforehand
 * are applied to each new connection by openConnection. rapids creates a session through
 * postSession on first use and reuses its id, and shutdown deletes that session through
 * closeConnection before asking the cluster to stop. Results are 0 on success and 198 on failure.
 */
package com.fendanex.h2o.server;

import com.fendanex.h2o.StH2OUtil;
import com.fendanex.sfi.SFIToolkit;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class StH2OConnection {
    /**
     * Static, so the proxy settings are loaded once per JVM, on the first request made by any
     * connection.
     */
    private static boolean init_proxy = false;
    
    /**
     * Base address only; each endpoint such as "/3/Cloud" is appended to it as is.
     */
    private String url = "";
    /**
     * Stays empty until postSession succeeds; rapids and closeConnection read the empty string as
     * "no session yet".
     */
    private String sessionid = "";
    /** "Basic ..." value of the Authorization header; null sends none. */
    private String authorization = null;
    /** Used for https; null uses the JVM's default trust store. */
    private SSLContext sslcontext = null;
    /**
     * When true, openConnection also accepts any host name on https connections.
     */
    private boolean insecure = false;
    
    public StH2OConnection(String baseurl) {
        url = baseurl;
    }

    /**
     * Every later request authenticates with HTTP Basic authentication when both are non-null.
     */
    public void setCredentials(String username, String password) {
        // For "user" and "pw" the header becomes "Basic " followed by the Base64 of the UTF-8
        // bytes of "user:pw".
        if (username != null && password != null) {
            String userpass = username + ":" + password;
            authorization = "Basic " + Base64.getEncoder().encodeToString(userpass.getBytes(StandardCharsets.UTF_8));
        }
        else {
            authorization = null;
        }
    }

    /**
     * For https: trusts the certificates in truststore (a key store file, trustpass its password,
     * which may be null), or any certificate and host name when insecure is set. Returns 198 after
     * an error message if the trust store cannot be read.
     */
    public int setTrustStore(String truststore, String trustpass, boolean insecure) {
        // Recorded before the try and read separately by openConnection. When insecure is false
        // and truststore is null, neither branch runs, so a context set by an earlier call is
        // kept.
        this.insecure = insecure;
        try {
            if (insecure) {
                // Each check method returns without throwing, so every certificate chain is
                // accepted.
                TrustManager[] trustall = new TrustManager[] { new X509TrustManager() {
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                    public void checkClientTrusted(X509Certificate[] certs, String authType) {
                    }
                    public void checkServerTrusted(X509Certificate[] certs, String authType) {
                    }
                } };
                sslcontext = SSLContext.getInstance("TLS");
                sslcontext.init(null, trustall, null);
            }
            else if (truststore != null) {
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                // The path goes through SFIToolkit.resolvePath first. A null trustpass is passed
                // to load as a null password.
                try (FileInputStream in = new FileInputStream(SFIToolkit.resolvePath(truststore))) {
                    ks.load(in, trustpass == null ? null : trustpass.toCharArray());
                }
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(ks);
                sslcontext = SSLContext.getInstance("TLS");
                sslcontext.init(null, tmf.getTrustManagers(), null);
            }
        } catch (Exception e) {
            // Reached for any failure, such as a missing file, a wrong password or an unreadable
            // format.
            SFIToolkit.errorln("failed to load the trust store {bf:" + truststore + "}");
            return 198;
        }
        return 0;
    }

    /**
     * Opens the connection with the credentials and the trust settings of this connection.
     */
    private HttpURLConnection openConnection(URL conurl) throws IOException {
        // openConnection does not contact the server yet. The socket factory, host name verifier
        // and header must be set now, before doRequest writes a body or calls connect.
        HttpURLConnection conn = (HttpURLConnection) conurl.openConnection();

        if (conn instanceof HttpsURLConnection) {
            if (sslcontext != null)
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslcontext.getSocketFactory());
            if (insecure)
                ((HttpsURLConnection) conn).setHostnameVerifier((hostname, session) -> true);
        }
        if (authorization != null)
            conn.setRequestProperty("Authorization", authorization);

        return conn;
    }
    /**
     * Sends one request and copies the response body line by line into saveto when it is given,
     * for success and error statuses alike. Returns 0 for 200, 201, 202 or 204, the status itself
     * for any other code, and 198 for a malformed URL or any I/O failure, including a server that
     * cannot be reached. data goes into the query string for GET and into a form-encoded body
     * otherwise.
     */
    private int doRequest(String endpoint, String requestMethod, Map<String, Object> data, String filename, String saveto, boolean isexport) {
        URL conurl = null;
        HttpURLConnection conn = null;
        BufferedReader in = null;
        BufferedWriter fout = null;
        String line = null;
        String constr = url + endpoint;
        int rc = 0;
        
        try {
            // Runs before any URL connection is opened, so the first request already uses the
            // proxy settings.
            if (!init_proxy) {
                SFIToolkit.loadStataProxySettings();
                init_proxy = true;
            }
            
            // For a map {a=1, b="x y"} this appends "?a=1&b=x+y" to the URL. The '?' goes only
            // before the first pair, and URLEncoder turns a space into '+'.
            if (requestMethod.equals("GET") && data != null) {
                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, Object> param : data.entrySet()) {
                    if (postData.length() != 0) {
                        postData.append('&');
                    }
                    else
                        postData.append("?");
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                constr += postData.toString();
                conurl = new URL(constr);
                conn = openConnection(conurl);
                conn.setRequestMethod(requestMethod); 
            }
            else {
                conurl = new URL(constr);
                conn = openConnection(conurl);
                conn.setRequestMethod(requestMethod);
                // setDoOutput(true) is what allows getOutputStream below.
                if (requestMethod.equals("POST")){
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                }

                // Entries are encoded in the map's iteration order. rapids passes a LinkedHashMap,
                // so its body reads "ast=...&session_id=...".
                if (data != null) {
                    StringBuilder postData = new StringBuilder();
                    for (Map.Entry<String, Object> param : data.entrySet()) {
                        if (postData.length() != 0) {
                            postData.append('&');
                        }
                        postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                        postData.append('=');
                        postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                    }
                    // Content-Length comes from the encoded byte count, not the character count.
                    byte[] input = postData.toString().getBytes("UTF-8");
                    
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("Content-Length", String.valueOf(input.length));
                    try (DataOutputStream os = new DataOutputStream(conn.getOutputStream()))  {
                        os.write(input);
                        os.flush();
                        os.close();
                    }    
                }
            }
            
            if( filename != null ) {
                // The boundary is the current time in milliseconds with five asterisks on each
                // side, and it appears only in the Content-Type header.
                String boundary = "*****"+Long.toString(System.currentTimeMillis())+"*****";
                
                File fileToUpload = new File(filename);
                
                conn.addRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                OutputStream outputStreamToRequest = conn.getOutputStream();
                BufferedWriter httpRequestWriter =
                new BufferedWriter(new OutputStreamWriter(outputStreamToRequest));
                httpRequestWriter.write("\n");
                // The flush puts the newline on the wire before the file bytes, which bypass the
                // writer and go straight to the underlying stream in 1024-byte chunks.
                httpRequestWriter.flush();
                
                try (FileInputStream inputStreamToFile = new FileInputStream(fileToUpload)) {
                
                int bytesRead;
                byte[] dataBuffer = new byte[1024];
                while((bytesRead = inputStreamToFile.read(dataBuffer)) != -1) {
                    outputStreamToRequest.write(dataBuffer, 0, bytesRead);
                }
                
                outputStreamToRequest.flush();
                
                inputStreamToFile.close();
                }
                outputStreamToRequest.close();
                httpRequestWriter.close();
            }
            
            // If getOutputStream has already connected, this call has no effect.
            conn.connect();
            
            // Sends the request if it has not been sent yet and blocks until the status line
            // arrives. A connection failure throws IOException, which becomes 198.
            rc = conn.getResponseCode();
            
            // write response to the file
            if (rc == HttpURLConnection.HTTP_OK || rc == HttpURLConnection.HTTP_CREATED || rc == HttpURLConnection.HTTP_ACCEPTED || rc == HttpURLConnection.HTTP_NO_CONTENT) {
                // For export, lines are written as read. Otherwise, each line is first passed
                // through getBytes("UTF-8") and decoded again as UTF-8.
                if (saveto != null) {
                    in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    Writer writer = new OutputStreamWriter(new FileOutputStream(saveto), "UTF-8");
                    fout = new BufferedWriter(writer);
                    
                    while((line = in.readLine()) != null){
                        if (!isexport)
                            line = new String(line.getBytes("UTF-8"), "UTF-8");
                        fout.write(line);
                        fout.newLine();
                    }

                    if (in != null) in.close();
                    if (fout != null) fout.close();
                }
            }
            // write error response to the file
            else {
                // getErrorStream is null when the error reply has no body. When it has one, the
                // saved body is what doH2ORequest hands to printStackTrace.
                if (saveto != null && conn.getErrorStream() != null) {
                    in = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"));
                    Writer writer = new OutputStreamWriter(new FileOutputStream(saveto), "UTF-8");
                    fout = new BufferedWriter(writer);
                    
                    while((line = in.readLine()) != null){
                        line = new String(line.getBytes("UTF-8"), "UTF-8");
                        fout.write(line);
                        fout.newLine();
                    }

                    if (in != null) in.close();
                    if (fout != null) fout.close();
                }
                // The status is returned as the result, and the finally block still runs.
                conn.disconnect();
                return rc;
            }
            
        } catch (MalformedURLException mue) {
            // Neither case prints a message, and anything already written to saveto stays there.
            return 198;
        } catch (IOException ioe) {
            return 198;
        } finally {
            // The reader and writer may already be closed above; closing them a second time has no
            // effect.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) conn.disconnect();
        }
        // Reached only for the four accepted success codes.
        return 0;
    }
    
    /**
     * Parses the saved error body as a JSON object and prints each entry of its "stacktrace" array
     * through SFIToolkit.errorDebug, one per line. An empty file, a body that isn't a JSON object,
     * or an entry that isn't a string ends it without output.
     */
    private void printStackTrace(String response) {
        JSONParser parser = new JSONParser();
        BufferedReader fr = null;

        try {
            fr = new BufferedReader(new InputStreamReader(new FileInputStream(response),"UTF-8"));
            JSONObject jsonObject = (JSONObject) parser.parse(fr);
            JSONArray stacktrace = (JSONArray) jsonObject.get("stacktrace");
            if ((stacktrace != null) && (stacktrace.size() > 0)) {
                for (int i = 0; i < stacktrace.size(); i++) {
                    SFIToolkit.errorDebug(((String) stacktrace.get(i) + "\n"));
                }
            }
        } catch (Exception e) {
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns the response parsed as a JSONObject. It returns null for an error status, an I/O
     * failure, or a body that doesn't parse to an object. A 204 leaves the file empty, so the
     * parse fails and the result is null. The temporary file is deleted on every path.
     */
    public JSONObject doH2ORequest(String endpoint, String requestMethod, 
        Map<String, Object> data, String filename) {
        JSONObject resObject = null;
        BufferedReader fr = null;
        int rc = 0;
        
        String response = SFIToolkit.getTempFile();
        File f = new File(response);
        
        rc = doRequest(endpoint, requestMethod, data, filename, response, false);
        
        if (rc != 0) {
            // Prints the server's stack trace while the error body is still in the file.
            printStackTrace(response);
            f.delete();
            return null;
        }
        
        try {
            JSONParser parser = new JSONParser();
            fr = new BufferedReader(new InputStreamReader(new FileInputStream(response),"UTF-8"));
            resObject = (JSONObject) parser.parse(fr);
        } catch (Exception e) {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e1) {
                }
            }
            f.delete();
            return null;
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    // If closing fails, the parsed object is discarded and null is returned
                    // instead.
                    f.delete();
                    return null;
                }
            }
            f.delete();
        }        
        
        return resObject;
    }
    
    /**
     * Writes each response line to filename without re-encoding it. Any nonzero result from
     * doRequest, including an HTTP status such as 404, becomes 198; in that case filename holds
     * the server's error body, if there was one.
     */
    public int doH2OExport(String endpoint, String requestMethod,String filename) {
        int rc = 0;
        
        rc = doRequest(endpoint, requestMethod, null, null, filename, true);
        
        if (rc != 0)
            return 198;
        return 0;
    }
    
    /**
     * Joins the "name" of each capability with ", ", so names A and B give "A, B". On any failure
     * it prints a message and returns "", and a missing "capabilities" array lands in the catch.
     */
    private String getExtension(String ext) {
        String res = "";
        JSONObject jsonObject = null;
        
        jsonObject = doH2ORequest("/3/Capabilities/"+ext, "GET", null, null);
        
        if (jsonObject == null) {
            SFIToolkit.errorln("failed to get H2O extensions");
            return res;
        }
        
        try {
            JSONArray cap =  (JSONArray)jsonObject.get("capabilities");
            for (int i = 0; i < cap.size(); i++) {
                JSONObject capobj = (JSONObject)cap.get(i);
                if (i==0)
                    res = (String)capobj.get("name");
                else
                    res = res + ", " + (String)capobj.get("name");
            }
        }
        catch (Exception e) {
            SFIToolkit.errorln("failed to get H2O extensions");
            return "";
        }
        
        return res;
    }
    
    /**
     * Takes the new id from "session_key" and falls back to "session_id". A value that isn't a
     * string throws ClassCastException and yields 198.
     */
    public int postSession() {
        String res = "";
        JSONObject jsonObject = null;
        
        jsonObject = doH2ORequest("/4/sessions", "POST", null, null);
        
        if (jsonObject == null) {
            SFIToolkit.errorln("failed to create a new H2O session");
            return 198;
        }
        
        try {
            res = (String)jsonObject.get("session_key");
            if (res == null)
                res = (String)jsonObject.get("session_id");
            
            if (res == null) {
                SFIToolkit.errorln("failed to create a new H2O session");
                return 198;
            }
        }
        catch (Exception e) {
            SFIToolkit.errorln("failed to create a new H2O session");
            return 198;
        }
        
        // Set only on success, so after a failure the next rapids call tries to create a session
        // again.
        sessionid = res;
        
        return 0;
    }
    
    /**
     * Fills stcluster from the /3/Cloud reply; json-simple gives numbers as Long, hence the long
     * casts. A missing key fails while unboxing and yields 198, and setters already called stay
     * applied. The two extension lookups run only after the fields are filled, and their failure
     * doesn't change the result.
     */
    public int getCluster(StH2OCluster stcluster) {        
        JSONObject jsonObject = null;
        jsonObject = doH2ORequest("/3/Cloud", "GET", null, null);
        if (jsonObject == null)
            return 198;
        
        try {
            String uptime = StH2OUtil.getClusterUpTime((long)jsonObject.get("cloud_uptime_millis"));
            stcluster.setUptime(uptime);
            String timezone = (String)jsonObject.get("cloud_internal_timezone");
            stcluster.setTimezone(timezone);
            String datatimezone = (String)jsonObject.get("datafile_parser_timezone");
            stcluster.setDatatimezone(datatimezone);
            String version = (String)jsonObject.get("version");
            stcluster.setVersion(version);
            String clustername = (String)jsonObject.get("cloud_name");
            stcluster.setClustername(clustername);
            String age = (String)jsonObject.get("build_age");
            stcluster.setAge(age);
            long numnodes = (long)jsonObject.get("cloud_size");
            stcluster.setNumnodes((int)numnodes);
            
            JSONArray jnodes = (JSONArray)jsonObject.get("nodes");

            long numcores = 0;
            long allowcores = 0;
            long freemem = 0;

            // Keys are node positions 0, 1, … in JSON order; cloud_size only sets the initial
            // capacity.
            HashMap<Integer, StH2ONode> nodes = new HashMap<Integer, StH2ONode>((int)numnodes);
            
            for (int i = 0; i < jnodes.size(); i++) {
                JSONObject nodeobj = (JSONObject) jnodes.get(i);
                StH2ONode node = new StH2ONode();
                long totmem = 0; long totdisk = 0; long totcores = 0; long totallowcores = 0; long pid = 0;
                
                node.setIpport((String) nodeobj.get("ip_port"));
                node.setHealthy((boolean)nodeobj.get("healthy"));
                totmem = (long)nodeobj.get("free_mem"); totdisk = (long)nodeobj.get("free_disk");
                totcores = (long)nodeobj.get("num_cpus"); totallowcores = (long)nodeobj.get("cpus_allowed");
                node.setNumcores((int) totcores); node.setAllowcores((int)totallowcores);
                node.setFreemem(totmem); node.setFreedisk(totdisk);
                pid = (long)nodeobj.get("pid");
                node.setPid((int)pid);
                nodes.put(i, node);
                // Totals add up across nodes, so nodes with 8 and 4 CPUs give numcores 12; memory
                // is formatted only after the loop.
                numcores += totcores; allowcores += totallowcores; freemem += totmem;
            }
            stcluster.setNodes(nodes); stcluster.setFreemem(StH2OUtil.getMemSize(freemem));
            stcluster.setNumcores((int)numcores); stcluster.setAllowcores((int)allowcores);
            long badnodes = (long)jsonObject.get("bad_nodes");
            boolean locked = (boolean)jsonObject.get("locked");
            stcluster.setHealthystatus(locked,(int)badnodes); stcluster.setBaseurl(url);
            boolean security = (boolean)jsonObject.get("internal_security_enabled");
            stcluster.setSecurity(security);
        }
        catch (Exception e) {
            return 198;
        }
        
        stcluster.setRestext(getExtension("API"));
        stcluster.setCorext(getExtension("Core"));
        
        return 0;
    }
    
    public int setTimeZone(String tz) {
        // The zone is placed inside quotes, so "UTC" gives (setTimeZone "UTC").
        String expr = String.format("(setTimeZone \"%s\")", tz);
        
        return rapids(expr);
    }
    
    private void rmTempFrame(String id) {
        // For id "tmp1" the expression is "(rm tmp1)"; the result code is ignored.
        String expr = "(rm " + id +")";
        rapids(expr);
    }
    
    /**
     * Stores the listTimeZones result in a temporary frame, then reads the "domain" of the frame's
     * first column as the list of zone names. Returns null on any failure, and also when the reply
     * has no frames. After the frame is created, every path removes it.
     */
    public String[] getTimeZones() {
        String[] tzs = null;
        JSONObject jsonObject = null;
        int rc = 0;
        
        String tmpfr = StH2OUtil.getTempFrame();
        String expr = String.format("(tmp= %s (listTimeZones ))", tmpfr);
        rc = rapids(expr);
        // If the Rapids call fails, no frame was created, so there is nothing to remove.
        if (rc > 0) return null;
        jsonObject = doH2ORequest("/3/Frames/" + tmpfr, "GET", null, null);
        if (jsonObject == null) {
            rmTempFrame(tmpfr);
            return null;
        }
        
        try {
            JSONArray jtzs = (JSONArray) jsonObject.get("frames");
            if ((jtzs != null) && (jtzs.size()!= 0)) {
                JSONObject jtz = (JSONObject) jtzs.get(0);
                JSONArray jcols = (JSONArray) jtz.get("columns");
                JSONObject jtimezone = (JSONObject) jcols.get(0);
                JSONArray jobjs = (JSONArray) jtimezone.get("domain");
                    
                tzs = new String[jobjs.size()];
                for (int i = 0; i < jobjs.size(); i++) {
                    tzs[i] = (String) jobjs.get(i);
                }
            }
        }
        catch (Exception e) {
            rmTempFrame(tmpfr);
            return null;
        }
        finally {
            rmTempFrame(tmpfr);
        }
        
        return tzs;
    } 
    
    /**
     * Posts the expression with the session id to /99/Rapids and keeps only success or failure;
     * the reply body is discarded. A session is created on the first call and returns
     * postSession's code if that fails.
     */
    public int rapids(String expr) {
        int rc = 0;
        
        if (sessionid.equals("")) {
            rc = postSession();
            if (rc > 0) return rc;
        }
        
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("ast", expr);
        params.put("session_id", sessionid);
        
        if (doH2ORequest("/99/Rapids", "POST", params, null) == null) {
            return 198;
        }
        
        return 0;
    }
    
    public int closeConnection() {
        // With no session there is nothing to delete, so it counts as success.
        if (sessionid.equals("")) return 0;
        
        if (doH2ORequest("/4/sessions/" + sessionid, "DELETE", null, null) == null) {
            SFIToolkit.errorln("failed to close the connection");
            return 198;
        }
        
        return 0;
    }
    
    /**
     * If closing the session fails, the shutdown request is not sent.
     */
    public int shutdown() {
        int rc = closeConnection();
        
        if (rc > 0) return rc;
        if (doH2ORequest("/3/Shutdown", "POST", null, null) == null) {
            SFIToolkit.errorln("failed to shutdown the H2O cluster");
            return 198;
        }
        
        return 0;
    }
}
