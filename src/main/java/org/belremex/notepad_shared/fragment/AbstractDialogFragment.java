/*
 * Subclasses choose their own listener interface as L, extending Listener, so setListener and the
 * protected listener field carry their callbacks without casts.
 */
package org.belremex.notepad_shared.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import org.belremex.notepad_shared.activity.LifeCycleActivity;
import org.belremex.notepad_shared.di.DIRegistry;

/**
 * Base of the app's dialogs: @Inject fields are set on creation, subclasses build the view in
 * inflateDialogView, and the listener hears of the dismissal.
 */
public abstract class AbstractDialogFragment<L extends AbstractDialogFragment.Listener> extends DialogFragment {
    /**
     * May be null; dismissal and the subclasses' click handlers check it before calling.
     */
    protected L listener;

    /**
     * @param noTitle true for a dialog without a title bar
     */
    public AbstractDialogFragment(boolean noTitle) {
        if (noTitle) {
            setStyle(STYLE_NO_TITLE, 0);
        }
    }

    public interface Listener {
        void onDismissed();
    }

    public static class ListenerAdapter implements Listener {
        @Override
        public void onDismissed() {
        }
    }

    public AbstractDialogFragment<L> setListener(L listener) {
        this.listener = listener;
        return this;
    }

    public void show(FragmentManager manager) {
        // Uses the concrete class's simple name as the fragment tag, for example "DialogBackup".
        show(manager, getClass().getSimpleName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so @Inject fields are set before any later lifecycle step,
        // inflateDialogView included, reads them.
        DIRegistry.injectMembers(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateDialogView(inflater, container);
    }

    protected abstract View inflateDialogView(LayoutInflater inflater, ViewGroup container);

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The superclass runs first, so its own dismissal handling finishes before the listener
        // reacts.
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismissed();
        }
    }

    public LifeCycleActivity getLifeCycleActivity() {
        // The cast assumes the host is a LifeCycleActivity; any other host type throws
        // ClassCastException, and before attachment getActivity returns null.
        return (LifeCycleActivity) getActivity();
    }
}
