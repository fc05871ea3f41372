package org.belremex.notepad_shared.api;

import java.io.IOException;

import org.belremex.notepad_shared.storage.Search;

/**
 * The edition's view of the pages for searching: page text as the edition may show it, and the
 * preview of a match.
 */
public interface StorageDecorator {
    String loadPageText(int pageNumber) throws IOException;

    int getPageCount() throws IOException;

    Search.SearchResultPreview extractSearchResultPreview(Search.SearchResult searchResult, String query);
}
