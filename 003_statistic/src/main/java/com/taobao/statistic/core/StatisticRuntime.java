/*
 * Holds one instance of each core component of the statistics engine and hands them out through
 * getters. It passes itself into most of them so they can reach one another. Startup is split into
 * steps that must run in order. create builds the config, proxy, reporter, uploader and session
 * components. setup needs sessionInfo from create and builds the device metadata, traffic monitor,
 * log cache, page tracker and the two executors with their processors. init then may start the
 * uploader.
 */
package com.taobao.statistic.core;

import android.content.Context;
import android.util.Log;

import com.taobao.statistic.device.info.DeviceCollector;
import com.taobao.statistic.device.info.DeviceMetadata;
import com.taobao.statistic.action.ActionLogger;
import com.taobao.statistic.engine.execute.EventExecutor;
import com.taobao.statistic.engine.execute.ExecutorType;
import com.taobao.statistic.engine.upload.Uploader;
import com.taobao.statistic.librarys.traffic.TrafficMonitor;
import com.taobao.statistic.util.EmptyHolder;

import java.io.File;

/**
 * 运行时环境的存储类 <br>
 * 集中持有核心层的各个管理器组件 <br>
 */
public class StatisticRuntime {
    /**
     * appkey
     */
    private String resourceId = "";

    /**
     * 用户的设备信息管理对象 <br>
     */
    private DeviceMetadata deviceInfo = null;

    /**
     * 系统信息管理对象 <br>
     */
    private SystemConfig systemConfig = null;

    /**
     * 存储器 <br>
     */
    private EmptyHolder storage = null;

    /**
     * 软件的配置信息管理对象 <br>
     */
    private SoftConfig sessionInfo = null;

    /**
     * 配置存储器 <br>
     * 存储配置
     */
    private ConfigStore configStore = null;

    /**
     * 会话管理器 <br>
     */
    private SessionManager sessionManager = null;

    /**
     * 日志缓存器 <br>
     */
    private ActionLogger logCache = null;

    /**
     * 页面埋点相关类的引用 <br>
     */
    private TraceLogPlugin pageTracker = null;

    /**
     * 上传器 <br>
     */
    private Uploader uploader = null;

    /**
     * 流量监控器 <br>
     * 处理流量相关的问题
     */
    private TrafficMonitor trafficCounter = null;

    /**
     * 系统是否已经初始化的标识符号
     */
    private boolean initialized = false;

    /**
     * 全局上下文信息 <br>
     */
    private Context context = null;

    /**
     * 执行代理 <br>
     */
    private ExecProxy execProxy = null;

    /**
     * 事件控制器 <br>
     */
    private AccessReporter eventHandler = null;

    /**
     * 统计报告者 <br>
     */
    private StatisticReporter reporter = null;

    /**
     * 默认执行器 <br>
     */
    private EventExecutor defaultExecutor = null;

    /**
     * 埋点配置执行器 <br>
     */
    private EventExecutor traceExecutor = null;

    /**
     * 标识符，系统是否已经开启
     */
    private boolean started = false;

    /**
     * 构造方法
     *
     * @param environment        （appEnvironment）运行时上下文
     * @param resourceIdentifier （resourceIdentifier）资源ID
     */
    public StatisticRuntime(Context environment, String resourceIdentifier) {
        super();
        context = environment;
        resourceId = resourceIdentifier;
    }

    /**
     * 运行时的初始化工作
     */
    public void create() {
        execProxy = new ExecProxy(this);
        systemConfig = new SystemConfig();
        // The config directory is ".UTSystemConfig" plus the app package name, e.g.
        // ".UTSystemConfig/com.example.app" where the separator is "/". ConfigStore below receives
        // this same path.
        systemConfig.setConfigDir(".UTSystemConfig" + File.separator + context.getPackageName());
        systemConfig.setResourceId(resourceId);
        sessionInfo = new SoftConfig(this);
        // Built after systemConfig's directory is set, because the constructor copies the
        // directory at that moment.
        configStore = new ConfigStore(context, resourceId, systemConfig.getConfigDir());
        eventHandler = new AccessReporter(this);
        uploader = new Uploader(this);
        reporter = new StatisticReporter(this);
        sessionManager = new SessionManager(this);
        initialized = true;
    }

