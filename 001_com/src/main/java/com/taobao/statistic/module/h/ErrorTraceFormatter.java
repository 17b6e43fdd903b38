/*
 * Formats error events 6001 and 6002 as a trace line with the page, MD5 and exception, plus a
 * count for 6002; other ids give "" and end up as NoMatch. TraceFormatter drops the opening "("
 * and adds the closing "}".
 */
package com.taobao.statistic.module.h;

public class ErrorTraceFormatter {

    static String formatEvent(int eventID, String page, String arg1, String arg2,
                              String arg3, String kvs) {
        switch (eventID) {
            case 6001:
                return String.format("(ERROR_UNCAUGHTEXCEPTION){Page:%s,MD5:%s,Exception:%s",
                        TraceUtils.extractPageName(page), arg1, arg2);
            case 6002:
                return String.format("(ERROR_ONCAUGHTEXCEPTION){Page:%s,Md5:%s,Exception:%s,Count:%s",
                        TraceUtils.extractPageName(page), arg1, arg2, arg3);
            default:
                return "";
        }
    }
}
