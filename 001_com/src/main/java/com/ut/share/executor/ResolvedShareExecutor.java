package com.ut.share.executor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ut.share.SharePlatform;

/**
 * Shares to an app found by its ACTION_SEND activity (Weibo, QZone, Tencent Weibo): the text with
 * the link, and the QR code or picture file when there is one.
 */
public class ResolvedShareExecutor extends ShareExecutor {

	/**
	 * The app's send activity.
	 */
	public static class ResolvedTarget {
		public String packageName;
		public String activityName;
	}

	private ResolvedTarget mTarget;

	public ResolvedShareExecutor(Activity context, SharePlatform platform) {
		super(context, platform);
	}

	public void setResolvedTarget(ResolvedTarget target) {
		this.mTarget = target;
	}

	@Override
	public boolean execute() {
		if (mTarget == null) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setClassName(mTarget.packageName, mTarget.activityName);
		intent.putExtra(Intent.EXTRA_SUBJECT, mShareData.getSubject());
		intent.putExtra(Intent.EXTRA_TEXT, withLink(mShareData.getText()));
		Uri image = getImageUri();
		if (image != null) {
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, image);
		} else {
			intent.setType("text/plain");
		}
		return startActivity(intent);
	}
}
