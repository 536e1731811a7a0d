/*
 * Stores string secrets in a private SharedPreferences file, encrypted with an RSA key pair kept
 * in the Android Keystore, and reports results as integer status codes or a LuaTable. Writes run
 * storeSecureData → encryptData → getPublicKey, and reads run getSecureData → decryptData →
 * getPrivateKeyEntry. Both key paths resolve a key alias through getOrCreateKeyAlias and create
 * the key pair on first use. Cipher version 2 uses OAEP with SHA-256 and every other version uses
 * PKCS#1 v1.5. Each positive version gets its own key pair, while zero and negative versions share
 * one. The preferences, the keystore and the last key entry are cached in static fields shared by
 * every call.
 */
package com.solvavo.js.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.vm.LuaTable;
import com.solvavo.vmintf.KonyJSVM;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.MGF1ParameterSpec;
import java.util.Calendar;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public final class KeyChainManager {
    /**
     * Holds the entry from the most recent successful lookup, whichever version it was for;
     * getPrivateKeyEntry overwrites it on each success.
     */
    private static KeyStore.PrivateKeyEntry privateKeyEntry;
    /**
     * Created lazily by getAndroidKeyStore; it stays null until the first call and also stays null
     * if getInstance throws.
     */
    private static KeyStore keyStore;
    /**
     * One lazily opened store holds both the encrypted values and the per-version alias records,
     * so caller identifiers share a key space with names such as "keystore_privatekey_alias_2".
     */
    private static SharedPreferences keyChainPrefs;

    /**
     * Returns 0 on success, -25311 when the UTF-8 input is too long, and -36 when encryption fails
     * or the commit does not succeed; any earlier value under the same identifier is overwritten.
     */
    static int storeSecureData(String identifier, String data, int cipherAlgoVersion) {
        // 245 is 256 - 11, the most a PKCS#1 v1.5 block of a 256-byte (2048-bit) RSA modulus can
        // carry, and 190 is 256 - 2 * 32 - 2 for OAEP with SHA-256 (version 2). The check counts
        // UTF-8 bytes, and longer input gets -25311 without touching storage.
        if (data.getBytes(StandardCharsets.UTF_8).length > (cipherAlgoVersion != 2 ? 245 : 190)) {
            return -25311;
        } else {
            // The result stays -36 unless both encryption and the commit succeed.
            int status = -36;
            String secureData = encryptData(data, cipherAlgoVersion);
            if (secureData != null) {
                SharedPreferences.Editor editor = getKeyChainSharedPreferences().edit();
                // Stored as "_" + cipher version digit + Base64 ciphertext
                editor.putString(identifier, "_" + cipherAlgoVersion + secureData);
                // commit writes synchronously and returns whether the values reached persistent
                // storage, which is what makes a success status possible here.
                if (editor.commit()) {
                    status = 0;
                }
            }

            return status;
        }
    }

    /**
     * Returns an empty LuaTable when the identifier is missing or decryption fails, and otherwise
     * a table with the "identifier" and "securedata" keys.
     */
    static LuaTable getSecureData(String identifier) {
        LuaTable luaTable = new LuaTable();
        String encryptedData = getKeyChainSharedPreferences().getString(identifier, null);
        // A value without the "_" prefix is read as version 1, so it is decrypted with the key
        // behind the alias record "keystore_privatekey_alias_1".
        int cipherAlgoVersion = 1;
        if (encryptedData != null && encryptedData.startsWith("_")) {
            // Only the single character after "_" is taken as the version, so "_2abc" gives
            // version 2 and ciphertext "abc"; a non-digit in that position makes parseInt throw
            // NumberFormatException.
            cipherAlgoVersion = Integer.parseInt(encryptedData.substring(1, 2));
            encryptedData = encryptedData.substring(2);
        }

        // When the identifier is missing, null is passed on here and decryptData returns null for
        // it.
        String decryptedData = decryptData(encryptedData, cipherAlgoVersion);
        if (decryptedData != null) {
            luaTable.setTable("identifier", identifier);
            luaTable.setTable("securedata", decryptedData);
        }

        return luaTable;
    }

    /**
     * Returns 0 when the value is removed, -25300 when nothing is stored under the identifier, and
     * -36 when the commit fails.
     */
    static int removeSecureData(String identifier) {
        int status;
        if (getKeyChainSharedPreferences().getString(identifier, null) != null) {
            SharedPreferences.Editor editor = getKeyChainSharedPreferences().edit();
            editor.remove(identifier);
            status = editor.commit() ? 0 : -36;
        } else {
            status = -25300;
        }

        return status;
    }

    /**
     * The file name is the decimal hashCode of the package name followed by "KonyKeychain". The
     * file is opened with MODE_PRIVATE and cached for the rest of the process.
     */
    private static SharedPreferences getKeyChainSharedPreferences() {
        if (keyChainPrefs == null) {
            String spName = KonyMain.getAppContext().getPackageName() + "KonyKeychain";
            keyChainPrefs = KonyMain.getAppContext()
                    .getSharedPreferences(spName.hashCode() + "", Context.MODE_PRIVATE);
        }

        return keyChainPrefs;
    }

    /**
     * Base64-decodes the ciphertext, decrypts it with the private key for the version, and decodes
     * the plaintext as UTF-8. Any caught crypto or I/O failure is logged and yields null, and this
     * includes the InvalidKeyException thrown when no key entry exists.
     */
    private static String decryptData(String encryptedData, int cipherAlgoVersion) {
        if (encryptedData != null) {
            Cipher c = null;

            try {
                if (cipherAlgoVersion != 2) {
                    c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    c.init(Cipher.DECRYPT_MODE, getPrivateKeyEntry(cipherAlgoVersion).getPrivateKey());
                } else {
                    c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                    // These OAEP parameters must match the ones in encryptData, SHA-256 for the
                    // main digest and SHA-1 for MGF1, or the padding check fails on decrypt.
                    OAEPParameterSpec oaepSpec = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
                    c.init(Cipher.DECRYPT_MODE, getPrivateKeyEntry(cipherAlgoVersion).getPrivateKey(), oaepSpec);
                }
                int nRead;
                CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(Base64.decode(encryptedData, Base64.DEFAULT)), c);
                BufferedInputStream ciphBufferedInputStream = new BufferedInputStream(cipherInputStream);

                ByteArrayOutputStream ciphByteArrayOutputStream;

                // Reads one byte at a time until the stream ends; CipherInputStream runs the
                // cipher's final step once the underlying input is used up.
                for (ciphByteArrayOutputStream = new ByteArrayOutputStream(); (nRead = ciphBufferedInputStream.read()) != -1; ) {
                    ciphByteArrayOutputStream.write((byte) nRead);
                }
                return ciphByteArrayOutputStream.toString("UTF-8");
            } catch (NoSuchAlgorithmException ex) {
                KonyApplication.getKonyLoggerInstance().log(2, "KonyKeyChainManager", Log.getStackTraceString(ex));
            } catch (NoSuchPaddingException ex) {
                KonyApplication.getKonyLoggerInstance().log(2, "KonyKeyChainManager", Log.getStackTraceString(ex));
            } catch (InvalidKeyException ex) {
                KonyApplication.getKonyLoggerInstance().log(2, "KonyKeyChainManager", Log.getStackTraceString(ex));
            } catch (IOException ex) {
                KonyApplication.getKonyLoggerInstance().log(2, "KonyKeyChainManager", Log.getStackTraceString(ex));
            } catch (InvalidAlgorithmParameterException ex) {
                KonyApplication.getKonyLoggerInstance().log(2, "KonyKeyChainManager", Log.getStackTraceString(ex));
            }
        }

        return null;
    }

    /**
     * Encrypts the UTF-8 bytes of plainData with the public key for the version and returns the
     * ciphertext as Base64, or logs any caught failure and returns null.
     */
    private static String encryptData(String plainData, int cipherAlgoVersion) {
        try {
            Cipher c;
            if (cipherAlgoVersion != 2) {
                c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                c.init(Cipher.ENCRYPT_MODE, getPublicKey(cipherAlgoVersion));
            } else {
                c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                OAEPParameterSpec oaepSpec = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
                c.init(Cipher.ENCRYPT_MODE, getPublicKey(cipherAlgoVersion), oaepSpec);
            }

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(byteArrayOutputStream, c);
            cipherOutputStream.write(plainData.getBytes("UTF-8"));
            // Closing the stream runs doFinal, which is what produces the RSA block, so the byte
            // array must be read only after this call.
            cipherOutputStream.close();
            byte[] vals = byteArrayOutputStream.toByteArray();
            // Base64.DEFAULT inserts line breaks into the output, and Base64.decode in decryptData
            // accepts them.
            return Base64.encodeToString(vals, Base64.DEFAULT);
        } catch (NoSuchAlgorithmException ex) {
            KonyApplication.getKonyLoggerInstance().log(2, "KonyKeyChainManager", Log.getStackTraceString(ex));
        } catch (NoSuchPaddingException ex) {
            KonyApplication.getKonyLoggerInstance().log(2, "KonyKeyChainManager", Log.getStackTraceString(ex));
        } catch (InvalidKeyException ex) {
            KonyApplication.getKonyLoggerInstance().log(2, "KonyKeyChainManager", Log.getStackTraceString(ex));
        } catch (IOException ex) {
            KonyApplication.getKonyLoggerInstance().log(2, "KonyKeyChainManager", Log.getStackTraceString(ex));
        } catch (InvalidAlgorithmParameterException ex){
            KonyApplication.getKonyLoggerInstance().log(2, "KonyKeyChainManager", Log.getStackTraceString(ex));
        }

        return null;
    }

    /**
     * The "AndroidKeyStore" instance must be loaded with a null parameter before any alias or
     * entry can be read from it.
     */
    private static KeyStore getAndroidKeyStore() {
        if (keyStore == null) {
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
            } catch (IOException ex) {
                KonyApplication.getKonyLoggerInstance().log(2, "KonyKeyChainManager", Log.getStackTraceString(ex));
            } catch (NoSuchAlgorithmException ex) {
                KonyApplication.getKonyLoggerInstance().log(2, "KonyKeyChainManager", Log.getStackTraceString(ex));
            } catch (CertificateException ex) {
                KonyApplication.getKonyLoggerInstance().log(2, "KonyKeyChainManager", Log.getStackTraceString(ex));
            } catch (KeyStoreException ex) {
                KonyApplication.getKonyLoggerInstance().log(2, "KonyKeyChainManager", Log.getStackTraceString(ex));
            }
        }

        return keyStore;
    }

    /**
     * Takes the public key from the entry's certificate, so an encryption call also creates the
     * key pair if it does not exist yet.
     */
    private static PublicKey getPublicKey(int cipherAlgoVersion) throws InvalidKeyException {
        KeyStore.PrivateKeyEntry privKeyEntry = getPrivateKeyEntry(cipherAlgoVersion);
        return privKeyEntry.getCertificate().getPublicKey();
    }

    /**
     * Maps the version to an alias record, for example version 2 to "keystore_privatekey_alias_2"
     * and version 0 to "keystore_privatekey_alias". getOrCreateKeyAlias turns that record into a
     * UUID, and the UUID is the actual keystore alias.
     */
    private static KeyStore.PrivateKeyEntry getPrivateKeyEntry(int cipherAlgoVersion) throws InvalidKeyException {

        try {
            String keystore_privatekey_alias = "keystore_privatekey_alias";
            if (cipherAlgoVersion > 0) {
                keystore_privatekey_alias += "_" + cipherAlgoVersion;
            }
            String uuid = getOrCreateKeyAlias(keystore_privatekey_alias);
            // A key pair is generated only once per UUID, and later calls reuse it.
            if (!getAndroidKeyStore().containsAlias(uuid)) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                Calendar startTime = Calendar.getInstance();
                startTime.add(Calendar.HOUR_OF_DAY, -26);
                Calendar endTime = Calendar.getInstance();
                endTime.add(Calendar.YEAR, 30);
                KeyGenParameterSpec spec;
                // Version 2 keys are authorized only for OAEP padding with a SHA-256 digest, and
                // other versions only for PKCS#1 v1.5 padding in ECB mode, matching the
                // transformations chosen in encryptData and decryptData.
                if (cipherAlgoVersion != 2) {
                    spec = new KeyGenParameterSpec.Builder(uuid, KeyProperties.PURPOSE_DECRYPT)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                            .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                            .build();
                } else {
                    spec = new KeyGenParameterSpec.Builder(uuid, KeyProperties.PURPOSE_DECRYPT)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                            .setDigests(KeyProperties.DIGEST_SHA256)
                            .build();
                }
                generator.initialize(spec);
                generator.generateKeyPair();
            }

            // The static field is replaced only on success. After an exception the method returns
            // the entry from an earlier call, or throws InvalidKeyException if none succeeded.
            privateKeyEntry = (KeyStore.PrivateKeyEntry) getAndroidKeyStore().getEntry(uuid, null);
        } catch (KeyStoreException ex) {
            KonyApplication.getKonyLoggerInstance().log(2, "KonyKeyChainManager", Log.getStackTraceString(ex));
        } catch (NoSuchAlgorithmException ex) {
            KonyApplication.getKonyLoggerInstance().log(2, "KonyKeyChainManager", Log.getStackTraceString(ex));
        } catch (NoSuchProviderException ex) {
            KonyApplication.getKonyLoggerInstance().log(2, "KonyKeyChainManager", Log.getStackTraceString(ex));
        } catch (UnrecoverableEntryException ex) {
            KonyApplication.getKonyLoggerInstance().log(2, "KonyKeyChainManager", Log.getStackTraceString(ex));
        } catch (InvalidAlgorithmParameterException ex) {
            KonyApplication.getKonyLoggerInstance().log(2, "KonyKeyChainManager", Log.getStackTraceString(ex));
        }

        if (privateKeyEntry == null) {
            throw new InvalidKeyException("No key entry for version " + cipherAlgoVersion);
        }
        return privateKeyEntry;
    }

    /**
     * Returns the plain UUID for an alias record and creates and stores one on first use. The
     * stored form is Base64 of KonyJSVM.parseData called with 1 and 2, and reading it back calls
     * parseData with 0 and 2 on the decoded bytes.
     */
    private static String getOrCreateKeyAlias(String aliasKey) {
        String uuid = null;
        if (getKeyChainSharedPreferences().getString(aliasKey, null) == null) {
            SharedPreferences.Editor editor = getKeyChainSharedPreferences().edit();
            try {
                uuid = UUID.randomUUID().toString();
                byte[] dataBytes = uuid.getBytes("UTF-8");
                byte[] parsedBytes = KonyJSVM.parseData(dataBytes, 1, 2);
                String encryptedData = Base64.encodeToString(parsedBytes, Base64.DEFAULT);
                editor.putString(aliasKey, encryptedData);
                // The new UUID is returned directly without being read back. If the record is
                // lost, a new UUID and a new key pair are created, and values encrypted under the
                // old pair no longer decrypt.
                editor.commit();
                return uuid;
            } catch (UnsupportedEncodingException ex) {
                KonyApplication.getKonyLoggerInstance().log(2, "KonyKeyChainManager", Log.getStackTraceString(ex));
            }
        }

        // Reached when a record already exists, or when UTF-8 encoding failed above.
        String encryptedData = getKeyChainSharedPreferences().getString(aliasKey, null);
        byte[] decryptedData = KonyJSVM.parseData(Base64.decode(encryptedData, Base64.DEFAULT), 0, 2);
        try {
            uuid = new String(decryptedData, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            KonyApplication.getKonyLoggerInstance().log(2, "KonyKeyChainManager", Log.getStackTraceString(ex));
        }

        return uuid;
    }
}
