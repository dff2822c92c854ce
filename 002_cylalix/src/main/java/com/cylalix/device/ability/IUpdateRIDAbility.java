/*
 * Pushes a RID list, typed as Object, to the device with a boolean result.
 */
package com.cylalix.device.ability;

public interface IUpdateRIDAbility extends IDeviceAbility {
	// update RID
	public boolean updateRID(Object ridList);
}
