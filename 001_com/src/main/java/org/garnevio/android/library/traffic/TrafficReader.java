/*
 * Reads how many bytes a given Linux uid has received and sent. On SDK FROYO and later it first
 * calls TrafficStats.getUidRxBytes or getUidTxBytes by reflection; if that yields zero or less, it
 * reads the decimal counter in /proc/uid_stat/<uid>/tcp_rcv or tcp_snd. getUidSnapshot puts both
 * directions into one TrafficSnapshot.
 */
package org.garnevio.android.library.traffic;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.garnevio.android.utils.AndroidVersion;
import org.garnevio.android.utils.ReflectionUtils;

public class TrafficReader {

	/**
	 * Reads the stream to its end into memory and decodes it with the platform default charset; an
	 * IOException returns an empty string. Closes the stream it was given.
	 */
	private static String readStream(FileInputStream inStream) {
		ByteArrayOutputStream outStream = null;
		String result = "";
		try {
			outStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = -1;
			while ((len = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			result = outStream.toString();
		} catch (IOException e) {

		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	private static long readRxBytesFromApi(int uid) {
		Object[] args = new Object[1];
		args[0] = uid;
		Object result = ReflectionUtils.invoke("android.net.TrafficStats",
				"getUidRxBytes", args, new Class[] { int.class });
		// Any result that is not a Long, including null, gives 0.
		if (result != null && result instanceof Long) {
			Long bytes = (Long) result;
			// TrafficStats reports -1 when the value is unsupported; that becomes 0 so the caller
			// falls back to the file.
			if (bytes.longValue() == -1) {
				bytes = 0L;
			}
			return bytes.longValue();
		}
		return 0;
	}

	private static long readTxBytesFromApi(int uid) {
		Object[] args = new Object[1];
		args[0] = uid;
		Object result = ReflectionUtils.invoke("android.net.TrafficStats",
				"getUidTxBytes", args, new Class[] { int.class });
		if (result != null && result instanceof Long) {
			Long bytes = (Long) result;
			if (bytes.longValue() == -1) {
				bytes = 0L;
			}
			return bytes.longValue();
		}
		return 0;
	}

	public static long getRxBytes(int uid) {
		if (AndroidVersion.getSdkVersion() >= Build.VERSION_CODES.FROYO) {
			long value = readRxBytesFromApi(uid);
			// Zero is treated like no answer, so a uid with no traffic yet also reaches the file
			// read.
			if (value > 0) {
				return value;
			}
		}
		// fall back to the kernel's per-uid counters
		long bytes = 0;
		FileInputStream inStream = null;
		try {
			String file = "/proc/uid_stat/" + String.valueOf(uid)
					+ "/tcp_rcv";
			File f = new File(file);
			// A missing file leaves the result at 0.
			if (f.exists()) {
				inStream = new FileInputStream(f);
				// trim drops surrounding whitespace, such as a trailing newline, before parsing.
				bytes = Long.parseLong(readStream(inStream).trim());
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bytes;
	}

	public static long getTxBytes(int uid) {
		if (AndroidVersion.getSdkVersion() >= Build.VERSION_CODES.FROYO) {
			long value = readTxBytesFromApi(uid);
			if (value > 0) {
				return value;
			}
		}
		// fall back to the kernel's per-uid counters
		long bytes = 0;
		FileInputStream inStream = null;
		try {
			String file = "/proc/uid_stat/" + String.valueOf(uid)
					+ "/tcp_snd";
			File f = new File(file);
			if (f.exists()) {
				inStream = new FileInputStream(f);
				bytes = Long.parseLong(readStream(inStream).trim());
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bytes;
	}
	
	public static TrafficSnapshot getUidSnapshot(int uid){
		TrafficSnapshot snapshot = new TrafficSnapshot();
		// Tx is read before rx, so the two values come from slightly different moments.
		snapshot.setTx(getTxBytes(uid));
		snapshot.setRx(getRxBytes(uid));
		return snapshot;
	}

}
