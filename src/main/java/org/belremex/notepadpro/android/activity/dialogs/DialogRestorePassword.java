/*
 * Asks for the password of a backup being restored and checks it against the backup's own metadata
 * instead of the app's current settings. The metadata comes from dataFragment.restoreMetadata,
 * which the FragmentAwareDialogFragment base provides. inflateDialogView2 wires the keyboard's
 * Done action and OK to NotepadPro.checkAndWipePasswordAsync, and a correct password closes the
 * dialog and reaches Listener.onPassword. Skip closes the dialog and calls onSkip instead. onStart
 * closes the dialog if the data fragment is gone; otherwise it resets the field and the hint each
 * time.
 */
package org.belremex.notepadpro.android.activity.dialogs;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.belremex.notepad_shared.api.Utils;
import org.belremex.notepad_shared.fragment.AbstractDialogFragment;
import org.belremex.notepad_shared.storage.PropStore;
import org.belremex.notepad_shared.storage.PropertiesPropStoreWrapper;
import org.belremex.notepadpro.android.NotepadPro;
import org.belremex.notepadpro.android.R;

public class DialogRestorePassword
    extends FragmentAwareDialogFragment<DialogRestorePassword.Listener>
{
    public DialogRestorePassword()
    {
        super( true );
    }

    @Override
    protected View inflateDialogView2( LayoutInflater inflater, ViewGroup container )
    {
        final View rv = inflater.inflate( R.layout.restore_password, container );

        final EditText passwordEditText = (EditText) rv.findViewById( R.id.password );
        final View layoutView = rv.findViewById( R.id.layout );
        final View okBtnView = rv.findViewById( R.id.ok );
        final View skipBtnView = rv.findViewById( R.id.skip );

        passwordEditText.setOnEditorActionListener(
            new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
                {
                    if ( actionId == EditorInfo.IME_ACTION_DONE )
                    {
                        // Done on the keyboard acts as an OK tap. Only that action is consumed.
                        okBtnView.performClick();
                        return true;
                    }
                    return false;
                }
            }
        );
        // Wraps the backup's metadata properties as a PropStore, so the check runs against the
        // password data stored with the backup.
        final PropStore ps = new PropertiesPropStoreWrapper( dataFragment.restoreMetadata );
        okBtnView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                NotepadPro.checkAndWipePasswordAsync(
                    ps,
                    okBtnView,
                    Utils.getCharSequenceBytes( passwordEditText.getText() ),
                    getLifeCycleActivity(),
                    layoutView,
                    new NotepadPro.CorrectPasswordHandler()
                    {
                        @Override
                        public void onPassword( byte[] password )
                        {
                            // The dialog closes before the listener receives the password; with no
                            // listener, a correct entry only closes it.
                            dismiss();
                            if ( listener != null )
                            {
                                listener.onPassword( password );
                            }
                        }
                    }
                );
            }
        } );
        skipBtnView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                // Skip does not check anything. It closes the dialog and lets the host decide how
                // to continue without a password.
                dismiss();
                if ( listener != null )
                {
                    listener.onSkip();
                }
            }
        } );
        passwordEditText.setText( "" );
        passwordEditText.requestFocus();

        final TextView passwordHintTextView = (TextView) rv.findViewById( R.id.password_hint );
        // The backup's stored hint is formatted into the restore_hint resource string. The line
        // shows only when the backup holds a hint.
        final String storedHint = dataFragment.restoreMetadata.getProperty( NotepadPro.PROP_PASSWORD_HINT );
        final String hint =
            String.format(
                getActivity().getString( R.string.restore_hint ),
                storedHint
            );
        // The visibility test uses the raw stored hint, not the formatted string, because the
        // formatted text contains the resource's wording even when no hint is stored.
        if ( ( storedHint != null ) && ( storedHint.length() != 0 ) )
        {
            passwordHintTextView.setVisibility( View.VISIBLE );
            passwordHintTextView.setText( hint );
        }
        else
        {
            passwordHintTextView.setVisibility( View.GONE );
        }

        return rv;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // With no data fragment there is no backup metadata to read, so the dialog closes before
        // any of the lookups below run.
        if ( dataFragment == null )
        {
            dismiss();
            return;
        }
        final EditText passwordEditText = (EditText) getDialog().findViewById( R.id.password );
        passwordEditText.setText( "" );
        passwordEditText.requestFocus();

        final TextView passwordHintTextView = (TextView) getDialog().findViewById( R.id.password_hint );
        // Rebuilds the hint from the backup metadata on each start, in the same way as
        // inflateDialogView2.
        final String storedHint = dataFragment.restoreMetadata.getProperty( NotepadPro.PROP_PASSWORD_HINT );
        final String hint =
            String.format(
                getActivity().getString( R.string.restore_hint ),
                storedHint
            );
        if ( ( storedHint != null ) && ( storedHint.length() != 0 ) )
        {
            passwordHintTextView.setVisibility( View.VISIBLE );
            passwordHintTextView.setText( hint );
        }
        else
        {
            passwordHintTextView.setVisibility( View.GONE );
        }
    }

    public static interface Listener
        extends AbstractDialogFragment.Listener
    {
        void onPassword( byte[] password );
        void onSkip();
    }

    /**
     * Abstract, so a listener has to supply both onPassword and onSkip.
     */
    public static abstract class ListenerAdapter
        extends AbstractDialogFragment.ListenerAdapter
        implements DialogRestorePassword.Listener
    {

    }

}
