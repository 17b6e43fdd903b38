package com.taobao.statistic.core;

import android.content.Context;

import com.ut.device.UTDevice;

public class DeviceInfo {
	@Deprecated
	public static Device getDevice(Context pActivity) {
		// Gives null when UTDevice.getDevice gives null. Otherwise its values are copied into a new
		// Device.
		com.ut.device.DeviceInfo i  = UTDevice.getDevice(pActivity);
		if (null != i) {
			Device d = new Device();
			d.setImei(i.getImei());
			d.setImsi(i.getImsi());
			d.setUdid(i.getUtdid());
			return d;
		} else {
			return null;
		}
	}
}
