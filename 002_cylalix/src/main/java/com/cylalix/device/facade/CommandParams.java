package com.cylalix.device.facade;

/**
 * The eight command-format parameters (format bytes 4-11) that setCommandFormat stores, shared by
 * every instance. The defaults let swipe, PIN and MAC run with no extra arguments.
 */
public class CommandParams {
	private static byte param1 = 0x00;
	private static byte param2 = 0x00;
	private static byte param3 = 0x00;
	private static byte param4 = 0x00;
	private static byte param5 = 0x00;
	private static byte param6 = 0x00;
	private static byte param7 = 0x07;
	private static byte param8 = 0x00;

	public static void setParam1(byte b) {
		param1 = b;
	}

	public static void setParam2(byte b) {
		param2 = b;
	}

	public static void setParam3(byte b) {
		param3 = b;
	}

	public static void setParam4(byte b) {
		param4 = b;
	}

	public static void setParam5(byte b) {
		param5 = b;
	}

	public static void setParam6(byte b) {
		param6 = b;
	}

	public static void setParam7(byte b) {
		param7 = b;
	}

	public static void setParam8(byte b) {
		param8 = b;
	}

	/**
	 * The swipe trigger is parameter 1; the swipe and confirm steps move it on.
	 */
	public static void setSwipeTrigger(byte b) {
		param1 = b;
	}

	public static byte getSwipeTrigger() {
		return param1;
	}

	public static byte getSwipeRandomNumLength() {
		return param2;
	}

	public static byte getDowngradeFlagLength() {
		return param3;
	}

	public static byte getPinTimeoutLength() {
		return param4;
	}

	public static byte getPinRandomNumLength() {
		return param5;
	}

	public static byte getRandomLength() {
		return param6;
	}

	public static byte getBatchFlowNumTag() {
		return param7;
	}

	public static byte getTrackDataFormat() {
		return param8;
	}
}
