package com.ut.share.view;

import com.ut.share.data.ShareAppInfo;

import java.util.List;

/**
 * The app's own share panel: it shows the targets it is given and reports the chosen one to its
 * listener.
 */
public interface ShareView {
	public void setShareListener(ShareListener listener);

	public void makeView(String title, List<ShareAppInfo> appList);
}
