/*
 * Stand-in for the sign-in SDK's "become a fan of a page" API request
 * (oauthimpl.auth.internal.BecomeFanRequest), sent through RMConnectCenter.request.
 */
package com.meltavex.mobile.rmsdk.oauthimpl.auth.internal;

public class BecomeFanRequest {
	public static final String METHOD = "pages.becomeFan";

	private final long pageId;

	private BecomeFanRequest(long pageId) {
		this.pageId = pageId;
	}

	public long getPageId() {
		return pageId;
	}

	public static class Builder {
		private final long pageId;

		public Builder(long pageId) {
			this.pageId = pageId;
		}

		public BecomeFanRequest create() {
			return new BecomeFanRequest(pageId);
		}
	}
}
