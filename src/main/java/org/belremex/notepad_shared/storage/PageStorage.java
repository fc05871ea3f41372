/*
 * Keeps a notepad's pages as numbered text files, each with an optional metadata file, in the
 * app's files directory, along with a contents file holding one title line per page and a file
 * holding the page count. The page count is worked out by the first caller of getPageCount while
 * other callers wait for it. A background task started in the constructor loads the title map, and
 * getContents and savePage wait for that task to finish. Single-page reads and writes run through
 * Sync's per-page actions, and negative keys serialize access to the contents file and the page
 * count file. Moving and removing pages lock a range of pages, shift whole file sets by renaming,
 * keep the title map in step and then rewrite the contents file.
 */
package org.belremex.notepad_shared.storage;

import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.belremex.notepad_shared.api.AsyncInit;
import org.belremex.notepad_shared.api.IOCallable;
import org.belremex.notepad_shared.api.IORunnable;
import org.belremex.notepad_shared.api.NonSerialAccessException;
import org.belremex.notepad_shared.api.Pair;
import org.belremex.notepad_shared.api.SmartMap;
import org.belremex.notepad_shared.api.Utils;
import org.belremex.notepad_shared.api.logging.Log;
import org.belremex.notepad_shared.api.logging.LogFactory;
import org.belremex.notepad_shared.di.Inject;
import org.belremex.notepad_shared.di.Singleton;

@Singleton
public class PageStorage implements PageAccessor {
    private static final Log log = LogFactory.getLog(PageStorage.class);

    /**
     * Metadata key whose value savePage parses as an int; it compares the old and new values to
     * decide whether to write an undo copy.
     */
    public static final String METADATA_LENGTH = "METADATA_LENGTH";
    /**
     * Metadata key whose value becomes the page's contents line when metadata is passed to
     * savePage; generateContentsFromMetadata also reads it.
     */
    public static final String METADATA_TITLE = "METADATA_TITLE";

    /**
     * A page's files are named prefix + number + suffix. For example, page 7 uses "page_7.txt" and
     * "metadata_7.dat", and scanPageCount recognizes page files by this prefix and suffix.
     */
    static final String PAGE_FILE_PREFIX = "page_";
    private static final String PAGE_FILE_SUFFIX = ".txt";
    private static final String METADATA_FILE_PREFIX = "metadata_";
    private static final String METADATA_FILE_SUFFIX = ".dat";

    /**
     * Bounds used by getContentsLine. A line longer than the maximum is cut at a non-letter/digit
     * only if that point lies at or past the minimum.
     */
    static final int MIN_CONTENTS_LINE_LENGTH = 500;
    static final int MAX_CONTENTS_LINE_LENGTH = 1000;

    /**
     * Negative keys for Sync actions that guard shared files. They stay apart from page numbers,
     * which start at 1 here.
     */
    static final int PAGE_CONTENTS = -1;
    static final int PAGE_PAGE_COUNT = -2;
    static final int PAGE_LAST_BACKUP = -3;
    static final int PAGE_UNDO_CATALOG = -4;

    private static final String FILE_NOTEPAD_CONTENTS = "notepad_contents.txt";
    private static final String FILE_NOTEPAD_INFO_DAT = "notepad_info.dat";

    private static final String FILE_PAGE_COUNT = "page_count.txt";

    /**
     * Released once the background task in the constructor has filled the title map; getContents
     * and savePage wait on it.
     */
    private final AsyncInit contentsAi = new AsyncInit();
    /**
     * Maps a page number, starting at 1, to its title. It is volatile because the background task
     * swaps in a whole new map.
     */
    private volatile ConcurrentMap<Integer, String> contents = new ConcurrentHashMap<Integer, String>();
    /**
     * pageCountStarted lets exactly one thread load the count; every other caller waits on
     * pageCountAi.
     */
    private final AsyncInit pageCountAi = new AsyncInit();
    private final AtomicBoolean pageCountStarted = new AtomicBoolean(false);
    private volatile int pageCount;

    private final AppData appData;
    private final Sync sync;

    final File contentsFile;
    final File infoFile;
    private final File pageCountFile;

    private final Undo undo;

