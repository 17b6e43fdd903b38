/*
 * Message type 3: an image combined with a link and text. The image arrives through
 * setImageBitmap, which compresses a Bitmap to JPEG bytes. toBundle writes all four fields whether
 * or not they are null, so checkArgs is what ensures an image source and the required strings are
 * present.
 */
package com.alibaba.mobileim.sdk.openapi;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WWHorizontalMessage extends BaseMessage {
	private static final String TAG = WWHorizontalMessage.class.getSimpleName();
	
	public WWHorizontalMessage() {
		this.messageType = 3;
		
	}
	
	private String imagePath;
	private byte[] imageData;
	private String mLink;
	private String mText;
	
	/**
	 * Compresses at JPEG quality 85. On any exception, including a null src, the error is logged
	 * and imageData keeps its previous value.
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
	
	public void setLink(String link) {
		this.mLink = link;
	}
	@Override
	public void toBundle(Bundle bundle) {
		super.toBundle(bundle);
		bundle.putString("horizotal_message_link", mLink);
		bundle.putString("horizotal_message_text", mText);
		bundle.putString("horizotal_message_image", imagePath);
		bundle.putByteArray("horizotal_message_data", imageData);
	}
	
	@Override
	protected boolean checkArgs() {
		// An image is required as either non-empty bytes or a non-empty path. The checks below cap
		// the path at 10240 characters and the bytes at 10*1024*1024 = 10485760.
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
		
		// Link and text are both mandatory, non-empty and at most 10240 characters.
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
