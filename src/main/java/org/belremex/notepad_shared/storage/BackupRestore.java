/*
 * Builds and restores whole-notepad backups as armored text. backup takes page locks and writes a
 * gzip payload starting with a format byte, an app marker and the page count, followed by each
 * page's files. It wraps the payload in Base64 between BEGIN and END marker lines and saves the
 * text to last_backup.txt. validateAndReadBackupContents and restore undo that wrapping and pick a
 * Restorer by the first decompressed byte; restore first drops undo entries for pages that will
 * not survive. lastBackupAvailable starts false and is set by a background existence check started
 * in the constructor and by each successful backup.
 */
package org.belremex.notepad_shared.storage;

import android.util.SparseArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.belremex.notepad_shared.R;
import org.belremex.notepad_shared.api.Base64;
import org.belremex.notepad_shared.api.IOCallable;
import org.belremex.notepad_shared.api.IORunnable;
import org.belremex.notepad_shared.api.IoAsyncTask;
import org.belremex.notepad_shared.api.NonSerialAccessException;
import org.belremex.notepad_shared.api.Utils;
import org.belremex.notepad_shared.api.logging.Log;
import org.belremex.notepad_shared.api.logging.LogFactory;
import org.belremex.notepad_shared.di.Inject;
import org.belremex.notepad_shared.di.Singleton;

@Singleton
public class BackupRestore {
    private static final Log log = LogFactory.getLog(BackupRestore.class);
    private static final byte BACKUP_FORMAT_VERSION = 3;
    private static final String BEGIN_NOTEPAD_BACKUP = "-----BEGIN NOTEPAD BACKUP-----";
    private static final String END_NOTEPAD_BACKUP = "-----END NOTEPAD BACKUP-----";
    private static final String FILE_LAST_BACKUP = "last_backup.txt";
    private final AppData appData;
    private final Sync sync;
    private final PageStorage pageStorage;
    private final Undo undo;

    private final SparseArray<Restorer> restorers;
    /**
     * Written from the constructor's async task and from backup's page action, and read by any
     * caller, hence volatile.
     */
    private volatile boolean lastBackupAvailable;


