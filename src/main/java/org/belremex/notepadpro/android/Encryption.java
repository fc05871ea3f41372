/*
 * Turns note text and key material into Base64 strings that start with a one-character marker, and
 * turns them back, under several schemes chosen by that marker: plain text, AES with a fixed key,
 * AES keyed by a hashed password, RSA alone, or RSA wrapping a fresh AES key. The get* helpers
 * lazily create one Cipher or MessageDigest per thread and hand it back on later calls, so every
 * user re-initializes or resets it before use. genPrivatePublicKeys produces an RSA key pair whose
 * private half is stored with the password scheme (encryptStrong). decryptAsymmetric therefore
 * first recovers the private key through decryptPrivateKey and decryptStrong. Most failures are
 * logged and yield an empty string, while the password scheme wraps crypto errors in unchecked
 * exceptions.
 */
package org.belremex.notepadpro.android;

import static org.belremex.notepad_shared.api.Utils.CHARSET;
import static org.belremex.notepad_shared.api.Utils.closeQuietly;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.belremex.notepad_shared.api.Base64;
import org.belremex.notepad_shared.api.Pair;

public final class Encryption {
    private Encryption() {
    }

    /**
     * Unchecked wrapper that lets the getters report a missing algorithm without checked
     * exceptions; isStrongHashAvailable and isStrongEncryptionAvailable catch it and answer false.
     */
    private static class AlgorithmUnavilableException extends
            RuntimeException {

        public AlgorithmUnavilableException(GeneralSecurityException e) {
            super(e);
        }
    }

    /**
     * Marker characters are the first character of each encoded string, and decryptBasic,
     * decryptAsymmetric and decryptStrong read them from charAt(0). The one-element arrays are
     * what gets handed to Base64.encodeToString for that purpose.
     */
    public static final char NO_ENCRYPTION_MARKER = '!';
    private static final char[] NO_ENCRYPTION_MARKER_ARR = { NO_ENCRYPTION_MARKER };
    public static final char SIMPLE_ENCRYPTION_MARKER = '@';
    public static final char STRONG_ENCRYPTION_MARKER = '#';
    private static final char[] SIMPLE_ENCRYPTION_MARKER_ARR = { SIMPLE_ENCRYPTION_MARKER };
    private static final char[] STRONG_ENCRYPTION_MARKER_ARR = { STRONG_ENCRYPTION_MARKER };
    public static final char ASYMMETRIC_ENCRYPTION_MARKER = '$';
    private static final char[] ASYMMETRIC_ENCRYPTION_MARKER_ARR = { ASYMMETRIC_ENCRYPTION_MARKER };
    public static final char ASYMMETRIC_SYMMETRIC_ENCRYPTION_MARKER = '%';
    private static final char[] ASYMMETRIC_SYMMETRIC_ENCRYPTION_MARKER_ARR = { ASYMMETRIC_SYMMETRIC_ENCRYPTION_MARKER };

