package com.cylalix.device.ability;

/**
 * TYDeviceApi.getWorkKeyUpdatedStatus returns this array unchanged.
 */
public interface IQueryWorkKeysStatusAbility extends IDeviceAbility {
	// query workkeys(pik,mak) update status
	public boolean[] queryWorkKeysUpdated();

}
