/*
 * Single process-wide SDK state, created by init from DGC.initialize; getInstance returns null
 * before that, and a later init replaces it. It holds the application context and the game
 * settings. A "dgc_internal" preference file keeps stored numbers, texts and the current player. A
 * ResourceManager supplies drawables and strings. post uses a main-thread Handler to move work off
 * request threads. Cipher takes its key from the game key and device id held here.
 */
package com.talvetro.resource;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.talvetro.gamecenter.DGCSettings;
import com.talvetro.gamecenter.config.GameCenterConfig;
import com.talvetro.gamecenter.resource.Player;
import com.talvetro.lib.internal.RequestError;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SDK's state once DGC.initialize has run: settings, resources, stored values and the main
 * thread.
 */
public final class DGCInternal {
    private static final String KEY_PLAYER = "current_player_";

    private static DGCInternal instance;

    private final Context context;
    private final DGCSettings settings;
    private final SharedPreferences prefs;
    private final ResourceManager resources;
    /**
     * Bound to the main looper, so tasks given to post run on the UI thread whichever thread calls
     * post, such as a Request callback.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private DGCInternal(final Activity activity, final DGCSettings settings) {
        // The application context is kept instead of the activity, so this state does not hold on
        // to the activity that called init.
        context = activity.getApplicationContext();
        this.settings = settings;
        prefs = context.getSharedPreferences("dgc_internal", Context.MODE_PRIVATE);
        resources = new ResourceManager(context);
    }

    /** Sets up the SDK for the game; resources downloaded to external storage win over the built-in ones. */
    public static void init(final Activity activity, final DGCSettings settings) {
        instance = new DGCInternal(activity, settings);
        // The external path is the storage root plus "/skynet/"; loading runs before both filter
        // calls.
        instance.resources.loadFromStorage(Environment.getExternalStorageDirectory().getPath() + "/skynet/");
        instance.resources.filterDrawableDirs();
        instance.resources.filterStringDirs();
    }

    public static DGCInternal getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public String getGameKey() {
        return settings.key;
    }

    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getResourceDirName() {
        return GameCenterConfig.RESOURCE_DIR;
    }

    public Drawable getDrawable(final String name) {
        return resources.loadDrawable(name);
    }

    public String getString(final String name) {
        return resources.getString(name);
    }

    /** The stored number, 0 when absent. */
    public int getStoredInt(final String key) {
        return prefs.getInt(key, 0);
    }

    public void setStoredInt(final String key, final int value) {
        prefs.edit().putInt(key, value).commit();
    }

    /** The stored text, or null when absent. */
    public String getStoredString(final String key) {
        return prefs.getString(key, null);
    }

    /** A null value removes the key. */
    public void setStoredString(final String key, final String value) {
        prefs.edit().putString(key, value).commit();
    }

    public void post(final Runnable task) {
        handler.post(task);
    }

    /** The server's reason, or a network message when it was not reached. */
    public String getErrorMessage(final RequestError error) {
        // E.g. a server message "wrong password" is shown as it is, while a null message gives the
        // "fengyun_network_error" string.
        return error.message != null ? error.message : getString("fengyun_network_error");
    }

    /** The player of the last login, kept across starts; null before any. */
    public Player getCurrentPlayer() {
        // Whether an id is stored decides the result. A stored id with no nickname gives a null
        // nickname, and a missing flag reads as false.
        final String id = getStoredString(KEY_PLAYER + "id");
        return id == null ? null : new Player(id, getStoredString(KEY_PLAYER + "nickname"),
                prefs.getBoolean(KEY_PLAYER + "has_password", false));
    }

    public void setCurrentPlayer(final Player player) {
        // All three keys go in one commit, so they change together.
        prefs.edit().putString(KEY_PLAYER + "id", player.id).putString(KEY_PLAYER + "nickname", player.nickname)
                .putBoolean(KEY_PLAYER + "has_password", player.hasPassword).commit();
    }

    /**
     * Each call builds a new Cipher and derives its key again.
     */
    public Cipher getCipher() {
        return new Cipher();
    }

    /**
     * AES with a key drawn from the game key and the device id, so stored passwords can be read
     * back only by this game on this device. The random IV leads the Base64 text.
     */
    public final class Cipher {
        private final SecretKeySpec key;

        Cipher() {
            try {
                // The first 16 bytes of SHA-256 over gameKey + "/" + deviceId form an AES-128 key.
                // A change to either value gives a key that cannot read text written before.
                final byte[] hash = MessageDigest.getInstance("SHA-256")
                        .digest((getGameKey() + "/" + getDeviceId()).getBytes("UTF-8"));
                key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        public String encrypt(final String text) {
            try {
                final byte[] iv = new byte[16];
                // A fresh IV on every call makes two encryptions of the same text differ.
                new SecureRandom().nextBytes(iv);
                final javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
                c.init(javax.crypto.Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
                final byte[] body = c.doFinal(text.getBytes("UTF-8"));
                // Output is the IV followed by the ciphertext; e.g. a 5-byte text pads to 16
                // bytes, 32 bytes in all, which Base64 turns into 44 characters.
                final byte[] all = Arrays.copyOf(iv, 16 + body.length);
                System.arraycopy(body, 0, all, 16, body.length);
                return Base64.encodeToString(all, Base64.NO_WRAP);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        public String decrypt(final String text) {
            try {
                final byte[] all = Base64.decode(text, Base64.NO_WRAP);
                final javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
                // The first 16 decoded bytes are the IV and the rest is the body, the reverse of
                // encrypt.
                c.init(javax.crypto.Cipher.DECRYPT_MODE, key, new IvParameterSpec(all, 0, 16));
                return new String(c.doFinal(all, 16, all.length - 16), "UTF-8");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
