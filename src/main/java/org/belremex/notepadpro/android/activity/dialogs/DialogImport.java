/*
 * Shows a yes/no confirmation before an import and reports only the yes answer to the host through
 * Listener. inflateDialogView puts the import message into the generic confirmation layout. "No"
 * only closes the dialog; "yes" closes it and then calls onPerformImport. ListenerAdapter gives an
 * empty onPerformImport, so a host can extend it and override only what it needs.
 */
package org.belremex.notepadpro.android.activity.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.belremex.notepad_shared.fragment.AbstractDialogFragment;
import org.belremex.notepadpro.android.R;

public class DialogImport extends AbstractDialogFragment<DialogImport.Listener>
{
    public DialogImport()
    {
        super( true );

    }

    public static interface Listener
        extends AbstractDialogFragment.Listener
    {
        void onPerformImport();
    }

    public static class ListenerAdapter
        extends AbstractDialogFragment.ListenerAdapter
        implements DialogImport.Listener
    {
        @Override
        public void onPerformImport()
        {
        }
    }

    @Override
    protected View inflateDialogView( LayoutInflater inflater, ViewGroup container )
    {
        // The generic confirmation layout supplies the msg, yes and no views; only the message
        // text is specific to import.
        final View rv = inflater.inflate( R.layout.confirmation, container );

        ( (TextView) rv.findViewById( R.id.msg ) )
            .setText( R.string.import_confirmation );

        final View yesBtnView = rv.findViewById( R.id.yes );
        rv.findViewById( R.id.no )
            .setOnClickListener( new View.OnClickListener() {
                                     @Override
                                     public void onClick( View v )
                                     {
                                         dismiss();
                                     }
                                 }
            );
        yesBtnView
            .setOnClickListener( new View.OnClickListener() {
                                     @Override
                                     public void onClick( View v )
                                     {
                                         // The dialog is dismissed before the callback runs. With
                                         // no listener attached, a yes tap only closes the dialog.
                                         dismiss();
                                         if ( listener != null )
                                         {
                                             listener.onPerformImport();
                                         }
                                     }
                                 }
            );

        return rv;
    }


}
