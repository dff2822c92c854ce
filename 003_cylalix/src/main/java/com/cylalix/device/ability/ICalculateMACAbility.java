package com.cylalix.device.ability;

import java.util.HashMap;

/**
 * Device ability that computes a MAC over caller data with a chosen master key index.
 */
public interface ICalculateMACAbility extends IDeviceAbility {
    /**
     * Results come back as a named map; callers read single entries from it.
     */
    HashMap<String,String> calculateMac(int mkIndex, Object macData, int macMode, Object... objects);
}
