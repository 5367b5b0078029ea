/*
 * Tests UpdateVersionActivity, which asks the server's version address what to fetch, offers
 * resource or APK downloads into DownloadHelper.SDCARD and then opens LoginActivity. Each test
 * gets a fresh storage folder, and every started activity is kept in launchers so that @After can
 * take it down. Progress is followed through the newest showing dialog's title and driven by
 * clicking visible buttons by their label. waitFor lets the download threads run, and
 * main/ver/MAIN_VER.vrix records what was installed.
 */
package cm.sgfs.game.update.version;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cm.sgfs.game.MyGameActivity;
import cm.sgfs.game.RobolectricHost;
import cm.sgfs.game.ld.LoginActivity;
import cm.sgfs.game.ld.R;
import cm.sgfs.game.util.config.ServerUrlBase;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

public class UpdateVersionActivityTest extends RobolectricHost {
	private final List<ActivityController<UpdateVersionActivity>> launchers = new ArrayList<>();
	private File sd;

	@Before
	public void emptySdCard() {
		// this test's own external storage, as a new phone's
		DownloadHelper.SDCARD = Environment.getExternalStorageDirectory() + "/fengShen/sgfs.game.15/";
		sd = new File(DownloadHelper.SDCARD);
	}

	@After
	public void closeLaunchers() {
		for (ActivityController<UpdateVersionActivity> c : launchers) {
			// Lifecycle calls go in pause, stop, destroy order, as ActivityController requires.
			c.pause().stop().destroy();
		}
	}

	private UpdateVersionActivity start() {
		launchers.add(Robolectric.buildActivity(UpdateVersionActivity.class).setup());
		return launchers.get(launchers.size() - 1).get();
	}

