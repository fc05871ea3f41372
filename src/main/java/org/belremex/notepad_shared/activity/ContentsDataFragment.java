package org.belremex.notepad_shared.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.List;

import org.belremex.notepad_shared.storage.Search;

/**
 * Retained state of the contents screen: the query and its results survive recreation.
 */
public class ContentsDataFragment extends Fragment {
    public String query = "";
    public List<Search.SearchResult> results;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }
}
