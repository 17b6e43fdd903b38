/*
 * Class-6 counterpart of ErrorFormatter: ids 6001 and 6002 give the same uncaught and caught crash
 * texts that ids 1 and 2 give. Other 6xxx ids return empty and end as NoMatch.
 */
package com.taobao.statistic.trace;

/**
 * 异常事件的格式化转换
 *
 */
public class ExceptionFormatter {
	static String format(int eventId, String pageName, String arg1, String arg2, String arg3, String kvs) {
		switch (eventId) {
		case 6001:
			return String.format("(ERROR_UNCAUGHTEXCEPTION){Page:%s,MD5:%s,Exception:%s",
					TraceUtils.extractPageName(pageName), arg1, arg2);
		case 6002:
			return String.format("(ERROR_ONCAUGHTEXCEPTION){Page:%s,Md5:%s,Exception:%s,Count:%s",
					TraceUtils.extractPageName(pageName), arg1, arg2, arg3);
		default:
			return "";
		}
	}
}
