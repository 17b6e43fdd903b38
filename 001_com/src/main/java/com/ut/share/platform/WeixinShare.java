/*
 * Sends text or webpage messages through an IWXAPI created and registered with the given app id in
 * the constructor. isAppAvailable checks that the app is installed and supports Build.MIN_SDK_INT,
 * and isTimelineSupported further requires Build.TIMELINE_SUPPORTED_SDK_INT; both query the app on
 * each call. Each send builds a WXMediaMessage and wraps it in a SendMessageToWX.Req with a
 * transaction id from WeixinHelper. It targets the timeline scene when pengyouquan is true, else
 * the session scene, and returns the sendReq result.
 */
package com.ut.share.platform;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeixinShare {
	public WeixinShare(Context context,String appId){
		wxApi = WXAPIFactory.createWXAPI(context, appId, true);
		wxApi.registerApp(appId);
	}
	
	public boolean isAppAvailable(){
		// An installed app whose supported API is below MIN_SDK_INT counts as unavailable.
		return wxApi.isWXAppInstalled() && wxApi.getWXAppSupportAPI() >= Build.MIN_SDK_INT;
	}
	
	public boolean isTimelineSupported(){
		// minimum supported version for timeline sharing
		return wxApi.isWXAppInstalled() && wxApi.getWXAppSupportAPI() >= Build.MIN_SDK_INT &&
			(wxApi.getWXAppSupportAPI() >= Build.TIMELINE_SUPPORTED_SDK_INT);		
	}
	
	private IWXAPI wxApi;
	
	public boolean sendText(String title,String text,boolean pengyouquan){
		WXTextObject textObj = new WXTextObject();
		textObj.text = text;
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.title = title;
		// The text is sent both as the object text and as the description.
		msg.description = text;
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = WeixinHelper.buildRequestId("text");
		req.message = msg;
		req.scene = pengyouquan?SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;
		return wxApi.sendReq(req);
	}
	
	
	public boolean sendWebpage(String title,String text, String picPath,String url,int thumbNailSize,boolean pengyouquan){
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = text;
		
		// Without a picture path the webpage is sent with no thumbnail; with one, both dimension
		// arguments get thumbNailSize.
		if (picPath != null) {
			Bitmap thumb = WeixinHelper.loadThumbnail(picPath, thumbNailSize, thumbNailSize, true);
			msg.setThumbImage(thumb);
		}
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = WeixinHelper.buildRequestId("webpage");
		req.message = msg;
		req.scene = pengyouquan?SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;
		return wxApi.sendReq(req);
	}
	
	
}
