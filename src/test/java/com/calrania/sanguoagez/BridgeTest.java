/*
 * Drives the bridge methods of a started Sanguo and checks what each one does. The tests cover
 * sounds and their loops, the floating button inside the web view, and the routing of links
 * between the web view and an outside browser intent. They also cover stored settings, guest
 * credentials, device and network answers, a toast broadcast and relogin. Private state, such as
 * the sounds map and each sound's MediaPlayer, is read through ReflectionHelpers. idle() runs the
 * main-looper work that these calls post.
 */
package com.calrania.sanguoagez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.meltavex.mobile.tinyclient.TinyClientActivity;
import com.meltavex.mobile.tinyclient.view.LauchTinyClientButton;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The page's bridge calls on a running Sanguo. */
public class BridgeTest extends SanguoCase {

	/**
	 * Returns null when the PlatformSound's player field is unset, as it is for the sound whose
	 * file fails to load below.
	 */
	static ShadowMediaPlayer player(PlatformSound s) {
		MediaPlayer mp = ReflectionHelpers.getField(s, "player");
		return mp == null ? null : Shadow.extract(mp);
	}

	@Test
	public void soundsAreMadeOncePerIdAndPlayedThroughTheirLoops() throws Exception {
		// Only a.ogg and b.ogg get media info; none.ogg gets none, and that is how the test makes
		// the "bad" sound fail to load.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/a.ogg"), new MediaInfo(1000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/b.ogg"), new MediaInfo(1000, 0));
		start();
		app.createSound("a", "/sdcard/a.ogg");
		// A second create with the same id keeps the first sound: the map ends with two entries,
		// and "a" still plays a.ogg.
		app.createSound("a", "/sdcard/b.ogg");
		app.createSound("bad", "/sdcard/none.ogg");
		Map<Object, PlatformSound> sounds = ReflectionHelpers.getField(app, "sounds");
		assertEquals(2, sounds.size());
		ShadowMediaPlayer a = player(sounds.get("a"));
		assertEquals(DataSource.toDataSource("/sdcard/a.ogg"), a.getDataSource());
		// Playing an unknown id, or a sound with no player, must not throw.
		app.playSound("missing");
		app.playSound("bad");
		assertNull(player(sounds.get("bad")));
		assertEquals(ShadowMediaPlayer.State.PREPARED, a.getState());
		// With loop count 2, the first completion callback restarts playback and the second stops
		// it. So after two callbacks the player is no longer playing.
		sounds.get("a").setLoopCount(2);
		app.playSound("a");
		assertEquals(ShadowMediaPlayer.State.STARTED, a.getState());
		a.invokeCompletionListener();
		assertEquals(ShadowMediaPlayer.State.STARTED, a.getState());
		a.invokeCompletionListener();
		assertFalse(((MediaPlayer) ReflectionHelpers.getField(sounds.get("a"), "player")).isPlaying());
	}

	@Test
	public void centreButtonShowsHidesAndOpensTheUserCentre() throws Exception {
		start();
		// Removing before any add must be harmless; after the add, exactly one button must be
		// among the web view's children.
		app.removeRenRenutton();
		idle();
		app.addRenRenutton("0", "0");
		idle();
		LauchTinyClientButton button = null;
		int buttons = 0;
		for (int i = 0; i < app.mWebView.getChildCount(); i++) {
			if (app.mWebView.getChildAt(i) instanceof LauchTinyClientButton) {
				button = (LauchTinyClientButton) app.mWebView.getChildAt(i);
				buttons++;
			}
		}
		assertEquals(1, buttons);
		assertEquals(View.VISIBLE, button.getVisibility());
		// Removal hides the same button rather than detaching it, so the reference found above
		// reports INVISIBLE.
		app.removeRenRenutton();
		idle();
		assertEquals(View.INVISIBLE, button.getVisibility());
		// Drains the intents started during launch, so the next one read is the user-centre
		// activity.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		app.enterSdkUserCenter();
		assertEquals(TinyClientActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void outsideLinksOpenInTheBrowserGamePagesStayInTheBridgedView() throws Exception {
		start();
		WebViewClient client = shadowOf(app.mWebView).getWebViewClient();
		// The game page on the local server must load in the web view, while the outside URL must
		// start a view intent instead.
		client.shouldOverrideUrlLoading(app.mWebView, "http://127.0.0.1:8089/game/city.html");
		client.shouldOverrideUrlLoading(app.mWebView, "http://elsewhere.example/news.html");
		assertEquals("http://127.0.0.1:8089/game/city.html", shadowOf(app.mWebView).getLastLoadedUrl());
		// Intents with an explicit component are skipped; the browser intent is the first one
		// whose component is null.
		Intent browser = shadowOf(app).getNextStartedActivity();
		while (browser.getComponent() != null) {
			browser = shadowOf(app).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://elsewhere.example/news.html", browser.getDataString());
	}

	@Test
	public void settingsGuestAccountAndDeviceAnswers() throws Exception {
		start();
		app.setUsernamePw("zhaoyun");
		app.setAPPLS("k", "v");
		app.setLastPw("pw");
		assertEquals("zhaoyun", app.getUsernamePw());
		assertEquals("v", app.getAPPLS("k"));
		// getPre does not see the key that setAPPLS wrote.
		assertNull(app.getPre("k"));
		assertEquals("pw", app.getLastPw());
		String guest = app.getQuickUid();
		// Guest ids are "sg" plus eight digits, and guest passwords are seven lowercase hex
		// characters. isGuest answers 1 for the generated id and 0 for another name.
		assertTrue(guest, guest.matches("sg\\d{8}"));
		assertTrue(app.getQuickPW().matches("[0-9a-f]{7}"));
		app.setLastName(guest);
		assertEquals(1, app.isGuest());
		app.setLastName("zhaoyun");
		assertEquals(0, app.isGuest());

		assertTrue(app.getModel().endsWith("-MODEL:" + Build.MODEL + "-DISPLAY:" + Build.DISPLAY));
		// SanguoCase starts each test on WIFI. A mobile network whose extra info is "cmwap" gives
		// the upper-cased "CMWAP", and one with no extra info gives "UNKNOWN".
		assertEquals("WIFI", app.getNetworkFashion());
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		// newInstance takes no type name, so it is set by reflection, as SanguoCase does for WIFI.
		ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
		mobile.setExtraInfo("cmwap");
		shadowOf(connectivity()).setActiveNetworkInfo(mobile);
		assertEquals("CMWAP", app.getNetworkFashion());
		mobile.setExtraInfo(null);
		assertEquals("UNKNOWN", app.getNetworkFashion());
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setSubscriberId("460001234567890");
		assertEquals("460001234567890", app.getIMSI());

		// The toast appears only after the main looper has run the posted work.
		app.startBroadCast("国战开始");
		idle();
		assertEquals("国战开始", ShadowToast.getTextOfLatestToast());
		// relogin replaces the content with a LinearLayout that has no gfanlogin view.
		app.relogin();
		ViewGroup content = app.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof LinearLayout);
		assertNull(app.findViewById(R.id.gfanlogin));
	}
}
