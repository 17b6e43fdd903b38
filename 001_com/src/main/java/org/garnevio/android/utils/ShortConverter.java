package org.garnevio.android.utils;

public class ShortConverter {

	/**
	 * Two bytes, high byte first.
	 */
	public static byte[] toBytes(short value) {
		return new byte[] { (byte) (value >>> 8), (byte) value };
	}
}
