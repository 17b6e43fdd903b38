/*
 * Map key that pairs a platform with a parameter name, so that one name can carry a different
 * value for each platform. Both equals and hashCode use both fields and accept nulls in either.
 */
package com.ut.share.data;

import com.ut.share.SharePlatform;

/**
 * 
 * 分享参数带有指定平台的key
 * 
 */

public class ShareParamKey {
	private SharePlatform platform;
	private String key;
	
	public ShareParamKey(SharePlatform platform, String key) {
		super();
		this.platform = platform;
		this.key = key;
	}
	@Override
	public int hashCode() {
		// Computes 31 × (31 + hash of key) + hash of platform, where a null field contributes 0.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		result = prime * result
				+ ((platform == null) ? 0 : platform.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes, so an instance of a subclass never equals an instance of this
		// class.
		if (getClass() != obj.getClass())
			return false;
		ShareParamKey other = (ShareParamKey) obj;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		// Compares platforms by identity, which is sufficient for enum constants.
		if (platform != other.platform)
			return false;
		return true;
	}
	
	
}
