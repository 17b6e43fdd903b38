/*
 * TraceFormatter sends ids of 101000 and above here, and the empty result becomes NoMatch.
 */
package com.taobao.statistic.module.h;

/**
 * 保留事件（事件类别大于100），目前不做格式化，返回空串。
 * 
 */
public class ExtendedTraceFormatter {
	public static String formatEvent(int eventId, String pageName, String arg1, String arg2, String arg3, String group) {
		return "";
	}
}
