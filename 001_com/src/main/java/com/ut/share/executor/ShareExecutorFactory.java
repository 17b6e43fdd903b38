/*
 * Maps each SharePlatform to its executor. The WeChat chat and timeline executors share one
 * WeixinShare, Wangxin takes the WangxinShare, and SMS and Copy need neither.
 */
package com.ut.share.executor;

import android.app.Activity;

import com.ut.share.SharePlatform;
import com.ut.share.platform.WangxinShare;
import com.ut.share.platform.WeixinShare;

public class ShareExecutorFactory {

	/**
	 * Weibo, QZone and Tencent Weibo get a ResolvedShareExecutor, whose target the caller sets.
	 */
	public static ShareExecutor createExecutor(Activity context, SharePlatform platform, WeixinShare weixinShare, WangxinShare wangxinShare) {
		switch (platform) {
		case Weixin:
			return new WeixinExecutor(context, weixinShare);
		case WeixinPengyouquan:
			return new WeixinPengyouquanExecutor(context, weixinShare);
		case Wangxin:
			return new WangxinExecutor(context, wangxinShare);
		case SMS:
			return new SMSExecutor(context);
		case Copy:
			return new CopyExecutor(context);
		// SinaWeibo, TencentWeibo and QZone fall here; the executor returns false until
		// setResolvedTarget is called.
		default:
			return new ResolvedShareExecutor(context, platform);
		}
	}
}
