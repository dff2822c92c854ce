/*
 * Sets the device name from a string and reports success as a boolean.
 */
package com.cylalix.device.ability;

public interface ISetDeviceNameAbility extends IDeviceAbility{
	public boolean setDeviceName(String devName);
}
