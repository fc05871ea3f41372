/*
 * Builds each row of the contents list: the page title without its locked marker, a placeholder
 * for empty pages, and a lock icon for locked pages. Because getPageTitle strips the marker for
 * every caller, isLocked reads the unstripped title from the superclass.
 */
package org.belremex.notepadpro.android.activity;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.belremex.notepad_shared.activity.ActivityConnector;
import org.belremex.notepad_shared.activity.ContentsActivityBase;
import org.belremex.notepad_shared.activity.ContentsDataFragment;
import org.belremex.notepad_shared.storage.PageStorage;
import org.belremex.notepad_shared.storage.Search;
import org.belremex.notepad_shared.storage.UiThreadProps;
import org.belremex.notepadpro.android.NotepadPro;
import org.belremex.notepadpro.android.R;

public class ContentsAdapter extends ContentsActivityBase.ContentsAdapterBase {
    public ContentsAdapter(PageStorage pageStorage, UiThreadProps uiThreadProps, Search search, ActivityConnector activityConnector, ContentsDataFragment savedState) {
        super(pageStorage, uiThreadProps, search, activityConnector, savedState);
    }

    @Override
    protected View getContentsItemView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given and inflates contents_item only for a new row.
        View result = (convertView == null) ?
                activityConnector.getActivity().getLayoutInflater().inflate(R.layout.contents_item, parent, false) :
                convertView;

        TextView label = (TextView)result.findViewById(R.id.label);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, activityConnector.getActivity().fontSize);

        String pageTitle = getPageTitle(getItemId(position));
        String title = pageTitle;
        // An empty title shows the empty_page string, but the text keeps the blank colour, which
        // is chosen below from the stripped title.
        if (title.length() == 0) {
            title = activityConnector.getActivity().getString(R.string.empty_page);
        }

        // Locked rows get the theme's small lock icon at the right end; other rows clear it, since
        // a recycled view may still carry one.
        if (isLocked(getItemId(position))) {
            TypedValue value = new TypedValue();
            activityConnector.getActivity().getTheme().resolveAttribute(R.attr.lock_contour_small, value, true);
            label.setCompoundDrawablesWithIntrinsicBounds(0, 0, value.resourceId, 0);
        } else {
            label.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        label.setText(title);

        TypedValue value = new TypedValue();
        activityConnector.getActivity().getTheme().resolveAttribute(
                pageTitle.length() == 0 ? R.attr.contents_item_blank : R.attr.contents_item, value, true);
        label.setTextColor(value.data);
        // The last row hides its drag handle but keeps its space; with 5 items, only position 4 is
        // affected.
        result.findViewById(R.id.drag_handle).setVisibility(position == getCount() - 1 ? View.INVISIBLE : View.VISIBLE);
        return result;
    }

    @Override
    public String getPageTitle(long id) {
        String title = super.getPageTitle(id);
        if (NotepadPro.isPageLocked(title)) {
            title = NotepadPro.stripLockedMarker(title);
        }
        return title;
    }

    /**
     * Calls super.getPageTitle because the override above removes the marker this test looks for.
     */
    private boolean isLocked(long id) {
        return NotepadPro.isPageLocked(super.getPageTitle(id));
    }
}
