/*
 * Waits until the UI properties are ready and the strong-hash flag is known, then starts
 * PlatformActivity and finishes. The flag is stored as "1" or "0". The background Encryption check
 * runs only while the property is still empty, so once a value is stored the check is skipped.
 */
package org.belremex.notepadpro.android.activity;

import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

import org.belremex.notepad_shared.activity.LifeCycleActivity;
import org.belremex.notepad_shared.api.IoAsyncTask;
import org.belremex.notepad_shared.di.Inject;
import org.belremex.notepad_shared.storage.UiThreadProps;
import org.belremex.notepadpro.android.Encryption;
import org.belremex.notepadpro.android.NotepadPro;

/** do quick operations needed before the main activity can start, then start it. */
public class LandingActivity extends LifeCycleActivity {
    /**
     * Both flags must be true before checkFinished moves on; each completion path calls it, so
     * whichever path finishes last starts the next activity.
     */
    private boolean doneCheckingStrongHash;
    private boolean doneLoadingProperties;

    @Inject
    UiThreadProps uiThreadProps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiThreadProps.addOnUiPropsReadyHandler(new Runnable() {
            public void run() {
                // Writes an empty PROP_PASSWORD_LENGTH each time the properties become ready.
                uiThreadProps.setUiThreadProperty("PROP_PASSWORD_LENGTH", "");
                doneLoadingProperties = true;
                if (uiThreadProps.getUiThreadProperty(NotepadPro.PROP_STRONG_HASH_AVAILABLE, "").length() > 0) {
                    doneCheckingStrongHash = true;
                } else {
                    kickOffHashChecker();
                }
                checkFinished();
            }
        });
    }

    private void kickOffHashChecker() {
        new IoAsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground2(Void... params) throws IOException {
                return Encryption.isStrongHashAvailable();
            }

            protected void onPostExecute2(Boolean available) {
                uiThreadProps.setUiThreadProperty(NotepadPro.PROP_STRONG_HASH_AVAILABLE, available ? "1" : "0");
                doneCheckingStrongHash = true;
                checkFinished();
            }
        }.execute();
    }

    private void checkFinished() {
        // A callback that arrives after destruction must not start an activity.
        if (destroyed) {
            return;
        }
        if (doneCheckingStrongHash && doneLoadingProperties) {
            startActivity(new Intent(this, PlatformActivity.class));
            finish();
        }
    }
}
