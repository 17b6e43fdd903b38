/*
 * Its empty result makes TraceFormatter fall back to the NoMatch text for ids 3000 to 3999.
 */
package com.taobao.statistic.module.h;

/**
 * 占位事件（事件类别3），目前不做格式化，返回空串。
 * 
 */
public class ControlTraceFormatter {
	public static String formatEvent(int eventId, String pageName, String arg1, String arg2, String arg3, String group) {
		return "";
	}
}
