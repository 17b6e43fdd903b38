/*
 * Receives a device-record broadcast, rebuilds a DeviceInfo from its extras, and accepts it only
 * when DeviceStore.computeCheckSum equals the sent "S" value. If any thread has registered a
 * latch, the record is published through getLatestDevice and every latch is released and dropped.
 * Otherwise it goes to DeviceStore.saveDevice. Waiters must register before the broadcast arrives
 * and read getLatestDevice after their latch opens.
 */
package com.ut.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.garnevio.android.utils.StringUtils;

public class BFoundIt extends BroadcastReceiver
{
	// 等待设备信息返回的线程锁存器
	private static List<CountDownLatch> pendingLatches = new Vector<CountDownLatch>();

	// 存放回来的联盟数据
	private static volatile DeviceInfo latestDevice = null;
	private static Object deviceLock = new Object();

	/**
	 * Static synchronized, so it takes the same class lock that onReceive holds while counting
	 * down. A null latch is ignored.
	 */
	public static synchronized void registerLatch(CountDownLatch latch)
	{
		if(latch != null)
		{
			pendingLatches.add(latch);
		}
	}

	public static DeviceInfo getLatestDevice()
	{
		synchronized (deviceLock)
		{
			return latestDevice;
		}
	}

	@Override
	public synchronized void onReceive(Context context, Intent intent)
	{
		if(context == null || intent == null) return;
		String imei = intent.getStringExtra("e");
		String imsi = intent.getStringExtra("s");
		String deviceID = intent.getStringExtra("d");
		String utdid = intent.getStringExtra("u");
		long checkSum = intent.getLongExtra("S", 0);

		if(StringUtils.isEmpty(imei)
			|| StringUtils.isEmpty(imsi)
			|| StringUtils.isEmpty(deviceID)
			|| StringUtils.isEmpty(utdid)){
			return;
		}

		synchronized (deviceLock)
		{
			DeviceInfo device = new DeviceInfo();
			device.setImei(imei);
			device.setImsi(imsi);
			device.setDeviceId(deviceID);
			device.setUtdid(utdid);
			device.setCheckSum(checkSum);
			// A missing or non-positive "t" keeps the record's default timestamp of 0.
			long createTimestamp = intent.getLongExtra("t", 0);
			if(createTimestamp > 0)
			{
				device.setCreateTimestamp(createTimestamp);
			}

			long sum = DeviceStore.computeCheckSum(device);
			if(sum == checkSum)
			{
				if(pendingLatches.size() > 0)
				{
					// Assigned before any countDown, so a released waiter already sees this
					// record.
					latestDevice = device;
					// registerLatch holds the class lock, so no latch is added while these are
					// counted down and cleared.
					synchronized (BFoundIt.class)
					{
						for (CountDownLatch cdl : pendingLatches)
						{
							cdl.countDown();
						}
						pendingLatches.clear();
					}
				} else
				{
					DeviceStore.saveDevice(device, context);// 存起来，注意锁操作
				}
			}
		}
	}
}
