/*
 * Exposes the tool's version label as one compile-time constant string.
 */
package com.cylalix.device.facade;

public class ToolVersion {
	
	public static final String TOOL_VERSION="V1.00.00"+".R"+"3771";
}
