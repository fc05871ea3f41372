/*
 * Static helpers shared by the storage code. They read whole files as bytes or UTF-8 text, write
 * files through a temp-file-and-rename sequence, and handle a small binary key/value format for
 * string maps. writeFromString, writeFromBytes and writeFromMap all go through guaranteedWrite.
 * Map reading and writing share readString/writeString, so both sides must stay in step. The
 * remaining methods are separate helpers: number parsing with defaults, hex output, first-line
 * extraction, placeholder formatting, view attachment checks and char-to-byte encoding with
 * CHARSET.
 */
package org.belremex.notepad_shared.api;

import android.os.Build;
import android.text.GetChars;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.belremex.notepad_shared.api.logging.Log;
import org.belremex.notepad_shared.api.logging.LogFactory;
import org.belremex.notepad_shared.storage.UiThreadProps;

public class Utils {
    public static final String FILE_ENCODING = "UTF-8";
    /**
     * Only the stream variant of readIntoString enforces this 10 MiB limit; the File readers size
     * their buffer from the file length instead.
     */
    public static final int MAX_FILE_SIZE_BYTES = 10 * 1024 * 1024;
    private static final int MAX_LINE_LENGTH = 1024;
    /**
     * Upper bound on the declared byte length of one string in the map format; readString rejects
     * a larger length before allocating a buffer for it.
     */
    public static final int MAX_STRING_LENGTH = 100_000;
    public static final byte[] EMPTY_BYTES = new byte[0];
    private static final Log log = LogFactory.getLog(Utils.class);

    public static final Charset CHARSET;


    static {
        // Resolves UTF-8 once, falling back to the platform default charset if it is unsupported,
        // so every encode and decode in this class uses the same charset.
        Charset charset = null;
        try {
            charset = Charset.forName(FILE_ENCODING);
        } catch (UnsupportedCharsetException e) {
            charset = Charset.defaultCharset();
        }
        CHARSET = charset;
    }

    /**
     * The buffer is sized from f.length() cast to int, and readFully then demands exactly that
     * many bytes, so a file that shrinks while being read ends in EOFException.
     */
    public static byte[] readIntoBytes(File f) throws IOException, NonSerialAccessException {
        byte[] data = new byte[(int) f.length()];

        FileInputStream stream = new FileInputStream(f);
        try {
            readFully(stream, data);
        } finally {
            closeQuietly(stream);
        }

        return data;
    }

    /**
     * A null or missing file reads as an empty string rather than failing; otherwise exactly
     * f.length() bytes are read and decoded with CHARSET.
     */
    public static String readIntoString(File f) throws IOException, NonSerialAccessException {
        if (f == null || !f.exists()) {
            return "";
        }
        int sz = (int) f.length();
        byte[] data = new byte[sz];
        InputStream stream = new FileInputStream(f);
        try {
            int pos = 0;
            // read may return fewer bytes than asked for, so the loop keeps advancing pos until
            // the buffer is full.
            while (pos < sz) {
                int n = stream.read(data, pos, sz - pos);
                if (n == -1)
                    throw new EOFException();
                pos += n;
            }
        } finally {
            stream.close();
        }
        return new String(data, CHARSET);
    }

