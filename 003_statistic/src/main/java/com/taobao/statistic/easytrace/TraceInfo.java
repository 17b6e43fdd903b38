/*
 * Plain holder pairing a view's xpath string with its spm value; both start null and are stored
 * without checks.
 */
package com.taobao.statistic.easytrace;

public class TraceInfo {
    private String xPath;
    private String spm;

    public String getXPath() {
        return this.xPath;
    }

    public void setXPath(String xPath) {
        this.xPath = xPath;
    }

    public String getSpm() {
        return this.spm;
    }

    public void setSpm(String spm) {
        this.spm = spm;
    }
}
