/*
 * Shifts timestamps by a fixed millisecond offset given at construction and formats the shifted
 * time as yyyy-MM-dd HH:mm:ss in GMT+8.
 */
package org.garnevio.android.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MistimingClock {
	private long timeOffset = 0;
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss SSS");
	public MistimingClock(long mistiming){
		dateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		timeOffset = mistiming;
	}
	/**
	 * A null date means the current system time. For example, an offset of -500 turns 10000 ms
	 * into 9500.
	 */
	public long getCorrectedTime(Date date) {
		long t = System.currentTimeMillis();
		if (date != null)
			t = date.getTime();
		t += timeOffset;
		return t;
	}
	
	public String formatTime(Date date){
		long correctTime = this.getCorrectedTime(date);
		return dateTimeFormat.format(new Date(correctTime));
	}
}
