package com.solvavo.vmintf;

import com.solvavo.js.api.KonyJSObject;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The static face of the running script VM, for libraries that make or hold script objects.
 */
public abstract class KonyJSVM {
    static KonyJavaScriptVM current;

    /** Makes a script object of the named native class and returns its Java peer. */
    public static KonyJSObject createJSObject(String className, Object[] args) {
        return (KonyJSObject) current.newObject(className, args);
    }

    /** Keeps the script object of the handle alive; returns the handle to dispose it with. */
    public static long createPersistent(long handle) {
        return current.pin(handle);
    }

    public static void disposePersistent(long handle) {
        current.unpin(handle);
    }

    /** Mode 1 enciphers data with the app's own key, mode 0 deciphers it again. */
    public static byte[] parseData(byte[] data, int mode, int kind) {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(
                    (current.appContext.getPackageName() + kind).getBytes("UTF-8"));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(key, 16, 16));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
