package com.taobao.statistic.trace;

import java.net.URLDecoder;

/**
 * 分享事件的格式化处理<br>
 * 
 */
class ShareFormatter {
	static String format(int eventId, String pageName, String arg1, String arg2, String arg3, String group) {
		
		String queryWord;
		switch (eventId) {
		case 5001:
			queryWord = "";
			try {
				// A malformed escape empties Content instead of failing the whole event.
				queryWord = URLDecoder.decode(arg2);
			} catch (Exception e) {
				queryWord = "";
			}
			return String.format("(SHARE_WEIBO){Page:%s,Type:%s,Content:%s", TraceUtils.extractPageName(pageName), arg1,
					queryWord);
		default:
			return "";
		}
	}
}
