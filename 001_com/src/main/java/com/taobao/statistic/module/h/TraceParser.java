/*
 * Splits a raw trace on "||" into a TraceRecord, or returns null for empty input. Fields 0 and 1
 * are skipped; field 2 is the page, field 3 the event id, fields 4 to 6 the arguments and field 7
 * the key-value text.
 */
package com.taobao.statistic.module.h;

public class TraceParser {

    public static TraceRecord parseTrace(String traceContent) {
        if (org.garnevio.android.utils.StringUtils.isEmpty(traceContent)) {
            return null;
        }

        String lPage = "-";
        String lEventID = "-";
        String lArg1 = "-";
        String lArg2 = "-";
        String lArg3 = "-";
        String lKVs = "-";

        // The limit of 8 keeps any further "||" inside the key-value field. Missing trailing
        // fields stay "-": "a||b||x_Home||1003" gives page "Home", id "1003" and "-" for the rest.
        String[] contents = traceContent.split("\\|\\|", 8);
        if (contents.length > 2) {
            lPage = TraceUtils.extractPageName(contents[2]);
        }

        if (contents.length > 3) {
            lEventID = contents[3];
        }

        if (contents.length > 4) {
            lArg1 = contents[4];
        }

        if (contents.length > 5) {
            lArg2 = contents[5];
        }

        if (contents.length > 6) {
            lArg3 = contents[6];
        }

        if (contents.length > 7) {
            lKVs = contents[7];
        }

        return new TraceRecord(lPage, lEventID, lArg1, lArg2, lArg3, lKVs);
    }
}
