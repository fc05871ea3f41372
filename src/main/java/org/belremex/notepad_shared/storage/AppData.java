/*
 * Holds the app's files root and version string for the storage classes, which read the
 * package-private fields directly; toString prints both for logs.
 */
package org.belremex.notepad_shared.storage;

import java.io.File;

import org.belremex.notepad_shared.api.Utils;

public class AppData {
    final File filesRoot;
    final String appVersion;

    public AppData(File filesRoot, String appVersion) {
        this.filesRoot = filesRoot;
        this.appVersion = appVersion;
    }

    @Override
    public String toString(){
        return Utils.format("Files root: {}\nAppVersion: {}\n", filesRoot.getAbsolutePath(), appVersion);
    }
}
