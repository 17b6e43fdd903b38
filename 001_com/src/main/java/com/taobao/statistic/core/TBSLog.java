/*
 * Static logging front end for android.util.Log. Messages are filtered by a level against the dev
 * and debug flags, prefixed, and sent at a priority picked by msgType.
 */
package com.taobao.statistic.core;

import android.util.Log;

import org.garnevio.android.utils.StringUtils;

public class TBSLog {

	private static String tagPrefix = "TBSEngine:";
	private static boolean devMode = false;
	private static boolean debugMode = false;	//设置测试环境下才显示Debug和Verbose信息

	public static void setDevMode(boolean isDev) {
		devMode = isDev;
	}
	
	public static void setDebugMode(boolean isDebug) {
		debugMode = isDebug;
	}

	/**
	 * @param level 1: 开发模式或debug模式下打印; 2: 仅开发模式下打印
	 */
	private static void printLog(int level, int msgType, String msgTag,
			Object content, Throwable tr) {
		String sContent = StringUtils.asString(content);
		// Empty text or an empty tag is dropped; content is first converted through
		// StringUtils.asString.
		if (StringUtils.isEmpty(sContent) || StringUtils.isEmpty(msgTag)) {
			return;
		} else {
			// Level 1 needs dev or debug mode, level 2 needs dev mode, and any other level is
			// always printed.
			if (level == 1) {
				if (!devMode && !debugMode) {
					return;
				}
			} else if (level == 2) {
				if (!devMode) {
					return;
				}
			}
			// The prefix goes on the message, not on the tag.
			sContent = tagPrefix + sContent;
			// Types 1 to 5 map to verbose, debug, info, warn and error, and any other type prints
			// nothing. The public methods reach only types 1, 3 and 5.
			switch (msgType) {
			case 1:
				if (tr != null) {
					Log.v(msgTag, sContent, tr);
				} else {
					Log.v(msgTag, sContent);
				}
				return;
			case 2:
				if (tr != null) {
					Log.d(msgTag, sContent, tr);
				} else {
					Log.d(msgTag, sContent);
				}
				return;
			case 3:
				if (tr != null) {
					Log.i(msgTag, sContent, tr);
				} else {
					Log.i(msgTag, sContent);
				}
				return;
			case 4:
				if (tr != null) {
					Log.w(msgTag, sContent, tr);
				} else {
					Log.w(msgTag, sContent);
				}
				break;
			case 5:
				if (tr != null) {
					Log.e(msgTag, sContent, tr);
				} else {
					Log.e(msgTag, sContent);
				}
			}
		}
	}

	public static void verbose(int level, String msgTag, Object content) {
		printLog(level, 1, msgTag, content, null);
	}


	public static void info(int level, String msgTag, Object content) {
		printLog(level, 3, msgTag, content, null);
	}

	public static void error(int level, String msgTag, Object content) {
		printLog(level, 5, msgTag, content, null);
	}
}
