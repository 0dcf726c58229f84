/*
 * Tests Sanguo's login, payment and exit flows by playing the activity-result round trip by hand.
 * next() takes the activity the app started for result and checks its class and request code. The
 * test then builds that activity from the same intent and clicks inside it, and answer() feeds its
 * result back to the app. login() is the shared path for later tests: launch opens LoginActivity
 * once, and the gfanlogin button opens it again.
 */
package com.calrania.sanguoagez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gfan.sdk.account.LoginActivity;
import com.gfan.sdk.payment.PaymentsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class GfanTest extends SanguoCase {

	/** The app's next activity-for-result, checked to be the given screen. */
	IntentForResult next(Class<?> screen, int requestCode) {
		// Each call consumes one intent, so successive calls check started activities in the order
		// they were started.
		IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		return started;
	}

	/** Hands the screen's answer back to the app as the system would. */
	void answer(IntentForResult started, Activity screen) {
		ShadowActivity s = shadowOf(screen);
		// receiveResult delivers the result to the app's result handling, and idle() then runs
		// whatever that handling posts.
		shadowOf(app).receiveResult(started.intent, s.getResultCode(), s.getResultIntent());
		idle();
	}

	void login(String name) throws Exception {
		start();
		// The LoginActivity started by launch is consumed here, so the check after the click sees
		// the one the button starts.
		next(LoginActivity.class, PlatformGfan.LOGIN_REQUEST_CODE);
		app.findViewById(R.id.gfanlogin).performClick();
		IntentForResult started = next(LoginActivity.class, PlatformGfan.LOGIN_REQUEST_CODE);
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
		screen.account.setText(name);
		screen.login.performClick();
		answer(started, screen);
	}

	@Test
	public void loginKeepsUidAndShowsGamePageCancelDoesNot() throws Exception {
		start();
		IntentForResult started = next(LoginActivity.class, PlatformGfan.LOGIN_REQUEST_CODE);
		// The screen is answered untouched, with whatever result it sets by default. The app must
		// then show the toast checked below and keep no uid.
		answer(started, Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get());
		assertEquals("登录已取消", ShadowToast.getTextOfLatestToast());
		assertNull(app.getGfanUid());

		login("zhangsan");
		assertEquals("zhangsan", app.getGfanUid());
		// After login, the web view becomes the content's first child and loads the logingfan.html
		// asset.
		assertSame(app.mWebView, ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals("file:///android_asset/logingfan.html", shadowOf(app.mWebView).getLastLoadedUrl());
	}

	@Test
	public void deltaCreatesOrderAndPaysUnpaidBadAmountDoesNothing() throws Exception {
		login("zhangsan");
		// The fourth argument is the amount. "10" must reach PaymentsActivity along with the order
		// id the server recorded and the logged-in name.
		app.delta("http://127.0.0.1:8089/game/order", "p1", 1, "10", "", "", 0, "0", "100");
		idle();
		IntentForResult started = next(PaymentsActivity.class, PlatformGfan.PAY_REQUEST_CODE);
		assertEquals(server.game.orders.get(0), started.intent.getStringExtra("orderId"));
		assertEquals("zhangsan", started.intent.getStringExtra("name"));
		assertEquals("10", started.intent.getStringExtra("amount"));
		PaymentsActivity screen = Robolectric.buildActivity(PaymentsActivity.class, started.intent).setup().get();
		// The pay click's result is fed back through answer(), so the app's handling runs before
		// the toast is read.
		screen.pay.performClick();
		answer(started, screen);
		assertEquals("充值未完成", ShadowToast.getTextOfLatestToast());

		// A non-numeric amount must leave the server with its single order and start no payment
		// screen.
		app.delta("http://127.0.0.1:8089/game/order", "p1", 1, "abc", "", "", 0, "0", "100");
		idle();
		assertEquals(1, server.game.orders.size());
		assertNull(shadowOf(app).getNextStartedActivityForResult());
	}

	/** Taps the dialog's button at its centre, after checking it lies whole inside the window and shows its word. */
	void tap(Dialog dialog, int id, String word) {
		idle();
		// Maps the button's bounds into the decor view's coordinates, so the touch below lands
		// where a finger on screen would.
		View decor = dialog.getWindow().getDecorView(), button = dialog.findViewById(id);
		Rect r = new Rect(0, 0, button.getWidth(), button.getHeight());
		((ViewGroup) decor).offsetDescendantRectToMyCoords(button, r);
		// Fails when the button has zero width or sticks out of the window, because a tap at its
		// centre would not reveal either case.
		assertTrue(r.toShortString(), r.width() > 0 && new Rect(0, 0, decor.getWidth(), decor.getHeight()).contains(r));
		// The label checked is the second child of the button's parent.
		assertEquals(word, ((TextView) ((ViewGroup) button.getParent()).getChildAt(1)).getText().toString());
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, r.exactCenterX(), r.exactCenterY(), 0));
		idle();
	}

	@Test
	public void backShowsExitDialogMenuOkLogsInAgain() throws Exception {
		login("zhangsan");
		// Back opens the exit dialog, and its cancel button must close it. Menu opens a dialog
		// whose OK leads to a new LoginActivity, with the gfanlogin button back on screen.
		app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog exit = ShadowDialog.getLatestDialog();
		tap(exit, R.id.btn_cancel, "取消");
		assertFalse(exit.isShowing());

		app.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		tap(ShadowDialog.getLatestDialog(), R.id.btn_ok, "确定");
		next(LoginActivity.class, PlatformGfan.LOGIN_REQUEST_CODE);
		assertFalse(app.findViewById(R.id.gfanlogin) == null);
	}
}
