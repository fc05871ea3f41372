/*
 * Keeps page-lock and password state for the notepad: locked pages carry a marker-prefixed title
 * and a "1" lock flag in their metadata, while password hashes and a key pair live as string
 * properties in a PropStore. Passwords are checked against a legacy hash or a salted 256-bit hash,
 * and a successful check with strong crypto available rewrites the legacy hash into the salted
 * form. Changing the password decrypts every locked page with the old password, replaces the hash
 * and key pair, then re-encrypts those same pages with the new public key.
 */
package org.belremex.notepadpro.android;

import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.belremex.notepad_shared.activity.LifeCycleActivity;
import org.belremex.notepad_shared.api.Base64;
import org.belremex.notepad_shared.api.IoAsyncTask;
import org.belremex.notepad_shared.api.Pair;
import org.belremex.notepad_shared.storage.PageAccessor;
import org.belremex.notepad_shared.storage.PageStorage;
import org.belremex.notepad_shared.storage.PropStore;

/**
 * NotepadPro edition specific constants and helper methods.
 */
public final class NotepadPro {

    /**
     * Prefix put in front of a locked page's title; the trailing NUL character is part of it, so
     * the marker is seven characters long.
     */
    private static final String LOCKED_MARKER = "locked\0";

    private NotepadPro() {
    }

    public static final String METADATA_LOCKED = "METADATA_LOCKED";

    /**
     * Stores the title with the marker prefix when locked and as given otherwise, and sets
     * METADATA_LOCKED to "1" or "0", so the title check and the metadata check below agree.
     */
    public static void setLockedStatus(Map<String, String> metadata, boolean locked, String title) {
        metadata.put(PageStorage.METADATA_TITLE, locked ? LOCKED_MARKER + title : title);
        metadata.put(METADATA_LOCKED, locked ? "1" : "0");
    }

    /**
     * Title-based check, used when only the page list's titles are at hand; null counts as not
     * locked.
     */
    public static boolean isPageLocked(String title) {
        return title != null && title.startsWith(LOCKED_MARKER);
    }

    /**
     * Metadata-based check; a missing flag counts as unlocked.
     */
    public static boolean isPageLocked(Map<String, String> metadata) {
        return "1".equals(metadata.get(METADATA_LOCKED));
    }

    /**
     * String prop. The password itself is not stored but its hash is.
     */
    public static final String PROP_PASSWORD = "PROP_PASSWORD";

    /**
     * Str prop. The password itself is not stored but a random salt and the
     * 256 bit hash of the password are, separated by ';'.
     */
    public static final String PROP_PASSWORD_256 = "PROP_PASSWORD_256";

    /**
     * If {@link #isStrongHashAvailable(PropStore)} returns true then this
     * property holds the private key generated with
     * {@link Encryption#genPrivatePublicKeys(byte[])}.
     */
    public static final String PROP_PRIVATE_KEY = "PROP_PRIVATE_KEY";

    /**
     * If {@link #isStrongHashAvailable(PropStore)} returns true then this
     * property holds the public key generated with
     * {@link Encryption#genPrivatePublicKeys(byte[])}.
     */
    public static final String PROP_PUBLIC_KEY = "PROP_PUBLIC_KEY";

    /**
     * Password hint.
     */
    public static final String PROP_PASSWORD_HINT = "PROP_PASSWORD_HINT";

    /**
     * Only the value "1" enables the salted hash and key-pair path; any other value, or none,
     * keeps the legacy hash in use.
     */
    public static final String PROP_STRONG_HASH_AVAILABLE = "PROP_STRONG_ENCRYPTION_AVAILABLE";

    /**
     * Holds "1" once a non-empty password is stored under the 256-bit hash, "0" for an empty one.
     */
    public static final String PROP_PASSWORD_SET = "PROP_PASSWORD_SET";

    public static final String PAGES_REORDERED = NotepadPro.class.getCanonicalName() + ".PAGES_REORDERED";

    /**
     * Builds a 16-byte salt (128 bits / 8) from the two 64-bit halves of a random UUID.
     */
    private static byte[] generateRandomSalt() {
        ByteBuffer bb = ByteBuffer.wrap(new byte[128 / Byte.SIZE]);
        UUID uuid = UUID.randomUUID();
        bb.putLong(uuid.getLeastSignificantBits());
        bb.putLong(uuid.getMostSignificantBits());
        return bb.array();
    }

