package com.cylalix.ryxposapi.adi;

import android.content.Context;

import com.cylalix.device.command.AbilityCommandFactory;
import com.cylalix.device.command.DeviceType;
import com.cylalix.device.command.IAbilityCommand;
import com.cylalix.device.facade.DeviceTotalAbility;
import com.cylalix.device.utils.GPMethods;
import com.cylalix.device.utils.KeyDataProcessor;
import com.cylalix.device.utils.TlvEntry;

import java.util.HashMap;

public class TyDeviceAbility extends DeviceTotalAbility{
	
	private static TyDeviceAbility instance;
	private static IAbilityCommand abilityCommand = null;
	/**
	 * FE01 query for the KSN: the reply is 07 L KSN, or 07 01 00 from an older device without one.
	 */
	private static final String QUERY_DEVICEKSN = "FE01010700";
	/**
	 * FE01 query for the identification data: TLVs 05 KSN, 06 factor, 07 cipher (the tags of
	 * field 117).
	 */
	private static final String QUERY_DEVICEIDENTIFYINFO = "FE01010800";

	public TyDeviceAbility(IAbilityCommand abilityCommand, Context m_context) {
		super(abilityCommand, m_context);
	}
	/**
	 * Creates the TY_71142 command object and the instance once; later calls return that instance
	 * and ignore the Context passed in.
	 */
	public static TyDeviceAbility getInstance(Context c) {
		if (abilityCommand == null) {
			abilityCommand = AbilityCommandFactory
					.getAbilityInstance(DeviceType.TY_71142);
		}

		if (instance == null) {
			instance = new TyDeviceAbility(abilityCommand,c);
		}

		return instance;
	}

	/**
	 * Delegates to the static command object shared by every caller of getInstance.
	 */
	public boolean applyCommandFormat(Object format){
		
		return abilityCommand.setCommandFormat(format);
	}

	/**
	 * The KSN in hex, "00" for an older device without one; null on failure.
	 */
	public String getDeviceKSN() {
		byte[] result = exchange(QUERY_DEVICEKSN, -1, -1, new byte[0], "ERROR_GETKSN");
		TlvEntry[] ksn = result == null ? new TlvEntry[0] : new KeyDataProcessor(new String[]{"07"}).parse(result);
		return ksn.length == 0 ? null : GPMethods.bytesToHexString(ksn[0].getValue());
	}

	/**
	 * ksn, factor and cipher in hex; null on failure.
	 */
	public HashMap<String, String> getDeviceIdentifyInfo() {
		byte[] result = exchange(QUERY_DEVICEIDENTIFYINFO, -1, -1, new byte[0], "ERROR_GETIDENTIFYINFO");
		if (result == null) {
			return null;
		}
		String[] keys = {"ksn", "factor", "cipher"};
		HashMap<String, String> info = new HashMap<String, String>();
		for (TlvEntry entry : new KeyDataProcessor(new String[]{"05", "06", "07"}).parse(result)) {
			info.put(keys[Integer.parseInt(entry.getTag()) - 5], GPMethods.bytesToHexString(entry.getValue()));
		}
		return info;
	}

	/**
	 * The device version as text, e.g. "V1.00.00.R105"; the part after its R is the firmware
	 * sub-version.
	 */
	public String getDeviceSubversion() {
		String version = getDeviceVersion();
		return version == null ? null : GPMethods.hexStr2Str(version);
	}

}
