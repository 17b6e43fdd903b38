/*
 * Formats page lifecycle ids 2001 to 2004 and control events 2101 to 2103, returning an empty
 * string for any other id.
 */
package com.taobao.statistic.event;

import com.taobao.statistic.library.MixedNameParser;

class PageEventFormatter {
	static String formatEvent(int eventId, String pageName, String arg1, String arg2, String arg3, String kvs) {
		String content = "";
		
		switch (eventId) {
		case 2001:
			// From and By are arg1 and arg2, printed as given.
			content = String.format("(PAGE_ENTER){Page:%s,From:%s,By:%s", MixedNameParser.getPageName(pageName), arg1, arg2);
			break;
			
		case 2002:
			content = String.format("(PAGE_LEAVE){Page:%s,Resident:%sms,NetworkTraffic:%sB", MixedNameParser.getPageName(pageName), arg1, arg2);
			break;
			
		case 2003:
			content = String.format("(PAGE_CREATE){Page:%s,CreateInterval:%sms,SwitchInterval:%sms", MixedNameParser.getPageName(pageName), arg1, arg2);
			break;
			
		case 2004:
			content = String.format("(PAGE_DESTORY){Page:%s,Resident:%sms", MixedNameParser.getPageName(pageName), arg1);
			break;
			
		// Control events pass arg1 through MixedNameParser.getControlName before printing.
		case 2101:
			arg1 = MixedNameParser.getControlName(arg1);
			content = String.format("(PAGE_CTL_CLICKED){Page:%s,ControlName:%s", MixedNameParser.getPageName(pageName), arg1);
			break;
			
		case 2102:
			arg1 = MixedNameParser.getControlName(arg1);
			// The index comes from arg3, and arg2 is not printed.
			content = String.format("(PAGE_CTL_ITEM_SELECTED){Page:%s,ControlName:%s,Index:%s", MixedNameParser.getPageName(pageName), arg1, arg3);
			break;
			
		case 2103:
			arg1 = MixedNameParser.getControlName(arg1);
			content = String.format("(PAGE_CTL_LONG_CLICKED){Page:%s,ControlName:%s", MixedNameParser.getPageName(pageName), arg1);
			break;
			
		default:
			break;
		}
		
		return content;
	}
}
