/*
 * Partial Platform implementation. login opens the SDK's LoginActivity through
 * Sanguo.instance.startActivityForResult with LOGIN_REQUEST_CODE, so the result returns to that
 * activity's onActivityResult. Subclasses supply pay and the login success, cancel and fail
 * callbacks; the other methods do nothing, and isLogined always returns false.
 */
package com.calrania.sanguoagez;

import android.content.Intent;

import com.gfan.sdk.account.LoginActivity;

public abstract class PlatformGfan implements Platform {
	static final int LOGIN_REQUEST_CODE = 100;
	static final int PAY_REQUEST_CODE = 101;

	public abstract void loginSucess();

	public void init() {
	}

	public void login() {
		Intent intent = new Intent(Sanguo.instance, LoginActivity.class);
		intent.putExtra("com.mappn.sdk.loginactivity.flag", 0);
		Sanguo.instance.startActivityForResult(intent, LOGIN_REQUEST_CODE);
	}

	public void relogin() {
	}

	public void logout() {
	}

	public abstract void pay(String info);

	public void feedBack() {
	}

	public boolean isLogined() {
		return false;
	}

	public void exitPlatform() {
	}

	public void enterUserCenter() {
	}

	public abstract void loginCancel();

	public abstract void loginFail();
}
