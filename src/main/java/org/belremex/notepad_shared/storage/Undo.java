/*
 * Keeps one undo snapshot per page, each in its own file under filesRoot. It also keeps a catalog
 * from page id to the time that snapshot was saved, held in memory and saved as text. A background
 * task loads the catalog at construction and then signals the AsyncInit; later calls either wait
 * for that signal or queue work behind it. Catalog file access goes through Sync under the
 * undo-catalog key, and reading a page's snapshot goes through Sync under that page's id. Saving a
 * snapshot adds a catalog entry, and undo reads it back and removes it.
 */
package org.belremex.notepad_shared.storage;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.belremex.notepad_shared.api.AsyncInit;
import org.belremex.notepad_shared.api.Callback;
import org.belremex.notepad_shared.api.IOCallable;
import org.belremex.notepad_shared.api.IORunnable;
import org.belremex.notepad_shared.api.NonSerialAccessException;
import org.belremex.notepad_shared.api.PageData;
import org.belremex.notepad_shared.api.SmartMap;
import org.belremex.notepad_shared.api.Utils;
import org.belremex.notepad_shared.api.logging.Log;
import org.belremex.notepad_shared.api.logging.LogFactory;
import org.belremex.notepad_shared.di.Inject;
import org.belremex.notepad_shared.di.Singleton;

@Singleton
public class Undo {
	/**
	 * 90 000 milliseconds, that is 90 seconds.
	 */
	public static final long UNDO_TTL_MILLIS = 90 * 1000L;

	private static final String FILE_UNDO_CATALOG = "undo_catalog.txt";
	private static final String UNDO_FILE_SUFFIX = ".undo";

	private static final Log log = LogFactory.getLog(Undo.class);

	/**
	 * Digit count of Long.MAX_VALUE, 19, the widest timestamp text; used to size the catalog
	 * buffer.
	 */
	private static final int MAX_TIMESTAMP_LENGTH = Long.toString(Long.MAX_VALUE).length();

	/**
	 * Signalled by the init task once loading ends. The methods below wait on it or defer work
	 * until it is signalled.
	 */
	private final AsyncInit ai = new AsyncInit();

	private final File filesRoot;
	private final File undoCatalogFile;
	/**
	 * Shared with InitTask, which fills it. It is synchronized because the loader thread and
	 * callers both use it.
	 */
	private final Map<Integer, Long> undoCatalog = Collections.synchronizedMap(new HashMap<Integer, Long>());

	private final Sync sync;

	@Inject
	public Undo(Sync sync, AppData appData) {
		this.sync = sync;
		filesRoot = appData.filesRoot;
		undoCatalogFile = new File(filesRoot, FILE_UNDO_CATALOG);
		// The task fills this same map instead of replacing it, so the final field stays valid.
		new InitTask(sync, undoCatalogFile, ai, undoCatalog).execute();
	}

    private static class InitTask extends AsyncTask<Void, Void, Void> {
        private final Sync sync;
        private final File undoCatalogFile;

        private AsyncInit ai;
        private final Map<Integer, Long> undoCatalog;

        private InitTask(Sync sync, File undoCatalogFile, AsyncInit ai, Map<Integer, Long> undoCatalog) {
            this.sync = sync;
            this.undoCatalogFile = undoCatalogFile;
            this.ai = ai;
            this.undoCatalog = undoCatalog;
        }

        @Override
        protected Void doInBackground(Void ... params) {
            try {
                Map<Integer, Long> catalog = null;
                try {
                    // Read under the catalog's Sync key so the read cannot overlap a catalog
                    // write.
                    catalog = sync.execPageSynchronousAction(PageStorage.PAGE_UNDO_CATALOG, new IOCallable<Map<Integer, Long>>() {
                        @Override
                        public Map<Integer, Long> call() throws IOException, NonSerialAccessException {
                            return readUndoCatalog();
                        }
                    });
                } catch (Exception e) {
                    // Any failure, including a malformed number, leaves the catalog empty, and
                    // init still completes.
                    log.error("Failed to read undo catalog", e);
                }
                if (catalog != null)
                    undoCatalog.putAll(catalog);
            } finally {
                // In finally so waiters are released even when loading throws.
                ai.done();
            }
            return null;
        }

        private Map<Integer, Long> readUndoCatalog() throws NonSerialAccessException, IOException {
            if (!undoCatalogFile.exists()) {
                return Collections.synchronizedMap(new HashMap<Integer, Long>());
            }
            String catalogText = Utils.readIntoString(undoCatalogFile);
            Map<Integer, Long> catalog = Collections.synchronizedMap(new HashMap<Integer, Long>());
            // The format is "id,timestamp;" repeated. Example "3,1700;5,1800;": the comma at 1
            // gives page 3, and the semicolon at 6 gives 1700 with p moving to 7. The next pass
            // gives page 5 and 1800, and p reaches 14, the length, ending the loop.
            int p = 0, comma, semicolon;
            while (p < catalogText.length()) {
                comma = catalogText.indexOf(',', p);
                // Trailing text without a full pair is logged and dropped; pairs already parsed
                // are kept.
                if (comma < 0) {
                    log.error("Unexpected end of undo catalog file");
                    break;
                }
                int page = Integer.parseInt(catalogText.substring(p, comma));
                semicolon = catalogText.indexOf(';', comma+1);
                if (semicolon < 0) {
                    log.error("Unexpected end of undo catalog file");
                    break;
                }
                long timestamp = Long.parseLong(catalogText.substring(comma + 1, semicolon));
                p = semicolon + 1;
                catalog.put(page, timestamp);
            }
            return catalog;
        }
    }

