/*
 * Walks pages 1 through getPageCount using the injected StorageDecorator and tests each page's
 * text with a case-insensitive substring scan. For each hit it asks the same decorator for a
 * preview before collecting the result. DIRegistry builds it once through the @Inject constructor.
 */
package org.belremex.notepad_shared.storage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.belremex.notepad_shared.api.StorageDecorator;
import org.belremex.notepad_shared.di.Inject;
import org.belremex.notepad_shared.di.Singleton;

/**
 * Finds the pages whose text, as the StorageDecorator gives it, contains a query, ignoring case.
 */
@Singleton
public class Search {
    private final StorageDecorator storageDecorator;

    @Inject
    public Search(StorageDecorator storageDecorator) {
        this.storageDecorator = storageDecorator;
    }

    /**
     * @return the matching pages in page order, each with its preview
     */
    public List<SearchResult> search(String query) throws IOException {
        List<SearchResult> results = new ArrayList<SearchResult>();
        int pageCount = storageDecorator.getPageCount();
        // Pages are numbered from 1; a count of 0 gives an empty list.
        for (int page = 1; page <= pageCount; page++) {
            String text = storageDecorator.loadPageText(page);
            // Only the first match on a page is recorded, so each page appears at most once.
            int position = indexOfIgnoreCase(text, query);
            if (position >= 0) {
                SearchResult result = new SearchResult(page, text, position);
                // The preview is filled in after construction, because the decorator needs the
                // finished SearchResult, position included.
                result.preview = storageDecorator.extractSearchResultPreview(result, query);
                results.add(result);
            }
        }
        return results;
    }

    /**
     * Tries each start index with regionMatches, ignoring case; for example, "Hello World" with
     * "WORLD" matches at 6. An empty query matches at 0, so every page hits, and a query longer
     * than the text gives -1.
     */
    static int indexOfIgnoreCase(String text, String query) {
        for (int i = 0; i + query.length() <= text.length(); i++) {
            if (text.regionMatches(true, i, query, 0, query.length())) {
                return i;
            }
        }
        return -1;
    }

    public static class SearchResult {
        public final int pageNumber;
        public final String text;
        /**
         * Where the first match starts in text.
         */
        public final int position;
        public SearchResultPreview preview;

        public SearchResult(int pageNumber, String text, int position) {
            this.pageNumber = pageNumber;
            this.text = text;
            this.position = position;
        }
    }

    public static class SearchResultPreview {
        public final String snippet;
        /**
         * The match lies in snippet from matchStart (inclusive) to matchEnd (exclusive).
         */
        public final int matchStart;
        public final int matchEnd;

        public SearchResultPreview(String snippet, int matchStart, int matchEnd) {
            this.snippet = snippet;
            this.matchStart = matchStart;
            this.matchEnd = matchEnd;
        }
    }
}
