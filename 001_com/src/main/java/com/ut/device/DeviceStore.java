/*
 * Builds a DeviceInfo from the phone's current telephony, build, locale, screen and network data,
 * and pairs it with a lasting identity (IMEI, IMSI, device id, utdid, create time and CRC32
 * checksum) kept in a private preferences file. getDevice trusts a stored identity only when its
 * checksum matches. Otherwise it asks other apps by broadcast, and failing that makes a fresh
 * utdid. The stored identity is then copied onto the freshly collected fields.
 */
package com.ut.device;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.FileReader;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.garnevio.android.utils.NetworkUtils;
import org.garnevio.android.utils.StringUtils;

/**
 * 设备信息: collects the device fields, and makes the utdid once. The utdid is kept with its
 * create time and checksum, so the same id comes back after a restart. When none is stored, the
 * other apps are asked first (BQueryWhoHasOne answers, BFoundIt takes the answer).
 */
public class DeviceStore
{
	// 询问其他应用是否已有设备信息
	public static final String QUERY_ACTION = "UT.QueryWhoHasOne";
	/**
	 * Receivers of the ordered query broadcast must hold this permission to get it.
	 */
	public static final String PERMISSION = "com.ut.permission.DEVICE_STATE";
	// 等待其他应用回复的最长时间
	static final long QUERY_WAIT_MILLIS = 300;
	/**
	 * Private preferences file that saveDevice writes under single-letter keys and loadDevice
	 * reads back.
	 */
	private static final String STORE_NAME = "ut_device";

	/**
	 * getDevice holds this from load to save, so concurrent callers in the process find the
	 * identity the first one stored instead of each making a utdid.
	 */
	public static final Object syncLock = new Object();

	public static DeviceInfo getDevice(Context context)
	{
		if(context == null) return null;
		synchronized (syncLock)
		{
			DeviceInfo device = collectDevice(context);
			DeviceInfo stored = loadDevice(context);
			// A missing, unchecksummed or altered record fails here, e.g. a stored "S" of 0, or
			// one whose fields no longer give the same CRC32.
			if(!isValid(stored))
			{
				stored = queryOtherApps(context);
				if(isValid(stored))
				{
					saveDevice(stored, context);
				} else
				{
					stored = device;
					stored.setUtdid(newUtdid());
					stored.setCreateTimestamp(System.currentTimeMillis());
					// The checksum covers utdid and timestamp, so it must be computed after both
					// are set.
					stored.setCheckSum(computeCheckSum(stored));
					saveDevice(stored, context);
				}
			}
			// Only the identity fields come from the stored record; carrier, screen, network and
			// versions stay as just collected.
			device.setImei(stored.getImei());
			device.setImsi(stored.getImsi());
			device.setDeviceId(stored.getDeviceId());
			device.setUtdid(stored.getUtdid());
			device.setCreateTimestamp(stored.getCreateTimestamp());
			device.setCheckSum(stored.getCheckSum());
			return device;
		}
	}

	public static DeviceInfo loadDevice(Context context)
	{
		if(context == null) return null;
		SharedPreferences sp = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
		String utdid = sp.getString("u", null);
		// Without a utdid there is no record; a record lacking "S" reads checksum 0, which isValid
		// rejects.
		if(StringUtils.isEmpty(utdid)) return null;
		DeviceInfo device = new DeviceInfo();
		device.setImei(sp.getString("e", ""));
		device.setImsi(sp.getString("s", ""));
		device.setDeviceId(sp.getString("d", ""));
		device.setUtdid(utdid);
		device.setCreateTimestamp(sp.getLong("t", 0));
		device.setCheckSum(sp.getLong("S", 0));
		return device;
	}

