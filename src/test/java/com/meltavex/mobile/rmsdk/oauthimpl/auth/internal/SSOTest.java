/*
 * Tests SSO login through the account manager's static ACCOUNTS list, with the test class itself
 * as the LoginListener counting successes and cancels. Each test starts a new server holding user
 * "liubei" with id 42, clears ACCOUNTS, builds an Activity, and clears the user held by the
 * RMConnectCenter singleton. The tests check that a login stores the token and scope and makes the
 * user a fan of a page, and that logout returns the token to the server and broadcasts. They also
 * check that activity results only count when their request code matches the saved one. Last,
 * isEnabled/getAccounts of both SSO classes answer only for an Activity context.
 */
package com.meltavex.mobile.rmsdk.oauthimpl.auth.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.meltavex.mobile.rmsdk.core.RMConnectCenter;
import com.meltavex.mobile.rmsdk.core.base.UserInfo;
import com.meltavex.mobile.rmsdk.oauthimpl.auth.LogoutBroadCastDispactcher;
import com.meltavex.renren_account_management.RenrenAccountManager;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/** SSO login through the account manager, activity results, logout, isEnabled/getAccounts. */
@RunWith(RobolectricTestRunner.class)
public class SSOTest implements RMConnectCenter.LoginListener {
	StandInServer server;
	Activity activity;
	SSO sso;
	RMConnectCenter center;
	/**
	 * Written by the listener callbacks that run on the main looper, and read by waitFor after
	 * each idle.
	 */
	int successes, cancels;

	public void onLoginSuccess() {
		successes++;
	}

	public void onLoginCanceled() {
		cancels++;
	}

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(StandInServer.PORT);
		server.signIn.users.put("liubei", 42L);
		// ACCOUNTS is static, so it is cleared here; otherwise an account added by one test would
		// still be there in later tests.
		RenrenAccountManager.ACCOUNTS.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		center = RMConnectCenter.getInstance(activity);
		// RMConnectCenter keeps one static instance across tests, so the user from an earlier test
		// is cleared here.
		center.setUserInfo(null);
		sso = new SSO(activity, new LoginLogic());
		sso.setLoginListener(this);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Polls for up to 200 × 25 ms = 5 s, running the main looper each time so posted listener
	 * calls are delivered; the final assert fails if the condition never held.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void loginThroughAccountManagerStoresTokenThenLogoutGivesItBack() throws Exception {
		RenrenAccountManager.ACCOUNTS.add("liubei");
		// With pageId 7 set, a successful login also makes the user a fan of that page, which is
		// why the wait includes fans.size() == 1.
		server.signIn.pageId = 7;
		assertTrue(sso.login(5, "sanguo", "secret", "read_user"));
		waitFor(() -> successes == 1 && server.signIn.fans.size() == 1);
		UserInfo ui = center.getUserInfo();
		assertTrue(server.signIn.tokens.containsKey(ui.getAccessToken()));
		assertEquals("read_user", ui.getScope());
		assertEquals(42L, ui.getUserId());
		assertEquals(0, cancels);

		// The token is kept before logout because logout clears the center's user info.
		String token = ui.getAccessToken();
		sso.logout();
		assertEquals(token, server.signIn.loggedOut.get(0));
		assertNull(center.getUserInfo());
		assertEquals(LogoutBroadCastDispactcher.ACTION_LOGOUT,
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void accountManagerFailureIsACancel() throws Exception {
		// With ACCOUNTS empty the account manager fails; login still returns true, but the outcome
		// arrives as one cancel.
		assertTrue(sso.login(5, "sanguo", "secret", "read_user"));
		waitFor(() -> cancels == 1);
		assertEquals(0, successes);
		// An SSO built on the Application context refuses to start a login and returns false.
		assertFalse(new SSO(RuntimeEnvironment.getApplication()).login(5, "k", "s", "read_user"));
	}

	@Test
	public void activityResultsMatchTheSavedRequestCode() throws Exception {
		// Request code 9 is saved into the bundle and restored into a new SSO, so the new instance
		// accepts results only for code 9.
		sso.setRequestCode(9);
		Bundle saved = new Bundle();
		sso.onSaveInstanceState(saved);
		sso = new SSO(activity);
		sso.setLoginListener(this);
		sso.onRestoreInstanceState(saved);
		Intent ok = new Intent().putExtra(SSO.INTENT_REQUEST_KEY_ACCESS_TOKEN, "t1")
				.putExtra(SSO.INTENT_REQUEST_KEY_SCOPES, "read_user");
		// Code 8 does not match; code 9 with no data is refused; a canceled result is refused but
		// counted as a cancel; only code 9 with OK and a token returns true.
		assertFalse(sso.onActivityResult(8, Activity.RESULT_OK, ok));
		assertFalse(sso.onActivityResult(9, Activity.RESULT_OK, null));
		assertFalse(sso.onActivityResult(9, Activity.RESULT_CANCELED, null));
		assertEquals(1, cancels);
		assertTrue(sso.onActivityResult(9, Activity.RESULT_OK, ok));
		assertEquals("t1", center.getUserInfo().getAccessToken());
		// The success callback is posted, so it is awaited after the token is already stored.
		waitFor(() -> successes == 1);
	}

	@Test
	public void enabledAndAccountsAnswerFromTheAccountManagerForActivitiesOnly() {
		RenrenAccountManager.ACCOUNTS.add("liubei");
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(SSO.isEnabled(activity));
		assertTrue(com.meltavex.mobile.tinyclient.SSO.isEnabled(activity));
		assertArrayEquals(new String[] {"liubei"}, SSO.getAccounts(activity));
		assertArrayEquals(new String[] {"liubei"}, com.meltavex.mobile.tinyclient.SSO.getAccounts(activity));
		assertFalse(SSO.isEnabled(app));
		assertFalse(com.meltavex.mobile.tinyclient.SSO.isEnabled(app));
		assertNull(SSO.getAccounts(app));
		assertNull(com.meltavex.mobile.tinyclient.SSO.getAccounts(app));
	}
}
