/*
 * Keeps every activity passed to addActivity in one list so the game can close them all together.
 * onCreate publishes the application object, so getInstance returns null until the application has
 * been created.
 */
package cm.sgfs.game;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

/**
 * 保存所有打开的界面，退出游戏时一起关闭
 */
public class SysApplication extends Application {
	private static SysApplication instance;
	private List<Activity> activityList = new LinkedList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static SysApplication getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	// 关闭所有界面
	public void exit() {
		keepOneself(null);
	}

	// 只保留当前界面
	public void keepOneself(Activity activity) {
		// Looping over a copy lets activities be removed from the list inside the loop. The match
		// is by identity, so passing null finishes every one.
		for (Activity a : new LinkedList<Activity>(activityList)) {
			if (a != activity) {
				a.finish();
				activityList.remove(a);
			}
		}
	}
}
