/*
 * Writes merchant and terminal numbers as one string, while the query returns a map.
 */
package com.cylalix.device.ability;

public interface IUpdateTerMerNumAbility extends IDeviceAbility{
	public boolean updateMerTerNum(String merTerNum);
}
