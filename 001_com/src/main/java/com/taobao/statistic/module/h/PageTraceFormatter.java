/*
 * Formats page event 2001 (page transition with source, trigger and duration) and control clicks,
 * item selections and long clicks (2101 to 2103). Any other id gives "".
 */
package com.taobao.statistic.module.h;

class PageTraceFormatter {

    static String formatEvent(int eventID, String page, String arg1, String arg2,
                               String arg3, String kvs) {
        switch (eventID) {
            case 2001: {
                return String.format("(PAGE){Page:%s,From:%s,By:%s,Duration:%s",
                        TraceUtils.extractPageName(page), arg1, arg2, arg3);
            }
            case 2101: {
                // arg1 holds a dash-separated control path; only the text after the last dash is
                // kept, so "view-btn" becomes "btn".
                arg1 = TraceUtils.extractControlName(arg1);
                return String.format("(PAGE_CTL_CLICKED){Page:%s,ControlName:%s",
                        TraceUtils.extractPageName(page), arg1);
            }
            case 2102:
                arg1 = TraceUtils.extractControlName(arg1);
                // Item selections print arg3 as the index; arg2 is not part of this line.
                return String.format("(PAGE_CTL_ITEM_SELECTED){Page:%s,ControlName:%s,Index:%s",
                        TraceUtils.extractPageName(page), arg1, arg3);
            case 2103:
                arg1 = TraceUtils.extractControlName(arg1);
                return String.format("(PAGE_CTL_LONG_CLICKED){Page:%s,ControlName:%s",
                        TraceUtils.extractPageName(page), arg1);
            default:
                return "";
        }
    }
}
