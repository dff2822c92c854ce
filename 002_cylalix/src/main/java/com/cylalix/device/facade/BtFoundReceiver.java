/*
 * Receives discovery broadcasts and appends each new BluetoothDevice to ability.scanedDevices.
 * Other actions, a missing device extra, a null list and an already listed device are all ignored.
 * Repeat broadcasts for one device therefore leave a single entry.
 */
package com.cylalix.device.facade;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Adds each device that discovery finds to the ability's scan result.
 */
public class BtFoundReceiver extends BroadcastReceiver {
	private final AbsDeviceTotalAbility ability;

	public BtFoundReceiver(AbsDeviceTotalAbility ability) {
		this.ability = ability;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device != null && ability.scanedDevices != null && !ability.scanedDevices.contains(device)) {
				ability.scanedDevices.add(device);
			}
		}
	}
}
