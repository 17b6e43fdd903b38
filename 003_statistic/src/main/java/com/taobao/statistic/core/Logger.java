package com.taobao.statistic.core;

import android.util.Log;

import org.garnevio.android.utils.StringUtils;
import com.ut.mini.UTAnalytics;
import com.ut.mini.internal.utprivate.UTFunctionAdjuster;

/**
 * 日志类 <br>
 */
public class Logger {
    /**
     * 日志的标识符
     */
    private static String logPrefix = "TBSEngine:";
    /**
     * 开发模式标识服
     */
    private static boolean devMode = false;
    /**
     * 调试模式标识符
     */
    private static boolean debugMode = false;

    /**
     * 初始化日志前缀
     */
    static {
        // This runs once when the class loads, so the adjuster has the prefix before any log call.
        UTFunctionAdjuster.getInstance().setLogPrefix(logPrefix);
    }

    /**
     * 判断是否开发模式
     *
     * @return 开发模式返回true，不是开发模仿返回false
     */
    public static boolean isDev() {
        return devMode;
    }

    /**
     * 设置开发模式
     *
     * @param isDev 是否开发模式
     */
    public static void setDev(boolean isDev) {
        // Only switching on is forwarded to the adjuster. Passing false clears the local flag but
        // calls nothing there.
        if (isDev) {
            UTFunctionAdjuster.getInstance().turnOnDevLogMode();
        }
        devMode = isDev;
    }

    /**
     * 判断是否调试模式
     *
     * @return 调试模式返回true，不是调试模式返回false
     */
    public static boolean isDebug() {
        return debugMode;
    }

    /**
     * 设置调试模式
     *
     * @param isDebug 是否调试模式
     */
    public static void setDebug(boolean isDebug) {
        // As with setDev, only switching on reaches UTAnalytics. Passing false changes just the
        // local flag.
        if (isDebug) {
            UTAnalytics.getInstance().turnOnDebug();
        }
        debugMode = isDebug;
    }

    /**
     * 打印日志的方法
     *
     * @param mode    打印模式
     * @param level   日志级别
     * @param tag     日志标签
     * @param content 日志内容
     * @param tr      异常信息
     */
    private static void _printLog(int mode, int level, String tag, Object content, Throwable tr) {
        String message = StringUtils.asString(content);
        // An empty message or tag drops the entry. Mode 1 prints only when dev or debug mode is
        // on, mode 2 only in dev mode, and any other mode always prints. The prefix is added after
        // filtering, so dropped entries cost no concatenation.
        if (StringUtils.isEmpty(message) || StringUtils.isEmpty(tag))
            return;
        else if ((mode == 1) && (!devMode) && (!debugMode))
            return;
        else if ((mode == 2) && (!devMode))
            return;
        else
            message = logPrefix + message;
        // Levels 1 to 5 map to verbose, debug, info, warn and error. Any other level prints
        // nothing. The throwable is passed on only when it is not null.
        switch (level) {
            case 1:
                if (tr != null)
                    Log.v(tag, message, tr);
                else
                    Log.v(tag, message);
                break;

            case 2:
                if (tr != null)
                    Log.d(tag, message, tr);
                else
                    Log.d(tag, message);
                break;

            case 3:
                if (tr != null)
                    Log.i(tag, message, tr);
                else
                    Log.i(tag, message);
                break;

            case 4:
                if (tr != null)
                    Log.w(tag, message, tr);
                else
                    Log.w(tag, message);
                break;

            case 5:
                if (tr != null)
                    Log.e(tag, message, tr);
                else
                    Log.e(tag, message);
                break;

            default:
                break;
        }
    }

    /**
     * 冗余的日志打印
     *
     * @param mode    打印模式
     * @param tag     日志标签
     * @param content 日志内容
     */
    public static void v(int mode, String tag, Object content) {
        // The mode passes through unchanged; _printLog decides whether it prints.
        _printLog(mode, 1, tag, content, null);
    }

    /**
     * 调试日志打印方法
     *
     * @param mode    打印模式
     * @param tag     日志标签
     * @param content 日志内容
     */
    public static void d(int mode, String tag, Object content) {
        _printLog(mode, 2, tag, content, null);
    }

    /**
     * 信息日志打印方法
     *
     * @param mode    打印模式
     * @param tag     日志标签
     * @param content 日志内容
     */
    public static void i(int mode, String tag, Object content) {
        _printLog(mode, 3, tag, content, null);
    }

    /**
     * 警告日志打印方法
     *
     * @param mode    打印模式
     * @param tag     日志标签
     * @param content 日志内容
     */
    public static void w(int mode, String tag, Object content) {
        _printLog(mode, 4, tag, content, null);
    }

    /**
     * 错误日志打印方法
     *
     * @param mode    打印模式
     * @param tag     日志标签
     * @param content 日志内容
     */
    public static void e(int mode, String tag, Object content) {
        _printLog(mode, 5, tag, content, null);
    }

    /**
     * 冗余日志打印
     *
     * @param mode    打印模式
     * @param tag     日志标签
     * @param content 日志内容
     * @param tr      异常信息
     */
    public static void v(int mode, String tag, Object content, Throwable tr) {
        _printLog(mode, 1, tag, content, tr);
    }

    /**
     * 调试日志打印
     *
     * @param mode    打印模式
     * @param tag     日志标签
     * @param content 日志内容
     * @param tr      异常信息
     */
    public static void d(int mode, String tag, Object content, Throwable tr) {
        _printLog(mode, 2, tag, content, tr);
    }

    /**
     * 信息日志打印
     *
     * @param mode    打印模式
     * @param tag     日志标签
     * @param content 日志内容
     * @param tr      异常信息
     */
    public static void i(int mode, String tag, Object content, Throwable tr) {
        _printLog(mode, 3, tag, content, tr);
    }

    /**
     * 警告日志打印
     *
     * @param mode    打印模式
     * @param tag     日志标签
     * @param content 日志内容
     * @param tr      异常信息
     */
    public static void w(int mode, String tag, Object content, Throwable tr) {
        _printLog(mode, 4, tag, content, tr);
    }

    /**
     * 错误日志打印
     *
     * @param mode    打印模式
     * @param tag     日志标签
     * @param content 日志内容
     * @param tr      异常信息
     */
    public static void e(int mode, String tag, Object content, Throwable tr) {
        _printLog(mode, 5, tag, content, tr);
    }
}
