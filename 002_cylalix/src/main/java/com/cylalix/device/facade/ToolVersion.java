package com.cylalix.device.facade;

public class ToolVersion {
	
	/**
	 * As a static final String constant this is inlined into callers, which must be recompiled to
	 * see a new value.
	 */
	public static final String TOOL_VERSION = "V1.00.00.R96335M";
}
