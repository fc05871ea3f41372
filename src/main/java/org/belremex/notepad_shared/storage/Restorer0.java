/*
 * Restores backups that have no leading marker byte. The layout is an int page count, a header
 * entry that is skipped, the contents entry, the properties entry, then one length-prefixed entry
 * for each file of each page. readBackupInfo walks the whole stream without writing anything and
 * rejects it on a count mismatch or trailing bytes. restore writes page files in stream order,
 * either over the pages from 1 or after the existing ones. It then updates the contents and the
 * page count, and when replacing it also updates the properties and deletes surplus page files.
 */
package org.belremex.notepad_shared.storage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.belremex.notepad_shared.R;
import org.belremex.notepad_shared.api.Utils;
import org.belremex.notepad_shared.api.logging.Log;
import org.belremex.notepad_shared.api.logging.LogFactory;
import org.belremex.notepad_shared.di.Inject;
import org.belremex.notepad_shared.di.Singleton;

@Singleton
public class Restorer0 implements Restorer {

    private final static Log log = LogFactory.getLog(Restorer0.class);

    private final PageStorage pageStorage;

    private final AppData appData;

    private final UiThreadProps uiThreadProps;

    @Inject
    public Restorer0(PageStorage pageStorage, AppData appData, UiThreadProps uiThreadProps) {
        this.pageStorage = pageStorage;
        this.appData = appData;
        this.uiThreadProps = uiThreadProps;
    }

    @Override
    public BackupInfo readBackupInfo(InputStream input) throws IOException {
        int pageCount = Utils.readInt(input);

        // Skip the header entry
        BackupUtils.skipFile(input);

        // Load contents of the backup
        List<String> contents = pageStorage.loadContentsFromStream(new ByteArrayInputStream(BackupUtils.readFile(input)));

        // Check 'contents' and pageCount matching
        if (contents.size() != pageCount) {
            // A mismatch means the stream is not laid out as expected, so the later entry offsets
            // cannot be relied on.
            return new BackupInfo(R.string.bad_backup_format);
        }

        // Load properties of the backup
        Properties props = new Properties();
        props.load(new ByteArrayInputStream(BackupUtils.readFile(input)));

        // Skip page files
        PageStorage.PageFileSet pageFileSet = new PageStorage.PageFileSet(appData, 0);
        // The page-0 file set only tells how many entries each page has; every page is assumed to
        // have that same number.
        for (int i = 0; i < pageCount; i++) {
            for (int j = 0; j < pageFileSet.files.size(); j++)
                BackupUtils.skipFile(input);
        }

        // Check if EOF
        if (input.read() != -1) {
            return new BackupInfo(R.string.bad_backup_format);
        }

        return new BackupInfo(0, contents, props);
    }

    @Override
    public int restore(boolean replaceExisting, InputStream input, PageVisitor pageVisitor) throws IOException {
        int pageCount = Utils.readInt(input);

        // Skip the header entry
        BackupUtils.skipFile(input);

        // Both entries are consumed up front, leaving the stream at the first page's first file.
        byte[] contentsData = BackupUtils.readFile(input);
        byte[] propertiesData = BackupUtils.readFile(input);

        int currentPageCount = pageStorage.getPageCount();
        List<String> contents = pageStorage.loadContentsFromStream(new ByteArrayInputStream(contentsData));

        // Replacing overwrites pages from 1, while appending starts after the last existing page.
        // For example, with 5 existing pages the first restored page goes to 6.
        int page = replaceExisting ? 1 : currentPageCount + 1;
        int contentsPos = 0;
        for (int i = 0; i < pageCount; i++) {
            try {
                PageStorage.PageFileSet pageFiles = new PageStorage.PageFileSet(appData, page);
                boolean skip = false;
                Iterator<File> it = pageFiles.files.iterator();
                while (it.hasNext()) {
                    File file = it.next();
                    if (skip) {
                        BackupUtils.skipFile(input);
                    } else {
                        byte[] data = BackupUtils.readFile(input);
                        // Only the first file of a page passes through the visitor. If the visitor
                        // returns null, nothing is written for that page and its remaining entries
                        // are skipped in the stream.
                        if (pageVisitor != null && file == pageFiles.files.get(0)) {
                            data = pageVisitor.onPage(i, data);
                            if (data == null) skip = true;
                        }
                        if (!skip) Utils.writeFromBytes(file, data);
                    }
                }
                // A rejected page drops its contents entry and leaves page unchanged, so the next
                // kept page reuses that number. contentsPos follows the entry being removed.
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

        // Counts only the pages that were kept. For example, 4 pages in the backup with 1 rejected
        // gives 3.
        int pagesRestored = contents.size();
        if (replaceExisting) {
            // The contents bytes are written exactly as they were read from the backup. The
            // in-memory list, from which rejected entries were removed, goes to
            // replaceContentItems.
            Utils.writeFromBytes(pageStorage.contentsFile, contentsData);
            pageStorage.replaceContentItems(contents);
            pageStorage.setPageCount(pagesRestored);
            // Replace properties
            Properties props = new Properties();
            props.load(new ByteArrayInputStream(propertiesData));
            uiThreadProps.replaceProperties(props);
            // Delete old and unnecessary files
            while (pagesRestored < currentPageCount) {
                PageStorage.PageFileSet files = new PageStorage.PageFileSet(appData, ++pagesRestored);
                for (File file : files.files) {
                    if (!file.delete()) {
                        log.warn("Failed to delete file " + file.getAbsolutePath());
                    }
                }
            }
        } else {
            // The appended entries are numbered from the first page after the existing ones, which
            // matches where their files were written.
            pageStorage.appendContentItems(currentPageCount + 1, contents);
            pageStorage.setPageCount(currentPageCount + pagesRestored);
        }

        return 0;
    }
}
