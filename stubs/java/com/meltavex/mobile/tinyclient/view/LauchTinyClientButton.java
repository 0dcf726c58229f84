/*
 * Stand-in for the sign-in SDK's floating centre button (tinyclient.view.LauchTinyClientButton):
 * an image button that opens the user centre (TinyClientActivity) when tapped.
 */
package com.meltavex.mobile.tinyclient.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.meltavex.mobile.tinyclient.TinyClientActivity;

public class LauchTinyClientButton extends ImageView {
	public LauchTinyClientButton(final Context context) {
		super(context);
		setClickable(true);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(context, TinyClientActivity.class));
			}
		});
	}

	public void setButtonImage(int resId) {
		setImageResource(resId);
	}
}
