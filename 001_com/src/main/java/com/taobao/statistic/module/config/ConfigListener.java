package com.taobao.statistic.module.config;

/**
 * 配置监听接口
 */
public interface ConfigListener {
    /**
     * 接收到服务器的返回，返回文本
     * 
     * @param responseText 返回文本
     */
    void onResponse(String responseText);
}
