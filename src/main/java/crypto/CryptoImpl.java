/*
 * Implements script-callable crypto functions that take an Object[] of script arguments and return
 * an Object[] of results, or null for no result. Each public method first reads and checks its
 * arguments through arg, string, bytes or key, which throw error 100 or 101 before any crypto
 * work. Security exceptions are then wrapped as 102 through failed. Symmetric keys travel as Java
 * Key objects: newKey makes them, saveKey, readKey and deleteKey persist them, and encrypt and
 * decrypt use them with ciphers built by cipher and init. Hashes, HMACs, PBKDF2 keys and random
 * bytes come back as lowercase hex, while key-store RSA pairs are named by alias and their outputs
 * are Base64.
 */
package crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.solvavo.api.io.RawBytes;
import com.solvavo.api.util.CommonUtil;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaTable;
import com.solvavo.vmintf.KonyJSVM;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * voltmx.crypto on javax.crypto and java.security. Keys are script objects holding a Java key;
 * saved keys are kept enciphered in the app's preferences; key pairs live in the Android key store
 * under an alias. Errors: 100 for missing arguments, 101 for an argument of a wrong type or value,
 * 102 when the operation itself fails (such as deciphering with the wrong key).
 */
public final class CryptoImpl {
    /** Set when the app property UseCryptoLibrary is "true". */
    public static boolean useCryptoLibrary;

    /**
     * Provider name of the Android key store; keyStore() loads it and generateAsymmetricKeyPair
     * creates pairs in it.
     */
    private static final String KEY_STORE = "AndroidKeyStore";
    /**
     * Used only by the key-store pair operations; encrypt and decrypt with "rsa" build a PKCS#1
     * cipher instead.
     */
    private static final String RSA = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    /**
     * Passed explicitly to init, so asymmetricEncrypt and asymmetricDecrypt both use SHA-256 as
     * the OAEP digest, MGF1 over SHA-1 and an empty label. The two sides must use the same
     * parameters, or deciphering fails with 102.
     */
    private static final OAEPParameterSpec OAEP =
            new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
    /**
     * One generator serves AES key generation, random IVs and generateSecureRandom.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * Used by the instance methods that reach the saved-key preferences or the app's assets; the
     * static methods work without it.
     */
    private final Context context;

    public CryptoImpl(Context context) {
        this.context = context;
    }

    // ---- arguments

    private static Object arg(Object[] args, int i, String method) {
        // A Java null and the script nil both count as missing, so an explicit nil argument gives
        // 100, not 101. Once this passes, args is known to be non-null.
        if (args == null || args.length <= i || args[i] == null || args[i] == com.solvavo.vm.LuaNil.nil) {
            throw new LuaError(100, "Error", "Invalid number of arguments for voltmx.crypto." + method + "()");
        }
        return args[i];
    }

    private static String string(Object[] args, int i, String method) {
        Object value = arg(args, i, method);
        // Only a real String passes; numbers and tables are not converted and give 101.
        if (!(value instanceof String)) {
            throw invalid(method);
        }
        return (String) value;
    }

    private static LuaError invalid(String method) {
        return new LuaError(101, "Error", "Invalid type of arguments for voltmx.crypto." + method + "()");
    }

    private static LuaError failed(String method, Exception e) {
        return new LuaError(102, "Error", "voltmx.crypto." + method + "() failed: " + e.getMessage());
    }

