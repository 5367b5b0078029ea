/*
 * Plays looping background tracks through one shared MediaPlayer and short effects through one
 * shared SoundPool, both held in static fields so every instance of this activity drives the same
 * players. onCreate first restores the two on/off switches from a private file, then starts track
 * 1, then loads every sound listed in the music.json asset into the pool. Background ids map to
 * asset names through backgroundMusicNames, while effects are keyed by the music.json keys, which
 * index soundIds for loading and streamIds for stopping. The switches are saved back as
 * "back|battle" text.
 */
package cm.sgfs.game;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.SparseIntArray;

import cm.sgfs.game.util.FileReadWrite;
import cm.sgfs.game.util.config.Config;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicActivity extends MyGameActivity {
	public static MediaPlayer backgroundMusic;
	public static SoundPool battleMusic;
	/**
	 * Keyed by the id as a string, so backgroundMusic(1) looks up "1" and 1001 looks up "1001".
	 */
	private Map<String, String> backgroundMusicNames = new HashMap<String, String>();
	// music.json的key对应load返回的声音id和play返回的流id
	private SparseIntArray soundIds = new SparseIntArray();
	private SparseIntArray streamIds = new SparseIntArray();
	private String battleName = "battl.mp3";
	private String backName = "back.mp3";
	public static String musicName = "music.mmc";
	public boolean isBackStart = true;
	public boolean isBattleStart = true;
	private boolean OPEN_MUSIC = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (OPEN_MUSIC) {
			backgroundMusicNames.put("1", backName);
			backgroundMusicNames.put("1001", battleName);
			// The saved switches must be read before backgroundMusic(1), since isBackStart decides
			// whether that first track starts.
			readMusicAuto();
			backgroundMusic(1);
			try {
				// A JSONException abandons the rest of the list, so sounds after a bad entry are
				// never loaded.
				musicJson();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void groundMusic(String filename) {
		if(OPEN_MUSIC){
			if (backgroundMusic == null) {
				backgroundMusic = new MediaPlayer();
			}
			try {
				AssetFileDescriptor fd = getAssetFile(filename);
				// reset returns the reused player to its idle state, which setDataSource needs
				// when a track was already set or playing.
				backgroundMusic.reset();
				backgroundMusic.setDataSource(fd.getFileDescriptor(),
						fd.getStartOffset(), fd.getLength());
				// The descriptor is closed only after the player has taken the data source from
				// it.
				fd.close();
				backgroundMusic.prepare();
				// 循环播放
				backgroundMusic.setLooping(true);
				// 开始播放
				backgroundMusic.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void backgroundMusic(int id) {
		if (OPEN_MUSIC&&isBackStart) {
			// Only ids put into backgroundMusicNames in onCreate resolve; any other id gives null
			// and nothing plays.
			String name = backgroundMusicNames.get(id + "");
			Config.sysOut("backgroundMusic:" + name);
			if (name != null && !name.equals(""))
				groundMusic(name);
		}
	}

	public void backgroundMusicStart() {
		if (OPEN_MUSIC&&backgroundMusic != null && !backgroundMusic.isPlaying()&&isBackStart) {
			try {
				// After backgroundMusicStop the player is in the stopped state, and it must be
				// prepared again before start can play.
				backgroundMusic.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			backgroundMusic.start();
		}
	}

	public void backgroundMusicStop() {
		if (OPEN_MUSIC && backgroundMusic != null && backgroundMusic.isPlaying()) {
			backgroundMusic.stop();
			Config.sysOut("backgroundMusicStop:" + backgroundMusic + " playing:"
					+ backgroundMusic.isPlaying());
		}
	}

	public void battleMusic(String musicName, int musicId) {
		if(OPEN_MUSIC){
			if (battleMusic == null)
				battleMusic = new SoundPool(20, AudioManager.STREAM_MUSIC,
					100);
			try {
				AssetFileDescriptor fd = getAssetFile(musicName);
				// The pool's sound id is stored under the music.json key; loading the same key
				// twice overwrites the earlier id.
				soundIds.put(musicId, battleMusic.load(fd, 1));
				fd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void battleMusicStart(int musicId) {
		if(OPEN_MUSIC&&isBattleStart){
			Config.sysOut("battleMusicStart:" + musicId);
			// An unloaded musicId reads as 0 from soundIds; the returned stream id replaces any
			// earlier one for that key, so battleMusicStop reaches only the latest stream.
			streamIds.put(musicId, battleMusic.play(soundIds.get(musicId), 1f, 1f, 0, 0, 1.0f));
		}

	}

	public void battleMusicStop(int musicId) {
		if(OPEN_MUSIC)
			if (battleMusic != null)
				battleMusic.stop(streamIds.get(musicId));
	}

	public void stopAllMusic() {
		if(OPEN_MUSIC)
			backgroundMusicStop();
	}

	public void saveMusicAuto() {
		if(OPEN_MUSIC)
		{
			// Written as, for example, "true|false" for background on and battle off.
			String newLog=isBackStart+"|"+isBattleStart;
			FileReadWrite.appendLog(musicName, newLog, this, Context.MODE_PRIVATE);
		}
	}

	public void readMusicAuto() {
		if(OPEN_MUSIC)
		{
			Config.sysOut("MyGameActivity:readMusicText:start mothed()");
			StringBuffer buffer = new StringBuffer();
			String text = FileReadWrite.readDataFile(musicName, buffer, this)
					.toString();
			if (text != null && !text.equals("")) {
				String str="true";
				// Only the two ends are checked: "true|false" gives isBackStart true and
				// isBattleStart false, and "false|true" gives the reverse.
				isBackStart = text.startsWith(str);
				isBattleStart = text.endsWith(str);
				Config.sysOut("backe:" + isBackStart + "\nbattl:"
						+ isBattleStart);
			} else {
				// Empty content means nothing was saved yet, so the defaults, both true, are
				// written out.
				saveMusicAuto();
			}
			Config.sysOut("MyGameActivity:readMusicText:" + text);
		}
	}

	protected void musicJson() throws JSONException {
		if(OPEN_MUSIC){
			String json = readFileText("music.json");
			JSONObject musiclist = new JSONObject(json);
			Config.sysOut("jsonObject:" + musiclist.toString());
			Iterator<String> itr = musiclist.keys();
			while (itr.hasNext()) {
				String key = itr.next();
				JSONObject music = musiclist.getJSONObject(key);
				// Keys must be integer strings; a non-numeric key throws NumberFormatException,
				// which is not caught by the JSONException handler in onCreate.
				int musicId = Integer.parseInt(key);
				String musicName = music.getString("name");
				battleMusic(musicName, musicId);
			}
		}
	}
}
