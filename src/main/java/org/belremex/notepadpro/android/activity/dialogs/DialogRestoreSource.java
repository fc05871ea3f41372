/*
 * Lets the user choose where a backup to restore comes from: the clipboard, the last backup, a
 * backup picked by the user, or nowhere (cancel). Each button closes the dialog before calling the
 * matching Listener method. onStart shows the clipboard and last-backup choices only when they can
 * be used: the clipboard's text must pass BackupRestore.checkSentinels, and the injected
 * BackupRestore must report a last backup.
 */
package org.belremex.notepadpro.android.activity.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.belremex.notepad_shared.di.Inject;
import org.belremex.notepad_shared.fragment.AbstractDialogFragment;
import org.belremex.notepad_shared.storage.BackupRestore;
import org.belremex.notepadpro.android.R;

public class DialogRestoreSource
    extends AbstractDialogFragment<DialogRestoreSource.Listener>
{
    /**
     * Injected service that is asked in onStart whether a last backup is available.
     */
    @Inject
    private BackupRestore backupRestore;

    public DialogRestoreSource()
    {
        super( true );
    }

    @Override
    protected View inflateDialogView( LayoutInflater inflater, ViewGroup container )
    {
        final View rv = inflater.inflate( R.layout.restore_source, container );
        rv.findViewById( R.id.use_clipboard )
            .setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick( View v )
                    {
                        // Every source button dismisses first and then notifies the listener, so
                        // the host continues the restore with this dialog already closing.
                        dismiss();
                        if ( listener != null )
                        {
                            listener.onUseClipboardBackup();
                        }
                    }
                }
            );
        rv.findViewById( R.id.use_last )
            .setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick( View v )
                    {
                        dismiss();
                        if ( listener != null )
                        {
                            listener.onUseLastBackup();
                        }
                    }
                }
            );
        rv.findViewById( R.id.select_backup )
            .setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick( View v )
                    {
                        dismiss();
                        if ( listener != null )
                        {
                            listener.onKickOffBackupPicker();
                        }
                    }
                }
            );
        rv.findViewById( R.id.cancel )
            .setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick( View v )
                    {
                        dismiss();
                    }
                }
            );
        return rv;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The clipboard button is removed when there is no clipboard text or when the text fails
        // the sentinel check. This is rechecked at each start, so a change to the clipboard is
        // picked up.
        final Button useClipboardBackup = (Button) getDialog().findViewById( R.id.use_clipboard );
        final String clipboardText = getLifeCycleActivity().getClipboardText( "" );
        useClipboardBackup.setVisibility(
            (
                ( clipboardText == null ) ||
                    !BackupRestore.checkSentinels( clipboardText )
            ) ?
                View.GONE :
                View.VISIBLE
        );

        // The last-backup button stays visible only while BackupRestore reports that such a backup
        // exists.
        final Button useLastBackup = (Button) getDialog().findViewById( R.id.use_last );
        useLastBackup.setVisibility(
            backupRestore.isLastBackupAvailable() ?
                View.VISIBLE :
                View.GONE
        );
    }

    public static interface Listener
        extends AbstractDialogFragment.Listener
    {
        void onUseClipboardBackup();

        void onUseLastBackup();

        void onKickOffBackupPicker();
    }

    /**
     * Abstract, so a listener has to implement all three source callbacks.
     */
    public static abstract class ListenerAdapter
        extends AbstractDialogFragment.ListenerAdapter
        implements DialogRestoreSource.Listener
    {

    }

}
