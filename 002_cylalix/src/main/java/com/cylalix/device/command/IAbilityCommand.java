package com.cylalix.device.command;

/**
 * 一个标准的设备支持的指令接口
 *
 * Lookup keys for a per-device command table. Each constant's value equals its own name. The
 * device byte strings are kept in the table, not here.
 * Keys must stay distinct, because putCommand on an existing key replaces that command.
 */
public interface IAbilityCommand {

    /**
     * 设备基础属性
     * These three are the only keys the factory gives every device type.
     */
    public final static String QUERY_DEVICEPN = "QUERY_DEVICEPN";
    public final static String QUERY_DEVICEVERSION = "QUERY_DEVICEVERSION";
    public final static String QUERY_HARDWAREVERSION = "QUERY_HARDWAREVERSION";
    public final static String SET_DEVICENAME = "SET_DEVICENAME";
    public final static String SET_DEVICEMAC = "SET_DEVICEMAC";
    public final static String QUERY_BATCHNUM_FLOWNUM = "QUERY_BATCHNUM_FLOWNUM";
    public final static String QUERY_USERDEFINEDINFO = "QUERY_USERDEFINEDINFO";
    public final static String QUERY_WORKKEYS_UPDATED = "QUERY_WORKKEYS_UPDATED";
    public final static String QUERY_MAINKEY_UPDATED = "QUERY_MAINKEY_UPDATED";
    public final static String QUERY_DEVICESUBAPPPARAMS = "QUERY_DEVICESUBAPPPARAMS";
    public final static String QUERY_DEVICESN = "QUERY_DEVICESN";
    public final static String QUERY_DEVICECSN = "QUERY_DEVICECSN";
    public final static String QUERY_MERNUM_TERNUM = "QUERY_MERNUM_TERNUM";
    public final static String UPDATE_AID = "UPDATE_AID";
    public final static String UPDATE_RID = "UPDATE_RID";
    public final static String UPDATE_TERMERNUM = "UPDATE_TERMERNUM";
    public final static String UPDATE_BATCHFLOWNUM = "UPDATE_BATCHFLOWNUM";
    public final static String UPDATE_USERDEFINEDINFO = "UPDATE_USERDEFINEDINFO";
    public final static String UPDATE_DEVICESUBAPPPARAMS = "UPDATE_DEVICESUBAPPPARAMS";
    public final static String UPDATE_MAINKEY = "UPDATE_MAINKEY";
    public final static String UPDATE_TRANSKEY = "UPDATE_TRANSKEY";
    public final static String UPDATE_TDK = "UPDATE_TDK";
    public final static String UPDATE_PIK = "UPDATE_PIK";
    public final static String UPDATE_MAK = "UPDATE_MAK";

    public final static String CALCULATEMAC = "CALCULATEMAC";
    public final static String TRADE_RESPONSE = "TRADE_RESPONSE";
    /**
     * SWIPE_CARD, QUERY_POWER and INPUT_PIN are the only keys the TY_71143 table sets apart from
     * the shared ones.
     * SWIPE_CARD, INPUT_PIN, GETPIN_WITHPINBLOCK, CALCULATEMAC and UPDATE_MAINKEY are the five
     * commands whose second byte setCommandFormat rewrites.
     */
    public final static String SWIPE_CARD = "SWIPE_CARD"; // 刷卡
    
    public final static String QUERY_POWER = "QUERY_POWER"; // 获取电量
    
    public final static String INPUT_PIN = "INPUT_PIN";
    public final static String GETPIN_WITHPINBLOCK = "GETPIN_WITHPINBLOCK";
    public final static String START_PIN = "START_PIN";
    public final static String INPUTTING_PIN = "INPUTTING_PIN";
    
    public final static String GET_MULTI_KCV = "GET_MULTI_KCV";
    public final static String INPUT_AUDIOPIN = "INPUT_AUDIOPIN";
    public final static String CONFIRM_TRANSACTION = "CONFIRM_TRANSACTION";
    public final static String DISCONN_DEVICE = "DISCONN_DEVICE";
    

    public final static String PRINT_SALES_SLIP = "PRINT_SALES_SLIP";
    public final static String GET_AMOUNT_OF_UNPRINTED = "GET_AMOUNT_OF_UNPRINTED";
    public final static String REPRINT_SALES_SLIP = "REPRINT_SALES_SLIP";
    public final static String PRINT_CHARACTERIZED_SALES_SLIP= "PRINT_CHARACTERIZED_SALES_SLIP";
    public final static String GET_PRINTER_PARAMS = "GET_PRINTER_PARAMS";
    /**
     * In the TY_71142 table this key and RESET_PRINTER_PARAMS hold the same string.
     */
    public final static String SET_PRINTER_PARAMS = "SET_PRINTER_PARAMS";
    public final static String RESET_PRINTER_PARAMS = "RESET_PRINTER_PARAMS";

    public final static String GET_DEVICE_INFO = "GET_DEVICE_INFO";

    /**
     * Only the TY_71142 table sets this key.
     */
    public final static  String  CMD_ENCRYPT = "CMD_ENCRYPT";

    /**
     * Keys should be the constants above, since the factory only stores those.
     * Returns null when no command was put for the key.
     */
    String getCommand(String strKey);

    /**
     * Replaces any command already stored under the key.
     */
    void putCommand(String strKey, String strCommand);

    /**
     * Accepts a 24-character hex string or a 12-byte array; anything else returns false.
     * TYDeviceApi passes this boolean straight back to its callers.
     */
    boolean setCommandFormat(Object CommandFormat);

}
