/*
 * Adapts DeviceCollector's metadata to the older Device type by copying the IMEI, the IMSI and the
 * utdid (stored as udid); returns null when the collector yields no metadata.
 */
package com.taobao.statistic.core;

import android.content.Context;

import com.taobao.statistic.device.info.DeviceCollector;
import com.taobao.statistic.device.info.DeviceMetadata;

public class DeviceInfo {

    @Deprecated
    public static Device getDevice(Context context) {
        DeviceMetadata deviceInfo = DeviceCollector.getDeviceInfo(context);
        if (null != deviceInfo) {
            Device oldDevice = new Device();
            oldDevice.setImei(deviceInfo.getImei());
            oldDevice.setImsi(deviceInfo.getImsi());
            oldDevice.setUdid(deviceInfo.getUtdid());
            return oldDevice;
        } else {
            return null;
        }
    }

}
