package com.calrania.sanguoagez;

import android.content.Intent;

import com.meltavex.mobile.rmsdk.core.RMConnectCenter;
import com.meltavex.mobile.rmsdk.oauthimpl.auth.internal.LoginLogic;
import com.meltavex.mobile.rmsdk.oauthimpl.auth.internal.SSO;

/**
 * The renren platform: login through the sign-in SDK's SSO; on success the WebView opens
 * Sanguo's url. Channel answers gfan, so Sanguo reaches this class only in its renren branches.
 */
public class PlatformRenRenSanguo {
	static final int LOGIN_REQUEST_CODE = 200;

	public RMConnectCenter mRMCenter;
	private SSO sso;

	public void init() {
		mRMCenter = RMConnectCenter.getInstance(Sanguo.instance);
		sso = new SSO(Sanguo.instance, new LoginLogic());
		sso.setLoginListener(new RMConnectCenter.LoginListener() {
			public void onLoginSuccess() {
				Sanguo.instance.mWebView.loadUrl(Sanguo.instance.url);
				Sanguo.instance.setContentView(Sanguo.instance.mWebView);
			}

			public void onLoginCanceled() {
			}
		});
	}

	public void login() {
		sso.login(LOGIN_REQUEST_CODE, mRMCenter.getApiKey(), null, mRMCenter.getRequestAccessScopes());
	}

	public void logout() {
		sso.logout();
	}

	public void loginSucess(int requestCode, int resultCode, Intent data) {
		sso.onActivityResult(requestCode, resultCode, data);
	}
}
