package cm.sgfs.game.ld;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
