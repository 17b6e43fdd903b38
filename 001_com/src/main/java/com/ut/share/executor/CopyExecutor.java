/*
 * Copies the share to the clipboard as plain text labelled with the title, the wrapped link
 * appended. It returns false when no clipboard service is available.
 */
package com.ut.share.executor;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.ut.share.SharePlatform;

/**
 * Puts the text and the link on the clipboard.
 */
public class CopyExecutor extends ShareExecutor {

	public CopyExecutor(Activity context) {
		super(context, SharePlatform.Copy);
	}

	@Override
	public boolean isDirectShare() {
		return true;
	}

	@Override
	public boolean execute() {
		ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard == null) {
			return false;
		}
		// withLink leaves the text unchanged when it already contains the link, so the link is
		// never pasted twice.
		clipboard.setPrimaryClip(ClipData.newPlainText(mShareData.getTitle(), withLink(mShareData.getText())));
		return true;
	}
}
