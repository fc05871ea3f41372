/*
 * A confirmation dialog without a title, with two buttons that both close it: ok only dismisses,
 * and save dismisses and then calls the listener's onSave.
 */
package org.belremex.notepadpro.android.activity.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.belremex.notepad_shared.fragment.AbstractDialogFragment;
import org.belremex.notepadpro.android.R;

/**
 * Tells that the backup was made and copied to the clipboard; save hands it on as a file.
 */
public class DialogBackup extends AbstractDialogFragment<DialogBackup.Listener> {
    public DialogBackup() {
        super(true);
    }

    public interface Listener extends AbstractDialogFragment.Listener {
        void onSave();
    }

    /**
     * Gives empty defaults, so callers override only the callbacks they need.
     */
    public static class ListenerAdapter extends AbstractDialogFragment.ListenerAdapter implements DialogBackup.Listener {
        @Override
        public void onSave() {
        }
    }

    @Override
    protected View inflateDialogView(LayoutInflater inflater, ViewGroup container) {
        // When container is not null, the layout is attached to it and container itself is
        // returned.
        final View rv = inflater.inflate(R.layout.backup_done, container);
        rv.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        rv.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes whether or not a listener is set; onSave is skipped when none
                // is.
                dismiss();
                if (listener != null) {
                    listener.onSave();
                }
            }
        });
        return rv;
    }
}
