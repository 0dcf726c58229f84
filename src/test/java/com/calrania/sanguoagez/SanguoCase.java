/*
 * Base class for the Robolectric tests of Sanguo. Before each test it starts StandInServer on its
 * PORT and reports a connected WIFI network; after each test it stops the server. start() launches
 * a fresh activity and then polls, running the main looper, until the gfanlogin view exists or the
 * latest alert dialog is not a ProgressDialog.
 */
package com.calrania.sanguoagez;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.server.StandInServer;

/** Starts the stand-in server and a WIFI network; start() launches the app as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public abstract class SanguoCase {
	StandInServer server;
	Sanguo app;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(StandInServer.PORT);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// newInstance takes no type name, so "WIFI" is written by reflection for code that reads
		// the name.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(connectivity()).setActiveNetworkInfo(wifi);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** Launches and waits for the version check's outcome: the gfan login or a dialog. */
	Sanguo start() throws InterruptedException {
		launch();
		waitFor(() -> app.findViewById(R.id.gfanlogin) != null
				|| !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return app;
	}

	Sanguo launch() {
		// Sanguo.instance is cleared before each build, so every launch starts with it null.
		Sanguo.instance = null;
		app = Robolectric.buildActivity(Sanguo.class).setup().get();
		idle();
		return app;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls at most 200 times at 25 ms, about five seconds, running main-looper tasks between
		// checks so work posted from other threads is delivered. The final assert fails the test
		// if the condition never held.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
