/*
 * Wraps another output stream and tallies the length of each write handed to it. The tally grows
 * before the inner write runs, so a write that throws is still counted.
 */
package org.belremex.notepad_shared.api;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts the bytes that were asked to be written.
 */
public class ByteCountOutputStream extends FilterOutputStream {
    private long bytesAttempted;

    public ByteCountOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        bytesAttempted++;
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // FilterOutputStream.write(byte[]) delegates here, so whole-array writes are counted once,
        // by their full length.
        bytesAttempted += len;
        out.write(b, off, len);
    }

    public long getBytesAttempted() {
        return bytesAttempted;
    }
}
