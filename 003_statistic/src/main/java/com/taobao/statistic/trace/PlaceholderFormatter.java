package com.taobao.statistic.trace;

/**
 * 占位事件（事件类别3），目前不做格式化，返回空串。
 * 
 */
class PlaceholderFormatter {
	static String format(int eventId, String pageName, String arg1, String arg2, String arg3, String group) {
		// All arguments are ignored; the empty result makes TraceFormatter print NoMatch.
		return "";
	}
}
