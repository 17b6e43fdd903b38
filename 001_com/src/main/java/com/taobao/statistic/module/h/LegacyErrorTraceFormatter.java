/*
 * Formats ids 1 and 2 with the same two error layouts as ErrorTraceFormatter, and returns "" for
 * any other id. TraceFormatter routes here every id whose quotient by 1000 is 0, including the 0
 * that an unparsable id becomes.
 */
package com.taobao.statistic.module.h;

class LegacyErrorTraceFormatter {

    static String formatEvent(int eventID, String page, String arg1, String arg2,
                              String arg3, String kvs) {
        switch (eventID) {
            case 1:
                return String.format("(ERROR_UNCAUGHTEXCEPTION){Page:%s,MD5:%s,Exception:%s",
                        TraceUtils.extractPageName(page), arg1, arg2);
            case 2:
                return String.format("(ERROR_ONCAUGHTEXCEPTION){Page:%s,Md5:%s,Exception:%s,Count:%s",
                        TraceUtils.extractPageName(page), arg1, arg2, arg3);
            default:
                return "";
        }
    }
}
