/*
 * Formats event ids below 1000. Id 1 yields a dashed separator line, id 2 a caught-exception line
 * built from arg1 to arg3, and any other id an empty string.
 */
package com.taobao.statistic.event;

import com.taobao.statistic.library.MixedNameParser;

class GeneralEventFormatter {
	static String formatEvent(int eventId, String pageName, String arg1, String arg2, String arg3, String kvs) {
		String content = "";
		
		switch (eventId) {
		case 1:
			content = "-----";
			break;
		case 2:
			content = String.format("(ERROR_ONCAUGHTEXCEPTION){Page:%s,Md5:%s,Exception:%s,Count:%s", 
					MixedNameParser.getPageName(pageName), arg1, arg2, arg3);
			break;
		default:
			break;
		}
		
		return content;
	}
}
