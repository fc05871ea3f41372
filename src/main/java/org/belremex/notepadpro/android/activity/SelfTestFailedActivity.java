/*
 * Shows one fixed message screen built from the shared message layout; its only action is the OK
 * button, which finishes the activity.
 */
package org.belremex.notepadpro.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.belremex.notepad_shared.activity.LifeCycleActivity;
import org.belremex.notepadpro.android.R;

/**
 * Started when the storage self-test failed: says so, and OK closes it.
 */
public class SelfTestFailedActivity extends LifeCycleActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // R.layout.message must contain the msg TextView and the ok button looked up below, or
        // findViewById returns null.
        setContentView(R.layout.message);
        ((TextView) findViewById(R.id.msg)).setText(R.string.self_test_failed);
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
