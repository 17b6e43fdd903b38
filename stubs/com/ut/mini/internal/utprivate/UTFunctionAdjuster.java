/*
 * Stand-in (stubs/): plain replacement for a settings class of another analytics SDK that 003's
 * core/Logger calls; that SDK is not served. Only the members Logger calls.
 */
package com.ut.mini.internal.utprivate;

public class UTFunctionAdjuster {
    private static final UTFunctionAdjuster instance = new UTFunctionAdjuster();
    private volatile String logPrefix = "";
    private volatile boolean devLogMode = false;

    public static UTFunctionAdjuster getInstance() {
        return instance;
    }

    /** The prefix that SDK puts before its log lines. */
    public void setLogPrefix(String prefix) {
        logPrefix = prefix;
    }

    public void turnOnDevLogMode() {
        devLogMode = true;
    }
}
