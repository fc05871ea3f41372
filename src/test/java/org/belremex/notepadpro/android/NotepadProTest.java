/*
 * Checks NotepadPro's password handling on a plain Properties store. It covers having no password,
 * keeping a legacy hash when strong hashing is not marked available, and the one-time upgrade of a
 * correct legacy password to a salted 256-bit hash with a key pair. JUnit makes a new instance for
 * each test, so each starts with an empty store.
 */
package org.belremex.notepadpro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.belremex.notepad_shared.storage.PropertiesPropStoreWrapper;
import org.belremex.notepad_shared.storage.PropStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotepadProTest {
    private final PropStore props = new PropertiesPropStoreWrapper(new Properties());

    @Test
    public void withNoHashOnlyTheEmptyPasswordPassesAndAHashWithoutSaltIsRejected() throws Exception {
        assertFalse(NotepadPro.isPasswordSet(props));
        assertTrue(NotepadPro.checkPassword(props, new byte[0]));
        assertFalse(NotepadPro.checkPassword(props, bytes("tiger")));

        // The stored value has no salt part before a ";", so even the right password is rejected.
        props.setUiThreadProperty(NotepadPro.PROP_PASSWORD_256, Encryption.calcHash256(bytes("tiger"), new byte[16]));
        assertFalse(NotepadPro.checkPassword(props, bytes("tiger")));
    }

    @Test
    public void withoutStrongHashSetPasswordKeepsTheLegacyHashAndNothingIsUpgraded() throws Exception {
        // Sets "tiger" from no password, given as the empty old password. Without
        // PROP_STRONG_HASH_AVAILABLE only the legacy hash is written.
        NotepadPro.setPassword(props, null, new byte[0], bytes("tiger"));
        assertEquals(Encryption.calcHash(bytes("tiger")), props.getUiThreadProperty(NotepadPro.PROP_PASSWORD));
        assertTrue(NotepadPro.isPasswordSet(props));
        assertFalse(NotepadPro.checkPassword(props, bytes("lion")));
        assertTrue(NotepadPro.checkPassword(props, bytes("tiger")));
        assertNull(props.getUiThreadProperty(NotepadPro.PROP_PASSWORD_256));

        // Setting the empty password clears it again, after which only the empty password passes.
        NotepadPro.setPassword(props, null, bytes("tiger"), new byte[0]);
        assertFalse(NotepadPro.isPasswordSet(props));
        assertTrue(NotepadPro.checkPassword(props, new byte[0]));
    }

    @Test
    public void theRightLegacyPasswordIsUpgradedOnceToASalted256BitHashAndKeys() throws Exception {
        // Marks strong hashing as available, which lets a successful check upgrade the stored
        // hash.
        props.setUiThreadProperty(NotepadPro.PROP_STRONG_HASH_AVAILABLE, "1");
        String legacy = Encryption.calcHash(bytes("tiger"));
        props.setUiThreadProperty(NotepadPro.PROP_PASSWORD, legacy);

        // A failed check leaves the legacy hash in place and creates no keys.
        assertFalse(NotepadPro.checkPassword(props, bytes("lion")));
        assertEquals(legacy, props.getUiThreadProperty(NotepadPro.PROP_PASSWORD));
        assertFalse(NotepadPro.isKeyPairSet(props));

        assertTrue(NotepadPro.checkPassword(props, bytes("tiger")));
        // After success the legacy hash is emptied, the set flag is written, and PROP_PASSWORD_256
        // holds the Base64 salt and the hash joined by ";".
        assertEquals("", props.getUiThreadProperty(NotepadPro.PROP_PASSWORD));
        assertEquals("1", props.getUiThreadProperty(NotepadPro.PROP_PASSWORD_SET));
        String[] saltAndHash = props.getUiThreadProperty(NotepadPro.PROP_PASSWORD_256).split(";");
        assertEquals(Encryption.calcHash256(bytes("tiger"),
                org.belremex.notepad_shared.api.Base64.decode(saltAndHash[0])), saltAndHash[1]);
        assertTrue(NotepadPro.isPasswordSet(props));
        assertFalse(NotepadPro.checkPassword(props, bytes("lion")));

        // After the upgrade, encrypt uses the new public key and gives the asymmetric marker.
        String locked = NotepadPro.encrypt(props, "Bank\nPIN 4711");
        assertEquals(Encryption.ASYMMETRIC_ENCRYPTION_MARKER, locked.charAt(0));
        assertEquals("Bank\nPIN 4711", NotepadPro.decrypt(props, locked, bytes("tiger")));

        // A second successful check keeps the same private key, so the upgrade happens only once.
        String privateKey = props.getUiThreadProperty(NotepadPro.PROP_PRIVATE_KEY);
        assertTrue(NotepadPro.checkPassword(props, bytes("tiger")));
        assertEquals(privateKey, props.getUiThreadProperty(NotepadPro.PROP_PRIVATE_KEY));
    }

    /**
     * Shared with EncryptionTest, so passwords and texts are encoded with the app's charset
     * throughout.
     */
    static byte[] bytes(String s) {
        return s.getBytes(org.belremex.notepad_shared.api.Utils.CHARSET);
    }
}
