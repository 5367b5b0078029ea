/*
 * Base for the host tests. Before each test it starts a StandInServer, repoints the app's stored
 * server addresses at it and clears static state left by an earlier test; after each test it stops
 * the server. Subclasses then use app and server directly. They call waitFor whenever the app's
 * background threads must reach the server and post their results back to the main thread.
 */
package cm.sgfs.game;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import cm.sgfs.game.util.config.ServerUrlBase;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.StandInServer;

/**
 * Plays the phone's part for the tests: starts the stand-in server on a free port, points every
 * address setting at it, grants READ_PHONE_STATE, gives MediaPlayer its media info, and lets
 * background threads finish while the main looper idles.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RobolectricHost {
	protected StandInServer server;
	protected Application app;

	@Before
	public void startHost() throws Exception {
		// Port 0 lets the system choose a free port; server.url() then gives the real address used
		// for every stored setting below.
		server = StandInServer.start(0);
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		SharedPreferences.Editor urls = app.getSharedPreferences(ServerUrlBase.PREFS_NAME, 0).edit();
		for (String key : new String[] { ServerUrlBase.VERSION_URL, ServerUrlBase.DEVICE_URL,
				ServerUrlBase.PF_URL, ServerUrlBase.PUSH_URL, ServerUrlBase.LOGIN_URL }) {
			// Each key minus "_url" becomes the path, so a key ending in _url maps to a route
			// named after the rest of its text.
			urls.putString(key, server.url() + "/" + key.replace("_url", ""));
		}
		// commit writes synchronously, so the addresses are stored before any activity built later
		// reads them.
		urls.commit();
		// Robolectric's MediaPlayer needs media info for each data source it is given; every
		// source here gets a 100000000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000000, 0));
		// These statics outlive any activity, so without this reset a test would inherit the login
		// flag and the players of the test before it.
		MyGameActivity.IS_LOGIN = false;
		MusicActivity.backgroundMusic = null;
		MusicActivity.battleMusic = null;
	}

	@After
	public void stopHost() {
		server.stop();
	}

	/** Idles the main looper while background threads work, until done holds (10 s at most). */
	protected void waitFor(BooleanSupplier done) {
		// Each round first runs the main looper's ready tasks, so results posted by background
		// threads are handled before done is checked. The 10 ms sleep gives those threads real
		// time to work. fail throws, which is the only exit besides done holding.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
