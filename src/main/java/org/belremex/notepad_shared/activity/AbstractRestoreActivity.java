package org.belremex.notepad_shared.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Receives a backup file opened with the app and hands it to the main activity, which restores
 * it.
 */
public abstract class AbstractRestoreActivity extends Activity {
    private final Class<? extends Activity> mainActivity;
    private final String name;

    /**
     * @param name the backup files' extension
     */
    protected AbstractRestoreActivity(Class<? extends Activity> mainActivity, String name) {
        this.mainActivity = mainActivity;
        this.name = name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent() == null ? null : getIntent().getData();
        String fileName = uri == null ? null : uri.getLastPathSegment();
        if (fileName != null && fileName.endsWith("." + name)) {
            startActivity(new Intent(this, mainActivity).setData(uri)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION));
        }
        finish();
    }
}
