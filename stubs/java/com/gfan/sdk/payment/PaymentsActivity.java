/*
 * Stand-in for the gfan payment SDK's pay screen (an outside billing service that can't be had).
 * It shows the order it was given and always answers unpaid: RESULT_CANCELED with the order id.
 */
package com.gfan.sdk.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PaymentsActivity extends Activity {
	public Button pay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent order = getIntent();
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(this);
		text.setText("订单 " + order.getStringExtra("orderId") + "  用户 "
				+ order.getStringExtra("name") + "  金额 " + order.getStringExtra("amount"));
		pay = new Button(this);
		pay.setText("支付");
		pay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED, new Intent().putExtra("orderId", order.getStringExtra("orderId")));
				finish();
			}
		});
		layout.addView(text);
		layout.addView(pay);
		setContentView(layout);
	}
}
