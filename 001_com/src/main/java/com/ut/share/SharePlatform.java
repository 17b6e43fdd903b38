package com.ut.share;

/**
 * 分享平台. The list builder's slots follow this order; getValue() is what event 5002 records.
 */
public enum SharePlatform {
	SinaWeibo(1), Weixin(2), WeixinPengyouquan(3), Wangxin(4), TencentWeibo(5), QZone(6), SMS(7), Copy(8);

	private final int value;

	private SharePlatform(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
