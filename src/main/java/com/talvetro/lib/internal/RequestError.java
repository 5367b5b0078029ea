package com.talvetro.lib.internal;

/**
 * Why a request failed: the server's status and message, or -1 and no message when it was not reached.
 */
public final class RequestError {
    public final int code;
    public final String message;

    public RequestError(final int code, final String message) {
        this.code = code;
        this.message = message;
    }
}
