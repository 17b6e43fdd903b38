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
	 * Lifecycle order is constructor, create, startServices, init, then stopServices, uninit,
	 * destroy. Getters for parts not yet built return null.
	 */
	private String appKey = "";
	private DeviceInfo deviceInfo = null;
	private Config config = null;
	private MistimingClock networkTimeUtils = null;
	private Gmt8DateFormats encoder = null;
	private ConfigManager runtimeFlags = null;
	private ConfigStore localStore = null;
	private SessionManager accountInfo = null;
	private EventTracker eventTracker = null;
	private DataCacheManager dataCache = null;
	private TraceRecorder pageTracker = null;
	private NetworkChannel networkChannel = null;
	private TrafficRecorder fileHelper = null;
	private boolean initialized = false;
	private Context context = null;
	private ExecProxy execProxy = null;
	private CallbackHandler connectionMonitor = null;
	private Reporter delayedUploader = null;
	private DataUploader dataManager = null;
	private RecordManager storageManager = null;
	private IBuild buildInfo = null;
	private EnvironmentValidator uploadManager = null;
	private com.taobao.statistic.module.config.ConfigManager taskScheduler = null;
	private boolean ready = false;
	private EventQueue eventQueue = null;
	private UTCookieManager sessionRecorder=null;
	private ConfigSync configSync=null;
	
	public StatisticEngine(Context environment,String resourceIdentifier) {
		this.context = environment;
		this.appKey=resourceIdentifier;
	}
	
	public void logStartupInfo(){
		// Needs create() to have run, because runtimeFlags is built there. A fixed version string
		// is logged when no build class can be loaded.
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

	public void create() {
		this.execProxy = new ExecProxy(this);
		this.uploadManager = new EnvironmentValidator(this);
		this.buildInfo = loadBuild();
		
		// The config dir must be set before ConfigStore is built, because ConfigStore reads
		// getConfigDir().
		this.config = new Config();
		this.config.setConfigDir(".UTSystemConfig"+File.separator+this.context.getPackageName());
		this.config.setAppKey(this.appKey);
		
		this.runtimeFlags = new ConfigManager(this);
		this.localStore = new ConfigStore(context,this.appKey,config.getConfigDir());
		
		this.connectionMonitor = new CallbackHandler(this);

		this.networkChannel = new NetworkChannel(this);
		this.networkChannel.setCallback(this.connectionMonitor);

		this.delayedUploader = new Reporter(this);
		this.sessionRecorder = new UTCookieManager(this);
		this.configSync=new ConfigSync(this);
		this.initialized = true;
	}

	/**
	 * Must follow create(). It uses runtimeFlags, config and localStore.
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
				this.config.setSoEnabled(false);
			}
		}else{
			this.config.setSoEnabled(false);
		}
		
		if (this.runtimeFlags.isDebug()) {
			this.uploadManager.checkApplicationContext();
			this.uploadManager.checkManifest();
		}
		
		// pageTracker and taskScheduler must exist before registerTasks() adds the tracker.
		// Business configs are loaded after registration.
		this.deviceInfo = UTDevice.getDevice(context);

		this.eventQueue = new EventQueue(this);
		this.encoder = new Gmt8DateFormats();
		this.storageManager = new RecordManager(this.localStore,this.config);
		this.dataManager = DataUploader.create(this);
		this.fileHelper = new TrafficRecorder();
		this.eventTracker = new EventTracker();
		this.dataCache = new DataCacheManager(this);
		this.pageTracker = new TraceRecorder(this);
		this.accountInfo = new SessionManager(this);
		this.taskScheduler = new com.taobao.statistic.module.config.ConfigManager(this);
		registerTasks();
		pageTracker.loadBusinessConfigs();
	}
	
	private void registerTasks(){
		this.taskScheduler.addBusiness(this.pageTracker);
		this.taskScheduler.addBusiness(new ServerConfigModule(this));
		this.taskScheduler.addBusiness(new TimestampModule(this));
	}

	/**
	 * The channel is initialized once, and only when neither uploads nor the channel are disabled.
	 * Its callback is set again after init. ready becomes true on every call.
	 */
	public void init(){
		if(!getConfig().isUploadDisabled()){
			if(!this.config.isChannelDisabled()){
				if(!this.networkChannel.isInitialized()){
					this.networkChannel.init(this.context);
					this.networkChannel.setCallback(this.connectionMonitor);
				}
			}
		}
		if(this.config.isReportEnabled()){
			if(this.delayedUploader!=null){
				// A stored delay timestamp is passed on only when it is positive.
				if(this.config.getDelayTimestamp()>0){
					this.delayedUploader.onTimestampReceived(this.config.getDelayTimestamp());
				}
			}
		}
		this.ready = true;
	}
	
	public void stopServices(){
		// Assumes startServices() has built the scheduler.
		this.taskScheduler.shutdown();
		
		if(this.dataManager!=null){
			this.dataManager.destroy();
		}
	}
	
	public void uninit(){
		this.pageTracker.destroy();
		// The common config is committed before the store is released.
		if (this.localStore.getCommonConfig() != null) {
			this.localStore.getCommonConfig().commit();
		}
		this.localStore.release();
	}

	/**
	 * context, eventQueue, sessionRecorder, configSync and ready are left as they are. create()
	 * must run again before use.
	 */
	public void destroy() {
		this.execProxy = null;
		this.storageManager = null;
		this.dataManager = null;
		this.delayedUploader = null;
		this.accountInfo = null;
		this.pageTracker = null;
		this.dataCache = null;
		this.eventTracker = null;
		this.fileHelper = null;
		this.deviceInfo = null;
		this.networkChannel = null;
		this.connectionMonitor = null;
		this.encoder = null;
		this.taskScheduler = null;
		this.localStore = null;
		this.runtimeFlags = null;
		this.config = null;
		this.buildInfo = null;
		this.uploadManager = null;
		this.initialized = false;
	}
	
	private IBuild loadBuild() {
		String buildClassPath="com.taobao.statistic.Build";
		// The class name is a non-empty constant, so the lookup always runs. A missing, abstract
		// or inaccessible class gives null.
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

	public Config getConfig() {
		return config;
	}

	public Reporter getDelayedUploader() {
		return delayedUploader;
	}

	public DataCacheManager getDataCache() {
		return dataCache;
	}

	public ExecProxy getExecProxy() {
		return execProxy;
	}

	public CallbackHandler getConnectionMonitor() {
		return connectionMonitor;
	}

	public NetworkChannel getNetworkChannel() {
		return networkChannel;
	}

	public Context getContext() {
		return context;
	}

	public TrafficRecorder getFileHelper() {
		return fileHelper;
	}

	public DataUploader getDataManager() {
		return dataManager;
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public ConfigManager getRuntimeFlags() {
		return runtimeFlags;
	}

	public TraceRecorder getPageTracker() {
		return pageTracker;
	}

	public SessionManager getAccountInfo() {
		return accountInfo;
	}

	/**
	 * This stays null until setNetworkTimeUtils is called.
	 */
	public MistimingClock getNetworkTimeUtils() {
		return networkTimeUtils;
	}

	public EventTracker getEventTracker() {
		return eventTracker;
	}

	public void setNetworkTimeUtils(MistimingClock networkTimeUtils) {
		this.networkTimeUtils = networkTimeUtils;
	}

	public RecordManager getStorageManager() {
		return storageManager;
	}

	public EnvironmentValidator getUploadManager() {
		return uploadManager;
	}

	public UTCookieManager getSessionRecorder() {
		return sessionRecorder;
	}

	public ConfigStore getLocalStore() {
		return localStore;
	}

	public com.taobao.statistic.module.config.ConfigManager getTaskScheduler() {
		return taskScheduler;
	}

	public EventQueue getEventQueue() {
		return eventQueue;
	}
}
