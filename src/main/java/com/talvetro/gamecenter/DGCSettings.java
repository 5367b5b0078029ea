/*
 * Only key is kept; DGCInternal.getGameKey returns it for requests and for deriving the password
 * cipher key.
 */
package com.talvetro.gamecenter;

/**
 * The game's key and secret given to the SDK; the sign-in calls send the key.
 */
public final class DGCSettings {
    public final String key;

    public DGCSettings(final String key, final String secret) {
        this.key = key;
    }
}
