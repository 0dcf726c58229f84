/*
 * Stand-in for the sign-in SDK's user-centre screen (tinyclient.TinyClientActivity): shows who is
 * signed in to the sign-in service.
 */
package com.meltavex.mobile.tinyclient;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.meltavex.mobile.rmsdk.core.RMConnectCenter;
import com.meltavex.mobile.rmsdk.core.base.UserInfo;

public class TinyClientActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UserInfo ui = RMConnectCenter.getInstance(this).getUserInfo();
		TextView text = new TextView(this);
		text.setText(ui == null ? "未登录" : "用户 " + ui.getUserId());
		setContentView(text);
	}
}
