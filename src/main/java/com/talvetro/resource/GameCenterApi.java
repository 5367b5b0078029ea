/*
 * Thin wrappers that turn each sign-in call into a Request. send creates it for the type, adds the
 * parameters and starts it. The answer reaches the callback on a pool thread, so UI work there has
 * to go through DGCInternal.post.
 */
package com.talvetro.resource;

import com.talvetro.lib.internal.RequestFactory;
import com.talvetro.lib.net.Request;

/**
 * The sign-in service's calls that the login screen makes.
 */
public final class GameCenterApi {
    private GameCenterApi() {
    }

    /**
     * Logs in through another site: method 1 Sina, 2 Renren, 4 QQ (answers the address of the QQ
     * login page).
     */
    public static void thirdPartyLogin(final String gameKey, final String method, final String user,
            final String password, final String deviceId, final Request.Callback callback) {
        // Sent to the THIRD_PARTY_LOGIN path, "third_party", with five parameters.
        send(RequestFactory.THIRD_PARTY_LOGIN, callback, "game_key", gameKey, "method", method,
                "user", user, "password", password, "device_id", deviceId);
    }

    /** Registers an account and logs it in; email may be null. */
    public static void register(final String user, final String password, final String email,
            final Request.Callback callback) {
        // A null email is left out of the body, so the server receives only the two login fields.
        send(RequestFactory.REGISTER, callback, "login_name", user, "login_password", password, "email", email);
    }

    /** Loads the player's game data: game_id and open_id, with its id, nickname and has_password. */
    public static void loadPlayerData(final String playerId, final String token, final Request.Callback callback) {
        send(RequestFactory.PLAYER_DATA, callback, "player_id", playerId, "token", token);
    }

    /**
     * Gives the player a new password, and a name of its own when newName is not null. The old
     * password is checked when the account has one.
     */
    public static void modifyAccount(final String playerId, final String oldPassword, final String newName,
            final String newPassword, final Request.Callback callback) {
        // A null newName or oldPassword is left out in the same way.
        send(RequestFactory.MODIFY_ACCOUNT, callback, "player_id", playerId, "login_password", oldPassword,
                "new_name", newName, "new_password", newPassword);
    }

    private static void send(final int type, final Request.Callback callback, final String... params) {
        final Request request = RequestFactory.create(type);
        // params alternate key and value, so an odd count throws on the last key; e.g.
        // ("player_id", "7", "token", "t") adds two parameters.
        for (int i = 0; i < params.length; i += 2) {
            request.addParam(params[i], params[i + 1]);
        }
        request.setCallback(callback);
        request.send();
    }
}
