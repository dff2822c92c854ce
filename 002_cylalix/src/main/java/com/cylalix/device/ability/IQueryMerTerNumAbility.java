package com.cylalix.device.ability;

import java.util.HashMap;

/**
 * TYDeviceApi.getMerTerNum hands this map, or null, straight to its caller.
 */
public interface IQueryMerTerNumAbility extends IDeviceAbility {
	// query Merchent number and Terminal number
	// return null,means failed
	public HashMap<String, String> getMerTerNum();
}
