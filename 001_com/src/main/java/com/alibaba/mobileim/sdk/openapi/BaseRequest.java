/*
 * Base for requests sent to the messaging app: toBundle writes the request id and command type,
 * and subclasses add payload and validation.
 */
package com.alibaba.mobileim.sdk.openapi;

import android.os.Bundle;

public abstract class BaseRequest {
	
	/**
	 * 请求id
	 */
	private String requestId;
	
	/**
	 * 命令类型
	 */
	private int commandType;
	
	public void toBundle(Bundle data) {
		data.putString("wwapi_basereq_id", requestId);
		data.putInt("wwapi_command_type", commandType);
	}
	
	public void setId(String id) {
		requestId = id;
	}
	
	protected abstract boolean checkArgs();
	
}
