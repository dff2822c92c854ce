/*
 * Lists the two TY device models plus an Empty value.
 */
package com.cylalix.device.command;

public enum DeviceType {
	TY_71143,
	TY_71142,
	Empty
}
