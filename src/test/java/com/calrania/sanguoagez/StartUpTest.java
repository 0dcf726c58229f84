/*
 * Drives the main activity's start-up against the StandInServer through the helpers inherited from
 * SanguoCase: start() and launch() open the activity, waitFor polls a condition, and idle() runs
 * the main looper. The tests cover four cases: the version check with its recorded step statistics
 * leading to the login activity; a newer server version that downloads the update file and starts
 * its install; the progress dialog shown while the version check is held open; and the error
 * dialogs that follow when the server is down or no network is connected. Tests change the
 * server's game fields before start() so the next check sees them.
 */
package com.calrania.sanguoagez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.server.StandInServer;

public class StartUpTest extends SanguoCase {

	/**
	 * String.valueOf turns a null title into the text "null", so comparing titles inside waitFor
	 * simply fails for that poll instead of throwing.
	 */
	static String latestTitle() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void currentVersionRecordsStepsAndShowsGfanLogin() throws Exception {
		start();
		waitFor(() -> server.game.statistics.size() == 2);
		// Locks the statistics list while it is streamed, since the server side adds entries to
		// the same list.
		synchronized (server.game.statistics) {
			// Sorting makes the check independent of the order in which the two step entries
			// arrived: steps 1 and 3 give "[1, 3]".
			assertEquals("[1, 3]", server.game.statistics.stream().map(m -> m.get("step")).sorted()
					.collect(Collectors.toList()).toString());
		}
		assertNotNull(app.findViewById(R.id.gfanlogin));
		// After a current version the app starts the login activity for a result, with
		// PlatformGfan's request code.
		IntentForResult login = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(PlatformGfan.LOGIN_REQUEST_CODE, login.requestCode);
		assertEquals("com.gfan.sdk.account.LoginActivity", login.intent.getComponent().getClassName());
	}

	@Test
	public void newerVersionDownloadsUpdateAndStartsInstall() throws Exception {
		// Marks external storage as mounted so the download has a target directory for the update
		// file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A server version of "2.7.0" makes start() show the update dialog instead of going on to
		// login.
		server.game.currentVersion = "2.7.0";
		start();
		assertEquals("版本更新", latestTitle());
		clickPositive();
		// Clicking the positive button starts the download; the install activity is started only
		// when it ends, so this waits for it.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		File apk = new File(Environment.getExternalStorageDirectory(), "Sanguo_update_tmp.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Progress max and progress both equal the file length only when the whole file was
		// written.
		assertEquals(apk.length(), app.pBar.getMax());
		assertEquals(apk.length(), app.pBar.getProgress());
	}

	@Test
	public void versionCheckWaitsOffTheMainThreadBehindItsProgressDialog() throws Exception {
		// The latch holds the version answer until it is counted down, so the check dialog can be
		// seen while the check is still pending.
		server.game.versionGate = new CountDownLatch(1);
		launch();
		ProgressDialog checking = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(checking.isShowing());
		assertEquals("版本更新检查......", shadowOf(checking).getMessage().toString());
		// Releasing the latch lets the check finish; the login view then appears and the dialog is
		// dismissed.
		server.game.versionGate.countDown();
		waitFor(() -> app.findViewById(R.id.gfanlogin) != null);
		assertFalse(checking.isShowing());
	}

	/**
	 * Runs the main looper after the click so the work the click posts is carried out before the
	 * caller asserts.
	 */
	static void clickPositive() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void serverDownOrNoNetworkShowsTheirDialogs() throws Exception {
		server.game.currentVersion = "2.7.0";
		start();
		// The server stops after the update dialog is shown, so the download started by the click
		// fails, shows the network error title and hides the progress bar.
		server.stop();
		clickPositive();
		waitFor(() -> "更新版本网络出错".equals(latestTitle()));
		assertFalse(app.pBar.isShowing());

		// With the server still down, the version check itself fails and shows the same error
		// title right away.
		start();
		assertEquals("更新版本网络出错", latestTitle());
		assertNull(new HttpUtils().send(""));
		server = StandInServer.start(StandInServer.PORT);
		// With a fresh server whose versionAnswer is "1", a retry still ends in the same error
		// dialog.
		server.game.versionAnswer = "1";
		clickPositive();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("更新版本网络出错", latestTitle());
		// A null versionAnswer gives back the normal answer, so the retry reaches the login view.
		server.game.versionAnswer = null;
		clickPositive();
		waitFor(() -> app.findViewById(R.id.gfanlogin) != null);

		// With every network marked disconnected, start() shows a different dialog, titled for
		// network settings.
		for (NetworkInfo info : connectivity().getAllNetworkInfo()) {
			shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		start();
		assertEquals("设置网络", latestTitle());
	}
}
