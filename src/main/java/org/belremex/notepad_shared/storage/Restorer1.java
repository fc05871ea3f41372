/*
 * Restores backups that begin with an app marker byte of 1 or 2, followed by the same layout
 * Restorer0 reads. A marker of 2 is refused by an app whose version starts with "1". A marker of 1
 * read by an app whose version starts with "2" is treated as legacy. In that case the stream has
 * no entry for the second file of each page, so readBackupInfo does not skip one and restore
 * writes that file empty. In the legacy case, replacing also does not apply the backup's
 * properties.
 */
package org.belremex.notepad_shared.storage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.belremex.notepad_shared.R;
import org.belremex.notepad_shared.api.Utils;
import org.belremex.notepad_shared.api.logging.Log;
import org.belremex.notepad_shared.api.logging.LogFactory;
import org.belremex.notepad_shared.di.Inject;
import org.belremex.notepad_shared.di.Singleton;

@Singleton
public class Restorer1 implements Restorer {

    private final static Log log = LogFactory.getLog(Restorer1.class);

    private final PageStorage pageStorage;

    private final AppData appData;

    private final UiThreadProps uiThreadProps;

    @Inject
    public Restorer1(PageStorage pageStorage, AppData appData, UiThreadProps uiThreadProps) {
        this.pageStorage = pageStorage;
        this.appData = appData;
        this.uiThreadProps = uiThreadProps;
    }

    @Override
    public BackupInfo readBackupInfo(InputStream input) throws IOException {
        // Only 1 and 2 are accepted. An empty stream yields -1, which also fails this check.
        int backupAppMarker = input.read();
        if (backupAppMarker < 1 || backupAppMarker > 2) {
            return new BackupInfo(R.string.bad_backup_format);
        }
        if (appData.appVersion.startsWith("1") && backupAppMarker == 2) {
            // Can't restore later version into an earlier app version.
            return new BackupInfo(R.string.bad_backup_format);
        }

        // Version 1 backup restored into a version 2 app
        boolean hasLegacyPropertyFiles = appData.appVersion.startsWith("2") && backupAppMarker == 1;

        // The count is read only after the marker checks pass, so a refused backup consumes just
        // one byte.
        int pageCount = Utils.readInt(input);

        // Skip the header entry
        BackupUtils.skipFile(input);

        // Load contents of the backup
        List<String> contents = pageStorage.loadContentsFromStream(new ByteArrayInputStream(BackupUtils.readFile(input)));

        // Check 'contents' and pageCount matching
        if (contents.size() != pageCount) {
            // The number of contents entries must equal the declared page count before the rest of
            // the stream is walked.
            return new BackupInfo(R.string.bad_backup_format);
        }

        // Load properties of the backup
        Properties props = new Properties();
        props.load(new ByteArrayInputStream(BackupUtils.readFile(input)));

        // Skip page files
        PageStorage.PageFileSet pageFileSet = new PageStorage.PageFileSet(appData, 0);
        // Page 0's file set only supplies the number of files per page. In a legacy backup, index
        // 1 has no entry in the stream, so only the other indices are skipped.
        for (int i = 0; i < pageCount; i++) {
            for (int j = 0; j < pageFileSet.files.size(); j++) {
                if (!(j == 1 && hasLegacyPropertyFiles))
                    BackupUtils.skipFile(input);
            }
        }

        // Check if EOF
        if (input.read() != -1) {
            return new BackupInfo(R.string.bad_backup_format);
        }

        // Version 1 is reported for both accepted marker values.
        return new BackupInfo(1, contents, props);
    }

