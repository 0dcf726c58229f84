/*
 * Stand-in for the gfan account SDK's sign-in screen (an outside sign-in service that can't be had).
 * It checks no account: it answers RESULT_OK with the typed account name as "uid"; back answers
 * RESULT_CANCELED.
 */
package com.gfan.sdk.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class LoginActivity extends Activity {
	public EditText account;
	public Button login;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		account = new EditText(this);
		account.setHint("机锋账号");
		login = new Button(this);
		login.setText("登录");
		login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra("uid", account.getText().toString()));
				finish();
			}
		});
		layout.addView(account);
		layout.addView(login);
		setContentView(layout);
	}
}
