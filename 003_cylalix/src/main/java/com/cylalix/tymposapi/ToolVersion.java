package com.cylalix.tymposapi;

/**
 * Distinct from com.cylalix.device.facade.ToolVersion; the two version strings differ.
 */
public class ToolVersion {
	
	public static final String TOOL_VERSION = "V1.00.00.R105021M";
}
