/*
 * Declares a single query that returns the device PN as a string.
 */
package com.cylalix.device.ability;

public interface IQueryDevicePNAbility extends IDeviceAbility{
	public String getDevicePN();
}
