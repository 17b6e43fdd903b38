package com.ut.share.utils;

/**
 * 二维码编码: what the QR code holds and the side of its square picture in pixels.
 */
public class EncodeEntity {
	private String content;

	private int size;

	public EncodeEntity(String content, int size) {
		this.content = content;
		this.size = size;
	}

	public String getContent() {
		return content;
	}

	public int getSize() {
		return size;
	}
}
