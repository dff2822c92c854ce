/*
 * getValue returns the same array that getData returns.
 */
package com.cylalix.device.utils;

/**
 * The older generation's name for a TLV; the value is the TLV's data.
 */
public class TlvEntry extends TLV {
	public byte[] getValue() {
		return getData();
	}
}
