/*
 * Writes a batch and flow number string, the counterpart of getBatchFlowNum.
 */
package com.cylalix.device.ability;

public interface IUpdateBatchFlowNumAbility extends IDeviceAbility {
	public boolean updateBatchFlowNum(String batchFlowNum);
}
