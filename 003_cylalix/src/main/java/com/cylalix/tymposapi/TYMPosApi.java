package com.cylalix.tymposapi;

import android.content.Context;

import com.cylalix.device.command.AbilityCommandFactory;
import com.cylalix.device.command.DeviceType;
import com.cylalix.device.command.IAbilityCommand;
import com.cylalix.device.facade.DeviceTotalAbility;

public class TYMPosApi extends DeviceTotalAbility {

	/**
	 * Static and shared, so setDeviceComParams changes the same provider the singleton was built
	 * with.
	 */
	private static IAbilityCommand cmdProvider;

	private static TYMPosApi tymPosAPI = null;

	public TYMPosApi(IAbilityCommand temp, Context mContext) {
		super(temp, mContext);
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

}
