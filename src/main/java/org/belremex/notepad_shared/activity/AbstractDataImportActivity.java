package org.belremex.notepad_shared.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives text shared with the app and hands it to the main activity, which appends it as a new
 * page.
 */
public abstract class AbstractDataImportActivity extends Activity {
    private final Class<? extends Activity> mainActivity;

    protected AbstractDataImportActivity(Class<? extends Activity> mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String text = intent == null ? null : intent.getStringExtra(Intent.EXTRA_TEXT);
        if (Intent.ACTION_SEND.equals(intent == null ? null : intent.getAction()) && text != null) {
            startActivity(new Intent(this, mainActivity).putExtra(Intent.EXTRA_TEXT, text)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        finish();
    }
}
