/*
 * The contents screen of page titles. Its adapter loads the titles in the background, and while
 * the search field holds text it shows results from Search instead. The query and results live in
 * a retained ContentsDataFragment, so they survive recreation. A tap returns the row id, a page
 * number, as the result code. A touch that starts on a row's drag handle tracks the row it ends
 * on, moves the page in PageStorage, broadcasts the app's reorder action, and reloads the list.
 */
package org.belremex.notepad_shared.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.belremex.notepad_shared.R;
import org.belremex.notepad_shared.api.IoAsyncTask;
import org.belremex.notepad_shared.api.Utils;
import org.belremex.notepad_shared.di.Inject;
import org.belremex.notepad_shared.storage.PageStorage;
import org.belremex.notepad_shared.storage.Search;
import org.belremex.notepad_shared.storage.UiThreadProps;

/**
 * The contents screen: page titles with the empty next page last, a search field that filters
 * them through Search, a tap that returns the page number as the result, and a row's drag handle
 * that moves its page onto the row where it is dropped.
 */
public abstract class ContentsActivityBase<A extends ContentsActivityBase.ContentsAdapterBase> extends LifeCycleActivity
        implements ActivityConnector {
    private static final String DATA_FRAGMENT_TAG = "contents_data";

    private final int layoutId;
    private final String pagesReorderedAction;

    @Inject
    protected Search search;
    @Inject
    private PageStorage pageStorage;
    @Inject
    private UiThreadProps uiThreadProps;

    public int fontSize;
    protected A adapter;
    private ListView listView;
    /**
     * INVALID_POSITION means that no drag is in progress.
     */
    private int dragFrom = AdapterView.INVALID_POSITION;
    /**
     * The last valid row passed over during the drag. It starts equal to dragFrom.
     */
    private int dragTo;

    protected ContentsActivityBase(int layoutId, String pagesReorderedAction) {
        this.layoutId = layoutId;
        this.pagesReorderedAction = pagesReorderedAction;
    }

    protected abstract int getThemeIdByPropTheme(String propTheme);

    protected abstract A CreateContentsAdapter(ContentsDataFragment savedState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView, so the layout is inflated with it.
        setTheme(getThemeIdByPropTheme(uiThreadProps.getUiThreadProperty(UiThreadProps.PROP_THEME)));
        fontSize = Utils.getActiveFontSize(uiThreadProps);
        setContentView(layoutId);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the retained fragment is found by its tag and still holds the earlier
        // query and results. Otherwise a new one is added with commitNow, so it is in place before
        // the adapter is built on it.
        ContentsDataFragment savedState = (ContentsDataFragment) fm.findFragmentByTag(DATA_FRAGMENT_TAG);
        if (savedState == null) {
            savedState = new ContentsDataFragment();
            fm.beginTransaction().add(savedState, DATA_FRAGMENT_TAG).commitNow();
        }
        adapter = CreateContentsAdapter(savedState);

        listView = (ListView) findViewById(R.id.lv_contents);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The result code is the row's id, which is a page number: in the contents list
                // the third row gives 3, and in search results it is that result's page.
                setResult((int) id);
                finish();
            }
        });
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the gesture, so a drag that starts on a handle neither
                // scrolls the list nor counts as a tap.
                return onListTouch(event);
            }
        });

        ((EditText) findViewById(R.id.contents_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit sends the whole field text to the adapter as the new query.
                adapter.setQuery(s.toString());
            }
        });
    }

    @Override
    public ContentsActivityBase<?> getActivity() {
        return this;
    }

    /**
     * @return true while the activity is destroyed for a configuration change, not a real exit
     */
    protected boolean isRecreating() {
        return isChangingConfigurations();
    }

    /**
     * Runs the current query again, and loads the titles again.
     */
    protected void refreshSearch() {
        adapter.refresh();
    }

    private boolean onListTouch(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A drag starts only when the touch lands on a visible drag handle. Any other
                // touch is left to the list.
                dragFrom = isOnDragHandle(x, y) ? listView.pointToPosition(x, y) : AdapterView.INVALID_POSITION;
                dragTo = dragFrom;
                // Reporting true on ACTION_DOWN is what brings the following move and up events to
                // this listener.
                return dragFrom != AdapterView.INVALID_POSITION;
            case MotionEvent.ACTION_MOVE:
                if (dragFrom == AdapterView.INVALID_POSITION) {
                    return false;
                }
                int position = listView.pointToPosition(x, y);
                // the empty next page stays last
                if (position != AdapterView.INVALID_POSITION && position < adapter.getCount() - 1) {
                    // Touches over a gap or over the last row leave dragTo on the last valid row.
                    dragTo = position;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragFrom == AdapterView.INVALID_POSITION) {
                    return false;
                }
                if (dragTo != dragFrom) {
                    // List positions are 0-based and page numbers are 1-based. Dragging row 0 onto
                    // row 2 calls movePage(1, 3). Dropping a row on itself does nothing.
                    movePage(dragFrom + 1, dragTo + 1);
                }
                dragFrom = AdapterView.INVALID_POSITION;
                return true;
            default:
                // Any other action, such as a cancel, ends the drag without moving a page.
                dragFrom = AdapterView.INVALID_POSITION;
                return false;
        }
    }

    private boolean isOnDragHandle(int x, int y) {
        int position = listView.pointToPosition(x, y);
        if (position == AdapterView.INVALID_POSITION) {
            return false;
        }
        // getChildAt counts only the visible rows. Position 12 with the first visible row at 10 is
        // child 2.
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        View handle = row.findViewById(R.id.drag_handle);
        // The handle's left and right edges are measured within the row, so the row's left edge is
        // added before comparing them with x, which is measured within the list.
        return handle != null && handle.getVisibility() == View.VISIBLE
                && x >= row.getLeft() + handle.getLeft() && x < row.getLeft() + handle.getRight();
    }

    private void movePage(final int source, final int target) {
        new IoAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground2(Void... params) {
                // The move runs in storage off the UI thread.
                pageStorage.movePage(source, target);
                return null;
            }

            @Override
            protected void onPostExecute2(Void result) {
                // The broadcast is sent even when this screen is already destroyed, and setPackage
                // keeps it within this app. Only reloading the list depends on the activity still
                // being alive.
                sendBroadcast(new Intent(pagesReorderedAction).setPackage(getPackageName()));
                if (!destroyed) {
                    adapter.refresh();
                }
            }
        }.execute();
    }

    /**
     * Rows are the contents (titles plus the empty next page) or, while a query is set, the
     * matching pages with their previews. A row's id is its page number.
     */
    public abstract static class ContentsAdapterBase extends BaseAdapter {
        protected final ActivityConnector activityConnector;
        private final PageStorage pageStorage;
        private final UiThreadProps uiThreadProps;
        private final Search search;
        private final ContentsDataFragment savedState;
        /**
         * Empty until the first load completes, so at first the list shows no contents rows.
         */
        private List<String> contents = new ArrayList<String>();

        public ContentsAdapterBase(PageStorage pageStorage, UiThreadProps uiThreadProps, Search search,
                                   ActivityConnector activityConnector, ContentsDataFragment savedState) {
            this.pageStorage = pageStorage;
            this.uiThreadProps = uiThreadProps;
            this.search = search;
            this.activityConnector = activityConnector;
            this.savedState = savedState;
            // The constructor starts loading the titles right away.
            refresh();
        }

        protected abstract View getContentsItemView(int position, View convertView, ViewGroup parent);

        public void refresh() {
            new IoAsyncTask<Void, Void, List<String>>() {
                @Override
                protected List<String> doInBackground2(Void... params) throws IOException {
                    return pageStorage.getContents();
                }

                @Override
                protected void onPostExecute2(List<String> result) {
                    contents = result;
                    notifyDataSetChanged();
                }
            }.execute();
            // While a search is shown, it is run again with the saved query, so the results follow
            // changed pages. This is also how a recreated adapter refreshes the results it
            // restored.
            if (savedState.results != null) {
                setQuery(savedState.query);
            }
        }

        /**
         * An empty query shows the contents again.
         */
        public void setQuery(final String query) {
            // The query is stored before the background search starts, so a later check can tell
            // whether a result is still the current one.
            savedState.query = query;
            // An empty query clears the results at once without searching, and the list goes back
            // to the contents.
            if (query.length() == 0) {
                savedState.results = null;
                notifyDataSetChanged();
                return;
            }
            new IoAsyncTask<Void, Void, List<Search.SearchResult>>() {
                @Override
                protected List<Search.SearchResult> doInBackground2(Void... params) throws IOException {
                    return search.search(query);
                }

                @Override
                protected void onPostExecute2(List<Search.SearchResult> results) {
                    // Results for an older query are dropped. If "ab" finishes after the user has
                    // typed "abc", its results are ignored.
                    if (query.equals(savedState.query)) {
                        savedState.results = results;
                        notifyDataSetChanged();
                    }
                }
            }.execute();
        }

        private boolean isSearching() {
            return savedState.results != null;
        }

        @Override
        public int getCount() {
            // A non-null results list is what switches every method of the adapter into search
            // mode.
            return isSearching() ? savedState.results.size() : contents.size();
        }

        @Override
        public Object getItem(int position) {
            return isSearching() ? savedState.results.get(position) : contents.get(position);
        }

        @Override
        public long getItemId(int position) {
            // In search mode the id is the result's page number. Otherwise it is the position plus
            // one, so rows 0, 1 and 2 map to pages 1, 2 and 3.
            return isSearching() ? savedState.results.get(position).pageNumber : position + 1;
        }

        public String getPageTitle(long id) {
            // Ids are 1-based. Zero, negatives, or ids past the loaded contents give an empty
            // title, for example while the titles are still loading.
            return id >= 1 && id <= contents.size() ? contents.get((int) id - 1) : "";
        }

        @Override
        public int getViewTypeCount() {
            // There are two row layouts, so the list never hands a search row to the contents view
            // code as convertView, or the other way round.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return isSearching() ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return isSearching() ? getSearchItemView(position, convertView, parent)
                    : getContentsItemView(position, convertView, parent);
        }

        private View getSearchItemView(int position, View convertView, ViewGroup parent) {
            ContentsActivityBase<?> activity = activityConnector.getActivity();
            View row = convertView != null ? convertView
                    : activity.getLayoutInflater().inflate(R.layout.search_item, parent, false);
            Search.SearchResult result = savedState.results.get(position);

            TypedValue color = new TypedValue();
            // The text colour comes from the contents_item attribute of the activity's theme.
            activity.getTheme().resolveAttribute(R.attr.contents_item, color, true);
            int fontSize = Utils.getActiveFontSize(uiThreadProps);

            String title = getPageTitle(result.pageNumber);
            TextView label = (TextView) row.findViewById(R.id.label);
            // An empty title is shown as the empty-page string.
            label.setText(title.length() == 0 ? activity.getString(R.string.empty_page) : title);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            label.setTextColor(color.data);

            Search.SearchResultPreview preview = result.preview;
            SpannableString snippet = new SpannableString(preview.snippet);
            // Only the end of the highlight is clamped to the snippet's length before the bold and
            // underline spans are set.
            int end = Math.min(preview.matchEnd, snippet.length());
            snippet.setSpan(new StyleSpan(Typeface.BOLD), preview.matchStart, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            snippet.setSpan(new UnderlineSpan(), preview.matchStart, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            TextView previewView = (TextView) row.findViewById(R.id.preview);
            previewView.setText(snippet);
            // The preview is drawn at 80% of the title size; a 20 sp title gives a 16 sp preview.
            previewView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize * 0.8f);
            previewView.setTextColor(color.data);
            return row;
        }
    }
}
