package com.taobao.statistic.core;

import android.content.Context;

import org.garnevio.android.utils.NDKUtils;

/**
 * Checks that the native compressor every stored package goes through can be loaded and works.
 */
public class SOManager {

	private static SOManager instance = null;

	private SOManager(Context context) {
	}

	public static synchronized SOManager getInstance(Context context) {
		if (instance == null) {
			instance = new SOManager(context);
		}
		return instance;
	}

	/**
	 * Compresses a few bytes; a missing library or a failed call gives a failed result.
	 */
	public SOLoadResult load() {
		try {
			byte[] probe = "SOManager".getBytes("UTF-8");
			return new SOLoadResult(NDKUtils.Compress(probe, 0, probe.length, 0) != null);
		} catch (Throwable e) {
			return new SOLoadResult(false);
		}
	}

	public static class SOLoadResult {
		private boolean success = false;

		SOLoadResult(boolean success) {
			this.success = success;
		}

		public boolean isSuccess() {
			return success;
		}
	}
}
