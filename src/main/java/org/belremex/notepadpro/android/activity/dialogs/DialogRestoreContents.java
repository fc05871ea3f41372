/*
 * Shows, in a full-screen transparent window, a read-only list of the entries in a backup about to
 * be restored. The list comes from dataFragment.restoreContents, which the
 * FragmentAwareDialogFragment base provides. inflateDialogView2 resolves the theme's row and text
 * colours once and builds an inline ListAdapter over that list. Rows alternate between even and
 * odd background colours, and entries that NotepadPro marks as locked are shown without the marker
 * and with a small lock icon. If the data fragment or its list is missing when the list asks for
 * its count, the dialog closes itself.
 */
package org.belremex.notepadpro.android.activity.dialogs;

import android.app.Dialog;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.belremex.notepad_shared.fragment.AbstractDialogFragment;
import org.belremex.notepadpro.android.NotepadPro;
import org.belremex.notepadpro.android.R;

public class DialogRestoreContents
    extends FragmentAwareDialogFragment<AbstractDialogFragment.Listener>
{
    public DialogRestoreContents()
    {
        super( true );
    }

    @Override
    protected View inflateDialogView2( LayoutInflater inflater, ViewGroup container )
    {
        // OK is the only action; it just closes the dialog.
        final View rv = inflater.inflate( R.layout.restore_contents, container );
        rv.findViewById( R.id.ok )
            .setOnClickListener( new View.OnClickListener() {
                                     @Override
                                     public void onClick( View v )
                                     {
                                         dismiss();
                                     }
                                 }
            );

        final ListView listView = (ListView) rv.findViewById( R.id.restore_contents_list );
        // Each colour is resolved through a theme attribute to a resource id and then read from
        // resources, so the rows follow the current theme. The three colours are captured once and
        // reused by every row.
        final TypedValue evenBgValue = new TypedValue();
        getActivity().getTheme().resolveAttribute( R.attr.backup_contents_bg_even, evenBgValue, true );
        final int evenBgColor = getResources().getColor( evenBgValue.resourceId );
        final TypedValue oddBgValue = new TypedValue();
        getActivity().getTheme().resolveAttribute( R.attr.backup_contents_bg_odd, oddBgValue, true );
        final int oddBgColor = getResources().getColor( oddBgValue.resourceId );
        final TypedValue textColorValue = new TypedValue();
        getActivity().getTheme().resolveAttribute( R.attr.backup_contents_item, textColorValue, true );
        final int textColor = getResources().getColor( textColorValue.resourceId );
        listView.setAdapter( new ListAdapter() {
            @Override
            public int getCount()
            {
                // This is where a missing data fragment or list is detected: the dialog dismisses
                // itself and the list reports zero rows, so getItem and getView are never asked
                // for data.
                if ( ( dataFragment == null ) || ( dataFragment.restoreContents == null ) )
                {
                    dismiss();
                    return 0;
                }
                else
                {
                    return dataFragment.restoreContents.size();
                }
            }

            @Override
            public String getItem( int i )
            {
                // Relies on getCount having already confirmed that dataFragment and its list
                // exist.
                return dataFragment.restoreContents.get( i );
            }

            @Override
            public long getItemId( int i )
            {
                return i;
            }

            @Override
            public boolean hasStableIds()
            {
                return true;
            }

            @Override
            public View getView( int i, View view, ViewGroup viewGroup )
            {
                final TextView v;
                // A recycled view keeps the padding, colours and single-line ellipsizing it was
                // given when created, so only new views are styled here.
                if ( view != null )
                {
                    v = (TextView) view;
                }
                else
                {
                    v = new TextView( listView.getContext() );
                    v.setSingleLine( true );
                    v.setEllipsize( TextUtils.TruncateAt.END );
                    // Padding is 16dp left and right and 2dp top and bottom, converted to pixels
                    // for the display. For example, at a density of 2.0 that is 32px and 4px.
                    v.setPadding(
                        (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            16f,
                            getResources().getDisplayMetrics()
                        ),
                        (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            2f,
                            getResources().getDisplayMetrics()
                        ),
                        (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            16f,
                            getResources().getDisplayMetrics()
                        ),
                        (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            2f,
                            getResources().getDisplayMetrics()
                        )
                    );
                    // The lowest bit of the position decides parity. For example, row 3 gives 3 &
                    // 1 = 1, so it uses the odd colour, and row 4 gives 0, so it uses the even
                    // colour.
                    final boolean isOdd = ( i & 1 ) != 0;
                    if ( isOdd )
                    {
                        v.setBackgroundColor( oddBgColor );
                    }
                    else
                    {
                        v.setBackgroundColor( evenBgColor );
                    }
                    v.setTextColor( textColor );
                }
                final String item = getItem( i );
                // For a locked entry, the text has the locked marker stripped and the theme's
                // small lock icon is placed at the end (right) of the row.
                if ( NotepadPro.isPageLocked( item ) )
                {
                    v.setText( NotepadPro.stripLockedMarker( item ) );
                    final TypedValue tv = new TypedValue();
                    getActivity().getTheme()
                        .resolveAttribute( R.attr.lock_contour_small, tv, true );
                    v.setCompoundDrawablesWithIntrinsicBounds( 0, 0, tv.resourceId, 0 );
                }
                else
                {
                    v.setText( item );
                    // Explicitly clears the compound drawables, because a recycled view may still
                    // carry the lock icon from a locked entry.
                    v.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
                }
                return v;
            }

            @Override
            public int getItemViewType( int i )
            {
                // Using parity as the view type makes the list recycle only same-parity views, so
                // the background set when a view was created stays correct. For example, row 5 can
                // only reuse a view first built for an odd row.
                return i & 1;
            }

            @Override
            public int getViewTypeCount()
            {
                return 2;
            }

            @Override
            public boolean isEmpty()
            {
                return ( getCount() == 0 );
            }

            // Observers are neither stored nor notified, so the list learns about the data only
            // when it queries the adapter.
            @Override
            public void registerDataSetObserver( DataSetObserver dataSetObserver )
            {

            }

            @Override
            public void unregisterDataSetObserver( DataSetObserver dataSetObserver )
            {

            }

            @Override
            public boolean areAllItemsEnabled()
            {
                // Every row is disabled, so the list is only for display and rows cannot be tapped
                // or selected.
                return false;
            }

            @Override
            public boolean isEnabled( int i )
            {
                return false;
            }
        } );
    return rv;
}

/**
 * Make a transparent window that will cover the whole screen.
 */
@Override
public void onStart()
{
    // If either the dialog or its window is missing, the method returns without changing the
    // window.
    super.onStart();
    final Dialog dialog = getDialog();
    if ( dialog == null )
    {
        return;
    }
    final Window window = dialog.getWindow();
    if ( window == null )
    {
        return;
    }
    window.setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
    window.setLayout( WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT );
}

}
