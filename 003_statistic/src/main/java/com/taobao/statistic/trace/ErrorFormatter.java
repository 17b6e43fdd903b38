/*
 * Formats class-0 events, meaning ids -999 to 999 under integer division, including the 0 that an
 * unparseable id turns into. Only ids 1 and 2 produce text. The brace is left open because
 * TraceFormatter appends ",Kvs:...}" later.
 */
package com.taobao.statistic.trace;

/**
 * 崩溃信息的格式化处理
 * 
 */
class ErrorFormatter {
	/**
	 * 格式化产生的崩溃事件：<br>
	 * ERROR_UNCAUGHTEXCEPTION：UncaughtException崩溃事件，未捕获的异常崩溃事件<br>
	 * ERROR_ONCAUGHTEXCEPTION： OnCaughtException崩溃事件，断点异常事件
	 */
	static String format(int eventId, String pageName, String arg1, String arg2, String arg3, String kvs) {
		switch (eventId) {
		case 1:
			return String.format("(ERROR_UNCAUGHTEXCEPTION){Page:%s,MD5:%s,Exception:%s",
					TraceUtils.extractPageName(pageName), arg1, arg2);
		case 2:
			return String.format("(ERROR_ONCAUGHTEXCEPTION){Page:%s,Md5:%s,Exception:%s,Count:%s",
					TraceUtils.extractPageName(pageName), arg1, arg2, arg3);
		default:
			return "";
		}
	}
}
