/*
 * Declares one query that returns the device version as text.
 */
package com.cylalix.device.ability;

public interface IQueryDeviceVersionAbility extends IDeviceAbility {
	// Query device version
	public String getDeviceVersion();
}
