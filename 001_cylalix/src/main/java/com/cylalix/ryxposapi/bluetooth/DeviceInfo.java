/*
 * One discovered Bluetooth device: its address as identifier, plus its name.
 */
package com.cylalix.ryxposapi.bluetooth;

public class DeviceInfo {
	public String identifier;
	public String name;
}
