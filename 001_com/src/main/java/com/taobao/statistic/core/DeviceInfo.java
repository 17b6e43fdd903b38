package com.taobao.statistic.core;

import android.content.Context;

import com.ut.device.UTDevice;
import com.ut.device.a;

public class DeviceInfo {
	@Deprecated
	public static Device getDevice(Context pActivity) {
		// Gives null when UTDevice.g gives null. Otherwise its values are copied into a new
		// Device.
		a i  = UTDevice.g(pActivity);
		if (null != i) {
			Device d = new Device();
			d.setImei(i.getImei());
			d.setImsi(i.getImsi());
			d.setUdid(i.el());
			return d;
		} else {
			return null;
		}
	}
}
