package com.cylalix.device.ability;

/**
 * The reading side; IUpdateBatchFlowNumAbility writes the value back as one string.
 */
public interface IQueryBatchFlowNumAbility extends IDeviceAbility {
	// query the batch number and flow number
	public String getBatchFlowNum();

}