    /**
     * Decrypts each locked page in place with the given password and returns its 1-based page
     * numbers, so lockAllPages can lock exactly those pages again.
     */
    private static List<Integer> unlockAllPages(PropStore propStore, PageAccessor pageAccessor, byte[] password) throws IOException {
        List<Integer> lockedPages = new ArrayList<>(pageAccessor.getPageCount());
        List<String> contents = pageAccessor.getContents();
        // page numbers are 1-based while contents indices are 0-based
        for (int i = 0; i < contents.size(); ++i) {
            // Lock state is read from the title in the contents list, not from metadata.
            if (isPageLocked(contents.get(i))) {
                lockedPages.add(i + 1);
                Map<String, String> metadata = pageAccessor.loadPageMetadata(i + 1);
                // Metadata gets the unmarked title and flag "0" before saving, so the saved page
                // reads as unlocked.
                NotepadPro.setLockedStatus(metadata, false, stripLockedMarker(contents.get(i)));
                // The ciphertext is decrypted with the caller's old password, which must match the
                // keys still stored in the PropStore at this point.
                pageAccessor.savePage(i + 1, decrypt(propStore, pageAccessor.loadPageText(i + 1), password), metadata, true);
            }
        }
        return lockedPages;
    }

    /**
     * Re-locks the listed pages by encrypting their current text with whatever public key the
     * PropStore holds when called.
     */
    private static void lockAllPages(PropStore propStore, PageAccessor pageAccessor, List<Integer> lockedPages) throws IOException {
        List<String> titles = pageAccessor.getContents();
        for (Integer pageNumber : lockedPages) {
            Map<String, String> metadata = pageAccessor.loadPageMetadata(pageNumber);
            // Page numbers are 1-based, hence the index pageNumber - 1 into the titles list.
            setLockedStatus(metadata, true, titles.get(pageNumber - 1));
            pageAccessor.savePage(pageNumber, encrypt(propStore, pageAccessor.loadPageText(pageNumber)), metadata, true);
        }
    }

    /**
     * Without strong crypto only the legacy hash is replaced, and an empty password stores "".
     * Otherwise the order matters: locked pages are decrypted while the old private key is still
     * stored, then the salted hash and a fresh key pair derived from the new password are written,
     * and only then are the same pages encrypted with the new public key; swapping the steps would
     * decrypt with the new keys or encrypt with the old one.
     */
    public static void setPassword(PropStore propStore, PageAccessor pageAccessor, byte[] oldPassword, byte[] password) throws IOException {

        if (!isStrongHashAvailable(propStore)) {
            propStore.setUiThreadProperty(PROP_PASSWORD, password.length == 0 ? "" : Encryption.calcHash(password));
            return;
        }

        List<Integer> lockedPages = unlockAllPages(propStore, pageAccessor, oldPassword);

        byte[] salt = generateRandomSalt();
        // Clearing the legacy hash makes checkPasswordNoUpgrade fall through to the salted 256-bit
        // hash.
        propStore.setUiThreadProperty(PROP_PASSWORD, "");
        // Stored as base64 salt, ';', then hash: the format checkPasswordByHashNoWipe splits on
        // the first ';'.
        propStore.setUiThreadProperty(PROP_PASSWORD_256, Base64.encodeToString(salt, false) + ';' + Encryption.calcHash256(password, salt));
        propStore.setUiThreadProperty(PROP_PASSWORD_SET, Integer.toString(password.length == 0 ? 0 : 1));

        // generate new public/private key pair
        Pair<String, String> privatePublicKeys = Encryption.genPrivatePublicKeys(password);
        propStore.setUiThreadProperty(PROP_PRIVATE_KEY, privatePublicKeys.first);
        propStore.setUiThreadProperty(PROP_PUBLIC_KEY, privatePublicKeys.second);

        lockAllPages(propStore, pageAccessor, lockedPages);
    }

