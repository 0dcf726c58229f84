/*
 * Stand-in for the sign-in SDK's signed-in user record (core.base.UserInfo): the access token and
 * scope that a login gives, and the user id and session key that verifying the token gives.
 */
package com.meltavex.mobile.rmsdk.core.base;

public class UserInfo {
	private String accessToken;
	private String scope;
	private long userId;
	private String sessionKey;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}
}
