package org.garnevio.common.codec.binary.base64;

import android.util.Base64;

public class Base64Codec {

	/**
	 * Standard Base64 on one line, no line breaks.
	 */
	public static String encodeToString(byte[] data) {
		if (data == null) {
			return null;
		}
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static String encode(byte[] data) {
		return encodeToString(data);
	}

	/**
	 * Null for null or malformed input.
	 */
	public static byte[] decode(String data) {
		if (data == null) {
			return null;
		}
		try {
			return Base64.decode(data, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
