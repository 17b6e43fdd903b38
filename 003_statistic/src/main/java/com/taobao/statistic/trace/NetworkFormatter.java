/*
 * Formats class-4 network events. Each of the ids 4002 to 4008 becomes an open "(TAG){Page:..."
 * fragment, with arg1 to arg3 placed in event-specific fields. Every other id, 4001 included,
 * returns empty.
 */
package com.taobao.statistic.trace;

import java.net.URLDecoder;

/**
 * 网络事件的格式化处理<br>
 * 
 */
class NetworkFormatter {
	/**
	 * 格式化网络埋点事件：<br>
	 * NETWORK_PUSH_ARRIVE：推送<br>
	 * NETWORK_PUSH_DISPLAY：推送<br>
	 * NETWORK_PUSH_VIEW：推送<br>
	 * NETWORK_SEARCH：搜索事件<br>
	 * NETWORK_WEBPAGE：内嵌H5<br>
	 * NETWORK_TRAFFIC：流量统计<br>
	 * NETWORK_DOWNLOAD：下载统计<br>
	 */
	static String format(int eventId, String pageName, String arg1, String arg2, String arg3, String kvs) {
		String queryWord;
		switch (eventId) {
		case 4002:
			return String.format("(NETWORK_PUSH_ARRIVE){Page:%s,Category:%s", TraceUtils.extractPageName(pageName),
					arg1);
		case 4003:
			return String.format("(NETWORK_PUSH_DISPLAY){Page:%s,Category:%s", TraceUtils.extractPageName(pageName),
					arg1);
		case 4004:
			return String.format("(NETWORK_PUSH_VIEW){Page:%s,Category:%s", TraceUtils.extractPageName(pageName),
					arg1);
		case 4005:
			queryWord = "";
			// Only the search keyword is URL-decoded, e.g. "a%20b" gives "a b". A malformed escape
			// such as a lone "%" throws, and the catch leaves Keyword empty so the line is still
			// produced.
			try {
				queryWord = URLDecoder.decode(arg2);
			} catch (Exception e) {
				queryWord = "";
			}
			return String.format("(NETWORK_SEARCH){Page:%s,Category:%s,Keyword:%s", TraceUtils.extractPageName(pageName),
					arg1, queryWord);
		case 4006:
			return String.format("(NETWORK_WEBPAGE){Page:%s,Url:%s,Ref:%s", TraceUtils.extractPageName(pageName),
					arg1, arg2);
		case 4007:
			// Units are appended literally after the raw args, so arg1 "2048" shows as
			// "Total:2048B".
			return String.format("(NETWORK_TRAFFIC){Page:%s,Total:%sB,Mobile:%sB,Wifi:%sB",
					TraceUtils.extractPageName(pageName), arg1, arg2, arg3);
		case 4008:
			return String.format("(NETWORK_DOWNLOAD){Page:%s,ItemId:%s,Size:%sB,TimeConsume:%sms",
					TraceUtils.extractPageName(pageName), arg1, arg2, arg3);
		default:
			return "";
		}
	}
}
