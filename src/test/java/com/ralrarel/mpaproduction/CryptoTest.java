/*
 * Checks voltmx.crypto and the keychain API by comparing script results with the JCA on the same
 * inputs. Digests, HMAC and PBKDF2 are recomputed in Java and formatted by hex. RSA ciphertext
 * from a script is opened with the private key held in the Android key store. Symmetric tests
 * round-trip text through saved, passphrase and IV-bound keys. Keychain tests read the
 * shared-preferences file it writes to check that stored values are tagged by padding type and
 * hold no plain text.
 */
package com.ralrarel.mpaproduction;

import static com.ralrarel.mpaproduction.Launcher.error;
import static com.ralrarel.mpaproduction.Launcher.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvavo.android.KonyMain;
import com.solvavo.api.io.RawBytes;
import com.solvavo.js.api.KeyChainManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

    @Before
    public void startApp() {
        Launcher.start();
    }

    /**
     * Writes two lowercase hex digits per byte, in order; %x on a byte adds 256 to negative
     * values, so -1 prints as ff, matching the hex strings that scripts return.
     */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    @Test
    public void savedAesKeyEnciphersAndDeciphersText() throws Exception {
        // Encryption uses the key read back by id and decryption the original k, so the saved and
        // re-read key must equal the one created.
        assertEquals("hello, world", run("var c = voltmx.crypto; var k = c.newKey('aes', 256);"
                + " var id = c.saveKey('k1', k); var e = c.encrypt('aes', c.readKey(id), 'hello, world', {});"
                + " c.decrypt('aes', k, e, {})"));
        // After deleteKey the id no longer reads a key.
        assertEquals(true, run("c.deleteKey(id); c.readKey(id) === undefined"));
        // Encrypting the same text twice with one key gives different bytes.
        assertEquals(true, run("voltmx.convertToBase64(c.encrypt('aes', k, 'same', {}))"
                + " != voltmx.convertToBase64(c.encrypt('aes', k, 'same', {}))"));
    }

    @Test
    public void keyOptionsAndCipherErrors() throws Exception {
        // Two passphrase keys made from the same text pw and size 128 decrypt each other's ECB
        // output.
        assertEquals("abc", run("var c = voltmx.crypto; var p = c.newKey('passphrase', 128, {passphrasetext: 'pw'});"
                + " var e = c.encrypt('aes', p, 'abc', {mode: 'ecb'});"
                + " c.decrypt('aes', c.newKey('passphrase', 128, {passphrasetext: 'pw'}), e, {mode: 'ecb'})"));
        // The same IV option object is passed to both calls.
        assertEquals("xyz", run("var iv = {initializationvector: '0123456789abcdef'};"
                + " c.decrypt('aes', p, c.encrypt('aes', p, 'xyz', iv), iv)"));
        // Decrypting with an unrelated random key fails with code 102.
        assertTrue(error("c.decrypt('aes', c.newKey('aes', 128), e, {mode: 'ecb'})").startsWith("102 "));
        // 100 is not an accepted AES key size.
        assertEquals("101 Invalid key size for voltmx.crypto.newKey()", error("c.newKey('aes', 100)"));
        assertEquals("100 Invalid number of arguments for voltmx.crypto.encrypt()", error("c.encrypt('aes')"));
        assertEquals("101 Invalid type of arguments for voltmx.crypto.encrypt()", error("c.encrypt('aes', 'notakey', 'x')"));
    }

    @Test
    public void hashesAreTheKnownDigestsOfTheInput() throws Exception {
        // Known SHA-256 and MD5 digests of abc; the algorithm name is matched in either case.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                run("voltmx.crypto.createHash('sha256', 'abc')"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", run("voltmx.crypto.createHash('MD5', 'abc')"));
        // The script hashes raw bytes made from base64, and the result must match Java's SHA-512
        // of abc.
        assertEquals(hex(MessageDigest.getInstance("SHA-512").digest("abc".getBytes())),
                run("voltmx.crypto.createHash('sha512', voltmx.convertToRawBytes('YWJj'))"));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("key".getBytes(), "HmacSHA256"));
        assertEquals(hex(mac.doFinal("msg".getBytes())), run("voltmx.crypto.createHMacHash('sha256', 'key', 'msg')"));
        // PBKDF2 with 1000 iterations and a 256-bit output, compared as hex.
        byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec("pw".toCharArray(), "salt".getBytes(), 1000, 256)).getEncoded();
        assertEquals(hex(derived), run("voltmx.crypto.createPBKDF2Key('sha256', 'pw', 'salt', 1000, 256)"));
        // 16 random bytes give 32 hex digits, and two calls differ.
        assertEquals(true, run("var r = voltmx.crypto.generateSecureRandom(16);"
                + " /^[0-9a-f]{32}$/.test(r) && r != voltmx.crypto.generateSecureRandom(16)"));
        assertEquals("101 Unsupported algorithm sha999 for voltmx.crypto.createHash()",
                error("voltmx.crypto.createHash('sha999', 'abc')"));
        // A length of 0 is rejected with error 101.
        assertEquals("101 Invalid type of arguments for voltmx.crypto.generateSecureRandom()",
                error("voltmx.crypto.generateSecureRandom(0)"));
    }

    @Test
    public void keyPairInTheKeyStoreEnciphersForItsAlias() throws Exception {
        // Encryption and decryption go by the alias a1 alone.
        assertEquals("secret", run("var c = voltmx.crypto; c.generateAsymmetricKeyPair('a1');"
                + " c.asymmetricDecrypt('a1', c.asymmetricEncrypt('a1', 'secret'))"));
        // The exported public key string can be passed instead of the alias when encrypting.
        assertEquals("by key", run("var pub = c.retrieveAsymmetricPublicKey('a1');"
                + " c.asymmetricDecrypt('a1', c.asymmetricEncrypt(pub, 'by key'))"));
        // For an unknown alias the message names both the alias and the call.
        assertEquals("101 No key pair a2 for voltmx.crypto.asymmetricDecrypt()", error("c.asymmetricDecrypt('a2', 'x')"));
        assertEquals("101 No key pair nokey for voltmx.crypto.asymmetricEncrypt()", error("c.asymmetricEncrypt('nokey', 'x')"));
    }

    @Test
    public void publicKeyFromAPemFileEnciphersWithRsa() throws Exception {
        // The exported public key is the body placed between the PEM header lines.
        String pub = (String) run("voltmx.crypto.generateAsymmetricKeyPair('p1'); voltmx.crypto.retrieveAsymmetricPublicKey('p1')");
        File pem = new File(KonyMain.getAppContext().getFilesDir(), "pub.pem");
        Files.writeString(pem.toPath(), "-----BEGIN PUBLIC KEY-----\n" + pub + "\n-----END PUBLIC KEY-----\n");
        RawBytes sealed = (RawBytes) run("voltmx.crypto.encrypt('rsa', voltmx.crypto.retrievePublicKey('" + pem + "'), 'hi', {})");
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // Decrypting in Java with RSA/ECB/PKCS1Padding and the p1 private key shows that the
        // script's rsa encryption uses that padding with the matching public key.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, ((KeyStore.PrivateKeyEntry) store.getEntry("p1", null)).getPrivateKey());
        assertEquals("hi", new String(rsa.doFinal(sealed.getBytes())));
        // A missing PEM file gives 101 with its path.
        assertTrue(error("voltmx.crypto.retrievePublicKey('none.pem')").startsWith("101 No public key at none.pem"));
    }

    @Test
    public void keychainKeepsDataEncipheredAndChecksItsArguments() throws Exception {
        // save returns 0, and retrieve gives the data back.
        assertEquals("0 s3cret", run("var s = keychain.save({identifier: 'id1', securedata: 's3cret'});"
                + " s + ' ' + keychain.retrieve({identifier: 'id1'}).securedata"));
        assertEquals("0 oaep", run("keychain.save({identifier: 'id2', securedata: 'oaep', encryptionPaddingType: 2})"
                + " + ' ' + keychain.retrieve({identifier: 'id2'}).securedata"));
        // The keychain's preferences file is named by the hashCode of the package name plus
        // KonyKeychain, computed here the same way.
        SharedPreferences prefs = KonyMain.getAppContext().getSharedPreferences(
                String.valueOf((KonyMain.getAppContext().getPackageName() + "KonyKeychain").hashCode()),
                Context.MODE_PRIVATE);
        // Stored values start with _1 for the default padding and with _2 for padding type 2.
        assertTrue(prefs.getString("id1", "").startsWith("_1"));
        assertTrue(prefs.getString("id2", "").startsWith("_2"));
        assertFalse(prefs.getAll().toString().contains("s3cret"));
        // Removing an identifier twice gives 0, then -25300; retrieving it afterwards gives an
        // empty object.
        assertEquals("0 -25300 0", run("keychain.remove({identifier: 'id1'}) + ' ' + keychain.remove({identifier: 'id1'})"
                + " + ' ' + Object.keys(keychain.retrieve({identifier: 'id1'})).length"));
        // new Array(n).join(s) gives n-1 copies of s, so 246 x characters here. Missing securedata
        // and a string instead of an object both give -50; the 246-character save gives -25311.
        assertEquals("-50 -50 -25311", run("keychain.save({identifier: 'id3'}) + ' ' + keychain.retrieve('id3')"
                + " + ' ' + keychain.save({identifier: 'id3', securedata: new Array(247).join('x')})"));
        // With padding type 2, 191 x characters give -25311, as do 130 é characters (260 bytes in
        // UTF-8) with the default padding.
        assertEquals("-25311 -25311", run("keychain.save({identifier: 'id3', securedata: new Array(192).join('x'),"
                + " encryptionPaddingType: 2}) + ' ' + keychain.save({identifier: 'id3', securedata: new Array(131).join('\u00e9')})"));
        // a fresh start (no key entry yet) whose key store cannot make the key pair of a new version
        Field entry = KeyChainManager.class.getDeclaredField("privateKeyEntry");
        // privateKeyEntry is static, so setting it on null clears the cached entry for the class.
        entry.setAccessible(true);
        entry.set(null, null);
        // Removing the provider takes it out of the JCA provider list, so no AndroidKeyStore
        // lookup can succeed; a save with padding type 3 then gives -36.
        Security.removeProvider("AndroidKeyStore");
        assertEquals("-36", run("'' + keychain.save({identifier: 'id4', securedata: 'b', encryptionPaddingType: 3})"));
    }
}
