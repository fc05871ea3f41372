/*
 * Checks Search over an in-memory StorageDecorator and the previews built by
 * SearchResultPreviewExtractor. searchOver serves 1-based page numbers from a varargs array, so
 * tests can describe pages as literals. preview rebuilds one result by hand and marks the
 * highlighted range with brackets.
 */
package org.belremex.notepad_shared.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.belremex.notepad_shared.api.StorageDecorator;
import org.belremex.notepad_shared.tools.SearchResultPreviewExtractor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** Pages as given, previews as the edition's decorator makes them (the match line and two after). */
    static Search searchOver(String... pages) {
        return new Search(new StorageDecorator() {
            @Override
            public String loadPageText(int pageNumber) {
                // Page numbers start at 1, so page n is pages[n - 1].
                return pages[pageNumber - 1];
            }

            @Override
            public int getPageCount() {
                return pages.length;
            }

            @Override
            public Search.SearchResultPreview extractSearchResultPreview(Search.SearchResult searchResult, String query) {
                return SearchResultPreviewExtractor.extractSearchResultPreview(searchResult, query, 0, 2);
            }
        });
    }

    static String preview(String text, String query, int linesBefore, int linesAfter) {
        // The position is the first case-insensitive index; a query that is absent gives -1.
        Search.SearchResult result = new Search.SearchResult(1, text, text.toLowerCase().indexOf(query.toLowerCase()));
        Search.SearchResultPreview p = SearchResultPreviewExtractor.extractSearchResultPreview(result, query, linesBefore, linesAfter);
        // the match is marked with [ ] to check where the highlight goes
        return p.snippet.substring(0, p.matchStart) + "[" + p.snippet.substring(p.matchStart, p.matchEnd) + "]"
                + p.snippet.substring(p.matchEnd);
    }

    @Test
    public void searchFindsPagesContainingTheQueryIgnoringCase() throws Exception {
        Search search = searchOver("Shopping\nmilk", "nothing here", "", "Ideas\nbuy MILK, more milk\nlater", "mil");

        // Page 5, "mil", is shorter than the query, and the empty page 3 cannot match. In
        // "Shopping\nmilk" the match starts at 9: eight letters plus the line break.
        List<Search.SearchResult> results = search.search("Milk");
        assertEquals(2, results.size());
        assertEquals(1, results.get(0).pageNumber);
        assertEquals(9, results.get(0).position);
        assertEquals("milk", results.get(0).preview.snippet);
        // the first match counts
        assertEquals(4, results.get(1).pageNumber);
        // "Ideas\n" is 6 characters and "buy " 4 more, so the first MILK on page 4 is at 10.
        assertEquals(10, results.get(1).position);
        assertEquals("buy MILK, more milk\nlater", results.get(1).preview.snippet);
        // matchStart is relative to the snippet, which here begins at the matching line.
        assertEquals(4, results.get(1).preview.matchStart);

        assertTrue(search.search("milk shake").isEmpty());
        // A query may span a line break.
        assertEquals(1, search.search("Shopping\nMILK").size());
        // Case folding covers non-ASCII letters: the query "Ä" matches "ä" at index 1.
        assertEquals(1, searchOver("a\u00e4b").search("\u00c4").get(0).position);
    }

    @Test
    public void previewIsTheMatchingLineAndTheLinesAroundIt() {
        String text = "one\ntwo\nthree milk\nfour\nfive\nsix";
        assertEquals("three [milk]\nfour\nfive", preview(text, "milk", 0, 2));
        assertEquals("two\nthree [milk]", preview(text, "milk", 1, 0));
        // At the first or last line fewer lines exist than asked for, and the preview just stops
        // there.
        assertEquals("[one]\ntwo", preview(text, "one", 1, 1));
        assertEquals("five\n[six]", preview(text, "SIX", 1, 2));
        // a match at the start of a line takes nothing of the line above
        assertEquals("[four]\nfive\nsix", preview(text, "four", 0, 2));
        // a match over a line break counts the lines after its end
        assertEquals("two\nthree [milk\nfour]\nfive", preview(text, "milk\nfour", 1, 1));
    }
}
