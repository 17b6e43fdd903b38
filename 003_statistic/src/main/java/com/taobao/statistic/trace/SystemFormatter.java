/*
 * Formats class-1 system events, ids 1001 to 1010, as open "(SYS_...){Page:..." fragments.
 * Depending on the event, arg1 and arg2 carry coordinates, a user nick or a stay time. Unlisted
 * ids return empty and become NoMatch.
 */
package com.taobao.statistic.trace;

/**
 * 系统事件的格式化处理
 * 
 */
class SystemFormatter {

	/**
	 * 格式化系统事件<br>
	 * SYS_INSTALLED： 应用安装事件，<br>
	 * SYS_FIRST_START：应用第一次启动事件，<br>
	 * SYS_START：应用启动事件，<br>
	 * SYS_END：应用关闭事件<br>
	 * SYS_LOCATION：获取经纬度信息的事件<br>
	 * SYS_REGISTER：账号注册事件<br>
	 * SYS_LOGIN_IN：登陆进入事件<br>
	 * SYS_LOGIN_OUT：登陆退出事件<br>
	 * SYS_FROM_BACKGROUND：应用从后台切换到前台事件<br>
	 * SYS_TO_BACKGROUND：应用从前台切换到后台事件
	 */
	static String format(int eventId, String pageName, String arg1, String arg2, String arg3, String kvs) {
		switch (eventId) {
		case 1001:
			return String.format("(SYS_INSTALLED){Page:%s", TraceUtils.extractPageName(pageName));
		case 1002:
			return String.format("(SYS_FIRST_START){Page:%s", TraceUtils.extractPageName(pageName));
		case 1003:
			return String.format("(SYS_START){Page:%s", TraceUtils.extractPageName(pageName));
		case 1004:
			return String.format("(SYS_END){Page:%s", TraceUtils.extractPageName(pageName));
		case 1005:
			// Coordinates are passed through as given, e.g. arg1 "120.1" and arg2 "30.2" give
			// "longitude:120.1,latitude:30.2".
			return String.format("(SYS_LOCATION){Page:%s,longitude:%s,latitude:%s",
					TraceUtils.extractPageName(pageName), arg1, arg2);
		case 1006:
			return String.format("(SYS_REGISTER){Page:%s,UserNick:%s", TraceUtils.extractPageName(pageName), arg1);
		case 1007:
			return String.format("(SYS_LOGIN_IN){Page:%s,UserNick:%s", TraceUtils.extractPageName(pageName), arg1);
		case 1008:
			return String.format("(SYS_LOGIN_OUT){Page:%s,UserNick:%s", TraceUtils.extractPageName(pageName), arg1);
		case 1009:
			// Unlike the other cases, 1009 and 1010 print pageName as received, without a further
			// extractPageName pass.
			return String.format("(SYS_FROM_BACKGROUND){Page:%s", pageName);
		case 1010:
			// arg1 is shown with "ms" appended, e.g. "5000" gives "Resident:5000ms".
			return String.format("(SYS_TO_BACKGROUND){Page:%s,Resident:%sms", pageName, arg1);
		default:
			return "";
		}
	}
}
