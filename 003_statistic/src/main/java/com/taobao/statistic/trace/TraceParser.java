/*
 * Splits one log line on "||" into a TraceEvent. Fields 2 to 7 become page, id, arg1 to arg3 and
 * kvs, and fields 0 and 1 are ignored.
 */
package com.taobao.statistic.trace;

import org.garnevio.android.utils.StringUtils;

/**
 * trace 事件解析
 *
 */
public class TraceParser {
	
	/**
	 * 将一行text(也就是描述的事件日志)解析成一个TraceEvent.<br>
	 * TraceEvent中存的信息，是埋点事件里的原始字段直接解析出来的信息<br>
	 * @param source 日志
	 * @return 返回TraceEvent
	 */
	public static TraceEvent parse(String source) {
		if (StringUtils.isEmpty(source)) return null;
		
		// With a limit of 8, any "||" inside the eighth field stays part of kvs and does not
		// create more fields.
		String[] contents = source.split("\\|\\|",8);
		
		String page = "-";
		String eventId 	= "-";
		String arg1 	= "-";
		String arg2	 	= "-";
		String arg3 	= "-";
		String kvs		= "-";
		
		// A field missing from a short line stays "-", e.g. "a||b||12_Home-x||2001" gives page
		// "Home", id "2001" and args "-".
		if(contents.length > 2)
			page = TraceUtils.extractPageName(contents[2]);
		if(contents.length > 3)
			eventId = contents[3];
		if(contents.length > 4)
			arg1 = contents[4];
		if(contents.length > 5)
			arg2 = contents[5];
		if(contents.length > 6)
			arg3 = contents[6];
		if(contents.length > 7)
			kvs = contents[7];
		
		return new TraceEvent(page,eventId,arg1,arg2,arg3,kvs);
	}
}
