/*
 * Tests for Version, run under Robolectric. processJson flattens nested version maps into
 * slash-joined file paths. processVersion compares the answer's versions with the stored ones to
 * build the download queue. getAPKDownloadBean picks the APK's URL and file name.
 */
package cm.sgfs.game.update.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionTest {
	private final Version version = new Version();

	/**
	 * Turns each bean into "filename url;" so that a single string comparison checks both the
	 * order of the queue and every entry in it.
	 */
	private static String beans(List<DownloadBean> list) {
		StringBuilder sb = new StringBuilder();
		for (DownloadBean b : list) {
			sb.append(b.filename).append(' ').append(b.url).append(';');
		}
		return sb.toString();
	}

	@Test
	public void processJsonJoinsNestedNames() throws Exception {
		JSONObject flat = version.processJson(new JSONObject(
				"{\"MAIN_VERSION\":3,\"ASSETS_VERSION\":{\"index.htmll\":2,\"js/\":{\"a.jss\":3,\"b.jss\":1}}}"));
		assertEquals(3, flat.getInt("MAIN_VERSION"));
		// The nested key "js/" joins its children without doubling the slash, giving "js/a.jss".
		// The JSON writer escapes '/' as "\/", and the expected string assumes keys keep the order
		// they were added in.
		assertEquals("{\"index.htmll\":2,\"js\\/a.jss\":3,\"js\\/b.jss\":1}", flat.getJSONObject("ASSETS_VERSION").toString());
	}

	@Test
	public void processVersionQueuesSvrAndNewerRelativeFiles() throws Exception {
		JSONObject answer = new JSONObject("{\"URL\":\"http://h/d/\",\"ASSETS_VERSION\":"
				+ "{\"index.htmll\":2,\"js/a.jss\":3,\"img/b.png\":1,\"../c.jss\":5,\"/d.jss\":5}}");
		JSONObject stored = new JSONObject("{\"ASSETS_VERSION\":{\"index.htmll\":2,\"js/a.jss\":2}}");
		// svr.js always comes first. index.htmll (2 vs 2) is skipped as unchanged, js/a.jss (3 vs
		// stored 2) is queued, and img/b.png is queued because the stored map lacks it. "../c.jss"
		// and "/d.jss" never appear.
		assertEquals("svr.js http://h/d/10/svr.jss;js/a.js http://h/d/js/a.jss;img/b.2 http://h/d/img/b.png;",
				beans(version.processVersion(stored, answer)));
		// With no stored versions, index.htmll is queued too: svr.js plus the three relative files
		// make 4. The escaping names are still dropped.
		assertEquals(4, version.processVersion(null, answer).size());
	}

	@Test
	public void apkBeanChoosesUrlAndRefusesEscapingNames() throws Exception {
		// A non-empty PF_URL wins over URL, and NAME "game" becomes game_sgfs.apk. With an empty
		// PF_URL the URL is used and "g.apk" is kept as it is.
		assertEquals("apk/apk/game_sgfs.apk http://h/pf.apk;", beans(version.getAPKDownloadBean(
				new JSONObject("{\"PF_URL\":\"http://h/pf.apk\",\"URL\":\"http://h/u.apk\",\"NAME\":\"game\"}"))));
		assertEquals("apk/apk/g.apk http://h/u.apk;", beans(version.getAPKDownloadBean(
				new JSONObject("{\"PF_URL\":\"\",\"URL\":\"http://h/u.apk\",\"NAME\":\"g.apk\"}"))));
		// Each of these gives an empty list: DOWNLOAD "no", a name starting with '/', and a name
		// whose ".." steps climb out of the folder.
		for (String refused : new String[] { "{\"DOWNLOAD\":\"no\",\"URL\":\"u\",\"NAME\":\"g.apk\"}",
				"{\"URL\":\"u\",\"NAME\":\"/g.apk\"}", "{\"URL\":\"u\",\"NAME\":\"a/../../g.apk\"}" }) {
			assertTrue(version.getAPKDownloadBean(new JSONObject(refused)).isEmpty());
		}
	}
}
