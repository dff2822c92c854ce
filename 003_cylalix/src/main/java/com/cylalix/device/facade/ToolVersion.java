package com.cylalix.device.facade;

/**
 * Distinct from com.cylalix.tymposapi.ToolVersion; the two version strings differ.
 */
public class ToolVersion {
	
	public static final String TOOL_VERSION = "V1.00.00.R105068M";
}
