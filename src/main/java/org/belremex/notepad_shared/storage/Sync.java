/*
 * Serializes work per page number. Each page gets one ReentrantLock, created on first use and kept
 * in a concurrent map. execPageSynchronousAction holds that lock for the whole action and releases
 * it in a finally block. Entries are never removed from the map, so there is one lock per page
 * number ever used.
 */
package org.belremex.notepad_shared.storage;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

import org.belremex.notepad_shared.api.IOCallable;
import org.belremex.notepad_shared.api.IORunnable;
import org.belremex.notepad_shared.api.NonSerialAccessException;
import org.belremex.notepad_shared.di.Singleton;

@Singleton
public class Sync {

    /**
     * Lock objects per page.
     */
    private final ConcurrentMap<Integer,ReentrantLock> pageLocks = new ConcurrentHashMap<>();

    /**
     * Run given action while a lock on the page is acquired.
     */
    <V> V execPageSynchronousAction(int page, IOCallable<V> action) throws IOException {
        ReentrantLock lock = lockPage(page);
        try {
            return action.call();
        }
        catch (NonSerialAccessException e) {
            // NonSerialAccessException is turned into an unchecked exception, so callers only have
            // to handle IOException.
            throw new IllegalStateException("Never should be thrown in code", e);
        }
        finally {
            unlockPage(lock);
        }
    }

    /**
     * Run given action while a lock on the page is acquired.
     */
    void execPageSynchronousAction(int page, final IORunnable action) throws IOException {
        // Wraps the runnable in a callable that returns null, so both overloads share one locking
        // path.
        execPageSynchronousAction(page, new IOCallable<Object>() {
            @Override
            public Object call() throws IOException {
                try {
                    action.run();
                    return null;
                } catch (NonSerialAccessException e) {
                    throw new IllegalStateException("Never should be thrown in code", e);
                }
            }
        });
    }

    /**
     * Must run on the thread that called lockPage, because ReentrantLock.unlock throws
     * IllegalMonitorStateException for a thread that does not hold the lock.
     */
    void unlockPage(ReentrantLock lock) {
        lock.unlock();
    }

    ReentrantLock lockPage(int page) {
        ReentrantLock lock = pageLocks.get(page);
        if (lock == null) {
            lock = new ReentrantLock();
            // putIfAbsent settles a race between two threads creating a lock for the same page.
            // The losing thread adopts the stored lock, so both block on one object.
            ReentrantLock existingLock = pageLocks.putIfAbsent(page, lock);
            if (existingLock != null) lock = existingLock;
        }
        // The lock is reentrant, so a thread already holding it for this page can lock it again.
        // Each lock call then needs its own unlock.
        lock.lock();
        return lock;
    }
}
