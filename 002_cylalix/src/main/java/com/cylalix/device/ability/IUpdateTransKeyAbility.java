/*
 * Loads a trans key given as Object, with a boolean reporting success.
 */
package com.cylalix.device.ability;

public interface IUpdateTransKeyAbility extends IDeviceAbility {
	// update transkey
	public boolean updateTransKey(Object transKey);
}
