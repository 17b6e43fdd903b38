package com.ut.share.view;

import com.ut.share.data.ShareAppInfo;

/**
 * Called by the app's share view when the user picks a target.
 */
public interface ShareListener {
	public void onShare(ShareAppInfo info);
}
