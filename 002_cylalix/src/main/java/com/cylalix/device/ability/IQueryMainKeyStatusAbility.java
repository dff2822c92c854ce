package com.cylalix.device.ability;

/**
 * A primitive boolean cannot report a failed query apart from "not updated".
 */
public interface IQueryMainKeyStatusAbility extends IDeviceAbility {
	//  query master key update status
	public boolean queryMainKeyUpdated();
}
