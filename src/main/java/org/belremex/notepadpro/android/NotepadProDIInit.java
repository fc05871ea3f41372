/*
 * Sets up dependency injection for this edition by registering NotepadProStorageDecorator as the
 * singleton implementation of StorageDecorator for the application context.
 */
package org.belremex.notepadpro.android;

import android.content.Context;

import org.belremex.notepad_shared.AbstractDIInit;
import org.belremex.notepad_shared.api.StorageDecorator;
import org.belremex.notepad_shared.di.DIRegistry;

public class NotepadProDIInit extends AbstractDIInit {
    @Override
    public void initializeSingletons(Context appContext) {
        DIRegistry.singleton(appContext, StorageDecorator.class, NotepadProStorageDecorator.class);
    }
}
