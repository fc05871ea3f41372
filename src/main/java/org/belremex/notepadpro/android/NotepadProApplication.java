/*
 * Application subclass adding only the log tag this edition's code uses.
 */
package org.belremex.notepadpro.android;

import org.belremex.notepad_shared.AbstractApplication;

public class NotepadProApplication extends AbstractApplication {
    public static final String TAG = "NotepadPro";
}
