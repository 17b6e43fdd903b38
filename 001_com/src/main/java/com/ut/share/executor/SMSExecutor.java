package com.ut.share.executor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ut.share.SharePlatform;

/**
 * Opens the SMS composer with the SMS text (the share text when none is set) and the link.
 */
public class SMSExecutor extends ShareExecutor {

	public SMSExecutor(Activity context) {
		super(context, SharePlatform.SMS);
	}

	@Override
	public boolean isDirectShare() {
		return true;
	}

	@Override
	public boolean execute() {
		String text = mShareData.getMessageText();
		if (text == null || text.length() == 0) {
			text = mShareData.getText();
		}
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", withLink(text));
		return startActivity(intent);
	}
}
