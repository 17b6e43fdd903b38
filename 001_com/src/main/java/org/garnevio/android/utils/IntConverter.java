package org.garnevio.android.utils;

public class IntConverter {

	/**
	 * Four bytes, high byte first.
	 */
	public static byte[] getBytes(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}
}
