/*
 * Tests StartService, which polls the server's push address every two hours and posts notification
 * 1203 when a message waits. start builds the service and calls onCreate by hand, then checks that
 * the first poll is scheduled two hours ahead. poll moves the main looper clock by that much,
 * joins the threads started meanwhile and idles so their results are handled. With two queued
 * messages and two polls, the notification opens the second message.
 */
package cm.sgfs.game.servicemessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import cm.sgfs.game.RobolectricHost;
import cm.sgfs.game.html.GameActivity;
import cm.sgfs.game.ld.R;

import java.time.Duration;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

public class StartServiceTest extends RobolectricHost {

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Creates the service as startService does, without idling: a poll without pause would never end. */
	private StartService start(Intent intent) {
		StartService service = Robolectric.buildService(StartService.class, intent).get();
		service.onCreate();
		// Robolectric's looper clock is uptimeMillis, so the first poll must fall due at now plus
		// 7,200,000 ms.
		assertEquals(SystemClock.uptimeMillis() + 2L * 3600000,
				shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis());
		return service;
	}

	/** Runs the service's delay out, lets its poll thread finish, then idles. */
	private void poll() throws InterruptedException {
		// Threads alive before the poll are noted so that only the new non-daemon threads, taken
		// to be the poll, are joined.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && !t.isDaemon()) {
				t.join();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void gameScreenStartsServiceWhosePushedMessageIsNotifiedAndOpened() throws Exception {
		// its music would loop on through the 2 hours
		Robolectric.buildActivity(GameActivity.class).setup().get().stopAllMusic();
		// Setting up GameActivity starts the service; the test then creates it with that same
		// intent.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(StartService.class.getName(), started.getComponent().getClassName());
		server.push.give("今晚八点，封神之战开启");
		server.push.give("明早十点，服务器维护");
		start(started);
		poll();
		poll();
		Notification n = notifications().getNotification(1203);
		assertEquals(R.drawable.logo, n.getSmallIcon().getResId());
		assertEquals("上古封神消息通知", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("游戏通知，请点击查收！！", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The notification's intent opens MsgPushActivity, which shows the message and clears
		// notification 1203.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		MsgPushActivity screen = Robolectric.buildActivity(MsgPushActivity.class, open).setup().get();
		assertEquals("明早十点，服务器维护", ((TextView) screen.findViewById(R.id.textView)).getText().toString());
		assertNull(notifications().getNotification(1203));
	}

	@Test
	public void emptyAnswerOrStoppedServiceGivesNoNotification() throws Exception {
		// A null intent is accepted. With nothing queued, the answer is empty and no notification
		// is posted.
		StartService service = start(null);
		poll();
		assertEquals(0, notifications().size());
		server.push.give("今晚八点，封神之战开启");
		// After onDestroy, the poll that falls due posts nothing, even though a message is
		// waiting.
		service.onDestroy();
		poll();
		assertEquals(0, notifications().size());
	}
}
