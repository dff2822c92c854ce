/*
 * Carries the output of CommandController calls as public fields that the caller reads directly.
 * Fields that a call does not set keep Java defaults, 0 or null, unless an earlier call on the
 * same shared object set them.
 */
package com.cylalix.ryxposapi;

/**
 * 
 * 类名: CommandReturn
 * 功能: 命令返回结果
 *
 */
public class CommandReturn {
	
	public byte Return_Version;
	/**
	 * Card reads use 0 to 5 here, and a failed work-key update uses 12.
	 */
	public byte Return_Result;
	public byte[] Return_RecvData;
	
	public byte[] Return_CheckValue;
	
	public byte[] Return_PSAMNo;
	public byte[] Return_PSAMRandom;
	
	public byte[] Return_PSAMPIN;
	public byte[] Return_PSAMMAC;
	
	public byte[] Return_PSAMTrack;	
	public byte[] Return_ENCCardNo;
	
	public byte[] Return_Vendor;  // Merchant number
	public byte[] Return_TerID ;   // Terminal Id 
	public String Return_CardNo;
	public byte[] Return_Track2;
	public byte[] Return_Track3;
	
	public byte[] Return_TerSerialNo;
	public byte[] Return_Pan;
	public byte[] Return_Cmd;
	public byte[] Return_TerVersion;
	public byte[] Return_Userinput;
	public byte[] Return_Cash;
	public byte resultIC;
	public byte[] resultdata;
	public byte[] resuiltScriptIC;
	public byte[] EmvDataInfo;
	public byte[] CVM;
	public int Return_DeviceType;
	public int CardType;
	public byte[] CardSerial;
	public byte[] cardexpiryDate;
}
