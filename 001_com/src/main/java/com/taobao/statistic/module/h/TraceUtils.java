/*
 * String helpers for trace lines: they shorten composite page and control names, join values, and
 * check that names and field values fit a "||"-separated record. isValidRecord and isValidField
 * rely on the private forbidden-character and reserved-word checks.
 */
package com.taobao.statistic.module.h;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TraceUtils {

    /**
     * Returns the text between the first "_" and the next "-" after it: "app_Home-3" gives "Home",
     * and "app_Home" also gives "Home". A name without "_", or one starting with it, comes back
     * unchanged; empty or null gives "".
     */
    public static String extractPageName(String mixedPageName) {
        if (!org.garnevio.android.utils.StringUtils.isEmpty(mixedPageName)) {
            int pos1 = mixedPageName.indexOf("_");
            if (pos1 > 0) {
                int pos2 = mixedPageName.indexOf("-", pos1);
                if (pos2 > 0) {
                    return mixedPageName.substring(pos1 + 1, pos2);
                }
                return mixedPageName.substring(pos1 + 1);
            } else {
                return mixedPageName;
            }
        }

        return "";
    }

    /**
     * Returns the text after the last "-": "list-item-btn" gives "btn". A name with no dash, or
     * only a leading one, comes back unchanged; empty or null gives "".
     */
    public static String extractControlName(String mixedControlName) {
        if (!org.garnevio.android.utils.StringUtils.isEmpty(mixedControlName)) {
            int pos1 = mixedControlName.lastIndexOf("-");
            if (pos1 > 0) {
                int pos2 = mixedControlName.indexOf("-", pos1 + 1);
                if (pos2 > 0) {
                    return mixedControlName.substring(pos1 + 1, pos2);
                }
                return mixedControlName.substring(pos1 + 1);
            } else {
                return mixedControlName;
            }
        }

        return "";
    }

    /**
     * Each value is followed by one space, including the last, so ("a=1", "b=2") gives "a=1 b=2 ".
     */
    public static String joinWithSpaces(String... kvs) {
        if (kvs != null && kvs.length > 0) {
            StringBuffer sb = new StringBuffer();
            for (String kv : kvs) {
                sb.append(kv).append(" ");
            }
            return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * True only for a non-empty string made entirely of ASCII letters, digits and underscores.
     */
    public static boolean isValidName(String pEventID) {
        boolean lResult = false;
        if (!org.garnevio.android.utils.StringUtils.isEmpty(pEventID)) {
            Pattern lPattern = Pattern.compile("[a-zA-Z0-9_]+");
            Matcher lIsValid = lPattern.matcher(pEventID);
            if (lIsValid.matches()) {
                lResult = true;
            }
        }

        return lResult;
    }

    /**
     * Key-value entries must pass both the character check and the reserved-word check; the page
     * and arguments only need to pass the character check. Null or empty fields count as valid.
     */
    public static boolean isValidRecord(String aPageName, int aEventID, String aArg1, String aArg2, String aArg3, String... aKvs) {
        boolean kvsValid = true;
        if (aKvs != null && aKvs.length > 0) {
            for (String kv : aKvs) {
                if (!hasNoForbiddenChars(kv) || !hasNoReservedWord(kv)) {
                    kvsValid = false;
                }
            }
        }
        if (!kvsValid) {
            return false;
        }

        if (hasNoForbiddenChars(aPageName) && hasNoForbiddenChars(aArg1) && hasNoForbiddenChars(aArg2) && hasNoForbiddenChars(aArg3)) {
            return true;
        }
        return false;
    }

    public static boolean isValidField(String aFieldContent) {
        return hasNoForbiddenChars(aFieldContent);
    }

    private static boolean hasNoForbiddenChars(String aFieldContent) {
        if (!org.garnevio.android.utils.StringUtils.isEmpty(aFieldContent)) {
            // A newline or "||" would split the value, because TraceParser splits records on "||".
            if (aFieldContent.contains("\n") || aFieldContent.contains("||")) {
                return false;
            }
        }
        return true;
    }

    /**
     * The reserved words are the lower-case fields the SDK appends, "dep" and "idx".
     */
    private static boolean hasNoReservedWord(String aFieldContent) {
        if (!org.garnevio.android.utils.StringUtils.isEmpty(aFieldContent)) {
            // This is a substring match, so "depth=2" is rejected too.
            if (aFieldContent.contains("dep") || aFieldContent.contains("idx")) {
                return false;
            }
        }
        return true;
    }

}
