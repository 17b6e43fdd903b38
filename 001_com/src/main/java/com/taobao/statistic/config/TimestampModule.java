/*
 * Settles the session timestamp once, from one of three sources: a server time in the
 * configuration payload, a saved time corrected by a stored offset, or the device clock as a last
 * resort. saveTimestamp is the single gate for all of them. It acts only while the timestamp is
 * not ready, no saved time has been reused, and the value exceeds a fixed lower bound. Only server
 * times are written back to the global store, together with the current offset and the device
 * time, for reuse on a later start. The constructor and onStop trigger the fallbacks, and
 * applyConfiguration feeds server times.
 */
package com.taobao.statistic.config;

import com.taobao.statistic.core.CallbackHandler;
import com.taobao.statistic.core.Config;
import com.taobao.statistic.core.ConfigStore;
import com.taobao.statistic.core.StatisticEngine;
import com.taobao.statistic.core.TBSLog;
import com.taobao.statistic.core.store.KeyValueStore;
import com.taobao.statistic.module.config.ConfigBusiness;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TimestampModule extends ConfigBusiness {
	
	/**
	 * Once true, saveTimestamp refuses every later value, server times included.
	 */
	private boolean usedOldTimestamp = false;
	private Config sessionState = null;
	private ConfigStore configStore = null;
	
	private static List<String> supportedConfigs = new ArrayList<String>() {
		{
			add("B01N1");
		}
	};
	
	public TimestampModule(StatisticEngine aRuntime) {
		super(aRuntime);
		sessionState = aRuntime.getConfig();
		configStore = aRuntime.getLocalStore();
		if (null != configStore) {
			KeyValueStore keyValueStore = configStore.getGlobalConfig();
			if (null != keyValueStore) {
				long lastTimestamp = keyValueStore.getLong("LastTimestamp");
				// The window is plus or minus 600000 ms. A time saved 300000 ms ago allows reuse,
				// and a saved time lying ahead of now also passes if it is within the window.
				long mistiming = System.currentTimeMillis() - lastTimestamp;
				// 如果上次保存的时间与当前的时间差10分钟以内，则可以作为当前时间的校正
				if (-600000L <= mistiming && mistiming <= 600000L) {
					tryUseOldTimestamp();
				}
			}
		}
	}
	
	/**
	 * When a callback handler exists it receives the time. Otherwise the ready flag and time are
	 * set directly.
	 */
	private void applyTimestamp(long pTimestamp){
		CallbackHandler callbackHandler = runtime.getCallbackHandler();
		if (callbackHandler != null) {
			callbackHandler.onTimestampArrive(pTimestamp);
		} else if (sessionState != null) {
			// 直接设置
			sessionState.setTimestampReady(true);
			sessionState.setTimestamp(pTimestamp);
		}
	}

	private synchronized void saveTimestamp(long pTimestamp, boolean pIsFromLocal) {
		if (sessionState != null && !sessionState.isTimestampReady() && !usedOldTimestamp && pTimestamp > 1322100238899L) {
			applyTimestamp(pTimestamp);
			// 从服务器获取时间
			if (!pIsFromLocal && null != configStore) {
					// LastTimestamp holds the server time, Mistiming the offset Config reports at
					// this moment, and Date the device time at which they were stored.
					KeyValueStore keyValueStore = configStore.getGlobalConfig();
					if (null != keyValueStore) {
						keyValueStore.putLong("LastTimestamp", pTimestamp);
						if (sessionState != null) {
							keyValueStore.putLong("Mistiming", sessionState.getMistiming());
						} else {
							keyValueStore.putLong("Mistiming", 0L);
						}
						keyValueStore.putLong("Date", System.currentTimeMillis());
						keyValueStore.commit();
					}
			}
		}
	}

	@Override
	public void onStop(){
		// Runs when the module stops while the timestamp is still not ready.
		if (!sessionState.isTimestampReady()) {
			useLocalTimestamp();
		}
	}

	public synchronized void useLocalTimestamp() {
		// A saved time takes precedence; the device clock is used only when reuse fails.
		if (tryUseOldTimestamp()) {
			return;
		} else {
			long timestamp = System.currentTimeMillis();
			// 不是服务器的时间不需要存时间差
			saveTimestamp(timestamp, true);
			TBSLog.error(1, "Use Local Timestamp", timestamp);
		}
	}

	private synchronized boolean tryUseOldTimestamp() {
		if (usedOldTimestamp) {
			return false;
		} else {
			if (null != configStore){
				KeyValueStore keyValueStore = configStore.getGlobalConfig();
				long lastTimestamp = -1L;
				if (null != keyValueStore) { 
					lastTimestamp = keyValueStore.getLong("LastTimestamp");
				}
				long nowTimestamp = System.currentTimeMillis();
				// The saved time must be less than one day (86400000 ms) ahead of now and above
				// the same lower bound as saveTimestamp. The stored offset is then added to now:
				// now 1000000 with offset -2000 gives 998000.
				if (nowTimestamp + 86400000L > lastTimestamp && lastTimestamp > 1322100238899L) {
					long mistiming = 0L;
					if (null != keyValueStore) { 
						mistiming = keyValueStore.getLong("Mistiming");
					}
					// 不是服务器的时间不需要存时间差
					saveTimestamp(nowTimestamp + mistiming, true);
					// Set after saveTimestamp because saveTimestamp refuses to act once this flag
					// is true.
					usedOldTimestamp = true;
					TBSLog.info(1, "Use old timestamp", lastTimestamp);
					TBSLog.info(1, "Mistiming", mistiming);
					return true;
				} else {
					return false;
				}
			}
			return false;
		}
	}

	@Override
	public List<String> getConfigurationNames() {
		return supportedConfigs;
	}

	@Override
	public void applyConfiguration(String pName, String aConfiguration) {
		long timestamp = 0;
		try {
			JSONObject lJson = new JSONObject(aConfiguration);
			timestamp = lJson.getLong("content");
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
		// A missing "content", or one that cannot be read as a long, returns early; zero and
		// negative values are ignored.
		if (timestamp > 0) {
			saveTimestamp(timestamp, false);
		}
	}

}
