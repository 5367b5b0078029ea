/*
 * Builds a Player from an answer's data; missing fields become "" or false instead of failing.
 */
package com.talvetro.gamecenter.resource;

import org.json.JSONObject;

/**
 * The player that a login or registration answers with.
 */
public final class PlayerResult {
    public final Player player;

    public PlayerResult(final JSONObject data) {
        player = new Player(data.optString("id"), data.optString("nickname"), data.optBoolean("has_password"));
    }
}
