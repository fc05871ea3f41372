package org.belremex.notepad_shared.api;

/**
 * Thrown where storage is reached in a way that its page locks do not serialize.
 */
public class NonSerialAccessException extends Exception {
    public NonSerialAccessException(String message) {
        super(message);
    }
}
