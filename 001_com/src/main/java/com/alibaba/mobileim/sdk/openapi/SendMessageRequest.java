/*
 * Request that wraps a single BaseMessage: validation and serialization both pass through to the
 * wrapped message after a null check.
 */
package com.alibaba.mobileim.sdk.openapi;

import android.os.Bundle;
import android.util.Log;

public class SendMessageRequest extends BaseRequest {
    private static final String TAG = SendMessageRequest.class.getSimpleName();

    /**
     * 消息基类
     */
    private BaseMessage message;

    public SendMessageRequest() {
    }

    public SendMessageRequest(BaseMessage message) {
        this.message = message;
    }

    @Override
    public void toBundle(Bundle data) {
        // Unlike checkArgs, which logs and returns false, a missing message here throws.
        if (message == null) {
            throw new IllegalArgumentException("message is null");
        }
        super.toBundle(data);
        // Stores the message's runtime class name next to its fields, so the bundle records which
        // concrete message type wrote the keys.
        data.putString("object_identify", message.getClass().getName());
        message.toBundle(data);
    }


    @Override
    protected boolean checkArgs() {
        if (message == null) {
            Log.d(TAG, "message is null");
            return false;
        }
        return message.checkArgs();
    }

}
