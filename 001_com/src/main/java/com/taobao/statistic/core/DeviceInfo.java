package com.taobao.statistic.core;

import android.content.Context;

import com.ut.device.UTDevice;

public class DeviceInfo {
	@Deprecated
	public static Device getDevice(Context context) {
		// Gives null when UTDevice.getDevice gives null. Otherwise its values are copied into a new
		// Device.
		com.ut.device.DeviceInfo deviceInfo  = UTDevice.getDevice(context);
		if (null != deviceInfo) {
			Device device = new Device();
			device.setImei(deviceInfo.getImei());
			device.setImsi(deviceInfo.getImsi());
			device.setUdid(deviceInfo.getUtdid());
			return device;
		} else {
			return null;
		}
	}
}