	private static String title() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Gives null when there is no dialog, when it was dismissed or when it has no title, so a
		// closed dialog's old title never satisfies waitForDialog.
		TextView t = d == null || !d.isShowing() ? null : d.findViewById(R.id.dialog_title);
		return t == null ? null : t.getText().toString();
	}

	private void waitForDialog(String title) {
		waitFor(() -> title.equals(title()));
	}

	private static void click(String text) {
		ArrayList<View> views = new ArrayList<>();
		// findViewsWithText matches views whose text contains the label, ignoring case; the first
		// visible Button among them is clicked, and hidden ones are skipped.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : views) {
			if (v instanceof Button && v.getVisibility() == View.VISIBLE) {
				v.performClick();
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	private void waitForLogin(Activity a) {
		// peek leaves the intent in place so the next line can take it and check its class.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	private JSONObject stored() throws Exception {
		return new JSONObject(DownloadHelper.readSDFile("main/ver/MAIN_VER.vrix"));
	}

	private static byte[] bytes(File dir, String name) throws Exception {
		return Files.readAllBytes(new File(dir, name).toPath());
	}

	@Test
	public void upToDateReportsDeviceAndStartsLogin() {
		// A stored version equal to the server's main version means nothing needs fetching, so
		// login follows directly.
		DownloadHelper.writeFileSdcard("main/ver/MAIN_VER.vrix", "{\"MAIN_VERSION\":" + server.version.mainVersion() + "}");
		UpdateVersionActivity a = start();
		waitForLogin(a);
		waitFor(() -> !server.version.devices.isEmpty());
		// The device report must be JSON with msgType 600001 whose data includes a screenSize key;
		// the other fields are not checked.
		assertTrue(server.version.devices.get(0).matches("\\{\"msgType\":600001,\"data\":\\{.*\"screenSize\".*"));
	}

	@Test
	public void resourceUpdateFetchesNewerFilesThenOnlyChanges() throws Exception {
		UpdateVersionActivity a = start();
		// With no stored version file, the activity treats the resources as missing and offers a
		// full download.
		waitForDialog("缺少游戏资源包，是否下载？");
		click("下载");
		waitForLogin(a);
		assertTrue(a.findViewById(R.id.progress_background) != null); // the update_load screen
		// The server's data names differ from the local ones: 10/svr.jss becomes svr.js,
		// index.htmll becomes index.html and js/game.jss becomes js/game.js.
		assertArrayEquals(bytes(StandInServer.DATA, "10/svr.jss"), bytes(sd, "svr.js"));
		assertArrayEquals(bytes(StandInServer.DATA, "index.htmll"), bytes(sd, "index.html"));
		assertArrayEquals(bytes(StandInServer.DATA, "js/game.jss"), bytes(sd, "js/game.js"));
		assertEquals(2, stored().getInt("MAIN_VERSION"));

		new File(sd, "index.html").delete();
		new File(sd, "js/game.js").delete();
		// Publishing raises game.jss to version 3. Only that file is fetched again, so index.html
		// stays missing although it was deleted.
		server.version.publish("js/game.jss");
		UpdateVersionActivity b = start();
		waitForDialog("游戏更新,是否下载？");
		click("下载");
		waitForLogin(b);
		assertTrue(new File(sd, "js/game.js").isFile());
		assertFalse(new File(sd, "index.html").exists());
		// org.json escapes "/" as "\/" in toString. index.htmll keeps its version 2 while game.jss
		// moves to 3.
		assertEquals("{\"index.htmll\":2,\"js\\/game.jss\":3}", stored().getJSONObject("ASSETS_VERSION").toString());
		assertEquals(3, stored().getInt("MAIN_VERSION"));
	}

	@Test
	public void apkUpdateDownloadsAndInstalls() throws Exception {
		server.version.publish("sgfs.apk");
		UpdateVersionActivity a = start();
		waitForDialog("游戏更新,是否下载？");
		click("下载");
		waitFor(() -> {
			// Each round moves the looper clock by 100 ms, so tasks posted with a delay also run;
			// waitFor's plain idle runs only tasks already due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return shadowOf(a).peekNextStartedActivity() != null;
		});
		Intent install = shadowOf(a).getNextStartedActivity();
		// The install intent points at the downloaded file by file URI and carries the
		// package-archive MIME type.
		assertEquals(Uri.fromFile(new File(sd, "apk/apk/sgfs.apk")), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(bytes(StandInServer.DATA, "sgfs.apk"), bytes(sd, "apk/apk/sgfs.apk"));
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the download finished
	}

	@Test
	public void noNetworkOffersSettings() {
		// With no active network, the dialog shows at once with no server call, so no wait is
		// needed.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		UpdateVersionActivity a = start();
		assertEquals("网络未连接", title());
		click("确定");
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	public void unreachableServerAsksAgain() throws Exception {
		int closed;
		// Binding and then closing a port leaves an address where nothing listens, so the version
		// request fails and the timeout dialog appears.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		ServerUrlBase urls = ServerUrlBase.getInstance(app);
		// The real address is saved and put back before the reconnect click, so the retry reaches
		// the server.
		String version = urls.getVersionUpdateUrl();
		urls.putVersionUpdateUrl("http://127.0.0.1:" + closed + "/version", app);
		start();
		waitForDialog("链接超时....");
		urls.putVersionUpdateUrl(version, app);
		click("重连");
		waitForDialog("缺少游戏资源包，是否下载？");
	}

	@Test
	public void failedDownloadResumesWithMissingFiles() throws Exception {
		File blocker = new File(sd, "js/game.js/x"); // a folder in the file's place fails its download
		blocker.mkdirs();
		UpdateVersionActivity a = start();
		waitForDialog("缺少游戏资源包，是否下载？");
		click("下载");
		waitForDialog("下载出错，继续下载？");
		// svr.js was fetched before the failure. Deleting it shows that resuming fetches only the
		// files not yet done, without checking what is on disk.
		assertTrue(new File(sd, "svr.js").delete()); // fetched before the failure
		blocker.delete();
		// File.delete removes only empty folders, so x goes first and then the folder named
		// js/game.js.
		blocker.getParentFile().delete();
		click("继续");
		waitForLogin(a);
		assertTrue(new File(sd, "js/game.js").isFile());
		assertFalse(new File(sd, "svr.js").exists());
	}

	@Test
	public void backAsksThenExitClosesEveryActivity() {
		// A second activity is open so the test can show that confirming exit finishes every open
		// activity, not just this one.
		Activity other = Robolectric.buildActivity(MyGameActivity.class).setup().get();
		UpdateVersionActivity a = start();
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("退出游戏？", title());
		click("退出");
		assertTrue(other.isFinishing());
		assertTrue(a.isFinishing());
	}
}