    @Inject
    public BackupRestore(
            Sync sync,
            PageStorage pageStorage,
            AppData appData,
            Undo undo,
            Restorer0 restorer0,
            Restorer1 restorer1,
            Restorer2 restorer2,
            Restorer3 restorer3) {
        this.appData = appData;
        this.sync = sync;
        this.pageStorage = pageStorage;
        this.undo = undo;
        this.restorers = new SparseArray<>();
        // The key is the first byte of the decompressed payload. prepareBackup writes
        // BACKUP_FORMAT_VERSION, which is 3.
        restorers.append(0, restorer0);
        restorers.append(1, restorer1);
        restorers.append(2, restorer2);
        restorers.append(3, restorer3);

        // The file check runs off the calling thread; until onPostExecute2 runs,
        // isLastBackupAvailable reports false even when the file exists.
        new IoAsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground2(Void[] params) throws IOException {
                return new File(appData.filesRoot, FILE_LAST_BACKUP).exists();
            }

            @Override
            protected void onPostExecute2(Boolean result) {
                lastBackupAvailable = result;
            }
        }.execute();
    }

    public boolean isLastBackupAvailable() {
        return lastBackupAvailable;
    }

    /**
     * Returns "" when no backup has been saved; otherwise the read goes through the same
     * PAGE_LAST_BACKUP page action that backup uses for its write.
     */
    public String getLastBackup() throws IOException {
        final File backupFile = new File(appData.filesRoot, FILE_LAST_BACKUP);
        if (!backupFile.exists()) {
            return "";
        }
        return sync.execPageSynchronousAction(PageStorage.PAGE_LAST_BACKUP, new IOCallable<String>() {
            @Override
            public String call() throws IOException, NonSerialAccessException {
                return Utils.readIntoString(backupFile);
            }
        });
    }

    /**
     * The backup text is built before the page action starts, and the availability flag is set
     * only after the file write returns.
     */
    public String backup() throws IOException {
        final String backup = prepareBackup();
        final File backupFile = new File(appData.filesRoot, FILE_LAST_BACKUP);
        sync.execPageSynchronousAction(PageStorage.PAGE_LAST_BACKUP, new IORunnable() {
            @Override
            public void run() throws IOException, NonSerialAccessException {
                Utils.writeFromString(backupFile, backup);
                lastBackupAvailable = true;
            }
        });
        return backup;
    }

    private String prepareBackup() throws IOException {
        int pageCount = pageStorage.getPageCount();
        List<ReentrantLock> lockedPages = new ArrayList<>(pageCount + 3);
        // Locks pages -2 through pageCount, which is pageCount + 3 locks (8 for 5 pages), and
        // holds them while the payload is written; they are released in the finally block below.
        for (int i = -2; i <= pageCount; i++) {
            lockedPages.add(sync.lockPage(i));
        }
        ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
        try {
            OutputStream stream = new GZIPOutputStream(resultStream);
            // Payload order: format byte, app marker (1 for a version starting with "1", else 2),
            // page count as a 4-byte little-endian int, the count again as a string entry, the
            // contents and info files, then each page's file set from 1 to pageCount. A reader for
            // version 3 has to consume them in this order.
            stream.write(BACKUP_FORMAT_VERSION);
            boolean v1 = appData.appVersion.startsWith("1");
            stream.write(v1 ? 1 : 2); // application marker
            Utils.writeInt(stream, pageCount);
            BackupUtils.appendStringFile(stream, Integer.toString(pageCount));
            // The contents file is refreshed before it is appended.
            pageStorage.updateContentsFile();


            BackupUtils.appendFile(stream, pageStorage.contentsFile);
            BackupUtils.appendFile(stream, pageStorage.infoFile);

            for (int i = 1; i <= pageCount; i++) {
                PageStorage.PageFileSet pageFileSet = new PageStorage.PageFileSet(appData, i);
                for (File f : pageFileSet.files) {
                    BackupUtils.appendFile(stream, f);
                }
            }
            // Closing the gzip stream writes its trailer; resultStream is read only after this
            // point, so the Base64 text holds a complete gzip stream.
            stream.close();

        } catch (NonSerialAccessException ignored) {

        } finally {
            for (ReentrantLock lock : lockedPages) {
                lock.unlock();
            }
            Utils.closeQuietly(resultStream);
        }

        // Marker lines frame the encoded payload; restore and validateAndReadBackupContents look
        // for the first occurrence of each marker.
        return BEGIN_NOTEPAD_BACKUP + "\n" +
                Base64.encodeToString(resultStream.toByteArray(), true) + "\n" +
                END_NOTEPAD_BACKUP;
    }

    /**
     * Problems in the content are returned rather than thrown: bad markers, Base64, gzip data or
     * version come back as a BackupInfo carrying a string resource id. Any exception while
     * decoding maps to bad_backup_format. A valid payload, minus its format byte, goes to that
     * version's Restorer.readBackupInfo.
     */
    public Restorer.BackupInfo validateAndReadBackupContents(String backupFileContents) throws IOException {
        InputStream bytes = null;
        try {
            int start = backupFileContents.indexOf(BEGIN_NOTEPAD_BACKUP);
            int end = backupFileContents.indexOf(END_NOTEPAD_BACKUP);
            if (start < 0 || end < 0
                    || start > end) {
                return new Restorer.BackupInfo(R.string.bad_backup_markers);
            }
            // The Base64 text is everything between the end of the BEGIN marker and the start of
            // the END marker, including the newlines around it.
            start += BEGIN_NOTEPAD_BACKUP.length();
            byte[] data = Base64.decode(backupFileContents.substring(start, end));
            if (data == null) {
                return new Restorer.BackupInfo(R.string.bad_backup_format);
            }

            ByteArrayInputStream gzippedBytes = new ByteArrayInputStream(data);
            bytes = new GZIPInputStream(gzippedBytes);
            int formatVersion = bytes.read();
            if (formatVersion == -1) {
                return new Restorer.BackupInfo(R.string.bad_backup_format);
            } else {
                Restorer restorer = restorers.get(formatVersion);
                if (restorer == null) {
                    return new Restorer.BackupInfo(R.string.bad_backup_version);
                } else {
                    return restorer.readBackupInfo(bytes);
                }
            }
        } catch (Exception ex) {
            log.error("Failed to decode backup", ex);
            return new Restorer.BackupInfo(R.string.bad_backup_format);
        } finally {
            if (bytes != null) {
                bytes.close();
            }
        }
    }

    /**
     * True when both markers occur and the first BEGIN comes before the first END; the text
     * between them is not checked.
     */
    public static boolean checkSentinels(String content) {
        int start = content.indexOf(BEGIN_NOTEPAD_BACKUP);
        int end = content.indexOf(END_NOTEPAD_BACKUP);
        return !(start < 0 || end < 0
                || start > end);

    }

    /**
     * Returns a string resource id when a check fails, otherwise whatever the chosen
     * Restorer.restore returns. A payload without a valid gzip header throws IOException from the
     * GZIPInputStream constructor, which sits outside the try.
     */
    public int restore(String backupText, boolean eraseAllPages, Restorer.PageVisitor pageVisitor)
            throws IOException {
        int start = backupText.indexOf(BEGIN_NOTEPAD_BACKUP);
        int end = backupText.indexOf(END_NOTEPAD_BACKUP);
        if (start < 0 || end < 0
                || start > end) {
            return R.string.bad_backup_markers;
        }
        start += BEGIN_NOTEPAD_BACKUP.length();
        byte[] data = Base64.decode(backupText.substring(start, end));
        if (data == null) {
            return R.string.bad_backup_format;
        }

        ByteArrayInputStream gzippedBytes = new ByteArrayInputStream(data);
        InputStream bytes = new GZIPInputStream(gzippedBytes);
        try {
            int formatVersion = bytes.read();
            if (formatVersion == -1) {
                return R.string.bad_backup_format;
            } else {
                Restorer restorer = restorers.get(formatVersion);
                if (restorer == null) {
                    return R.string.bad_backup_version;
                } else {
                    // With eraseAllPages no existing page survives, so every undo entry above page
                    // 0 is deleted. Otherwise only entries beyond the current page count go, e.g.
                    // with 4 pages and undo entries for 2 and 6, only 6 is deleted.
                    int lastAllowedPage = eraseAllPages ? 0 : pageStorage.getPageCount();
                    // Iterates over a copy of the keys so that deleting entries does not alter the
                    // set being walked.
                    for (Integer page : new ArrayList<>(undo.getUndoCatalog().keySet())) {
                        if (page > lastAllowedPage) {
                            undo.deleteUndoEntry(page);
                        }
                    }
                    return restorer.restore(eraseAllPages, bytes, pageVisitor);
                }
            }
        } catch (Exception ex) {
            // Any failure while reading or restoring is logged and reported as bad_backup_format.
            log.error("Failed to restore", ex);
            return R.string.bad_backup_format;
        } finally {
            bytes.close();
        }
    }
}
