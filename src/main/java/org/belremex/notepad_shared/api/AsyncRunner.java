package org.belremex.notepad_shared.api;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.belremex.notepad_shared.di.Singleton;

/**
 * Runs work on its own thread pool, apart from AsyncTask's serial executor, so that a task there
 * may wait for work started here.
 */
@Singleton
public class AsyncRunner {
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public void runInBackground(Runnable runnable) {
        executor.execute(runnable);
    }
}