    /**
     * 相关配置信息的设置
     */
    public void setup() {
        // sessionInfo comes from create(), so calling setup() before create() throws
        // NullPointerException.
        if (!sessionInfo.isDebugOrDev()) {
            Log.i("TBSEngine", "TBSEngine:If you need to view the log, please call TBS.turnDebug() after SetEnvironment.");
        }
        // Device metadata is first filled here, not in create(), so StatisticReporter.commitInit
        // and setAccessInfo need setup() to have run.
        deviceInfo = DeviceCollector.getDeviceInfo(context);
        trafficCounter = new TrafficMonitor();
        logCache = new ActionLogger();
        pageTracker = new TraceLogPlugin(this);
        defaultExecutor = new EventExecutor(this, ExecutorType.DEFAULT);
        traceExecutor = new EventExecutor(this, ExecutorType.TRACE_CONFIG);
        // Runs last because both executors must exist before processors can be added.
        registerProcessors();
    }

    /**
     * 为埋点配置执行器和默认执行器注册处理器
     */
    private void registerProcessors() {
        // The trace executor gets one processor and the default executor gets two, added in the
        // order DefaultProcessor, then AuxiliaryProcessor.
        traceExecutor.addProcessor(new com.taobao.statistic.handler.processor.TraceProcessor(this));
        defaultExecutor.addProcessor(new com.taobao.statistic.handler.processor.DefaultProcessor(this));
        defaultExecutor.addProcessor(new com.taobao.statistic.handler.processor.AuxiliaryProcessor(this));
    }

    /**
     * 在上传未被禁用且上传器尚未开启时开启上传器
     */
    public void init() {
        // The uploader is initialised only when uploading is neither disabled nor paused and it is
        // not already started, so repeated init() calls do not initialise it again. started is set
        // to true in every case, even when the uploader is skipped.
        if (!getSystemConfig().isUploadDisabled() && !systemConfig.isUploadPaused() && !uploader.isStarted()) {
            uploader.init(context);
        }
        started = true;
    }

    /**
     * 关闭默认的执行器
     */
    public void shutdownExecutor() {
        // Only the default executor is shut down; the trace executor is left as it is.
        defaultExecutor.shutdown();
    }

    /**
     * 系统反初始化
     */
    public void uninit() {
        // All teardown is delegated to ExecProxy; no component reference is cleared here.
        execProxy.uninit();
    }

    /**
     * 获取SystemConfig
     *
     * @return systemConfig
     */
    public SystemConfig getSystemConfig() {
        return systemConfig;
    }

    /**
     * 获取StatReport
     *
     * @return reporter
     */
    public StatisticReporter getStatReporter() {
        return reporter;
    }

    /**
     * 获取ExecProxy
     *
     * @return execProxy
     */
    public ExecProxy getExecProxy() {
        return execProxy;
    }

    /**
     * 获取EventHandler
     *
     * @return eventHandler
     */
    public AccessReporter getEventHandler() {
        return eventHandler;
    }

    /**
     * 获取uploader
     *
     * @return uploader
     */
    public Uploader getUploader() {
        return uploader;
    }

    /**
     * 获取context
     *
     * @return context
     */
    public Context getContext() {
        return context;
    }

    /**
     * 获取TrafficCounter
     *
     * @return trafficCounter
     */
    public TrafficMonitor getTrafficCounter() {
        // Null until setup() runs, as are the device info, log cache, page tracker and both
        // executors.
        return trafficCounter;
    }

    /**
     * 获取DeviceInfo
     *
     * @return deviceInfo
     */
    public DeviceMetadata getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * 获取SessionInfo
     *
     * @return sessionInfo
     */
    public SoftConfig getSessionInfo() {
        return sessionInfo;
    }

    /**
     * 获取PageTracker
     *
     * @return pageTracker
     */
    public TraceLogPlugin getPageTracker() {
        return pageTracker;
    }

    /**
     * 获取SessionManager
     *
     * @return sessionManager
     */
    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * 获取LogCache
     *
     * @return logCache
     */
    public ActionLogger getLogCache() {
        return logCache;
    }

    /**
     * 获取ConfigStore
     *
     * @return configStore
     */
    public ConfigStore getConfigStore() {
        return configStore;
    }

    /**
     * 获取DefaultExecutor
     *
     * @return defaultExecutor
     */
    public EventExecutor getDefaultExecutor() {
        return defaultExecutor;
    }

    /**
     * 获取TraceExecutor
     *
     * @return traceExecutor
     */
    public EventExecutor getTraceExecutor() {
        return traceExecutor;
    }
}
