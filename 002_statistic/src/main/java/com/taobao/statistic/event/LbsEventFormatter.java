/*
 * Formats two location-range event ids and returns an empty string for all others.
 */
package com.taobao.statistic.event;

import com.taobao.statistic.library.MixedNameParser;

class LbsEventFormatter {
	static String formatEvent(int eventId, String pageName, String arg1, String arg2, String arg3, String kvs) {
		String content = "";
		
		switch (eventId) {
		// Fields are reordered: item id comes from arg3, longitude from arg1 and latitude from
		// arg2.
		case 20001:
			content = String.format("(TAOBAO_VIEW_ITEM_LBS){Page:%s,ItemID:%s,Longitude:%s,Latitude:%s",
					MixedNameParser.getPageName(pageName), arg3, arg1, arg2);
			break;
		case 20003:
			content = String.format("(PAGE_CONTENT_CHANGE){Page:%s,arg1:%s,arg2:%s,arg3:%s",
					MixedNameParser.getPageName(pageName), arg1, arg2, arg3);
			break;
		default:
			break;
		}
		
		return content;
	}
}
