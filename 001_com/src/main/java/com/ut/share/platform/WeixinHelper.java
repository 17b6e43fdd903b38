package com.ut.share.platform;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class WeixinHelper {

	/**
	 * The request's transaction: its type followed by the current time in milliseconds.
	 */
	public static String buildRequestId(String type) {
		return (type == null ? "" : type) + System.currentTimeMillis();
	}

	/**
	 * Reads the picture at path as a width by height thumbnail. With crop the centre is cut to that
	 * shape; without, the picture is fitted inside it. Null when the file can't be read.
	 */
	public static Bitmap loadThumbnail(String path, int width, int height, boolean crop) {
		if (path == null || width <= 0 || height <= 0) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		// Halve while both sides stay at least the thumbnail's, so a large picture is not read whole.
		int sample = 1;
		while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap src = BitmapFactory.decodeFile(path, options);
		if (src == null) {
			return null;
		}
		int w = src.getWidth();
		int h = src.getHeight();
		if (crop) {
			int cw = Math.min(w, h * width / height);
			int ch = Math.min(h, w * height / width);
			src = Bitmap.createBitmap(src, (w - cw) / 2, (h - ch) / 2, Math.max(1, cw), Math.max(1, ch));
			return Bitmap.createScaledBitmap(src, width, height, true);
		}
		float scale = Math.min((float) width / w, (float) height / h);
		return Bitmap.createScaledBitmap(src, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
	}
}
