/*
 * Reads untyped values as typed results without cast failures. Each getter accepts only its exact
 * boxed type and otherwise, null included, returns 0, 0L, 0.0 or false, so there is no widening:
 * getLong of an Integer 5 gives 0. asProperties returns null on a mismatch, and asString never
 * returns null.
 */
package com.taobao.statistic.util;

import java.util.Properties;

public class ValueConverter {

    /**
     * 获得Int类型
     * 
     * @param value
     * @return
     */
    public static int getInt(Object value) {
        // A Long 5 or the string "5" also gives 0.
        if (value instanceof Integer) {
            return (Integer)value;
        }
        else {
            return 0;
        }
    }

    /*
     * 获得Properties
     */
    public static Properties asProperties(Object value) {
        // Callers get null for any non-Properties value and must check for it.
        if (null != value && value instanceof Properties) {
            return (Properties)value;
        }
        return null;
    }

    /**
     * 获得String类型
     * 
     * @param value
     * @return
     */
    public static String asString(Object value) {
        // Null becomes an empty string; numbers use string concatenation, which matches their
        // toString, e.g. Double 1.0 gives 1.0 and Float 2.5f gives 2.5.
        if (value != null) {
            if (value instanceof String) {
                return (String)value;
            }
            else if (value instanceof Integer) {
                int v = (Integer)value;
                return "" + v;
            }
            else if (value instanceof Long) {
                long v = (Long)value;
                return "" + v;
            }
            else if (value instanceof Double) {
                double v = (Double)value;
                return "" + v;
            }
            else if (value instanceof Float) {
                float v = (Float)value;
                return "" + v;
            }
            else if (value instanceof Short) {
                short v = (Short)value;
                return "" + v;
            }
            else if (value instanceof Byte) {
                byte v = (Byte)value;
                return "" + v;
            }
            else if (value instanceof Boolean) {
                return ((Boolean)value).toString();
            }
            else if (value instanceof Character) {
                return ((Character)value).toString();
            }
            else {
                return value.toString();
            }

        }
        else {
            return "";
        }
    }

    /**
     * 获得long类型
     * 
     * @param value
     * @return
     */
    public static long getLong(Object value) {
        // An Integer 7 gives 0L, since only Long is accepted.
        if (value instanceof Long) {
            return (Long)value;
        }
        else {
            return 0L;
        }
    }

    /**
     * 获得double类型
     * 
     * @param value
     * @return
     */
    public static double getDouble(Object value) {
        // A Float 1.5f gives 0.0.
        if (value instanceof Double) {
            return (Double)value;
        }
        else {
            return 0;
        }
    }

    /**
     * 获得Boolean
     * 
     * @param value
     * @return
     */
    public static boolean getBoolean(Object value) {
        // The string true gives false; only a Boolean passes.
        if (value instanceof Boolean) {
            return (Boolean)value;
        }

        else {
            return false;
        }

    }
}
