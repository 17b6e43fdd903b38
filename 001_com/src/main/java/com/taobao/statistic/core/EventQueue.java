package com.taobao.statistic.core;

import com.taobao.statistic.base.RuntimeHolder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.garnevio.android.utils.StringUtils;

/**
 * The collector URLs of this engine: the config's upload ("ur") and config sync ("gc") URLs with
 * the app key and channel as query. The in-app upload and the upload service use the same URL.
 * An empty configured URL gives "", and nothing is posted.
 */
public class EventQueue extends RuntimeHolder {

	public EventQueue(StatisticEngine aRuntime) {
		super(aRuntime);
	}

	public String getUrl() {
		return withKeys(runtime.getConfig().getUploadRecordUrl());
	}

	public String getConfigUrl() {
		return withKeys(runtime.getConfig().getGetConfigUrl());
	}

	private String withKeys(String url) {
		if (StringUtils.isEmpty(url)) {
			return "";
		}
		try {
			return url + (url.contains("?") ? "&" : "?")
					+ "ak=" + URLEncoder.encode(runtime.getRuntimeFlags().getAppKey(), "UTF-8")
					+ "&c=" + URLEncoder.encode(runtime.getRuntimeFlags().getChannel(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return url;
		}
	}
}
