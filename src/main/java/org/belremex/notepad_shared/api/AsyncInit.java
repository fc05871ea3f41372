/*
 * A one-shot signal that a background initialization has finished. A latch lets await() block
 * until done() is called, and runnables passed to afterInit before that point are queued, then run
 * by done() on the thread that calls it; after that point they run at once.
 */
package org.belremex.notepad_shared.api;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Marks the end of a background initialization: await() blocks until done(), and afterInit
 * actions run once it is done.
 */
public class AsyncInit {
    private final CountDownLatch latch = new CountDownLatch(1);
    private final List<Runnable> pending = new ArrayList<Runnable>();

    public void done() {
        List<Runnable> toRun;
        // The count-down and the draining of the queue share afterInit's lock. A runnable is
        // therefore either queued before the drain or run directly, and none is lost.
        synchronized (pending) {
            latch.countDown();
            toRun = new ArrayList<Runnable>(pending);
            pending.clear();
        }
        // Queued runnables run outside the lock, so one that calls afterInit does not block.
        for (Runnable runnable : toRun) {
            runnable.run();
        }
    }

    public void await() throws IOException {
        try {
            latch.await();
        } catch (InterruptedException e) {
            // The interrupt flag is set again before the interruption is reported as an
            // IOException.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while waiting for initialization");
        }
    }

    public void afterInit(Runnable runnable) {
        synchronized (pending) {
            if (latch.getCount() > 0) {
                pending.add(runnable);
                return;
            }
        }
        runnable.run();
    }
}
