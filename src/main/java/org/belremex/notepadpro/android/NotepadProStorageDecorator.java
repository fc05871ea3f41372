/*
 * Wraps page storage so that pages flagged locked are decrypted on load with a password cached in
 * memory for five minutes, and shows only the unmarked title when no cached password is live. The
 * cache is one atomic reference to a holder that owns its own copy of the password; expiry is
 * checked lazily on each read, which clears and zeroes the expired copy. The page count passes
 * straight through to the injected PageStorage.
 */
package org.belremex.notepadpro.android;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.belremex.notepad_shared.api.StorageDecorator;
import org.belremex.notepad_shared.di.Inject;
import org.belremex.notepad_shared.storage.PageStorage;
import org.belremex.notepad_shared.storage.Search;
import org.belremex.notepad_shared.storage.UiThreadProps;
import org.belremex.notepad_shared.tools.SearchResultPreviewExtractor;

public class NotepadProStorageDecorator implements StorageDecorator {
    @Inject
    PageStorage pageStorage;

    @Inject
    UiThreadProps uiThreadProps;

    /**
     * Five minutes: 5 * 60 * 1000 = 300000 ms from the moment the password was set.
     */
    public static final long PASSWORD_TIMEOUT_MILLIS = 5 * 60 * 1000;

    private final AtomicReference<PasswordHolder> password = new AtomicReference<>();

    /**
     * Copies the password on construction, so callers may wipe their own array, and records when
     * it was cached.
     */
    private static class PasswordHolder {
        private final byte[] password;
        private final long timestampMillis;

        public PasswordHolder(byte[] password) {
            this.password = Arrays.copyOf(password, password.length);
            this.timestampMillis = System.currentTimeMillis();
        }
    }

    @Override
    public String loadPageText(int pageNumber) throws IOException {
        Map<String, String> metadata = pageStorage.loadPageMetadata(pageNumber);
        // Lock state comes from metadata here, unlike the title-based check used when unlocking
        // all pages.
        if (NotepadPro.isPageLocked(metadata)) {
            byte[] password = getPassword();
            if (password == null) {
                // Without a live password, the title minus its marker stands in for the page text.
                return NotepadPro.stripLockedMarker(metadata.get(PageStorage.METADATA_TITLE));
            } else {
                return NotepadPro.decrypt(uiThreadProps, pageStorage.loadPageText(pageNumber), password);
            }
        } else {
            return pageStorage.loadPageText(pageNumber);
        }
    }

    @Override
    public int getPageCount() throws IOException {
        return pageStorage.getPageCount();
    }

    @Override
    public Search.SearchResultPreview extractSearchResultPreview(Search.SearchResult searchResult, String query) {
        return SearchResultPreviewExtractor.extractSearchResultPreview(searchResult, query, 0, 2);
    }

    /**
     * Remember password.
     *
     * @param password password to remember
     */
    public void setPassword(byte[] password) {
        // Each call restarts the timeout from now.
        this.password.set(new PasswordHolder(password));
    }

    /**
     * @return true if password is remembered (cached in memory).
     */
    public boolean isPasswordSet() {
        return getPassword() != null;
    }

    /**
     * @return cached password if it was not timed out yet. Null otherwise.
     */
    public byte[] getPassword() {
        PasswordHolder p = password.get();
        if (p == null) return null;
        else if (p.timestampMillis + PASSWORD_TIMEOUT_MILLIS < System.currentTimeMillis()) {
            // compareAndSet clears the reference only if it still holds this expired holder, so a
            // password set concurrently is not lost.
            password.compareAndSet(p, null);
            Arrays.fill(p.password, (byte) 0);
            return null;
        } else {
            // Returns the holder's own array, not a copy, so wiping it wipes the cache.
            return p.password;
        }
    }

    public void unsetPassword() {
        // getAndSet removes the holder atomically, so only one caller zeroes it.
        PasswordHolder p = password.getAndSet(null);
        if (p == null) return;
        Arrays.fill(p.password, (byte) 0);
    }

    /**
     * @return time left until password expires, or 0 if no password is remembered.
     */
    public long getTimeLeft() {
        PasswordHolder p = password.get();
        // Can go negative after expiry until getPassword clears the holder: set at T and read at T
        // + 360000 gives -60000.
        return p == null ? 0 : (p.timestampMillis + PASSWORD_TIMEOUT_MILLIS - System.currentTimeMillis());
    }
}
