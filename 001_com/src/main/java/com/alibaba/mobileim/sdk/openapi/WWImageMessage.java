/*
 * Message type 2: an image carried as raw bytes, a file path or both, with an optional MIME type.
 * toBundle writes all three fields even when they are null.
 */
package com.alibaba.mobileim.sdk.openapi;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public class WWImageMessage extends BaseMessage {
	private static final String TAG = WWImageMessage.class.getSimpleName();
	
	public WWImageMessage() {
		this.messageType = 2;
	}

	private String imagePath;
	private String mimeType;
	private byte[] imageData;

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}
	
	@Override
	public void toBundle(Bundle bundle) {
		super.toBundle(bundle);
		
		bundle.putByteArray("image_message_data", imageData);
		bundle.putString("image_message_path", imagePath);
		bundle.putString("image_message_mime", mimeType);
	}
	
	@Override
	protected boolean checkArgs() {
		// Either source is enough. When both are set, each must pass its own limit below, so a
		// valid path does not excuse oversized data.
		if((imageData == null || imageData.length == 0) && (TextUtils.isEmpty(imagePath))) {
			Log.w(TAG, "checkArgs fail, all arguments are empty");
			return false;
		}
		
		
		if (imagePath != null && imagePath.length() > 10240) {
			Log.w(TAG, "checkArgs fail, image path is invalid");
			return false;
		}
		
		// The byte limit is 10*1024*1024 = 10485760. mimeType is never checked.
		if (imageData != null && imageData.length > 10 * 1024 * 1024) {
			Log.w(TAG, "checkArgs fail, content is too large");
			return false;
		}
		
		return true;
	}
}
