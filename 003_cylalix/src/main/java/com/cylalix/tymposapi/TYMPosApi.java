package com.cylalix.tymposapi;

import android.content.Context;

import com.cylalix.device.command.AbilityCommandFactory;
import com.cylalix.device.command.DeviceType;
import com.cylalix.device.command.IAbilityCommand;
import com.cylalix.device.facade.DeviceTotalAbility;
import com.cylalix.device.utils.CustomLog;
import com.cylalix.device.utils.GPMethods;

import java.util.HashMap;

public class TYMPosApi extends DeviceTotalAbility {

	/**
	 * Static and shared, so setDeviceComParams changes the same provider the singleton was built
	 * with.
	 */
	private static IAbilityCommand cmdProvider;

	private static TYMPosApi tymPosAPI = null;

	public TYMPosApi(IAbilityCommand cmdProvider, Context mContext) {
		super(cmdProvider, mContext);
	}

	/**
	 * Lazy singleton: only the first Context is kept, and later calls ignore theirs.
	 */
	public static TYMPosApi getInstance(Context mContext) {
		if (cmdProvider == null)
			cmdProvider = AbilityCommandFactory.getAbilityInstance(DeviceType.TY_71142);
		if (tymPosAPI == null)
			tymPosAPI = new TYMPosApi(cmdProvider,mContext);
		return tymPosAPI;
	}

	/**
	 * getInstance must run first, since cmdProvider is only assigned there.
	 */
	public boolean setDeviceComParams(Object obj) {
		if(cmdProvider.setCommandFormat(obj))
			return true;
		else
			return false;

	}

	/**
	 * Log switches of CustomLog: system log, custom debug log, call trace.
	 */
	public void setDebugLevel(boolean allowSystemLog, boolean allowCustomLog, boolean printStackLog) {
		CustomLog.setDebugLevel(allowSystemLog, allowCustomLog, printStackLog);
	}

	/**
	 * Sends one group of at most 240 bytes with CMD_ENCRYPT: P1 the key index, P2 the mode (see
	 * Constant.EncryptMode). errorCode is the status word, "0010" when the exchange fails and
	 * "0012" on an exception; data is the reply without its status.
	 */
	public HashMap<String, String> encryptData(int keyIndex, int calMode, byte[] data) {
		HashMap<String, String> result = new HashMap<String, String>();
		try {
			byte[] cmd = new byte[5 + data.length];
			System.arraycopy(GPMethods.str2bytes(cmdProvider.getCommand("CMD_ENCRYPT")), 0, cmd, 0, 5);
			cmd[2] = (byte) keyIndex;
			cmd[3] = (byte) calMode;
			cmd[4] = (byte) data.length;
			System.arraycopy(data, 0, cmd, 5, data.length);
			byte[] response = new byte[300];
			int ret = transcommand(cmd, cmd.length, response, 3000);
			if (ret < 2) {
				result.put("errorCode", "0010");
				return result;
			}
			result.put("errorCode", GPMethods.bytesToHexString(new byte[] { response[ret - 2], response[ret - 1] }));
			byte[] payload = new byte[ret - 2];
			System.arraycopy(response, 0, payload, 0, ret - 2);
			result.put("data", GPMethods.bytesToHexString(payload));
		} catch (Exception e) {
			e.printStackTrace();
			result.put("errorCode", "0012");
		}
		return result;
	}

}
