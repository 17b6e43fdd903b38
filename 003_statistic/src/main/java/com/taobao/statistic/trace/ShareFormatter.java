/*
 * Formats class-5 share events. Only 5001 yields text, and its Content is arg2 URL-decoded. A
 * decode failure leaves Content empty rather than dropping the event.
 */
package com.taobao.statistic.trace;

import java.net.URLDecoder;

/**
 * 分享事件的格式化处理<br>
 * 
 */
class ShareFormatter {
	static String format(int eventId, String pageName, String arg1, String arg2, String arg3, String kvs) {
		
		String content;
		switch (eventId) {
		case 5001:
			content = "";
			try {
				content = URLDecoder.decode(arg2);
			} catch (Exception e) {
				content = "";
			}
			return String.format("(SHARE_WEIBO){Page:%s,Type:%s,Content:%s", TraceUtils.extractPageName(pageName), arg1,
					content);
		default:
			return "";
		}
	}
}
