/*
 * Message type 5: a titled card with a cover image, link and text, followed by a non-empty list of
 * CompoundItem entries. checkArgs must pass before toBundle, because toBundle reads the list
 * without a null check; sendReq calls them in that order. The header fields go into the Bundle as
 * separate strings, and the items are packed into one JSON array string.
 */
package com.alibaba.mobileim.sdk.openapi;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WWCompoundMessage extends BaseMessage {
	private static final String TAG = WWCompoundMessage.class.getSimpleName();
	public WWCompoundMessage() {
		this.messageType = 5;
	}

	private List<CompoundItem> messages;
	private String imagePath;
	private String mTitle;
	private String mText;
	private String mLink;

	public void setMessages(List<CompoundItem> messages) {
		this.messages = messages;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public void setText(String text) {
		this.mText = text;
	}

	public void setLink(String link) {
		this.mLink = link;
	}

	@Override
	protected boolean checkArgs() {
		// Each of the four header strings must be non-empty and at most 10240 characters long.
		// Checks stop at the first failure.
		if (TextUtils.isEmpty(imagePath) || imagePath.length() > 10240) {
			Log.w(TAG, "checkArgs fail, image path invalid");
			return false;
		}
				
		if (TextUtils.isEmpty(mLink) || mLink.length() > 10240) {
			Log.w(TAG, "checkArgs fail, link invalid");
			return false;
		}

		if (TextUtils.isEmpty(mText) || mText.length() > 10240) {
			Log.w(TAG, "checkArgs fail, text invalid");
			return false;
		}

		if (TextUtils.isEmpty(mTitle) || mTitle.length() > 10240) {
			Log.w(TAG, "checkArgs fail, title invalid");
			return false;
		}
		
		// Only the list's presence and size are checked. The fields of its items are not
		// validated.
		if(messages == null || messages.size() == 0) {
			Log.w(TAG, "checkArgs fail, imagemessages empty");
			return false;
		}

		return true;
	}
	
	@Override
	public void toBundle(Bundle bundle) {
		super.toBundle(bundle);
		bundle.putString("compound_message_image", imagePath);
		bundle.putString("compound_message_link", mLink);
		bundle.putString("compound_message_text", mText);
		bundle.putString("compound_message_title", mTitle);
		JSONArray ja = new JSONArray();
		CompoundItem message;
		// Items are written in list order, each as an object with image, text and link keys.
		for(int i=0,length=messages.size();i<length;i++) {
			message = messages.get(i);
			JSONObject jo = new JSONObject();
			try {
				jo.put("image", message.getImagePath());
				jo.put("text", message.getText());
				jo.put("link", message.getLink());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ja.put(jo);
		}
		bundle.putString("compound_message_flow", ja.toString());
	}
	
	/**
	 * Holder for one entry of the list. Its getters are protected, so only this package and
	 * subclasses read them.
	 */
	public static class CompoundItem {
		private String imagePath;
		private String mText;
		private String mLink;
		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}
		public void setText(String text) {
			this.mText = text;
		}
		public void setLink(String link) {
			this.mLink = link;
		}
		protected String getImagePath() {
			return imagePath;
		}
		protected String getText() {
			return mText;
		}
		protected String getLink() {
			return mLink;
		}
	}
}
