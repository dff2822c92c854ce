package com.cylalix.device.ability;

public interface IUpdateWorkKeysAbility extends IDeviceAbility {
	/**
	 * Returns an array of flags, like queryWorkKeysUpdated, rather than a single boolean.
	 */
	public boolean[] updateWorkKeys(String pinKey, String macKey, String tdk);
    String getKcv(int iIndex);
}
