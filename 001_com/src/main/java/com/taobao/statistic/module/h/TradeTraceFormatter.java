/*
 * Formats trade event 8001 with the page and the order id from arg1. Any other id in the 8000s
 * gives "" and falls back to a NoMatch line.
 */
package com.taobao.statistic.module.h;

class TradeTraceFormatter {

    static String formatEvent(int eventID, String page, String arg1, String arg2,
                              String arg3, String kvs) {
        switch (eventID) {
            case 8001:
                return String.format("(TRADE){Page:%s,BizOrderID:%s",
                        TraceUtils.extractPageName(page), arg1);

            default:
                return "";
        }
    }
}
