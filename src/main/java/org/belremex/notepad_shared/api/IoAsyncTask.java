/*
 * Splits AsyncTask's background step into one that may throw. Any exception is stored, and on the
 * UI thread onPostExecute chooses between reporting the failure and delivering the result.
 * Subclasses implement doInBackground2 and may override the two callbacks.
 */
package org.belremex.notepad_shared.api;

import android.os.AsyncTask;

import java.io.IOException;

import org.belremex.notepad_shared.api.logging.Log;
import org.belremex.notepad_shared.api.logging.LogFactory;

/**
 * AsyncTask whose background part may throw: the result goes to onPostExecute2, an exception to
 * onFailure, both on the UI thread.
 */
public abstract class IoAsyncTask<P, Pr, R> extends AsyncTask<P, Pr, R> {
    private static final Log log = LogFactory.getLog(IoAsyncTask.class);

    /**
     * Written on the worker thread and read on the UI thread; volatile makes the write visible
     * between them.
     */
    private volatile Exception exception;

    protected abstract R doInBackground2(P... params) throws IOException;

    protected void onPostExecute2(R result) {
    }

    protected void onFailure(Exception ex) {
        log.error("Background task failed", ex);
    }

    @Override
    protected final R doInBackground(P... params) {
        try {
            return doInBackground2(params);
        } catch (Exception ex) {
            exception = ex;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(R result) {
        if (exception != null) {
            onFailure(exception);
        } else {
            onPostExecute2(result);
        }
    }
}
