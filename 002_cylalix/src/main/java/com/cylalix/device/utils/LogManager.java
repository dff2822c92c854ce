/*
 * A single static switch, off by default, gates logcat output. printLog maps a level letter to
 * debug, error or info.
 */
package com.cylalix.device.utils;

public class LogManager {
	private static boolean allowLogPrint = false; // true: 输出LOG;
													// false:不输出LOG

	public static boolean isAllowLogPrint() {
		return allowLogPrint;
	}

	public static void setAllowLogPrint(boolean logPrint) {
		allowLogPrint = logPrint;
	}

	public static void printLog(String level, String tag, String log) {
		if (isAllowLogPrint()) {
			// The level match ignores case. Any other level, including "w", logs as info, and a
			// null level throws. Appending "" turns a null tag or message into the text "null".
			if (level.equalsIgnoreCase("d"))
				android.util.Log.d(tag + "", log + "");
			else if (level.equalsIgnoreCase("e"))
				android.util.Log.e(tag + "", log + "");
			else
				android.util.Log.i(tag + "", log + "");
		}
	}
}
