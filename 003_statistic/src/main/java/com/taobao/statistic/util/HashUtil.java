package com.taobao.statistic.util;

/**
 * Short, stable number for a long text such as an xpath.
 */
public class HashUtil {

    /**
     * Same value on every run and device for the same text (the JDK's String hash rule, kept
     * non-negative); null gives 0.
     */
    public static int hash(String str) {
        if (str == null) {
            return 0;
        }
        return str.hashCode() & 0x7fffffff;
    }
}
