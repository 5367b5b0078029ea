/*
 * Fetches the account's server list from the pf server on a background thread, shows one row per
 * server, and opens GameActivity for a chosen open server. onCreate starts a RequestServer whose
 * Message returns to handler on the main thread. handler passes the answer to showList, which adds
 * rows through addServer. A row's click goes to intoServer, which copies the server's fields into
 * inherited state and builds the game URL.
 */
package cm.sgfs.game.serverlist;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cm.sgfs.game.MyGameActivity;
import cm.sgfs.game.html.GameActivity;
import cm.sgfs.game.ld.R;
import cm.sgfs.game.net.PfSessionData;
import cm.sgfs.game.net.RequestServer;
import cm.sgfs.game.net.RequestData;
import cm.sgfs.game.util.ErrorCode;
import cm.sgfs.game.util.config.Config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器列表：用登录会话向pf服务器要帐号的服务器，选一个开放的服务器进入游戏
 */
public class ServerListActivity extends MyGameActivity {
	private static final int SERVER_LIST = 50010001;
	private LinearLayout list;
	private String account;
	/**
	 * This handler is created on the main thread, so messages from the request thread are handled
	 * there. The loading dialog is dismissed on success and on failure alike.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dialogDismiss();
			if (msg.what == RequestServer.SERVER_RESPONSE) {
				showList(msg.getData().getString(RequestServer.RESPONSE_KEY));
			} else {
				ErrorCode.errorCodeString(msg.what, "", ServerListActivity.this);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.server_list);
		list = (LinearLayout) findViewById(R.id.server_list);
		loadingDialogShow(ErrorCode.string.loading_server_list, this);
		RequestData request = new RequestData();
		request.putHead("msgType", SERVER_LIST);
		request.putData("pf", 15);
		// Needs PfSessionData's pipeline to be set before this activity is created, since
		// getPipeline returns null otherwise.
		request.putData("session", PfSessionData.getPipeline().pfSessionData());
		// The server reads the JSON from form field q.
		String data = "q=" + request.toString();
		Config.sysOut(data);
		new Thread(new RequestServer(handler, data, serverUrlBase.getPfServerUrl())).start();
	}

	private void showList(String response) {
		Config.sysOut("server list:" + response);
		try {
			JSONObject json = new JSONObject(response);
			int status = json.getInt("status");
			// A status other than success shows the server's message and adds no rows.
			if (status != ErrorCode.SUCCESS) {
				ErrorCode.errorCodeString(status, json.optString("msg"), this);
				return;
			}
			json = json.getJSONObject("data");
			account = json.getString("accountId");
			// accountId is kept for intoServer. A JSONException at any step, including a bad
			// server entry, shows the result error and adds no further rows.
			JSONArray servers = json.getJSONArray("servers");
			for (int i = 0; i < servers.length(); i++) {
				addServer(new ServerInfo(servers.getJSONObject(i)));
			}
		} catch (JSONException e) {
			errorDialog(ErrorCode.string.server_result_error, null, this, null);
		}
	}

	private void addServer(final ServerInfo info) {
		// Inflating against list without attaching gives the row the list's layout params; addView
		// then attaches it at the end.
		View row = getLayoutInflater().inflate(R.layout.server_list_item, list, false);
		((TextView) row.findViewById(R.id.intoServer)).setText(info.name);
		row.findViewById(R.id.server_item_new).setVisibility(info.isNew ? View.VISIBLE : View.GONE);
		// Closed servers stay clickable; intoServer shows their status as an error.
		if (info.status != ErrorCode.SUCCESS) {
			row.setBackgroundResource(R.drawable.server_list_item_unavailable);
		}
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intoServer(info);
			}
		});
		list.addView(row);
	}

	private void intoServer(ServerInfo info) {
		if (info.status != ErrorCode.SUCCESS) {
			ErrorCode.errorCodeString(info.status, "", this);
			return;
		}
		serverInfo = info;
		serverId = info.id;
		svrid = info.svrid;
		host = info.host;
		port = info.port;
		accountId = account;
		loadingDialogShow(ErrorCode.string.loading_into_game, this);
		Intent intent = new Intent(this, GameActivity.class);
		// E.g. id 3, svrid s3, host h, port 8000 and account a give
		// "serverId=3&svrid=s3&host=h&port=8000&accountId=a".
		intent.putExtra(Config.GAME_URL_PARAM, "serverId=" + serverId + "&svrid=" + svrid
				+ "&host=" + host + "&port=" + port + "&accountId=" + accountId);
		startActivity(intent);
	}

	@Override
	protected void onStop() {
		// 回到列表时不再显示“正进入游戏...”
		dialogDismiss();
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and asks whether to quit, instead of closing the list.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitDialog("温馨提示", "大侠~是否要退出游戏？", this, "取消", new MyGameActivity.MyDialogListener());
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
