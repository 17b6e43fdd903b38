package com.taobao.statistic.module.config;

import com.taobao.statistic.base.RuntimeHolder;
import com.taobao.statistic.core.StatisticEngine;

import java.util.List;

/**
 * 配置业务基类
 */
public abstract class ConfigBusiness extends RuntimeHolder implements ConfigListener {
    /**
     * 构造方法
     * 
     * @param aRuntime 运行环境
     */
    public ConfigBusiness(StatisticEngine aRuntime) {
        // The engine is passed straight to RuntimeHolder; this class keeps no state of its own.
        super(aRuntime);
    }

    /**
     * 应用配置
     * 
     * @param configurationName 配置名称
     * @param configuration 配置内容
     */
    public void applyConfiguration(String configurationName, String configuration) {

    }

    /**
     * 获取配置名称列表
     * 
     * @return 列表
     */
    public List<String> getConfigurationNames() {
        // Null or an empty list makes ConfigManager skip this business when dispatching; override
        // to name the keys to receive.
        return null;
    }

    /**
     * Receives text after every sync that does not end in a processed success response, including
     * empty text.
     */
    @Override
    public void onResponse(String responseText) {

    }

}
