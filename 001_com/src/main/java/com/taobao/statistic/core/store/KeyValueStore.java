package com.taobao.statistic.core.store;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A key/value file "<name>.xml" under dir, in the app's files directory or, when onExternalStorage
 * is set, on external storage. Values stay in memory until commit writes the file; reload reads
 * it again, so two processes sharing the file see each other's commits.
 */
public class KeyValueStore {

	private File file = null;
	private Properties values = new Properties();

	/**
	 * @param reserved false at every call; this store gives it no meaning
	 */
	public KeyValueStore(Context context, String dir, String name, boolean reserved, boolean onExternalStorage) {
		File root = onExternalStorage ? Environment.getExternalStorageDirectory() : context.getFilesDir();
		if (root != null) {
			file = new File(new File(root, dir), name + ".xml");
		}
		reload();
	}

	public synchronized void reload() {
		Properties loaded = new Properties();
		if (file != null && file.exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				loaded.loadFromXML(in);
			} catch (IOException e) {
				// an unreadable file counts as empty
			} finally {
				close(in);
			}
		}
		values = loaded;
	}

	/**
	 * False when the file cannot be written.
	 */
	public synchronized boolean commit() {
		if (file == null) {
			return false;
		}
		FileOutputStream out = null;
		try {
			file.getParentFile().mkdirs();
			File tmp = new File(file.getPath() + ".tmp");
			out = new FileOutputStream(tmp);
			values.storeToXML(out, null, "UTF-8");
			out.close();
			out = null;
			return tmp.renameTo(file);
		} catch (IOException e) {
			return false;
		} finally {
			close(out);
		}
	}

	public synchronized String getString(String key) {
		return values.getProperty(key);
	}

	public synchronized void putString(String key, String value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.setProperty(key, value);
		}
	}

	/**
	 * 0 when the key is missing or not a number.
	 */
	public synchronized int getInt(String key) {
		return (int) getLong(key);
	}

	public synchronized void putInt(String key, int value) {
		values.setProperty(key, String.valueOf(value));
	}

	public synchronized long getLong(String key) {
		try {
			return Long.parseLong(values.getProperty(key, "0"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public synchronized void putLong(String key, long value) {
		values.setProperty(key, String.valueOf(value));
	}

	public synchronized void remove(String key) {
		values.remove(key);
	}

	public synchronized void clear() {
		values.clear();
	}

	public synchronized Map<String, ?> getAll() {
		HashMap<String, String> all = new HashMap<String, String>();
		for (String key : values.stringPropertyNames()) {
			all.put(key, values.getProperty(key));
		}
		return all;
	}

	private static void close(java.io.Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}
}
