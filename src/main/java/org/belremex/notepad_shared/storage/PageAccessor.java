/*
 * A page storage contract: pages are addressed by number, each has text and a string metadata map,
 * and one save writes both, optionally without a backup.
 */
package org.belremex.notepad_shared.storage;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface PageAccessor {
    int getPageCount() throws IOException;

    List<String> getContents() throws IOException;

    Map<String, String> loadPageMetadata(int pageNo) throws IOException;

    String loadPageText(int pageNo) throws IOException;

    Boolean savePage(int pageNo, String text, Map<String, String> metadata, boolean noBackup) throws IOException;
}
