/*
 * Receives each device found during a scan, then one completion call.
 */
package com.cylalix.ryxposapi.bluetooth;

public interface DeviceSearchListener {
	public void discoverOneDevice(DeviceInfo device);
	public void discoverComplete();
}
