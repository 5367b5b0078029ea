/*
 * Walks LoginActivity through its dialogs: the exit prompt on back, the no-network prompt that
 * opens the system settings, and the menu shown to a user who is already logged in. menu forces
 * IS_LOGIN on and cycles pause and resume so that the activity shows that menu again, then clicks
 * one item. Every check reads the newest dialog, so the steps must stay in this order.
 */
package cm.sgfs.game.ld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;

import cm.sgfs.game.MyGameActivity;
import cm.sgfs.game.RobolectricHost;
import cm.sgfs.game.serverlist.ServerListActivity;

import com.talvetro.gamecenter.ui.LoginDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class LoginActivityTest extends RobolectricHost {
	private static String text(int id) {
		// Reads from the newest dialog only and throws if that dialog lacks the view.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	private static void menu(ActivityController<LoginActivity> c, int id) {
		MyGameActivity.IS_LOGIN = true;
		// Resuming is what shows the logged-in menu, so the click that follows lands on the newly
		// shown menu dialog.
		c.pause().resume();
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	@Test
	public void backNoNetworkAndLoggedInMenu() {
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity a = c.get();
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("大侠~是否要退出游戏？", text(R.id.dialog_content));

		ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
		// The original network is saved so it can be restored; the menu steps below need a
		// connection again.
		NetworkInfo net = cm.getActiveNetworkInfo();
		// With no active network, start_game shows the no-connection dialog instead of going on.
		shadowOf(cm).setActiveNetworkInfo(null);
		a.findViewById(R.id.start_game).performClick();
		assertEquals("网络未连接", text(R.id.dialog_title));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_but_yes).performClick();
		// The settings screen is opened for a result, so it is read from the for-result queue.
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
		shadowOf(cm).setActiveNetworkInfo(net);

		menu(c, R.id.switch_login);
		// switch_login clears the login flag and opens a LoginDialog.
		assertFalse(MyGameActivity.IS_LOGIN);
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
		menu(c, R.id.server_list);
		assertEquals(ServerListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		menu(c, R.id.exit_game);
		assertTrue(a.isFinishing());
	}
}
