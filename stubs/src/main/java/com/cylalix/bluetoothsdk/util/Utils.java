// Stand-in for the helper class of the vendor's Bluetooth SDK (not shipped): hex formatting of replies.
package com.cylalix.bluetoothsdk.util;

public class Utils {

	/** Lower-case hex of the first len bytes of data. */
	public static String bytesToHexString(byte[] data, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.append(String.format("%02x", data[i] & 0xFF));
		}
		return sb.toString();
	}
}
