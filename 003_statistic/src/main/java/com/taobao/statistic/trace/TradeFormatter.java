/*
 * Formats class-8 trade events. Only 8001 gives a TRADE line with arg1 as BizOrderID, and other
 * 8xxx ids become NoMatch.
 */
package com.taobao.statistic.trace;

/**
 * 
 * 交易相关的事件格式化<br>
 *
 */
class TradeFormatter {
	static String format(int eventId, String pageName, String arg1, String arg2, String arg3, String kvs) {
		switch (eventId) {
		case 8001:
			return String.format("(TRADE){Page:%s,BizOrderID:%s", TraceUtils.extractPageName(pageName), arg1);
		default:
			return "";
		}
	}
}
