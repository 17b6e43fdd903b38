/*
 * Delivers a Bundle to the com.alibaba.mobileim app by starting its share-receiving activity with
 * an explicit Intent. send adds the caller's app id, package name, SDK version and an MD5 checksum
 * of package name plus app id. It then reports whether the activity could be started.
 */
package com.alibaba.mobileim.sdk.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ShareSender {
	private static final String TAG = ShareSender.class.getSimpleName();

	public static boolean send(Context context, String appId, Bundle extras, int version) {

		if (context == null || TextUtils.isEmpty(appId)) {
			Log.w(TAG, "send fail, invalid arguments");
			return false;
		}

		Intent intent = new Intent();
		intent.setClassName("com.alibaba.mobileim", "com.alibaba.mobileim.ui.sharereceive.ThridAppShareReceiveActivity");

		// Extras are copied first, so the sender fields put after them replace any same-named keys
		// from the payload.
		if (extras != null) {
			intent.putExtras(extras);
		}

		intent.putExtra("message_from", appId);
		intent.putExtra("message_packagename", context.getPackageName());
		intent.putExtra("message_sdk_version", version);
		// The checksum is the MD5 of the bytes of packageName + appId, written as 32 lowercase hex
		// characters.
		intent.putExtra("message_check_sum", computeChecksum(context.getPackageName(), appId));
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Only an activity context may start an activity without a new task.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		// Only ActivityNotFoundException becomes false. Other exceptions from startActivity reach
		// the caller.
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, e);
			return false;
		}

	}

	private static String computeChecksum(String packageName, String appId) {
		return md5(packageName + appId);
	}

	private static String md5(String text) {
		if (text != null) {
			try {
				MessageDigest algorithm = MessageDigest.getInstance("MD5");
				algorithm.reset();
				// getBytes() uses the platform default charset, so for non-ASCII input the digest
				// depends on that charset.
				algorithm.update(text.getBytes());
				byte[] messageDigest = algorithm.digest();
				return toHex(messageDigest);
			} catch (NoSuchAlgorithmException e) {
				Log.w(TAG, e);
				e.printStackTrace();
			}
		}
		return null;
	}

	private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	private static String toHex(byte b[]) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			// Masking with 0xf0 before the unsigned shift drops sign extension. Byte 0xA7 (-89)
			// gives 0xA0 >>> 4 = 10, which is 'a', and the low nibble 0x7 gives '7'.
			sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
			sb.append(HEX_DIGITS[b[i] & 0xf]);
		}
		return sb.toString();
	}
}
