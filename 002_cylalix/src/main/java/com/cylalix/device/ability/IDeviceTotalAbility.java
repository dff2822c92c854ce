/*
 * Gathers the ability interfaces into one type that adds no methods of its own, so one
 * implementation must supply every ability method, from card swipe and PIN entry through key
 * updates, MAC calculation, trade response and device upgrade, and callers can hold a single
 * reference for all of them.
 */
package com.cylalix.device.ability;

public interface IDeviceTotalAbility 
	extends ISwipeCardAbility,
			IQueryPowerAbility,
			IInputPinAbility,
			IQuerySNAbility,
			IQueryCSNAbility,
			IConfirmTransactionAbility,
			IUpdateAIDAbility,
			IUpdateRIDAbility,
			IQueryMerTerNumAbility,
			ISetDeviceNameAbility,
			ISetDeviceMACAbility,
			IQueryWorkKeysStatusAbility,
			IUpdateWorkKeysAbility,
			ICalculateMACAbility,
			ITradeResponseAbility,
			IQueryMainKeyStatusAbility,
			IQueryBatchFlowNumAbility,
			IUpdateTerMerNumAbility,
			IUpdateBatchFlowNumAbility,
			IUpdateTransKeyAbility,
			IUpdateUserDefinedInfoAbility,
			IQueryUserDefinedInfoAbility,
			IQueryDeviceSubApplicationParamsAbility,
			IUpdateDeviceSubApplicationParamsAbility,
			IUpdateMainKeyAbility,
			IQueryDevicePNAbility,
			IQueryDeviceVersionAbility,
			IQueryHardwareVersionAbility,
			IPrintSalesSlipAbility,IUpgradeDeviceAbility,
			IGetDeviceInfoAbility{
	
}
