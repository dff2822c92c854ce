package com.cylalix.device.ability;

import java.util.HashMap;

/**
 * Device ability that computes a MAC over caller data with a chosen master key index.
 * The trailing varargs let callers leave the random number out.
 */
public interface ICalculateMACAbility extends IDeviceAbility{
	public HashMap<String, String> calculateMac(Object macBlock,byte calculateMode,Object... randomNum);

	/**
	 * Results come back as a named map; callers read single entries from it.
	 */
	HashMap<String,String> calculateMac(int mkIndex, Object macData, int macMode, Object... objects);
}
