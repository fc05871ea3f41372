/*
 * Work that returns a value and may fail with an I/O error or NonSerialAccessException.
 */
package org.belremex.notepad_shared.api;

import java.io.IOException;

public interface IOCallable<V> {
    V call() throws IOException, NonSerialAccessException;
}
