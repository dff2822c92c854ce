package com.cylalix.device.ability;

/**
 * Counterpart of IUpdateDeviceSubApplicationParamsAbility, which takes an Object instead.
 */
public interface IQueryDeviceSubApplicationParamsAbility extends IDeviceAbility {
	// query sub application parameters
	// return sub application parameters
	// return null,means failed
	public String getDeviceSubApplicationParams();
}
