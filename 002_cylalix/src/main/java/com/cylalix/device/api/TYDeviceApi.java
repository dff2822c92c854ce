package com.cylalix.device.api;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.cylalix.device.command.AbilityCommandFactory;
import com.cylalix.device.command.DeviceType;
import com.cylalix.device.command.IAbilityCommand;
import com.cylalix.device.facade.DeviceTotalAbility;
import com.cylalix.device.facade.TYDeviceType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Facade over DeviceTotalAbility, always built on the TY_71142 command table.
 */
public class TYDeviceApi {
	private Context context;
	private DeviceTotalAbility ida;

	private IAbilityCommand cmdProvider;

	public TYDeviceApi(Context context) {
		this.context = context;
		this.cmdProvider = AbilityCommandFactory
				.getAbilityInstance(DeviceType.TY_71142);
		
		// Stores the same SWIPE_CARD value the factory already put in for TY_71142.
		this.cmdProvider.putCommand("SWIPE_CARD", "F0F000000E");
		this.ida = new DeviceTotalAbility(cmdProvider, this.context);
	}

	/**
	 * Accepts a 24-character hex string or 12 bytes; anything else returns false (see
	 * AbilityCommand).
	 */
	public boolean setDeviceComParams(Object deviceCmdParams) {
		return this.cmdProvider.setCommandFormat(deviceCmdParams);
	}

	public String getAPIVersion() {
		return this.ida.getAPIVersion();
	}

	public boolean initDevice(TYDeviceType deviceType) {
		return this.ida.initDevice(deviceType);
	}

	/**
	 * With no argument the scan runs 5 * 1000 = 5000 ms; only the first timeout value is used.
	 */
	public ArrayList<BluetoothDevice> scanDevice(Integer... timeout) {
		int scanTimeout = 0;
		if (timeout.length > 0) {
			scanTimeout = timeout[0];
		} else {
			scanTimeout = 5 * 1000;
		}
		return this.ida.scanDevice(scanTimeout);
	}

	public boolean connectDevice(String deviceAddress) {
		return this.ida.connectDevice(deviceAddress, true);
	}

	public boolean isDevicePresent() {
		return this.ida.isDeviceConnected();
	}

	public boolean[] getWorkKeyUpdatedStatus() {
		return this.ida.queryWorkKeysUpdated();
	}

	public boolean getMainKeyUpdatedStatus() {
		return this.ida.queryMainKeyUpdated();
	}

	public String getDeviceSN() {
		return this.ida.getDeviceSN();
	}

	public String getDeviceCSN() {
		return this.ida.getDeviceCSN();
	}

	public HashMap<String, String> getMerTerNum() {
		return this.ida.getMerTerNum();
	}

	public boolean disconnect() {
		return this.ida.disconnectDevice();
	}

	public boolean[] updateWorkKeys(String tdk, String pik, String mak) {
		return this.ida.updateWorkKeys(tdk, pik, mak);
	}

	public String calculateMac(Object object, byte calMode) {
		// Only the resultMac entry is returned; the other map entries are dropped.
		return this.ida.calculateMac(object, calMode).get("resultMac");
	}

	public boolean tradeResponse(String data) {
		HashMap<String, String> res = this.ida.tradeResponse(data);
		// Any errorCode other than 9000 gives false.
		if (res.get("errorCode").equals("9000")) {
			return true;
		}
		return false;
	}

	public HashMap<String, String> swipeCard(String amount, String tradeTime,
			byte tradeType) {
		// Always sends randomLen 0 and timeOutSecond 100, and passes no transType.
		return this.ida.swipeCard(amount, tradeTime, (byte) 0, (byte) 100);
	}

	public String requestPin() {
		// Sends no card number and pin mode 0, and returns only the encPinblock entry.
		return this.ida.getEncPinblock(null, (byte) 0).get("encPinblock");
	}

	/**
	 * 确认交易
	 */
	public Boolean confirmTransaction() {
		return this.ida.confirmTransaction();
	}

	public String queryPower() {
		// Returns the int as decimal text.
		return String.valueOf(ida.queryPower());
	}

}
