package org.belremex.notepad_shared.storage;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.belremex.notepad_shared.api.NonSerialAccessException;
import org.belremex.notepad_shared.api.Utils;

final class BackupUtils {

    private BackupUtils() {}

    /**
     * Reads one entry written by appendFile or appendStringFile: an int length, then that many
     * bytes. Lengths over Utils.MAX_FILE_SIZE_BYTES (10 MiB) are taken as corrupt data, and a negative length fails
     * when the array is allocated.
     */
    static byte[] readFile(InputStream in) throws IOException {
        int len = Utils.readInt(in);
        if (len > Utils.MAX_FILE_SIZE_BYTES)
            throw new IllegalArgumentException("Too large file length. Assuming broken data.");
        byte[] data = new byte[len];
        Utils.readFully(in, data);
        return data;
    }

    /**
     * Writes the file's text as UTF-8 behind an int length prefix, the same layout readFile
     * expects.
     */
    static void appendFile(OutputStream out, File file) throws IOException, NonSerialAccessException {
        byte[] bytes = Utils.readIntoString(file).getBytes(Utils.FILE_ENCODING);
        Utils.writeInt(out, bytes.length);
        out.write(bytes);
    }

    static void appendStringFile(OutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(Utils.CHARSET);
        Utils.writeInt(out, bytes.length);
        out.write(bytes);
    }

    /**
     * skip() may return 0 before the end of the stream, so one more try is made before treating 0
     * as EOF.
     */
    static void skipFile(InputStream in) throws IOException {
        int len = Utils.readInt(in);
        long skipped;
        while (len > 0) {
            skipped = in.skip(len);
            len -= skipped;
            if (skipped == 0) {
                skipped = in.skip(len);
                len -= skipped;
                if (skipped == 0)
                    throw new EOFException();
            }
        }
    }
}
