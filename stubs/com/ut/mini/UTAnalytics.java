/*
 * Stand-in (stubs/): plain replacement for the entry class of another analytics SDK that 003's
 * core/Logger calls; that SDK is not served. Only the members Logger calls.
 */
package com.ut.mini;

public class UTAnalytics {
    private static final UTAnalytics instance = new UTAnalytics();
    private volatile boolean debug = false;

    public static UTAnalytics getInstance() {
        return instance;
    }

    /** Switches the SDK's debug mode on; nothing here switches it off, as in Logger. */
    public void turnOnDebug() {
        debug = true;
    }
}
