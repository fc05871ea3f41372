package org.belremex.notepad_shared;

import android.content.Context;

/**
 * The edition's DI set-up, named in the manifest's meta-data and run by AbstractApplication.
 */
public abstract class AbstractDIInit {
    public abstract void initializeSingletons(Context appContext);
}
