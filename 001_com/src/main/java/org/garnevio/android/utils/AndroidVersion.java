package org.garnevio.android.utils;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public class AndroidVersion {

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * True when the power service reports the screen as not interactive.
	 */
	public static boolean isScreenOff(Context context) {
		if (context == null) {
			return false;
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return pm != null && !pm.isInteractive();
	}
}
