/*
 * Configures the shared data import screen with PlatformActivity as its activity class.
 */
package org.belremex.notepadpro.android.activity;

import org.belremex.notepad_shared.activity.AbstractDataImportActivity;

public class DataImportActivity extends AbstractDataImportActivity {
    public DataImportActivity() {
        super(PlatformActivity.class);
    }
}
