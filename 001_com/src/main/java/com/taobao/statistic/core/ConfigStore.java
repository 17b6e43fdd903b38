/*
 * Hands out lazily built KeyValueStore objects for one context. The common, package, package
 * service-lock and package app-lock stores live under configDir, and a global store lives under
 * PageType.globalConfigDir. Each getter caches its store in a field and reuses it until release
 * clears the fields; the next call then builds a fresh one. Each getter returns null while the
 * context is null or configDir is empty. The static helpers build a separate device store and
 * check for its file on external storage.
 */
package com.taobao.statistic.core;

import android.content.Context;
import android.os.Environment;

import com.taobao.statistic.PageType;
import com.taobao.statistic.core.store.KeyValueStore;

import java.io.File;

import org.garnevio.android.utils.StringUtils;

public class ConfigStore {
	
	private Context context = null;
	/**
	 * When non-empty it is appended to store names after an underscore, so "abc" gives
	 * "UTCommon_abc"; when empty the bare name is used.
	 */
	private String suffix = null;
	private String configDir = null;
	
	private KeyValueStore commonConfig = null;
	private KeyValueStore packageConfig = null;
	private KeyValueStore packageAppLockConfig = null;
	private KeyValueStore packageServiceLockConfig = null;
	private KeyValueStore globalConfig = null;

	public ConfigStore(Context context, String resourceIdentifier, String configDir) {
		this.context = context;
		this.suffix = resourceIdentifier;
		this.configDir = configDir;
	}

	/**
	 * Only drops the cached references; the next getter call creates new KeyValueStore objects.
	 */
	public void release() {
		commonConfig = null;
		packageConfig = null;
		packageAppLockConfig = null;
		packageServiceLockConfig = null;
		globalConfig = null;
	}

	/**
	 * Not cached, so every call builds a new KeyValueStore; a null context gives null.
	 */
	public static KeyValueStore createDeviceConfig(Context aContext) {
		if (aContext != null) {
			return new KeyValueStore(aContext, PageType.globalConfigDir, "DeviceCfg2", false, true);
		} else {
			return null;
		}
	}

	public static boolean hasDeviceConfigFile() {
		String mountedProperty = Environment.getExternalStorageState();
		// Both read-write ("mounted") and read-only ("mounted_ro") media count; the file is then
		// looked up under globalConfigDir at the storage root.
		if (!StringUtils.isEmpty(mountedProperty)
				&& (mountedProperty.equals("mounted") || mountedProperty.equals("mounted_ro"))) {
			File sdCardFile = Environment.getExternalStorageDirectory();
			if (sdCardFile != null) {
				File f = new File(sdCardFile, PageType.globalConfigDir + File.separator + "DeviceCfg2.xml");
				if ((f != null) && (f.exists())) {
					return true;
				}
			}
		}
		return false;
	}

	public KeyValueStore getCommonConfig() {
		if (commonConfig != null) {
			return commonConfig;
		} else {
			if (context == null || StringUtils.isEmpty(configDir)) {
				return null;
			} else {
				KeyValueStore commonPersistentConfig = null;
				if (!StringUtils.isEmpty(suffix)) {
					commonPersistentConfig = new KeyValueStore(context, configDir, "UTCommon_" + suffix, false, false);
				} else {
					commonPersistentConfig = new KeyValueStore(context, configDir, "UTCommon", false, false);
				}
				// Cached before returning, so later calls reuse this instance.
				commonConfig = commonPersistentConfig;
				return commonPersistentConfig;
			}
		}
	}

	public KeyValueStore getGlobalConfig() {
		if (globalConfig != null) {
			return globalConfig;
		} else {
			// configDir is checked here even though this store is placed in
			// PageType.globalConfigDir, so an empty configDir also yields null for the global
			// store.
			if (context == null || StringUtils.isEmpty(configDir)) {
				return null;
			} else {
				KeyValueStore globalPersistentConfig = new KeyValueStore(context, PageType.globalConfigDir, "UTGlobal", false, false);
				globalConfig = globalPersistentConfig;
				return globalPersistentConfig;
			}
		}
	}

	public KeyValueStore getPackageConfig(){
		if (packageConfig != null) {
			return packageConfig;
		} else {
			if (context == null || StringUtils.isEmpty(configDir)) {
				return null;
			} else {
				KeyValueStore packagePersistentConfig = null;
				if(!StringUtils.isEmpty(suffix)) {
					packagePersistentConfig = new KeyValueStore(context, configDir, "UTPackage_" + suffix, false, false);
				} else {
					packagePersistentConfig = new KeyValueStore(context, configDir, "UTPackage", false, false);
				}
				packageConfig = packagePersistentConfig;
				return packagePersistentConfig;
			}
		}
	}

	
	public KeyValueStore getPackageServiceLockConfig(){

		if (packageServiceLockConfig != null) {
			return packageServiceLockConfig;
		} else {
			if (context == null || StringUtils.isEmpty(configDir)) {
				return null;
			} else {
				KeyValueStore UTPackageServiceLockConfig = null;
				// The lock getters test the suffix the opposite way round from the common and
				// package getters, but they produce the same naming.
				if(StringUtils.isEmpty(suffix)) {
					UTPackageServiceLockConfig = new KeyValueStore(context, configDir, "UTPackageServiceLock", false, false);
				} else {
					UTPackageServiceLockConfig = new KeyValueStore(context, configDir, "UTPackageServiceLock_" + suffix, false, false);
				}
				packageServiceLockConfig = UTPackageServiceLockConfig;
				return UTPackageServiceLockConfig;
			}
		}
	}
	
	public KeyValueStore getPackageAppLockConfig(){
		if (packageAppLockConfig != null) {
			return packageAppLockConfig;
		} else {
			if (context == null || StringUtils.isEmpty(configDir)) {
				return null;
			} else {
				KeyValueStore UTPackageAPPLockConfig = null;
				if(StringUtils.isEmpty(suffix)) {
					UTPackageAPPLockConfig = new KeyValueStore(context, configDir, "UTPackageAPPLock", false, false);
				} else {
					UTPackageAPPLockConfig = new KeyValueStore(context, configDir, "UTPackageAPPLock_" + suffix, false, false);
				}
				packageAppLockConfig = UTPackageAPPLockConfig;
				return UTPackageAPPLockConfig;
			}
		}
	}
}
