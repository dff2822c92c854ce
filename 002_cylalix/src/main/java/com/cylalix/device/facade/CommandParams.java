/*
 * Setters and getters are plain static field access with no checks, so any byte, negative ones
 * included, is stored as given and read back unchanged.
 */
package com.cylalix.device.facade;

/**
 * The eight command-format parameters (format bytes 4-11) that setCommandFormat stores, shared by
 * every instance. The defaults let swipe, PIN and MAC run with no extra arguments.
 */
public class CommandParams {
	/**
	 * Every field is static and nothing here resets it, so values from one connection remain until
	 * the next setCommandFormat overwrites them.
	 */
	private static byte swipeTrigger = 0x00;
	private static byte swipeRandomNumLength = 0x00;
	private static byte downgradeFlagLength = 0x00;
	private static byte pinTimeoutLength = 0x00;
	private static byte pinRandomNumLength = 0x00;
	private static byte randomLength = 0x00;
	/**
	 * batchFlowNumTag is the only parameter that starts non-zero.
	 */
	private static byte batchFlowNumTag = 0x07;
	private static byte trackDataFormat = 0x00;

	public static void setSwipeRandomNumLength(byte b) {
		swipeRandomNumLength = b;
	}

	public static void setDowngradeFlagLength(byte b) {
		downgradeFlagLength = b;
	}

	public static void setPinTimeoutLength(byte b) {
		pinTimeoutLength = b;
	}

	public static void setPinRandomNumLength(byte b) {
		pinRandomNumLength = b;
	}

	public static void setRandomLength(byte b) {
		randomLength = b;
	}

	public static void setBatchFlowNumTag(byte b) {
		batchFlowNumTag = b;
	}

	public static void setTrackDataFormat(byte b) {
		trackDataFormat = b;
	}

	/**
	 * The swipe trigger is parameter 1; the swipe and confirm steps move it on.
	 */
	public static void setSwipeTrigger(byte b) {
		swipeTrigger = b;
	}

	public static byte getSwipeTrigger() {
		return swipeTrigger;
	}

	public static byte getSwipeRandomNumLength() {
		return swipeRandomNumLength;
	}

	public static byte getDowngradeFlagLength() {
		return downgradeFlagLength;
	}

	public static byte getPinTimeoutLength() {
		return pinTimeoutLength;
	}

	public static byte getPinRandomNumLength() {
		return pinRandomNumLength;
	}

	public static byte getRandomLength() {
		return randomLength;
	}

	public static byte getBatchFlowNumTag() {
		return batchFlowNumTag;
	}

	public static byte getTrackDataFormat() {
		return trackDataFormat;
	}
}
