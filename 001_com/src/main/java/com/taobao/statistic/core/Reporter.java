/*
 * Drives event commits and uploads for the engine. It listens for page events through the exec
 * proxy and commits init and traffic events. It releases pending events only once the config is
 * initialized and the timestamp is ready. Uploads run on a daemon UploadThread; a request made
 * while one is running is recorded as pending on Config and replayed by retryUpload when the
 * thread ends. A count of init-related page events triggers a single urgent upload at level 9.
 */
package com.taobao.statistic.core;

import com.taobao.statistic.APPSTATUS;
import com.taobao.statistic.core.store.KeyValueStore;
import com.taobao.statistic.module.data.DataUploader;

import org.garnevio.android.utils.MistimingClock;
import org.garnevio.android.utils.StringUtils;

public class Reporter implements EventRecorder.OnPageEventListener {

	private StatisticEngine runtime = null;
	private Object initLock = new Object();
	private Object urgentLock = new Object();
	// 默认不是紧急上传
	private boolean urgentUpload = false;
	// 初始化事件计数
	private int initEventCount = 0;
	// 是否已经紧急上传了
	private boolean urgentUploaded = false;

	public Reporter(StatisticEngine runtime) {
		this.runtime = runtime;
		// Once registered here, the exec proxy can deliver onPageEvent calls as soon as the
		// constructor returns.
		runtime.getExecProxy().setEventListener(this);
	}

	public void commitPageTraffic(String pageName) {
		long wifi = 0L;
		long mobile = 0L;
		long total = 0L;
		// 提取当前流量信息
		runtime.getTrafficRecorder().finish();

		// 获取流量
		mobile = runtime.getTrafficRecorder().getMobileTotal();
		wifi = runtime.getTrafficRecorder().getWifiTotal();
		total = mobile + wifi;

		long mobile_rx = runtime.getTrafficRecorder().getMobileRx();
		long mobile_tx = runtime.getTrafficRecorder().getMobileTx();
		long wifi_rx = runtime.getTrafficRecorder().getWifiRx();
		long wifi_tx = runtime.getTrafficRecorder().getWifiTx();
		runtime.getExecProxy().commitEvent(pageName,
				4007,
				"" + total, "" + mobile, "" + wifi,
				"mobile_rx=" + mobile_rx, "mobile_tx=" + mobile_tx,
				"wifi_rx=" + wifi_rx, "wifi_tx=" + wifi_tx);
		// The reset comes after the commit, so the next page counts traffic from zero.
		runtime.getTrafficRecorder().reset();
	}

	public void commitInitEvent() {
		boolean foreground = true;
		if (runtime.getConfig().isBackground()) {
			foreground = false;
		}
		KeyValueStore keyValueStore = runtime.getLocalStore().getCommonConfig();
		int init_start_number = 0;
		String appstatus = "";
		if (keyValueStore != null) {
			init_start_number = keyValueStore.getInt("D_START");
			appstatus = keyValueStore.getString("APP_STATUS");
			// The counter is stored before the commit. A stored 2 sends event 1003 with "dsc=2"
			// and leaves 3 for the next start; with no store the count stays 0 and 1002 is sent.
			keyValueStore.putInt("D_START", init_start_number + 1);
			keyValueStore.commit();
		}
			
		if (StringUtils.isEmpty(appstatus)) {
			appstatus = APPSTATUS.STOPPED.toString();
		}

		if (init_start_number == 0) {
			runtime.getExecProxy().commitEvent("Page_UsertrackInit", 1002,
					foreground ? "Foreground" : "Background",
					appstatus, null, "dsc=0");
		} else {
			runtime.getExecProxy().commitEvent("Page_UsertrackInit", 1003,
					foreground ? "Foreground" : "Background",
					appstatus, null, "dsc=" + init_start_number);
		}

		uploadIfReady();
	}

	/**
	 * 设置上传级别并启动上传
	 */
	public void setUploadLevel(int level) {
		runtime.getDataCache().flush(level);
		startUploadThread();
	}