    @Inject
    public PageStorage(AppData appData, final Sync sync, Undo undo) {
        this.appData = appData;
        this.sync = sync;
        this.undo = undo;

        contentsFile = new File(appData.filesRoot, FILE_NOTEPAD_CONTENTS);
        infoFile = getInfoFile(appData);
        pageCountFile = getPageCountFile(appData.filesRoot);

        // Loads the titles off the calling thread. Callers that need them block on contentsAi
        // instead of on the constructor.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Legacy-named files are renamed first, so the page reads below find them
                    // under their current names.
                    PageStorage.this.convertLegacyPages();

                    List<String> lines = null;
                    if (contentsFile.exists()) {
                        // The contents file is read under the PAGE_CONTENTS key so that the read
                        // cannot interleave with a rewrite of that file.
                        lines = sync.execPageSynchronousAction(PAGE_CONTENTS, new IOCallable<List<String>>() {
                            @Override
                            public List<String> call() throws IOException, NonSerialAccessException {
                                return loadContentsFile(contentsFile);
                            }
                        });
                    }
                    boolean regenerated = false;
                    // The list is null when the file is missing or unreadable, or when its line
                    // count differs from the page count. Version "1" data takes titles from the
                    // first non-empty line of each page; other versions take them from each page's
                    // metadata title.
                    if (lines == null) {
                        if (appData.appVersion.startsWith("1")) {
                            lines = generateContentsFromPageText();
                        } else {
                            lines = generateContentsFromMetadata();
                        }
                        regenerated = true;
                    }
                    // The map is filled completely before it is assigned, so readers of the
                    // volatile field see either the old map or the full new one.
                    ConcurrentMap<Integer, String> contentsMap = new ConcurrentHashMap<Integer, String>();
                    for (int n = 0; n < lines.size(); n++) {
                        contentsMap.put(n + 1, lines.get(n));
                    }
                    contents = contentsMap;
                    // generateContentsFromPageText writes the contents file before this map is assigned, so
                    // the file is written again here with the loaded titles.
                    if (regenerated) {
                        sync.execPageSynchronousAction(PAGE_CONTENTS, new IORunnable() {
                            @Override
                            public void run() throws IOException, NonSerialAccessException {
                                PageStorage.this.updateContentsFile();
                            }
                        });
                    }
                } catch (IOException e) {
                    log.error("Failed ro load contents file");
                    // After a load failure every title is empty, and getContents returns "" for
                    // each page.
                    contents = new ConcurrentHashMap<Integer, String>();
                } finally {
                    // Because this sits in finally, threads blocked in getContents or savePage are
                    // released even when loading throws.
                    contentsAi.done();
                }
                return null;
            }
        }.execute();
    }

    private static File getInfoFile(AppData appData) {
        return new File(appData.filesRoot, FILE_NOTEPAD_INFO_DAT);
    }

    /**
     * Renames each page's legacy-named files to the current names, pairing the files by their
     * index in the file set.
     */
    private void convertLegacyPages() throws IOException {
        int pageCount = getPageCount();
        if (pageCount == 0)
            return;
        for (int pg = 1; pg <= pageCount; pg++) {
            PageFileSet pfs = new PageFileSet(appData, pg);
            PageFileSet pfsLegacy = new PageFileSet(appData, pg, true);
            for (int n = 0; n < pfs.files.size(); n++) {
                File file = pfs.files.get(n);
                // The first file found under a current name stops the whole conversion, and the
                // data is treated as already converted.
                if (file.exists())
                    return;
                File legacyFile = pfsLegacy.files.get(n);
                // A failed rename is logged, and the loop moves on to the next file.
                if (legacyFile.exists() && !legacyFile.renameTo(file)) {
                    log.error("Failed to rename legacy page file: " + file.getAbsolutePath());
                }
            }

        }
    }

    /**
     * Returns null on a read failure or when the line count disagrees with the page count; the
     * caller then regenerates the titles. For example, a file with 4 lines when the page count is
     * 5 yields null.
     */
    private List<String> loadContentsFile(File file) throws NonSerialAccessException {
        List<String> contents = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            try {
                contents = loadContentsFromStream(fis);
                // inconsistency check here
                if (contents != null && contents.size() != getPageCount())
                    contents = null;
            } finally {
                Utils.closeQuietly(fis);
            }
        } catch (IOException e) {
            log.warn("Failed to read contents file", e);
        }
        return contents;
    }

    /**
     * Each line becomes one list entry, and entry n later becomes the title of page n+1. An
     * IOException is logged and turns the result into null instead of being thrown.
     */
    List<String> loadContentsFromStream(InputStream is) throws IOException {
        List<String> contents = new ArrayList<String>();
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(is, Utils.CHARSET));
            String line;
            while (true) {
                line = r.readLine();
                if (line == null)
                    break;
                contents.add(line);
            }
        } catch (IOException e) {
            log.warn("Failed to read contents file", e);
            contents = null;
        } finally {
            Utils.closeQuietly(r);
        }
        return contents;
    }


    /**
     * Builds the titles from the first non-empty line of each page file; a missing, blank-only or
     * unreadable page gives "". For example, a page holding "\n\nHello\nWorld" gives "Hello".
     */
    private List<String> generateContentsFromPageText() throws IOException {
        int pageCount = getPageCount();
        List<String> contents = new ArrayList<String>();

        for (int n = 1; n <= pageCount; n++) {
            final int page = n;
            try {
                // Each page is read under its own page key, so the read cannot overlap a save of
                // that page.
                contents.add(sync.execPageSynchronousAction(n, new IOCallable<String>() {
                    @Override
                    public String call() throws IOException, NonSerialAccessException {
                        File file = getPageFile(appData.filesRoot, page);
                        if (!file.exists())
                            return "";
                        BufferedReader reader = null;
                        try {
                            FileInputStream fis = new FileInputStream(file);
                            try {
                                reader = new BufferedReader(new InputStreamReader(fis, Utils.CHARSET));
                                String l;
                                while (true) {
                                    l = reader.readLine();
                                    if (l == null) {
                                        return "";
                                    }
                                    if (l.length() != 0) // skip empty lines
                                        break;
                                }
                                return l;
                            } finally {
                                fis.close();
                            }
                        } catch (IOException e) {
                            log.error("Failed to read page");
                            return "";
                        } finally {
                            Utils.closeQuietly(reader);
                        }
                    }
                }));
            } catch (IOException e) {
                log.error("Failed to read page " + n);
                // If the Sync call itself fails, the page still gets an entry, which keeps list
                // index n-1 aligned with page n.
                contents.add("");
            }
        }
        try {
            sync.execPageSynchronousAction(PAGE_CONTENTS, new IORunnable() {
                @Override
                public void run() throws IOException, NonSerialAccessException {
                    updateContentsFile();
                }
            });
        } catch (IOException e) {
            log.error("Failed to update contents file", e);
        }
        return contents;
    }

    /**
     * Titles come from each page's METADATA_TITLE. loadPageMetadata returns an empty map when
     * either file of a page is missing, and that case gives "".
     */
    private List<String> generateContentsFromMetadata() throws IOException {
        int pageCount = getPageCount();
        List<String> contents = new ArrayList<String>();

        for (int n = 1; n <= pageCount; n++) {
            String title = loadPageMetadata(n).get(METADATA_TITLE);
            if (title == null)
                title = "";
            contents.add(title);

        }
        return contents;
    }

    static CharSequence getContentsLine(byte[] data) {
        return getContentsLine(data, MIN_CONTENTS_LINE_LENGTH, MAX_CONTENTS_LINE_LENGTH);
    }

    /**
     * Decodes the bytes and returns the text up to the first line break. Text longer than
     * maxLineLength is cut and ends with an ellipsis. The preferred cut is the last
     * non-letter/digit seen, used only if it lies at or past minLineLength; otherwise the cut
     * falls just past the maximum. With the defaults 500/1000 and no line break, the check fires
     * after 1001 chars. A space at index 700 gives 700 chars plus the ellipsis. A last space at
     * index 300 gives 1001 chars plus the ellipsis.
     */
    static CharSequence getContentsLine(byte[] data, int minLineLength, int maxLineLength) {
        try {
            ByteBuffer byteBuffer = ByteBuffer.wrap(data);
            CharBuffer charBuffer = Utils.CHARSET.decode(byteBuffer);
            // Index of the last non-letter/digit character, the preferred cut point.
            int cutPosition = -1;
            while (charBuffer.hasRemaining()) {
                char ch = charBuffer.get();
                if (ch == '\n' || ch == '\r') {
                    // position() is already one past the break character, so lineEnd is the
                    // break's index and the subsequence excludes it.
                    int lineEnd = charBuffer.position() - 1;
                    ((Buffer) charBuffer).rewind();
                    return charBuffer.subSequence(0, lineEnd);
                }
                if (!Character.isLetterOrDigit(ch)) {
                    cutPosition = charBuffer.position() - 1;
                }
                // This is checked after cutPosition is updated, so the character just read can
                // itself become the cut point.
                if (charBuffer.position() > maxLineLength) {
                    if (cutPosition < minLineLength)
                        cutPosition = charBuffer.position();
                    ((Buffer) charBuffer).rewind();
                    // The capacity is the prefix plus one slot for the ellipsis; flip then makes
                    // the buffer readable from index 0.
                    CharBuffer cropped = CharBuffer.allocate(cutPosition + 1);
                    cropped.append(charBuffer.subSequence(0, cutPosition));
                    cropped.append('\u2026');
                    ((Buffer) cropped).flip();
                    return cropped;
                }
            }
            ((Buffer) charBuffer).rewind();
            // The text had no line break and stayed within the maximum, so the whole decoded text
            // is returned from its start.
            return charBuffer;
        } catch (NoSuchMethodError e) {
            // platforms lacking these buffer methods use the String based variant
            return legacyGetContentsLine(data, minLineLength, maxLineLength);
        }
    }

    /**
     * A String-based version: the text is cut at the earliest '\n' or '\r'. A line of
     * maxLineLength chars or more is cut at the last non-letter/digit found while scanning down
     * from min(length-1, maxLineLength) to index 0; minLineLength is not consulted. For example,
     * with a max of 1000, a 1200-char line with its last space at 950 gives 950 chars plus the
     * ellipsis.
     */
    static CharSequence legacyGetContentsLine(byte[] data, int minLineLength, int maxLineLength) {
        String s = Utils.CHARSET.decode(ByteBuffer.wrap(data)).toString();
        int index = s.indexOf('\n');
        int index2 = s.indexOf('\r');
        // index2 wins when it is the only break found or when it comes before the '\n'.
        if (index2 >= 0 && (index < 0 || index2 < index))
            index = index2;
        if (index >= 0)
            s = s.substring(0, index);
        if (s.length() < maxLineLength)
            return s;
        for (int i = Math.min(s.length() - 1, maxLineLength); i >= 0; i--) {
            if (!Character.isLetterOrDigit(s.charAt(i))) {
                return s.substring(0, i) + '\u2026';
            }
        }
        // This is reached only when no character at or below the start index is a
        // non-letter/digit, so the line is cut hard at the maximum.
        return s.substring(0, maxLineLength) + '\u2026';
    }

    /**
     * Overwrites the contents file with exactly page-count lines, one per page in order, and
     * writes "" for pages with no title. Callers run it under PAGE_CONTENTS. Errors are logged
     * rather than thrown, and a write error leaves only the lines written so far.
     */
    void updateContentsFile() throws NonSerialAccessException {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(contentsFile), Utils.CHARSET));
            int pageCount = getPageCount();
            for (int n = 1; n <= pageCount; n++) {
                try {
                    String s = contents.get(n);
                    if (s == null)
                        s = "";
                    writer.write(s);
                    writer.newLine();
                } catch (IOException e) {
                    log.error("Failed to write contents file", e);
                    break;
                }
            }
        } catch (Exception e) {
            log.error("Failed to write contents file", e);
        } finally {
            Utils.closeQuietly(writer);
        }
    }

    @Override
    public List<String> getContents() throws IOException {
        contentsAi.await();
        int pageCount = getPageCount();
        List<String> result = new ArrayList<String>(pageCount + 1);

        for (int n = 1; n <= pageCount; n++) {
            String title = contents.get(n);
            if (title == null)
                title = "";
            result.add(title);
        }
        result.add("");
        return result;
    }

    /**
     * Puts the items under consecutive page numbers starting at startWithPage, then rewrites the
     * file under PAGE_CONTENTS. For example, start 4 with items [a, b] sets page 4 to a and page 5
     * to b. Only pages up to the page count reach the file.
     */
    void appendContentItems(final int startWithPage, final Iterable<String> items) throws IOException {
        sync.execPageSynchronousAction(PAGE_CONTENTS, new IORunnable() {
            @Override
            public void run() throws IOException, NonSerialAccessException {
                int num = startWithPage;
                for (final String item : items) {
                    contents.put(num++, item);
                }
                updateContentsFile();
            }
        });
    }

    /**
     * Discards every title and renumbers the items from page 1, all inside one PAGE_CONTENTS
     * action.
     */
    void replaceContentItems(final Iterable<String> items) throws IOException {
        sync.execPageSynchronousAction(PAGE_CONTENTS, new IORunnable() {
            @Override
            public void run() throws IOException, NonSerialAccessException {
                contents.clear();
                int num = 1;
                for (final String item : items) {
                    contents.put(num++, item);
                }
                updateContentsFile();
            }
        });
    }

    @Override
    public int getPageCount() throws IOException {
        if (pageCountStarted.compareAndSet(false, true)) {
            try {
                if (!pageCountFile.exists()) {
                    pageCount = scanPageCount();
                } else {
                    try {
                        pageCount = Integer.parseInt(sync.execPageSynchronousAction(
                                PAGE_PAGE_COUNT, new IOCallable<String>() {
                                    @Override
                                    public String call() throws IOException, NonSerialAccessException {
                                        return Utils.readIntoString(pageCountFile);
                                    }
                                }));
                        // If the file says 3 but page_4.txt exists, the stored count is behind, so
                        // the directory is rescanned.
                        if (getPageFile(appData.filesRoot, pageCount + 1).exists()) { // inconsistent;
                            pageCount = scanPageCount();
                        }
                    } catch (Exception e) {
                        // error parsing
                        pageCount = scanPageCount();
                    }
                }
            } finally {
                // The call is in finally so that waiting threads are released even if an unchecked
                // exception escapes the loading code.
                pageCountAi.done();
            }
        }
        pageCountAi.await();
        return pageCount;
    }

    /**
     * Creates the files directory if it is missing. The count is then the highest number among
     * files named "page_<n>.txt"; names whose middle is not an int are skipped. For example,
     * page_1.txt and page_3.txt give 3, because gaps are allowed. The result is also written to
     * the count file.
     */
    private int scanPageCount() {
        if (!appData.filesRoot.exists()) {
            if (!appData.filesRoot.mkdirs()) {
                log.error("Failed to create directory {}", appData.filesRoot.getAbsolutePath());
            }
        }

        int result = 0;
        File[] listFiles = appData.filesRoot.listFiles();
        if (listFiles != null) {
            for (File file : listFiles) {
                String name = file.getName();
                if (name.startsWith(PAGE_FILE_PREFIX) && name.endsWith(PAGE_FILE_SUFFIX)) {
                    String numberPart = extractPageNumber(name);
                    try {
                        int pageNum = Integer.parseInt(numberPart);
                        if (pageNum > result)
                            result = pageNum;
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
        }
        setPageCount(result);
        return result;
    }

    /**
     * Writes the count file and then updates the field inside one PAGE_PAGE_COUNT action. If the
     * write throws, the error is logged and the field keeps its old value.
     */
    void setPageCount(final int pageCount) {
        try {
            sync.execPageSynchronousAction(PAGE_PAGE_COUNT, new IORunnable() {
                @Override
                public void run() throws IOException, NonSerialAccessException {
                    Utils.writeFromString(pageCountFile, Integer.toString(pageCount));
                    PageStorage.this.pageCount = pageCount;
                }
            });
        } catch (IOException e) {
            log.error("Failed to save page count file", e);
        }
    }

    @Override
    public String loadPageText(final int pageNo) {
        try {
            return sync.execPageSynchronousAction(pageNo, new IOCallable<String>() {
                @Override
                public String call() throws IOException, NonSerialAccessException {
                    File file = getPageFile(appData.filesRoot, pageNo);
                    if (!file.exists())
                        return "";
                    return Utils.readIntoString(file);
                }
            });
        } catch (IOException e) {
            log.error("Failed to read page file for page " + pageNo, e);
            return "";
        }
    }

    @Override
    public Map<String, String> loadPageMetadata(final int pageNo) {
        try {
            return sync.execPageSynchronousAction(pageNo, new IOCallable<Map<String, String>>() {
                @Override
                public Map<String, String> call() throws IOException, NonSerialAccessException {
                    File pageFile = getPageFile(appData.filesRoot, pageNo);
                    File metadataFile = getMetadataFile(appData.filesRoot, pageNo);
                    if (!pageFile.exists() || !metadataFile.exists()) {
                        return SmartMap.wrap(new HashMap<String, String>());
                    } else {
                        Map<String, String> map = new HashMap<String, String>();
                        Utils.readIntoMap(map, metadataFile);
                        return SmartMap.wrap(map);
                    }
                }
            });
        } catch (IOException e) {
            log.error("Failed to read page file metadata", e);
            return SmartMap.wrap(new HashMap<String, String>());
        }
    }

    private static File getPageFile(File filesRoot, int pageNo) {
        return new File(filesRoot, PAGE_FILE_PREFIX + pageNo + PAGE_FILE_SUFFIX);
    }

    private static File getMetadataFile(File filesRoot, int pageNo) {
        return new File(filesRoot, METADATA_FILE_PREFIX + pageNo + METADATA_FILE_SUFFIX);
    }

    private static File getLegacyPageFile(File filesRoot, int pageNo) {
        // String.format's %d formats the number with the default locale.
        return new File(filesRoot, String.format("%s%d%s", PAGE_FILE_PREFIX, pageNo, PAGE_FILE_SUFFIX));
    }

    private static File getLegacyMetadataFile(File filesRoot, int pageNo) {
        return new File(filesRoot, String.format("%s%d%s", METADATA_FILE_PREFIX, pageNo, METADATA_FILE_SUFFIX));
    }

    /**
     * With no metadata, the title is taken from the text and the undo decision compares byte
     * sizes.
     */
    public Boolean savePage(int pageNo, String text) {
        return savePage(pageNo, text, null);
    }

    public Boolean savePage(int pageNo, String text, Map<String, String> metadata) {
        return savePage(pageNo, text, metadata, false);
    }

    @Override
    public Boolean savePage(final int pageNo, final String text, final Map<String, String> metadata, boolean noBackup) {
        // textLength feeds only the log line below.
        int textLength = text.length();
        if (metadata != null) {
            String strLength = metadata.get(METADATA_LENGTH);
            if (strLength != null)
                textLength = Integer.parseInt(strLength);
        }
        log.error("Saving page {} length {}", pageNo, textLength);
        // The new title is the text's first line, cropped by getContentsLine, or the metadata's
        // title when metadata is passed.
        final String contentsText = metadata == null
                ? getContentsLine(text.getBytes(Utils.CHARSET)).toString()
                : metadata.get(METADATA_TITLE);
        try {
            // the loaded titles replace the map, so a title put before that would be lost
            contentsAi.await();
            Boolean backupCreated = sync.execPageSynchronousAction(pageNo, new IOCallable<Boolean>() {
                @Override
                public Boolean call() throws IOException, NonSerialAccessException {
                    File pageFile = getPageFile(appData.filesRoot, pageNo);
                    File metadataFile = getMetadataFile(appData.filesRoot, pageNo);
                    byte[] utf8 = text.getBytes(Utils.CHARSET);
                    boolean backup = true;
                    if (metadata == null) {
                        // Without metadata, a backup is wanted only when the new bytes are fewer
                        // than the current file's length. For example, a 1200-byte file saved as
                        // 800 bytes is backed up, while 1300 bytes is not.
                        if (noBackup || utf8.length >= pageFile.length() || undo.getUndoCatalog().containsKey(pageNo)) {
                            backup = false;
                        }
                    } else {
                        String oldLength = loadPageMetadata(pageNo).get(METADATA_LENGTH);
                        String newLength = metadata.get(METADATA_LENGTH);
                        // Without both length values, any save is backed up unless noBackup is set
                        // or an undo entry exists. With both values, only a shrink is backed up,
                        // such as 500 down to 300.
                        if (oldLength == null || newLength == null) {
                            backup = !(noBackup || undo.getUndoCatalog().containsKey(pageNo));
                        } else {
                            int oldLen = Integer.parseInt(oldLength);
                            int newLen = Integer.parseInt(newLength);
                            backup = !noBackup && newLen < oldLen;
                        }
                    }
                    // An existing undo entry for the page blocks every branch, so the earlier copy
                    // is never overwritten by a later one.
                    backup = backup && !undo.getUndoCatalog().containsKey(pageNo);
                    boolean backupCreated = false;
                    if (backup && pageFile.exists()) {
                        backupCreated = true;
                        // The undo copy is the current file's bytes and metadata, read before the
                        // new text is written.
                        undo.writeUndoFile(pageNo, Utils.readIntoBytes(pageFile), Utils.readIntoMap(metadataFile));
                    }

                    int pageCount = getPageCount();
                    // Empty text for the last page or beyond deletes the page rather than writing
                    // an empty file.
                    if (pageNo >= pageCount && text.length() == 0) {
                        // Returning false here leaves the count and files unchanged when there is
                        // nothing to delete.
                        if (!pageFile.exists()) // To avoid second delete attempt
                            return false;
                        if (!pageFile.delete()) {
                            log.error("Failed to delete file: {}", pageFile.getAbsolutePath());
                            return null;
                        }
                        // The metadata file is deleted only when metadata was passed in.
                        if (metadata != null && metadataFile.exists() && !metadataFile.delete()) {
                            log.error("Failed to delete file: {}", metadataFile.getAbsolutePath());
                            return null;
                        }
                        pageCount--;
                        setPageCount(pageCount);
                        contents.remove(pageNo);
                        // Trims trailing empty pages. For example, with 5 pages where page 4 is
                        // also empty, deleting page 5 makes the count 4; page 4 then reads "" and
                        // is deleted, making the count 3; the loop stops at the first non-empty
                        // page.
                        while (pageCount > 0 && loadPageText(pageCount).length() == 0) {
                            pageFile = getPageFile(appData.filesRoot, pageCount);
                            if (pageFile.exists() && !pageFile.delete()) {
                                log.error("Failed to delete file: {}", pageFile.getAbsolutePath());
                                return null;
                            }
                            if (metadata != null) {
                                metadataFile = getMetadataFile(appData.filesRoot, pageCount);
                                if (metadataFile.exists() && !metadataFile.delete()) {
                                    log.error("Failed to delete file: {}", metadataFile.getAbsolutePath());
                                    return null;
                                }
                            }
                            contents.remove(pageCount);
                            pageCount--;
                            setPageCount(pageCount);
                        }
                        sync.execPageSynchronousAction(PAGE_CONTENTS, new IORunnable() {
                            @Override
                            public void run() throws IOException, NonSerialAccessException {
                                updateContentsFile();
                            }
                        });
                    } else {
                        Utils.writeFromBytes(pageFile, utf8);
                        // An unmodified SmartMap is not written back; a plain Map is always
                        // written.
                        if (metadata != null && (!(metadata instanceof SmartMap) || ((SmartMap) metadata).isModified()))
                            Utils.writeFromMap(metadataFile, metadata);
                        // Saving past the end raises the count to pageNo. Gap pages have no files
                        // and read as "".
                        if (pageNo > pageCount) {
                            setPageCount(pageNo);
                        }
                    }
                    return backupCreated;
                }
            });
            // put returns the previous title, and the file is rewritten only when the title
            // changed. After a delete the entry was removed, so the previous title is null and the
            // file is always rewritten. The re-added entry lies past the page count and is not
            // written.
            if (!contentsText.equals(contents.put(pageNo, contentsText))) {
                sync.execPageSynchronousAction(PAGE_CONTENTS, new IORunnable() {
                    @Override
                    public void run() throws IOException, NonSerialAccessException {
                        updateContentsFile();
                    }
                });
            }
            return backupCreated;
        } catch (Exception e) {
            log.error("Failed to save page {}", pageNo, e);
            return false;
        }
    }

    /**
     * Moves one page to another slot and shifts the pages between them by one. The source files
     * are parked under a temporary name while the gap travels to the target. For example, moving 2
     * to 5 does 2→temp, then 3→2, 4→3, 5→4, then temp→5. Titles move with the files, and the
     * contents file is rewritten afterwards.
     */
    public synchronized void movePage(int source, int target) {
        if (source == target) {
            return;
        }
        if (source < target) {
            // Every page in the range is locked, in ascending order, for the whole shuffle and is
            // released in finally.
            ReentrantLock[] locks = new ReentrantLock[target - source + 1];
            for (int n = source; n <= target; n++) {
                locks[n - source] = sync.lockPage(n);
            }
            try {
                PageFileSet fileSetSource = new PageFileSet(appData, source);
                PageFileSet tempFileSet = new PageFileSet(appData);
                // The temporary name is random; any files already under it are deleted so the
                // rename into it can succeed.
                tempFileSet.delete();

                String text = contents.get(source);
                // Nothing has moved yet, so returning leaves the pages as they were. An early
                // return also skips the contents rewrite at the end.
                if (!fileSetSource.renameTo(tempFileSet)) {
                    return;
                }
                for (int n = source + 1; n <= target; n++) {
                    PageFileSet fileSetSourceIter = new PageFileSet(appData, n);
                    PageFileSet fileSetTargetIter = new PageFileSet(appData, n - 1);
                    if (!fileSetSourceIter.renameTo(fileSetTargetIter)) {
                        if (!fileSetSourceIter.renameTo(fileSetTargetIter)) { // retry once
                            // After two failed attempts the parked page is put into the slot just
                            // vacated, n-1. For example, if 4→3 fails while moving 2 to 5, the
                            // order becomes old 3, old 2, old 4, old 5, so no file is lost.
                            if (!tempFileSet.renameTo(fileSetTargetIter)) {
                                log.error("Failed to rename page and data is lost :-(");
                                return;
                            }
                            contents.put(n - 1, text);
                            log.error("Failed to rename page file but the data is recovered");
                            return;
                        }
                    }
                    // The title of page n follows its files down to n-1.
                    contents.put(n - 1, contents.remove(n));
                }
                PageFileSet fileSetTarget = new PageFileSet(appData, target);
                if (!tempFileSet.renameTo(fileSetTarget)) {
                    if (!tempFileSet.renameTo(fileSetTarget)) { // retry once
                        log.error("Failed to rename page and data is lost :-(");
                    }
                }
                // The target gets the source's title even if the final rename failed.
                contents.put(target, text);
            } finally {
                for (int n = source; n <= target; n++) {
                    sync.unlockPage(locks[n - source]);
                }
            }
        } else {
            // Pages from target to source are locked in descending order; lock n is stored at
            // index n - target.
            ReentrantLock[] locks = new ReentrantLock[source - target + 1];
            for (int n = source; n >= target; n--) {
                locks[n - target] = sync.lockPage(n);
            }
            try {
                PageFileSet fileSetSource = new PageFileSet(appData, source);
                PageFileSet tempFileSet = new PageFileSet(appData);
                tempFileSet.delete();

                String text = contents.get(source);
                if (!fileSetSource.renameTo(tempFileSet)) {
                    return;
                }
                for (int n = source - 1; n >= target; n--) {
                    PageFileSet fileSetSourceIter = new PageFileSet(appData, n + 1);
                    PageFileSet fileSetTargetIter = new PageFileSet(appData, n);
                    // Renames page n up to n+1. Going downward means slot n+1 has already been
                    // vacated, either by the parking rename or by the previous step. For example,
                    // moving 5 to 2 does 5→temp, then 4→5, 3→4, 2→3, then temp→2.
                    if (!fileSetTargetIter.renameTo(fileSetSourceIter)) {
                        if (!fileSetTargetIter.renameTo(fileSetSourceIter)) { // retry once
                            if (!tempFileSet.renameTo(fileSetSourceIter)) {
                                log.error("Failed to rename page and data is lost :-(");
                                return;
                            }
                            log.error("Failed to rename page file but the data is recovered");
                            contents.put(n + 1, text);
                            return;
                        }
                    }
                    contents.put(n + 1, contents.remove(n));
                }
                PageFileSet fileSetTarget = new PageFileSet(appData, target);
                if (!tempFileSet.renameTo(fileSetTarget)) {
                    if (!tempFileSet.renameTo(fileSetTarget)) { // retry once
                        log.error("Failed to rename page and data is lost :-(");
                    }
                }
                contents.put(target, text);
            } finally {
                for (int n = source; n >= target; n--) {
                    sync.unlockPage(locks[n - target]);
                }
            }
        }
        // The contents file is rewritten after the page locks are released, under its own key.
        try {
            sync.execPageSynchronousAction(PAGE_CONTENTS, new IORunnable() {
                @Override
                public void run() throws IOException, NonSerialAccessException {
                    updateContentsFile();
                }
            });
        } catch (IOException e) {
            log.error("Failed to update contents file", e);
        }
    }

    /**
     * Deletes a page and shifts every later page down by one, along with its title, then lowers
     * the count by one. pageNo must lie between 1 and the page count, because the lock array is
     * sized from that range.
     */
    public synchronized void removePage(int pageNo) throws IOException {
        int pageCount = getPageCount();
        ReentrantLock[] locks = new ReentrantLock[pageCount - pageNo + 1];
        for (int n = pageNo; n <= pageCount; n++) {
            locks[n - pageNo] = sync.lockPage(n);
        }
        try {
            contents.remove(pageNo);
            for (int n = pageNo + 1; n <= pageCount; n++) {
                PageFileSet fileSetSource = new PageFileSet(appData, n);
                PageFileSet fileSetTarget = new PageFileSet(appData, n - 1);
                // On a rename failure the method returns with the count and the contents file
                // unchanged, so pages past the failure keep their numbers.
                if (!fileSetSource.renameTo(fileSetTarget)) {
                    log.error("Failed to rename page file but the data is corrupted but not lost");
                    return;
                }
                contents.put(n - 1, contents.remove(n));
            }
            contents.remove(pageCount);
            // After shifting, the last slot's files have normally moved down already. This delete
            // matters when pageNo is the last page, for example removing page 4 of 4, where no
            // shift happens.
            PageFileSet lastFileSet = new PageFileSet(appData, pageCount);
            if (lastFileSet.exists()) {
                lastFileSet.delete();
            }
            setPageCount(pageCount - 1);
        } finally {
            for (int n = pageNo; n <= pageCount; n++) {
                sync.unlockPage(locks[n - pageNo]);
            }
        }
        try {
            sync.execPageSynchronousAction(PAGE_CONTENTS, new IORunnable() {
                @Override
                public void run() throws NonSerialAccessException {
                    updateContentsFile();
                }
            });
        } catch (IOException e) {
            log.error("Failed to update contents file", e);
        }
    }

    /**
     * Builds a text report of platform details, the AppData, the count and info files, and the
     * name each naming helper produces for page 100. It then lists every file under the files root
     * and appends an MD5 digest of all text built before it.
     */
    public String dumpDebugInfo() throws IOException, NonSerialAccessException, NoSuchAlgorithmException {
        StringBuilder sb = new StringBuilder();
        sb.append("OS Version: ").append(System.getProperty("os.version")).append("(").append(Build.VERSION.INCREMENTAL).append(")\n");
        sb.append("OS API Level: ").append(Build.VERSION.SDK_INT).append("\n");
        sb.append("Device: ").append(Build.DEVICE).append("\n");
        sb.append("Model (and Product): ").append(Build.MODEL).append(" (").append(
                Build.PRODUCT).append(")\n\n");
        sb.append("AppData:\n").append(appData).append("\n");
        sb.append("Page Count File:\n").append(Utils.readIntoStringSafe(pageCountFile)).append("\n\n");
        sb.append("Info File:\n").append(Utils.readIntoStringSafe(infoFile)).append("\n\n");
        sb.append("Page 100: ").append(getPageFile(appData.filesRoot, 100)).append("\n");
        sb.append("Legacy page 100: ").append(getLegacyPageFile(appData.filesRoot, 100)).append("\n");
        sb.append("All Files:\n");
        dumpFileHierarchy(appData.filesRoot, sb, 0);
        MessageDigest md = MessageDigest.getInstance("MD5");
        // salt for the debug info checksum
        md.update(new byte[]{0x00, 0x00, 0x00, 0x00});
        // The digest covers only the text appended so far, so the hex string added next is not
        // part of its own input.
        md.update(sb.toString().getBytes(Utils.CHARSET));
        sb.append(Utils.toHexString(md.digest()));
        return sb.toString();
    }

    /**
     * Lists children recursively with two spaces of indent per level. Directories add a line and
     * recurse; files add their size and the MD5 of their bytes, or a note if reading fails.
     */
    private void dumpFileHierarchy(File file, StringBuilder sb, int level) throws IOException, NonSerialAccessException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");

        for (File child : file.listFiles()) {
            StringBuilder indent = new StringBuilder();
            for (int n = 0; n < level; n++) {
                indent.append("  ");
            }
            sb.append(indent).append(child.getName());
            try {
                if (child.isDirectory()) {
                    sb.append("\n");
                    dumpFileHierarchy(child, sb, level + 1);
                } else {
                    sb.append(" ").append(child.length());
                    // One digest object is reused for every file in this directory, so it is reset
                    // before each one.
                    md.reset();
                    try {
                        sb.append(" md5: ").append(Utils.toHexString(md.digest(Utils.readIntoBytes(child))));
                    } catch (IOException e) {
                        sb.append("failed to read file");
                    }
                    sb.append("\n");
                }
            } catch (FileNotFoundException e) {
                // ignore files that are gone
            }
        }
    }

    /**
     * Strips the prefix and suffix, so "page_12.txt" gives "12". Callers check the prefix and
     * suffix first.
     */
    private String extractPageNumber(String name) {
        return name.substring(PAGE_FILE_PREFIX.length(), name.length() - PAGE_FILE_SUFFIX.length());
    }

    static File getPageCountFile(File filesRoot) {
        return new File(filesRoot, FILE_PAGE_COUNT);
    }

    static File getInfoFile(File filesRoot) {
        return new File(filesRoot, FILE_NOTEPAD_INFO_DAT);
    }

    /**
     * The files that make up one page and move together: the page file first, then its metadata
     * file for app versions not starting with "1".
     */
    static class PageFileSet {
        final List<File> files;

        PageFileSet(AppData appData, int pageNo) {
            files = new ArrayList<File>();
            files.add(getPageFile(appData.filesRoot, pageNo));
            if (!appData.appVersion.startsWith("1")) {
                files.add(getMetadataFile(appData.filesRoot, pageNo));
            }
        }

        PageFileSet(AppData appData, int pageNo, boolean legacy) {
            if (legacy) {
                files = new ArrayList<File>();
                files.add(getLegacyPageFile(appData.filesRoot, pageNo));
                if (!appData.appVersion.startsWith("1")) {
                    files.add(getLegacyMetadataFile(appData.filesRoot, pageNo));
                }
            } else {
                files = new ArrayList<File>();
                files.add(getPageFile(appData.filesRoot, pageNo));
                if (!appData.appVersion.startsWith("1")) {
                    files.add(getMetadataFile(appData.filesRoot, pageNo));
                }
            }
        }

        /**
         * A temporary set with a random UUID name. Its names do not start with "page_", so
         * scanPageCount never counts a page parked there.
         */
        PageFileSet(AppData appData) {
            files = new ArrayList<File>();
            String name = UUID.randomUUID().toString();
            files.add(new File(appData.filesRoot, name + PAGE_FILE_SUFFIX));
            if (!appData.appVersion.startsWith("1")) {
                files.add(new File(appData.filesRoot, name + "_metadata" + PAGE_FILE_SUFFIX));
            }
        }


        private void delete() {
            for (File file : files) {
                if (file.exists()) {
                    if (!file.delete()) {
                        if (!file.delete()) { // retry once
                            log.error("Failed to delete file '{}'", file.getAbsolutePath());
                        }
                    }
                }
            }
        }

        /**
         * Renames the files pairwise by index, so both sets must list the page file first and have
         * the same size. A file missing from this set (a page without metadata, or a gap page) is
         * removed from the target instead. If any rename fails, the earlier ones are undone in
         * reverse order through the stack and false is returned.
         */
        private boolean renameTo(PageFileSet target) {
            Stack<Pair<File, File>> undo = new Stack<Pair<File, File>>();
            // n advances only in the first two branches; the third always returns, so the loop
            // cannot spin on one file.
            for (int n = 0; n < files.size(); ) {
                File targetFile = target.files.get(n);
                File sourceFile = files.get(n);
                if (!sourceFile.exists() && (!targetFile.exists() || targetFile.delete())) {
                    n++;
                } else if (sourceFile.renameTo(targetFile)) {
                    undo.push(Pair.create(sourceFile, targetFile));
                    n++;
                } else {
                    // roll back the renames done so far
                    while (!undo.empty()) {
                        Pair<File, File> pair = undo.pop();
                        if (!pair.second.renameTo(pair.first)) {
                            log.error("Failed to rename " + pair.second.getAbsolutePath() + " to " + pair.first.getAbsolutePath() + ". Data lost!");
                        }
                    }
                    return false;
                }
            }
            return true;
        }

        private boolean exists() {
            // Only the page file is checked, so a set with just a metadata file counts as absent.
            return files.get(0).exists();
        }
    }

}
