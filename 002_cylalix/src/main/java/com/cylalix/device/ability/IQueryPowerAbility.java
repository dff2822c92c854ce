/*
 * Declares a power query whose result comes back as a plain int.
 */
package com.cylalix.device.ability;

public interface IQueryPowerAbility extends IDeviceAbility {

	public int queryPower();

}
