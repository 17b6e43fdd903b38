package com.taobao.statistic.core;

import org.garnevio.android.library.connection.ConnectionChangeReceiver;

/**
 * The engine's state: switches, collector URLs, server time, upload state. The collector URLs
 * start from the defaults, which setDefaultUrls changes for every later Config (a test or an
 * example points them at a collector on this machine).
 */
public class Config {

	private static String defaultUploadRecordUrl = "http://collector.example/rest/ur";
	private static String defaultGetConfigUrl = "http://collector.example/rest/gc";
	private static String defaultExceptionReportUrl = "http://collector.example/rest/er";

	private String uploadRecordUrl = null;
	private String getConfigUrl = null;
	private String exceptionReportUrl = null;

	private String configDir = null;
	private String appKey = null;
	private String identifier = null;
	private int uid = 0;

	private boolean initialized = false;
	private boolean firstStart = true;
	private boolean paused = false;
	private boolean background = false;
	private boolean receiverRegistered = false;
	private ConnectionChangeReceiver connectionReceiver = null;
	private boolean soEnabled = true;
	private boolean permissionsValid = true;
	private boolean eventStrategyEnabled = false;
	private boolean delayed = false;

	private boolean enabled = true;
	private boolean traceEnabled = true;
	private boolean uploadEnabled = true;
	private boolean channelDisabled = false;
	private boolean reportEnabled = true;
	private boolean directUpload = false;
	private boolean uninitEventDisabled = false;
	private boolean pageEventTrackingEnabled = true;
	private boolean identifierDisabled = false;
	private boolean uploadLocked = false;

	private long mistiming = 0;
	private long delayTimestamp = 0;
	private volatile boolean timestampReady = false;

	private volatile boolean uploading = false;
	private volatile boolean pendingUpload = false;

	public Config() {
		resetUrls();
	}

	public static void setDefaultUrls(String uploadRecordUrl, String getConfigUrl, String exceptionReportUrl) {
		defaultUploadRecordUrl = uploadRecordUrl;
		defaultGetConfigUrl = getConfigUrl;
		defaultExceptionReportUrl = exceptionReportUrl;
	}

	/**
	 * Back to the default collector URLs.
	 */
	public synchronized void resetUrls() {
		uploadRecordUrl = defaultUploadRecordUrl;
		getConfigUrl = defaultGetConfigUrl;
		exceptionReportUrl = defaultExceptionReportUrl;
	}

	/**
	 * Loaded at session start: the default collector URLs, which a cached server config then
	 * overrides.
	 */
	public void loadConfig() {
		resetUrls();
	}

	public synchronized String getUploadRecordUrl() {
		return uploadRecordUrl;
	}

	public synchronized void setUploadRecordUrl(String url) {
		uploadRecordUrl = url;
	}

	public synchronized String getGetConfigUrl() {
		return getConfigUrl;
	}

	public synchronized void setGetConfigUrl(String url) {
		getConfigUrl = url;
	}

	public synchronized String getExceptionReportUrl() {
		return exceptionReportUrl;
	}

	public synchronized void setExceptionReportUrl(String url) {
		exceptionReportUrl = url;
	}

	public String getConfigDir() {
		return configDir;
	}

	public void setConfigDir(String configDir) {
		this.configDir = configDir;
	}

	/**
	 * The app key names the stores and locks of this engine: it is the resource identifier.
	 */
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getResourceIdentifier() {
		return appKey;
	}

	public String getIdentifier() {
		return identifier;
	}

	public boolean isIdentifierDisabled() {
		return identifierDisabled;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getSdkType() {
		return "Android";
	}

	public String getSdkReleaseVersion() {
		return "1.3.4";
	}

	/**
	 * The native library's version; none is known, so the header shows "-".
	 */
	public String getNdkReleaseVersion() {
		return null;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	public boolean isFirstStart() {
		return firstStart;
	}

	public void setFirstStart(boolean firstStart) {
		this.firstStart = firstStart;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public boolean isBackground() {
		return background;
	}

	public boolean isBackgroundMode() {
		return background;
	}

	public boolean isReceiverRegistered() {
		return receiverRegistered;
	}

	public void setReceiverRegistered(boolean receiverRegistered) {
		this.receiverRegistered = receiverRegistered;
	}

	public ConnectionChangeReceiver getConnectionReceiver() {
		return connectionReceiver;
	}

	public void setConnectionReceiver(ConnectionChangeReceiver connectionReceiver) {
		this.connectionReceiver = connectionReceiver;
	}

	public void setSoEnabled(boolean soEnabled) {
		this.soEnabled = soEnabled;
	}

	public void setPermissionsValid(boolean permissionsValid) {
		this.permissionsValid = permissionsValid;
	}

	/**
	 * Set once a delayed-event strategy (B01N5) is loaded; the packages of delayed events then go
	 * to the upload service at exit.
	 */
	public void setEventStrategyEnabled(boolean eventStrategyEnabled) {
		this.eventStrategyEnabled = eventStrategyEnabled;
	}

	public boolean isDelayUpload() {
		return eventStrategyEnabled;
	}

	/**
	 * A delayed config lets the record manager hand out the packages of delayed events.
	 */
	public void setDelayed(boolean delayed) {
		this.delayed = delayed;
	}

	public boolean isDelayed() {
		return delayed;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isTraceEnabled() {
		return traceEnabled;
	}

	public boolean isUploadEnabled() {
		return uploadEnabled;
	}

	public boolean isUploadDisabled() {
		return !uploadEnabled;
	}

	public boolean isChannelDisabled() {
		return channelDisabled;
	}

	public boolean isReportEnabled() {
		return reportEnabled;
	}

	public boolean isDirectUpload() {
		return directUpload;
	}

	public boolean isUninitEventDisabled() {
		return uninitEventDisabled;
	}

	public boolean isPageEventTrackingEnabled() {
		return pageEventTrackingEnabled;
	}

	public boolean isUploadLocked() {
		return uploadLocked;
	}

	/**
	 * The server time; the mistiming is the server time minus the local time at this call.
	 */
	public void setTimestamp(long timestamp) {
		this.mistiming = timestamp - System.currentTimeMillis();
	}

	public long getMistiming() {
		return mistiming;
	}

	public long getDelayTimestamp() {
		return delayTimestamp;
	}

	public boolean isTimestampReady() {
		return timestampReady;
	}

	public void setTimestampReady(boolean timestampReady) {
		this.timestampReady = timestampReady;
	}

	public void beginUpload() {
		uploading = true;
	}

	public void endUpload() {
		uploading = false;
	}

	public boolean isUploading() {
		return uploading;
	}

	public void setPendingUpload() {
		pendingUpload = true;
	}

	public boolean hasPendingUpload() {
		return pendingUpload;
	}

	public void clearPendingUpload() {
		pendingUpload = false;
	}
}
