/*
 * Checks the recharge path that the game page starts. goCharge fills MyGameActivity's static
 * session fields, opens GameActivity and sends the gocharge operation with a role name. The
 * activity then shows a loading dialog while a request runs off the main thread. Each test waits
 * for the outcome against the server's pf address: a toast carrying the role's JSON, or a timeout
 * dialog when the answer cannot be read.
 */
package cm.sgfs.game.ld;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import cm.sgfs.game.MyGameActivity;
import cm.sgfs.game.RobolectricHost;
import cm.sgfs.game.html.GameActivity;
import cm.sgfs.game.serverlist.ServerListActivityTest;
import cm.sgfs.game.util.config.Config;
import cm.sgfs.game.util.config.ServerUrlBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class GamePayTest extends RobolectricHost {

	/** Enters server 1 as account u1 and asks to recharge as the game page does. */
	private void goCharge() {
		MyGameActivity.accountId = "u1";
		MyGameActivity.serverId = "1";
		MyGameActivity.svrid = "s1";
		MyGameActivity.host = "127.0.0.1";
		MyGameActivity.port = "8090";
		Intent intent = new Intent(app, GameActivity.class).putExtra(Config.GAME_URL_PARAM, "serverId=1");
		GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
		WebView web = game.findViewById(R.id.webView);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///sdcard/mothed#op=gocharge#r1_name");
		assertEquals("加载支付模块....", ServerListActivityTest.text(R.id.loading_text));
	}

	@Test
	public void chargeViewOpensWithTheAccountsRole() {
		// The expected toast echoes host, port, serverId, svrid and accountId from goCharge's
		// statics; roleId, roleName and level come from the server's answer for u1.
		server.pf.account("u1");
		goCharge();
		// The toast appears only after the background request returns, so the wait polls until any
		// toast exists.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("未支付 {\"host\":\"127.0.0.1\",\"port\":\"8090\",\"serverId\":\"1\",\"svrid\":\"s1\",\"roleId\":\"u1_1\","
				+ "\"roleName\":\"侠客u1\",\"level\":\"1\",\"accountId\":\"u1\"}", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unreadableAnswerShowsTimeout() {
		// the device report's address answers no JSON
		app.getSharedPreferences(ServerUrlBase.PREFS_NAME, 0).edit()
				.putString(ServerUrlBase.PF_URL, server.url() + "/device").commit();
		goCharge();
		waitFor(() -> "加载超时..".equals(ServerListActivityTest.text(R.id.dialog_title)));
	}
}
