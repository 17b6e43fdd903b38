/*
 * Collects a snapshot of device, app, locale, screen, network and carrier attributes into one JSON
 * object. The single static method fills the object key by key. Some lookups sit in their own try
 * blocks, so a failure there writes "Unknown" and the rest still runs. A JSONException or
 * SecurityException from anywhere else ends the method with null. As a side effect it stores the
 * unswapped screen width and height in GlobalConfig's DeviceInfo, so readers of those values
 * depend on this method having run.
 */
package com.taobao.statistic;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Calendar;
import java.util.TimeZone;

import com.taobao.statistic.util.CpuUtil;
import com.taobao.statistic.util.NetworkUtil;
import com.taobao.statistic.util.PhoneUtil;
import com.taobao.statistic.util.StringUtil;
import org.json.JSONException;
import org.json.JSONObject;

final class BaseParameter {
	/**
	 * Returns an empty object when context is null. Returns null when the telephony service is
	 * missing or a JSONException or SecurityException escapes. Otherwise it returns the filled
	 * object.
	 */
	static JSONObject buildBaseParameters(Context context) {
		JSONObject json = new JSONObject();

		if (null != context) {
			try {
				json.put("version", "3.0.0");  /* SDK版本号 */

				TelephonyManager telephonyManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);

				// The carrier lookup near the end calls this manager, so the method returns null
				// here even though "version" is already set.
				if (null == telephonyManager) {
					StatLog.warn("BaseParameter", "localTelephonyManager is null.");
					return null;
				}

				json.put("phone_number", "-"); // 手机号码

				json.put("device_id",
						PhoneUtil.getDeviceId(context)); // 手机设备号
				json.put("device_model", Build.MODEL); /* 设备型号 */

				// 获取应用版本号
				try {
					PackageInfo info = context.getPackageManager()
							.getPackageInfo(context.getPackageName(), 0);
					String appVersion = info.versionName;
					int versionCode = info.versionCode;

					json.put("app_version", appVersion); // 应用的版本名
					json.put("version_code", versionCode); // 应用的版本号
				} catch (PackageManager.NameNotFoundException e) {
					json.put("app_version", "Unknown"); // 应用的版本名
					json.put("version_code", "Unknown");// 应用的版本号
					YTS.onCaughException(e);
				}

				json.put("brand", Build.BRAND); /* 品牌*/
				json.put("sdk_type", "Android");
				json.put("sdk_version", "1.0.28");
				json.put("os", "Android"); // 操作系统类型
				json.put("os_version", Build.VERSION.RELEASE); // 操作系统版本号

				// Starts from the resources' configuration, which holds the locale; the settings
				// lookup only adds the font scale.
				Configuration configuration = new Configuration(context.getResources().getConfiguration());
				// getConfiguration fills the copy made above from system settings, which leaves
				// the shared resources Configuration unchanged.
				Settings.System.getConfiguration(
						context.getContentResolver(), configuration);

				// Fallback offset in hours, used whenever the locale, calendar or time zone is
				// missing.
				int timeZone = 8;

				if (null != configuration && null != configuration.locale) {
					json.put("country", configuration.locale.getCountry()); // 国家
					json.put("language", configuration.locale.toString()); // 语言

					Calendar calendar = Calendar.getInstance(configuration.locale); // 时区对象
					if (null != calendar) {
						TimeZone tz = calendar.getTimeZone();
						if (null != tz) {
							// The raw offset in milliseconds divided by 3600000 gives whole hours
							// with truncation, so 19800000 (+5:30) yields 5 and -12600000 yields
							// -3. Daylight saving is not included.
							timeZone = tz.getRawOffset() / 3600000;
							json.put("timezone", timeZone);
						} else {
							json.put("timezone", timeZone);
						}
					} else {
						json.put("timezone", timeZone);
					}
				} else {
					json.put("country", "Unknown");
					json.put("language", "Unknown");
					json.put("timezone", timeZone);
				}

				try {
					DisplayMetrics displayMetrics = new DisplayMetrics();

					WindowManager windowManager = (WindowManager) context
							.getSystemService(Context.WINDOW_SERVICE);

					// Any exception here, including one from a null WindowManager, only turns
					// resolution into "Unknown".
					windowManager.getDefaultDisplay().getMetrics(displayMetrics);

					int width = displayMetrics.widthPixels;

					int height = displayMetrics.heightPixels;
					GlobalConfig.getInstance().getStorage()
							.setScreenWidth(width);
					GlobalConfig.getInstance().getStorage()
							.setScreenHeight(height);

					// 保证长边放在前面
					if (width > height) {
						// The XOR swap puts the larger value in height, which is printed first, so
						// 1080 by 1920 and 1920 by 1080 both give "1920*1080".
						width = width ^ height;
						height = width ^ height;
						width = width ^ height;
					}
					String resolution = String.valueOf(height) + "*"
							+ String.valueOf(width);
					json.put("resolution", resolution); // 屏幕分辨率
				} catch (Exception ex) {
					json.put("resolution", "Unknown"); // 屏幕分辨率
					YTS.onCaughException(ex);
				}

				try {
					// Index 0 is the connection type and index 1 the subtype. On any exception,
					// access becomes "Unknown" and access_subtype is left out.
					String[] networkInfo = NetworkUtil.getNetworkInfo(context);
					json.put("access", networkInfo[0]); // 网络连接类型

					/*
					 * 只有在连接类型是2G/3G的情况下才输出子类型信息
					 */
					if (networkInfo[0].equals("2G/3G")) {
						json.put("access_subtype", networkInfo[1]);
					} else {
						json.put("access_subtype", "Unknown");
					}
				} catch (Exception e) {
					json.put("access", "Unknown"); // 网络连接类型
					YTS.onCaughException(e);
				}

				String carrier = telephonyManager.getNetworkOperatorName();

				// An empty operator name is stored as "-".
				if (StringUtil.isEmpty(carrier)) {
					carrier = "-";
				}

				json.put("carrier", carrier); // 运营商

				// cpu规格
				String cpuInfo = CpuUtil.getCpuInfo();
				json.put("cpu", cpuInfo);

				String imei = PhoneUtil.getImei(context);

				json.put("imei", imei);
				json.put("imsi", PhoneUtil.getImsi(context));
			} catch (JSONException e) {
				// Either exception discards everything gathered so far.
				YTS.onCaughException(e);
				return null;
			}catch (SecurityException e){
				YTS.onCaughException(e);
				return null;
			}

			StatLog.info("BaseParameter", json.toString());
		}
		return json;
	}
}
