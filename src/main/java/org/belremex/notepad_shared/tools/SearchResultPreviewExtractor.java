/*
 * Cuts a multi-line snippet around a search match and shifts the match's offsets so they count
 * from the snippet's start.
 */
package org.belremex.notepad_shared.tools;

import org.belremex.notepad_shared.storage.Search;

public final class SearchResultPreviewExtractor {
    private SearchResultPreviewExtractor() {
    }

    /**
     * The snippet runs from linesBefore lines above the matching line to linesAfter lines below
     * it, without the final line break.
     */
    public static Search.SearchResultPreview extractSearchResultPreview(Search.SearchResult searchResult, String query,
                                                                        int linesBefore, int linesAfter) {
        String text = searchResult.text;
        int start = searchResult.position;
        // Walks back from the match, counting line breaks, and steps forward over the
        // (linesBefore+1)-th one so the snippet starts just after it. For example, linesBefore 0
        // on "ab\ncd" with the match at 4 stops at index 3.
        for (int lines = 0; lines <= linesBefore && start > 0; ) {
            start--;
            if (text.charAt(start) == '\n' && ++lines > linesBefore) {
                start++;
            }
        }
        int end = searchResult.position + query.length();
        // Walks forward from the match's end and stops on the (linesAfter+1)-th line break, which
        // is left out; with fewer breaks the snippet runs to the end of the text.
        for (int lines = 0; end < text.length(); end++) {
            if (text.charAt(end) == '\n' && ++lines > linesAfter) {
                break;
            }
        }
        int matchStart = searchResult.position - start;
        return new Search.SearchResultPreview(text.substring(start, end), matchStart, matchStart + query.length());
    }
}
