/*
 * Gates Android logcat output behind static switches that start off and are set together by
 * setDebugLevel. The four level methods print only when allowSystemLog is true. recordTrace also
 * needs printStackLog, because it routes through d.
 */
package com.cylalix.device.utils;

import android.util.Log;

public class CustomLog {
	
	//系统Log日志打印开关
	private static boolean allowSystemLog = false;
	//自定义调试Log
	private static boolean allowCustomLog = false;
	//打印调用堆栈
	private static boolean printStackLog = false;

	/**
	 * @funcDesc 设置是否输出log
	 * @param allowSystemLog 系统Log调试打印
	 * @param allowCustomLog 自定义LOG打印
	 * @param printStackLog 打印调用栈
	 */
	public static void setDebugLevel(
			boolean allowSystemLog,
			boolean allowCustomLog,
			boolean printStackLog) {
		
		// These are static, so the new settings affect every caller in the process.
		CustomLog.allowSystemLog = allowSystemLog;
		CustomLog.allowCustomLog = allowCustomLog;
		CustomLog.printStackLog = printStackLog;
	}
	
    public static void i(String tag, String msg) {
        if (allowSystemLog) {
            Log.i(tag, msg);
        }
    }
    
    public static void d(String tag, String msg) {
        if (allowSystemLog) {
            Log.d(tag, msg);
        }
    }
    
    public static void w(String tag, String msg) {
        if (allowSystemLog) {
            Log.w(tag, msg);
        }
    }
    
    public static void e(String tag, String msg) {
        if (allowSystemLog) {
            Log.e(tag, msg);
        }
    }

    /**
     * 记录调用堆栈
     * @param tag
     * @param msg
     */
    public static void recordTrace(String tag, String msg) {
        // Since this goes through d, a trace prints only when printStackLog and allowSystemLog are
        // both true.
        if (printStackLog) {
            d(tag, msg);
        }
    }
}