	public static void saveDevice(DeviceInfo device, Context context)
	{
		if(context == null || device == null) return;
		context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE).edit()
			.putString("e", device.getImei())
			.putString("s", device.getImsi())
			.putString("d", device.getDeviceId())
			.putString("u", device.getUtdid())
			.putLong("t", device.getCreateTimestamp())
			.putLong("S", device.getCheckSum())
			.commit();
	}

	public static long computeCheckSum(DeviceInfo device)
	{
		if(device == null) return 0;
		CRC32 crc = new CRC32();
		// Field order and separators are part of the stored checksum, e.g. "-|-|abc|u1|1000";
		// changing either makes every saved record invalid.
		String text = device.getImei() + "|" + device.getImsi() + "|" + device.getDeviceId() + "|"
			+ device.getUtdid() + "|" + device.getCreateTimestamp();
		crc.update(text.getBytes());
		return crc.getValue();
	}

	private static boolean isValid(DeviceInfo device)
	{
		return device != null && device.getCheckSum() != 0 && device.getCheckSum() == computeCheckSum(device);
	}

	// 有序广播询问其他应用, 在BFoundIt的锁存器上等待有限的时间
	private static DeviceInfo queryOtherApps(Context context)
	{
		CountDownLatch latch = new CountDownLatch(1);
		BFoundIt.registerLatch(latch);
		Intent query = new Intent(QUERY_ACTION);
		query.putExtra("src", context.getPackageName());
		try
		{
			context.sendOrderedBroadcast(query, PERMISSION);
			// Waits at most 300 ms, returning sooner if the latch is counted down; an interrupt or
			// send failure is only logged.
			latch.await(QUERY_WAIT_MILLIS, TimeUnit.MILLISECONDS);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// Whatever BFoundIt holds after the wait is returned; getDevice still checks its checksum.
		return BFoundIt.getLatestDevice();
	}

	private static String newUtdid()
	{
		// 18 random bytes give a 24-character URL-safe Base64 id with no padding, since 18 is a
		// multiple of 3.
		byte[] bytes = new byte[18];
		new SecureRandom().nextBytes(bytes);
		return Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.URL_SAFE);
	}

	private static DeviceInfo collectDevice(Context context)
	{
		DeviceInfo device = new DeviceInfo();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = null, imsi = null, carrier = null;
		if(tm != null)
		{
			// 没有权限时读不到, 以"-"代替
			try { imei = tm.getDeviceId(); } catch (Exception e) { }
			try { imsi = tm.getSubscriberId(); } catch (Exception e) { }
			carrier = tm.getNetworkOperatorName();
		}
		device.setImei(orDash(imei));
		device.setImsi(orDash(imsi));
		device.setCarrier(orDash(carrier));
		device.setDeviceId(orDash(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
		device.setCpu(orDash(readCpu()));
		device.setDeviceModel(Build.MODEL);
		device.setBrand(Build.BRAND);
		device.setOsName("Android");
		device.setOsVersion(Build.VERSION.RELEASE);
		try
		{
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			device.setAppVersion(info.versionName);
			device.setVersionCode(String.valueOf(info.versionCode));
		} catch (Exception e)
		{
			device.setAppVersion("Unknown");
			device.setVersionCode("Unknown");
		}
		Configuration configuration = context.getResources().getConfiguration();
		int timeZone = 8;
		if(configuration != null && configuration.locale != null)
		{
			device.setCountry(configuration.locale.getCountry());
			device.setLanguage(configuration.locale.toString());
			// Raw offset in whole hours by integer division, e.g. 19800000 ms gives 5; the 8 above
			// is kept when no locale is set.
			timeZone = Calendar.getInstance(configuration.locale).getTimeZone().getRawOffset() / 3600000;
		} else
		{
			device.setCountry("Unknown");
			device.setLanguage("Unknown");
		}
		device.setTimezone(String.valueOf(timeZone));
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		device.setScreenWidth(dm.widthPixels);
		device.setScreenHeight(dm.heightPixels);
		// 长边在前
		device.setResolution(Math.max(dm.widthPixels, dm.heightPixels) + "*" + Math.min(dm.widthPixels, dm.heightPixels));
		// Element 0 is the access type, element 1 the mobile subtype or "Unknown".
		String[] connection = NetworkUtils.getConnectionInfo(context);
		device.setAccess(connection[0]);
		device.setAccessSubType(connection[1]);
		return device;
	}

	private static String readCpu()
	{
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			for(String line = reader.readLine(); line != null; line = reader.readLine())
			{
				if(line.startsWith("Hardware") || line.startsWith("Processor") || line.startsWith("model name"))
				{
					// Text after the first colon, trimmed; a line with no colon is returned whole,
					// since indexOf gives -1.
					return line.substring(line.indexOf(':') + 1).trim();
				}
			}
		} catch (Exception e)
		{
		} finally
		{
			try { if(reader != null) reader.close(); } catch (Exception e) { }
		}
		// No matching line or a read error gives null, which collectDevice turns into "-".
		return null;
	}

	private static String orDash(String value)
	{
		return StringUtils.isEmpty(value) ? "-" : value;
	}
}
