/*
 * Lists the three channels as constants with no data attached.
 */
package com.cylalix.device.facade;

/**
 * The channel initDevice opens.
 */
public enum TYDeviceType {
	AUDIO_DEVICE,
	BT_DEVICE,
	USB_DEVICE
}
