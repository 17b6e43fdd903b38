package com.taobao.statistic.module.data;

/**
 * Told when a background upload run ends, to free its start lock.
 */
public interface UploadListener {
	void releaseLock();
}
