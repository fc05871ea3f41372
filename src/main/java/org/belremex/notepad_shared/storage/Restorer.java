/*
 * Declares the contract for consuming a backup stream. readBackupInfo checks the stream and
 * reports its contents list and properties without changing storage. restore writes the backup's
 * pages into storage and lets a PageVisitor rewrite or drop each page. Format problems are
 * reported as localized message ids rather than exceptions.
 */
package org.belremex.notepad_shared.storage;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

public interface Restorer {

    /**
     * Receives pages one at a time during restore. In Restorer0 and Restorer1, onDone is called
     * once when page processing stops, whether it finished or failed.
     */
    interface PageVisitor {
        /**
         * @return null if page must not be saved; otherwise this will be passed as a page contents.
         */
        byte[] onPage(int pageIdx, byte[] pageContents) throws IOException;

        void onDone();
    }

    BackupInfo readBackupInfo(InputStream input) throws IOException;

    /**
     * @return 0 if successful or a localized message id otherwise.
     */
    int restore(boolean replaceExisting, InputStream input, PageVisitor pageVisitor) throws IOException;

    /**
     * Result of readBackupInfo. The constructor taking only a message id marks a failure, with
     * version -1 and null contents and properties. The three-argument constructor marks a success
     * with no error id.
     */
    class BackupInfo {
        public final int version;
        public final Integer errorMessageId;

        public final List<String> contents;
        public final Properties properties;

        public BackupInfo(int version, Integer errorMessageId, List<String> contents, Properties properties) {
            this.version = version;
            this.errorMessageId = errorMessageId;
            this.contents = contents;
            this.properties = properties;
        }

        public BackupInfo(Integer errorMessageId) {
            version = -1;
            this.errorMessageId = errorMessageId;
            contents = null;
            properties = null;
        }

        public BackupInfo(int version, List<String> contents, Properties properties) {
            this.version = version;
            errorMessageId = null;
            this.contents = contents;
            this.properties = properties;
        }
    }
}