    @Override
    public int restore(boolean replaceExisting, InputStream input, PageVisitor pageVisitor) throws IOException {
        int backupAppMarker = input.read();
        if (backupAppMarker < 1 || backupAppMarker > 2) {
            return R.string.bad_backup_format;
        }
        if (appData.appVersion.startsWith("1") && backupAppMarker == 2) {
            // Can't restore later version into an earlier app version.
            return R.string.bad_backup_format;
        }

        // Version 1 backup restored into a version 2 app
        boolean hasLegacyPropertyFiles = appData.appVersion.startsWith("2") && backupAppMarker == 1;

        int pageCount = Utils.readInt(input);

        // Skip the header entry
        BackupUtils.skipFile(input);

        // The contents and properties entries are consumed before any page is written, leaving the
        // stream at the first page's files.
        byte[] contentsData = BackupUtils.readFile(input);
        List<String> contents = pageStorage.loadContentsFromStream(new ByteArrayInputStream(contentsData));
        byte[] propertiesData = BackupUtils.readFile(input);

        int currentPageCount = pageStorage.getPageCount();

        // Replacing starts at page 1, while appending goes right after the current last page. For
        // example, with 2 existing pages the first restored page goes to 3.
        int page = replaceExisting ? 1 : currentPageCount + 1;
        int contentsPos = 0;
        for (int i = 0; i < pageCount; i++) {
            try {
                PageStorage.PageFileSet pageFiles = new PageStorage.PageFileSet(appData, page);
                boolean skip = false;
                for (int j = 0; j < pageFiles.files.size(); j++) {
                    // This branch is tested before skip and reads nothing from the stream, so it
                    // also runs on a page the visitor rejected.
                    if (j == 1 && hasLegacyPropertyFiles) {
                        // Legacy backups don't contain this file; clear it.
                        Utils.writeFromBytes(pageFiles.files.get(j), Utils.EMPTY_BYTES);
                    } else if (skip) {
                        BackupUtils.skipFile(input);
                    } else {
                        byte[] data = BackupUtils.readFile(input);
                        // Only file 0 goes through the visitor. A null result marks the page
                        // rejected, and its later files are then skipped in the stream.
                        if (j == 0 && pageVisitor != null) {
                            data = pageVisitor.onPage(i, data);
                        }
                        // data can only be null here through the visitor, because readFile always
                        // returns an array.
                        if (data == null) skip = true;
                        else Utils.writeFromBytes(pageFiles.files.get(j), data);
                    }
                }
                // Removing the entry at contentsPos keeps contents aligned with the pages actually
                // written. page stays put so the next kept page takes this number.
                if (skip) {
                    contents.remove(contentsPos);
                } else {
                    page++;
                    contentsPos++;
                }
            } catch (Throwable e) {
                if (pageVisitor != null) pageVisitor.onDone();
                throw e;
            }
        }
        if (pageVisitor != null) pageVisitor.onDone();

        // The number of kept pages. For example, 6 pages in the backup with 2 rejected gives 4.
        int pagesRestored = contents.size();
        if (replaceExisting) {
            Utils.writeFromBytes(pageStorage.contentsFile, contentsData);
            pageStorage.replaceContentItems(contents);
            pageStorage.setPageCount(pagesRestored);
            // Legacy backups don't replace the properties.
            if (!hasLegacyPropertyFiles) {
                Properties props = new Properties();
                props.load(new ByteArrayInputStream(propertiesData));
                uiThreadProps.replaceProperties(props);
            }
            // Delete old and unnecessary files
            while (pagesRestored < currentPageCount) {
                // Deletes the files of each page from pagesRestored+1 up to the old count. For
                // example, 4 pages restored over 6 existing deletes pages 5 and 6. Delete failures
                // are only logged.
                PageStorage.PageFileSet files = new PageStorage.PageFileSet(appData, ++pagesRestored);
                for (File file : files.files) {
                    if (!file.delete()) {
                        log.warn("Failed to delete file " + file.getAbsolutePath());
                    }
                }
            }
        } else {
            // The appended entries are numbered from the first page after the existing ones,
            // matching where their files were written.
            pageStorage.appendContentItems(currentPageCount + 1, contents);
            pageStorage.setPageCount(currentPageCount + pagesRestored);
        }

        return 0;
    }
}
