/*
 * Formats system events 1001 to 1010: install, first start, start, end, location, register, login,
 * logout, and moves to and from the background. Each line carries the page, plus coordinates, a
 * user nick or a residency time where the event has one. Other ids return "".
 */
package com.taobao.statistic.module.h;

class SystemTraceFormatter {

    static String formatEvent(int eventID, String page, String arg1, String arg2,
                              String arg3, String kvs) {
        switch (eventID) {
            case 1001:
                return String.format("(SYS_INSTALLED){Page:%s",
                        TraceUtils.extractPageName(page));
            case 1002:
                return String.format("(SYS_FIRST_START){Page:%s",
                        TraceUtils.extractPageName(page));
            case 1003:
                return String.format("(SYS_START){Page:%s",
                        TraceUtils.extractPageName(page));
            case 1004:
                return String.format("(SYS_END){Page:%s",
                        TraceUtils.extractPageName(page));
            case 1005:
                // arg1 is printed as longitude and arg2 as latitude, in that order.
                return String.format("(SYS_LOCATION){Page:%s,longitude:%s,latitude:%s",
                        TraceUtils.extractPageName(page), arg1, arg2);
            case 1006:
                return String.format("(SYS_REGISTER){Page:%s,UserNick:%s",
                        TraceUtils.extractPageName(page), arg1);
            case 1007:
                return String.format("(SYS_LOGIN_IN){Page:%s,UserNick:%s",
                        TraceUtils.extractPageName(page), arg1);
            case 1008:
                return String.format("(SYS_LOGIN_OUT){Page:%s,UserNick:%s",
                        TraceUtils.extractPageName(page), arg1);
            case 1009:
                // These two background events print page as given, without extractPageName. A raw
                // "x_Home-1" therefore stays whole here, while the other cases print "Home".
                return String.format("(SYS_FROM_BACKGROUND){Page:%s", page);
            case 1010:
                return String.format("(SYS_TO_BACKGROUND){Page:%s,Resident:%sms", page, arg1);
            default:
                return "";
        }
    }
}
