/*
 * Message type 1, carrying plain text only.
 */
package com.alibaba.mobileim.sdk.openapi;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public class WWTextMessage extends BaseMessage {
	
	private static final String TAG = WWTextMessage.class.getSimpleName();

	public WWTextMessage() {
		messageType = 1;
	}
	
	/**
	 * 内容
	 * <ul>
	 * 	<li>必填</li>
	 *  <li>长度<=10K</li>
	 * </ul>
	 */
	private String text;


	@Override
	public void toBundle(Bundle bundle) {
		super.toBundle(bundle);

		bundle.putString("text_message_text", text);
	}
	
	@Override
	protected boolean checkArgs() {
		// Null and empty text both fail here, so the length check below never sees null. 10 * 1024
		// is 10240 characters.
		if (TextUtils.isEmpty(text)) {
			Log.w(TAG, "message content empty");
			return false;
		}
		
		if(text.length() > 10 * 1024) {
			Log.w(TAG, "message content is too long");
			return false;
		}
		
		return true;
		
	}
	
	public void setText(String text) {
		this.text = text;
	}
}
