/*
 * Holds device command codes in a string-keyed map and lets a 24-hex-digit format rewrite some of
 * them. setCommandFormat validates the format and splices its first four bytes into the second
 * byte of the SWIPE_CARD, INPUT_PIN, GETPIN_WITHPINBLOCK, CALCULATEMAC and UPDATE_MAINKEY codes.
 * It then passes the format's last eight bytes to CommandParams setters. Those five codes must
 * already be in the map, as AbilityCommandFactory puts them, or the call returns false.
 */
package com.cylalix.device.command;

import android.util.Log;

import com.cylalix.device.facade.CommandParams;
import com.cylalix.device.utils.GPMethods;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class AbilityCommandImpl implements IAbilityCommand {
	
	/**
	 * Keyed by the IAbilityCommand constant names; a key that was never put gives null from
	 * getCommand.
	 */
	protected final Map<String, String> commandMap = new HashMap<String, String>();
	private String logTag = AbilityCommandImpl.class.getSimpleName();
	
	@Override
	public String getCommand(String key)
	{
		return commandMap.get(key);
	}
	
	@Override
	public void putCommand(String key, String command){
		commandMap.put(key, command);
	}
	
	@Override
	public boolean setCommandFormat(Object format) {
		boolean result = false;
		
		try {
			if (format == null) {
				Log.e(logTag, "设置失败：指令格式为空");
				return result;
			}
			
			String cmdFormat = "";
			if (format instanceof String) {
				cmdFormat = ((String) format).trim();
				if (cmdFormat.trim().length() != 24) {
					Log.e(logTag, "设置失败:传入的指令格式字符串长度不为24");
					return result;
				}
			} else if (format instanceof byte[]) {
				// A 12-byte array is turned into hex text here so both input kinds meet the same
				// 24-character check below.
				byte[] bytes = (byte[]) format;
				if (bytes.length != 12) {
					Log.e(logTag, "设置失败:传入的指令格式字节数组长度不为12");
					return result;
				}
				cmdFormat = GPMethods.bytesToHexString(bytes);
			} else {
				Log.e(logTag, "设置失败：传入的指令格式不是String 或者byte[]类型");
				return result;
			}

			// Lower-case hex is accepted because the text is upper-cased before the pattern check.
			cmdFormat = cmdFormat.toUpperCase(Locale.getDefault());
			// Anything but hex digits returns false before any command is rewritten.
			if (!cmdFormat.matches("[0-9A-F]{24}")) {
				Log.e(logTag, "设置失败:传入的指令格式不是十六进制");
				return result;
			}

			String swipeCardCmd = getCommand(IAbilityCommand.SWIPE_CARD);
			String inputPinCmd = getCommand(IAbilityCommand.INPUT_PIN);
			String pinBlockCmd = getCommand(IAbilityCommand.GETPIN_WITHPINBLOCK);
			String macCmd = getCommand(IAbilityCommand.CALCULATEMAC);
			String mainKeyCmd = getCommand(IAbilityCommand.UPDATE_MAINKEY);

			if (swipeCardCmd == null) {
				Log.d(logTag, "刷卡指令不存在，无法设置指令格式");
				return result;
			} else {
				// A code shorter than 10 characters aborts the call, so the splice below always
				// has the first four characters it cuts around.
				if (swipeCardCmd.trim().length() < 10) {
					Log.d(logTag, "当前刷卡指令不正确，无法设置指令格式");
					return result;
				}
				// Replaces characters 2–3 with the first format byte: a format starting "11" turns
				// "F0F000000E" into "F01100000E".
				swipeCardCmd = swipeCardCmd.substring(0, 2) + cmdFormat.substring(0, 2)
						+ swipeCardCmd.substring(4);
				putCommand(IAbilityCommand.SWIPE_CARD, swipeCardCmd);
			}

			// Each later return of false leaves the codes rewritten before it in place, since
			// nothing is restored.
			if (inputPinCmd == null) {
				Log.d(logTag, "输密码指令不存在，无法设置指令格式");
				return result;
			} else {
				if (inputPinCmd.trim().length() < 10) {
					Log.d(logTag, "当前输密码指令不正确，无法设置指令格式");
					return result;
				}

				// INPUT_PIN and GETPIN_WITHPINBLOCK both take format characters 2–3, so the two
				// PIN codes always share that byte.
				inputPinCmd = inputPinCmd.substring(0, 2) + cmdFormat.substring(2, 4)
						+ inputPinCmd.substring(4);
				putCommand(IAbilityCommand.INPUT_PIN, inputPinCmd);
			}

			if (pinBlockCmd == null) {
				Log.d(logTag, "输密码指令不存在，无法设置指令格式");
				return result;
			} else {
				if (pinBlockCmd.trim().length() < 10) {
					Log.d(logTag, "当前输密码指令不正确，无法设置指令格式");
					return result;
				}

				pinBlockCmd = pinBlockCmd.substring(0, 2) + cmdFormat.substring(2, 4)
						+ pinBlockCmd.substring(4);
				putCommand(IAbilityCommand.GETPIN_WITHPINBLOCK, pinBlockCmd);
			}
			if (macCmd == null) {
				Log.d(logTag, "计算mac指令不存在，无法设置指令格式");
				return result;
			} else {
				if (macCmd.trim().length() < 10) {
					Log.d(logTag, "当前计算mac指令不正确，无法设置指令格式");
					return result;
				}

				macCmd = macCmd.substring(0, 2) + cmdFormat.substring(4, 6)
						+ macCmd.substring(4);
				putCommand(IAbilityCommand.CALCULATEMAC, macCmd);
			}

			if (mainKeyCmd == null) {
				Log.d(logTag, "更新主秘钥指令不存在，无法设置指令格式");
				return result;
			} else {
				if (mainKeyCmd.trim().length() < 10) {
					Log.d(logTag, "当前更新主秘钥指令不正确，无法设置指令格式");
					return result;
				}

				mainKeyCmd = mainKeyCmd.substring(0, 2) + cmdFormat.substring(6, 8)
						+ mainKeyCmd.substring(4);
				putCommand(IAbilityCommand.UPDATE_MAINKEY, mainKeyCmd);
			}
						
			// The remaining eight format bytes are each parsed as hex in 0–255 and cast to byte,
			// so "FF" is stored as -1; the pairs from characters 8–9 through 22–23 go to the eight
			// setters in order.
			CommandParams.setSwipeTrigger((byte) Integer.valueOf(
					cmdFormat.substring(8, 10), 16).intValue());
			CommandParams.setSwipeRandomNumLength((byte) Integer.valueOf(
					cmdFormat.substring(10, 12), 16).intValue());
			CommandParams.setDowngradeFlagLength((byte) Integer.valueOf(
					cmdFormat.substring(12, 14), 16).intValue());
			CommandParams.setPinTimeoutLength((byte) Integer.valueOf(
					cmdFormat.substring(14, 16), 16).intValue());
			CommandParams.setPinRandomNumLength((byte) Integer.valueOf(
					cmdFormat.substring(16, 18), 16).intValue());
			CommandParams.setRandomLength((byte) Integer.valueOf(
					cmdFormat.substring(18, 20), 16).intValue());
			CommandParams.setBatchFlowNumTag((byte) Integer.valueOf(
					cmdFormat.substring(20, 22), 16).intValue());
			CommandParams.setTrackDataFormat((byte) Integer.valueOf(
					cmdFormat.substring(22, 24), 16).intValue());
			result = true;
		} catch (Exception e) {
			// Any exception turns into false, but codes and CommandParams values set before it are
			// not undone.
			e.printStackTrace();
			result = false;
		}
		return result;
	}

}
