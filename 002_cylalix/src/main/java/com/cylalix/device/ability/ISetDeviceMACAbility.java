/*
 * Sets the device MAC address from a string and reports success as a boolean.
 */
package com.cylalix.device.ability;

public interface ISetDeviceMACAbility extends IDeviceAbility{
	public boolean setDeviceMAC(String macAddr);
}
