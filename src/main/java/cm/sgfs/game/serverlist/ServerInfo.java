/*
 * Parses one server entry from JSON; the opt getters turn a missing field into "", 0 or false
 * instead of throwing.
 */
package cm.sgfs.game.serverlist;

import org.json.JSONObject;

/**
 * pf服务器列表里的一个游戏服务器，status为ErrorCode的码（SUCCESS为开放）
 */
public class ServerInfo {
	public String id;
	public String svrid;
	public String name;
	public String host;
	public String port;
	public int status;
	public boolean isNew;

	public ServerInfo(JSONObject json) {
		id = json.optString("id");
		svrid = json.optString("svrid");
		name = json.optString("name");
		host = json.optString("host");
		port = json.optString("port");
		status = json.optInt("status");
		isNew = json.optBoolean("new");
	}
}
