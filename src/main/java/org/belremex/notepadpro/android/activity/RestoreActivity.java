/*
 * Configures the shared restore screen with PlatformActivity and the string "notepadprobackup".
 */
package org.belremex.notepadpro.android.activity;

import org.belremex.notepad_shared.activity.AbstractRestoreActivity;

public class RestoreActivity extends AbstractRestoreActivity {
    public RestoreActivity() {
        super(PlatformActivity.class, "notepadprobackup");
    }
}
