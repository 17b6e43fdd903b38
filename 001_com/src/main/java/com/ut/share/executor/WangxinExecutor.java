package com.ut.share.executor;

import android.app.Activity;
import android.graphics.Bitmap;

import com.ut.share.SharePlatform;
import com.ut.share.platform.WangxinShare;

/**
 * Shares through the IM open API: an article when there is a picture or a layout is asked for,
 * text or link otherwise.
 */
public class WangxinExecutor extends ShareExecutor {
	/**
	 * Custom param of {@link SharePlatform#Wangxin}: the article layout, "k_vertical" or
	 * "k_horizontal".
	 */
	public static final String KEY_LAYOUT = "k_layout";

	private WangxinShare mWangxinShare;

	public WangxinExecutor(Activity context, WangxinShare wangxinShare) {
		super(context, SharePlatform.Wangxin);
		this.mWangxinShare = wangxinShare;
	}

	@Override
	public boolean execute() {
		Object layout = mShareData.getCustomParam(SharePlatform.Wangxin, KEY_LAYOUT);
		Bitmap pic = mShareData.getPic();
		if (layout == null && pic == null) {
			return mWangxinShare.sendTextOrLink(mShareData.getText(), mShareData.getWrappedLink());
		}
		return mWangxinShare.sendArticle(mShareData.getTitle(), mShareData.getText(), pic,
				mShareData.getWrappedLink(), layout == null ? null : layout.toString());
	}
}