    // placeholder 16-byte AES key
    private static final byte[] SIMPLE_KEY = new byte[] { 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * The same IV is paired with SIMPLE_KEY_SPEC in both encryptBasic and decryptBasic, so the two
     * must stay identical or '@' strings written earlier stop decrypting.
     */
    private static final byte[] SIMPLE_IV = new byte[] { 1, 2, 3, 4, 5, 6, 7,
            8, 7, 6, 5, 4, 3, 2, 1, 0 };

    public static final SecretKeySpec SIMPLE_KEY_SPEC = new SecretKeySpec(SIMPLE_KEY,
            "AES");

    /**
     * Cipher and MessageDigest hold internal state between calls, so each thread gets its own
     * instance, created on first use by the matching getter below.
     */
    private static final ThreadLocal<MessageDigest> legacyDigest = new ThreadLocal<MessageDigest>();
    private static final ThreadLocal<MessageDigest> digest256 = new ThreadLocal<MessageDigest>();
    private static final ThreadLocal<Cipher> strongCipher = new ThreadLocal<Cipher>();
    private static final ThreadLocal<Cipher> simpleCipher = new ThreadLocal<Cipher>();
    private static final ThreadLocal<Cipher> asymmetricCipher = new ThreadLocal<Cipher>();

    /**
     * XORs each byte in place with (i * 31 + 85) & 0xFF. For example, index 0 uses 85, index 1
     * uses 116, and index 10 uses 395 & 0xFF = 139. The caller's array is overwritten; since XOR
     * undoes itself, running it again restores the input.
     */
    static String decryptLegacy(byte[] val) {
        for (int i = 0; i < val.length; i++) {
            byte b = val[i];
            b ^= (i * 31 + 85) & 0xFF;
            val[i] = b;
        }
        return new String(val, CHARSET);
    }

    private static final String PRIVATE_KEY_SENTINEL = "Private Key";

    /**
     * Packs the two 64-bit halves of a random UUID into 16 bytes, which is one AES block, so
     * encryptStrong can use the result directly as the CBC IV.
     */
    static byte[] generateRandomSeed() {
        UUID uuid = UUID.randomUUID();
        return ByteBuffer.wrap(new byte[16])
                .putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).array();
    }

