/*
 * Declares printing either a sales slip from a template byte and a data map, or custom content;
 * each returns a boolean.
 */
package com.cylalix.device.ability;

import java.util.HashMap;

import com.cylalix.device.facade.SalesSlip;

public interface IPrintSalesSlipAbility extends IDeviceAbility {
	public boolean printSalesSlip(SalesSlip slip, HashMap<String, String> data, byte template);

	public boolean printCustomSalesSlip(byte contentType, Object contentData);
}
