/*
 * Boots the app the way a phone's home screen would and reports what the user would see. The
 * activity class comes from the package's launch intent, so whatever the manifest names is what
 * runs. After setup, waitFor idles the main looper for about three seconds while the app's own
 * threads talk to the server. The report then reads three things: the activity object, the newest
 * dialog if it is still showing, and the next activity the screen asked to start. It relies on
 * RobolectricHost having already started the server and stored its addresses.
 */
package cm.sgfs.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the program on the host (Robolectric): the stand-in server, then the launcher activity
 * that the manifest names; lets its threads and looper run and prints which screen shows.
 * Run: mvn -B -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
public class Launch extends RobolectricHost {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Class.forName returns a Class<?>, so the cast to an Activity class is unchecked; it
		// holds because the launch intent always names an activity.
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(main.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(launcher, main).setup().get();
		long end = System.currentTimeMillis() + 3000;
		// The condition turns true after three seconds, well inside waitFor's ten-second limit, so
		// this never fails; it only lets posted work and background replies run.
		waitFor(() -> System.currentTimeMillis() > end);
		System.out.println("screen: " + screen.getClass().getName());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog:" + texts(dialog.getWindow().getDecorView()));
		}
		// getNextStartedActivity removes the intent it returns; null means the screen has not
		// started another activity yet.
		Intent next = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity();
		if (next != null) {
			System.out.println("starts: " + next.getComponent().getClassName());
		}
	}

	/**
	 * Walks the view tree depth first and collects every TextView's text, Buttons included. Only a
	 * TextView's own visibility is checked, not its parents', so a visible title "A" next to a
	 * hidden button "B" gives " [A]".
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return view.getVisibility() == View.VISIBLE ? " [" + ((TextView) view).getText() + "]" : "";
		}
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