    /**
     * Falls back to HashcodeMessageDigest when the platform has no MD5, so calcHash keeps working,
     * with a different output format.
     */
    private static MessageDigest getLegacyDigest() {
        MessageDigest md = legacyDigest.get();
        if (md != null) {
            return md;
        }
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            md = new HashcodeMessageDigest();
        }
        legacyDigest.set(md);
        return md;
    }

    /**
     * Has no fallback; a missing SHA-256 surfaces as AlgorithmUnavilableException, which the
     * availability checks turn into false.
     */
    private static MessageDigest getDigest256() {
        MessageDigest md = digest256.get();
        if (md != null) {
            return md;
        }
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new AlgorithmUnavilableException(e);
        }
        digest256.set(md);
        return md;
    }

    /**
     * RSA with PKCS#1 v1.5 padding; shared by encryptAsymmetric and decryptAsymmetric, each of
     * which calls init before use.
     */
    static Cipher getAsymmetricCipher() {
        Cipher cipher = asymmetricCipher.get();
        if (cipher != null) {
            return cipher;
        }
        try {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        } catch (NoSuchAlgorithmException e) {
            throw new AlgorithmUnavilableException(e);
        } catch (NoSuchPaddingException e) {
            throw new AlgorithmUnavilableException(e);
        }
        asymmetricCipher.set(cipher);
        return cipher;
    }

    /**
     * Kept in its own ThreadLocal, apart from the simple cipher, so the password and hybrid RSA
     * paths never share an instance with encryptBasic; both still use AES/CBC/PKCS5Padding.
     */
    static Cipher getStrongCipher() throws IOException {
        Cipher cipher = strongCipher.get();
        if (cipher != null) {
            return cipher;
        }
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            throw new AlgorithmUnavilableException(e);
        } catch (NoSuchPaddingException e) {
            throw new AlgorithmUnavilableException(e);
        }
        strongCipher.set(cipher);
        return cipher;
    }

    static Cipher getSimpleCipher() throws IOException {
        Cipher cipher = simpleCipher.get();
        if (cipher != null) {
            return cipher;
        }
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            throw new AlgorithmUnavilableException(e);
        } catch (NoSuchPaddingException e) {
            throw new AlgorithmUnavilableException(e);
        }
        simpleCipher.set(cipher);
        return cipher;
    }

    public static boolean isStrongHashAvailable() throws IOException {
        try {
            getDigest256();
            return true;
        } catch (AlgorithmUnavilableException e) {
            return false;
        }
    }

    /**
     * Needs all three of AES, SHA-256 and RSA. encryptBasic and decryptBasic gate the '@' format
     * on this, not just on the AES cipher.
     */
    public static boolean isStrongEncryptionAvailable() throws IOException {
        try {
            getStrongCipher();
            getDigest256();
            getAsymmetricCipher();
            return true;
        } catch (AlgorithmUnavilableException e) {
            return false;
        }
    }

    /**
     * Used by getLegacyDigest only when MD5 is missing. It buffers every input byte and, on
     * digest, returns the decimal text of String.hashCode over those bytes decoded with CHARSET.
     */
    private static class HashcodeMessageDigest extends MessageDigest {

        private ByteArrayOutputStream stream = null;

        public HashcodeMessageDigest() {
            super("Hash");
        }

        @Override
        protected void engineUpdate(byte input) {
            checkStream().write(input);
        }

        private ByteArrayOutputStream checkStream() {
            if (stream == null) {
                stream = new ByteArrayOutputStream();
            }
            return stream;
        }

        @Override
        protected void engineUpdate(byte[] input, int offset, int len) {
            checkStream().write(input, offset, len);
        }

        /**
         * A hash code of -12345 yields the six bytes of "-12345", so the output length varies,
         * unlike MD5's fixed 16 bytes. The buffer is dropped afterwards so the next update starts
         * fresh.
         */
        @Override
        protected byte[] engineDigest() {
            byte[] originalBytes = stream.toByteArray();
            int hashCode = new String(originalBytes, CHARSET).hashCode();
            byte[] value = Integer.toString(hashCode).getBytes(CHARSET);
            closeQuietly(stream);
            stream = null;
            return value;
        }

        @Override
        protected void engineReset() {
            closeQuietly(stream);
            stream = null;
        }

    }

    /**
     * Returns hashcode encoded into base64, for use only with legacy data.
     */
    public static String calcHash(byte[] bytes) throws IOException {
        // Reset comes first because the per-thread instance may still hold input from an earlier
        // call.
        MessageDigest messageDigest = getLegacyDigest();
        messageDigest.reset();
        messageDigest.update(bytes);
        byte[] digest = messageDigest.digest();
        return Base64.encodeToString(digest, false);
    }

    public static String calcHash256(byte[] bytes, byte[] salt) throws IOException {
        return Base64.encodeToString(calcHash256Bytes(bytes, salt), false);
    }

    /**
     * Hashes bytes first, then each salt in argument order; reordering changes every stored hash.
     * With no salts, as in encryptStrong, this is SHA-256 of bytes alone: 32 bytes, usable as an
     * AES-256 key.
     */
    static byte[] calcHash256Bytes(byte[] bytes, byte[]... salts) throws IOException {
        MessageDigest messageDigest = getDigest256();
        messageDigest.reset();
        messageDigest.update(bytes);
        for (byte[] bs : salts) {
            messageDigest.update(bs);
        }
        return messageDigest.digest();
    }

    /**
     * Yields '@' plus Base64 of the AES result. It falls back to '!' plus Base64 of the
     * unencrypted bytes when strong algorithms are missing or AES init or finish fails.
     * decryptBasic reads both forms.
     */
    public static String encryptBasic(String value) throws IOException {
        if (!isStrongEncryptionAvailable()) {
            return Base64.encodeToString(value.getBytes(CHARSET), false,
                    NO_ENCRYPTION_MARKER_ARR);
        }
        Cipher cipher = getSimpleCipher();
        try {
            cipher.init(Cipher.ENCRYPT_MODE, SIMPLE_KEY_SPEC,
                    new IvParameterSpec(SIMPLE_IV));
            byte[] encrypted = cipher.doFinal(value.getBytes(CHARSET));
            return Base64.encodeToString(encrypted, false,
                    SIMPLE_ENCRYPTION_MARKER_ARR);
        } catch (InvalidAlgorithmParameterException e) {
            return Base64.encodeToString(value.getBytes(CHARSET), false,
                    NO_ENCRYPTION_MARKER_ARR);
        } catch (InvalidKeyException e) {
            return Base64.encodeToString(value.getBytes(CHARSET), false,
                    NO_ENCRYPTION_MARKER_ARR);
        } catch (BadPaddingException e) {
            return Base64.encodeToString(value.getBytes(CHARSET), false,
                    NO_ENCRYPTION_MARKER_ARR);
        } catch (IllegalBlockSizeException e) {
            return Base64.encodeToString(value.getBytes(CHARSET), false,
                    NO_ENCRYPTION_MARKER_ARR);
        }
    }

    /**
     * Null or empty input returns "", as do an undecodable string, a missing cipher, a decryption
     * failure and the '#' marker; only the branches that succeed set ret to text.
     */
    static String decryptBasic(String value) throws IOException {
        String ret = "";
        if (value != null && value.length() != 0) {
            byte[] decoded = Base64.decode(value);
            if (decoded != null) {
                // The marker is taken from the raw string, while the whole string, marker
                // included, was handed to Base64.decode above.
                char marker = value.charAt(0);
                switch (marker) {
                // Any first character other than '!', '@' and '#' routes to the legacy XOR scheme,
                // so a new marker added elsewhere must also get its own case here.
                default:
                    // fallback to legacy encryption
                    ret = decryptLegacy(decoded);
                    break;
                case Encryption.NO_ENCRYPTION_MARKER:
                    ret = new String(decoded, CHARSET);
                    break;
                case Encryption.SIMPLE_ENCRYPTION_MARKER:
                    if (!isStrongEncryptionAvailable()) {
                        Log.e(NotepadProApplication.TAG, "Cipher is not available");
                        ret = "";
                        break;
                    }
                    Cipher cipher = getSimpleCipher();
                    try {
                        cipher.init(Cipher.DECRYPT_MODE, SIMPLE_KEY_SPEC,
                                new IvParameterSpec(SIMPLE_IV));
                        byte[] decrypted = cipher.doFinal(decoded);
                        ret = new String(decrypted, CHARSET);
                    } catch (InvalidAlgorithmParameterException e) {
                        Log.e(NotepadProApplication.TAG, "Failed to decode string", e);
                        ret = "";
                        break;
                    } catch (InvalidKeyException e) {
                        Log.e(NotepadProApplication.TAG, "Failed to decode string", e);
                        ret = "";
                        break;
                    } catch (BadPaddingException e) {
                        Log.e(NotepadProApplication.TAG, "Failed to decode string", e);
                    } catch (IllegalBlockSizeException e) {
                        Log.e(NotepadProApplication.TAG, "Failed to decode string", e);
                        ret = "";
                        break;
                    }
                    break;
                // '#' strings need a password and are read by decryptStrong, not by this method.
                case Encryption.STRONG_ENCRYPTION_MARKER:
                    Log.e(NotepadProApplication.TAG,
                            "Tried to decode strong encryption with a simple cipher.");
                    ret = "";
                    break;
                }
            } else {
                Log.e(NotepadProApplication.TAG, "Failed to decode base64 string: "
                        + value);
                ret = "";
            }
        }
        return ret;
    }

    /**
     * Plaintext is a 36-character UUID string, the 11-character sentinel, then Base64 of the
     * encoded private key. The random UUID makes two encryptions of the same key differ.
     */
    private static String encryptPrivateKey(byte[] privateKey, byte[] password) throws IOException {
        UUID uuid = UUID.randomUUID();
        String val = uuid.toString() + PRIVATE_KEY_SENTINEL
                + Base64.encodeToString(privateKey, false);
        return encryptStrong(val, password);
    }

    /**
     * Returns null when the password is wrong or the decrypted text lacks the expected layout;
     * otherwise it returns the raw private key bytes, which callers wipe after use.
     */
    static byte[] decryptPrivateKey(String value, byte[] password) throws IOException {
        String decrypted = decryptStrong(value, password);
        // decryptStrong returns its input when it cannot decrypt, so getting the same string back
        // means failure.
        if (value.equals(decrypted)) {
            return null;
        }
        // 47 is 36 UUID characters plus the 11-character sentinel; anything shorter cannot hold
        // both, and the Base64 key begins at index 47.
        if (decrypted.length() < 47) {
            return null;
        }

        if (!decrypted.startsWith(PRIVATE_KEY_SENTINEL, 36)) {
            return null;
        }

        return Base64.decode(decrypted.substring(47));
    }

    /**
     * Empty input stays empty. Short text becomes one RSA block under '$'; longer text goes under
     * '%' with a fresh AES key that is itself RSA-encrypted. Any exception is logged and yields
     * "".
     */
    static String encryptAsymmetric(String value, String publicKey) throws IOException {
        if ("".equals(value)) {
            return "";
        }
        byte[] encoded = value.getBytes(CHARSET);
        byte[] publicKeyEncoded = Base64.decode(publicKey);
        try {

            PublicKey pbk = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(publicKeyEncoded));
            Cipher asymmetricCipher = getAsymmetricCipher();
            asymmetricCipher.init(Cipher.ENCRYPT_MODE, pbk);
            // With the 2048-bit keys from genPrivatePublicKeys, an RSA block is 256 bytes and
            // PKCS#1 v1.5 padding takes at least 11 of them, leaving 245 for data.
            if (encoded.length < 245) {
                // if length is less than 245 bytes, we are OK, so just encrypt
                // text
                return Base64.encodeToString(
                        asymmetricCipher.doFinal(encoded), false,
                        ASYMMETRIC_ENCRYPTION_MARKER_ARR);
            } else {
                // generating encryption key
                KeyGenerator keyGen = KeyGenerator.getInstance("AES");
                // A new 256-bit AES key is made for every message; only its RSA-encrypted copy is
                // stored.
                keyGen.init(256);
                SecretKey secretKey = keyGen.generateKey();

                // encrypting message by AES
                Cipher aesCipher = getStrongCipher();
                // No IV is passed, so in CBC encrypt mode the provider picks a random one, read
                // back through getIV below.
                aesCipher.init(Cipher.ENCRYPT_MODE, secretKey);

                // encrypting AES by RSA
                byte[] rsaEncoded = asymmetricCipher.doFinal(secretKey
                        .getEncoded());

                byte[] iv = aesCipher.getIV();
                // The 4 covers the two 2-byte length fields. getOutputSize gives an upper bound,
                // so the byte count returned by doFinal decides how much is encoded.
                byte[] output = new byte[4 + aesCipher.getOutputSize(encoded.length)
                        + rsaEncoded.length + iv.length];
                // Layout is a little-endian length, the RSA block, a little-endian IV length, the
                // IV, then the AES ciphertext. For example, a 256-byte RSA block writes 0 and 1,
                // the IV length goes at 258, a 16-byte IV writes 16 and 0, and the ciphertext
                // starts at 276.
                output[0] = (byte) (rsaEncoded.length & 0xFF);
                output[1] = (byte) (rsaEncoded.length >> 8);
                System.arraycopy(rsaEncoded, 0, output, 2, rsaEncoded.length);
                int offset = rsaEncoded.length + 2;
                output[offset] = (byte) (iv.length & 0xFF);
                output[offset + 1] = (byte) (iv.length >> 8);
                System.arraycopy(iv, 0, output, offset + 2, iv.length);
                offset = offset + iv.length + 2;
                int length = aesCipher.doFinal(encoded, 0, encoded.length,
                        output, offset);

                // Passes length + offset, the number of bytes actually filled, rather than the
                // full buffer size.
                return Base64.encodeToString(output, length + offset,
                        false, ASYMMETRIC_SYMMETRIC_ENCRYPTION_MARKER_ARR);
            }
        } catch (Exception e) {
            Log.e(NotepadProApplication.TAG, "Failed to encrypt page", e);
        }
        return "";
    }

    /**
     * When the RSA path fails on non-empty text, the result falls back to the '@' or '!' format.
     * decryptAsymmetric rejects those markers; decryptBasic reads them.
     */
    static String encryptAsymmetricSafe(String value, String publicKey) throws IOException {
        String asymmetric = encryptAsymmetric(value, publicKey);
        if (asymmetric.length() == 0 && value.length() != 0) {
            return encryptBasic(value);
        }
        return asymmetric;
    }

    /**
     * Accepts only '$' or '%' input and needs the password that protected the private key string.
     * It returns "" on a wrong password or any caught crypto failure, and wipes the recovered
     * private key bytes in finally, even on early returns.
     */
    static String decryptAsymmetric(String value, String privateKeyAndHash,
            byte[] password) throws IOException {
        if (value == null || value.length() == 0) {
            return "";
        }
        char type = value.charAt(0);
        if (type != ASYMMETRIC_ENCRYPTION_MARKER
                && type != ASYMMETRIC_SYMMETRIC_ENCRYPTION_MARKER) {
            Log.e(NotepadProApplication.TAG, "Wrong input for asymmetric decryption: "
                    + value);
            return "";
        }

        byte[] privateKey = null;
        PrivateKey prk = null;
        try {
            privateKey = decryptPrivateKey(privateKeyAndHash, password);
            if (privateKey == null) {
                // wrong password
                return "";
            }
            // The marker is stripped before decoding here, unlike in decryptBasic.
            byte[] encoded = Base64.decode(value.substring(1));
            if (encoded == null) {
                Log.e(NotepadProApplication.TAG, "Failed to decode base64 string: "
                        + value);
                return "";
            }
            // The recovered bytes are parsed as PKCS#8, the form that getEncoded produced in
            // genPrivatePublicKeys.
            prk = KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(privateKey));
            Cipher asymmetricCipher = getAsymmetricCipher();
            asymmetricCipher.init(Cipher.DECRYPT_MODE, prk);
            if (type == ASYMMETRIC_ENCRYPTION_MARKER) {
                byte[] decrypted = asymmetricCipher.doFinal(encoded);
                return new String(decrypted, CHARSET);
            } else {
                // first 2 bytes contain length of the RSA-encrypted AES key
                int aesKeyLength = encoded[0] + encoded[1] * 256;
                byte[] aesKey = asymmetricCipher.doFinal(encoded, 2,
                        aesKeyLength);
                int offset = 2 + aesKeyLength;
                SecretKeySpec sk = new SecretKeySpec(aesKey, "AES");
                // The IV length field follows the RSA block; with 16, the IV covers offset + 2
                // through offset + 17.
                int ivLength = encoded[offset] + encoded[offset + 1] * 256;
                Cipher aesCipher = getStrongCipher();
                aesCipher.init(Cipher.DECRYPT_MODE, sk,
                        new IvParameterSpec(encoded, offset + 2, ivLength));
                // Everything after the IV is AES ciphertext.
                offset = offset + ivLength + 2;
                byte[] decrypted = aesCipher.doFinal(encoded, offset,
                        encoded.length - offset);
                return new String(decrypted, CHARSET);
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e(NotepadProApplication.TAG, "Failed to decrypt page", e);
        } catch (InvalidKeySpecException e) {
            Log.e(NotepadProApplication.TAG, "Failed to decrypt page", e);
        } catch (InvalidKeyException e) {
            Log.e(NotepadProApplication.TAG, "Failed to decrypt page", e);
        } catch (BadPaddingException e) {
            Log.e(NotepadProApplication.TAG, "Failed to decrypt page", e);
        } catch (IllegalBlockSizeException e) {
            Log.e(NotepadProApplication.TAG, "Failed to decrypt page", e);
        } catch (InvalidAlgorithmParameterException e) {
            Log.e(NotepadProApplication.TAG, "Failed to decrypt page", e);
        } finally {
            // Overwrites the decoded private key so it does not linger in memory after this call.
            if (privateKey != null) {
                Arrays.fill(privateKey, (byte) 0);
            }
        }
        return "";
    }

    /**
     * Creates a 2048-bit RSA pair and returns the private key encrypted with the password, then
     * the Base64 X.509 public key. encryptAsymmetric takes the second string; decryptAsymmetric
     * takes the first along with the same password.
     */
    static Pair<String, String> genPrivatePublicKeys(byte[] password)
            throws IOException {
        KeyPairGenerator generator;
        try {
            generator = KeyPairGenerator.getInstance("RSA");
        } catch (NoSuchAlgorithmException e1) {
            throw new AlgorithmUnavilableException(e1);
        }
        SecureRandom random = new SecureRandom();
        generator.initialize(2048, random);
        KeyPair pair = generator.genKeyPair();
        Key prk = pair.getPrivate();
        Key puk = pair.getPublic();
        // The raw private key bytes are zeroed in finally, once encryptPrivateKey has used them.
        byte[] privateKey = prk.getEncoded();
        try {
            String encryptedPrivateKey = encryptPrivateKey(privateKey, password);
            String publicKey = Base64.encodeToString(puk.getEncoded(), false);
            return Pair.create(encryptedPrivateKey, publicKey);
        } finally {
            if (privateKey != null) {
                Arrays.fill(privateKey, (byte) 0);
            }
        }
    }

    /**
     * Output is '#', Base64 of a fresh 16-byte seed, ';', then Base64 of the ciphertext. The key
     * is SHA-256 of the password, and the seed doubles as the CBC IV, so equal inputs encrypt
     * differently. Crypto exceptions become RuntimeException.
     */
    public static String encryptStrong(String value, byte[] password) throws IOException {
        byte[] seed = generateRandomSeed();
        String prefix = Base64
                .encodeToString(seed, false, STRONG_ENCRYPTION_MARKER_ARR) + ';';

        Cipher strongCipher = getStrongCipher();
        byte[] hash = calcHash256Bytes(password);
        try {
            strongCipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(hash, "AES"), new IvParameterSpec(seed));
        } catch (InvalidKeyException e1) {
            throw new RuntimeException(e1);
        } catch (InvalidAlgorithmParameterException e1) {
            throw new RuntimeException(e1);
        }

        byte[] finalRes;
        try {
            finalRes = strongCipher.doFinal(value.getBytes(CHARSET));
        } catch (BadPaddingException e) {
            throw new RuntimeException(e);
        } catch (IllegalBlockSizeException e) {
            throw new RuntimeException(e);
        }
        return prefix + Base64.encodeToString(finalRes, false);
    }

    /**
     * Input without a leading '#' is logged and returned unchanged. Input without ';' returns the
     * text after '#'. Otherwise the seed before the first ';' is the IV and the rest is
     * ciphertext.
     */
    public static String decryptStrong(String value, byte[] password) throws IOException {
        if (!(value.length() >= 1 && value.charAt(0) == STRONG_ENCRYPTION_MARKER)) {
            Log.e(NotepadProApplication.TAG, "Unexpected encrypted message: " + value);
            return value;
        } else {
            value = value.substring(1);
        }
        int pos = value.indexOf(';');
        if (pos < 0) {
            Log.e(NotepadProApplication.TAG, "Seed and data separator not found");
            return value;
        }
        String seedPart = value.substring(0, pos);
        byte[] seed = Base64.decode(seedPart);
        Cipher strongCipher = getStrongCipher();
        // The key must be derived exactly as in encryptStrong, SHA-256 of the password with no
        // salt, or decryption fails.
        byte[] hash = calcHash256Bytes(password);

        try {
            strongCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hash,
                    "AES"), new IvParameterSpec(seed));
        } catch (InvalidKeyException e1) {
            throw new RuntimeException(e1);
        } catch (InvalidAlgorithmParameterException e1) {
            throw new RuntimeException(e1);
        }

        byte[] ret;
        try {
            byte[] decodedData = Base64.decode(value.substring(pos + 1));
            ret = strongCipher.doFinal(decodedData);
        } catch (BadPaddingException e) {
            // a wrong password: the input comes back unchanged, which decryptPrivateKey reads as such
            return STRONG_ENCRYPTION_MARKER + value;
        } catch (IllegalBlockSizeException e) {
            throw new RuntimeException(e);
        }

        return new String(ret, CHARSET);
    }
}
