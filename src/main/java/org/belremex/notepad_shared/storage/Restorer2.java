package org.belremex.notepad_shared.storage;

import org.belremex.notepad_shared.di.Inject;
import org.belremex.notepad_shared.di.Singleton;

/**
 * Format 2: an app marker (1 or 2) followed by the layout that Restorer1 reads.
 */
@Singleton
public class Restorer2 extends Restorer1 {
    @Inject
    public Restorer2(PageStorage pageStorage, AppData appData, UiThreadProps uiThreadProps) {
        super(pageStorage, appData, uiThreadProps);
    }
}
