/*
 * Runs the inherited getTLVs and copies each TLV's tag, length and data, in the same order, into a
 * TlvEntry. Each entry gets the TLV's data array itself. parse and parseEntries give the same
 * result.
 */
package com.cylalix.device.utils;

/**
 * The older generation's name for TLVParser, returning TlvEntry elements.
 */
public class KeyDataProcessor extends TLVParser {

	public KeyDataProcessor(String[] hexTags) {
		super(hexTags);
	}

	public KeyDataProcessor(byte[] byteTags) {
		super(byteTags);
	}

	public TlvEntry[] parse(byte[] data) {
		return parseEntries(data);
	}

	public TlvEntry[] parseEntries(byte[] data) {
		TLV[] tlvs = getTLVs(data);
		TlvEntry[] entries = new TlvEntry[tlvs.length];
		for (int i = 0; i < tlvs.length; i++) {
			entries[i] = new TlvEntry();
			entries[i].setTag(tlvs[i].getTag());
			entries[i].setLen(tlvs[i].getLen());
			entries[i].setData(tlvs[i].getData());
		}
		return entries;
	}
}
