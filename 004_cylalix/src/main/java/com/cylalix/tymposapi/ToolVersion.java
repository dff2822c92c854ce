/*
 * Holds the version string that DeviceApi.getVersion returns.
 */
package com.cylalix.tymposapi;

public class ToolVersion {
    /** sdk版本号 **/
	public static final String TOOL_VERSION = "V1.00.00.R3772";

}
