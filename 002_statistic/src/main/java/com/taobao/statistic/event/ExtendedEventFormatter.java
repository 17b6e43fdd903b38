/*
 * Returns an empty string for any id, so EventLogParser reports these events as NoMatch.
 */
package com.taobao.statistic.event;

class ExtendedEventFormatter {
	static String formatEvent(int eventId, String pageName, String arg1, String arg2, String arg3, String kvs) {
		return "";
	}
}
