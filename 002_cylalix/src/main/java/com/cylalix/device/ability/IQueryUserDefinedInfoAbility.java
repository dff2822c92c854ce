/*
 * Reads user-defined info from the device, one segment chosen by a byte index.
 */
package com.cylalix.device.ability;

public interface IQueryUserDefinedInfoAbility extends IDeviceAbility {
	public String getUserDefinedInfo(byte segIndex);
}
