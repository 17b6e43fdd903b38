package org.garnevio.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

	/**
	 * False when the connectivity service or the permission to read it is missing.
	 */
	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	/**
	 * Returns {access, accessSubType}: "Wi-Fi" for Wi-Fi (exactly this text, the traffic recorder
	 * matches it), "2G/3G" with the subtype name for mobile, "Unknown" when nothing is connected.
	 */
	public static String[] getConnectionInfo(Context context) {
		String[] result = new String[] { "Unknown", "Unknown" };
		NetworkInfo info = getActiveNetworkInfo(context);
		if (info != null && info.isConnected()) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				result[0] = "Wi-Fi";
			} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				result[0] = "2G/3G";
				String subType = info.getSubtypeName();
				if (!StringUtils.isEmpty(subType)) {
					result[1] = subType;
				}
			} else if (!StringUtils.isEmpty(info.getTypeName())) {
				result[0] = info.getTypeName();
			}
		}
		return result;
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		if (context == null) {
			return null;
		}
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm == null ? null : cm.getActiveNetworkInfo();
		} catch (Exception e) {
			return null;
		}
	}
}
