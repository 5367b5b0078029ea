/*
 * Drives GameActivity the way its web page does. start builds the activity with game parameters
 * and keeps three handles: the WebView, the bridge object registered as "NativeMethod" and the
 * WebViewClient. The tests call the bridge and the client directly and check the results through
 * MusicActivity's static players, the SoundPool shadow, the newest dialog and the shadow WebView's
 * load and reload records. Because dialog checks read ShadowDialog's latest dialog, each check
 * must follow the action that opened it.
 */
package cm.sgfs.game.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.SeekBar;

import cm.sgfs.game.MusicActivity;
import cm.sgfs.game.MyGameActivity;
import cm.sgfs.game.RobolectricHost;
import cm.sgfs.game.ld.LoginActivity;
import cm.sgfs.game.ld.R;
import cm.sgfs.game.update.version.DownloadHelper;
import cm.sgfs.game.util.config.Config;

import java.io.FileDescriptor;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Swaps in LoadingSoundPool for every SoundPool created in this class's tests.
 */
@org.robolectric.annotation.Config(shadows = GameActivityTest.LoadingSoundPool.class)
public class GameActivityTest extends RobolectricHost {
	/** A phone's SoundPool gives each loaded sound a new id from 1; the host's native load gives 0. */
	@Implements(SoundPool.class)
	public static class LoadingSoundPool extends ShadowSoundPool {
		/**
		 * The counter is per shadow instance, so each new pool numbers its sounds from 1 again.
		 */
		private int loaded;

		@Implementation
		protected int _load(FileDescriptor fd, long offset, long length, int priority) {
			// Pre-increment makes the first load return 1 and the second 2, which is what the
			// playback ids asserted below expect.
			return ++loaded;
		}
	}

	private GameActivity game;
	private WebView web;
	private GameActivity.JsToJavaInterface js;
	private WebViewClient client;

	private void start() {
		// A player's data source is then told by its asset's offset in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "" + offset);
		// These parameters reappear in the loaded page's query after backUrl and dpi, as
		// opensIndexWithTheServerListsParams checks.
		Intent intent = new Intent(app, GameActivity.class).putExtra(Config.GAME_URL_PARAM, "serverId=1&accountId=u1");
		game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
		web = game.findViewById(R.id.webView);
		// If the activity registers no interface under that name, js is null and every bridge call
		// in the tests fails with a NullPointerException.
		js = (GameActivity.JsToJavaInterface) shadowOf(web).getJavascriptInterface("NativeMethod");
		client = shadowOf(web).getWebViewClient();
	}

	private void assertMusic(String name) throws Exception {
		AssetFileDescriptor fd = app.getAssets().openFd(name);
		// The expected source is built from the same asset's descriptor, offset and length, so it
		// matches only when the player was given exactly that asset.
		assertEquals(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
				shadowOf(MusicActivity.backgroundMusic).getDataSource());
		assertTrue(MusicActivity.backgroundMusic.isPlaying());
	}

	private void back() {
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void opensIndexWithTheServerListsParams() {
		start();
		// Order matters: backUrl and dpi come first, then the intent's parameters, then snm=1. The
		// same string is both the page's query and what getUrlParams returns.
		String params = "backUrl=mothed&dpi=" + MyGameActivity.hopeDpi + "&serverId=1&accountId=u1&snm=1";
		assertEquals("file://" + DownloadHelper.SDCARD + "index.html?" + params, shadowOf(web).getLastLoadedUrl());
		assertEquals(params, js.getUrlParams());
	}

	@Test
	public void bridgeDoesThePagesOperations() throws Exception {
		start();
		assertMusic("back.mp3");
		// Code 1001 switches the background music from back.mp3 to battl.mp3.
		js.playSound(1001);
		assertMusic("battl.mp3");
		// Key 1 is played first and key 1001 second. LoadingSoundPool hands out ids in load order,
		// so their playbacks carry ids 1 and 2.
		js.playEffect(1);
		game.battleMusic("battl.mp3", 1001);
		js.playEffect(1001);
		// each effect plays once, at full volume, as the sound that its key's load gave
		assertEquals(List.of(new ShadowSoundPool.Playback(1, 1f, 1f, 0, 0, 1f), new ShadowSoundPool.Playback(2, 1f, 1f, 0, 0, 1f)),
				ReflectionHelpers.getField(shadowOf(MusicActivity.battleMusic), "playedSounds"));
		// The mute operation stops the background player rather than releasing it, so isPlaying
		// can still be asked.
		js.setMute();
		assertFalse(MusicActivity.backgroundMusic.isPlaying());
		// setSound opens the music settings dialog; its back_music button being shown proves it is
		// the dialog now on top.
		js.setSound();
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.back_music).isShown());
		js.reload();
		assertEquals(1, shadowOf(web).getReloadInvocations());
		// The flag is set first so that the next assertion shows it was changeAccount that cleared
		// it.
		MyGameActivity.IS_LOGIN = true;
		js.changeAccount();
		assertFalse(MyGameActivity.IS_LOGIN);
		assertEquals(LoginActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		assertTrue(game.isFinishing());
	}

