/*
 * Stand-in for the sign-in SDK's record of the calling app (what RMConnectCenter.getAppInfo()
 * answers): here only the time the SDK session started.
 */
package com.meltavex.mobile.rmsdk.core.base;

public class AppInfo {
	private long sdkStartTime;

	public void setSDKStartTime(long sdkStartTime) {
		this.sdkStartTime = sdkStartTime;
	}
}
