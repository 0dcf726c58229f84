/*
 * Stand-in for the account-manager app on the device (com.meltavex.renren_account_management.
 * RenrenAccountManager) that SSO reaches by reflection: it keeps the accounts signed in on this
 * device and, for a login, gets an access token for the first of them from the sign-in service
 * (manifest meta-data RENREN_SERVER, this machine's stand-in server).
 */
package com.meltavex.renren_account_management;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.meltavex.mobile.rmsdk.core.RMConnectCenter;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class RenrenAccountManager {
	public interface LoginCallback {
		void loginSuccess(boolean isFromHD);

		void loginFail(LoginError error);
	}

	public enum LoginError {
		NO_ACCOUNT, REFUSED
	}

	/** The accounts signed in to the account-manager app on this device, first one used to log in. */
	public static final List<String> ACCOUNTS = new ArrayList<String>();

	private final String apiKey;
	private final String scope;
	private final String server;
	private volatile String accessToken;
	private volatile String grantedScope;

	public RenrenAccountManager(Activity activity, String apiKey, String scope) {
		this.apiKey = apiKey;
		this.scope = scope;
		String s = null;
		try {
			Bundle meta = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			s = meta == null ? null : meta.getString("RENREN_SERVER");
		} catch (PackageManager.NameNotFoundException e) {
		}
		server = s;
	}

	/** The manager app is present whenever this class is. */
	public boolean hasAccountManager() {
		return true;
	}

	public String[] getSSOAccounts() {
		synchronized (ACCOUNTS) {
			return ACCOUNTS.toArray(new String[ACCOUNTS.size()]);
		}
	}

	/**
	 * Starts the login on a worker thread and answers true; the callback hears the result.
	 */
	public boolean login(final LoginCallback callback) {
		new Thread() {
			@Override
			public void run() {
				String account;
				synchronized (ACCOUNTS) {
					account = ACCOUNTS.isEmpty() ? null : ACCOUNTS.get(0);
				}
				if (account == null) {
					callback.loginFail(LoginError.NO_ACCOUNT);
					return;
				}
				try {
					JSONObject answer = new JSONObject(post("/token", "account=" + enc(account)
							+ "&client_id=" + enc(apiKey) + "&scope=" + enc(scope)));
					grantedScope = answer.optString("scope", null);
					accessToken = answer.getString("access_token");
				} catch (Exception e) {
					callback.loginFail(LoginError.REFUSED);
					return;
				}
				callback.loginSuccess(false);
			}
		}.start();
		return true;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getScope() {
		return grantedScope;
	}

	/** Gives the token back to the service and forgets it. */
	public void logout() {
		String token = accessToken;
		accessToken = null;
		grantedScope = null;
		if (token != null) {
			try {
				post("/logout", "access_token=" + enc(token));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static String enc(String s) throws IOException {
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}

	private String post(String path, String form) throws IOException {
		return new String(RMConnectCenter.fetch(server + path, "POST", form), "UTF-8");
	}
}
