package com.cylalix.ryxposapi.adi;

import android.content.Context;

import com.cylalix.device.command.AbilityCommandFactory;
import com.cylalix.device.command.DeviceType;
import com.cylalix.device.command.IAbilityCommand;
import com.cylalix.device.facade.DeviceTotalAbility;

public class TyDeviceAbility extends DeviceTotalAbility{
	
	private static TyDeviceAbility instance;
	private static IAbilityCommand abilityCommand = null;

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
	public boolean applyCommandFormat(Object adapter){
		
		return abilityCommand.setCommandFormat(adapter);
	}

}
