/*
 * Sends a trade response code to the device and returns a string map.
 */
package com.cylalix.device.ability;

import java.util.HashMap;

public interface ITradeResponseAbility extends IDeviceAbility {
	public HashMap<String, String> tradeResponse(String responseCode);
}