	/**
	 * 紧急上传
	 */
	public void triggerUrgentUpload() {
		synchronized (urgentLock) {
			if (urgentUpload) {
				TBSLog.info(1, "Methods", "UrgentUpload.");
				setUploadLevel(9);
				urgentUploaded = true;
			}
		}
	}

	private void uploadIfReady() {
		synchronized (initLock) {
			// The init, resume and timestamp paths all end here, so pending events go out once
			// both flags are true, whichever flag is set last.
			if (runtime.getConfig().isInitialized() && runtime.getConfig().isTimestampReady()) {
				runtime.getExecProxy().commitPendingEvents();
			}
		}
	}

	public void onTimestampReceived(long timestamp) {
		runtime.getConfig().setTimestamp(timestamp);
		// The clock is built from the mistiming read after setTimestamp. The ready flag is set
		// before uploadIfReady so that its check can pass.
		runtime.setMistimingClock(new MistimingClock(runtime.getConfig().getMistiming()));
		runtime.getConfig().setTimestampReady(true);
		uploadIfReady();
	}

	public void setAccessInfo(String accessName, String accessSubName) {
		if (StringUtils.isEmpty(accessName)) {
			runtime.getDeviceInfo().setAccess("Unknown");
		} else {
			runtime.getDeviceInfo().setAccess(accessName);
		}

		if (StringUtils.isEmpty(accessSubName)) {
			runtime.getDeviceInfo().setAccessSubType("Unknown");
		} else {
			runtime.getDeviceInfo().setAccessSubType(accessSubName);
		}

		resumeUpload();
	}

	public void resumeUpload() {
		// Nothing happens before initialization; the data cache's uploadSession runs first, then
		// pending events are released.
		if (runtime.getConfig().isInitialized()) {
			runtime.getDataCache().uploadSession();
			uploadIfReady();
		}
	}

	/**
	 * Runs after endUpload, so the upload started here is not turned into another pending request.
	 * The flag is cleared first, so a request made once that upload runs stays pending.
	 */
	private void retryUpload() {
		if (runtime.getConfig().hasPendingUpload()) {
			runtime.getConfig().clearPendingUpload();
			startUploadThread();
		}
	}

	// 启动上传线程
	public void startUploadThread() {
		// When uploading is disabled the request is dropped, not marked pending.
		if (runtime.getConfig().isUploadEnabled()) {
			if (!runtime.getConfig().isUploading()) {
				Thread updateThread = new UploadThread();
				updateThread.setName("UploadThread");
				updateThread.setDaemon(true);
				updateThread.start();
			} else {
				runtime.getConfig().setPendingUpload();
			}
		}
	}

	class UploadThread extends Thread {
		@Override
		public void run() {
			TBSLog.info(1, "UploadThread", "Start");
			if (runtime != null) {
				Config config = null;
				DataUploader dataUploader = null;
				try {
					config = runtime.getConfig();
					dataUploader = runtime.getDataUploader();
				} catch (Exception e) {
				}
				if (config != null) {
					config.beginUpload();
					// beginUpload runs before the lock check, so the early return calls endUpload
					// to balance it; this path skips retryUpload.
					if (config.isUploadLocked()) {
						config.endUpload();
						return;
					}
				}
				
				if (dataUploader != null) {
					dataUploader.upload();
				}
				try {
					if (config != null) {
						config.endUpload();
						retryUpload();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	public void onPageEvent(int pEventID) {
		if (!urgentUploaded) {
			if ((pEventID == 1002) || (pEventID == 1003)) {
				initEventCount = initEventCount + 1;
			} else if (pEventID == 1009) {
				initEventCount = initEventCount + 2;
			}

			// The match is exact. 1002 or 1003 adds one and 1009 adds two, so one init event plus
			// one 1009 reaches 3. A total that skips over 3, such as 1009 twice (2, then 4), never
			// triggers. urgentUploaded then stops all further counting.
			if (initEventCount == 3) {
				urgentUpload = true;
				triggerUrgentUpload();
			}
		}
	}
}
