package com.calrania.sanguoagez;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Not part of the suite (its name matches no test pattern). Run by
 * mvn -q test -Dtest=ShowStartUp -Dsurefire.failIfNoSpecifiedTests=false
 * it starts the app against the stand-in server and prints what the screen shows after start-up.
 */
public class ShowStartUp extends SanguoCase {
	@Test
	public void show() throws Exception {
		start();
		System.out.println("screen:");
		print(app.findViewById(android.R.id.content), "  ");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
		}
		IntentForResult next = shadowOf(app).getNextStartedActivityForResult();
		if (next != null) {
			System.out.println("started for result: " + next.intent.getComponent().getClassName());
		}
	}

	static void print(View view, String indent) {
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
