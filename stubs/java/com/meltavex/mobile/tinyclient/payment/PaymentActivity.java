/*
 * Stand-in for the sign-in SDK's payment screen (tinyclient.payment.PaymentActivity): start(...)
 * opens it with the order; like every billing stand-in here it takes no payment and answers
 * RESULT_CANCELED (unpaid).
 */
package com.meltavex.mobile.tinyclient.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {
	public static final int REQUEST_CODE = 0x7a01;

	public static void start(Context context, String method, String version, String appId,
			String signType, String orderNo, String goodsTitle, long amount, long goodsCount,
			String platform, String time, long total, String extra1, String extra2, String extra3,
			String appKey) {
		Intent intent = new Intent(context, PaymentActivity.class);
		intent.putExtra("method", method);
		intent.putExtra("version", version);
		intent.putExtra("app_id", appId);
		intent.putExtra("sign_type", signType);
		intent.putExtra("order_no", orderNo);
		intent.putExtra("goods_title", goodsTitle);
		intent.putExtra("amount", amount);
		intent.putExtra("goods_count", goodsCount);
		intent.putExtra("platform", platform);
		intent.putExtra("time", time);
		intent.putExtra("total", total);
		if (context instanceof Activity) {
			((Activity) context).startActivityForResult(intent, REQUEST_CODE);
		} else {
			context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED, new Intent().putExtra("order_no", getIntent().getStringExtra("order_no")));
		finish();
	}
}
