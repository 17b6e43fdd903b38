package com.ut.share.executor;

import android.app.Activity;

import com.ut.share.SharePlatform;
import com.ut.share.platform.WeixinShare;

/**
 * Shares to the WeChat timeline (朋友圈), the same way as to a chat.
 */
public class WeixinPengyouquanExecutor extends WeixinExecutor {

	public WeixinPengyouquanExecutor(Activity context, WeixinShare weixinShare) {
		super(context, SharePlatform.WeixinPengyouquan, weixinShare);
	}
}
