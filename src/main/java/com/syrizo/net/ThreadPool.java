package com.syrizo.net;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs server posts off the main thread; each ThreadPost hands its reply back to the thread that
 * built it.
 */
public class ThreadPool {
    /**
     * At most four posts run at once; further ones wait in an unbounded queue.
     */
    private static final ExecutorService pool = Executors.newFixedThreadPool(4);

    public static void execute(Runnable runnable) {
        pool.execute(runnable);
    }
}
