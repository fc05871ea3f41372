/*
 * Exercises BackupRestore end to end through the objects DIRegistry hands out, sharing the app's
 * files directory. A backup made by the app is checked as format 3 and restored in both replace
 * and append mode over changed data. Hand-built backups in the older layouts and in broken forms
 * are then validated and restored. The backup text is the Base64 of one gzip stream between BEGIN
 * and END lines. Its payload starts with a format byte; format 1 adds a version byte before the
 * body that format 0 carries directly.
 */
package org.belremex.notepad_shared.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.belremex.notepad_shared.R;
import org.belremex.notepad_shared.api.Utils;
import org.belremex.notepad_shared.di.DIRegistry;
import org.belremex.notepadpro.android.activity.App;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RestorerTest {
    /**
     * Armor lines around the Base64 payload; gunzip strips them by plain text replacement.
     */
    private static final String BEGIN = "-----BEGIN NOTEPAD BACKUP-----";
    private static final String END = "-----END NOTEPAD BACKUP-----";

    private File files;
    private PageStorage pages;
    private UiThreadProps props;
    private BackupRestore backupRestore;

    @Before
    public void setUp() {
        files = RuntimeEnvironment.getApplication().getFilesDir();
        pages = DIRegistry.get(PageStorage.class);
        props = DIRegistry.get(UiThreadProps.class);
        backupRestore = DIRegistry.get(BackupRestore.class);
        // Blocks until the instance id property is set, before any test touches storage or
        // properties.
        App.waitUntil(() -> props.getUiThreadProperty(UiThreadProps.PROP_INSTANCE_ID) != null);
    }

    @Test
    public void prepareBackupRoundTripsThroughRestorer3() throws Exception {
        pages.savePage(1, "one\nfirst");
        pages.savePage(2, "two");
        props.setUiThreadProperty(UiThreadProps.PROP_FONT_SIZE, "24");
        // Waits until the info file shows the new font size before taking the backup, so the
        // backup can carry it.
        App.waitUntil(() -> Utils.readIntoStringSafe(pages.infoFile).contains("PROP_FONT_SIZE=24"));
        String backup = backupRestore.backup();

        byte[] payload = gunzip(backup);
        assertEquals(3, payload[0]); // format, read by Restorer3
        assertEquals(2, payload[1]); // app marker of version 2.x
        // Validation reports each page's title and the properties without restoring, and a null
        // error id means the backup is usable.
        Restorer.BackupInfo info = backupRestore.validateAndReadBackupContents(backup);
        assertNull(info.errorMessageId);
        assertEquals(Arrays.asList("one", "two"), info.contents);
        assertEquals("24", info.properties.getProperty(UiThreadProps.PROP_FONT_SIZE));

        // These changes after the backup (page 1 edited, page 3 added, font size changed) must all
        // be undone by the replacing restore, which returns 0 on success.
        pages.savePage(1, "changed");
        pages.savePage(3, "three");
        props.setUiThreadProperty(UiThreadProps.PROP_FONT_SIZE, "14");
        assertEquals(0, backupRestore.restore(backup, true, null));
        assertEquals(Arrays.asList("one", "two", ""), pages.getContents());
        assertEquals("one\nfirst", pages.loadPageText(1));
        assertEquals("two", pages.loadPageText(2));
        assertEquals("24", props.getUiThreadProperty(UiThreadProps.PROP_FONT_SIZE));
    }

    @Test
    public void restoreDropsUndoEntriesAndReplaceDeletesSurplusPages() throws Exception {
        Undo undo = DIRegistry.get(Undo.class);
        pages.savePage(1, "one");
        pages.savePage(2, "two");
        String backup = backupRestore.backup();
        pages.savePage(3, "three");
        pages.savePage(1, "1"); // shrinks: an undo entry for page 1
        pages.savePage(3, ""); // deletes page 3, leaving an undo entry for it
        assertEquals(new HashSet<>(Arrays.asList(1, 3)), undo.getUndoCatalog().keySet());

        // Appending (false) puts the backup's two pages after the existing two, giving "1", "two",
        // "one", "two". The undo entry of page 3, whose number the restore fills, is dropped with
        // its file, while page 1's entry stays.
        assertEquals(0, backupRestore.restore(backup, false, null));
        assertEquals(Arrays.asList("1", "two", "one", "two", ""), pages.getContents());
        assertEquals(Collections.singleton(1), undo.getUndoCatalog().keySet());
        assertFalse(new File(files, "page_3.undo").exists());

        // Page 5 is added so the replacing restore has to delete pages 3 to 5 with their metadata
        // files and clear every undo entry.
        pages.savePage(5, "five");
        assertEquals(0, backupRestore.restore(backup, true, null));
        assertEquals(2, pages.getPageCount());
        assertEquals(Arrays.asList("one", "two", ""), pages.getContents());
        for (int n = 3; n <= 5; n++) {
            assertFalse(new File(files, "page_" + n + ".txt").exists());
            assertFalse(new File(files, "metadata_" + n + ".dat").exists());
        }
        assertTrue(undo.getUndoCatalog().isEmpty());
        assertFalse(new File(files, "page_1.undo").exists());
    }

    @Test
    public void restorer0And1Layouts() throws Exception {
        // Format 0: one format byte, then the body with one page, its title line, properties, the
        // page text and an empty metadata entry.
        String format0 = backupText(bytes(0), body(1, "zero\n", "PROP_FONT_SIZE=14\n", "zero text", ""));
        Restorer.BackupInfo info = backupRestore.validateAndReadBackupContents(format0);
        assertEquals(0, info.version);
        assertEquals(Collections.singletonList("zero"), info.contents);
        // The replacing restore also takes the backed-up font size of 14.
        assertEquals(0, backupRestore.restore(format0, true, null));
        assertEquals("zero text", pages.loadPageText(1));
        assertEquals("14", props.getUiThreadProperty(UiThreadProps.PROP_FONT_SIZE));

        // format 1, backup version 2: the same layout after a version byte
        String format1 = backupText(bytes(1, 2), body(1, "two\n", "", "two text", ""));
        assertEquals(Collections.singletonList("two"), backupRestore.validateAndReadBackupContents(format1).contents);
        // Appending places the single format 1 page after the existing page.
        assertEquals(0, backupRestore.restore(format1, false, null));
        assertEquals(Arrays.asList("zero", "two", ""), pages.getContents());
        assertEquals("two text", pages.loadPageText(2));

        // backup version 1 has no metadata entries; its metadata files are cleared and its
        // properties are not taken
        String legacy = backupText(bytes(1, 1), body(1, "legacy\n", "PROP_FONT_SIZE=24\n", "legacy text"));
        assertEquals(Collections.singletonList("legacy"), backupRestore.validateAndReadBackupContents(legacy).contents);
        // Replacing with the version 1 backup leaves one page with an empty metadata file and
        // removes page 2. The font size stays 14 from the earlier restore.
        assertEquals(0, backupRestore.restore(legacy, true, null));
        assertEquals(Arrays.asList("legacy", ""), pages.getContents());
        assertEquals("legacy text", pages.loadPageText(1));
        assertEquals(0, new File(files, "metadata_1.dat").length());
        assertFalse(new File(files, "page_2.txt").exists());
        assertEquals("14", props.getUiThreadProperty(UiThreadProps.PROP_FONT_SIZE));
    }

    @Test
    public void badBackupsGiveTheirErrorAndChangeNothing() throws Exception {
        pages.savePage(1, "one");
        // The same string ids are compared with errorMessageId and with restore's int result,
        // which is 0 on success.
        int markers = R.string.bad_backup_markers;
        int format = R.string.bad_backup_format;
        int version = R.string.bad_backup_version;
        Object[][] cases = {
                // text, error of validateAndReadBackupContents, error of restore (null: restore alone
                // does not check it; the app validates first)
                {END + "\n" + BEGIN, markers, markers},
                {BEGIN + "\nabcde\n" + END, format, format}, // not Base64
                {backupText(bytes()), format, format}, // empty payload
                {backupText(bytes(7)), version, version},
                {backupText(bytes(1, 3), body(0, "", "")), format, format}, // backup version 3
                {backupText(bytes(0), body(2, "a\n", "", "a", "")), format, null}, // 2 pages, 1 title
                {backupText(bytes(0), body(1, "a\n", "", "a", ""), bytes(0)), format, null}, // data after the end
        };
        // Every case runs against the same storage, and the assertions after the loop show that no
        // case changed page 1 or the page count.
        for (Object[] c : cases) {
            String text = (String) c[0];
            assertEquals(text, c[1], backupRestore.validateAndReadBackupContents(text).errorMessageId);
            // Cases with null here are only validated, not restored.
            if (c[2] != null) {
                assertEquals(text, c[2], backupRestore.restore(text, true, null));
            }
        }
        assertEquals(Arrays.asList("one", ""), pages.getContents());
        assertEquals("one", pages.loadPageText(1));
    }

    /**
     * Narrows each int to a byte, so only values up to 127 keep their sign.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    /**
     * Restorer0's layout: page count, header entry, contents, properties, page entries.
     */
    private static byte[] body(int pageCount, String contents, String properties, String... pageEntries)
            throws IOException {
        // Fields are written in order. The page count appears twice, as an int through
        // Utils.writeInt and as a string entry: body(1, ...) writes the int 1 and then "1".
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Utils.writeInt(out, pageCount);
        BackupUtils.appendStringFile(out, Integer.toString(pageCount));
        BackupUtils.appendStringFile(out, contents);
        BackupUtils.appendStringFile(out, properties);
        for (String entry : pageEntries) {
            BackupUtils.appendStringFile(out, entry);
        }
        return out.toByteArray();
    }

    /**
     * All parts go into one gzip stream, so a format byte and a body form a single payload. The
     * gzip stream is closed before out is read so that its trailer is included.
     */
    private static String backupText(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            for (byte[] part : parts) {
                gzip.write(part);
            }
        }
        return BEGIN + "\n" + java.util.Base64.getMimeEncoder().encodeToString(out.toByteArray()) + "\n" + END;
    }

    private static byte[] gunzip(String backup) throws IOException {
        // Reverses backupText with the app's own Base64 decoder and returns the raw payload bytes.
        byte[] code = org.belremex.notepad_shared.api.Base64.decode(backup.replace(BEGIN, "").replace(END, ""));
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(code))) {
            return in.readAllBytes();
        }
    }
}
