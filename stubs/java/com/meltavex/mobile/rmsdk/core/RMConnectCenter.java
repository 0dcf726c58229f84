/*
 * Stand-in for the sign-in SDK's central object (core.RMConnectCenter): holds the app's key and
 * scopes (manifest meta-data RENREN_API_KEY, RENREN_SCOPES), the signed-in user, and talks to the
 * sign-in service, whose address is the meta-data RENREN_SERVER (this machine's stand-in server).
 */
package com.meltavex.mobile.rmsdk.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.meltavex.mobile.rmsdk.core.base.AppInfo;
import com.meltavex.mobile.rmsdk.core.base.UserInfo;
import com.meltavex.mobile.rmsdk.oauthimpl.auth.internal.BecomeFanRequest;
import com.meltavex.mobile.rmsdk.oauthimpl.auth.internal.GetAppInfoRequest;
import com.meltavex.mobile.rmsdk.oauthimpl.auth.internal.GetAppInfoResponse;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class RMConnectCenter {
	/** What a login reports to the app. */
	public interface LoginListener {
		void onLoginSuccess();

		void onLoginCanceled();
	}

	private static RMConnectCenter instance;

	private final String apiKey;
	private final String scopes;
	private final String server;
	private final AppInfo appInfo = new AppInfo();
	private UserInfo userInfo;

	private RMConnectCenter(Context context) {
		Bundle meta = null;
		try {
			meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (meta == null) {
			meta = new Bundle();
		}
		apiKey = meta.getString("RENREN_API_KEY");
		scopes = meta.getString("RENREN_SCOPES");
		server = meta.getString("RENREN_SERVER");
	}

	public static synchronized RMConnectCenter getInstance(Context context) {
		if (instance == null) {
			instance = new RMConnectCenter(context.getApplicationContext());
		}
		return instance;
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getRequestAccessScopes() {
		return scopes;
	}

	public AppInfo getAppInfo() {
		return appInfo;
	}

	public synchronized UserInfo getUserInfo() {
		return userInfo;
	}

	public synchronized void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	/**
	 * Asks the service whose token the signed-in user holds and fills in the user id and session
	 * key. Returns false when there is no token or the service refuses it.
	 */
	public boolean verify() {
		UserInfo ui = getUserInfo();
		if (ui == null || ui.getAccessToken() == null) {
			return false;
		}
		JSONObject answer = call("users.getLoggedInUser", null);
		if (answer == null) {
			return false;
		}
		ui.setUserId(answer.optLong("uid"));
		ui.setSessionKey(answer.optString("session_key", null));
		return true;
	}

	/** The stand-in service has no error-message list to load. */
	public void updateErrorMsgList() {
	}

	public GetAppInfoResponse request(GetAppInfoRequest request) {
		JSONObject answer = call(GetAppInfoRequest.METHOD, null);
		return answer == null ? null : new GetAppInfoResponse(answer.optLong("page_id"));
	}

	/** True when the service accepted the signed-in user as a fan of the page. */
	public boolean request(BecomeFanRequest request) {
		JSONObject answer = call(BecomeFanRequest.METHOD, "page_id=" + request.getPageId());
		return answer != null && answer.optInt("result") == 1;
	}

	/**
	 * Fetches a URL (GET, or another method with the params as a form body) and answers its body
	 * as byte[] or String. Throws IOException when the fetch fails or answers other than 200.
	 */
	public Object getResource(Class<?> type, String url, String method, Bundle params)
			throws IOException {
		StringBuilder form = new StringBuilder();
		if (params != null) {
			for (String key : params.keySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(key, "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
			}
		}
		byte[] body = fetch(url, method, form.length() > 0 ? form.toString() : null);
		return type == String.class ? new String(body, "UTF-8") : body;
	}

	/** Calls a method of the service's REST route with the user's token; null when it fails. */
	private JSONObject call(String method, String extra) {
		try {
			UserInfo ui = getUserInfo();
			String form = "method=" + method + "&api_key=" + URLEncoder.encode(String.valueOf(apiKey), "UTF-8")
					+ "&access_token=" + URLEncoder.encode(ui == null ? "" : String.valueOf(ui.getAccessToken()), "UTF-8")
					+ (extra == null ? "" : "&" + extra);
			return new JSONObject(new String(fetch(server + "/restserver", "POST", form), "UTF-8"));
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] fetch(String url, String method, String form) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod(method == null ? "GET" : method);
			if (form != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " from " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				bytes.write(buf, 0, n);
			}
			in.close();
			return bytes.toByteArray();
		} finally {
			conn.disconnect();
		}
	}
}
