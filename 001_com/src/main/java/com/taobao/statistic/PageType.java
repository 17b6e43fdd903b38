package com.taobao.statistic;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * How a page is tracked, with the settings shared by all pages.
 */
public enum PageType {
	DEFAULT;

	/**
	 * Shared by every app key and every app on the device.
	 */
	public static final String globalConfigDir = ".UTSystemConfig" + File.separator + "Global";

	/**
	 * App keys whose user nick is kept across starts.
	 */
	public static final List<String> longLoginAppKeys = new ArrayList<String>();

	/**
	 * URLs whose cookies get the utsid at session start.
	 */
	public static final List<String> utsidAppKeys = new ArrayList<String>();
}
