/*
 * Base activity for the app's screens. It fills @Inject fields from DIRegistry, records in
 * destroyed whether onDestroy has run so that background callbacks can skip UI work, and reads and
 * writes plain text on the system clipboard.
 */
package org.belremex.notepad_shared.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import org.belremex.notepad_shared.di.DIRegistry;

/**
 * Base activity: @Inject fields are set before subclasses use them, and destroyed tells whether
 * onDestroy has run.
 */
public class LifeCycleActivity extends FragmentActivity {
    /**
     * volatile, so a read on another thread sees the value written in onDestroy.
     */
    protected volatile boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate, so the fields are already set during
        // super.onCreate and when a subclass's onCreate continues after its super call.
        DIRegistry.injectMembers(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    public boolean isActivityDestroyed() {
        return destroyed;
    }

    public String getClipboardText(String defaultText) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // With no clipboard service, no clip or an empty clip, defaultText is returned.
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return defaultText;
        }
        // Only the first item is used. coerceToText also turns a URI or intent item into text.
        CharSequence text = clip.getItemAt(0).coerceToText(this);
        return text == null ? defaultText : text.toString();
    }

    public void setClipboardText(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        }
    }
}
