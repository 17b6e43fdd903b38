/*
 * Logging front end over Logger that prefixes every message with "[TBStatistic] ". info, warn and
 * error print only while the static debug flag is on.
 */
package com.taobao.statistic;

import com.taobao.statistic.library.Logger;

public class StatLog extends Logger {

	private static boolean debugEnabled = false;

	static boolean isDebug() {
		return debugEnabled;
	}
	
	static void setDebug(boolean debug){
		debugEnabled = debug;
	}
	

	private static void print(final int logLevel,final String tag,final String msg){
		Logger.log(logLevel, tag, "[TBStatistic] "+ msg);
	}
	
	/**
	 * Unlike the other levels, this one ignores debugEnabled.
	 */
	public static void verbose(String tag, String msg) {
		print(1, tag, msg);
	}

	public static void info(String tag, String msg) {
		if (debugEnabled) {
			print(3, tag, msg);
		}
	}

	public static void warn(String tag, String msg) {
		if (debugEnabled) {
			print(4, tag, msg);
		}
	}

	public static void error(String tag, String msg) {
		if (debugEnabled) {
			print(5, tag, msg);
		}
	}

}