	private void writeUndoCatalog(Map<Integer, Long> catalog) throws NonSerialAccessException, IOException {
		// Capacity guess of 19 + 6 = 25 chars per entry, so 4 entries reserve 100.
		StringBuilder sb = new StringBuilder(catalog.size() * (MAX_TIMESTAMP_LENGTH + 6));
		synchronized (catalog) { // the synchronized map's own lock guards its iteration
			for (Map.Entry<Integer, Long> entry: catalog.entrySet()) {
				sb.append(entry.getKey().toString()).append(",").append(entry.getValue().toString()).append(";");
			}
		}
		// The whole file is rewritten each time, so it mirrors the map.
		Utils.writeFromString(undoCatalogFile, sb.toString());
	}

	/**
	 * File layout: a version byte 0, a 4-byte big-endian text length, the text bytes, then the
	 * attributes from Utils.writeFromMap. undo reads this layout back.
	 */
	void writeUndoFile(int id, byte[] text, Map<String, String> attrs) throws NonSerialAccessException, IOException {
		File undoFile = getPageUndoFile(filesRoot, id);
		OutputStream out = new FileOutputStream(undoFile);
		try {
			out.write(0);
			DataOutputStream dos = new DataOutputStream(out);
			try {
				dos.writeInt(text.length);
				dos.write(text);
				Utils.writeFromMap(attrs, dos);
			} finally {
				// Closing dos also closes out. The outer close covers a failure before dos exists.
				dos.close();
			}
		} finally {
			out.close();
		}
		// The entry is recorded only after the file is fully written; a failure above throws
		// before this line.
		addUndoEntry(id, System.currentTimeMillis());
	}

	/**
	 * Calls back after the catalog is loaded, passing the live map, not a copy.
	 */
	public void getUndoCatalog(final Callback<Map<Integer, Long>> callback) {
		ai.afterInit(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess(undoCatalog);
			}
		});
	}
    /**
     * Blocking form: waits for the load, then returns the live map.
     */
    public Map<Integer, Long> getUndoCatalog() throws IOException {
        ai.await();
		return undoCatalog;
	}
	
	private void addUndoEntry(final int id, final long timestamp) {
		// Deferred until the load finishes, so the loaded catalog's putAll cannot replace this
		// newer timestamp.
		ai.afterInit(new Runnable() {
			@Override
			public void run() {
				undoCatalog.put(id, timestamp);
					try {
						sync.execPageSynchronousAction(PageStorage.PAGE_UNDO_CATALOG, new IORunnable() {
							@Override
							public void run() throws IOException, NonSerialAccessException {
								writeUndoCatalog(undoCatalog);
							}
						});
					} catch (IOException e) {
						log.error("Failed to write undo catalog", e);
					}
			}
		});
	}
	
	public void deleteUndoEntry(final int id) throws IOException {
		ai.await();
		// Runs under the catalog's Sync key, so the removal and rewrite do not interleave with
		// another catalog write.
		sync.execPageSynchronousAction(PageStorage.PAGE_UNDO_CATALOG, new IORunnable() {
			@Override
			public void run() throws IOException, NonSerialAccessException {
				Long undoTimestamp = getUndoCatalog().remove(id);
				// An id with no entry changes nothing, and its file is left alone.
				if (undoTimestamp != null) {
					writeUndoCatalog(undoCatalog);
					File undoFile = getPageUndoFile(filesRoot, id);
					// A failed delete is only logged.
					if (undoFile.exists())
						if (!undoFile.delete())
							log.info("Failed to delete undo file: " + undoFile.getAbsolutePath());
				}
			}
		});
	}

	public PageData undo(final int id) throws IOException {
		log.error("Undo: {}", id);

		ai.await();
		// Runs under the page's own Sync key, so the page is not changed while its snapshot is
		// read.
		return sync.execPageSynchronousAction(id, new IOCallable<PageData>() {
			@Override
			public PageData call() throws IOException, NonSerialAccessException {
				File undoFile = getPageUndoFile(filesRoot, id);
				if (!undoFile.exists()) {
					undoCatalog.remove(id); // should not happen; cleaning a data base, currently
					return null; // it's OK if no file, just there are no changes to undo
				}
				byte[] text;
				SmartMap attrs;
				{
					InputStream in = new FileInputStream(undoFile);
					try {
						// Only layout version 0 is read. Any other first byte, including -1 for an
						// empty file, drops the entry.
						int version = in.read();
						if (version != 0) {
							undoCatalog.remove(id);	// should not happen; cleaning a data base, currently
							return null;
						}
						DataInputStream dis = new DataInputStream(in);
						try {
							int textLength = dis.readInt();
							// Utils.MAX_FILE_SIZE_BYTES (10 MiB) is the cap. A larger length is dropped
							// rather than allocated.
							if (textLength > Utils.MAX_FILE_SIZE_BYTES) {
								undoCatalog.remove(id);	// should not happen; cleaning a data base, currently
								return null;
							}
							text = new byte[textLength];
							// Reads exactly the stored length, matching writeUndoFile.
							Utils.readFully(dis, text);
							attrs = SmartMap.wrap(new HashMap<String, String>());
							Utils.readIntoMap(attrs, dis);
						} finally {
							dis.close();
						}
					} finally {
						in.close();
					}
				}

				// Decoded with Utils.CHARSET; an empty text counts as nothing to undo.
				PageData pageData = new PageData(new String(text, Utils.CHARSET), attrs);
				if (pageData.text.length() == 0) {
					undoCatalog.remove(id); // should not happen; cleaning a data base, currently
					return null;
				}

				// The entry, the saved catalog's line and the undo file all go, so the undo is
				// done once.
				deleteUndoEntry(id);
				return pageData;
			}
		});
	}

	private static File getPageUndoFile(File filesRoot, int id) {
		return new File(filesRoot, "page_" + Integer.toString(id) + UNDO_FILE_SUFFIX);
	}

}
