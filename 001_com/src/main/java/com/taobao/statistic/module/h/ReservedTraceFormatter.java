/*
 * Returns "" for every id, so the ids from 20000 to 100999 that TraceFormatter routes here always
 * end as NoMatch lines.
 */
package com.taobao.statistic.module.h;

class ReservedTraceFormatter {

    static String formatEvent(int eventID, String page, String arg1, String arg2,
                              String arg3, String kvs) {
        switch (eventID) {
            default:
                return "";
        }
    }
}
