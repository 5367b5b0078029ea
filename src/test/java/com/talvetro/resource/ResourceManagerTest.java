/*
 * Writes string and drawable folders under the app's files directory, loads them with
 * ResourceManager and checks which folder each lookup uses. The configured device qualifiers
 * decide the choice, with the built-in folders as the fallback. initSdk runs before each test to
 * set up DGCInternal and fix the root folder. Each lookup goes through a fresh manager built by
 * load().
 */
package com.talvetro.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;

import cm.sgfs.game.RobolectricHost;

import com.talvetro.gamecenter.DGCSettings;
import com.talvetro.lib.util.PreferenceStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** The choice of resource folders for an en_US, xlarge, xhdpi device, and for a low-density one. */
@Config(qualifiers = "w1280dp-h800dp-xhdpi")
public class ResourceManagerTest extends RobolectricHost {
    private File root;

    private File put(String dir, String file, String text) throws Exception {
        // The folders sit in dgc/android_res under root. load() passes root with a trailing slash.
        final File f = new File(root, "dgc/android_res/" + dir + "/" + file);
        f.getParentFile().mkdirs();
        return Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    /** A PNG as wide as the folder's density number. */
    private File png(String dir, int width) throws Exception {
        // put() creates the folder and an empty file, which ImageIO then overwrites with a width×1
        // image. The width shows which folder won.
        final File f = put(dir, "a.png", "");
        ImageIO.write(new BufferedImage(width, 1, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    /** How many of this process's open file descriptors are on f. */
    private static int opened(File f) throws Exception {
        int n = 0;
        // Reads the Linux /proc/self/fd links, so this helper works only where /proc exists.
        for (final File fd: new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalFile().equals(f.getCanonicalFile())) {
                n++;
            }
        }
        return n;
    }

    private ResourceManager load() {
        // The filters run after loading and before any lookup. A new manager per call lets a
        // changed locale preference take effect.
        final ResourceManager rm = new ResourceManager(app);
        rm.loadFromStorage(root.getPath() + "/");
        rm.filterDrawableDirs();
        rm.filterStringDirs();
        return rm;
    }

    @Before
    public void initSdk() {
        DGCInternal.init(Robolectric.buildActivity(Activity.class).get(), new DGCSettings("k", "s"));
        root = new File(app.getFilesDir(), "skynet");
    }

    @Test
    public void choosesByLanguageSizeAndDensityWithFallback() throws Exception {
        for (String q : new String[] {"", "-zh_CN", "-en_US", "-en_US-large", "-en_US-xlarge", "-en_US-hdpi", "-xhdpi"}) {
            put("string" + q, "strings.xml", "<resources><string name=\"n\">" + q + "</string></resources>");
        }
        app.getSharedPreferences(PreferenceStore.NAME, 0).edit().putString("locale", "en_US").commit();
        // For an en_US, xlarge, xhdpi device, -en_US-xlarge beats -en_US, -en_US-large,
        // -en_US-hdpi and -xhdpi.
        assertEquals("-en_US-xlarge", load().getString("n"));
        app.getSharedPreferences(PreferenceStore.NAME, 0).edit().putString("locale", "fr").commit();
        // No folder matches "fr", and -zh_CN is used rather than the unqualified folder.
        assertEquals("-zh_CN", load().getString("n"));

        png("drawable-mdpi", 160);
        png("drawable-xhdpi", 320);
        final ResourceManager rm = load();
        // Width 320 shows that the xhdpi folder was chosen over mdpi.
        assertEquals(320, ((BitmapDrawable) rm.loadDrawable("a.png")).getBitmap().getWidth());
        // Only the built-in folders, which conflict with xhdpi, hold bbs.png: it comes from the fallback.
        assertNotNull(rm.loadDrawable("bbs.png"));
    }

    @Test
    @Config(qualifiers = "mdpi")
    public void lowDensityFallsBackToTheBuiltInMdpiFolder() throws Exception {
        final File a = png("drawable-mdpi", 160);
        final ResourceManager rm = load();
        assertEquals(160, ((BitmapDrawable) rm.loadDrawable("a.png")).getBitmap().getWidth());
        // No descriptor stays open on the file, so loading closed it.
        assertEquals(0, opened(a));
        assertNotNull(rm.loadDrawable("bbs.png"));
    }
}
