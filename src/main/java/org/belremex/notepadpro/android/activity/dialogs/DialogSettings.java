/*
 * Wires each button in the settings layout to one listener method through the shared onClick
 * helper, which dismisses the dialog and then runs the action only when a listener is set. Theme
 * and font buttons pass fixed arguments: a style resource for the theme, and 14, 18 or 24 for the
 * font size.
 */
package org.belremex.notepadpro.android.activity.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.belremex.notepad_shared.fragment.AbstractDialogFragment;
import org.belremex.notepadpro.android.R;

/**
 * Settings: backup, restore, password, theme and font size. Each choice closes the dialog before
 * the listener hears of it.
 */
public class DialogSettings extends AbstractDialogFragment<DialogSettings.Listener> {
    public DialogSettings() {
        super(true);
    }

    public interface Listener extends AbstractDialogFragment.Listener {
        void onBackup();

        void onRestore();

        void onSetPassword();

        void onSetAppTheme(int styleId);

        void onSetFontSize(int fontSize);
    }

    public static class ListenerAdapter extends AbstractDialogFragment.ListenerAdapter implements DialogSettings.Listener {
        @Override
        public void onBackup() {
        }

        @Override
        public void onRestore() {
        }

        @Override
        public void onSetPassword() {
        }

        @Override
        public void onSetAppTheme(int styleId) {
        }

        @Override
        public void onSetFontSize(int fontSize) {
        }
    }

    @Override
    protected View inflateDialogView(LayoutInflater inflater, ViewGroup container) {
        final View rv = inflater.inflate(R.layout.settings, container);
        onClick(rv, R.id.backup, new Runnable() {
            @Override
            public void run() {
                // Not null-checked here, because onClick runs this action only after its own
                // check.
                listener.onBackup();
            }
        });
        onClick(rv, R.id.restore, new Runnable() {
            @Override
            public void run() {
                listener.onRestore();
            }
        });
        onClick(rv, R.id.set_password, new Runnable() {
            @Override
            public void run() {
                listener.onSetPassword();
            }
        });
        // Each theme button passes its style resource id; for example, theme_dark sends
        // R.style.notepadpro_dark to onSetAppTheme.
        onThemeClick(rv, R.id.theme_light, R.style.notepadpro_light);
        onThemeClick(rv, R.id.theme_dark, R.style.notepadpro_dark);
        onThemeClick(rv, R.id.theme_gray, R.style.notepadpro_gray);
        // Font buttons send fixed sizes; the unit is left to the listener.
        onFontSizeClick(rv, R.id.font_size_small, 14);
        onFontSizeClick(rv, R.id.font_size_medium, 18);
        onFontSizeClick(rv, R.id.font_size_large, 24);
        return rv;
    }

    /**
     * styleId is final so the anonymous Runnable can capture it.
     */
    private void onThemeClick(View rv, int buttonId, final int styleId) {
        onClick(rv, buttonId, new Runnable() {
            @Override
            public void run() {
                listener.onSetAppTheme(styleId);
            }
        });
    }

    private void onFontSizeClick(View rv, int buttonId, final int fontSize) {
        onClick(rv, buttonId, new Runnable() {
            @Override
            public void run() {
                listener.onSetFontSize(fontSize);
            }
        });
    }

    /**
     * buttonId must exist in rv; a missing id makes findViewById return null and the
     * setOnClickListener call throw NullPointerException.
     */
    private void onClick(View rv, int buttonId, final Runnable action) {
        rv.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Checked at click time rather than while wiring, so a listener set after the view
                // is built still receives the choice.
                if (listener != null) {
                    action.run();
                }
            }
        });
    }
}
