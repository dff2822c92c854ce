/*
 * Hands an upgrade file as bytes, plus an UpgradeListener, to the device, with a boolean result.
 */
package com.cylalix.device.ability;

import com.cylalix.device.delegate.UpgradeListener;

public interface IUpgradeDeviceAbility extends IDeviceAbility{
	public boolean upgradeDevice(byte[] file,UpgradeListener upgradeListener);
}
