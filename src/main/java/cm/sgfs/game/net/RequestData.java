/*
 * Collects fields into three JSON objects and writes them out as one; a JSON error on put is
 * printed and that field is skipped.
 */
package cm.sgfs.game.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求的JSON：头字段在顶层，data和server各为一个对象
 */
public class RequestData {
	private JSONObject head = new JSONObject();
	private JSONObject data = new JSONObject();
	private JSONObject server = new JSONObject();

	public void putHead(String key, Object value) {
		put(head, key, value);
	}

	public void putData(String key, Object value) {
		put(data, key, value);
	}

	public void putServerData(String key, Object value) {
		put(server, key, value);
	}

	private void put(JSONObject json, String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		// These are written into head on each call, so any head keys named "data" or "server" are
		// replaced. For example, msgType 1 with pf 15 gives msgType, then data {"pf":15}, then an
		// empty server object.
		put(head, "data", data);
		put(head, "server", server);
		return head.toString();
	}
}