    /** Text as UTF-8, or the bytes of RawBytes. */
    private static byte[] bytes(Object[] args, int i, String method) {
        Object value = arg(args, i, method);
        // Text is encoded as UTF-8, so "é" contributes two bytes.
        if (value instanceof String) {
            return ((String) value).getBytes(StandardCharsets.UTF_8);
        }
        // A RawBytes whose bytes are null falls through to 101, like any other wrong type.
        if (value instanceof RawBytes && ((RawBytes) value).getBytes() != null) {
            return ((RawBytes) value).getBytes();
        }
        throw invalid(method);
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            // %02x formats a byte as unsigned, so -1 becomes "ff" and 10 becomes "0a". The output
            // is always two characters per byte, for example 32 characters for 16 bytes.
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    /** md5, sha1, sha224, sha256, sha384 or sha512 as its JCA name part ("MD5", "SHA-256"). */
    private static String digest(String algo, String method) {
        // The root locale keeps the lowercasing the same on every device language, so "SHA256"
        // matches everywhere.
        String name = algo.toLowerCase(Locale.ROOT);
        if (name.equals("md5")) {
            return "MD5";
        }
        // Only these exact names match: "sha256" becomes "SHA-256" by taking the text after "sha",
        // while "sha-256" or "sha3" fall through to 101.
        if (name.matches("sha(1|224|256|384|512)")) {
            return "SHA-" + name.substring(3);
        }
        throw new LuaError(101, "Error", "Unsupported algorithm " + algo + " for voltmx.crypto." + method + "()");
    }

    // ---- keys and ciphers

    /**
     * newKey("aes", bits) makes a random AES key; newKey("passphrase", bits, {passphrasetext})
     * derives one from the text (its SHA-256, cut to the size). Bits are 128, 192 or 256.
     */
    public Object[] newKey(Object[] args) {
        String algo = string(args, 0, "newKey").toLowerCase(Locale.ROOT);
        // The size goes through convertToType and is read as a Double. A null result becomes size
        // 0 and fails the check below, and a fraction is truncated, so 128.9 is accepted as 128.
        Object bits = CommonUtil.convertToType(arg(args, 1, "newKey"), 1);
        int size = bits == null ? 0 : ((Double) bits).intValue();
        // The size is checked before the algorithm name, so an unknown algorithm with a bad size
        // reports the key-size error.
        if (size != 128 && size != 192 && size != 256) {
            throw new LuaError(101, "Error", "Invalid key size for voltmx.crypto.newKey()");
        }
        try {
            if (algo.equals("aes")) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(size, random);
                return new Object[]{generator.generateKey()};
            }
            if (algo.equals("passphrase")) {
                Object props = arg(args, 2, "newKey");
                // props must be a table whose passphrasetext field is a string; a missing field or
                // any other type gives 101.
                Object text = props instanceof LuaTable ? ((LuaTable) props).getTable("passphrasetext") : null;
                if (!(text instanceof String)) {
                    throw invalid("newKey");
                }
                // The SHA-256 digest is always 32 bytes, and size / 8 keeps its first 16, 24 or
                // 32. For example, 192 bits keeps bytes 0 to 23, and the same text and size always
                // give the same key.
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(((String) text).getBytes(StandardCharsets.UTF_8));
                return new Object[]{new SecretKeySpec(hash, 0, size / 8, "AES")};
            }
        } catch (GeneralSecurityException e) {
            throw failed("newKey", e);
        }
        throw new LuaError(101, "Error", "Unsupported algorithm " + algo + " for voltmx.crypto.newKey()");
    }

    private SharedPreferences keys() {
        // A private preferences file that holds the saved keys, indexed by the ids saveKey
        // returns.
        return context.getSharedPreferences("KonyCryptoKeys", Context.MODE_PRIVATE);
    }

    /** saveKey(name, key): keeps the key and gives the id that readKey and deleteKey take. */
    public Object[] saveKey(Object[] args) {
        String name = string(args, 0, "saveKey");
        Object key = arg(args, 1, "saveKey");
        if (!(key instanceof SecretKey)) {
            throw invalid("saveKey");
        }
        // The random UUID makes every save a new entry. Saving twice under one name gives two ids,
        // and both stay until deleted; readKey needs the full id, not the name.
        String id = name + "_" + UUID.randomUUID();
        // parseData with arguments 1, 1 transforms the encoded key bytes before storage, and
        // readKey reverses it with 0, 1. The two calls must stay paired, or stored keys stop
        // reading back.
        byte[] sealed = KonyJSVM.parseData(((SecretKey) key).getEncoded(), 1, 1);
        // commit writes synchronously, so the returned id can be read at once.
        keys().edit().putString(id, Base64.encodeToString(sealed, Base64.NO_WRAP)).commit();
        return new Object[]{id};
    }