    /**
     * @param password may be empty
     * @return true if password is OK.
     */
    public static boolean checkPassword(PropStore propStore, byte[] password) throws IOException {
        // Verification comes first, so the migration below only hashes a password already proven
        // correct.
        if (!checkPasswordNoUpgrade(propStore, password)) {
            return false;
        }
        migrateTo256BitPasswordIfNeeded(propStore, password);
        return true;
    }

    /**
     * A non-empty legacy hash takes precedence over the 256-bit one; with neither stored, only an
     * empty password passes. Example: both properties "" and a 0-byte password gives true, while
     * any 1-byte password gives false.
     */
    public static boolean checkPasswordNoUpgrade(PropStore propStore, byte[] password) throws IOException {
        String legacyHash = propStore.getUiThreadProperty(PROP_PASSWORD, "");
        if (legacyHash.length() > 0) { // prop pwd set
            // An empty password maps to "" rather than being hashed, matching how setPassword
            // stores it, so it never equals a non-empty legacy hash.
            return (password.length == 0 ? "" : Encryption.calcHash(password)).equals(legacyHash);
        }
        String uiPwdhash = propStore.getUiThreadProperty(PROP_PASSWORD_256, "");
        return uiPwdhash.length() == 0 ? password.length == 0 : checkPasswordByHashNoWipe(password, uiPwdhash);
    }

    /**
     * Example: for "S;H" the salt is Base64-decoded from "S", the password is hashed with that
     * salt, and the result must equal "H"; text without a ';' is rejected.
     */
    public static boolean checkPasswordByHashNoWipe(byte[] password, String uiPwdhash) throws IOException {
        int sc = uiPwdhash.indexOf(';');
        if (sc < 0) {
            Log.e(NotepadProApplication.TAG, "Hash256 does not contain salt. Rejecting password.");
            return false;
        }

        byte[] salt = Base64.decode(uiPwdhash.substring(0, sc));
        String passwordHash = Encryption.calcHash256(password, salt);

        return passwordHash.equals(uiPwdhash.substring(sc + 1));
    }

    /**
     * Tells whether if page protection password is set or not.
     */
    public static boolean isPasswordSet(PropStore propStore) {
        // With no 256-bit hash stored, the answer falls back to whether a legacy hash exists.
        if (propStore.getUiThreadProperty(PROP_PASSWORD_256, "").length() == 0) {
            return propStore.getUiThreadProperty(PROP_PASSWORD, "").length() > 0;
        }
        // Once a 256-bit hash exists the flag decides, because an empty password also gets a
        // salted hash, so a non-empty property alone proves nothing.
        return propStore.getUiThreadProperty(NotepadPro.PROP_PASSWORD_SET, "0").equals("1");
    }

    /**
     * Performs upgrade of password to 256 bits if it was set weaker before.
     */
    public static void migrateTo256BitPasswordIfNeeded(PropStore propStore, byte[] password) throws IOException {
        // Nothing changes without strong crypto, and nothing is needed once the legacy hash is
        // already cleared.
        if (!isStrongHashAvailable(propStore)) { // cannot do - no strong crypto
            return;
        }
        if (propStore.getUiThreadProperty(PROP_PASSWORD, "").length() == 0) {
            return;
        }

        // Same steps as setPassword except that pages are not touched; the flag is "1" because a
        // non-empty legacy hash only matches a non-empty password.
        byte[] salt = generateRandomSalt();
        propStore.setUiThreadProperty(PROP_PASSWORD, "");
        propStore.setUiThreadProperty(PROP_PASSWORD_256, Base64.encodeToString(salt, false) + ';' + Encryption.calcHash256(password, salt));
        propStore.setUiThreadProperty(PROP_PASSWORD_SET, "1");

        // generate new public/private key pair
        Pair<String, String> privatePublicKeys = Encryption.genPrivatePublicKeys(password);
        propStore.setUiThreadProperty(PROP_PRIVATE_KEY, privatePublicKeys.first);
        propStore.setUiThreadProperty(PROP_PUBLIC_KEY, privatePublicKeys.second);
    }

    /**
     * @param propStore to read property value from
     * @return true if strong hash and public key cryptography is available on
     * this device.
     */
    private static boolean isStrongHashAvailable(PropStore propStore) {
        return propStore.getUiThreadProperty(PROP_STRONG_HASH_AVAILABLE, "0").equals("1");
    }

