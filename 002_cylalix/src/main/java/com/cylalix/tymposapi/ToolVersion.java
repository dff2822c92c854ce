package com.cylalix.tymposapi;

/**
 * A compile-time constant, so classes that read it inline the value.
 */
public class ToolVersion {

	// 工具版本号
	public final static String TOOL_VERSION = "V1.00.00.R96335M";
}
