/*
 * Creates, wires and tears down the statistic components and lets them reach one another through
 * getters. Callers drive a lifecycle. The constructor stores the context and app key, and create()
 * builds the config, local store, callback handler, network channel, reporter and cookie and sync
 * helpers. startServices() loads the native library and builds the storage, cache, session and
 * tracing components, and init() brings up the network channel and reporter. stopServices() and
 * uninit() shut these down and commit the config, and destroy() drops the references. Most getters
 * return null until the step that builds their component has run.
 */
package com.taobao.statistic.core;

import android.content.Context;
import android.util.Log;

import com.taobao.statistic.IBuild;
import com.taobao.statistic.config.ServerConfigModule;
import com.taobao.statistic.config.TimestampModule;
import com.taobao.statistic.module.cookie.UTCookieManager;
import com.taobao.statistic.module.network.ConfigSync;
import com.taobao.statistic.module.network.NetworkChannel;
import com.taobao.statistic.module.data.DataUploader;
import com.taobao.statistic.module.event.EventTracker;
import com.taobao.statistic.module.record.RecordManager;
import com.taobao.statistic.module.validate.EnvironmentValidator;
import com.ut.device.DeviceInfo;
import com.ut.device.UTDevice;

import java.io.File;

import org.garnevio.android.library.traffic.TrafficRecorder;
import org.garnevio.android.utils.Gmt8DateFormats;
import org.garnevio.android.utils.MistimingClock;
import org.garnevio.android.utils.StringUtils;

/**
 * 引擎类.
 */
public class StatisticEngine {

	/**
	 * Passed to Config and to ConfigStore in create().
	 */
	private String appKey = "";
	private DeviceInfo deviceInfo = null;
	private Config config = null;
	private MistimingClock mistimingClock = null;
	private Gmt8DateFormats dateFormats = null;
	private ConfigManager runtimeFlags = null;
	private ConfigStore localStore = null;
	private SessionManager sessionManager = null;
	private EventTracker eventTracker = null;
	private DataCacheManager dataCache = null;
	private TraceRecorder traceRecorder = null;
	private NetworkChannel networkChannel = null;
	private TrafficRecorder trafficRecorder = null;
	/**
	 * Set by create() and cleared by destroy().
	 */
	private boolean initialized = false;
	private Context context = null;
	private ExecProxy execProxy = null;
	private CallbackHandler callbackHandler = null;
	private Reporter reporter = null;
	private DataUploader dataUploader = null;
	private RecordManager recordManager = null;
	private IBuild buildInfo = null;
	private EnvironmentValidator environmentValidator = null;
	private com.taobao.statistic.module.config.ConfigManager businessConfigManager = null;
	/**
	 * Set only by init().
	 */
	private boolean ready = false;
	private EventQueue eventQueue = null;
	private UTCookieManager cookieManager=null;
	private ConfigSync configSync=null;
	
	public StatisticEngine(Context environment,String resourceIdentifier) {
		this.context = environment;
		this.appKey=resourceIdentifier;
	}
	
	/**
	 * Needs runtimeFlags, so it must run after create(). In debug mode it logs the build info
	 * found by create(), or a fixed version string when no build class was found.
	 */
	public void logStartupInfo(){
		if (runtimeFlags.isDebugEnabled()) {
			loadBuild();
			if (buildInfo != null) {
				TBSLog.info(1, "BuildInfo", buildInfo.getBuildInfo());
			}else{
				TBSLog.info(1, "BuildInfo", "Version(1.3.4)");
			}
		}
		if (runtimeFlags.isDebug()) {
			TBSLog.info(2, "RequestUrl(Upload)", "http://tracking.example/rest/ur");
		}
	}

	/**
	 * The config is built before ConfigManager and ConfigStore, which read it; the store's
	 * directory is a fixed folder plus the app's package name.
	 */
	public void create() {
		this.execProxy = new ExecProxy(this);
		this.environmentValidator = new EnvironmentValidator(this);
		this.buildInfo = loadBuild();
		
		this.config = new Config();
		this.config.setConfigDir(".UTSystemConfig"+File.separator+this.context.getPackageName());
		this.config.setAppKey(this.appKey);
		
		this.runtimeFlags = new ConfigManager(this);
		this.localStore = new ConfigStore(context,this.appKey,config.getConfigDir());
		
		this.callbackHandler = new CallbackHandler(this);

		this.networkChannel = new NetworkChannel(this);
		// Set here so the channel has a callback even if init() never initializes it; init() sets
		// it again after initializing the channel.
		this.networkChannel.setCallback(this.callbackHandler);

		this.reporter = new Reporter(this);
		this.cookieManager = new UTCookieManager(this);
		this.configSync=new ConfigSync(this);
		this.initialized = true;
	}

