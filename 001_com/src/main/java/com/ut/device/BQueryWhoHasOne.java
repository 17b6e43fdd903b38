/*
 * Answers a query broadcast whose "src" extra names the asking package. It loads the stored
 * DeviceInfo and drops it unless its checksum is non-zero and equals DeviceStore.computeCheckSum.
 * It then aborts the broadcast and sends the record to that package as "UT.FoundIT", using the
 * extra keys BFoundIt reads.
 */
package com.ut.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.garnevio.android.utils.StringUtils;

public class BQueryWhoHasOne extends BroadcastReceiver
{
	public BQueryWhoHasOne()
	{

	}

	/**
	 * Gives up silently on a null context or device, an empty package, or any of the four ids
	 * being empty. Exceptions are only printed.
	 */
	static void sendDeviceToPackage(Context context, String destPkg, DeviceInfo device)
	{
		if(context == null || device == null || StringUtils.isEmpty(destPkg)) return;
		synchronized (DeviceStore.syncLock)
		{
			Intent sendIntent = new Intent();
			sendIntent.setPackage(destPkg);
			sendIntent.setAction("UT.FoundIT");
			try
			{
				String imei = device.getImei();
				String imsi = device.getImsi();
				String did = device.getDeviceId();
				String utdid = device.getUtdid();
				if(StringUtils.isEmpty(imei)
					|| StringUtils.isEmpty(imsi)
					|| StringUtils.isEmpty(did)
					|| StringUtils.isEmpty(utdid))
				{
					return;
				}
				sendIntent.putExtra("e", imei);
				sendIntent.putExtra("s", imsi);
				sendIntent.putExtra("d", did);
				sendIntent.putExtra("u", utdid);
				sendIntent.putExtra("t", device.getCreateTimestamp());
				sendIntent.putExtra("S", device.getCheckSum());
				context.sendOrderedBroadcast(sendIntent, DeviceStore.PERMISSION);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(context == null) return;
		if(!intent.hasExtra("src")) return;

		DeviceInfo device = DeviceStore.loadDevice(context);
		if(device == null || device.getCheckSum() == 0 || device.getCheckSum() != DeviceStore.computeCheckSum(device))
		{
			return;
		}

		// Stops lower-priority receivers of the ordered query, so only the first app holding a
		// matching record replies.
		abortBroadcast();

		String fromPkg = intent.getStringExtra("src");
		sendDeviceToPackage(context, fromPkg, device);
	}
}
