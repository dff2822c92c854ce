package com.cylalix.device.ability;

/**
 * TYDeviceApi.getDeviceCSN returns this value unchanged, null included.
 */
public interface IQueryCSNAbility extends IDeviceAbility {
	// query device CSN(secure authentication data)
	// return card sequence number
	// return null,means failed
	public String getDeviceCSN();

}
