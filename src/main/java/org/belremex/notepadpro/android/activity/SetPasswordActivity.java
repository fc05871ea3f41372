/*
 * Lets the user type a new password twice and edit the hint, then returns them in a result intent
 * with the old password and whether the fields were edited. The old password and hint arrive in
 * the launching intent. The old password and edited flag are carried across recreation in the
 * saved state, and the old password is zero-filled on destroy. Mismatched entries show a message
 * dialog, and emptying the password while one is set asks for confirmation first.
 */
package org.belremex.notepadpro.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import org.belremex.notepad_shared.activity.LifeCycleActivity;
import org.belremex.notepad_shared.api.Utils;
import org.belremex.notepad_shared.di.Inject;
import org.belremex.notepad_shared.storage.UiThreadProps;
import org.belremex.notepadpro.android.NotepadPro;
import org.belremex.notepadpro.android.R;

public class SetPasswordActivity extends LifeCycleActivity {
    /**
     * These keys name extras in the launching intent, the saved state and the result intent alike.
     */
    public static final String EXTRA_OLD_PASSWORD = "EXTRA_OLD_PASSWORD";
    public static final String EXTRA_MODIFIED = "EXTRA_MODIFIED";
    public static final String EXTRA_PASSWORD = "EXTRA_PASSWORD";
    public static final String EXTRA_PASSWORD_HINT = "EXTRA_PASSWORD_HINT";

    /**
     * Ids for showDialog, handled in onCreateDialog.
     */
    public static final int DIALOG_PASSWORDS_MISMATCH = 1;
    public static final int DIALOG_CONFIRM = 2;

    @Inject
    UiThreadProps uiThreadProps;

    EditText password1;
    EditText password2;
    EditText passwordHint;
    Button setPassword;
    private byte[] oldPassword;
    /**
     * True once either field's text has changed after the placeholders were written.
     */
    private boolean modified;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String theme = uiThreadProps.getUiThreadProperty(UiThreadProps.PROP_THEME);
        setTheme(theme == null || theme.length() == 0 ?
                R.style.notepadpro_light : Integer.parseInt(theme));
        setContentView(R.layout.set_password);

        // Leaving without pressing the set button finishes with RESULT_OK and no data; the submit
        // paths replace this result.
        setResult(RESULT_OK);

        password1 = (EditText) findViewById(R.id.password1);
        password2 = (EditText) findViewById(R.id.password2);
        passwordHint = (EditText) findViewById(R.id.password_hint);
        setPassword = (Button) findViewById(R.id.set_password);

        Intent intent = getIntent();
        if (intent != null) {
            passwordHint.setText(intent.getStringExtra(EXTRA_PASSWORD_HINT));
            oldPassword = intent.getByteArrayExtra(EXTRA_OLD_PASSWORD);
        }
        // On recreation the saved state takes precedence over the intent for the old password.
        if (savedInstanceState != null) {
            modified = savedInstanceState.getBoolean(EXTRA_MODIFIED, false);
            oldPassword = savedInstanceState.getByteArray(EXTRA_OLD_PASSWORD);
        } else {
            // Both fields get the same placeholder, so an untouched submit passes the match check.
            // The placeholder is written before the watchers are attached, so modified stays
            // false, and selectAll makes typing replace it.
            password1.setText("***");
            password2.setText("***");
            password1.selectAll();
            modified = false;
        }


        setPassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Compared as strings; for example, "abc" and "abd" show the mismatch dialog and
                // nothing is returned.
                if (!password1.getText().toString().equals(password2.getText().toString())) {
                    passwordsMismatch();
                    return;
                }
                byte[] password = Utils.getCharSequenceBytes(password1.getText());
                // Emptying both fields while a password is set needs confirmation; with no
                // password set, the empty value is returned directly.
                if (password.length == 0 && modified && NotepadPro.isPasswordSet(uiThreadProps)) {
                    confirmPasswordReset();
                    return;
                }

                Intent intent = createResultIntent(password);
                // Finishes with the new password, old password, edited flag and hint in the
                // result.
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });

        password1.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit of the first field empties the confirmation field, so the confirmation
                // has to be retyped to match.
                password2.setText("");
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                modified = true;
            }
        });

        password2.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                modified = true;
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_MODIFIED, modified);
        // The old password is saved with the flag because onCreate prefers the saved copy on
        // recreation.
        outState.putByteArray(EXTRA_OLD_PASSWORD, oldPassword);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Zero-fills this activity's old-password array after the superclass teardown.
        if (oldPassword != null) {
            Arrays.fill(oldPassword, (byte) 0);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_CONFIRM) {
            final Dialog dialog = new Dialog(this);
            Window window = dialog.getWindow();
            if (window != null) {
                window.requestFeature(Window.FEATURE_NO_TITLE);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            dialog.setContentView(R.layout.confirmation);
            ((TextView)dialog.findViewById(R.id.msg)).setText(R.string.reset_confirmation);
            Button yes = (Button) dialog.findViewById(R.id.yes);
            Button no = (Button) dialog.findViewById(R.id.no);
            no.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            yes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Confirming the reset returns Utils.EMPTY_BYTES as the new password.
                    Intent intent = createResultIntent(Utils.EMPTY_BYTES);
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
            });
            dialog.setCancelable(true);
            return dialog;
        }
        // Any id other than the two handled here goes to the superclass.
        if (id != DIALOG_PASSWORDS_MISMATCH) {
            return super.onCreateDialog(id);
        }
        final Dialog dialog = new Dialog(this);
        Window window = dialog.getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setContentView(R.layout.message);
        ((TextView)dialog.findViewById(R.id.msg)).setText(R.string.passwords_do_not_match);
        Button ok = (Button) dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(true);
        return dialog;
    }

    private void confirmPasswordReset() {
        showDialog(DIALOG_CONFIRM);
    }

    private void passwordsMismatch() {
        showDialog(DIALOG_PASSWORDS_MISMATCH);
    }

    private Intent createResultIntent(byte[] password) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_PASSWORD, password);
        // The old password may be null if the launching intent carried none.
        intent.putExtra(EXTRA_OLD_PASSWORD, oldPassword);
        intent.putExtra(EXTRA_MODIFIED, modified);
        intent.putExtra(EXTRA_PASSWORD_HINT, passwordHint.getText().toString());
        return intent;
    }
}
