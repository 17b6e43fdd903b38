/*
 * TraceFormatter calls this for ids 20000 through 100999, and the empty result becomes NoMatch.
 */
package com.taobao.statistic.trace;

/**
 * 事件类别在20到100之间的事件，目前不做格式化，返回空串。
 * 
 */
class DefaultFormatter {
	static String format(int eventId, String pageName, String arg1, String arg2, String arg3, String kvs) {
		switch (eventId) {
		default:
			return "";
		}
	}
}
