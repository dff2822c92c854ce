package com.cylalix.tymposapi;

public class ToolVersion {

    /**
     * Kept apart from com.cylalix.device.facade.ToolVersion, which holds a different string.
     */
    public static final String TOOL_VERSION = "V1.00.03.R5868";
}
