/*
 * Library version string returned by BLECommandController.getLibVersion.
 */
package com.cylalix.ryxposapi.bluetooth;

public class ToolVersion {

	public static final String TOOL_VERSION = "V1.00.00.R5936";

}
