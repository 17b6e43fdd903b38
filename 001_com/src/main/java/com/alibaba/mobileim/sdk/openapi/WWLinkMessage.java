/*
 * Message type 6: a link with accompanying text, both required.
 */
package com.alibaba.mobileim.sdk.openapi;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public class WWLinkMessage extends BaseMessage {
	private static final String TAG = WWLinkMessage.class.getSimpleName();
	
	public WWLinkMessage() {
		this.messageType = 6;
		
	}
	private String mText;
	/**
	 * 消息要跳转的链接地址
	 *     长度<=10K
	 */
	private String mLink;
	
	public void setLink(String link) {
		this.mLink = link;
	}
	
	public void setText(String text) {
		this.mText = text;
	}
	
	@Override
	public void toBundle(Bundle bundle) {
		super.toBundle(bundle);
		bundle.putString("link_message_link", mLink);
		bundle.putString("link_message_text", mText);
	}
	
	@Override
	protected boolean checkArgs() {
		// Both strings must be non-empty and at most 10240 characters. A 10241-character link
		// fails here, and the text is then never checked.
		if (TextUtils.isEmpty(mLink) || mLink.length() > 10240) {
			Log.w(TAG, "checkArgs fail, link invalid");
			return false;
		}

		if (TextUtils.isEmpty(mText) || mText.length() > 10240) {
			Log.w(TAG, "checkArgs fail, text invalid");
			return false;
		}
		
		return true;
	}
}
