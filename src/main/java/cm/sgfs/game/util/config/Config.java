/*
 * Shared constants and logging: sysOut writes at info level under the tag "sgfs".
 */
package cm.sgfs.game.util.config;

import android.util.Log;

public class Config {
	public static final String TAG = "sgfs";
	// 服务器列表传给游戏页面的URL参数
	public static final String GAME_URL_PARAM = "GAME_URL_PARAM";

	public static void sysOut(String str) {
		Log.i(TAG, str);
	}
}
