/*
 * Binds a ShareView to a ShareProcessor. The constructor registers a listener so that each app the
 * user picks in the view is handed to processor.share. showShareView asks the processor for the
 * app list and builds the view with the share title. The setters only forward values to the
 * processor, and that list is built from them, so they must be called before showShareView.
 */
package com.ut.share.component;

import android.app.Activity;

import com.ut.share.SharePlatform;
import com.ut.share.data.ShareAppInfo;
import com.ut.share.data.ShareData;
import com.ut.share.view.ShareListener;
import com.ut.share.view.ShareView;

import java.util.List;
import java.util.Set;

public class ShareComponent {
	private ShareProcessor processor;
	private ShareData mShareData;
	private ShareView mShareView;
	public ShareComponent(Activity context,ShareView shareView,ShareData data){
		mShareData = data;
		processor = new ShareProcessor(context, mShareData);
		mShareView = shareView;
		// The listener only forwards the picked app; the processor later re-attaches fresh tagged
		// data to its executor before running it.
		mShareView.setShareListener(new ShareListener(){
			public void onShare(final ShareAppInfo info) {
				processor.share(info);
			}});
	}

	public void setWeixinAppID(String weixinAppID) {
		if (processor != null) {
			processor.setWeixinAppID(weixinAppID);
		}
	}

	public void setWangxinAppID(String wangxinAppID) {
		if (processor != null) {
			processor.setWangxinAppID(wangxinAppID);
		}
	}

	public void setDisableSharePlatforms(Set<SharePlatform> platforms) {
		processor.setDisableSharePlatforms(platforms);
	}

	public void showShareView(){
		List<ShareAppInfo> appList = processor.retrieveShareAppList();
		// A null or empty list returns without building anything, so no view appears when no app
		// qualifies.
		if(appList == null || appList.size()==0){
			return;
		}
		mShareView.makeView(mShareData.getTitle(),appList);
	}

	
}
