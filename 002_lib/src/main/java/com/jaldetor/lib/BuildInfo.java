/*
 * Compile-time build constants. DEBUG is false here, and the other classes pass it as the debug
 * flag to LogUtil.log.
 */
package com.jaldetor.lib;

public final class BuildInfo {
	public static final boolean DEBUG = false;
	public static final String PACKAGE_NAME = "com.jaldetor.lib";
	@Deprecated
	public static final String LEGACY_PACKAGE_NAME = "com.jaldetor.lib";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "";
	public static final int VERSION_CODE = 11603;
	public static final String VERSION_NAME = "1.16.03R";
}
