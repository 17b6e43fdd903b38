/*
 * Holds the runtime flags and identity values for one engine: debug, test and log-friendly modes,
 * app key, secret, channel and the security SDK switch. The constructor turns both log modes off,
 * then sets dev logging and test mode when the app's package name equals a fixed test package. The
 * identity strings start as "-" until callers set them.
 */
package com.taobao.statistic.core;

import com.taobao.statistic.base.RuntimeHolder;

import org.garnevio.android.utils.StringUtils;

public class ConfigManager extends RuntimeHolder {

    /**
     * 是否启用调试模式
     */
    private boolean debugMode = false;
    /**
     * Not read or written by any method here.
     */
    private boolean initFlag = false;
    /**
     * Starts true and can only be switched off; trace logging reads it to choose formatted or raw
     * output.
     */
    private boolean logFriendly = true;

    private boolean testMode = false;

    /**
     * AppKey
     */
    private String appKey = "-";

    /**
     * AppSecret
     */
    private String appSecret = "-";

    /**
     * 渠道号
     */
    private String channel = "-";

    /**
     * 是否启用安全加密SDK
     */
    private boolean useSecuritySDK = false;

    public ConfigManager(StatisticEngine aRuntime) {
        super(aRuntime);
        // 重置调试模式
        TBSLog.setDebugMode(false);
        TBSLog.setDevMode(false);

        // 配置变量
        String packageName = runtime.getContext().getPackageName();
        if (!StringUtils.isEmpty(packageName)) {
            // 根据包名判断环境类型
            if (packageName.equals("com.taobao.statistic.test")) {
                TBSLog.setDevMode(true);
                testMode = true;
            }
        }
    }

    public boolean isDebugEnabled() {
        // True when either the explicit debug flag or package-based test mode is on. A test build
        // stays in debug even after setDebug(false).
        if (debugMode || testMode) {
            return true;
        }
        return false;
    }

    public boolean isLogFriendly() {
        return logFriendly;
    }

    public void turnOffLogFriendly(){
    	// One-way: no method here turns it back on.
    	logFriendly = false;
    }

    /**
     * 是否启用DEBUG模式
     *
     * @return
     */
    public boolean isDebug() {
        return debugMode;
    }

    /**
     * 启用或关闭调试模式
     *
     * @param isDebug
     */
    public void setDebug(boolean isDebug) {
        // Keeps the log's debug mode in step with this flag, so it overrides the reset done in the
        // constructor.
        debugMode = isDebug;
        // 设置TBSLOG调试状态
        TBSLog.setDebugMode(isDebug);
    }

    /**
     * 设置渠道号
     *
     * @param channel
     */
    public void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * 返回渠道号
     *
     * @return
     */
    public String getChannel() {
        return this.channel;
    }

    /**
     * 设置AppKey
     *
     * @param appkey
     */
    public void setAppKey(String appkey) {
        this.appKey = appkey;
    }

    /**
     * 返回AppKey
     *
     * @return
     */
    public String getAppKey() {
        return this.appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public boolean isTestMode() {
        // Fixed at construction from the package name; no setter exists.
        return testMode;
    }

    public boolean isSecuritySDKEnabled() {
        return useSecuritySDK;
    }

    public void setUseSecuritySDK(boolean useSecuritySDK) {
        // Only stored here; readers use isSecuritySDKEnabled.
        this.useSecuritySDK = useSecuritySDK;
    }

}
