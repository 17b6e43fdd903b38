/*
 * Opens PersistentConfig stores for saved settings. The two static factories open fixed-name
 * stores under Constants.DEVICE_CONFIG_DIR for whatever context they are given. An instance keeps
 * the context and directory passed at construction and lazily opens one "UTCommon" store in that
 * directory. StatisticRuntime builds its instance with the directory taken from SystemConfig.
 */
package com.taobao.statistic.core;

import android.content.Context;

import com.taobao.statistic.Constants;
import com.taobao.statistic.core.config.PersistentConfig;
import com.taobao.statistic.util.StringUtils;

/**
 * 用来保存用户设置信息的类 <br>
 */
public class ConfigStore {
    /**
     * 全局context 对象
     */
    private Context context = null;
    /**
     * app 注册的resource id AppKey
     */
    private String resourceId = null;
    /**
     * 配置文件所在的目录
     */
    private String configDir = null;
    /**
     * 公共配置 <br>
     */
    private PersistentConfig commonConfig = null;

    /**
     * ConfigStore的构造方法
     *
     * @param aContext       全局context 对象
     * @param aResourceId    appKey
     * @param aConfigurationDir 配置文件所在的目录
     */
    public ConfigStore(Context aContext, String aResourceId, String aConfigurationDir) {
        super();
        context = aContext;
        resourceId = aResourceId;
        configDir = aConfigurationDir;
    }

    /**
     * 获得设备配置信息
     *
     * @param context context对象
     * @return 设备配置信息管理对象
     */
    public static PersistentConfig getDeviceConfig(Context context) {
        PersistentConfig result = null;
        if (context != null) {
            // A null context yields null instead of a config; each call builds a fresh object and
            // nothing is kept between calls.
            result = new PersistentConfig(context, Constants.DEVICE_CONFIG_DIR, "Tessel3", false, true);
        }
        return result;
    }

    /**
     * 获得UT 通用的配置文件 写入和读取配置文件
     *
     * @param context context对象
     * @return utcommon配置信息管理对象
     */
    public static PersistentConfig getUTCommonConfig(Context context) {
        PersistentConfig result = null;
        if (context != null) {
            result = new PersistentConfig(context, Constants.DEVICE_CONFIG_DIR, "UTCommon", false, true);
        }
        return result;
    }

    /**
     * 获得持续保存的配置信息对象
     *
     * @return 持续保存的配置对象
     */
    public PersistentConfig getPersistentConfig() {
        PersistentConfig result = null;
        if (commonConfig != null) {
            result = commonConfig;
        } else {
            // With no context or an empty directory, null is returned and nothing is cached, so
            // every later call repeats this check.
            if ((context == null) || (StringUtils.isEmpty(configDir))) {
                return null;
            }
            // Uses the same "UTCommon" name as the static factory, but in the per-app directory
            // and with false as the last flag; the result is cached for all later calls.
            commonConfig = new PersistentConfig(context, configDir, "UTCommon", false, false);
            result = commonConfig;
        }
        return result;
    }
}
