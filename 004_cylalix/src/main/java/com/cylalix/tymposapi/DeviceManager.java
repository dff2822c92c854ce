package com.cylalix.tymposapi;

import android.content.Context;

import com.cylalix.device.command.AbilityCommandFactory;
import com.cylalix.device.command.DeviceType;
import com.cylalix.device.command.IAbilityCommand;
import com.cylalix.device.facade.DeviceTotalAbility;

public class DeviceManager extends DeviceTotalAbility {

	/**
	 * Static and shared, so setSubApplicationInfo changes the same provider the singleton was
	 * built with.
	 */
	private static IAbilityCommand cmdProvider;

	private static DeviceManager deviceManager = null;

	public DeviceManager(IAbilityCommand command, Context mContext) {
		super(command, mContext);
	}

	/**
	 * Lazy singleton: only the first Context is kept, and later calls ignore theirs.
	 */
	public static DeviceManager getInstance(Context mContext) {
		if (cmdProvider == null)
			cmdProvider = AbilityCommandFactory.getAbilityInstance(DeviceType.TY_71142);
		if (deviceManager == null)
			deviceManager = new DeviceManager(cmdProvider, mContext);
		return deviceManager;
	}

	/**
	 * Sets the command format from the sub-application info DeviceApi builds at connect time.
	 */
	public boolean setSubApplicationInfo(String subApplicationInfo) {
		return cmdProvider.setCommandFormat(subApplicationInfo);
	}

}