	@Test
	public void mothedUrlsDoTheSameOperations() throws Exception {
		start();
		// A bare "mothed" URL is still consumed (true), so the WebView never tries to load it. An
		// operation follows "#op=" and its argument a further "#"; for example,
		// "#op=playsound#1001" acts like js.playSound(1001).
		assertTrue(client.shouldOverrideUrlLoading(web, "file:///sdcard/mothed"));
		assertTrue(client.shouldOverrideUrlLoading(web, "file:///sdcard/mothed#op=playsound#1001"));
		assertMusic("battl.mp3");
		client.shouldOverrideUrlLoading(web, "file:///sdcard/mothed#op=setmute");
		assertFalse(MusicActivity.backgroundMusic.isPlaying());
		// Error code -10 with the failing URL: operations reported through onReceivedError must
		// take the same path as overridden loads.
		client.onReceivedError(web, -10, "", "file:///sdcard/mothed#op=reload");
		assertEquals(1, shadowOf(web).getReloadInvocations());
		client.onReceivedError(web, -10, "", "file:///sdcard/mothed#op=backlogin");
		assertTrue(game.isFinishing());
	}

	@Test
	public void linksOpenTheirPageAndLoginLeadsBack() throws Exception {
		start();
		// Ordinary pages load unchanged, with their query kept. login.html alone is redirected
		// from the sdcard folder to the packaged assets.
		client.shouldOverrideUrlLoading(web, "file:///sdcard/news.html");
		assertEquals("file:///sdcard/news.html", shadowOf(web).getLastLoadedUrl());
		client.shouldOverrideUrlLoading(web, "file:///sdcard/shop.html?item=3&tab=2");
		assertEquals("file:///sdcard/shop.html?item=3&tab=2", shadowOf(web).getLastLoadedUrl());
		client.shouldOverrideUrlLoading(web, "file:///sdcard/login.html?serverId=1");
		assertEquals("file:///android_asset/login.html?serverId=1", shadowOf(web).getLastLoadedUrl());
		// Reads the packaged login.html and takes its first link of the form mothed#op=word. The
		// test thus follows whatever operation the page links to, and only checks that following
		// it finishes the activity.
		Matcher link = Pattern.compile("href=\"(mothed#op=\\w+)\"").matcher(new String(app.getAssets().open("login.html").readAllBytes(), "UTF-8"));
		assertTrue(link.find());
		client.shouldOverrideUrlLoading(web, "file:///android_asset/" + link.group(1));
		assertTrue(game.isFinishing());
	}

	@Test
	public void backMenuItemsAndExit() {
		start();
		// The back key opens the menu dialog whose items are clicked below; each item needs a
		// fresh back press because clicking one closes the menu.
		back();
		Dialog items = ShadowDialog.getLatestDialog();
		items.findViewById(R.id.shua_xin).performClick();
		assertEquals(1, shadowOf(web).getReloadInvocations());
		assertFalse(items.isShowing());
		back();
		ShadowDialog.getLatestDialog().findViewById(R.id.yin_yue).performClick();
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.back_music).isShown());
		back();
		ShadowDialog.getLatestDialog().findViewById(R.id.exit_game).performClick();
		// Choosing exit only opens a confirmation, so the activity keeps running until that
		// dialog's button is clicked.
		assertFalse(game.isFinishing());
		// On this confirmation the exit label sits on the button with id dialog_but_no.
		Button exit = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_but_no);
		assertEquals("退出", exit.getText());
		exit.performClick();
		assertTrue(game.isFinishing());
		// A new activity replaces the finishing one; start() reassigns game, web, js and client,
		// so later checks see only the new screen.
		start();
		back();
		ShadowDialog.getLatestDialog().findViewById(R.id.deng_lu).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		start();
		back();
		ShadowDialog.getLatestDialog().findViewById(R.id.tui_chu).performClick();
		assertTrue(game.isFinishing());
	}

	@Test
	public void musicSettingsAreKeptAcrossStarts() throws Exception {
		start();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The volume is set before the dialog opens, and the dialog must leave it at 7.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		js.setSound();
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		Dialog music = ShadowDialog.getLatestDialog();
		Button back = music.findViewById(R.id.back_music);
		// back_music toggles with each click. The first click stops the music and shows the guan
		// drawable, the second replays back.mp3 and shows kai, and the third turns it off again,
		// so the setting left is off.
		back.performClick();
		assertFalse(MusicActivity.backgroundMusic.isPlaying());
		assertEquals(R.drawable.guan, shadowOf(back.getBackground()).getCreatedFromResId());
		back.performClick();
		assertMusic("back.mp3");
		assertEquals(R.drawable.kai, shadowOf(back.getBackground()).getCreatedFromResId());
		back.performClick();
		((SeekBar) music.findViewById(R.id.seekBar1)).setProgress(3);
		// The seek bar's progress is applied as the music stream volume one to one: progress 3
		// gives volume 3.
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		music.findViewById(R.id.auto_music_but).performClick();
		assertFalse(music.isShowing());
		// Clearing the static player lets the next start show whether it creates one. With music
		// left off, isBackStart is false and no player exists.
		MusicActivity.backgroundMusic = null;
		start();
		assertFalse(game.isBackStart);
		assertNull(MusicActivity.backgroundMusic);
	}
}
