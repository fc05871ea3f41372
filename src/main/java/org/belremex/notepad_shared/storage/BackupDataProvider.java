/*
 * Content provider that hands the most recent backup text to other apps as a read-only file.
 * onCreate injects AppData and BackupRestore and chooses the file extension from the app version.
 * openFile accepts only read mode and paths ending in that extension, copies the current last
 * backup into a new cache file and returns a read-only descriptor for it. Queries return null, and
 * insert, update and delete throw.
 */
package org.belremex.notepad_shared.storage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

import org.belremex.notepad_shared.api.NonSerialAccessException;
import org.belremex.notepad_shared.api.Utils;
import org.belremex.notepad_shared.di.DIRegistry;
import org.belremex.notepad_shared.di.Inject;

public class BackupDataProvider extends ContentProvider {

    @Inject
    private AppData appData;
    @Inject
    private BackupRestore backupRestore;

    /**
     * volatile so that openFile, on whatever thread calls it, sees the value set in onCreate.
     */
    private volatile String ext;

    @Override
    public boolean onCreate() {
        DIRegistry.injectMembers(this);
        // A version starting with "1" selects the first prefix, otherwise the second; either way
        // the extension ends in "backup".
        boolean v1 = appData.appVersion.startsWith("1");
        String extensionPrefix = v1 ? ".simplenotepad" : ".notepadpro";
        ext = extensionPrefix + "backup";
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Bad mode for " + uri + ": " + mode);
        }
        if (uri == null || uri.getPath() == null || !uri.getPath().endsWith(ext)) {
            throw new FileNotFoundException("File " + uri + " not found");
        }
        File f;
        try {
            String lastBackup = backupRestore.getLastBackup();
            // A random UUID name gives each request its own cache file, so concurrent opens do not
            // overwrite each other's copy.
            f = new File(getContext().getCacheDir(), UUID.randomUUID().toString() + ext);
            Utils.writeFromString(f, lastBackup);
        } catch (NonSerialAccessException | IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
