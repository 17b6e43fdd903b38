/*
 * Decides whether a share platform may be offered. A platform counts as enabled only if it is not
 * in the disabled set copied in at construction and it is one of the SharePlatform constants, so
 * null yields false unless null was itself put in the disabled set.
 */
package com.ut.share.data;

import android.app.Activity;

import com.ut.share.SharePlatform;

import java.util.HashSet;
import java.util.Set;

/**
 * 
 * 平台是否可用
 * 
 */

public class PlatformAvailability {
	
	private Activity mContext;
	
	private Set<SharePlatform> mDisablePlatforms = new HashSet<SharePlatform>();
	
	public PlatformAvailability(final Activity context,Set<SharePlatform> disablePlatforms){
		this.mContext = context;
		if(disablePlatforms != null && !disablePlatforms.isEmpty()){
			// Copied into a set owned by this object, so later edits to the caller's set do not
			// change the answer.
			mDisablePlatforms.addAll(disablePlatforms);
		}
	}
	
	/**
	 * 判断指定分享平台是否启用（存在）
	 * @param platform 分享平台
	 * @return
	 */
	public boolean isPlatformEnabled(SharePlatform platform){
		//是否在失效列表
		if(mDisablePlatforms.contains(platform)){
			return false;
		}
		
		//是否为已定义的平台
		for(SharePlatform p:SharePlatform.values()){
			if(p == platform){
				return true;
			}
		}
		return false;
	}
}
