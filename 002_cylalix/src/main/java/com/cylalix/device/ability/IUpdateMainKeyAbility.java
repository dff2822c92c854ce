/*
 * Loads a main key passed as Object and reports success as a boolean.
 */
package com.cylalix.device.ability;

public interface IUpdateMainKeyAbility extends IDeviceAbility{
	public boolean updateMainKey(Object mainKey);
}
