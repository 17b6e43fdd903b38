/*
 * Stand-in for the native library behind org.garnevio.android.utils.NDKUtils (its .so cannot be
 * had). Compress really compresses, with java.util.zip's Deflater (zlib format); the collector
 * stand-in inflates packages with java.util.zip's Inflater. The key argument is not used here.
 */
package org.garnevio.android.utils;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

public class NDKUtils {

	/**
	 * Compresses length bytes of data from offset; null for bad bounds.
	 */
	public static byte[] Compress(byte[] data, int offset, int length, int key) {
		if (data == null || offset < 0 || length < 0 || offset + length > data.length) {
			return null;
		}
		Deflater deflater = new Deflater();
		try {
			deflater.setInput(data, offset, length);
			deflater.finish();
			ByteArrayOutputStream out = new ByteArrayOutputStream(length + 64);
			byte[] buffer = new byte[1024];
			while (!deflater.finished()) {
				out.write(buffer, 0, deflater.deflate(buffer));
			}
			return out.toByteArray();
		} finally {
			deflater.end();
		}
	}
}
