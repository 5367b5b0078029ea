/*
 * Maps a request type to a Request for login_url plus a path. The address is read again on each
 * call, so a saved override applies.
 */
package com.talvetro.lib.internal;

import cm.sgfs.game.util.config.ServerUrlBase;

import com.talvetro.lib.net.Request;
import com.talvetro.resource.DGCInternal;

/**
 * Makes the requests of the sign-in service, whose address is the "login_url" setting.
 */
public final class RequestFactory {
    public static final int REGISTER = 1;
    public static final int THIRD_PARTY_LOGIN = 2;
    public static final int PLAYER_DATA = 3;
    public static final int MODIFY_ACCOUNT = 4;

    /** By type; 0 is the password login. */
    private static final String[] PATHS = {"login", "register", "third_party", "player", "modify"};

    private RequestFactory() {
    }

    public static Request create(final int type) {
        // Needs DGC to be initialized for the context. E.g. type 3 gives "<login_url>/player"; a
        // type outside 0 to 4 throws.
        return new Request(ServerUrlBase.getInstance(DGCInternal.getInstance().getContext()).getLoginUrl() + "/" + PATHS[type]);
    }
}
