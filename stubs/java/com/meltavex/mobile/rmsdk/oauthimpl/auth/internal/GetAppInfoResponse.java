/*
 * Stand-in for the sign-in SDK's "app info" API answer (oauthimpl.auth.internal.GetAppInfoResponse):
 * the id of the app's home page on the service (0 when it has none).
 */
package com.meltavex.mobile.rmsdk.oauthimpl.auth.internal;

public class GetAppInfoResponse {
	private final long pageId;

	public GetAppInfoResponse(long pageId) {
		this.pageId = pageId;
	}

	public long getPageId() {
		return pageId;
	}
}
