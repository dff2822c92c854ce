/*
 * Declares one query that returns the hardware version as text.
 */
package com.cylalix.device.ability;

public interface IQueryHardwareVersionAbility extends IDeviceAbility {
	// Query hardware version
	public String getHardwareVersion();
}
