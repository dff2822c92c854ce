/*
 * getTLVs walks the buffer once, reading tag, length and value, and keeps only elements whose tag
 * text is in the constructor's list; unlisted elements still advance the position. Parsing stops
 * quietly, dropping the rest, when a tag has no length byte after it or a value would run past the
 * end. Empty input gives an empty array.
 */
package com.cylalix.device.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splits concatenated TLVs and keeps those whose tag is listed. Lengths are BER (below 0x80 one
 * byte, else 81 xx or 82 xx xx). Hex tags are EMV tags (a first byte with its low five bits all set
 * continues while the next byte has bit 8 set); byte tags are single bytes.
 */
public class TLVParser {
	private final List<String> tags = new ArrayList<String>();
	private final boolean byteTags;

	public TLVParser(String[] hexTags) {
		for (String t : hexTags) {
			// Tags are lower-cased to match the lower-case output of bytesToHexString.
			tags.add(t.toLowerCase());
		}
		byteTags = false;
	}

	public TLVParser(byte[] byteTags) {
		for (byte t : byteTags) {
			// Byte tags are kept as signed decimal, so 0x99 is stored as "-103".
			tags.add(Byte.toString(t));
		}
		this.byteTags = true;
	}

	public TLV[] getTLVs(byte[] data) {
		List<TLV> list = new ArrayList<TLV>();
		int i = 0;
		while (i < data.length) {
			int start = i;
			// For 9f 26: 0x9f has its low five bits set, and 0x26 has bit 8 clear, so the loop
			// stops on it and the tag is 9f26.
			if (!byteTags && (data[i] & 0x1f) == 0x1f) {
				do {
					i++;
				} while (i < data.length && (data[i] & 0x80) != 0);
			}
			i++;
			if (i >= data.length) {
				break;
			}
			String tag = byteTags ? Byte.toString(data[start])
					: GPMethods.bytesToHexString(Arrays.copyOfRange(data, start, i));
			int len = data[i++] & 0xff;
			// In the long form the low bits count the length bytes that follow: 82 01 2c reads two
			// bytes and gives 300.
			if ((len & 0x80) != 0) {
				int n = len & 0x7f;
				len = 0;
				for (int k = 0; k < n && i < data.length; k++) {
					len = (len << 8) | (data[i++] & 0xff);
				}
			}
			// An element whose value would overrun the buffer is not added, even in part.
			if (i + len > data.length) {
				break;
			}
			if (tags.contains(tag)) {
				TLV tlv = new TLV();
				tlv.setTag(tag);
				tlv.setLen(len);
				tlv.setData(Arrays.copyOfRange(data, i, i + len));
				list.add(tlv);
			}
			i += len;
		}
		return list.toArray(new TLV[0]);
	}

	/**
	 * The card reply of a swipe carries the same layout.
	 */
	public TLV[] getTLVsForReadCard(byte[] data) {
		return getTLVs(data);
	}
}
