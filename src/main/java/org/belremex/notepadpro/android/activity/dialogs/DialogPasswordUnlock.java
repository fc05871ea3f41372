/*
 * Prompts for the password to unlock, checks it asynchronously against the injected UiThreadProps,
 * and passes the accepted bytes to Listener.onPasswordEntered. The keyboard's Done action and the
 * OK button share one click handler, which calls NotepadPro.checkAndWipePasswordAsync. That call's
 * correct-password handler dismisses the dialog before notifying the host. onStart clears the
 * field, focuses it and shows or hides the stored hint each time the dialog starts.
 */
package org.belremex.notepadpro.android.activity.dialogs;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.belremex.notepad_shared.api.Utils;
import org.belremex.notepad_shared.di.Inject;
import org.belremex.notepad_shared.fragment.AbstractDialogFragment;
import org.belremex.notepad_shared.storage.UiThreadProps;
import org.belremex.notepadpro.android.NotepadPro;
import org.belremex.notepadpro.android.R;

public class DialogPasswordUnlock
    extends AbstractDialogFragment<DialogPasswordUnlock.Listener>
{
    /**
     * Property store that supplies the hint and is handed to the password check; it must be
     * injected before inflateDialogView wires the OK button.
     */
    @Inject
    private UiThreadProps uiThreadProps;

    public DialogPasswordUnlock()
    {
        super( true );
    }

    @Override
    protected View inflateDialogView( LayoutInflater inflater, ViewGroup container )
    {
        final View rv = inflater.inflate( R.layout.password, container );

        final EditText passwordEditText = (EditText) rv.findViewById( R.id.password );
        final View layoutView = rv.findViewById( R.id.layout );
        final View okBtnView = rv.findViewById( R.id.ok );

        passwordEditText.setOnEditorActionListener(
            new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
                {
                    // Routes the keyboard's Done action through the OK button, so there is only
                    // one path into the check. Other actions return false and are not consumed.
                    if ( actionId == EditorInfo.IME_ACTION_DONE )
                    {
                        okBtnView.performClick();
                        return true;
                    }
                    return false;
                }
            }
        );

        okBtnView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                // The entered text goes in as bytes. The handler is called only for a correct
                // password, so a wrong entry leaves the dialog open.
                NotepadPro.checkAndWipePasswordAsync(
                    uiThreadProps,
                    okBtnView,
                    Utils.getCharSequenceBytes( passwordEditText.getText() ),
                    getLifeCycleActivity(),
                    layoutView,
                    new NotepadPro.CorrectPasswordHandler()
                    {
                        @Override
                        public void onPassword( byte[] password )
                        {
                            // Dismissing first means the listener runs with the dialog already
                            // closing. A null listener makes a correct password only close the
                            // dialog.
                            dismiss();
                            if ( listener != null )
                            {
                                listener.onPasswordEntered( password );
                            }
                        }
                    }
                );
            }
        } );

        return rv;
    }

    @Override
    public void onStart()
    {
        // The field and hint are set up before super.onStart runs, so getDialog must already
        // return the built dialog at this point.
        final Dialog dialog = getDialog();
        final EditText passwordEditText = (EditText) dialog.findViewById( R.id.password );
        passwordEditText.setText( "" );
        passwordEditText.requestFocus();

        final TextView passwordHintTextView = (TextView) dialog.findViewById( R.id.password_hint );
        final String hint = uiThreadProps.getUiThreadProperty( NotepadPro.PROP_PASSWORD_HINT );
        // Shows the hint only when the stored value is non-null and non-empty; otherwise GONE
        // removes the line from the layout.
        if ( ( hint != null ) && ( hint.length() != 0 ) )
        {
            passwordHintTextView.setVisibility( View.VISIBLE );
            passwordHintTextView.setText( hint );
        }
        else
        {
            passwordHintTextView.setVisibility( View.GONE );
        }

        super.onStart();
    }

    public static interface Listener
        extends AbstractDialogFragment.Listener
    {
        void onPasswordEntered( byte[] password );
    }

    public static class ListenerAdapter
        extends AbstractDialogFragment.ListenerAdapter
        implements DialogPasswordUnlock.Listener
    {
        @Override
        public void onPasswordEntered( byte[] password )
        {

        }
    }

}
