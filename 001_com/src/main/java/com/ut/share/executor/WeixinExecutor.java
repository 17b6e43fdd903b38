package com.ut.share.executor;

import android.app.Activity;
import android.net.Uri;

import com.ut.share.SharePlatform;
import com.ut.share.platform.WeixinShare;

/**
 * Shares to a WeChat chat: a web page with a thumbnail of the QR code or picture when there is a
 * link, plain text otherwise.
 */
public class WeixinExecutor extends ShareExecutor {
	private WeixinShare mWeixinShare;

	private int mThumbnailSize = 150;

	public WeixinExecutor(Activity context, WeixinShare weixinShare) {
		this(context, SharePlatform.Weixin, weixinShare);
	}

	protected WeixinExecutor(Activity context, SharePlatform platform, WeixinShare weixinShare) {
		super(context, platform);
		this.mWeixinShare = weixinShare;
	}

	/**
	 * Side of the square thumbnail, in pixels.
	 */
	public void setThumbnailSize(int size) {
		this.mThumbnailSize = size;
	}

	@Override
	public boolean execute() {
		boolean pengyouquan = getSharePlatform() == SharePlatform.WeixinPengyouquan;
		String link = mShareData.getWrappedLink();
		if (link == null || link.length() == 0) {
			return mWeixinShare.sendText(mShareData.getTitle(), mShareData.getText(), pengyouquan);
		}
		Uri image = getImageUri();
		return mWeixinShare.sendWebpage(mShareData.getTitle(), mShareData.getText(),
				image == null ? null : image.getPath(), link, mThumbnailSize, pengyouquan);
	}
}
