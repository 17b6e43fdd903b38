package com.ut.share.platform;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.openapi.d;
import com.tencent.mm.sdk.openapi.g;
import com.tencent.mm.sdk.openapi.i;

public class WeixinShare {
	public WeixinShare(Context context,String appId){
		wxApi = i.b(context, appId, true);
		wxApi.ad(appId);
	}
	
	public boolean isAppAvailable(){
		return wxApi.dR() && wxApi.dS();
	}
	
	public boolean isTimelineSupported(){
		// minimum supported version for timeline sharing
		return wxApi.dR() && wxApi.dS() &&
			(wxApi.dT() >= 553779201);		
	}
	
	private d wxApi;
	
	/**
	 * The same text fills both the text object and the message description.
	 */
	public void sendText(String title,String text,boolean pengyouquan){
		WXTextObject textObj = new WXTextObject();
		textObj.text = text;
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.title = title;
		msg.description = text;
		
		g.a req = new g.a();
		req.lV = WeixinHelper.buildRequestId("text");
		req.mc = msg;
		// The target flag is 1 when pengyouquan is true, otherwise 0.
		req.md = pengyouquan?1:0;
		wxApi.a(req);
	}
	
	
	public void sendWebpage(String title,String text, String picPath,String url,int thumbNailSize,boolean pengyouquan){
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = text;
		
		// Without a picPath no thumbnail is attached; otherwise it is loaded as a thumbNailSize by
		// thumbNailSize square.
		if (picPath != null) {
			Bitmap thumb = WeixinHelper.loadThumbnail(picPath, thumbNailSize, thumbNailSize, true);
			msg.setThumbImage(thumb);
		}
		
		g.a req = new g.a();
		req.lV = WeixinHelper.buildRequestId("webpage");
		req.mc = msg;
		req.md = pengyouquan?1:0;
		wxApi.a(req);
	}
	
	
}
