/*
 * Each level method funnels into log, which splits off a trailing Throwable, formats the remaining
 * arguments through Utils.format and prints a single entry at the matching priority.
 */
package org.belremex.notepad_shared.api.logging;

import org.belremex.notepad_shared.api.Utils;

/**
 * Logs onto android.util.Log under the class's simple name. Messages take "{}" placeholders, and a
 * trailing Throwable is logged with its stack trace.
 */
public class Log {
    private final String tag;

    Log(String tag) {
        this.tag = tag;
    }

    public void error(String message, Object... params) {
        log(android.util.Log.ERROR, message, params);
    }

    public void warn(String message, Object... params) {
        log(android.util.Log.WARN, message, params);
    }

    public void info(String message, Object... params) {
        log(android.util.Log.INFO, message, params);
    }

    public void debug(String message, Object... params) {
        log(android.util.Log.DEBUG, message, params);
    }

    private void log(int priority, String message, Object... params) {
        Throwable throwable = null;
        // Only the last argument is taken as the exception. For example, error("x {}", 5, ex)
        // formats with [5] and appends the stack trace of ex, while a Throwable earlier in the
        // list stays a format argument.
        if (params.length > 0 && params[params.length - 1] instanceof Throwable) {
            throwable = (Throwable) params[params.length - 1];
            params = java.util.Arrays.copyOf(params, params.length - 1);
        }
        String text = Utils.format(message, params);
        if (throwable != null) {
            text += '\n' + android.util.Log.getStackTraceString(throwable);
        }
        android.util.Log.println(priority, tag, text);
    }
}
