package com.cylalix.device.ability;

/**
 * Device ability for loading the three working keys and reading key check values.
 */
public interface IUpdateWorkKeysAbility extends IDeviceAbility {
	/**
	 * All three keys go in one call; the result is a flag array, not one status.
	 * Returns an array of flags, like queryWorkKeysUpdated, rather than a single boolean.
	 */
	public boolean[] updateWorkKeys(String tdk, String pik, String mak);
	String getKcv(int keyType);
}
