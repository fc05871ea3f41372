/*
 * Looks up the fragment tagged "main_activity_data" in the host activity's fragment manager just
 * before the dialog view is built. It keeps that fragment in a field for subclasses and then hands
 * the inflation to their own hook.
 */
package org.belremex.notepadpro.android.activity.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.belremex.notepad_shared.fragment.AbstractDialogFragment;
import org.belremex.notepadpro.android.activity.MainActivity;

/**
 * A dialog that reads MainActivity's retained DataFragment, found before its view is built.
 */
public abstract class FragmentAwareDialogFragment<L extends AbstractDialogFragment.Listener>
        extends AbstractDialogFragment<L> {
    protected MainActivity.DataFragment dataFragment;

    public FragmentAwareDialogFragment(boolean noTitle) {
        super(noTitle);
    }

    /**
     * This method is final, so every subclass gets the lookup before its own inflation runs. The
     * field therefore holds a value by the time inflateDialogView2 is called.
     */
    @Override
    protected final View inflateDialogView(LayoutInflater inflater, ViewGroup container) {
        dataFragment = (MainActivity.DataFragment) getActivity().getFragmentManager()
                .findFragmentByTag("main_activity_data");
        return inflateDialogView2(inflater, container);
    }

    protected abstract View inflateDialogView2(LayoutInflater inflater, ViewGroup container);
}
