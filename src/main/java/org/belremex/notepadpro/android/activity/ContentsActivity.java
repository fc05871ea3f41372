/*
 * Shows the contents list and manages the session password that unlocks locked pages. The OK
 * button of the unlock dialog passes the typed bytes to NotepadPro.checkAndWipePasswordAsync. On
 * success the key goes into the storage decorator, the unlock control is hidden and the search is
 * refreshed. A delayed check posted on the list view re-applies the lock state once the
 * decorator's time runs out.
 */
package org.belremex.notepadpro.android.activity;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import org.belremex.notepad_shared.activity.ContentsActivityBase;
import org.belremex.notepad_shared.activity.ContentsDataFragment;
import org.belremex.notepad_shared.api.StorageDecorator;
import org.belremex.notepad_shared.api.Utils;
import org.belremex.notepad_shared.di.Inject;
import org.belremex.notepad_shared.storage.PageStorage;
import org.belremex.notepad_shared.storage.UiThreadProps;
import org.belremex.notepadpro.android.NotepadPro;
import org.belremex.notepadpro.android.NotepadProStorageDecorator;
import org.belremex.notepadpro.android.R;

public class ContentsActivity extends ContentsActivityBase<ContentsAdapter> {
    /**
     * Dialog id used by showDialog and matched in onCreateDialog and onPrepareDialog; other ids go
     * to the superclass.
     */
    private static final int DIALOG_PASSWORD_UNLOCK = 2;

    @Inject
    StorageDecorator decorator;

    @Inject
    PageStorage pageStorage;

    @Inject
    UiThreadProps uiThreadProps;

    public ContentsActivity() {
        super(R.layout.contents, NotepadPro.PAGES_REORDERED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Apply the current lock state at once, then schedule the later re-check.
        updatePasswordControls();
        schedulePasswordReview();
        findViewById(R.id.contents_unlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPasswordDialog();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A configuration change such as rotation recreates the activity, and pages stay unlocked
        // through it; only a final destroy drops the password.
        if (!isRecreating()) {
            getDecorator().unsetPassword();
        }
        super.onDestroy();
    }

    private void showPasswordDialog() {
        showDialog(DIALOG_PASSWORD_UNLOCK);
    }

    @Override
    protected int getThemeIdByPropTheme(String propTheme) {
        // An unset theme property falls back to the light style; otherwise the value is parsed as
        // a style resource id, and a non-numeric value throws NumberFormatException.
        if (propTheme == null || propTheme.length() == 0) {
            return R.style.notepadpro_light;
        }
        return Integer.parseInt(propTheme);
    }

    @Override
    protected ContentsAdapter CreateContentsAdapter(ContentsDataFragment savedState) {
        return new ContentsAdapter(pageStorage, uiThreadProps, search, this, savedState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != DIALOG_PASSWORD_UNLOCK) {
            return super.onCreateDialog(id);
        }
        // Built once per id by the managed-dialog mechanism; state for each showing is reset in
        // onPrepareDialog.
        final Dialog dialog = new Dialog(this);
        Window window = dialog.getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setContentView(R.layout.password);
        final EditText password = (EditText) dialog.findViewById(R.id.password);
        final View layout = dialog.findViewById(R.id.layout);
        final View ok = dialog.findViewById(R.id.ok);

        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Only the keyboard's Done action submits, and it does so by clicking OK so both
                // paths share one handler; other actions return false and keep their default
                // handling.
                if (actionId != EditorInfo.IME_ACTION_DONE) {
                    return false;
                }
                ok.performClick();
                return true;
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The dialog closes only in the correct-password callback, so after any other
                // outcome it stays open.
                final byte[] pass = Utils.getCharSequenceBytes(password.getText());
                NotepadPro.checkAndWipePasswordAsync(uiThreadProps, ok, pass, ContentsActivity.this, layout,
                        new NotepadPro.CorrectPasswordHandler() {
                            public void onPassword(byte[] encryptionKey) {
                                dialog.dismiss();
                                onPasswordEntered(encryptionKey);
                            }
                        });
            }
        });
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id != DIALOG_PASSWORD_UNLOCK) {
            super.onPrepareDialog(id, dialog);
            return;
        }
        // Reset on every showing: the field is emptied and focused, the hint row shows the stored
        // hint or is removed from the layout when none is set, and OK is enabled again.
        EditText password = (EditText) dialog.findViewById(R.id.password);
        password.setText("");
        password.requestFocus();
        TextView passwordHint = (TextView) dialog.findViewById(R.id.password_hint);
        String thePasswordHint = uiThreadProps.getUiThreadProperty(NotepadPro.PROP_PASSWORD_HINT);
        if (thePasswordHint != null && thePasswordHint.length() != 0) {
            passwordHint.setVisibility(View.VISIBLE);
            passwordHint.setText(thePasswordHint);
        } else {
            passwordHint.setVisibility(View.GONE);
        }
        dialog.findViewById(R.id.ok).setEnabled(true);
    }

    private void onPasswordEntered(byte[] password) {
        // The decorator gets its own copy, so later changes to the callback's array do not reach
        // the stored key. The explicit refresh is needed because, with a password set, the
        // no-argument updatePasswordControls does not request one.
        getDecorator().setPassword(Arrays.copyOf(password, password.length));
        updatePasswordControls();
        schedulePasswordReview();
        refreshSearch();
    }

    private void schedulePasswordReview() { // re-check the lock state once the password expires
        // One second is added so the check runs after the reported expiry rather than at it. For
        // example, 5000 ms left posts the check 6000 ms later, and a value of -1000 or less
        // updates at once.
        final long timeLeft = getDecorator().getTimeLeft() + 1000;
        if (timeLeft <= 0) {
            updatePasswordControls();
            return;
        }
        findViewById(R.id.lv_contents).postDelayed(new Runnable() {
            public void run() {
                updatePasswordControls();
            }
        }, timeLeft);
    }

    private void updatePasswordControls() {
        // Refresh is requested only when no password is set any more while the unlock control is
        // still hidden, so contents shown unlocked are reloaded locked once the password expires.
        // This is evaluated before the overload changes visibility.
        updatePasswordControls(!getDecorator().isPasswordSet()
                && findViewById(R.id.contents_unlock).getVisibility() == View.GONE);
    }

    private void updatePasswordControls(boolean refreshContents) {
        findViewById(R.id.contents_unlock).setVisibility(getDecorator().isPasswordSet() ? View.GONE : View.VISIBLE);
        if (refreshContents) {
            refreshSearch();
        }
    }

    /**
     * Casts the injected decorator, which must be a NotepadProStorageDecorator or this throws
     * ClassCastException.
     */
    private NotepadProStorageDecorator getDecorator() {
        return (NotepadProStorageDecorator) decorator;
    }
}
