/*
 * Formats network event ids 4002 to 4008 into labelled text and returns an empty string for any
 * other id. Values are printed as given, with the B and ms suffixes added as text.
 */
package com.taobao.statistic.event;

import java.net.URLDecoder;

import com.taobao.statistic.library.MixedNameParser;

class NetworkEventFormatter {
	static String formatEvent(int eventId, String pageName, String arg1, String arg2, String arg3, String kvs) {
		String content = "";
		
		switch (eventId) {
		case 4002:
			content = String.format("(NETWORK_PUSH_ARRIVE){Page:%s,Category:%s",
					MixedNameParser.getPageName(pageName), arg1);
			break;
		case 4003:
			content = String.format("(NETWORK_PUSH_DISPLAY){Page:%s,Category:%s", 
					MixedNameParser.getPageName(pageName), arg1);
			break;
		case 4004:
			content = String.format("(NETWORK_PUSH_VIEW){Page:%s,Category:%s", 
					MixedNameParser.getPageName(pageName), arg1);
			break;
		case 4005:
			// The one-argument URLDecoder.decode uses the platform default charset and turns +
			// into a space. A malformed % escape throws IllegalArgumentException, which passes up
			// to the caller.
			content = String.format("(NETWORK_SEARCH){Page:%s,Category:%s,Keyword:%s", 
					MixedNameParser.getPageName(pageName), arg1, URLDecoder.decode(arg2));
			break;
		case 4006:
			content = String.format("(NETWORK_WEBPAGE){Page:%s,Url:%s,Ref:%s", 
					MixedNameParser.getPageName(pageName), arg1, arg2);
			break;
		case 4007:
			content = String.format("(NETWORK_TRAFFIC){Page:%s,Total:%sB,Mobile:%sB,Wifi:%sB", 
					MixedNameParser.getPageName(pageName), arg1, arg2, arg3);
			break;
		case 4008:
			content = String.format("(NETWORK_DOWNLOAD){Page:%s,ItemId:%s,Size:%sB,TimeConsume:%sms", 
					MixedNameParser.getPageName(pageName), arg1, arg2, arg3);
			break;
		default:
			break;
		}
		
		return content;
	}
}
