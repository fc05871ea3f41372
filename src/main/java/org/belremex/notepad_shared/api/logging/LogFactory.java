/*
 * Makes a new Log on each call, tagged with the class's simple name.
 */
package org.belremex.notepad_shared.api.logging;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        return new Log(cls.getSimpleName());
    }
}
