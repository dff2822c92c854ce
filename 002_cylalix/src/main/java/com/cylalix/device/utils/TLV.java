/*
 * A plain holder filled by TLVParser. For every element the parser builds, len is the decoded
 * length and equals data.length.
 */
package com.cylalix.device.utils;

/**
 * One tag-length-value element. The tag is hex text ("9f26") when parsed with hex tags, or the
 * signed decimal of the tag byte ("1", "-103") when parsed with byte tags.
 */
public class TLV {
	private String tag;
	private int len;
	private byte[] data;

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public int getLen() {
		return len;
	}

	public void setLen(int len) {
		this.len = len;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
