package org.garnevio.android.library.connection;

import android.content.Context;

/**
 * 网络连接变化监听
 */
public interface OnConnectionChangeListener {
	/**
	 * Receives the access type and subtype after the connection changes.
	 */
	void onConnectionChange(Context context, String access, String accessSubType);
}
