/*
 * One cached pool shared by all requests: it starts threads as needed and reuses idle ones.
 */
package com.talvetro.lib.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The threads that the SDK's requests run on.
 */
public final class ThreadPool {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private ThreadPool() {
    }

    public static ExecutorService getExecutor() {
        return EXECUTOR;
    }
}