    /** The saved key of the id, or nothing. */
    public Object[] readKey(Object[] args) {
        String sealed = keys().getString(string(args, 0, "readKey"), null);
        if (sealed == null) {
            // An unknown id gives null, which the script sees as no result rather than an error.
            return null;
        }
        // The rebuilt key is always labelled AES, matching the only kind of key newKey produces.
        return new Object[]{new SecretKeySpec(KonyJSVM.parseData(Base64.decode(sealed, Base64.NO_WRAP), 0, 1), "AES")};
    }

    public Object[] deleteKey(Object[] args) {
        // Removing an id that was never saved does nothing and raises no error.
        keys().edit().remove(string(args, 0, "deleteKey")).commit();
        return null;
    }

    /**
     * The public key in an X.509 certificate or a PEM public key, from a file path or the app's
     * assets.
     */
    public Object[] retrievePublicKey(Object[] args) {
        String path = string(args, 0, "retrievePublicKey");
        byte[] data;
        // A path that names an existing file is read from the file system; anything else is opened
        // from the assets. A failure on either is reported as 101, not 102.
        try (InputStream in = new File(path).isFile() ? new FileInputStream(path) : context.getAssets().open(path)) {
            data = in.readAllBytes();
        } catch (IOException e) {
            throw new LuaError(101, "Error", "No public key at " + path + " for voltmx.crypto.retrievePublicKey()");
        }
        try {
            // ASCII text is only used to spot a PEM public-key header. Data without that header,
            // in DER or PEM form, goes to the certificate parser.
            String text = new String(data, StandardCharsets.US_ASCII);
            if (text.contains("-----BEGIN PUBLIC KEY-----")) {
                // Removes every "-----...-----" marker and all whitespace, leaving the Base64
                // body, which publicKey reads as an RSA X.509 key.
                String body = text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
                return new Object[]{publicKey(body)};
            }
            return new Object[]{CertificateFactory.getInstance("X.509")
                    .generateCertificate(new java.io.ByteArrayInputStream(data)).getPublicKey()};
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw failed("retrievePublicKey", e);
        }
    }

