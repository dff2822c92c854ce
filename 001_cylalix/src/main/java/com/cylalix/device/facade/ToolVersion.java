package com.cylalix.device.facade;

/**
 * 
 * 类名: ToolVersion
 * 功能: 工具版本
 *
 */
public class ToolVersion {
	/**
	 * Version string of this tool, kept as a single constant.
	 */
	public static final String TOOL_VERSION = "V1.00.00.R5930";
}
