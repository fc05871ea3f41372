package org.belremex.notepad_shared.api;

import java.util.Map;

/**
 * A page's text with its metadata map.
 */
public class PageData {
    public final String text;
    public final Map<String, String> metadata;

    public PageData(String text, Map<String, String> metadata) {
        this.text = text;
        this.metadata = metadata;
    }
}
