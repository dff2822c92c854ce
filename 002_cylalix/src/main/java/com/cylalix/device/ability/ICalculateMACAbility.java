package com.cylalix.device.ability;

import java.util.HashMap;

/**
 * The trailing varargs let callers leave the timeout out.
 */
public interface ICalculateMACAbility extends IDeviceAbility{
	public HashMap<String, String> calculateMac(Object macBlock,byte calculateMode,Object... timeout);
}
