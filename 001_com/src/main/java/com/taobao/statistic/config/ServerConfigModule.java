/*
 * Applies replacement addresses sent by the server to the engine config. A payload named
 * configName is parsed, and its "content" field is parsed again as JSON. The "gc", "ur" and "er"
 * entries of that inner JSON then replace the get-config, upload-record and exception-report URLs.
 * A payload reaches applyConfig through applyConfiguration, or at onStart from the copy kept by
 * the business config manager. onResponse undoes this by resetting the URLs and dropping that
 * stored copy.
 */
package com.taobao.statistic.config;

import com.taobao.statistic.core.StatisticEngine;
import com.taobao.statistic.module.config.ConfigBusiness;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.garnevio.android.utils.StringUtils;

public class ServerConfigModule extends ConfigBusiness {
	
	private final static String configName = "B01N8";
	
	/**
	 * Double-brace initialisation builds a one-entry list, and getConfigurationNames hands out
	 * this same static instance to every caller.
	 */
	private static List<String> supportedConfigs = new ArrayList<String>() {
		{
			add(configName);
		}
	};
	
	public ServerConfigModule(StatisticEngine pRuntime) {
		super(pRuntime);
	}
	
	@Override
	public void onStart() {
		// Reuses the copy kept by the business config manager, so addresses from an earlier response take
		// effect before a new one arrives.
		JSONObject lLocalBusiness = runtime.getBusinessConfigManager().getBusinessConfig(configName);
		if (null != lLocalBusiness) {
			/**
			 * UT返回数据,B01N8, JSONObject
			 */
			applyConfig(lLocalBusiness);
		}
	}

	@Override
	public List<String> getConfigurationNames() {
		return supportedConfigs;
	}

	@Override
	public void applyConfiguration(String pName, String pConfig) {
		// A payload that fails to parse leaves jValue null, and applyConfig then changes nothing.
		JSONObject jValue = null;
		try {
			jValue = new JSONObject(pConfig);
		} catch (Exception e) {
			e.printStackTrace();
		}
		/**
		 * UT返回数据,B01N8, JSONObject
		 */
		applyConfig(jValue);
	}

	/**
	 * Every response, whatever its content, calls resetUrls and drops the stored payload, so the
	 * next onStart has nothing to reapply.
	 */
	@Override
	public void onResponse(String pResponse) {
		/**
		 * resetDefaults
		 */
		resetDefaults();
		/**
		 * setStatusUploaded
		 */
		runtime.getBusinessConfigManager().removeBusinessConfig(configName);
	}

	/**
	 * 加载UT返回的修改后的UT地址
	 * @param pContent UT返回数据,B01N8, JSONObject
	 */
	private void applyConfig(JSONObject pContent) {
		/**
		 * pContent 的 content 字段是包含 gc、ur、er 地址的 JSON 字符串
		 */
		if (pContent != null) {
			String lContentString = null;
			try {
				lContentString = pContent.getString("content");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// A missing "content" field makes getString throw; the exception is caught and leaves
			// this null, so nothing is applied.
			if (null != lContentString) {
				JSONObject lContentJson = null;
				try {
					lContentJson = new JSONObject(lContentString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (null != lContentJson) {
					// All three keys share one try block, so a JSONException on "gc" also skips
					// "ur" and "er"; a value that is present but empty keeps the current URL.
					try {
						if (lContentJson.has("gc")) {
							String lGetConfigURL = lContentJson.getString("gc");
							if (!StringUtils.isEmpty(lGetConfigURL)) {
								//获取配置URL
								runtime.getConfig().setGetConfigUrl(lGetConfigURL);
							}
						}
						
						if (lContentJson.has("ur")) {
							String lUploadRecordConfigURL = lContentJson.getString("ur");
							if (!StringUtils.isEmpty(lUploadRecordConfigURL)) {
								//上传URL
								runtime.getConfig().setUploadRecordUrl(lUploadRecordConfigURL);
							}
						}
						
						if (lContentJson.has("er")) {
							String lExceptionReportURL = lContentJson.getString("er");
							if (!StringUtils.isEmpty(lExceptionReportURL)) {
								//异常上传URL
								runtime.getConfig().setExceptionReportUrl(lExceptionReportURL);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	private void resetDefaults(){
		runtime.getConfig().resetUrls();
		runtime.getBusinessConfigManager().removeBusinessConfig(configName);
	}

}
