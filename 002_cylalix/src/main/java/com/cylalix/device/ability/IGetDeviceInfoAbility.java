/*
 * Returns device details as a raw HashMap, so entries come back untyped.
 */
package com.cylalix.device.ability;

import java.util.HashMap;

public interface IGetDeviceInfoAbility extends IDeviceAbility{
	@SuppressWarnings("rawtypes")
	public HashMap getDeviceInfo();
}
