// Stand-in for the settings class of the vendor's Bluetooth classic library (not shipped):
// the adapter in use, the connection flag BlueToothManage keeps, and the chosen terminal type.
package com.cylalix.bluetooth.manage.util;

import android.bluetooth.BluetoothAdapter;

public class BlueToothConfig {

	/** True exactly while BlueToothManage holds a connected socket. */
	public static boolean BT_CONN_STATE = false;

	public static BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	public static void cancelDiscovery() {
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.cancelDiscovery();
		}
	}

	public static void setTargetDeviceType(String deviceType) {
	}
}
