/*
 * Pushes an AID list, typed as Object, to the device with a boolean result.
 */
package com.cylalix.device.ability;

public interface IUpdateAIDAbility extends IDeviceAbility {
	// update AID
	public boolean updateAID(Object aidList);
}
