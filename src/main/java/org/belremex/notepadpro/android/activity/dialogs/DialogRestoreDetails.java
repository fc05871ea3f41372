/*
 * Offers restore options for a chosen backup: append its contents, replace with them, view what
 * the backup holds, or cancel. Append and replace each disable both of those buttons before
 * calling the listener, so a second tap cannot start another operation. The host turns them back
 * on with enableAppendReplaceButtons, and show also calls it. Cancel only closes the dialog.
 * Viewing the contents leaves the dialog open and the buttons unchanged.
 */
package org.belremex.notepadpro.android.activity.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import org.belremex.notepad_shared.fragment.AbstractDialogFragment;
import org.belremex.notepadpro.android.R;

public class DialogRestoreDetails extends AbstractDialogFragment<DialogRestoreDetails.Listener> {
    public DialogRestoreDetails() {
        super(true);
    }

    public static interface Listener
            extends AbstractDialogFragment.Listener {
        void onAppend();

        void onReplace();

        void onShowBackupContents();
    }

    /**
     * Abstract, so every listener has to implement all three callbacks itself.
     */
    public static abstract class ListenerAdapter
            extends AbstractDialogFragment.ListenerAdapter
            implements DialogRestoreDetails.Listener {
    }

    @Override
    protected View inflateDialogView(LayoutInflater inflater, ViewGroup container) {
        final View rv = inflater.inflate(R.layout.restore_confirmation, container);
        rv.findViewById(R.id.cancel)
                .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dismiss();
                                        }
                                    }
                );

        final View appendButton = rv.findViewById(R.id.append);
        final View replaceButton = rv.findViewById(R.id.replace);
        appendButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Nothing happens without a listener, and the
                                                // buttons stay enabled. With a listener, both append
                                                // and replace are disabled before onAppend runs, and
                                                // the dialog stays open.
                                                if (listener != null) {
                                                    replaceButton.setEnabled(false);
                                                    appendButton.setEnabled(false);
                                                    listener.onAppend();
                                                }
                                            }
                                        }
        );
        replaceButton.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 // Mirrors the append handler: both buttons are
                                                 // disabled before onReplace is called, so only one
                                                 // of the two operations can be started until they
                                                 // are enabled again.
                                                 if (listener != null) {
                                                     replaceButton.setEnabled(false);
                                                     appendButton.setEnabled(false);
                                                     listener.onReplace();
                                                 }
                                             }
                                         }
        );
        rv.findViewById(R.id.view_backup)
                .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Does not dismiss, so the host can show the contents
                                            // and the options are still there afterwards.
                                            if (listener != null) {
                                                listener.onShowBackupContents();
                                            }
                                        }
                                    }
                );
        return rv;
    }

    @Override
    public void show(FragmentManager manager) {
        super.show(manager);
        // Each showing begins with append and replace enabled, even if an earlier tap had disabled
        // them.
        enableAppendReplaceButtons();
    }

    /**
     * Does nothing while the fragment has no dialog.
     */
    public void enableAppendReplaceButtons() {
        if (getDialog() != null) {
            getDialog().findViewById(R.id.append).setEnabled(true);
            getDialog().findViewById(R.id.replace).setEnabled(true);
        }
    }

    /**
     * Counterpart of enableAppendReplaceButtons, for when the host starts an operation itself; it
     * also does nothing without a dialog.
     */
    public void disableAppendReplaceButtons() {
        if (getDialog() != null) {
            getDialog().findViewById(R.id.append).setEnabled(false);
            getDialog().findViewById(R.id.replace).setEnabled(false);
        }
    }
}
