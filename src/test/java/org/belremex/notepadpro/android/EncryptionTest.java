/*
 * Round-trips text through the Encryption schemes and NotepadPro.decrypt. Each case checks the
 * marker character that leads the ciphertext, that the plain text does not show, and what wrong
 * passwords and unusable keys give. TEXT mixes a line break and non-ASCII characters, so the byte
 * encoding is exercised as well.
 */
package org.belremex.notepadpro.android;

import static org.belremex.notepadpro.android.NotepadProTest.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.Properties;

import org.belremex.notepad_shared.api.Base64;
import org.belremex.notepad_shared.api.Pair;
import org.belremex.notepad_shared.storage.PropertiesPropStoreWrapper;
import org.belremex.notepad_shared.storage.PropStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {
    private static final String TEXT = "Bank\nPIN 4711 – Grüße";

    @Test
    public void basicRoundTripsForEachBasicMarker() throws Exception {
        String simple = Encryption.encryptBasic(TEXT);
        assertEquals(Encryption.SIMPLE_ENCRYPTION_MARKER, simple.charAt(0));
        assertFalse(simple.contains("PIN 4711"));
        assertEquals(TEXT, Encryption.decryptBasic(simple));

        // Text after the no-encryption marker is plain Base64 of the bytes, and decryptBasic
        // accepts it.
        String plain = Base64.encodeToString(bytes(TEXT), false, new char[]{Encryption.NO_ENCRYPTION_MARKER});
        assertEquals(TEXT, Encryption.decryptBasic(plain));

        byte[] legacy = bytes(TEXT);
        Encryption.decryptLegacy(legacy); // the XOR is its own inverse: this turns the bytes into legacy data
        // Base64 with no marker at all is read as legacy data.
        assertEquals(TEXT, Encryption.decryptBasic(Base64.encodeToString(legacy, false)));

        assertEquals("", Encryption.decryptBasic(""));
        // decryptBasic gives the empty string for strong ciphertext, as it does for empty input.
        assertEquals("", Encryption.decryptBasic(Encryption.encryptStrong(TEXT, bytes("tiger"))));
    }

    @Test
    public void strongRoundTripAndWrongPassword() throws Exception {
        PropStore props = new PropertiesPropStoreWrapper(new Properties());
        String strong = Encryption.encryptStrong(TEXT, bytes("tiger"));
        assertEquals(Encryption.STRONG_ENCRYPTION_MARKER, strong.charAt(0));
        assertFalse(strong.contains("PIN 4711"));
        // A wrong password does not give back the text.
        assertEquals(TEXT, NotepadPro.decrypt(props, strong, bytes("tiger")));
        assertNotEquals(TEXT, NotepadPro.decrypt(props, strong, bytes("lion")));
    }

    @Test
    public void asymmetricRoundTripsForShortAndLongTextAndWrongPassword() throws Exception {
        Pair<String, String> keys = Encryption.genPrivatePublicKeys(bytes("tiger"));
        PropStore props = new PropertiesPropStoreWrapper(new Properties());
        // Asymmetric decryption reads the encrypted private key from this property store.
        props.setUiThreadProperty(NotepadPro.PROP_PRIVATE_KEY, keys.first);
        // The 300 x characters push the text past what one block takes, so the longer form is
        // used.
        String longText = TEXT + "\n" + new String(new char[300]).replace('\0', 'x');

        String shortOne = Encryption.encryptAsymmetric(TEXT, keys.second);
        String longOne = Encryption.encryptAsymmetric(longText, keys.second);
        assertEquals(Encryption.ASYMMETRIC_ENCRYPTION_MARKER, shortOne.charAt(0));
        assertEquals(Encryption.ASYMMETRIC_SYMMETRIC_ENCRYPTION_MARKER, longOne.charAt(0));
        assertFalse(shortOne.contains("PIN 4711") || longOne.contains("PIN 4711"));
        assertEquals(TEXT, NotepadPro.decrypt(props, shortOne, bytes("tiger")));
        assertEquals(longText, NotepadPro.decrypt(props, longOne, bytes("tiger")));

        // 244 bytes still fit one RSA block, 245 go through AES
        String fits = new String(new char[244]).replace('\0', 'y');
        assertEquals(Encryption.ASYMMETRIC_ENCRYPTION_MARKER, Encryption.encryptAsymmetric(fits, keys.second).charAt(0));
        assertEquals(Encryption.ASYMMETRIC_SYMMETRIC_ENCRYPTION_MARKER, Encryption.encryptAsymmetric(fits + "y", keys.second).charAt(0));

        // a wrong password opens no private key, so nothing is decrypted
        assertNull(Encryption.decryptPrivateKey(keys.first, bytes("lion")));
        // Without an opened private key, decrypt returns the empty string for both asymmetric
        // forms.
        assertEquals("", NotepadPro.decrypt(props, shortOne, bytes("lion")));
        assertEquals("", NotepadPro.decrypt(props, longOne, bytes("lion")));

        assertEquals("", Encryption.encryptAsymmetric("", keys.second));
        // an unusable public key falls back to basic encryption
        String fallback = Encryption.encryptAsymmetricSafe(TEXT, "!!");
        assertEquals(Encryption.SIMPLE_ENCRYPTION_MARKER, fallback.charAt(0));
        // Basic ciphertext decrypts whatever password is given.
        assertEquals(TEXT, NotepadPro.decrypt(props, fallback, bytes("lion")));
    }
}
