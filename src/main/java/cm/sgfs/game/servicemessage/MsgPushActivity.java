/*
 * Shows the text of a pushed message on its own screen. The service's notification opens this
 * activity with the text under the KEY_MSG_PUSH extra, and on creation the activity shows that
 * text and removes the notification.
 */
package cm.sgfs.game.servicemessage;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import cm.sgfs.game.MyGameActivity;
import cm.sgfs.game.ld.R;

public class MsgPushActivity extends MyGameActivity {
	private TextView textView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.msg_push);
		Intent intent = getIntent();
		String mesg = intent.getStringExtra("KEY_MSG_PUSH");
		textView = (TextView) this.findViewById(R.id.textView);
		textView.setText(mesg);
		closeNotificationMessage();
	}

	private void closeNotificationMessage() {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// 1203 is the id the service posts its notification under, so this removes exactly that
		// notification.
		mNotificationManager.cancel(1203);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
