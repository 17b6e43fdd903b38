/*
 * Turns one raw trace line into a readable event string. parseTraceLine splits the line into
 * fields. formatContent picks a formatter class by the event id's thousands range and falls back
 * to a NoMatch line when that formatter returns empty. It then closes the text with the key-value
 * field.
 */
package com.taobao.statistic.event;

import com.taobao.statistic.library.MixedNameParser;
import org.garnevio.android.utils.StringUtils;

/**
 * 对内部事件日志的包装
 * 人类可以参与维护的可读性强的事件文本输出。
 */
public class EventLogParser {
	
	/**
	 * Static, so once enableVerboseFormat is called, every later line in the process carries its
	 * numeric event id.
	 */
	private static boolean verboseFormat = false;
	public static void enableVerboseFormat() {
		verboseFormat = true;
	}
	
	public static String parseTraceLine(String traceContent) {
		if(StringUtils.isEmpty(traceContent)){
			return null;
		}
		
		// Fields are split on "||", and with the limit of 8 any further "||" stays inside the last
		// field. Fields 0 and 1 are not used, and a line with fewer fields keeps "-" for the
		// missing ones.
		String[] contents = traceContent.split("\\|\\|", 8); // 必须要有个空内容，所以split一个8份
		
		String pageName = "-";
		String eventId = "-";
		String arg1 = "-";
		String arg2 = "-";
		String arg3 = "-";
		String kvs = "-";
		
		if(contents.length > 2) pageName = MixedNameParser.getPageName(contents[2]);
		if(contents.length > 3) eventId = contents[3];
		if(contents.length > 4) arg1 = contents[4];
		if(contents.length > 5) arg2 = contents[5];
		if(contents.length > 6) arg3 = contents[6];
		if(contents.length > 7) kvs = contents[7];
		
		return formatContent(pageName, eventId, arg1, arg2, arg3, kvs);
	}
	
	private static String formatContent(String pageName, String eventId, String arg1, String arg2, String arg3, String kvs) {
		String content = "";
		
		// A missing or non-numeric event id counts as 0 and ends as NoMatch.
		int i_eventId = 0;
		try {
			i_eventId = Integer.parseInt(eventId);
		} catch (NumberFormatException e) {
		}
		// Integer division picks the range: 2101 gives 2, page events, and 20001 gives 20, handled
		// as LBS below. Negative ids fall to default and end as NoMatch.
		int i_divEventId = i_eventId / 1000;
		
 		switch (i_divEventId) {
		case 0:
			content = GeneralEventFormatter.formatEvent(i_eventId, pageName, arg1, arg2, arg3, kvs);
			break;
		case 1:
			content = SystemEventFormatter.formatEvent(i_eventId, pageName, arg1, arg2, arg3, kvs);
			break;
		case 2:
			content = PageEventFormatter.formatEvent(i_eventId, pageName, arg1, arg2, arg3, kvs);
			break;
		case 3:
			content = PlaceholderEventFormatter.formatEvent(i_eventId, pageName, arg1, arg2, arg3, kvs);
			break;
		case 4:
			content = NetworkEventFormatter.formatEvent(i_eventId, pageName, arg1, arg2, arg3, kvs);
			break;
		case 5:
			content = ShareEventFormatter.formatEvent(i_eventId, pageName, arg1, arg2, arg3, kvs);
			break;
		default:
			break;
		}
		
		if(i_divEventId >= 20 && i_divEventId <= 100) { // LBS
			content = LbsEventFormatter.formatEvent(i_eventId, pageName, arg1, arg2, arg3, kvs);
		} else if(i_divEventId > 100) {
			content = ExtendedEventFormatter.formatEvent(i_eventId, pageName, arg1, arg2, arg3, kvs);
		}
		
		if(StringUtils.isEmpty(content)) {
			content = String.format("(NoMatch){Page:%s,arg1:%s,arg2:%s,arg3:%s", MixedNameParser.getPageName(pageName), arg1, arg2, arg3);
		}
		
		// Formatters leave the brace open so this step can close it. Verbose mode swaps the
		// leading "(" for the id, so "(PAGE_ENTER){Page:Home" becomes
		// "(2001:PAGE_ENTER){Page:Home,Kvs:k=v}".
		if(!verboseFormat) {
			content = String.format("%s,Kvs:%s}", content, kvs);
		} else {
			content = String.format("(%s:%s,Kvs:%s}", i_eventId, content.substring(1), kvs);
		}
		
		return content;
	}
}
