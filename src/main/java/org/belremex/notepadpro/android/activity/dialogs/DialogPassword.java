/*
 * Asks for the app password, checks it asynchronously, and hands the accepted password bytes to
 * the host. The keyboard's Done action and the OK button both lead to one call to
 * NotepadPro.checkAndWipePasswordAsync, which is given the injected UiThreadProps. When that check
 * reports a correct password, the dialog closes and Listener.onPassword receives the bytes. Both
 * inflateDialogView and onStart clear the field and load the hint stored under PROP_PASSWORD_HINT,
 * so each start shows an empty field and the current hint.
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
import org.belremex.notepad_shared.di.Inject;
import org.belremex.notepad_shared.fragment.AbstractDialogFragment;
import org.belremex.notepad_shared.storage.UiThreadProps;
import org.belremex.notepadpro.android.NotepadPro;
import org.belremex.notepadpro.android.R;

public class DialogPassword
    extends AbstractDialogFragment<DialogPassword.Listener>
{
    /**
     * Injected store that is read for the password hint and passed to the password check. Both
     * uses already happen in inflateDialogView, so it must be set before the view is built.
     */
    @Inject
    private UiThreadProps uiThreadProps;

    public DialogPassword()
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
                    // Done on the soft keyboard is turned into an OK click, so both paths run the
                    // same check. Returning true consumes the action; any other action returns
                    // false and is left to default handling.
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
                // The field's text is converted to bytes and passed, together with the property
                // store, the OK button, the activity and the layout view, to the asynchronous
                // check. The handler below runs only when that check accepts the password.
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
                            // The dialog closes before the listener is told. If no listener is
                            // attached, a correct password only closes the dialog.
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

        passwordEditText.setText( "" );
        passwordEditText.requestFocus();

        final TextView passwordHintTextView = (TextView) rv.findViewById( R.id.password_hint );
        final String hint = uiThreadProps.getUiThreadProperty( NotepadPro.PROP_PASSWORD_HINT );
        // A null or empty hint hides the line with GONE, so it takes no space. Any other value is
        // shown as it is.
        if ( ( hint != null ) && ( hint.length() != 0 ) )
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
        // This repeats the setup done in inflateDialogView, so a dialog that starts again still
        // shows a cleared field and the hint as it is now stored.
        final EditText passwordEditText = (EditText) getDialog().findViewById( R.id.password );
        passwordEditText.setText( "" );
        passwordEditText.requestFocus();

        final TextView passwordHintTextView = (TextView) getDialog().findViewById( R.id.password_hint );
        final String hint = uiThreadProps.getUiThreadProperty( NotepadPro.PROP_PASSWORD_HINT );
        if ( ( hint != null ) && ( hint.length() != 0 ) )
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
    }

    public static class ListenerAdapter
        extends AbstractDialogFragment.ListenerAdapter
        implements DialogPassword.Listener
    {
        @Override
        public void onPassword( byte[] password )
        {
        }
    }

}