    private static PublicKey publicKey(String base64) throws GeneralSecurityException {
        // Base64 DEFAULT accepts line breaks. A body that is not an RSA SubjectPublicKeyInfo fails
        // in the factory.
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64, Base64.DEFAULT)));
    }

    /**
     * encrypt(algo, key, data, props): "aes" with props mode (default CBC), padding (default
     * PKCS5Padding) and initializationvector (default random, then put before the result), or
     * "rsa" with a public key. Gives RawBytes.
     */
    public Object[] encrypt(Object[] args) {
        String algo = string(args, 0, "encrypt");
        Key key = key(args, "encrypt");
        // Arguments are checked in the order algorithm, key, data, so the first bad one decides
        // the error.
        byte[] data = bytes(args, 2, "encrypt");
        try {
            Cipher cipher = cipher(algo, args, "encrypt");
            // A given initializationvector is used as its UTF-8 bytes. For AES/CBC it must come to
            // exactly 16 bytes, or init fails with 102.
            byte[] iv = iv(args);
            // Only CBC without a given IV gets a fresh random IV, which is put before the
            // ciphertext so decrypt can find it. For example, 5 bytes of data pad to 16 and the
            // result is 32 bytes.
            if (cipher.getAlgorithm().startsWith("AES/CBC") && iv == null) {
                iv = new byte[16];
                random.nextBytes(iv);
                byte[] out = init(cipher, Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
                byte[] joined = new byte[16 + out.length];
                System.arraycopy(iv, 0, joined, 0, 16);
                System.arraycopy(out, 0, joined, 16, out.length);
                return new Object[]{new RawBytes(joined, 0)};
            }
            // Every other case returns the bare ciphertext; a caller-supplied IV is not included
            // and must be passed again to decrypt.
            return new Object[]{new RawBytes(init(cipher, Cipher.ENCRYPT_MODE, key, iv).doFinal(data), 0)};
        } catch (GeneralSecurityException e) {
            throw failed("encrypt", e);
        }
    }

    /** decrypt(algo, key, data, props) with the same props as encrypt; gives the text. */
    public Object[] decrypt(Object[] args) {
        String algo = string(args, 0, "decrypt");
        Key key = key(args, "decrypt");
        byte[] data = bytes(args, 2, "decrypt");
        try {
            Cipher cipher = cipher(algo, args, "decrypt");
            byte[] iv = iv(args);
            int offset = 0;
            // Mirrors encrypt: with CBC and no IV property, the first 16 bytes are the IV and the
            // rest is the ciphertext.
            if (cipher.getAlgorithm().startsWith("AES/CBC") && iv == null) {
                // Input too short to hold an IV is rejected as 101 before any cipher work.
                if (data.length < 16) {
                    throw new LuaError(101, "Error", "Invalid data for voltmx.crypto.decrypt()");
                }
                iv = java.util.Arrays.copyOf(data, 16);
                offset = 16;
            }
            byte[] out = init(cipher, Cipher.DECRYPT_MODE, key, iv).doFinal(data, offset, data.length - offset);
            // The plaintext is decoded as UTF-8, so text given to encrypt comes back as the same
            // string.
            return new Object[]{new String(out, StandardCharsets.UTF_8)};
        } catch (GeneralSecurityException e) {
            throw failed("decrypt", e);
        }
    }

    private static Key key(Object[] args, String method) {
        Object key = arg(args, 1, method);
        // Any java.security.Key passes here, so a public key from retrievePublicKey serves "rsa"
        // and a newKey result serves "aes".
        if (!(key instanceof Key)) {
            throw invalid(method);
        }
        return (Key) key;
    }

    private static Object prop(Object[] args, String name) {
        // Properties are the optional fourth argument. A missing or non-table value, or an entry
        // that is not a string, reads as null, which means the default. args is non-null here
        // because each caller has already read a later index through arg.
        Object props = args.length > 3 ? args[3] : null;
        Object value = props instanceof LuaTable ? ((LuaTable) props).getTable(name) : null;
        return value instanceof String ? value : null;
    }

    private static byte[] iv(Object[] args) {
        Object iv = prop(args, "initializationvector");
        return iv == null ? null : ((String) iv).getBytes(StandardCharsets.UTF_8);
    }

    private static Cipher cipher(String algo, Object[] args, String method) throws GeneralSecurityException {
        switch (algo.toLowerCase(Locale.ROOT)) {
            case "aes":
                Object mode = prop(args, "mode");
                Object padding = prop(args, "padding");
                // The mode is uppercased but the padding is passed as given, so mode "ecb" with no
                // padding gives "AES/ECB/PKCS5Padding". An unknown name fails in getInstance with
                // 102.
                return Cipher.getInstance("AES/" + (mode == null ? "CBC" : ((String) mode).toUpperCase(Locale.ROOT))
                        + "/" + (padding == null ? "PKCS5Padding" : padding));
            case "rsa":
                // The "rsa" path ignores the mode and padding properties, and init drops any IV
                // because the name contains "/ECB/".
                return Cipher.getInstance("RSA/ECB/PKCS1Padding");
            default:
                throw new LuaError(101, "Error", "Unsupported algorithm " + algo + " for voltmx.crypto." + method + "()");
        }
    }

    private static Cipher init(Cipher cipher, int mode, Key key, byte[] iv) throws GeneralSecurityException {
        // ECB transformations take no IV, so a supplied one is dropped instead of being passed to
        // init.
        if (iv != null && !cipher.getAlgorithm().contains("/ECB/")) {
            cipher.init(mode, key, new IvParameterSpec(iv));
        } else {
            cipher.init(mode, key);
        }
        return cipher;
    }

    // ---- hashes and random values

    /** createHash(algo, data): the digest in hex. */
    public Object[] createHash(Object[] args) {
        // A missing algorithm gives 100, and an unsupported one gives 101 before the data is even
        // checked.
        String algo = digest(string(args, 0, "createHash"), "createHash");
        byte[] data = bytes(args, 1, "createHash");
        try {
            return new Object[]{hex(MessageDigest.getInstance(algo).digest(data))};
        } catch (GeneralSecurityException e) {
            throw failed("createHash", e);
        }
    }

    /** createHMacHash(algo, key, data): the HMAC in hex; the key is text or a key object. */
    public Object[] createHMacHash(Object[] args) {
        // "sha256" maps to "SHA-256" and, with the hyphen removed, to "HmacSHA256"; "md5" gives
        // "HmacMD5".
        String algo = "Hmac" + digest(string(args, 0, "createHMacHash"), "createHMacHash").replace("-", "");
        Object key = arg(args, 1, "createHMacHash");
        byte[] data = bytes(args, 2, "createHMacHash");
        // A SecretKey contributes its encoded bytes. Otherwise the argument must be text or
        // RawBytes, so a public key gives 101.
        byte[] keyBytes = key instanceof SecretKey ? ((SecretKey) key).getEncoded() : bytes(args, 1, "createHMacHash");
        try {
            Mac mac = Mac.getInstance(algo);
            mac.init(new SecretKeySpec(keyBytes, algo));
            return new Object[]{hex(mac.doFinal(data))};
        } catch (GeneralSecurityException e) {
            throw failed("createHMacHash", e);
        }
    }

    /** createPBKDF2Key(algo, password, salt, iterations, bits): the derived key in hex. */
    public Object[] createPBKDF2Key(Object[] args) {
        // For example, "sha1" gives "PBKDF2WithHmacSHA1". A name the provider lacks fails in
        // getInstance with 102.
        String algo = "PBKDF2WithHmac" + digest(string(args, 0, "createPBKDF2Key"), "createPBKDF2Key").replace("-", "");
        String password = string(args, 1, "createPBKDF2Key");
        byte[] salt = bytes(args, 2, "createPBKDF2Key");
        Object iterations = CommonUtil.convertToType(arg(args, 3, "createPBKDF2Key"), 1);
        Object bits = CommonUtil.convertToType(arg(args, 4, "createPBKDF2Key"), 1);
        // Iterations below 1 or fewer than 8 bits give 101. Fractions are truncated later, so 8.5
        // bits become 8.
        if (iterations == null || bits == null || (Double) iterations < 1 || (Double) bits < 8) {
            throw invalid("createPBKDF2Key");
        }
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt,
                    ((Double) iterations).intValue(), ((Double) bits).intValue());
            // The result has bits / 8 bytes, so 256 bits give 32 bytes and 64 hex characters.
            return new Object[]{hex(SecretKeyFactory.getInstance(algo).generateSecret(spec).getEncoded())};
        } catch (GeneralSecurityException e) {
            throw failed("createPBKDF2Key", e);
        }
    }

    /** generateSecureRandom(length): that many random bytes, in hex. */
    public static Object[] generateSecureRandom(Object[] args) {
        Object length = CommonUtil.convertToType(arg(args, 0, "generateSecureRandom"), 1);
        // A length below 1 or one that cannot be converted gives 101. For example, 16 gives 16
        // random bytes and 32 hex characters.
        if (length == null || (Double) length < 1) {
            throw invalid("generateSecureRandom");
        }
        byte[] bytes = new byte[((Double) length).intValue()];
        random.nextBytes(bytes);
        return new Object[]{hex(bytes)};
    }

    // ---- key pairs in the key store

    private static KeyStore keyStore() throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance(KEY_STORE);
        // The Android key store must be loaded with null before it can be queried; a new instance
        // is made on every call.
        store.load(null);
        return store;
    }

    private static KeyStore.PrivateKeyEntry entry(String alias, String method) {
        try {
            KeyStore store = keyStore();
            // A missing alias gives 101. This LuaError is unchecked, so it passes through the
            // catch, which only takes security and I/O exceptions.
            if (!store.containsAlias(alias)) {
                throw new LuaError(101, "Error", "No key pair " + alias + " for voltmx.crypto." + method + "()");
            }
            // The cast assumes the alias holds a key pair, which is what generateAsymmetricKeyPair
            // creates.
            return (KeyStore.PrivateKeyEntry) store.getEntry(alias, null);
        } catch (GeneralSecurityException | IOException e) {
            throw failed(method, e);
        }
    }

    /** generateAsymmetricKeyPair(alias): makes an RSA key pair in the key store under the alias. */
    public static Object[] generateAsymmetricKeyPair(Object[] args) {
        String alias = string(args, 0, "generateAsymmetricKeyPair");
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEY_STORE);
            // The pair is restricted to encrypt and decrypt with OAEP padding and a SHA-256
            // digest, matching the RSA transformation above.
            generator.initialize(new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build());
            generator.generateKeyPair();
            // Returns nothing; the pair stays in the key store and is reached only through its
            // alias.
            return null;
        } catch (GeneralSecurityException e) {
            throw failed("generateAsymmetricKeyPair", e);
        }
    }

    /** The public key of the alias's pair, Base64 X.509. */
    public static Object[] retrieveAsymmetricPublicKey(Object[] args) {
        PublicKey key = entry(string(args, 0, "retrieveAsymmetricPublicKey"), "retrieveAsymmetricPublicKey")
                .getCertificate().getPublicKey();
        // getEncoded gives the X.509 SubjectPublicKeyInfo, so this Base64 is exactly what
        // asymmetricEncrypt accepts back through publicKey.
        return new Object[]{Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)};
    }

    /**
     * asymmetricEncrypt(aliasOrPublicKey, text): RSA-OAEP with the pair of the alias, or with a
     * Base64 public key such as retrieveAsymmetricPublicKey gives; the result in Base64.
     */
    public Object[] asymmetricEncrypt(Object[] args) {
        String target = string(args, 0, "asymmetricEncrypt");
        byte[] data = bytes(args, 1, "asymmetricEncrypt");
        try {
            KeyStore store = keyStore();
            PublicKey key;
            // An existing alias is chosen before any parsing, so text that is both an alias and
            // valid Base64 is always treated as the alias.
            if (store.containsAlias(target)) {
                key = store.getCertificate(target).getPublicKey();
            } else {
                try {
                    // Text that is neither an alias nor a Base64 RSA public key gives 101, and
                    // that LuaError escapes the outer catch.
                    key = publicKey(target);
                } catch (GeneralSecurityException | IllegalArgumentException e) {
                    throw new LuaError(101, "Error", "No key pair " + target + " for voltmx.crypto.asymmetricEncrypt()");
                }
            }
            Cipher cipher = Cipher.getInstance(RSA);
            cipher.init(Cipher.ENCRYPT_MODE, key, OAEP);
            // OAEP limits the input to the modulus size minus 66 bytes. For a 2048-bit key that is
            // 190 bytes, and longer data fails with 102.
            return new Object[]{Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP)};
        } catch (GeneralSecurityException | IOException e) {
            throw failed("asymmetricEncrypt", e);
        }
    }

    /** asymmetricDecrypt(alias, base64): the text, deciphered with the alias's private key. */
    public static Object[] asymmetricDecrypt(Object[] args) {
        // The alias is checked before the data argument, so a missing pair is reported even when
        // the data is also bad.
        KeyStore.PrivateKeyEntry entry = entry(string(args, 0, "asymmetricDecrypt"), "asymmetricDecrypt");
        String data = string(args, 1, "asymmetricDecrypt");
        try {
            Cipher cipher = Cipher.getInstance(RSA);
            cipher.init(Cipher.DECRYPT_MODE, entry.getPrivateKey(), OAEP);
            // Invalid Base64 throws IllegalArgumentException and is reported as 102, the same as a
            // wrong key.
            return new Object[]{new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), StandardCharsets.UTF_8)};
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw failed("asymmetricDecrypt", e);
        }
    }
}
