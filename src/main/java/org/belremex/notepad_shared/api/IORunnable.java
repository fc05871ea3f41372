/*
 * Work with no result that may fail with an I/O error or NonSerialAccessException.
 */
package org.belremex.notepad_shared.api;

import java.io.IOException;

public interface IORunnable {
    void run() throws IOException, NonSerialAccessException;
}
