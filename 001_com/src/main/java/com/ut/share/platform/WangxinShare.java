package com.ut.share.platform;

import android.content.Context;
import android.graphics.Bitmap;

import com.alibaba.mobileim.sdk.openapi.WWHorizontalMessage;
import com.alibaba.mobileim.sdk.openapi.WWLinkMessage;
import com.alibaba.mobileim.sdk.openapi.WWTextMessage;
import com.alibaba.mobileim.sdk.openapi.WWVerticalMessage;
import com.alibaba.mobileim.sdk.openapi.b;
import com.alibaba.mobileim.sdk.openapi.c;
import com.alibaba.mobileim.sdk.openapi.d;

/**
 * Wraps the Wangxin share client; every send builds one request and passes it to imApi.a.
 */
public class WangxinShare {
	public WangxinShare(Context context,String appId){
		imApi = d.a(context, appId, true);
	}
	
	public boolean isReady(){
		return imApi.at() && imApi.au();
	}
	
	private b imApi;
	
	public void sendTextOrLink(String text,String link){
		c req=null;
		// A null link, or one of only whitespace, falls back to a plain text message.
		if(link!=null && link.trim().length()>0){
			WWLinkMessage linkMessage = new WWLinkMessage();
			linkMessage.setText(text);
			linkMessage.f(link);
			req = new c(linkMessage);
		}else{
			WWTextMessage textMessage = new WWTextMessage();
			textMessage.setText(text);
			req = new c(textMessage);// 文本消息类型
		}
		if(req!=null){
			// The request id is the current time in milliseconds, so two sends in the same
			// millisecond share an id.
			req.e(String.valueOf(System.currentTimeMillis()));
			imApi.a(req);
		}
    }
	
	public void sendArticle(String title,String text,Bitmap pic,String link,String layout){
		c req=null;
		// Only the exact value "k_vertical" selects the vertical layout, and only that layout gets
		// the title; null or anything else gives horizontal.
		if("k_vertical".equals(layout)){
			WWVerticalMessage message = new WWVerticalMessage();
			message.g(title);
			message.setText(text);
			message.setImageBitmap(pic);
			message.f(link);
			
			req = new c(message);// 组合消息类型
		}else{
			WWHorizontalMessage  horMessage = new WWHorizontalMessage ();//水平组合消息
			horMessage.setImageBitmap(pic);
			horMessage.f(link);
			horMessage.setText(text);
			
			req = new c(horMessage);
		}
		
		if(req!=null){
			req.e(String.valueOf(System.currentTimeMillis()));
			imApi.a(req);
		}
		
	}
	

}
