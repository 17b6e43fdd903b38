/*
 * Message type 4: an image with a title, link and text. The image bytes come from setImageBitmap.
 * toBundle writes every field as-is, including the path and the byte array, so checkArgs is what
 * ensures an image source and all three strings are present.
 */
package com.alibaba.mobileim.sdk.openapi;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WWVerticalMessage extends BaseMessage {
	private static final String TAG = WWVerticalMessage.class.getSimpleName();

	public WWVerticalMessage() {
		this.messageType = 4;
	}

	/**
	 * 消息文字内容
	 * 
	 * 长度 <= 10K
	 */
	private String mText;

	/**
	 * 消息图片路径
	 * 
	 * 长度 <= 10K
	 */
	private String imagePath;

	private byte[] imageData;
	/**
	 * 消息标题
	 * 
	 * 长度 <= 10K
	 */
	private String mTitle;

	/**
	 * 消息要跳转的链接地址
	 * 
	 * 长度 <= 10K
	 */
	private String mLink;

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public void setLink(String link) {
		this.mLink = link;
	}

	/**
	 * Encodes the bitmap as JPEG at quality 85. Any exception, such as a null src, is logged and
	 * leaves imageData unchanged.
	 */
	public void setImageBitmap(Bitmap src) {
		ByteArrayOutputStream bos = null;
		try {
			bos = new ByteArrayOutputStream();
			src.compress(Bitmap.CompressFormat.JPEG, 85, bos);
			imageData = bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(TAG, e);
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void setText(String text) {
		this.mText = text;
	}

	@Override
	public void toBundle(Bundle bundle) {
		super.toBundle(bundle);

		bundle.putString("vertical_message_image", imagePath);
		bundle.putString("vertical_message_link", mLink);

		bundle.putString("vertical_message_text", mText);
		bundle.putString("vertical_message_title", mTitle);
		bundle.putByteArray("vertical_message_data", imageData);
	}

	@Override
	protected boolean checkArgs() {

		// Requires non-empty bytes or a non-empty path. The limits that follow cap the path at
		// 10240 characters and the bytes at 10485760 (10*1024*1024).
		if((imageData == null || imageData.length == 0) && (TextUtils.isEmpty(imagePath))) {
			Log.w(TAG, "checkArgs fail, all arguments are empty");
			return false;
		}
		
		
		if (imagePath != null && imagePath.length() > 10240) {
			Log.w(TAG, "checkArgs fail, image path is invalid");
			return false;
		}
		
		if (imageData != null && imageData.length > 10 * 1024 * 1024) {
			Log.w(TAG, "checkArgs fail, content is too large");
			return false;
		}
		
		// Link, text and title are each mandatory, non-empty and at most 10240 characters, tested
		// in that order.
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

		return true;
	}

}
