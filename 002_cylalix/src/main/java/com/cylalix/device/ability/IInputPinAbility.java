package com.cylalix.device.ability;

import java.util.HashMap;

public interface IInputPinAbility extends IDeviceAbility {
	/**
	 * otherParams is varargs; TYDeviceApi.requestPin omits it entirely.
	 */
	public HashMap<String, String> getEncPinblock(String userCardNum,byte pinMode,Object... otherParams);
}
