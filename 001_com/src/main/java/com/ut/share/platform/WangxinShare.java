/*
 * Sends text, link or picture-and-link messages through the ApiHandler created in the constructor.
 * Each send picks a message class from its arguments, stamps the request with the current time as
 * its id, and counts only a sendReq result of 0 as success. isReady lets callers check app support
 * and signature before sending.
 */
package com.ut.share.platform;

import android.content.Context;
import android.graphics.Bitmap;

import com.alibaba.mobileim.sdk.openapi.WWHorizontalMessage;
import com.alibaba.mobileim.sdk.openapi.WWLinkMessage;
import com.alibaba.mobileim.sdk.openapi.WWTextMessage;
import com.alibaba.mobileim.sdk.openapi.WWVerticalMessage;
import com.alibaba.mobileim.sdk.openapi.ApiHandler;
import com.alibaba.mobileim.sdk.openapi.SendMessageRequest;
import com.alibaba.mobileim.sdk.openapi.ImApiFactory;

/**
 * Wraps the Wangxin share client; every send builds one request and passes it to imApi.sendReq,
 * and returns whether the IM app took it.
 */
public class WangxinShare {
	public WangxinShare(Context context,String appId){
		imApi = ImApiFactory.createApi(context, appId, true);
	}
	
	public boolean isReady(){
		return imApi.isAppSupported() && imApi.isSignatureValid();
	}
	
	private ApiHandler imApi;
	
	public boolean sendTextOrLink(String text,String link){
		SendMessageRequest req=null;
		// A link that is null or only whitespace falls back to a plain text message.
		if(link!=null && link.trim().length()>0){
			WWLinkMessage linkMessage = new WWLinkMessage();
			linkMessage.setText(text);
			linkMessage.setLink(link);
			req = new SendMessageRequest(linkMessage);
		}else{
			WWTextMessage textMessage = new WWTextMessage();
			textMessage.setText(text);
			req = new SendMessageRequest(textMessage);// 文本消息类型
		}
		if(req!=null){
			// Ids are millisecond timestamps, so two sends within the same millisecond share an
			// id.
			req.setId(String.valueOf(System.currentTimeMillis()));
			return imApi.sendReq(req) == 0;
		}
		return false;
    }
	
	public boolean sendArticle(String title,String text,Bitmap pic,String link,String layout){
		SendMessageRequest req=null;
		// Only the exact value "k_vertical" builds the vertical message with a title; any other
		// layout, null included, builds the horizontal message, which carries no title.
		if("k_vertical".equals(layout)){
			WWVerticalMessage message = new WWVerticalMessage();
			message.setTitle(title);
			message.setText(text);
			message.setImageBitmap(pic);
			message.setLink(link);
			
			req = new SendMessageRequest(message);// 组合消息类型
		}else{
			WWHorizontalMessage  horMessage = new WWHorizontalMessage ();//水平组合消息
			horMessage.setImageBitmap(pic);
			horMessage.setLink(link);
			horMessage.setText(text);
			
			req = new SendMessageRequest(horMessage);
		}
		
		if(req!=null){
			req.setId(String.valueOf(System.currentTimeMillis()));
			return imApi.sendReq(req) == 0;
		}
		return false;
		
	}
	

}
