/*
 * Tests ServerListActivity against the server's list answer. open installs a LeDouSession for an
 * open_id, builds the activity and waits until rows appear or a titled dialog replaces the loading
 * one. The server's row order fixes the checks: row 0 is open and new, row 1 is full and row 2 is
 * under maintenance. The public text helper is shared with GamePayTest.
 */
package cm.sgfs.game.serverlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cm.sgfs.game.MyGameActivity;
import cm.sgfs.game.RobolectricHost;
import cm.sgfs.game.html.GameActivity;
import cm.sgfs.game.ld.LeDouSession;
import cm.sgfs.game.ld.R;
import cm.sgfs.game.net.PfSessionData;
import cm.sgfs.game.util.ErrorCode;
import cm.sgfs.game.util.config.Config;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ServerListActivityTest extends RobolectricHost {
	private ServerListActivity list;

	/** Opens the list for a login session of openId and returns its rows once the answer is shown. */
	private LinearLayout open(String openId) throws Exception {
		// The session carries game_id, open_id and sessionid. An empty open_id is answered as an
		// expired session, as refusedSessionNoAnswerAndBack shows.
		PfSessionData.setPipeline(new LeDouSession(new JSONObject().put("game_id", "15").put("open_id", openId).put("sessionid", "s1")));
		list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
		LinearLayout rows = list.findViewById(R.id.server_list);
		// Either outcome ends the wait. The loading dialog has no dialog_title, so text gives null
		// until an error dialog takes its place.
		waitFor(() -> rows.getChildCount() > 0 || text(R.id.dialog_title) != null);
		return rows;
	}

	public static String text(int id) {
		TextView view = ShadowDialog.getLatestDialog().findViewById(id);
		// Returns null rather than throwing when the newest dialog has no such view, so callers
		// can poll with it.
		return view == null ? null : view.getText().toString();
	}

	@Test
	public void showsTheAccountsServers() throws Exception {
		LinearLayout rows = open("u1");
		// The first shown dialog is the loading one, checked even after later dialogs have been
		// opened above it.
		assertEquals(ErrorCode.string.loading_server_list, ((TextView) ShadowDialog.getShownDialogs().get(0).findViewById(R.id.loading_text)).getText());
		assertEquals("一区 青云", ((TextView) rows.getChildAt(0).findViewById(R.id.intoServer)).getText());
		assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.server_item_new).getVisibility());
		assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.server_item_new).getVisibility());
		assertEquals(R.drawable.server_list_item, shadowOf(rows.getChildAt(0).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.server_list_item_unavailable, shadowOf(rows.getChildAt(2).getBackground()).getCreatedFromResId());
	}

	@Test
	public void entersAnOpenServer() throws Exception {
		open("u1").getChildAt(0).performClick();
		assertEquals(ErrorCode.string.loading_into_game, text(R.id.loading_text));
		Intent game = shadowOf(list).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		String port = server.url().substring(server.url().lastIndexOf(':') + 1);
		// The game URL lists serverId, svrid, host, port and accountId in that order, each taken
		// from the chosen row and the session.
		assertEquals("serverId=1&svrid=s1&host=127.0.0.1&port=" + port + "&accountId=u1", game.getStringExtra(Config.GAME_URL_PARAM));
		assertEquals("s1", MyGameActivity.serverInfo.svrid);
		// Joins the five statics so one assertion checks that all were set from the row that was
		// entered.
		assertEquals("1" + "s1" + "127.0.0.1" + port + "u1", MyGameActivity.serverId + MyGameActivity.svrid + MyGameActivity.host + MyGameActivity.port + MyGameActivity.accountId);
	}

	@Test
	public void fullOrClosedServerShowsItsText() throws Exception {
		LinearLayout rows = open("u1");
		rows.getChildAt(1).performClick();
		assertEquals(ErrorCode.string.server_fill, text(R.id.dialog_title));
		rows.getChildAt(2).performClick();
		assertEquals(ErrorCode.string.server_maintenance, text(R.id.dialog_title));
		// Neither refusal starts an activity.
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void refusedSessionNoAnswerAndBack() throws Exception {
		open("");
		assertEquals("登录已失效，请重新登录", text(R.id.dialog_title));
		// With the server stopped, the next request fails and the list shows the time_out title.
		server.stop();
		open("u1");
		assertEquals(ErrorCode.string.time_out, text(R.id.dialog_title));
		list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("温馨提示", text(R.id.dialog_title));
	}

	@Test
	public void errorCodesMapToTheirTexts() throws Exception {
		// The one-argument form returns empty text for VALIDATION_FAILS.
		assertEquals("", ErrorCode.errorCodeString(ErrorCode.VALIDATION_FAILS));
		open("u1");
		// The three-argument form shows a dialog on the given activity. For SERVER_MAINTENANCE the
		// code's own text wins over the message passed in.
		ErrorCode.errorCodeString(ErrorCode.SERVER_MAINTENANCE, "其他", list);
		assertEquals(ErrorCode.string.server_maintenance, text(R.id.dialog_title));
		// An empty message for SERVER_EMERGENCY falls back to the generic error title.
		ErrorCode.errorCodeString(ErrorCode.SERVER_EMERGENCY, "", list);
		assertEquals("未知错误", text(R.id.dialog_title));
	}
}
