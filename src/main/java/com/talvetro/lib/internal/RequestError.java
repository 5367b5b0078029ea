/*
 * Carries a failure's message; DGCInternal.getErrorMessage shows a network text when the message
 * is null.
 */
package com.talvetro.lib.internal;

/**
 * Why a request failed: the server's message, or no message when it was not reached.
 */
public final class RequestError {
    public final String message;

    public RequestError(final String message) {
        this.message = message;
    }
}
