/*
 * Holds a table of command strings by key and rewrites it from a 12-byte command format given as
 * 24 hex characters or 12 raw bytes. The public setter logs around a private worker that validates
 * the input, puts format bytes 0, 1, 1, 2 and 3 into the second byte of the SWIPE_CARD, INPUT_PIN,
 * GETPIN_WITHPINBLOCK, CALCULATEMAC and UPDATE_MAINKEY commands, then hands bytes 4 through 11 to
 * static TYDeviceParams setters. The five commands must be stored with putCommand first, since an
 * absent or short command stops the work with false.
 */
package com.cylalix.device.command;

import com.cylalix.device.facade.TYDeviceParams;
import com.cylalix.device.utils.CustomLog;
import com.cylalix.device.utils.GPMethods;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class AbilityCommand implements IAbilityCommand {
	/**
	 * Command strings by key; the format setter reads and overwrites five fixed keys here, and
	 * subclasses can reach it directly.
	 */
	protected final Map<String, String> commands = new HashMap<String, String>();
	private String tag = AbilityCommand.class.getSimpleName();

	@Override
	public String getCommand(String key) {
		return commands.get(key);
	}

	@Override
	public void putCommand(String key, String command) {
		commands.put(key, command);
	}

	@Override
	public boolean setCommandFormat(Object commandFormat) {
		CustomLog.recordTrace(tag, "setCommandFormat invoked");
		boolean result = applyCommandFormat(commandFormat);
		CustomLog.d(tag, "result:" + result);
		CustomLog.recordTrace(tag, "setCommandFormat invoked over");
		return result;
	}

	/**
	 * Accepts a String of exactly 24 characters after trimming or a byte[] of exactly 12, turns
	 * either into one uppercase hex string, and returns false for any other input or any
	 * exception.
	 */
	private boolean applyCommandFormat(Object commandFormat) {
		try {
			String targetCommandFormat = null;
			if (commandFormat == null) {
				CustomLog.e(tag, "command format is null");
				return false;
			}

			if (commandFormat instanceof String) {
				String data = (String) commandFormat;
				// Length is checked after trimming, so surrounding spaces are allowed but inner
				// spaces count toward the 24 and then fail the hex check.
				if (data.trim().length() != 24) {
					CustomLog.e(tag, "length of the input string is not 24");
					return false;
				} else {
					targetCommandFormat = data.trim();
				}
			} else {
				if (commandFormat instanceof byte[]) {
					if (((byte[]) commandFormat).length != 12) {
						CustomLog
								.e(tag, "length of the input bytes is not 12");
						return false;
					} else {
						// Converted to hex text so both input kinds pass through the same checks;
						// the pattern below still rejects anything that is not 24 hex digits.
						targetCommandFormat = GPMethods
								.bytesToHexString((byte[]) commandFormat);
					}
				} else {
					CustomLog
							.e(tag, "input command type is not string or bytes");
					return false;
				}
			}
			// Uppercasing lets lowercase hex input match the uppercase-only pattern below.
			targetCommandFormat = targetCommandFormat.toUpperCase(Locale
					.getDefault());
			// Anything but hex digits returns false before any command is rewritten.
			if (!targetCommandFormat.matches("[0-9A-F]{24}")) {
				CustomLog.e(tag, "input command format is not hex");
				return false;
			}

			// Commands are rewritten one at a time in this order, so a failure at a later one
			// leaves the earlier ones already changed and TYDeviceParams untouched.
			String swipeCardCom = getCommand("SWIPE_CARD");
			String getPinCom = getCommand("INPUT_PIN");
			String getPinWithPinblockCom = getCommand("GETPIN_WITHPINBLOCK");
			String calculateMacCom = getCommand("CALCULATEMAC");
			String updateMKeyCom = getCommand("UPDATE_MAINKEY");

			if (swipeCardCom == null) {
				CustomLog.d(tag,
						"swipe command not exists,can not set command format");
				return false;
			} else if (swipeCardCom.trim().length() < 10) {
				CustomLog.d(tag,
						"current swipe command wrong,can not set command format");
				return false;
			} else {
				// Only characters 2-3 change: format "AB..." with swipe command "1122334455" gives
				// "11AB334455".
				String newCmd = swipeCardCom.substring(0, 2)
						+ targetCommandFormat.substring(0, 2)
						+ swipeCardCom.substring(4);
				putCommand("SWIPE_CARD", newCmd);
			}

			if (getPinCom == null) {
				CustomLog.d(tag,
						"input pin command not exists,can not set commond format");
				return false;
			} else if (getPinCom.trim().length() < 10) {
				CustomLog
						.d(tag,
								"current input pin command wrong,can not set command format");
				return false;
			} else {
				String newCmd = getPinCom.substring(0, 2)
						+ targetCommandFormat.substring(2, 4)
						+ getPinCom.substring(4);
				putCommand("INPUT_PIN", newCmd);
			}

			if (getPinWithPinblockCom == null) {
				CustomLog
						.d(tag,
								"input pin command not exists,can not set commond format");
				return false;
			} else if (getPinWithPinblockCom.trim().length() < 10) {
				CustomLog
						.d(tag,
								"current input pin command wrong,can not set command format");
				return false;
			} else {
				// Takes the same format byte as INPUT_PIN, so both PIN commands get an identical
				// second byte.
				String newCmd = getPinWithPinblockCom.substring(0, 2)
						+ targetCommandFormat.substring(2, 4)
						+ getPinWithPinblockCom.substring(4);
				putCommand("GETPIN_WITHPINBLOCK", newCmd);
			}

			if (calculateMacCom == null) {
				CustomLog
						.d(tag,
								"current calculate mac command not exists,can not set command format");
				return false;
			} else if (calculateMacCom.trim().length() < 10) {
				CustomLog
						.d(tag,
								"current calculate mac command wrong,can not set command format");
				return false;
			} else {
				// The third format byte, characters 4-5, goes into the MAC command.
				String newCmd = calculateMacCom.substring(0, 2)
						+ targetCommandFormat.substring(4, 6)
						+ calculateMacCom.substring(4);
				putCommand("CALCULATEMAC", newCmd);
			}

			if (updateMKeyCom == null) {
				CustomLog
						.d(tag,
								"current update main key command not exists,can not set command format");
				return false;
			} else if (updateMKeyCom.trim().length() < 10) {
				CustomLog
						.d(tag,
								"current update main key command wrong,can not set command format");
				return false;
			} else {
				// The fourth format byte, characters 6-7, goes into the main key command.
				String newCmd = updateMKeyCom.substring(0, 2)
						+ targetCommandFormat.substring(6, 8)
						+ updateMKeyCom.substring(4);
				putCommand("UPDATE_MAINKEY", newCmd);
			}

			// The last eight bytes are parsed two hex digits at a time into 0 to 255 and cast to
			// byte, so values above 127 turn negative: "FF" gives 255, then -1.
			int swipeCardP2 = Integer.valueOf(
					targetCommandFormat.substring(8, 10), 16);
			TYDeviceParams.setSwipeCardP2((byte) swipeCardP2);

			int swipeCardRandomLen = Integer.valueOf(
					targetCommandFormat.substring(10, 12), 16);
			TYDeviceParams.setSwipeCardRandomLen((byte) swipeCardRandomLen);

			int swipeCardDownGradeTransactionLen = Integer.valueOf(
					targetCommandFormat.substring(12, 14), 16);
			TYDeviceParams
					.setSwipeCardDownGradeTransactionLen((byte) swipeCardDownGradeTransactionLen);

			int inputPinTimeoutLen = Integer.valueOf(
					targetCommandFormat.substring(14, 16), 16);
			TYDeviceParams.setInputPinTimeoutLen((byte) inputPinTimeoutLen);

			int inputPinRandomLen = Integer.valueOf(
					targetCommandFormat.substring(16, 18), 16);
			TYDeviceParams.setInputPinRandomLen((byte) inputPinRandomLen);

			int calculateMacRandomLen = Integer.valueOf(
					targetCommandFormat.substring(18, 20), 16);
			TYDeviceParams.setCalculateMacRandomLen((byte) calculateMacRandomLen);

			int batchflowTag = Integer.valueOf(targetCommandFormat.substring(20,
					22), 16);
			TYDeviceParams.setBatchflowTag((byte) batchflowTag);

			int encTrackType = Integer.valueOf(targetCommandFormat.substring(22,
					24), 16);
			TYDeviceParams.setEncTrackType((byte) encTrackType);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
