/*
 * Holds one parsed trace line as strings: page, event id, three arguments and key-value text.
 * TraceParser fills it and TraceFormatter reads it. Only getEventId converts a value; the other
 * getters return the stored strings.
 */
package com.taobao.statistic.module.h;

public class TraceRecord {
    /**
     * These fields are package-private, so same-package code can read them directly. The
     * constructor always overwrites the "" defaults.
     */
    String page = "";
    String eventId = "";
    String firstArg = "";
    String secondArg = "";
    String thirdArg = "";
    String kvPairs = "";

    public TraceRecord(String page, String eventID, String arg1, String arg2, String arg3, String kvs) {
        this.page = page;
        this.eventId = eventID;
        this.firstArg = arg1;
        this.secondArg = arg2;
        this.thirdArg = arg3;
        this.kvPairs = kvs;
    }

    public String getPage() {
        return page;
    }

    /**
     * Empty, null or non-numeric id, such as the "-" placeholder, gives 0.
     */
    public int getEventId() {
        if (org.garnevio.android.utils.StringUtils.isEmpty(eventId)) {
            return 0;
        }
        try {
            return Integer.parseInt(eventId);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getFirstArg() {
        return firstArg;
    }

    public String getSecondArg() {
        return secondArg;
    }

    public String getThirdArg() {
        return thirdArg;
    }

    public String getKvPairs() {
        return kvPairs;
    }
}
