/*
 * Holds a date-time formatter and a millisecond time formatter, both set by the constructor to
 * render in the GMT+8 zone.
 */
package org.garnevio.android.utils;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class Gmt8DateFormats {
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss SSS");
	public Gmt8DateFormats(){
		dateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
	}
}
