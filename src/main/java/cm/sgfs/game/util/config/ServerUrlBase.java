/*
 * Looks up the game's server addresses by key. A value saved in the "server_url" preferences wins
 * over the value from servers.properties. Each getInstance builds a new object that reads the
 * asset file again.
 */
package cm.sgfs.game.util.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 服务器地址：默认值在assets/servers.properties，保存过的值优先
 */
public class ServerUrlBase {
	public static final String PREFS_NAME = "server_url";
	public static final String VERSION_URL = "version_url";
	public static final String DEVICE_URL = "device_url";
	public static final String PF_URL = "pf_url";
	public static final String PUSH_URL = "push_url";
	public static final String LOGIN_URL = "login_url";
	private Properties defaults = new Properties();
	private SharedPreferences prefs;

	private ServerUrlBase(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// If the asset cannot be read, the defaults stay empty and a key that was never saved
		// gives null.
		try {
			InputStream in = context.getAssets().open("servers.properties");
			defaults.load(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static ServerUrlBase getInstance(Context context) {
		return new ServerUrlBase(context);
	}

	private String getUrl(String key) {
		// E.g. a version_url saved by putVersionUpdateUrl is returned as saved, while pf_url,
		// which is never saved here, comes from the asset.
		return prefs.getString(key, defaults.getProperty(key));
	}

	public String getVersionUpdateUrl() {
		return getUrl(VERSION_URL);
	}

	// 版本服务器指定的新地址，以后都用它
	public void putVersionUpdateUrl(String url, Context context) {
		// commit writes synchronously, so a getInstance made right after reads the new address.
		prefs.edit().putString(VERSION_URL, url).commit();
	}

	public String getAppDeviceUrl() {
		return getUrl(DEVICE_URL);
	}

	public String getPfServerUrl() {
		return getUrl(PF_URL);
	}

	public String getPushUrl() {
		return getUrl(PUSH_URL);
	}

	public String getLoginUrl() {
		return getUrl(LOGIN_URL);
	}
}
