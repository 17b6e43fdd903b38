/*
 * Holds process-wide SDK settings in one lazily created instance. These are the app key and
 * secret, channel, ttid, user nick and id, debug and tool-window flags, the Android Context and a
 * DeviceInfo. ttid, channel, app key and secret are also written to DepositoryStore under keys "a"
 * to "d". Their getters read the stored value back when the field is empty or, except for ttid,
 * still "-". The key and secret are stored behind a fixed ten-character prefix that the getters
 * strip with substring(10).
 */
package com.taobao.statistic;

import android.content.Context;

import java.util.concurrent.locks.ReentrantLock;

import com.taobao.statistic.library.DepositoryStore;
import org.garnevio.android.utils.StringUtils;

class GlobalConfig {
	
	private String appKey= "-";
	
	private String appSecret = "-";
	
	private String channel = "-";
	
	private String usernick = "-";
	
	private String userId = "-";
	
	/**
	 * Set once by setTtidSent; reset does not clear it.
	 */
	private boolean ttidSent = false;
	
	private String ttid = "";
	
	private boolean debugEnabled = false;
	
	private boolean uncaughtTraceEnabled = false;
	
	private Context context = null;
	
	/**
	 * Receives the screen width and height written by BaseParameter.
	 */
	private DeviceInfo storage = null;
	
	private static GlobalConfig instance = null;
	
	private static ReentrantLock lock = new ReentrantLock();

	private boolean toolWindowEnabled = false;
	
	private boolean enabled = true;

	void setToolWindow(boolean toolWindow) {
		this.toolWindowEnabled = toolWindow;
	}
	
	private GlobalConfig() {
		storage =  new DeviceInfo();
	}

	static GlobalConfig getInstance() {
		if(null == instance){
			try{
				lock.lock();
				if(null == instance){
					instance = new GlobalConfig();
				}
			}finally{
				lock.unlock();
			}
		}
		return instance;
	}
	
	/**
	 * Recreates storage if it is null, so callers never get null.
	 */
	DeviceInfo getStorage() {
		if (storage == null) {
			storage = new DeviceInfo();
		}
		return storage;
	}


	Context getContext() {
		return context;
	}

	void setContext(Context globalContext) {
		this.context = globalContext;
	}

	boolean isUncaughtTraceEnabled() {
		return uncaughtTraceEnabled;
	}

	void setUncaughtTraceEnabled(boolean turnOnUncaughtExceptionStackTrace) {
		this.uncaughtTraceEnabled = turnOnUncaughtExceptionStackTrace;
	}
	
	

	/**
	 * 获取调试开关
	 * 
	 * @return boolean True：已打开False：未打开
	 */
	boolean isDebug() {
		return debugEnabled;
	}

	/**
	 * 打开SDK调试日志，正式发布时不能打开.
	 * 
	 * @param debug
	 *            True：打开False：不打开
	 */
	void setDebug(boolean debug) {
		this.debugEnabled = debug;
	}
	
	
	String getTtid() {
		if (StringUtils.isEmpty(ttid)) {
			// Falls back to key "a" only when ttid is empty, and the result can itself be empty if
			// nothing was stored.
			ttid = DepositoryStore.getInstance().get("a");
		}
		return ttid;
	}
	
	void setTtid(String ttid) {
		this.ttid = ttid;
		/* 需要存储起来 */
		DepositoryStore.getInstance().put("a", ttid);
	}

	boolean isTtidSent() {
		return ttidSent;
	}

	void setTtidSent() {
		this.ttidSent = true;
	}


	String getChannel() {
		if(StringUtils.isEmpty(channel) || channel.equals("-")) {
			// A stored channel replaces both an empty value and the "-" default.
			channel = DepositoryStore.getInstance().get("b");
		}
		return channel;
	}

	void setChannel(String channel) {
		this.channel = channel;
		DepositoryStore.getInstance().put("b", channel);
	}
	
	String getUsernick() {
		return usernick;
	}

	void setUsernick(String usernick) {
		this.usernick = usernick;
	}
	
	String getUserId() {
		return userId;
	}

	void setUserId(String userID) {
		this.userId = userID;
	}
	
	String getAppKey() {
		if(StringUtils.isEmpty(appKey) || appKey.equals("-")) {
			String value = DepositoryStore.getInstance().get("c");
			// A stored value of 10 characters or fewer leaves appKey unchanged. A longer one loses
			// its first 10 characters, which are the prefix that setAppKey adds.
			if(!StringUtils.isEmpty(value) && value.length() > 10) {
				appKey = value.substring(10);	
			}
		}
		return appKey;
	}

	void setAppKey(String appkey) {
		this.appKey = appkey;
		// The field keeps the plain key, while the store gets the prefixed form that getAppKey
		// strips.
		DepositoryStore.getInstance().put("c", "1564390812"+appkey);
	}
	
	String getAppSecret() {
		if(StringUtils.isEmpty(appSecret) || appSecret.equals("-")) {
			String value = DepositoryStore.getInstance().get("d");
			if(!StringUtils.isEmpty(value) && value.length() > 10) {
				appSecret = value.substring(10);	
			}
		}
		return appSecret;
	}

	void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
		// Same scheme as setAppKey: the store gets the prefixed value, and getAppSecret removes
		// the first 10 characters.
		DepositoryStore.getInstance().put("d", "5m9d0x0fyf"+appSecret);
	}
	
	/**
	 * Only the tool-window flag returns to its default; every other setting stays as it was.
	 */
	void reset() {
		toolWindowEnabled = false;
	}
}
