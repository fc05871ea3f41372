/*
 * Receives the outcome of an asynchronous operation: a result or the error that stopped it.
 */
package org.belremex.notepad_shared.api;

public interface Callback<T> {
    void onSuccess(T result);

    void onFailure(Throwable e);
}
