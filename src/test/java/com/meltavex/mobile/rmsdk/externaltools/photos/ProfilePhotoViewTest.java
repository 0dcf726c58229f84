/*
 * Tests ProfilePhotoView, which shows a user's photo from a cached file and falls back to fetching
 * it from the StandInServer's sign-in part. For each uid, the cache is a private file plus a
 * preferences file holding create_time and profile_url. Each test seeds or omits that cache, calls
 * init(uid), and then waits until the view has no children before checking the background, the
 * server's photoRequests, the stamp and any toast. A new server is started before each test and
 * stopped after it.
 */
package com.meltavex.mobile.rmsdk.externaltools.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;

import com.meltavex.mobile.rmsdk.core.utils.LocalizationUtil;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

/** The profile photo with its one-week cache, fetched from the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePhotoViewTest {
	/**
	 * One week in milliseconds: 7 × 24 × 3600 × 1000 = 604,800,000.
	 */
	static final long WEEK = 7L * 24 * 3600 * 1000;
	StandInServer server;
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Built as a field, so each test starts with a new view.
	 */
	ProfilePhotoView view = new ProfilePhotoView(app);

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(StandInServer.PORT);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The preferences file name is per uid; for example, uid 7 gives "renren_sdk_profile_photo_7".
	 */
	SharedPreferences prefs(long uid) {
		return app.getSharedPreferences("renren_sdk_profile_photo_" + uid, Context.MODE_PRIVATE);
	}

	/**
	 * Writes a 4×4 bitmap to "profile_<uid>.jpg" and stamps create_time as now minus age. WEEK -
	 * 60000 is one minute inside the week, and WEEK + 60000 is one minute past it.
	 */
	void cache(long uid, long age) throws Exception {
		FileOutputStream out = app.openFileOutput("profile_" + uid + ".jpg", Context.MODE_PRIVATE);
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		prefs(uid).edit().putLong("create_time", System.currentTimeMillis() - age)
				.putString("profile_url", "profile_" + uid + ".jpg").commit();
	}

	/**
	 * Treats a view with no children as finished loading, polling for up to 200 × 25 ms = 5 s
	 * while running the main looper, and fails if children remain.
	 */
	void waitUntilDone() throws InterruptedException {
		for (int i = 0; i < 200 && view.getChildCount() > 0; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, view.getChildCount());
	}

	@Test
	public void freshCacheIsShownWithoutFetching() throws Exception {
		cache(7, WEEK - 60000);
		view.init(7);
		waitUntilDone();
		assertNotNull(view.getBackground());
		// A fresh cache is shown from the file alone: the server saw no photo request.
		assertTrue(server.signIn.photoRequests.isEmpty());
	}

	@Test
	public void missingPhotoIsFetchedCachedAndStamped() throws Exception {
		// Registering uid 8 lets the sign-in server answer the photo request.
		server.signIn.users.put("liubei", 8L);
		long before = System.currentTimeMillis();
		view.init(8);
		waitUntilDone();
		assertEquals("[8]", server.signIn.photoRequests.toString());
		assertNotNull(view.getBackground());
		// A stamp at or after the time taken before init shows that the fetch rewrote create_time.
		assertTrue(prefs(8).getLong("create_time", 0) >= before);
		assertTrue(app.getFileStreamPath(prefs(8).getString("profile_url", null)).length() > 0);
	}

	@Test
	public void failedFetchFallsBackToStaleCacheOrShowsTheFailureToast() throws Exception {
		// Uid 9 has a stale cache and is not registered, so the fetch is tried and fails, and the
		// old bitmap is shown with no toast.
		cache(9, WEEK + 60000);
		view.init(9);
		waitUntilDone();
		assertEquals("[9]", server.signIn.photoRequests.toString());
		assertNotNull(view.getBackground());
		assertNull(ShadowToast.getLatestToast());

		// Uid 10 has neither a cache nor a registered user, so no background is set and the
		// localized failure text is shown as a toast.
		view = new ProfilePhotoView(app);
		view.init(10);
		waitUntilDone();
		assertNull(view.getBackground());
		assertEquals(LocalizationUtil.getInstance(app).getString("profile_photo_load_failure"),
				ShadowToast.getTextOfLatestToast());
	}
}
