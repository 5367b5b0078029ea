/*
 * Runnable that does one HttpClient POST of data to url and passes the outcome to a Handler as a
 * Message, so the handler's thread receives it.
 */
package cm.sgfs.game.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cm.sgfs.game.util.ErrorCode;
import cm.sgfs.game.util.config.Config;

/**
 * 在线程中请求服务器，结果以Message交给Handler，超时或失败为ErrorCode.INTENT_TIME_OUT
 */
public class RequestServer implements Runnable {
	public static final String RESPONSE_KEY = "RESPONSE_KEY";
	public static final int SERVER_RESPONSE = 1212102;
	private Handler handler;
	/**
	 * Message code used on success; the shorter constructor uses SERVER_RESPONSE.
	 */
	private int what;
	private String data;
	private String url;

	public RequestServer(Handler handler, String data, String url) {
		this(handler, SERVER_RESPONSE, data, url);
	}

	public RequestServer(Handler handler, int what, String data, String url) {
		this.handler = handler;
		this.what = what;
		this.data = data;
		this.url = url;
	}

	@Override
	public void run() {
		Message msg = new Message();
		HttpClient hc = new HttpClient();
		hc.openConnection(url);
		try {
			hc.request(data);
			Bundle bundle = new Bundle();
			bundle.putString(RESPONSE_KEY, hc.response());
			msg.setData(bundle);
			msg.what = what;
		} catch (Exception e) {
			Config.sysOut("RequestServer " + url + ":" + e);
			msg.what = ErrorCode.INTENT_TIME_OUT;
		}
		// The connection is closed before the message is sent, on both the success and failure
		// paths.
		hc.closeConnection();
		handler.sendMessage(msg);
	}
}
