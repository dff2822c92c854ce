// Stand-in for the link-state helper of the vendor's Bluetooth classic library (not shipped).
package com.cylalix.bluetooth.manage.util;

public class BlueToothUtil {

	/** True exactly while the link to the terminal is up (BlueToothManage keeps it). */
	public static boolean ACL_BT_CONN_STATE = false;
}
