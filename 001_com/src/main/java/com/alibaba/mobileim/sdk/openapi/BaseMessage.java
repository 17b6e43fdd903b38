/*
 * Abstract base for message payloads: subclasses set messageType, validate in checkArgs and extend
 * toBundle with their own fields.
 */
package com.alibaba.mobileim.sdk.openapi;

import android.os.Bundle;

public abstract class BaseMessage {

	protected int messageType;
	
	protected abstract boolean checkArgs();
	
	public void toBundle(Bundle bundle) {
		if (bundle == null) {
			throw new IllegalArgumentException("bundle null");
		}

		bundle.putInt("message_type", messageType);
	}
}
