/*
 * Stand-in for the sign-in SDK's logout dispatcher (oauthimpl.auth.LogoutBroadCastDispactcher):
 * tells the app's other SDK parts that the user logged out (a broadcast) and keeps whether the
 * last SSO login came from the HD client.
 */
package com.meltavex.mobile.rmsdk.oauthimpl.auth;

import android.content.Context;
import android.content.Intent;

import com.meltavex.mobile.rmsdk.core.RMConnectCenter;

public class LogoutBroadCastDispactcher {
	public static final String ACTION_LOGOUT = "com.meltavex.mobile.rmsdk.ACTION_LOGOUT";
	private static final String PREFS = "rmsdk_login";
	private static final String KEY_FROM_HD = "login_from_hd";

	/** Forgets the signed-in user and broadcasts the logout. */
	public static void logout(Context context) {
		RMConnectCenter.getInstance(context).setUserInfo(null);
		Intent intent = new Intent(ACTION_LOGOUT);
		intent.putExtra(KEY_FROM_HD, context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
				.getBoolean(KEY_FROM_HD, false));
		context.sendBroadcast(intent);
	}

	public static void setLoginFromHD(Context context, boolean fromHD) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putBoolean(KEY_FROM_HD, fromHD).commit();
	}
}
