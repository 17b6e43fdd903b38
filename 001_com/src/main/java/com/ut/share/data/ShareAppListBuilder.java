package com.ut.share.data;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.ut.share.SharePlatform;
import com.ut.share.executor.ResolvedShareExecutor;
import com.ut.share.executor.ShareExecutorFactory;
import com.ut.share.platform.WangxinShare;
import com.ut.share.platform.WeixinShare;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 分享列表生成类
 * 
 */

public class ShareAppListBuilder {
	private Activity mContext;
	
	private WeixinShare weixinApi;
	
	private WangxinShare wangxinApi;
	
	private PlatformAvailability platformAvailability;
	
	public ShareAppListBuilder(Activity context, String weixinAppID, String wangxinAppID, Set<SharePlatform> disablePlatforms){
		this.mContext = context;
		// A null app ID leaves the API field null, which later skips Weixin and moments (or
		// Wangxin) entirely.
		if(weixinAppID != null){
			weixinApi = new WeixinShare(context,weixinAppID);
		}
		if(wangxinAppID != null){
			wangxinApi = new WangxinShare(context, wangxinAppID);
		}
		platformAvailability = new PlatformAvailability(context,disablePlatforms);
	}
	
	public ArrayList<ShareAppInfo> queryShareAppInfos() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND, null);
		shareIntent.setType("image/*");
		PackageManager pm = mContext.getPackageManager();
		List<ResolveInfo> resInfos = pm.queryIntentActivities(shareIntent, 0);
		
		// Indexed in step with resInfos; activities from unrecognised packages leave their slot
		// null.
		ShareAppInfo[] array = new ShareAppInfo[resInfos.size()];
		for (int i = 0; i < resInfos.size(); i++) {
			ShareAppInfo item = createResolvedAppInfo(
					resInfos.get(i).activityInfo.packageName,
					resInfos.get(i).activityInfo.name);
			if (item != null) {
				array[i] = item;
			}
		}
		// Fixed display order by slot: 0 Sina Weibo, 1 Weixin, 2 moments, 3 Wangxin, 4 Tencent
		// Weibo, 5 QZone, 6 SMS. Slot 6 requires SharePlatform to have at least seven constants.
		ShareAppInfo[] sortArray = new ShareAppInfo[SharePlatform.values().length];
		
		// Weixin requires the app to be available, while moments at slot 2 instead checks timeline
		// support on the same API object.
		if(weixinApi != null && weixinApi.isAppAvailable() && platformAvailability.isPlatformEnabled(SharePlatform.Weixin)){
			ShareAppInfo weixinInfo = new ShareAppInfo();
			weixinInfo.setSpt(SharePlatform.Weixin);
			weixinInfo.setName("微信");
			weixinInfo.setExecutor(ShareExecutorFactory.createExecutor(mContext, SharePlatform.Weixin,weixinApi,null));

			sortArray[1] = weixinInfo;
		}
		if(weixinApi != null && weixinApi.isTimelineSupported() && platformAvailability.isPlatformEnabled(SharePlatform.WeixinPengyouquan)){
			ShareAppInfo pengyouquanInfo = new ShareAppInfo();
			pengyouquanInfo.setSpt(SharePlatform.WeixinPengyouquan);
			pengyouquanInfo.setName("朋友圈");
			pengyouquanInfo.setExecutor(ShareExecutorFactory.createExecutor(mContext, SharePlatform.WeixinPengyouquan,weixinApi,null));
			sortArray[2] = pengyouquanInfo;
		}
		if(wangxinApi != null && wangxinApi.isReady() && platformAvailability.isPlatformEnabled(SharePlatform.Wangxin)){
			ShareAppInfo wangxinInfo = new ShareAppInfo();
			wangxinInfo.setSpt(SharePlatform.Wangxin);
			wangxinInfo.setName("旺信");
			wangxinInfo.setExecutor(ShareExecutorFactory.createExecutor(mContext,SharePlatform.Wangxin,null,wangxinApi));
			sortArray[3] = wangxinInfo;
		}
		ArrayList<ShareAppInfo> appList = new ArrayList<ShareAppInfo>();

		// If one package exposes several matching send activities, each maps to the same slot and
		// the last one wins, so each platform appears at most once.
		for (int i = 0; i < array.length; i++) {
			if(array[i]!=null){
				if (array[i].getSpt() == SharePlatform.SinaWeibo){
					sortArray[0] = array[i];	
				}else if(array[i].getSpt() == SharePlatform.TencentWeibo){
					sortArray[4] = array[i];	
				}else if(array[i].getSpt() == SharePlatform.QZone){
					sortArray[5] = array[i];		
				}else if(array[i].getSpt() == SharePlatform.SMS){
					sortArray[6] = array[i];		
				} 
			}
		}
		// Drops empty slots but keeps their order. For example, if only Weixin and QZone are
		// present, the list becomes [Weixin, QZone], then SMS and Copy follow.
		for (int i = 0; i < sortArray.length; i++) {
			if (sortArray[i] != null) {
				appList.add(sortArray[i]);
			}
		}
		
		// The SMS entry is skipped on API levels 11 to 13 and added otherwise. It is appended
		// after the sorted entries, so it comes before Copy, which is always last when enabled.
		if( (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && platformAvailability.isPlatformEnabled(SharePlatform.SMS) ){
			ShareAppInfo messageInfo = new ShareAppInfo();
			messageInfo.setName( "短信");
			messageInfo.setSpt(SharePlatform.SMS);
			messageInfo.setExecutor(ShareExecutorFactory.createExecutor(mContext,SharePlatform.SMS, null,null));
			appList.add( messageInfo);
		}
		if(platformAvailability.isPlatformEnabled(SharePlatform.Copy)){
			ShareAppInfo copyInfo = new ShareAppInfo();
			copyInfo.setName( "复制");
			copyInfo.setSpt(SharePlatform.Copy);
			copyInfo.setExecutor(ShareExecutorFactory.createExecutor(mContext,SharePlatform.Copy, null,null));
			appList.add( copyInfo);
		}
		return appList;
	}

	/**
	 * Returns null for null names, for packages other than the three recognised ones, and for
	 * platforms that are disabled.
	 */
	private ShareAppInfo createResolvedAppInfo(String packageName,String activityName) {
		if (packageName == null || activityName == null) {
			return null;
		}
		// Only the comparison is case-insensitive; the target stores the package name as given.
		String lowerCasePackageName = packageName.toLowerCase();
		
		ShareAppInfo info = null;
		if (lowerCasePackageName.equals("com.sina.weibo") && platformAvailability.isPlatformEnabled(SharePlatform.SinaWeibo)) {
			info = new ShareAppInfo();
			info.setSpt(SharePlatform.SinaWeibo);
			info.setName("新浪微博");
			info.setExecutor(ShareExecutorFactory.createExecutor(mContext, SharePlatform.SinaWeibo,null,null));
		} else if (lowerCasePackageName.equals("com.qzone") && platformAvailability.isPlatformEnabled(SharePlatform.QZone)) {
			info = new ShareAppInfo();
			info.setSpt(SharePlatform.QZone);
			info.setName("QQ空间");
			info.setExecutor(ShareExecutorFactory.createExecutor(mContext, SharePlatform.QZone,null,null));
		} else if (lowerCasePackageName.equals("com.tencent.wblog") && platformAvailability.isPlatformEnabled(SharePlatform.TencentWeibo)) {
			info = new ShareAppInfo();
			info.setSpt(SharePlatform.TencentWeibo);
			info.setName("腾讯微博");
			info.setExecutor(ShareExecutorFactory.createExecutor(mContext, SharePlatform.TencentWeibo,null,null));
		}
		
		// Binds the executor to the exact package and activity found by the query. The cast
		// requires the factory to return a ResolvedShareExecutor for these three platforms.
		if(info != null){
			ResolvedShareExecutor.ResolvedTarget target = new ResolvedShareExecutor.ResolvedTarget();
			target.packageName = packageName;
			target.activityName = activityName;
			((ResolvedShareExecutor)info.getExecutor()).setResolvedTarget(target);
		}
		
		return info;
	}
}
