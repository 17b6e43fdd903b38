package com.ut.share.executor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.ut.share.SharePlatform;
import com.ut.share.data.ShareData;

/**
 * Sends one platform's ShareData the way that platform takes it.
 */
public abstract class ShareExecutor {
	private static final String TAG = ShareExecutor.class.getSimpleName();

	protected Activity mContext;

	protected ShareData mShareData;

	private SharePlatform mPlatform;

	public ShareExecutor(Activity context, SharePlatform platform) {
		this.mContext = context;
		this.mPlatform = platform;
	}

	public void setShareData(ShareData data) {
		this.mShareData = data;
	}

	public SharePlatform getSharePlatform() {
		return mPlatform;
	}

	/**
	 * True when execute needs no picture file or QR code made first.
	 */
	public boolean isDirectShare() {
		return false;
	}

	/**
	 * @return whether the platform took the share
	 */
	public abstract boolean execute();

	/**
	 * The text followed by the wrapped link, unless the text holds that link already.
	 */
	protected String withLink(String text) {
		String link = mShareData.getWrappedLink();
		if (text == null) {
			text = "";
		}
		if (link == null || link.length() == 0 || text.contains(link)) {
			return text;
		}
		return text.length() == 0 ? link : text + " " + link;
	}

	/**
	 * The QR code picture when one was made, else the picture file; null without either.
	 */
	protected Uri getImageUri() {
		return mShareData.getQRCodeUri() != null ? mShareData.getQRCodeUri() : mShareData.getPicUri();
	}

	protected boolean startActivity(Intent intent) {
		try {
			mContext.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, e);
			return false;
		}
	}
}
