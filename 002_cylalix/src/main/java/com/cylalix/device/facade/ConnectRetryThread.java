/*
 * Makes up to three attempts, 5 s apart, to report the phone through
 * ADIPlugin.uploadUnsupportPhone, and stops at the first one where the network check passes and
 * the reply is non-empty. The third failure still sleeps 5 s before the thread ends.
 */
package com.cylalix.device.facade;

import android.os.SystemClock;
import android.util.Log;

import com.cylalix.adiplugins.ADIPlugin;

/**
 * Started after an audio connection failed: reports the phone model to the configuration server
 * as unsupported, retrying while the network or the server is not reachable.
 */
public class ConnectRetryThread extends Thread {
	private final AbsDeviceTotalAbility ability;

	public ConnectRetryThread(AbsDeviceTotalAbility ability) {
		this.ability = ability;
	}

	@Override
	public void run() {
		for (int i = 0; i < 3; i++) {
			// The && skips the upload entirely while checkNetState is false.
			if (ability.checkNetState() && ADIPlugin.uploadUnsupportPhone("1", "D20063240", null).length() > 0) {
				Log.d("ConnectRetryThread", "unsupported phone reported");
				return;
			}
			SystemClock.sleep(5000);
		}
	}
}
