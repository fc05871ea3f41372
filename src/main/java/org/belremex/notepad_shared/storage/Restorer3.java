package org.belremex.notepad_shared.storage;

import org.belremex.notepad_shared.di.Inject;
import org.belremex.notepad_shared.di.Singleton;

/**
 * Format 3: an app marker (1 or 2) followed by the layout that Restorer1 reads.
 */
@Singleton
public class Restorer3 extends Restorer1 {
    @Inject
    public Restorer3(PageStorage pageStorage, AppData appData, UiThreadProps uiThreadProps) {
        super(pageStorage, appData, uiThreadProps);
    }
}
