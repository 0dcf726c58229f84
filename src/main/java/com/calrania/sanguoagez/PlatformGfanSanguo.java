/*
 * Handles the gfan channel's login and payment results for the Sanguo activity. Activity results
 * come into loginSucess(int, int, Intent), which routes them by request code: a good login stores
 * the uid and opens Sanguo's url in its WebView, and other outcomes show a broadcast message.
 * pay(orderId, name, amount) starts the payment activity under PAY_REQUEST_CODE, so its result
 * comes back through the same method.
 */
package com.calrania.sanguoagez;

import android.app.Activity;
import android.content.Intent;

import com.gfan.sdk.payment.PaymentsActivity;

/**
 * 机锋区：登录结果、充值和用户标识。
 */
public class PlatformGfanSanguo extends PlatformGfan {
	/**
	 * Null until a login result carries a uid extra.
	 */
	private String uid;

	/**
	 * Sanguo.onActivityResult 把登录和支付的结果都交到这里，按请求码分开。
	 */
	public void loginSucess(int requestCode, int resultCode, Intent data) {
		if (requestCode == LOGIN_REQUEST_CODE) {
			// RESULT_OK without a uid extra counts as a failure, not a success.
			if (resultCode == Activity.RESULT_OK && data != null
					&& data.getStringExtra("uid") != null) {
				uid = data.getStringExtra("uid");
				loginSucess();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				loginCancel();
			} else {
				loginFail();
			}
		} else if (requestCode == PAY_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				Sanguo.instance.startBroadCast("充值成功");
			} else {
				Sanguo.instance.startBroadCast("充值未完成");
			}
		}
	}

	@Override
	public void loginSucess() {
		Sanguo.instance.mWebView.loadUrl(Sanguo.instance.url);
		Sanguo.instance.setContentView(Sanguo.instance.mWebView);
	}

	@Override
	public void loginCancel() {
		Sanguo.instance.startBroadCast("登录已取消");
	}

	@Override
	public void loginFail() {
		Sanguo.instance.startBroadCast("登录失败");
	}

	@Override
	public void pay(String info) {
	}

	/**
	 * The result returns through the activity's result callback under PAY_REQUEST_CODE and ends up
	 * in loginSucess(int, int, Intent).
	 */
	public void pay(String orderId, String name, String amount) {
		Intent intent = new Intent(Sanguo.instance, PaymentsActivity.class);
		intent.putExtra("orderId", orderId);
		intent.putExtra("name", name);
		intent.putExtra("amount", amount);
		Sanguo.instance.startActivityForResult(intent, PAY_REQUEST_CODE);
	}

	public String getUid() {
		return uid;
	}
}
