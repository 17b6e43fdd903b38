/*
 * Formats network events 4002 to 4008 as trace text: push arrival, display and view with a
 * category, search with a decoded keyword, web page URL and referrer, traffic totals, and
 * downloads. The templates write byte and millisecond units after the values. Other ids in the
 * 4000s give "", so TraceFormatter falls back to a NoMatch line.
 */
package com.taobao.statistic.module.h;

import java.net.URLDecoder;

class NetworkTraceFormatter {

    static String formatEvent(int eventID, String page, String arg1, String arg2,
                              String arg3, String kvs) {
        switch (eventID) {

            case 4002:
                return String.format("(NETWORK_PUSH_ARRIVE){Page:%s,Category:%s",
                        TraceUtils.extractPageName(page), arg1);
            case 4003:
                return String.format("(NETWORK_PUSH_DISPLAY){Page:%s,Category:%s",
                        TraceUtils.extractPageName(page), arg1);
            case 4004:
                return String.format("(NETWORK_PUSH_VIEW){Page:%s,Category:%s",
                        TraceUtils.extractPageName(page), arg1);
            case 4005: {
                String keyword = "";
                // arg2 is URL-decoded, so "a%20b" or "a+b" becomes "a b". If decoding throws, the
                // keyword is left empty instead of failing the trace.
                try {
                    keyword = URLDecoder.decode(arg2);
                } catch (Exception e) {
                    keyword = "";
                }
                return String.format("(NETWORK_SEARCH){Page:%s,Category:%s,Keyword:%s",
                        TraceUtils.extractPageName(page), arg1, keyword);
            }
            case 4006:
                return String.format("(NETWORK_WEBPAGE){Page:%s,Url:%s,Ref:%s",
                        TraceUtils.extractPageName(page), arg1, arg2);
            case 4007:
                return String.format("(NETWORK_TRAFFIC){Page:%s,Total:%sB,Mobile:%sB,Wifi:%sB",
                        TraceUtils.extractPageName(page), arg1, arg2, arg3);
            case 4008:
                return String.format("(NETWORK_DOWNLOAD){Page:%s,ItemId:%s,Size:%sB,TimeConsume:%sms",
                        TraceUtils.extractPageName(page), arg1, arg2, arg3);

            default:
                return "";
        }
    }
}
