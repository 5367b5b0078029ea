package com.talvetro.gamecenter;

/**
 * The game's key and secret given to the SDK.
 */
public final class DGCSettings {
    public final String key;
    public final String secret;

    public DGCSettings(final String key, final String secret) {
        this.key = key;
        this.secret = secret;
    }
}
