/*
 * Formats system event ids 1001 to 1010 and returns an empty string for other ids. Ids 1001 to
 * 1005 print only the page, 1006 to 1008 add the user nick from arg1, and 1010 adds the resident
 * time in ms.
 */
package com.taobao.statistic.event;

import com.taobao.statistic.library.MixedNameParser;

class SystemEventFormatter {
	static String formatEvent(int eventId, String pageName, String arg1, String arg2, String arg3, String kvs) {
		String content = "";
		
		switch (eventId) {
		case 1001:
			content = String.format("(SYS_INSTALLED){Page:%s", MixedNameParser.getPageName(pageName));
			break;
		case 1002:
			content = String.format("(SYS_FIRST_START){Page:%s", MixedNameParser.getPageName(pageName));
			break;
		case 1003:
			content = String.format("(SYS_START){Page:%s", MixedNameParser.getPageName(pageName));
			break;
		case 1004:
			content = String.format("(SYS_END){Page:%s", MixedNameParser.getPageName(pageName));
			break;
		case 1005:
			content = String.format("(SYS_LOCATION){Page:%s", MixedNameParser.getPageName(pageName));
			break;
		case 1006:
			content = String.format("(SYS_REGISTER){Page:%s,UserNick:%s", MixedNameParser.getPageName(pageName), arg1);
			break;
		case 1007:
			content = String.format("(SYS_LOGIN_IN){Page:%s,UserNick:%s", MixedNameParser.getPageName(pageName), arg1);
			break;
		case 1008:
			content = String.format("(SYS_LOGIN_OUT){Page:%s,UserNick:%s", MixedNameParser.getPageName(pageName), arg1);
			break;
		case 1009:
			// Ids 1009 and 1010 print pageName as passed, without MixedNameParser.getPageName,
			// unlike the other ids here.
			content = String.format("(SYS_FROM_BACKGROUND){Page:%s", pageName);
			break;
		case 1010:
			content = String.format("(SYS_TO_BACKGROUND){Page:%s,Resident:%sms", pageName, arg1);
			break;

		default:
			break;
		}
		
		return content;
	}
}
