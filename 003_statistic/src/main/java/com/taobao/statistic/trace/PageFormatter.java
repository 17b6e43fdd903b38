/*
 * Formats class-2 page events. 2001 reports arg1 to arg3 unchanged as From, By and Duration. The
 * control events 2101 to 2103 first reduce arg1 to a control name.
 */
package com.taobao.statistic.trace;

/**
 * 与页面点击、展示等相关的事件的格式化处理<br>
 * 
 */
class PageFormatter {
	/**
	 * 格式化与页面点击、展示等相关的事件：<br>
	 * PAGE: 页面事件<br>
	 * PAGE_CTL_CLICKED: 控件点击事件<br>
	 * PAGE_CTL_ITEM_SELECTED: 控件选择事件，ListView或者Spinner等，一次只选择一项<br>
	 * PAGE_CTL_LONG_CLICKED: 控件长按事件
	 */
	static String format(int eventId, String pageName, String arg1, String arg2, String arg3, String kvs) {
		
		switch (eventId) {
		case 2001:
			return String.format("(PAGE){Page:%s,From:%s,By:%s,Duration:%s", TraceUtils.extractPageName(pageName),
					arg1, arg2, arg3);		
		case 2101:
			// Keeps only the text after the last "-", e.g. "main-btnBuy" gives "btnBuy", so the
			// ControlName field shows the short name.
			arg1 = TraceUtils.extractControlName(arg1);
			return String.format("(PAGE_CTL_CLICKED){Page:%s,ControlName:%s", TraceUtils.extractPageName(pageName),
					arg1);
		case 2102:
			arg1 = TraceUtils.extractControlName(arg1);
			return String.format("(PAGE_CTL_ITEM_SELECTED){Page:%s,ControlName:%s,Index:%s",
					TraceUtils.extractPageName(pageName), arg1, arg3);
		case 2103:
			arg1 = TraceUtils.extractControlName(arg1);
			return String.format("(PAGE_CTL_LONG_CLICKED){Page:%s,ControlName:%s", TraceUtils.extractPageName(pageName),
					arg1);
		default:
			return "";
		}
	}
}
