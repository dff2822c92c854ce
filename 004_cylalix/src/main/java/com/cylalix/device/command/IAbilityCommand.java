package com.cylalix.device.command;

/**
 * 一个标准的设备支持的指令接口
 *
 */
public interface IAbilityCommand {
	/**
	 * Each constant is a map key whose value equals its name. Keys must stay distinct, because
	 * putCommand on an existing key replaces that command.
	 */
	public static final String SET_DEVICENAME = "SET_DEVICENAME";
	public static final String SET_DEVICEMAC = "SET_DEVICEMAC";
	
	
	public static final String QUERY_BATCHNUM_FLOWNUM = "QUERY_BATCHNUM_FLOWNUM";
	public static final String QUERY_USERDEFINEDINFO = "QUERY_USERDEFINEDINFO";	
	public static final String QUERY_WORKKEYS_UPDATED = "QUERY_WORKKEYS_UPDATED";
	public static final String QUERY_MAINKEY_UPDATED = "QUERY_MAINKEY_UPDATED";
	public static final String QUERY_DEVICESUBAPPPARAMS = "QUERY_DEVICESUBAPPPARAMS";
	public static final String QUERY_DEVICESN = "QUERY_DEVICESN";
	public static final String QUERY_DEVICECSN = "QUERY_DEVICECSN";
	public static final String QUERY_MERNUM_TERNUM = "QUERY_MERNUM_TERNUM";

	
	public static final String UPDATE_AID = "UPDATE_AID";
	public static final String UPDATE_RID = "UPDATE_RID";
	public static final String UPDATE_TERMERNUM = "UPDATE_TERMERNUM";
	public static final String UPDATE_BATCHFLOWNUM = "UPDATE_BATCHFLOWNUM";
	public static final String UPDATE_USERDEFINEDINFO = "UPDATE_USERDEFINEDINFO";	
	public static final String UPDATE_DEVICESUBAPPPARAMS = "UPDATE_DEVICESUBAPPPARAMS";
	
	public static final String UPDATE_MAINKEY = "UPDATE_MAINKEY";
	public static final String UPDATE_TRANSKEY = "UPDATE_TRANSKEY";
	public static final String UPDATE_TDK = "UPDATE_TDK";
	public static final String UPDATE_PIK = "UPDATE_PIK";
	public static final String UPDATE_MAK = "UPDATE_MAK";
	public static final String CALCULATEMAC = "CALCULATEMAC";
	
	public static final String TRADE_RESPONSE = "TRADE_RESPONSE";
	
	
	/**
	 * SWIPE_CARD, INPUT_PIN, GETPIN_WITHPINBLOCK, CALCULATEMAC and UPDATE_MAINKEY are the five
	 * commands whose second byte setCommandFormat rewrites.
	 */
	public static final String SWIPE_CARD = "SWIPE_CARD"; // 刷卡
	public static final String QUERY_POWER = "QUERY_POWER"; // 获取电量
	
	public static final String INPUT_PIN = "INPUT_PIN";
	public static final String GETPIN_WITHPINBLOCK = "GETPIN_WITHPINBLOCK";
	public static final String INPUT_AUDIOPIN = "INPUT_AUDIOPIN";
	
	public static final String CONFIRM_TRANSACTION = "CONFIRM_TRANSACTION";
	
	
	// 设备基础属性
	public static final String DISCONN_DEVICE = "DISCONN_DEVICE";
	public static final String QUERY_DEVICEPN = "QUERY_DEVICEPN";
	public static final String QUERY_DEVICEVERSION = "QUERY_DEVICEVERSION";
	public static final String QUERY_HARDWAREVERSION = "QUERY_HARDWAREVERSION";
	
	
	
	/**
	 * Replaces any command already stored under the key.
	 */
	public abstract void putCommand(String key, String command);
	/**
	 * Returns null when no command was put for the key.
	 */
	public abstract String getCommand(String key);
	/**
	 * Accepts a 24-character hex string or a 12-byte array; anything else returns false.
	 */
	public abstract boolean setCommandFormat(Object cmdFormat);
}
