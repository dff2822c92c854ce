package com.cylalix.device.facade;

public class ToolVersion {

    /**
     * Fixed version string, distinct from the one in com.cylalix.tymposapi.ToolVersion.
     */
    public static final String TOOL_VERSION = "V1.00.00.R5424";
}
