/*
 * Turns a raw "||"-separated trace line into readable text, or "" when the input is empty.
 * formatTrace parses the line with TraceParser. formatEvent then picks a category formatter by the
 * id's thousands value, lets some id ranges override the result, substitutes a NoMatch line when
 * nothing matched, and wraps the outcome with the event id and the key-value field.
 */
package com.taobao.statistic.module.h;

public class TraceFormatter {

    public static String formatTrace(String traceContent) {
        TraceRecord record = TraceParser.parseTrace(traceContent);
        if (record != null) {
            // A non-numeric id has already become 0 in TraceRecord, so the parse in formatEvent
            // cannot fail on this path.
            return formatEvent(record.getPage(), "" + record.getEventId(), record.getFirstArg(), record.getSecondArg(), record.getThirdArg(), record.getKvPairs());
        } else {
            return "";
        }
    }

    private static String formatEvent(String page, String eventID, String arg1, String arg2, String arg3, String kvs) {
        String content = "";

        // the thousands part of the event id selects the formatter
        int i_eventID = Integer.parseInt(eventID);
        int i_divEventID = i_eventID / 1000;

        switch (i_divEventID) {

            case 1:
                content = SystemTraceFormatter.formatEvent(i_eventID, page, arg1, arg2, arg3, kvs);
                break;
            case 2:
                content = PageTraceFormatter.formatEvent(i_eventID, page, arg1, arg2, arg3, kvs);
                break;
            case 3:
                content = ControlTraceFormatter.formatEvent(i_eventID, page, arg1, arg2, arg3, kvs);
                break;
            case 4:
                content = NetworkTraceFormatter.formatEvent(i_eventID, page, arg1, arg2, arg3, kvs);
                break;
            case 5:
                content = ShareTraceFormatter.formatEvent(i_eventID, page, arg1, arg2, arg3, kvs);
                break;
            case 6:
                content = ErrorTraceFormatter.formatEvent(i_eventID, page, arg1, arg2, arg3, kvs);
                break;
            case 8:
                content = TradeTraceFormatter.formatEvent(i_eventID, page, arg1, arg2, arg3, kvs);
                break;

            case 0:
                content = LegacyErrorTraceFormatter.formatEvent(i_eventID, page, arg1, arg2, arg3, kvs);
                break;
            default:
                break;
        }

        // 19999 falls in thousand 19, which no case handles, so its custom-event line is built
        // here from arg1 and arg3.
        if (i_eventID == 19999) {
            content = String.format("(CUSTOM){EventID:%s,Duration:%s(ms)",
                    arg1, arg3);
        }

        // These checks run after the switch and replace its content: ids from 20000 to 100999 go
        // to ReservedTraceFormatter, and larger ones go to ExtendedTraceFormatter.
        if (i_divEventID >= 20 && i_divEventID <= 100) {
            content = ReservedTraceFormatter.formatEvent(i_eventID, page, arg1, arg2, arg3, kvs);
        } else if (i_divEventID > 100) {
            content = ExtendedTraceFormatter.formatEvent(i_eventID, page, arg1, arg2, arg3, kvs);
        }

        if (org.garnevio.android.utils.StringUtils.isEmpty(content)) {
            content = String.format("(NoMatch){Page:%s,arg1:%s,arg2:%s,arg3:%s",
                    TraceUtils.extractPageName(page), arg1, arg2, arg3);
        }

        // substring(1) drops the formatter's leading "(". For example, id 1003 with content
        // "(SYS_START){Page:Home" and kvs "-" becomes "(1003:SYS_START){Page:Home,Kvs:-}".
        return String.format("(%s:%s,Kvs:%s}", i_eventID, content.substring(1), kvs);
    }
}
