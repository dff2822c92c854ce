/*
 * Holds this library's version label as a string constant.
 */
package com.cylalix.adiplugins;

public class VersionInfo {
	public static final String VERSION ="V1.00.00.R3683";
}
