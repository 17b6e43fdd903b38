/*
 * Public entry points that fetch the current DeviceInfo from DeviceStore.getDevice. Each id getter
 * calls it again and returns "-" when it yields null.
 */
package com.ut.device;

import android.content.Context;

public class UTDevice
{
	public static DeviceInfo getDevice(Context context)
	{
		return DeviceStore.getDevice(context);
	}

	public static String getUtdid(Context context)
	{
		DeviceInfo deviceInfo = DeviceStore.getDevice(context);
		// Only null maps to "-": a record with an empty utdid returns "".
		return deviceInfo == null ? "-" : deviceInfo.getUtdid();
	}

	public static String getUtImei(Context context)
	{
		DeviceInfo deviceInfo = DeviceStore.getDevice(context);
		return deviceInfo == null ? "-" : deviceInfo.getImei();
	}

	public static String getUtImsi(Context context)
	{
		DeviceInfo deviceInfo = DeviceStore.getDevice(context);
		return deviceInfo == null ? "-" : deviceInfo.getImsi();
	}
}
