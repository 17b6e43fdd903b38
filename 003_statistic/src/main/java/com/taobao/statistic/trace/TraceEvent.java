/*
 * Holds the raw text fields of one trace line as split by TraceParser. The id is kept as text and
 * turned into an int only when getEventId is called.
 */
package com.taobao.statistic.trace;

import org.garnevio.android.utils.StringUtils;

/**
 * TraceEvent中存的信息，是埋点事件里的原始字段直接解析出来的信息
 * 
 */
public class TraceEvent{
	/**
	 * These initializers are always overwritten by the constructor, so each field holds exactly
	 * what the caller passed. From TraceParser, that is "-" for a field missing from the line.
	 */
	String page = "";
	String eventId = "";
	String arg1 = "";
	String arg2 = "";
	String arg3 = "";
	String kvs = "";

	
	public TraceEvent(String page, String eventId, String arg1, String arg2, String arg3, String kvs){
		this.page 	= page;
		this.eventId 	= eventId;
		this.arg1 	= arg1;
		this.arg2		= arg2;
		this.arg3		= arg3;
		this.kvs		= kvs;
	}
	
	public String getPage() {
		return page;
	}

	/**
	 * An empty or non-numeric id, including the parser's "-" placeholder, gives 0, which routes
	 * to ErrorFormatter and ends as NoMatch.
	 */
	public int getEventId() {
		if(StringUtils.isEmpty(eventId))
			return 0;
		try {
			return Integer.parseInt(eventId);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String getArg1() {
		return arg1;
	}

	public String getArg2() {
		return arg2;
	}

	public String getArg3() {
		return arg3;
	}

	public String getKvs() {
		return kvs;
	}
		
}
