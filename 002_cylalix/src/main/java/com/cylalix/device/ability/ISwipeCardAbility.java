/*
 * Reads a card for an amount and timestamp with a byte trade type and timeout; the second variant
 * also passes ICC data, and both return a string map.
 */
package com.cylalix.device.ability;

import java.util.HashMap;

public interface ISwipeCardAbility extends IDeviceAbility {
	/**
	 * TYDeviceApi.swipeCard passes tradeType 0 and timeOutSecond 100, and omits otherParams.
	 */
	public HashMap<String, String> swipeCard(String amount,String timeStamp,byte tradeType,byte timeOutSecond,Object... otherParams);
	public HashMap<String, String> swipeCardWithTradeData(String amount,String timeStamp,byte tradeType,byte timeOutSecond,String iccData,Object... otherParams);
}
