package com.taobao.statistic.trace;

/**
 * 保留事件（事件类别大于100），目前不做格式化，返回空串。
 * 
 */
class ReservedFormatter {
	/**
	 * All arguments are ignored; the empty result makes TraceFormatter print its NoMatch text.
	 */
	static String format(int eventId, String pageName, String arg1, String arg2, String arg3, String group) {
		return "";
	}
}
