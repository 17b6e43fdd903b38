package com.taobao.statistic.core;

import java.util.Properties;

/**
 * session 状态信息<br>
 * 存储session的时间戳以及属性信息 <br>
 */
public class SessionState {
    /**
     * session的时间戳
     */
    private static long timestamp = System.currentTimeMillis();
    /**
     * session的属性信息
     */
    private static Properties properties = null;

    /**
     * 设置session时间戳信息
     *
     * @param pTimestamp session时间戳
     */
    public static void setTimestamp(long pTimestamp) {
        timestamp = pTimestamp;
    }

    /**
     * 获取session的时间戳
     *
     * @return session时间戳
     */
    public static long getTimestamp() {
        // Until setTimestamp is called, this is the time the class was first loaded.
        return timestamp;
    }

    /**
     * 设置session的属性信息
     *
     * @param pProperties session属性信息
     */
    public static void setProperties(Properties pProperties) {
        properties = pProperties;
    }

    /**
     * 获取session 的属性信息
     *
     * @return session属性信息
     */
    public static Properties getProperties() {
        // Null until setProperties is called. The stored reference is returned, so changes by a
        // caller are seen by every later reader.
        return properties;
    }
}
