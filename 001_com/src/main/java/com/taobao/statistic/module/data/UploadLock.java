/*
 * Pairs the id of an upload lock's owner with the timestamp it was taken at, both fixed once
 * constructed.
 */
package com.taobao.statistic.module.data;

/**
 * Who took an upload lock and when.
 */
public class UploadLock {
	private String ownerId = null;
	private long timestamp = 0;

	/**
	 * Stores both values as given, without checking for null or range.
	 */
	public UploadLock(String ownerId, long timestamp) {
		this.ownerId = ownerId;
		this.timestamp = timestamp;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