    /**
     * @return true if both public and private keys are set.
     */
    public static boolean isKeyPairSet(PropStore propStore) {
        String pubKey = propStore.getUiThreadProperty(PROP_PUBLIC_KEY);
        String privKey = propStore.getUiThreadProperty(PROP_PRIVATE_KEY);
        // Both keys are checked for null and for emptiness; either one missing means no usable key
        // pair.
        return pubKey != null && pubKey.length() > 0 && privKey != null && privKey.length() > 0;
    }

    /**
     * Chooses the decryption by the first character: either asymmetric marker uses the stored
     * private key together with the password, the strong marker uses the password alone, and an
     * empty value or any other first character goes to basic decryption.
     */
    public static String decrypt(PropStore propStore, String value, byte[] password) throws IOException {
        if (value.length() > 0) {
            if (value.charAt(0) == Encryption.ASYMMETRIC_ENCRYPTION_MARKER
                    || value.charAt(0) == Encryption.ASYMMETRIC_SYMMETRIC_ENCRYPTION_MARKER) { // encrypted with public/private key pair
                return Encryption.decryptAsymmetric(value, propStore.getUiThreadProperty(PROP_PRIVATE_KEY), password);
            } else if (value.charAt(0) == Encryption.STRONG_ENCRYPTION_MARKER) { // this data is encrypted with password
                return Encryption.decryptStrong(value, password);
            }
        }
        return Encryption.decryptBasic(value);
    }

    public static String encrypt(PropStore propStore, String value) throws IOException {
        // Public-key encryption needs both the strong-crypto flag and both keys; otherwise basic
        // encryption is used, so no password is needed here.
        if (isStrongHashAvailable(propStore) && isKeyPairSet(propStore)) { // encrypt with public key (asym)
            return Encryption.encryptAsymmetricSafe(value, propStore.getUiThreadProperty(PROP_PUBLIC_KEY));
        } else {
            return Encryption.encryptBasic(value);
        }
    }

    /**
     * Drops as many leading characters as the marker has, without checking that they are the
     * marker; null and shorter titles come back unchanged.
     */
    public static String stripLockedMarker(String title) {
        return title != null && title.length() >= LOCKED_MARKER.length() ? title.substring(LOCKED_MARKER.length()) : title;
    }

    /**
     * Disables the OK button, checks a copy of the password on a background task, which may also
     * migrate it to the 256-bit hash, and zeroes the caller's array right after starting the task.
     * On completion the button is re-enabled and the handler gets the checked copy, or the shake
     * view wobbles on a wrong password.
     */
    public static void checkAndWipePasswordAsync(final PropStore propStore, final View okButton, byte[] password, final LifeCycleActivity activity, final View shakeView, final CorrectPasswordHandler correctPasswordHandler) {
        okButton.setEnabled(false); // to prevent useless spamming
        new IoAsyncTask<byte[], Void, byte[]>() {
            @Override
            protected void onPostExecute2(byte[] result) {
                // If the activity is gone, the copy is only wiped and the button stays disabled.
                if (activity.isActivityDestroyed()) {
                    if (result != null) {
                        Arrays.fill(result, (byte) 0);
                    }
                    return;
                }

                okButton.setEnabled(true);

                if (result != null) {
                    try {
                        // The array is zeroed in finally, so the handler must copy any bytes it
                        // needs to keep past this call.
                        correctPasswordHandler.onPassword(result);
                    } finally {
                        Arrays.fill(result, (byte) 0);
                    }
                } else {
                    final Animation shake = AnimationUtils.loadAnimation(activity, R.anim.wobble);
                    shake.reset();
                    shakeView.startAnimation(shake);
                }
            }

            @Override
            protected byte[] doInBackground2(byte[]... params) throws IOException {
                // On success returns the same copy it was given, so the array wiped after
                // onPassword is that copy; null means a wrong password.
                return NotepadPro.checkPassword(propStore, params[0]) ? params[0] : null;
            }
        }.execute(Arrays.copyOf(password, password.length));

        // since password is in separate copy at this point let's wipe original array.
        Arrays.fill(password, (byte) 0);
    }

    /**
     * Callback for a verified password; its array is valid only during the call.
     */
    public interface CorrectPasswordHandler {
        void onPassword(byte[] password);
    }
}