    /**
     * Reads the stream in 4096-byte chunks until end of stream and decodes the result as UTF-8;
     * only the internal buffer is closed here, not the caller's stream.
     */
    public static String readIntoString(InputStream stream) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            byte[] b = new byte[4096];
            int n = stream.read(b);
            int total = 0;
            while (n >= 0) {
                buf.write(b, 0, n);
                total += n;
                // The check runs after each chunk, so the limit trips as soon as the running total
                // reaches 10 MiB, for example after 2560 full 4096-byte chunks.
                if (total >= MAX_FILE_SIZE_BYTES) {
                    throw new IOException("File is too large");
                }
                n = stream.read(b);
            }
            return buf.toString(FILE_ENCODING);
        } finally {
            closeQuietly(buf);
        }
    }

    /**
     * Any failure, including a null or unreadable file, yields a fixed message text instead of an
     * exception, so callers always get a string back.
     */
    public static String readIntoStringSafe(File f) {
        try {
            return readIntoString(f);
        } catch (Exception ex) {
            return "Failed to read file";
        }
    }


    /**
     * Fills data completely, looping over short reads; reaching end of stream before data.length
     * bytes throws EOFException.
     */
    public static void readFully(InputStream stream, byte[] data) throws IOException {
        int pos = 0;
        while (pos < data.length) {
            int r = stream.read(data, pos, data.length - pos);
            if (r == -1)
                throw new EOFException();
            pos += r;
        }
    }

    /**
     * Missing or empty files leave data untouched; entries already in data are kept unless the
     * file has the same key, in which case the file's value replaces them.
     */
    public static void readIntoMap(Map<String, String> data, File f) throws IOException, NonSerialAccessException {
        if (!f.exists()) {
            return;
        }
        if (f.length() == 0) {
            return;
        }

        DataInputStream stream = new DataInputStream(new FileInputStream(f));
        try {
            readIntoMap(data, stream);
        } finally {
            closeQuietly(stream);

        }
    }

    public static Map<String, String> readIntoMap(File f) throws IOException, NonSerialAccessException {
        Map<String, String> result = new HashMap<String, String>();
        readIntoMap(result, f);
        return result;
    }

    /**
     * Reads key/value pairs until readString returns null, which happens on the -1 terminator
     * written by writeFromMap or when a string is cut short by end of stream.
     */
    public static void readIntoMap(Map<String, String> data, DataInputStream stream) throws IOException {
        while (true) {
            String key = readString(stream);
            if (key == null) {
                break;
            }
            String value = readString(stream);
            data.put(key, value);
        }
    }

    public static void writeFromString(File output, String s) throws IOException, NonSerialAccessException {
        writeFromBytes(output, s.getBytes(CHARSET));
    }

    public static interface StreamWriter {
        void write(OutputStream stream) throws IOException;
    }

    /**
     * Writes to output.tmp first and compares its length with the number of bytes the writer
     * attempted, so a short write throws before output is touched.
     */
    public static void guaranteedWrite(File output, StreamWriter writer) throws IOException {
        File tmpFile = new File(output.getAbsolutePath() + ".tmp");
        ByteCountOutputStream stream = new ByteCountOutputStream(new FileOutputStream(tmpFile, false));
        try {
            writer.write(stream);
        } finally {
            closeQuietly(stream);
        }

        // Compared only after the stream is closed, once everything the writer sent has reached
        // the file.
        if (tmpFile.length() != stream.getBytesAttempted()) {
            throw new IOException("Incomplete file was written. Expected: "
                    + stream.getBytesAttempted() + ", written: " + tmpFile.length());
        }

        // Swap sequence: the old output moves to output.tmp2, the temp file is renamed into place,
        // then the backup is deleted; if that rename fails, the backup is moved back and the
        // exception rethrown.
        File backupFile = new File(output.getAbsolutePath() + ".tmp2");
        boolean backupCreated = false;
        // When output does not exist yet, no backup is made, so a failed rename leaves no file at
        // output.
        if (output.exists()) {
            rename(output, backupFile);
            backupCreated = true;
        }
        try {
            rename(tmpFile, output);
            if (backupCreated) {
                if (!backupFile.delete()) {
                    log.error("Failed to delete backup file: " + backupFile.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            // put the previous file back in place
            if (backupCreated) {
                if (output.exists()) {
                    if (!output.delete()) {
                        log.error("Failed to delete file " + output.getAbsolutePath());
                    }
                }
                if (!backupFile.renameTo(output)) {
                    log.error("Failed tp rename " + backupFile.getAbsolutePath() +
                            " to " + output.getAbsolutePath());
                }
            }
            throw e;
        }
    }

    /**
     * Returns null for null input, otherwise a separate array of the same length and contents.
     */
    public static byte[] byteCopy(byte[] data) {
        if (data == null) {
            return null;
        }
        return Arrays.copyOf(data, data.length);
    }

    /**
     * data goes out in a single write, so its length is the size guaranteedWrite expects to find
     * in the temp file.
     */
    public static void writeFromBytes(File output, final byte[] data) throws IOException {
        guaranteedWrite(output, new StreamWriter() {
            @Override
            public void write(OutputStream stream) throws IOException {
                stream.write(data, 0, data.length);
            }
        });
    }

    private static void rename(File input, File output) throws IOException {
        if (!input.renameTo(output)) {
            throw new IOException("Failed to rename " + input.getAbsolutePath()
                    + " to " + output.getAbsolutePath());
        }
    }

    public static void writeFromMap(File output, final Map<String, String> map) throws IOException, NonSerialAccessException {
        guaranteedWrite(output, new StreamWriter() {
            @Override
            public void write(OutputStream out) throws IOException {
                // Closing the DataOutputStream also closes the counting stream beneath it;
                // guaranteedWrite then closes that stream again quietly.
                DataOutputStream stream = new DataOutputStream(out);
                try {
                    Utils.writeFromMap(map, stream);
                } finally {
                    closeQuietly(stream);
                }
            }
        });
    }

    /**
     * Each entry is written as key then value, each as a 4-byte big-endian length from
     * DataOutputStream plus CHARSET bytes, and a final length of -1 marks the end. A null map
     * writes only the terminator, which reads back as an empty map.
     */
    public static void writeFromMap(Map<String, String> data, DataOutputStream stream) throws IOException {
        if (data != null) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                writeString(stream, entry.getKey());
                writeString(stream, entry.getValue());
            }
        }

        writeString(stream, null);
    }

    /**
     * Returns defValue for null, empty or non-numeric text and for values outside the long range,
     * e.g. ("12x", 5) gives 5.
     */
    public static long StrToLongDef(String value, long defValue) {
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return defValue;
        }
    }

    public static int StrToIntDef(String value, int defValue) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return defValue;
        }
    }

    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ex) {
            //don't care
        }
    }

    /**
     * Reads four bytes least significant first, matching writeInt, unlike the big-endian
     * DataInputStream.readInt used by the map format; bytes 01 02 00 00 give 0x0201 = 513.
     */
    public static int readInt(InputStream stream) throws IOException {
        int result = 0;
        for (int i = 0; i < 4; i++) {
            int b = stream.read();
            if (b < 0) {
                throw new EOFException();
            }
            result |= (b << (i * 8));
        }
        return result;
    }

    public static void writeInt(OutputStream stream, int value) throws IOException {
        stream.write((byte) (value & 0xFF));
        stream.write((byte) (value >> 8 & 0xFF));
        stream.write((byte) (value >> 16 & 0xFF));
        stream.write((byte) (value >> 24 & 0xFF));
    }

    /**
     * A length above MAX_STRING_LENGTH throws, and any negative length returns null, which
     * readIntoMap treats as end of map. A stream that ends before count bytes arrive also yields
     * null.
     */
    private static String readString(DataInputStream stream) throws IOException {
        int count = stream.readInt();
        if (count > MAX_STRING_LENGTH) {
            throw new IOException("String length is  too long: " + count);
        }
        if (count < 0) {
            return null;
        }
        byte[] data = new byte[count];
        int pos = 0;
        while (pos < count) {
            int r = stream.read(data, pos, count - pos);
            if (r < 0) {
                return null;
            }
            pos += r;
        }
        return new String(data, CHARSET);
    }

    private static void writeString(DataOutputStream stream, String s) throws IOException {
        if (s == null) {
            stream.writeInt(-1);
        } else {
            byte[] data = s.getBytes(CHARSET);
            stream.writeInt(data.length);
            stream.write(data);
        }
    }

    /**
     * Looks only at the first 1024 characters and returns the first non-empty run between newline
     * or carriage-return characters, so a text starting with two blank lines then "Title" gives
     * "Title". A first line longer than 1024 characters comes back cut to 1024, and text with only
     * line breaks gives "".
     */
    public static String getFirstLine(final String text) {
        String bufferedText = text.length() > MAX_LINE_LENGTH ? text.substring(0, MAX_LINE_LENGTH) : text;
        for (int i = 0; i < bufferedText.length(); ) {
            int lastPosN = bufferedText.indexOf('\n', i);
            int lastPosR = bufferedText.indexOf('\r', i);

            int lastPos;
            if (lastPosN < 0) {
                lastPosN = bufferedText.length();
            }
            if (lastPosR < 0) {
                lastPosR = bufferedText.length();
            }
            // The nearer of the two break characters ends the line; a break character that is
            // absent counts as the end of the buffer.
            lastPos = Math.min(lastPosN, lastPosR);


            try {
                String line = bufferedText.substring(i, lastPos);
                if (line.length() != 0) {
                    return line;
                }
            } catch (Exception ex) {
                log.error("error", ex);
            }
            // Stepping one character past the break means a CR LF pair leaves an empty run next,
            // which the length check above skips.
            i = lastPos + 1;
        }
        return "";
    }

    /**
     * Before KitKat there is no isAttachedToWindow, so a view counts as attached only when it has
     * both a window token and a parent.
     */
    public static boolean isViewAttached(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return view.isAttachedToWindow();
        } else if (view.getWindowToken() == null) {
            return false;
        } else {
            return view.getParent() != null;
        }
    }

    /**
     * Replaces each "{}" in order with String.valueOf of the next parameter; surplus placeholders
     * stay as "{}" and surplus parameters are ignored, e.g. format("a{}b{}", 1) gives "a1b{}".
     */
    public static String format(String message, Object... params) {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        String placeholder = "{}";
        int lastIdx = 0;

        int idx = message.indexOf(placeholder);
        while (idx >= 0) {
            sb.append(message.substring(lastIdx, idx));
            if (n < params.length) {
                sb.append(String.valueOf(params[n++]));
            } else {
                sb.append(placeholder);
            }

            lastIdx = idx + placeholder.length();
            idx = message.indexOf(placeholder, idx + placeholder.length());
        }
        if (lastIdx < message.length()) {
            sb.append(message.substring(lastIdx));
        }

        return sb.toString();
    }

    /**
     * Emits two lowercase hex digits per byte, adding a leading zero where needed, e.g. {5, -1}
     * gives "05ff".
     */
    public static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            int i = b & 0xFF;
            String s = Integer.toHexString(i);
            if (s.length() < 2) {
                sb.append("0");
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * A missing or empty font size property falls back to 18; any other value must parse as an
     * int, or NumberFormatException is thrown.
     */
    public static int getActiveFontSize(UiThreadProps uiThreadProps) {
        String activeFontSize = uiThreadProps.getUiThreadProperty(UiThreadProps.PROP_FONT_SIZE);
        return activeFontSize == null || activeFontSize.length() == 0 ? 18 : Integer.parseInt(activeFontSize);
    }

    /**
     * Copies the text's characters into a new array, then encodes them with CHARSET.
     */
    public static byte[] getCharSequenceBytes(final GetChars text) {
        char[] data = new char[text.length()];
        text.getChars(0, text.length(), data, 0);
        return Utils.charsToBytes(data);
    }

    public static byte[] charsToBytes(char[] chars) {
        ByteBuffer bbuf = CHARSET.encode(CharBuffer.wrap(chars));
        byte[] result;
        // The encoder's backing array is returned as is only when it starts at offset 0 and holds
        // exactly the encoded bytes; otherwise the bytes are copied out.
        boolean canReuseArray = bbuf.arrayOffset() == 0 && bbuf.array().length == bbuf.remaining();
        if (canReuseArray) {
            result = bbuf.array();
        } else {
            result = Arrays.copyOfRange(bbuf.array(), bbuf.arrayOffset(), bbuf.remaining());
        }
        return result;
    }

}
