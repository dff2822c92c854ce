package com.cylalix.device.ability;

import java.util.HashMap;

public interface ISwipeCardAbility extends IDeviceAbility {
	/**
	 * TYDeviceApi.swipeCard passes randomLen 0 and timeOutSecond 100, and omits transType.
	 */
	public HashMap<String, String> swipeCard(String amount,String timeStamp,byte randomLen,byte timeOutSecond,Object... transType);
	public HashMap<String, String> swipeCardWithTradeData(String amount,String timeStamp,byte randomLen,byte timeOutSecond,String iccData,Object... transType);
}