	/**
	 * Must follow create(): it uses runtimeFlags and config, and RecordManager takes the
	 * localStore and config built there.
	 */
	public void startServices() {
		if (!runtimeFlags.isDebugEnabled()) {
			Log.i("TBSEngine", "TBSEngine:If you need to view the log, please call TBS.turnDebug() after SetEnvironment.");
		}
		
		SOManager.SOLoadResult loadResult=SOManager.getInstance(context).load();
		// A null or failed load result disables native loading.
		if(loadResult!=null){
			if(loadResult.isSuccess()){
				TBSLog.info(1, "TBSEngine", "SOManager validate and load success.");
			}else{
				Log.e("TBSEngine", "SOManager validate and load fail(Please copy armeabi,x86,mips folders to libs or copy so folder to assets).");
				// With this flag off, later code can avoid native calls; DataCacheManager's
				// compression is already guarded by a Throwable catch.
				this.config.setSoEnabled(false);
			}
		}else{
			this.config.setSoEnabled(false);
		}
		
		if (this.runtimeFlags.isDebug()) {
			this.environmentValidator.checkApplicationContext();
			this.environmentValidator.checkManifest();
		}
		
		// traceRecorder and businessConfigManager must exist before registerTasks() adds the tracker.
		// Business configs are loaded after registration.
		this.deviceInfo = UTDevice.getDevice(context);

		this.eventQueue = new EventQueue(this);
		this.dateFormats = new Gmt8DateFormats();
		this.recordManager = new RecordManager(this.localStore,this.config);
		this.dataUploader = DataUploader.create(this);
		this.trafficRecorder = new TrafficRecorder();
		this.eventTracker = new EventTracker();
		this.dataCache = new DataCacheManager(this);
		this.traceRecorder = new TraceRecorder(this);
		this.sessionManager = new SessionManager(this);
		this.businessConfigManager = new com.taobao.statistic.module.config.ConfigManager(this);
		registerTasks();
		traceRecorder.loadBusinessConfigs();
	}
	
	private void registerTasks(){
		this.businessConfigManager.addBusiness(this.traceRecorder);
		this.businessConfigManager.addBusiness(new ServerConfigModule(this));
		this.businessConfigManager.addBusiness(new TimestampModule(this));
	}

	/**
	 * The channel is initialized once, and only when neither uploads nor the channel are disabled.
	 * A stored delay timestamp greater than zero is handed to the reporter when reporting is
	 * enabled.
	 */
	public void init(){
		if(!getConfig().isUploadDisabled()){
			if(!this.config.isChannelDisabled()){
				if(!this.networkChannel.isInitialized()){
					this.networkChannel.init(this.context);
					this.networkChannel.setCallback(this.callbackHandler);
				}
			}
		}
		if(this.config.isReportEnabled()){
			if(this.reporter!=null){
				if(this.config.getDelayTimestamp()>0){
					this.reporter.onTimestampReceived(this.config.getDelayTimestamp());
				}
			}
		}
		this.ready = true;
	}
	
	/**
	 * Shuts the business config modules down before the uploader is destroyed.
	 */
	public void stopServices(){
		this.businessConfigManager.shutdown();
		
		if(this.dataUploader!=null){
			this.dataUploader.destroy();
		}
	}
	
	/**
	 * Needs traceRecorder from startServices() and localStore from create(). The common config is
	 * committed before the store is released.
	 */
	public void uninit(){
		this.traceRecorder.destroy();
		if (this.localStore.getCommonConfig() != null) {
			this.localStore.getCommonConfig().commit();
		}
		this.localStore.release();
	}

	/**
	 * context, eventQueue, cookieManager, configSync and ready are left as they are. create()
	 * must run again before use.
	 */
	public void destroy() {
		this.execProxy = null;
		this.recordManager = null;
		this.dataUploader = null;
		this.reporter = null;
		this.sessionManager = null;
		this.traceRecorder = null;
		this.dataCache = null;
		this.eventTracker = null;
		this.trafficRecorder = null;
		this.deviceInfo = null;
		this.networkChannel = null;
		this.callbackHandler = null;
		this.dateFormats = null;
		this.businessConfigManager = null;
		this.localStore = null;
		this.runtimeFlags = null;
		this.config = null;
		this.buildInfo = null;
		this.environmentValidator = null;
		this.initialized = false;
	}
	
	/**
	 * Loads the build class by its fixed name through reflection. It returns null when the class
	 * is missing, cannot be instantiated or is not accessible, so callers must handle null.
	 */
	private IBuild loadBuild() {
		String buildClassPath="com.taobao.statistic.Build";
		if (!StringUtils.isEmpty(buildClassPath)) {
			try {
				Class<?> buildClass = Class.forName(buildClassPath);
				IBuild build = (IBuild) buildClass.newInstance();
				return build;
			} catch (ClassNotFoundException e) {
				return null;
			} catch (InstantiationException e) {
				return null;
			} catch (IllegalAccessException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Null before create() and after destroy(); init() calls this, so init() also requires
	 * create().
	 */
	public Config getConfig() {
		return config;
	}

	public Reporter getReporter() {
		return reporter;
	}

	/**
	 * Null until startServices() has run and again after destroy().
	 */
	public DataCacheManager getDataCache() {
		return dataCache;
	}

	public ExecProxy getExecProxy() {
		return execProxy;
	}

	public CallbackHandler getCallbackHandler() {
		return callbackHandler;
	}

	public NetworkChannel getNetworkChannel() {
		return networkChannel;
	}

	public Context getContext() {
		return context;
	}

	public TrafficRecorder getTrafficRecorder() {
		return trafficRecorder;
	}

	public DataUploader getDataUploader() {
		return dataUploader;
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public ConfigManager getRuntimeFlags() {
		return runtimeFlags;
	}

	public TraceRecorder getTraceRecorder() {
		return traceRecorder;
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}

	/**
	 * This stays null until setMistimingClock is called.
	 */
	public MistimingClock getMistimingClock() {
		return mistimingClock;
	}

	public EventTracker getEventTracker() {
		return eventTracker;
	}

	public void setMistimingClock(MistimingClock mistimingClock) {
		this.mistimingClock = mistimingClock;
	}

	public RecordManager getRecordManager() {
		return recordManager;
	}

	public EnvironmentValidator getEnvironmentValidator() {
		return environmentValidator;
	}

	public UTCookieManager getCookieManager() {
		return cookieManager;
	}

	public ConfigStore getLocalStore() {
		return localStore;
	}

	public com.taobao.statistic.module.config.ConfigManager getBusinessConfigManager() {
		return businessConfigManager;
	}

	public EventQueue getEventQueue() {
		return eventQueue;
	}
}
