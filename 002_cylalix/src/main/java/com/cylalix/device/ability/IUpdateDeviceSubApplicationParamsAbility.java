/*
 * Writes sub-application parameters given as Object, the counterpart of the string query.
 */
package com.cylalix.device.ability;

public interface IUpdateDeviceSubApplicationParamsAbility extends IDeviceAbility {
	// update sub application parameters
	public boolean updateDeviceSubApplicationParams(Object subParams);
}
