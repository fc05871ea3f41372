/*
 * Checks PageStorage and Undo against real files in the Robolectric app's files directory. The
 * cases cover growing and trimming pages, moving and removing them, a save that races the initial
 * title load, how the page count is derived, and undo copies and the undo catalog format. Each
 * test works in its own directory made by dir. The helpers build every PageStorage and Undo over
 * one shared Sync, so a page lock the test takes through it also holds up the storage.
 */
package org.belremex.notepad_shared.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.belremex.notepad_shared.api.PageData;
import org.belremex.notepad_shared.api.Utils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PageStorageRulesTest {
    /**
     * One Sync shared by every Undo and PageStorage the helpers build, so a lock taken here blocks
     * the storage under test.
     */
    private final Sync sync = new Sync();

    /**
     * Files come as name, content pairs: ("a.txt", "x", "b.txt", "y") writes two files, and an odd
     * count throws on the last index. The directory is not emptied, so calling dir again with the
     * same name sees the earlier files.
     */
    private File dir(String name, String... files) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        dir.mkdirs();
        for (int i = 0; i < files.length; i += 2) {
            Utils.writeFromString(new File(dir, files[i]), files[i + 1]);
        }
        return dir;
    }

    private Undo undo(File dir) {
        return new Undo(sync, new AppData(dir, "2.24"));
    }

    /**
     * Each call builds a fresh PageStorage over the same directory, which is how the tests
     * simulate a restart; its Undo shares the same AppData.
     */
    private PageStorage storage(File dir) {
        AppData appData = new AppData(dir, "2.24");
        return new PageStorage(appData, sync, new Undo(sync, appData));
    }

    /**
     * The title comes from Utils.getFirstLine and the length is the full character count, so
     * "Third\nline" gives title "Third" and length "10".
     */
    private static Map<String, String> metadata(String text) {
        Map<String, String> metadata = new HashMap<String, String>();
        metadata.put(PageStorage.METADATA_TITLE, Utils.getFirstLine(text));
        metadata.put(PageStorage.METADATA_LENGTH, Integer.toString(text.length()));
        return metadata;
    }

    /**
     * Returns savePage's Boolean; the undo test compares it with whether the save shrank the page.
     */
    private static Boolean save(PageStorage storage, int page, String text, boolean noBackup) {
        return storage.savePage(page, text, metadata(text), noBackup);
    }

    @Test
    public void savingPastTheEndGrowsAndSavingEmptyLastPageTrimsTrailingEmptyPages() throws Exception {
        File dir = dir("save");
        PageStorage storage = storage(dir);
        // Saving page 3 into an empty store leaves pages 1 and 2 as empty gaps. The contents list
        // has one title per page plus a trailing empty entry, and the contents file has one line
        // per page, each ending in a line break.
        save(storage, 3, "Third\nline", false);
        assertEquals(3, storage.getPageCount());
        assertEquals("", storage.loadPageText(2));
        assertEquals(Arrays.asList("", "", "Third", ""), storage.getContents());
        assertEquals("\n\nThird\n", Utils.readIntoString(new File(dir, "notepad_contents.txt")));

        save(storage, 1, "First", false);
        // An empty page that is not the last one stays on disk.
        save(storage, 2, "", false);
        assertTrue(new File(dir, "page_2.txt").exists());
        // Emptying the last page also trims the empty page before it, so the count drops from 3 to
        // 1 and both pages' text and metadata files are deleted.
        save(storage, 3, "", false);
        assertEquals(1, storage.getPageCount());
        for (String name : new String[]{"page_2.txt", "metadata_2.dat", "page_3.txt", "metadata_3.dat"}) {
            assertFalse(name, new File(dir, name).exists());
        }
        assertEquals("1", Utils.readIntoString(new File(dir, "page_count.txt")));
        assertEquals(Arrays.asList("First", ""), storage.getContents());
        assertEquals("First\n", Utils.readIntoString(new File(dir, "notepad_contents.txt")));

        // An empty save past the end returns FALSE and does not grow the count.
        assertEquals(Boolean.FALSE, save(storage, 2, "", false));
        assertEquals(1, storage.getPageCount());
    }

    @Test
    public void movingAndRemovingCarryPagesWithoutMetadataAndGaps() throws Exception {
        File dir = dir("move");
        PageStorage storage = storage(dir);
        save(storage, 1, "alpha", false);
        storage.savePage(2, "beta"); // a page saved without metadata has no metadata file
        save(storage, 3, "gamma", false);

        // Moving page 1 to 3 shifts pages 2 and 3 down by one. Page 2 had no metadata file, so
        // none exists at its new position 1.
        storage.movePage(1, 3);
        assertEquals(Arrays.asList("beta", "gamma", "alpha", ""), storage.getContents());
        assertEquals("beta", storage.loadPageText(1));
        assertFalse(new File(dir, "metadata_1.dat").exists());
        assertEquals("alpha", storage.loadPageText(3));
        assertEquals("alpha", storage.loadPageMetadata(3).get(PageStorage.METADATA_TITLE));
        // Moving back restores the order, and each page's metadata follows its text.
        storage.movePage(3, 1);
        assertEquals(Arrays.asList("alpha", "beta", "gamma", ""), storage.getContents());
        assertEquals("gamma", storage.loadPageMetadata(3).get(PageStorage.METADATA_TITLE));

        save(storage, 5, "epsilon", false); // page 4 is a gap without files
        // The new instance reads the count from disk: five pages plus the trailing empty entry
        // give six contents entries.
        PageStorage restarted = storage(dir);
        assertEquals(6, restarted.getContents().size());
        // Removing page 1 shifts every later page down, including across the gap at 4, and deletes
        // the files of the old last position.
        restarted.removePage(1);
        assertEquals(4, restarted.getPageCount());
        assertEquals(Arrays.asList("beta", "gamma", "", "epsilon", ""), restarted.getContents());
        assertEquals("epsilon", restarted.loadPageText(4));
        assertFalse(new File(dir, "page_5.txt").exists());
    }

    @Test
    public void aSaveWhileTheTitlesLoadKeepsItsTitle() throws Exception {
        // Two pages already exist on disk with a matching contents file, so the storage has titles
        // to load at start.
        File dir = dir("loading", "page_count.txt", "2", "page_1.txt", "a", "page_2.txt", "b",
                "notepad_contents.txt", "a\nb\n");
        ReentrantLock contentsLock = sync.lockPage(PageStorage.PAGE_CONTENTS); // holds up the title load
        PageStorage storage = storage(dir);
        // The save runs on another thread while the title load is held up. The sleep gives it time
        // to reach the storage before the lock is released.
        Thread saver = new Thread(() -> save(storage, 2, "Bee", false));
        saver.start();
        Thread.sleep(300);
        sync.unlockPage(contentsLock);
        saver.join();

        // The titles loaded after the unlock must not overwrite the title the save set: "Bee" must
        // be in memory and in the contents file.
        assertEquals(Arrays.asList("a", "Bee", ""), storage.getContents());
        assertEquals("a\nBee\n", Utils.readIntoString(new File(dir, "notepad_contents.txt")));
    }

    @Test
    public void pageCountIsHighestPageFileUnlessStoredCountHolds() throws Exception {
        // With no page_count.txt, the count is the highest numbered page file (5); page_x.txt is
        // ignored, and the derived count is written back.
        PageStorage scanned = storage(dir("scan", "page_1.txt", "a", "page_5.txt", "e", "page_x.txt", "x"));
        assertEquals(5, scanned.getPageCount());
        assertEquals("5", Utils.readIntoString(new File(dir("scan"), "page_count.txt")));

        // A stored count of 2 below the existing page_3.txt is overridden by the highest file (3).
        // A stored 2 with only page_1.txt is kept.
        assertEquals(3, storage(dir("stale", "page_count.txt", "2", "page_1.txt", "a", "page_3.txt", "c")).getPageCount());
        assertEquals(2, storage(dir("stored", "page_count.txt", "2", "page_1.txt", "a")).getPageCount());
    }

    @Test
    public void onlyShrinkingMakesOneUndoCopyPerPage() throws Exception {
        File dir = dir("undo");
        AppData appData = new AppData(dir, "2.24");
        Undo undo = new Undo(sync, appData);
        PageStorage storage = new PageStorage(appData, sync, undo);
        // Growing (empty to 6, then 6 to 8 characters) makes no undo copy. Shrinking to 3 with
        // noBackup set makes none, shrinking to 2 makes one, and shrinking again to 1 makes none
        // because page 1 already has one.
        assertEquals(Boolean.FALSE, save(storage, 1, "abcdef", false));
        assertEquals(Boolean.FALSE, save(storage, 1, "abcdefgh", false));
        assertEquals(Boolean.FALSE, save(storage, 1, "abc", true));
        assertEquals(Boolean.TRUE, save(storage, 1, "ab", false));
        assertEquals(Boolean.FALSE, save(storage, 1, "a", false));
        // The two-argument savePage also makes a copy when it shrinks, here from 5 to 3
        // characters, leaving catalog entries for pages 1 and 2.
        storage.savePage(2, "12345");
        assertEquals(Boolean.TRUE, storage.savePage(2, "123"));
        assertEquals(2, undo.getUndoCatalog().size());

        // Undo returns the text before the first recorded shrink, "abc", with its length metadata
        // of 3, and removes the catalog entry.
        PageData page1 = undo.undo(1);
        assertEquals("abc", page1.text);
        assertEquals("3", page1.metadata.get(PageStorage.METADATA_LENGTH));
        assertFalse(undo.getUndoCatalog().containsKey(1));
        // Deleting the last entry removes its file and leaves an empty catalog file; undoing that
        // page afterwards gives null.
        undo.deleteUndoEntry(2);
        assertFalse(new File(dir, "page_2.undo").exists());
        assertEquals("", Utils.readIntoString(new File(dir, "undo_catalog.txt")));
        assertNull(undo.undo(2));
    }

    @Test
    public void undoCatalogKeepsEntriesBeforeATruncatedTailAndDropsAllOnBadNumbers() throws Exception {
        Map<Integer, Long> expected = new HashMap<Integer, Long>();
        expected.put(3, 1500L);
        expected.put(12, 2750L);
        // The catalog is page,value pairs separated by semicolons. The trailing "7," has no value
        // and is dropped, while the entries before it survive.
        assertEquals(expected, undo(dir("truncated", "undo_catalog.txt", "3,1500;12,2750;7,")).getUndoCatalog());
        // A non-numeric page number discards the whole catalog, not just its own entry.
        assertTrue(undo(dir("bad", "undo_catalog.txt", "3,1500;x,2750;")).getUndoCatalog().isEmpty());

        Undo undo = undo(dir("empty"));
        assertTrue(undo.getUndoCatalog().isEmpty());
        // An empty payload is still listed in the catalog, but undo returns null for it and
        // removes the entry anyway.
        undo.writeUndoFile(4, new byte[0], new HashMap<String, String>());
        assertTrue(undo.getUndoCatalog().containsKey(4));
        assertNull(undo.undo(4));
        assertFalse(undo.getUndoCatalog().containsKey(4));
    }
}
