package com.cylalix.device.ability;

/**
 * TYDeviceApi.getDeviceSN passes this result, null included, to its caller.
 */
public interface IQuerySNAbility extends IDeviceAbility {
	// query device SN(terminal number)
	// return SN
	// return null,means failed
	public String getDeviceSN();
}
