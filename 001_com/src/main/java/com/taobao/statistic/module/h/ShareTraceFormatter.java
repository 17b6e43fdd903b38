/*
 * Formats share event 5001 with the page, the type and URL-decoded content. A failing decode
 * leaves the content empty, and other ids give "".
 */
package com.taobao.statistic.module.h;

import java.net.URLDecoder;

class ShareTraceFormatter {

    static String formatEvent(int eventID, String page, String arg1, String arg2,
                              String arg3, String kvs) {
        switch (eventID) {
            case 5001:
                String content = "";
                try {
                    // Decoding turns percent escapes and "+" back into plain characters before
                    // they enter the trace.
                    content = URLDecoder.decode(arg2);
                } catch (Exception e) {
                    content = "";
                }
                return String.format("(SHARE_WEIBO){Page:%s,Type:%s,Content:%s",
                        TraceUtils.extractPageName(page), arg1, content);
            default:
                return "";
        }
    }
}
