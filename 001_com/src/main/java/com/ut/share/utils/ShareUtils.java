/*
 * Turns an EncodeEntity into a black-and-white QR code bitmap and writes it to a file, off the
 * caller's thread. generateQRCode runs encode then saveBitmap on a new thread and reports only
 * success or failure to the callback. Callers must wait for that callback before reading the file.
 * saveBitmap also works alone for any bitmap.
 */
package com.ut.share.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

public class ShareUtils {
	private static final String TAG = ShareUtils.class.getSimpleName();

	public interface QrCodeCallback {
		/**
		 * @param res whether the QR code picture was written
		 */
		public void onGenerated(boolean res);
	}

	/**
	 * Encodes the entity as a QR code and saves it as a JPEG at path, on a worker thread; the
	 * callback is called on that thread.
	 */
	public static void generateQRCode(final String path, final EncodeEntity entity, final QrCodeCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays false when encoding or writing fails, so the callback still fires, with
				// false.
				boolean res = false;
				try {
					res = saveBitmap(encode(entity), path, Bitmap.CompressFormat.JPEG);
				} catch (WriterException e) {
					// Both WriterException and IllegalArgumentException from encoding are only
					// logged here.
					Log.w(TAG, e);
				} catch (IllegalArgumentException e) {
					Log.w(TAG, e);
				}
				if (callback != null) {
					callback.onGenerated(res);
				}
			}
		}, "ShareQRCode").start();
	}

	private static Bitmap encode(EncodeEntity entity) throws WriterException {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		// Keeps a one-module quiet border around the code.
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix = new QRCodeWriter().encode(entity.getContent(), BarcodeFormat.QR_CODE, entity.getSize(), entity.getSize(), hints);
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Set modules become black pixels, in row-major order, e.g. with width 300 the
				// module at x 2, y 1 lands at index 302.
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Writes the bitmap to path, making its folder; false when nothing could be written.
	 */
	public static boolean saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
		if (bitmap == null || path == null) {
			return false;
		}
		File file = new File(path);
		File dir = file.getParentFile();
		// A missing folder is created first; false when that fails, before any file is opened.
		if (dir != null && !dir.exists() && !dir.mkdirs()) {
			return false;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Full quality; the compress result is returned, so a failed encode gives false even
			// though the file was created.
			return bitmap.compress(format, 100, out);
		} catch (IOException e) {
			Log.w(TAG, e);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.w(TAG, e);
				}
			}
		}
	}
}
