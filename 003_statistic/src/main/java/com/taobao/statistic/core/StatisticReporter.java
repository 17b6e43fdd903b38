/*
 * Turns runtime state into reported events through the shared StatisticRuntime. Traffic byte
 * counts go out as event 4007, and a Page_UsertrackInit event is chosen by a stored start count.
 * Network access fields are written into the device metadata. The traffic counter and device
 * metadata come from the runtime's setup step, so that step must have run first.
 */
package com.taobao.statistic.core;

import com.taobao.statistic.core.config.PersistentConfig;
import com.taobao.statistic.util.StringUtils;

/**
 * 统计报告类 <br>
 * 统计关于流量的信息 <br>
 */
public class StatisticReporter {
    /**
     * 运行时环境的引用 <br>
     * 为了获取运行参数使用
     */
    private StatisticRuntime runtime = null;

    /**
     * StatisticReporter的构造方法
     *
     * @param runtime 运行时环境的引用
     */
    public StatisticReporter(StatisticRuntime runtime) {
        super();
        this.runtime = runtime;
    }

    /**
     * 生成流量信息并且作为事件提交
     *
     * @param pageName 页面名称
     */
    public void reportTraffic(String pageName) {

        // finish() is called before any getter so the values read belong to the window being
        // closed; reset() runs only after the event has been committed.
        runtime.getTrafficCounter().finish();

        long mobileTotal = runtime.getTrafficCounter().getMobileTotal();
        long wifiTotal = runtime.getTrafficCounter().getWifiTotal();
        // The total is the sum of the mobile and wifi totals, e.g. 300 mobile and 700 wifi give
        // "1000". The numbers are sent as strings, and the per-direction ones as key=value pairs.
        long total = mobileTotal + wifiTotal;

        long mobile_rx = runtime.getTrafficCounter().getMobileRxBytes();
        long mobile_tx = runtime.getTrafficCounter().getMobileTxBytes();
        long wifi_rx = runtime.getTrafficCounter().getWifiRxBytes();
        long wifi_tx = runtime.getTrafficCounter().getWifiTxBytes();

        runtime.getExecProxy()
                .commitEvent(pageName, 4007, "" + total, "" + mobileTotal, "" + wifiTotal, "mobile_rx=" + mobile_rx,
                        "mobile_tx=" + mobile_tx, "wifi_rx=" + wifi_rx, "wifi_tx=" + wifi_tx);
        buildTrafficString(pageName, mobile_rx, mobile_tx, wifi_rx, wifi_tx);
        runtime.getTrafficCounter().reset();
    }

    /**
     * 创建流量字符串
     *
     * @param pageName  页面名称
     * @param mobile_rx 移动网络接收的流量
     * @param mobile_tx 移动网络发送的流量
     * @param wifi_rx   wifi 接收的流量
     * @param wifi_tx   wifi 发送的流量
     */
    private void buildTrafficString(String pageName, long mobile_rx, long mobile_tx, long wifi_rx, long wifi_tx) {
        StringBuilder trafficText = new StringBuilder();
        trafficText.append("m_rx=").append(mobile_rx).append("&").append("m_tx=").append(mobile_tx).append("&").append("w_rx=")
                .append(wifi_rx).append("&").append("w_tx=").append(wifi_tx);

    }

    /**
     * 提交初始化方法
     */
    public void commitInit() {
        PersistentConfig persistentConfig = runtime.getConfigStore().getPersistentConfig();
        // Stays 0 when no persistent config is available, which selects event 1002 below.
        int startCount = 0;
        if (persistentConfig != null) {
            startCount = persistentConfig.getInt("D_START");
            persistentConfig.commit();
        }
        // Page_UsertrackInit打点
        String[] kvs = { "binTime=".concat(runtime.getDeviceInfo().getBinTime()),
                "serialNo=".concat(runtime.getDeviceInfo().getSerialNo()) };

        // A start count of 0 sends event id 1002 and any other value sends 1003; both carry the
        // same binTime and serialNo pairs.
        if (startCount == 0) {
            runtime.getExecProxy().commitEvent("Page_UsertrackInit", 1002, null, null, null, kvs);
        } else {
            runtime.getExecProxy().commitEvent("Page_UsertrackInit", 1003, null, null, null, kvs);
        }
    }

    /**
     * 设置接入信息
     *
     * @param access        接入方式
     * @param accessSubType 接入子类型
     */
    public void setAccessInfo(String access, String accessSubType) {
        // Each field falls back to "Unknown" when its given value is empty, so this method never
        // stores an empty access value.
        if (StringUtils.isEmpty(access)) {
            runtime.getDeviceInfo().setAccess("Unknown");
        } else {
            runtime.getDeviceInfo().setAccess(access);
        }
        if (StringUtils.isEmpty(accessSubType)) {
            runtime.getDeviceInfo().setAccessSubType("Unknown");
        } else {
            runtime.getDeviceInfo().setAccessSubType(accessSubType);
        }
    }
}
