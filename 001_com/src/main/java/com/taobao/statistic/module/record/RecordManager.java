package com.taobao.statistic.module.record;

import com.taobao.statistic.core.Config;
import com.taobao.statistic.core.ConfigStore;
import com.taobao.statistic.core.store.KeyValueStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.garnevio.common.codec.binary.base64.Base64Codec;

/**
 * Keeps the stored packages ("Res_<level>_<millis>_<random>[_delay]" mapped to the Base64 of the
 * package bytes) in the package store, and hands them out one at a time for upload: the highest
 * level first, then the oldest. The key of a package is its handler.
 */
public class RecordManager {

	private ConfigStore store = null;
	private Config config = null;

	/**
	 * @param config null, or a config whose isDelayed() lets "_delay" packages out
	 */
	public RecordManager(ConfigStore store, Config config) {
		this.store = store;
		this.config = config;
	}

	public synchronized void save(String key, String base64Package) {
		KeyValueStore packages = store.getPackageConfig();
		if (packages != null) {
			// the upload service may have released packages since: they must not come back
			packages.reload();
			packages.putString(key, base64Package);
			packages.commit();
		}
	}

	/**
	 * @param isService true: only the packages named in handlers (the ones handed to the upload
	 *                  service); false: every package except those
	 * @return null when no package is left
	 */
	public synchronized RecordPackage getRecordPackage(boolean isService, List<String> handlers) {
		KeyValueStore packages = store.getPackageConfig();
		if (packages == null) {
			return null;
		}
		packages.reload();
		List<String> keys = new ArrayList<String>();
		for (String key : packages.getAll().keySet()) {
			boolean listed = handlers != null && handlers.contains(key);
			boolean delayed = key.endsWith("_delay");
			if (key.startsWith("Res_") && listed == isService
					&& (!delayed || (config != null && config.isDelayed()))) {
				keys.add(key);
			}
		}
		Collections.sort(keys, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				String[] pa = a.split("_");
				String[] pb = b.split("_");
				int byLevel = pb[1].compareTo(pa[1]);
				return byLevel != 0 ? byLevel : Long.valueOf(pa[2]).compareTo(Long.valueOf(pb[2]));
			}
		});
		for (String key : keys) {
			byte[] data = Base64Codec.decode(packages.getString(key));
			if (data != null && data.length > 0) {
				ArrayList<String> keyList = new ArrayList<String>();
				keyList.add(key);
				return new RecordPackage(keyList, data);
			}
			// an unreadable entry can never be sent
			packages.remove(key);
			packages.commit();
		}
		return null;
	}

	public synchronized void releaseRecordPackage(RecordPackage pkg) {
		KeyValueStore packages = store.getPackageConfig();
		if (packages != null && pkg != null) {
			packages.reload();
			for (String handler : pkg.getHandlers()) {
				packages.remove(handler);
			}
			packages.commit();
		}
	}

	/**
	 * The handlers of the stored packages that are not in held.
	 */
	public List<String> filterHandlers(List<String> held) {
		List<String> result = new ArrayList<String>();
		KeyValueStore packages = store.getPackageConfig();
		if (packages != null) {
			packages.reload();
			for (String key : packages.getAll().keySet()) {
				if (key.startsWith("Res_") && (held == null || !held.contains(key))) {
					result.add(key);
				}
			}
		}
		return result;
	}

	/**
	 * The bytes of one stored package and the handlers it came from.
	 */
	public static class RecordPackage {
		private ArrayList<String> handlers = null;
		private byte[] data = null;

		RecordPackage(ArrayList<String> handlers, byte[] data) {
			this.handlers = handlers;
			this.data = data;
		}

		public ArrayList<String> getHandlers() {
			return handlers;
		}

		public byte[] getData() {
			return data;
		}
	}
}
