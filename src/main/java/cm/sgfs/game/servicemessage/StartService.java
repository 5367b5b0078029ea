/*
 * Polls a push endpoint every two hours in the background and turns any non-empty reply into a
 * status-bar notification. A repeating task on the handler starts a worker thread for the HTTP
 * request, and the worker passes the reply back through the same handler as message 1203. The
 * handler then builds the notification, and tapping it opens MsgPushActivity with the text. The
 * schedule starts in onCreate and is removed in onDestroy, and binding returns no interface.
 */
package cm.sgfs.game.servicemessage;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import cm.sgfs.game.ld.R;
import cm.sgfs.game.net.HttpClient;
import cm.sgfs.game.util.config.ServerUrlBase;

import java.io.IOException;

public class StartService extends Service {

	public final static Intent ACTION_START = null;

	private final static String TAG = "StartService";

	boolean running;
	int time;

	/**
	 * 2 × 3,600,000 ms = 7,200,000 ms, which is two hours; it sets both the wait before the first
	 * run after creation and the gap between runs.
	 */
	private int delay = 2 * 3600000;
	private Runnable mTasks = new Runnable() {
		public void run() {
			// The request runs on a new thread so network I/O stays off the handler's thread; the
			// task then posts itself again, which keeps the two-hour cycle going until onDestroy
			// removes it.
			new Thread(httpRequest).start();
			handler.postDelayed(mTasks, delay);
		}
	};
	private Runnable httpRequest = new Runnable() {
		String data = "";

		public void run() {
			String msg = null;
			try {
				// Returns null when no network is up or when the request throws, and both cases
				// end with no notification.
				msg = request(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
			handleNativeMessageUi(msg);
		}
	};
	// Handle defined message from serviceMessage
	Handler handler = new Handler() {
		// Runs on the thread that created the service, because a Handler built with no arguments
		// binds to that thread's looper; so the notification is posted from there and not from the
		// worker thread.
		public void handleMessage(Message msg) {
			int msgId = msg.what;
			switch (msgId) {
			case 1203: {
				Bundle data = msg.getData();
				String mesg = data.getString("KEY_MSG_PUSH");
				StartService.this.myNativeMessage(mesg);
				break;
			}
			default:
				break;
			}
		}
	};

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.e(TAG, "============> StartService.onUnbind");
		return false;
	}

	@Override
	public void onRebind(Intent intent) {
		Log.e(TAG, "============> StartService.onRebind");
	}

	@Override
	public void onCreate() {
		Log.e(TAG, "============> StartService.onCreate");
		handler.postDelayed(mTasks, delay);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.e(TAG, "============> StartService.onStart");
	}

	@Override
	public void onDestroy() {
		Log.e(TAG, "============> StartService.onDestroy");
		// Stops future polls only; a worker thread already started is not stopped and may still
		// send message 1203.
		handler.removeCallbacks(mTasks);
	}

	/* the http method */
	private String request(String data) throws IOException {
		boolean isNetworkAvailable = internetOpen();
		if (!isNetworkAvailable) {
			return null;
		}
		HttpClient httpClient = new HttpClient();
		httpClient.openConnection(ServerUrlBase.getInstance(this).getPushUrl());
		httpClient.request(data);
		return httpClient.response();
	}

	private void handleNativeMessageUi(String msg) {
		// Drops empty or missing replies, so only real text reaches the notification.
		if (msg == null || msg.equals("")) {
			return;
		}
		Bundle data = new Bundle();
		data.putString("KEY_MSG_PUSH", msg);
		final Message mesg = new Message();
		mesg.what = 1203;
		mesg.setData(data);
		handler.sendMessage(mesg);
	}

	/**
	 * 判断网络是否可以使用？
	 */
	private boolean internetOpen() {
		final ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = manager.getActiveNetworkInfo();
		if (networkinfo != null && networkinfo.isAvailable()) {
			return true;
		} else {
			return false;
		}
	}

	@SuppressWarnings("deprecation")
	private void myNativeMessage(final String mesg) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = R.drawable.logo;
		CharSequence tickerText = "上古封神";
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		Context context = getApplicationContext();
		CharSequence contentTitle = "上古封神消息通知";
		CharSequence contentText = "游戏通知，请点击查收！！";
		Intent notificationIntent = new Intent(this, MsgPushActivity.class);
		notificationIntent.putExtra("KEY_MSG_PUSH", mesg);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		mNotificationManager.notify(1203, notification);
	}
}
