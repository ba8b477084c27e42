/*
 * Holds one cluster node's figures, filled in by getCluster from the /3/Cloud reply, and prints
 * them as a labelled block between 78-character rules.
 */
package com.fendanex.h2o.server;

import com.fendanex.h2o.StH2OUtil;

public class StH2ONode {
    private String ipport;
    private boolean healthy;
    private int numcores;
    private int allowcores;
    /**
     * Raw "free_mem" value from the server; it is turned into text only by displayNodeInfo.
     */
    private long freemem;
    private long freedisk;
    /**
     * Narrowed to int by getCluster from the JSON long.
     */
    private int pid;
    
    public String getIpport() {
        return ipport;
    }

    public void setIpport(String ipport) {
        this.ipport = ipport;
    }

    public boolean isHealthy() {
        return healthy;
    }

    public void setHealthy(boolean healthy) {
        this.healthy = healthy;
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
    
    public long getFreemem() {
        return freemem;
    }

    public void setFreemem(long freemem) {
        this.freemem = freemem;
    }
    
    public long getFreedisk() {
        return freedisk;
    }

    public void setFreedisk(long freedisk) {
        this.freedisk = freedisk;
    }
    
    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }
    
    /**
     * Labels are padded to the same width so the values line up in one column. healthy prints as
     * "yes" or "no", and memory and disk go through StH2OUtil.getMemSize. Each value is passed to
     * textln together with true.
     */
    public void displayNodeInfo() {
        StH2OUtil.lineln(78);
        StH2OUtil.text("IP:                        ");
        StH2OUtil.textln(ipport,true);
        StH2OUtil.text("Healthy:                   ");
        StH2OUtil.textln(healthy?"yes":"no",true);
        StH2OUtil.text("Total cores:               ");
        StH2OUtil.textln(""+numcores,true);
        StH2OUtil.text("Allowed cores:             ");
        StH2OUtil.textln(""+allowcores,true);
        StH2OUtil.text("Free memory:               ");
        StH2OUtil.textln(StH2OUtil.getMemSize(freemem),true);
        StH2OUtil.text("Free disk:                 ");
        StH2OUtil.textln(StH2OUtil.getMemSize(freedisk),true);
        StH2OUtil.text("Pid:                       ");
        StH2OUtil.textln(""+pid,true);
        StH2OUtil.lineln(78);
    }
}
