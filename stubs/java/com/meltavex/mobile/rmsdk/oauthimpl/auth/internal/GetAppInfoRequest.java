/*
 * Stand-in for the sign-in SDK's "app info" API request (oauthimpl.auth.internal.GetAppInfoRequest),
 * sent through RMConnectCenter.request.
 */
package com.meltavex.mobile.rmsdk.oauthimpl.auth.internal;

public class GetAppInfoRequest {
	public static final String METHOD = "app.getInfo";

	private GetAppInfoRequest() {
	}

	public static class Builder {
		public GetAppInfoRequest create() {
			return new GetAppInfoRequest();
		}
	}
}
