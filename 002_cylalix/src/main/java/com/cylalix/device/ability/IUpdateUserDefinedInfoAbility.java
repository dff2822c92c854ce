/*
 * Writes data into the user-defined segment chosen by segIndex, the same index the query takes.
 */
package com.cylalix.device.ability;

public interface IUpdateUserDefinedInfoAbility extends IDeviceAbility {
	public boolean updateUserDefinedInfo(Object data, byte segIndex);
}
