/*
 * Formats id 5001, with its content URL-decoded from arg2 using the platform default charset;
 * other ids give an empty string.
 */
package com.taobao.statistic.event;

import java.net.URLDecoder;

import com.taobao.statistic.library.MixedNameParser;

class ShareEventFormatter {
	static String formatEvent(int eventId, String pageName, String arg1, String arg2, String arg3, String kvs) {
		String content = "";
		
		switch (eventId) {
		case 5001:
			content = String.format("(SHARE_WEIBO){Page:%s,Type:%s,Content:%s", 
					MixedNameParser.getPageName(pageName), arg1, URLDecoder.decode(arg2));
			break;
		default:
			break;
		}
		
		return content;
	}
}
