package org.belremex.notepad_shared.api;

/**
 * Base64 text with an optional prefix (such as an encryption marker) before the code. Decoding
 * skips every character outside the alphabet, so markers and line breaks may stay in the input.
 */
public final class Base64 {
    private static final char[] NO_PREFIX = new char[0];

    private Base64() {
    }

    public static String encodeToString(byte[] data, boolean lineSeparators) {
        return encodeToString(data, data.length, lineSeparators, NO_PREFIX);
    }

    public static String encodeToString(byte[] data, boolean lineSeparators, char[] prefix) {
        return encodeToString(data, data.length, lineSeparators, prefix);
    }

    /**
     * Encodes the first length bytes of data.
     */
    public static String encodeToString(byte[] data, int length, boolean lineSeparators, char[] prefix) {
        java.util.Base64.Encoder encoder = lineSeparators
                ? java.util.Base64.getMimeEncoder(76, new byte[]{'\n'})
                : java.util.Base64.getEncoder();
        byte[] input = length == data.length ? data : java.util.Arrays.copyOf(data, length);
        return new String(prefix) + encoder.encodeToString(input);
    }

    /**
     * @return the decoded bytes, or null when the text is no valid Base64
     */
    public static byte[] decode(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9')
                    || ch == '+' || ch == '/' || ch == '=') {
                sb.append(ch);
            }
        }
        try {
            return java.util.Base64.getDecoder().decode(sb.toString());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
