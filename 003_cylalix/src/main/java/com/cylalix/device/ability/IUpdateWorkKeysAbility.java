package com.cylalix.device.ability;

/**
 * Device ability for loading the three working keys and reading key check values.
 */
public interface IUpdateWorkKeysAbility extends IDeviceAbility {
    /**
     * All three keys go in one call; the result is a flag array, not one status.
     */
    boolean[] updateWorkKeys(String key1, String key2, String key3);
    String getKcv(int iIndex);
}
