/*
 * Holds one share-list entry: its display name, its platform, and the executor that carries out
 * the share. ShareAppListBuilder fills each entry through the setters.
 */
package com.ut.share.data;

import com.ut.share.SharePlatform;
import com.ut.share.executor.ShareExecutor;

/**
 * 
 * 分享app信息
 * 
 */

public class ShareAppInfo {
	
	/*显示名称*/
	private String name;
	
	/*分享平台*/
	private SharePlatform platform;
	
	/*分享执行器*/
	private ShareExecutor mExecutor;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * getSpt and setSpt read and write the platform field.
	 */
	public SharePlatform getSpt() {
		return platform;
	}
	public void setSpt(SharePlatform spt) {
		this.platform = spt;
	}
	public ShareExecutor getExecutor() {
		return mExecutor;
	}
	public void setExecutor(ShareExecutor executor) {
		this.mExecutor = executor;
	}
}
