/*
 * All three callbacks return void, so a listener cannot steer the upgrade.
 */
package com.cylalix.device.delegate;

/**
 * Told how a firmware upgrade goes: progress in percent, then success or failure.
 */
public interface UpgradeListener {
	void upgradeFail(int errorCode);

	void upgradeDeviceSuccess();

	void showProgress(int progress);
}
