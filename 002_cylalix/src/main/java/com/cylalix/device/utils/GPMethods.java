/*
 * Converts between hex text, byte arrays and one-character-per-byte strings. The text conversions
 * go through ISO-8859-1, so every byte value 0 to 255 maps to exactly one character and back.
 */
package com.cylalix.device.utils;

import java.nio.charset.StandardCharsets;

/**
 * Hex and text conversions used by every part of the SDK. Hex output is lower case; hex input may
 * be either case.
 */
public class GPMethods {

	/**
	 * "f0a6" or "F0A6" gives {0xF0, 0xA6}; two characters make one byte. null gives null
	 * (CommandController.Get_MerTerNum returns its result even without merchant data).
	 */
	public static byte[] str2bytes(String hex) {
		if (hex == null) {
			return null;
		}
		// Integer division drops a trailing odd character: "abc" gives one byte.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// A non-hex pair makes Integer.parseInt throw NumberFormatException.
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	public static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// The 0x0f mask strips sign extension: (byte) 0xF0 is -16, and -16 >> 4 is -1, which
			// masks to 15, giving "f0".
			sb.append(Character.forDigit((b >> 4) & 0x0f, 16)).append(Character.forDigit(b & 0x0f, 16));
		}
		return sb.toString();
	}

	/**
	 * One character per byte: "3030" gives "00".
	 */
	public static String hexStr2Str(String hex) {
		return new String(str2bytes(hex), StandardCharsets.ISO_8859_1);
	}

	/**
	 * One byte per character: "00" gives "3030", "\n" gives "0a".
	 */
	public static String str2HexStr(String str) {
		return bytesToHexString(str.getBytes(StandardCharsets.ISO_8859_1));
	}
}
