/*
 * Turns one raw log line into readable text. TraceParser builds a TraceEvent, and formatEvent
 * picks a formatter by id/1000. Formatters return an open "(TAG){..." fragment or an empty string;
 * an empty result falls back to NoMatch. The id and kvs are wrapped around the fragment last.
 */
package com.taobao.statistic.trace;

import com.taobao.statistic.module.h.ControlTraceFormatter;
import com.taobao.statistic.module.h.ExtendedTraceFormatter;

import org.garnevio.android.utils.StringUtils;

/**
 * 埋点事件的格式化处理
 * 
 */
public class TraceFormatter {
	
	
	/**
	 * 转换埋点事件。 给出事件的描述文本
	 * @param originLog 日志原始内容
	 * @return 返回描述文本
	 */
	public static String formatTrace(String originLog){
		TraceEvent traceEvent = TraceParser.parse(originLog);
		// parse returns null only for empty input, and that gives an empty string instead of a
		// formatted line.
		if(traceEvent != null){
			return formatEvent(traceEvent.getPage(),
					traceEvent.getEventId()+"",
					traceEvent.getArg1(),
					traceEvent.getArg2(),
					traceEvent.getArg3(),
					traceEvent.getKvs());
		}
		
		return "";
	}
	
	
	/**
	 * 将埋点字段转换为语义文本。不同的事件对应不同的转换。
	 * @param page 页面名称
	 * @param eventId 事件id
	 * @param arg1 第一个参数，取不同值会有不一样的语义。详见事件对应格式化语句。
	 * @param arg2 第二个参数，取不同值会有不一样的语义。详见事件对应格式化语句。
	 * @param arg3 第三个参数，取不同值会有不一样的语义。详见事件对应格式化语句。
	 * @param kvs 其他键值对
	 * @return 格式化结果，采用直观的文本表达。
	 */
	private static String formatEvent(String page,
			String eventId, String arg1, String arg2, String arg3, String kvs) {
		String result = "";

		// The id arrives as getEventId()+"", so it is always numeric. Dividing by 1000 groups ids
		// by thousands, e.g. 2102 gives class 2 and 19999 gives class 19.
		int i_eventId = Integer.parseInt(eventId);
		int i_eventClass = i_eventId / 1000;

		switch (i_eventClass) {
		case 0:
			result = ErrorFormatter.format(i_eventId, page, arg1, arg2, arg3, kvs);
			break;
		case 1:
			result = SystemFormatter.format(i_eventId, page, arg1, arg2, arg3, kvs);
			break;
		case 2:
			result = PageFormatter.format(i_eventId, page, arg1, arg2, arg3, kvs);
			break;
		case 3:
			result = ControlTraceFormatter.formatEvent(i_eventId, page, arg1, arg2, arg3, kvs);
			break;
		case 4:
			result = NetworkFormatter.format(i_eventId, page, arg1, arg2, arg3, kvs);
			break;
		case 5:
			result = ShareFormatter.format(i_eventId, page, arg1, arg2, arg3, kvs);
			break;
		case 6:	//异常事件
			result = ExceptionFormatter.format(i_eventId, page, arg1, arg2, arg3, kvs);
			break;
		case 8:
			result = TradeFormatter.format(i_eventId, page, arg1, arg2, arg3, kvs);
			break;
		default:
			break;
		}

		// Class 19 has no case in the switch, so 19999 is formatted only here.
		if (i_eventId == 19999) {
			result = String.format("(CUSTOM){EventID:%s,Duration:%s(ms)", arg1, arg3);
		}

		// These checks run after the switch and replace its result for ids 20000 to 100999 and for
		// 101000 upward.
		if ((i_eventClass >= 20) && (i_eventClass <= 100)) {
			result = DefaultFormatter.format(i_eventId, page, arg1, arg2, arg3, kvs);
		} 
		else if (i_eventClass > 100) {
			result = ExtendedTraceFormatter.formatEvent(i_eventId, page, arg1, arg2, arg3, kvs);
		}

		if (StringUtils.isEmpty(result)){
			// The fallback keeps the raw args visible, so an unknown id still produces a readable
			// line.
			result = String.format("(NoMatch){Page:%s,arg1:%s,arg2:%s,arg3:%s", TraceUtils.extractPageName(page),
					arg1, arg2, arg3);
		}
		
		// substring(1) drops the fragment's leading "(" so the id can go in front, e.g.
		// "(SYS_START){Page:Home" with kvs "-" becomes "(1003:SYS_START){Page:Home,Kvs:-}".
		return String.format("(%s:%s,Kvs:%s}", i_eventId, result.substring(1), kvs);
	}

	
}
