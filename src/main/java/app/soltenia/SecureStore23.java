/*
 * Encrypts and decrypts strings with AES-256 in GCM mode, using a key kept in the Android Keystore
 * under one alias and created on first use. encrypt returns the Base64 IV and the Base64
 * ciphertext joined by '.', and decrypt splits that same format apart. A failed GCM tag check is
 * rethrown as TamperedException so the caller can tell it apart from other errors; every other
 * exception propagates unchanged.
 */
package app.soltenia;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SecureStore23 {
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "hermes_login_key";

    private SecureStore23() {}

    static String encrypt(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        // The cipher picks a fresh IV because init gets no parameters. The IV must be stored with
        // the ciphertext, because decrypt needs it back.
        byte[] iv = cipher.getIV();
        // With GCM, doFinal appends the authentication tag to the encrypted bytes, so the second
        // Base64 part holds both.
        byte[] cipherText = cipher.doFinal(plain.getBytes("UTF-8"));
        return Base64.encodeToString(iv, Base64.NO_WRAP)
                + "." + Base64.encodeToString(cipherText, Base64.NO_WRAP);
    }

    static String decrypt(String payload) throws Exception {
        int separator = payload.indexOf('.');
        // "separator <= 0" rejects both a missing '.' (indexOf returns -1) and an empty IV part
        // (the '.' at index 0).
        if (separator <= 0) throw new IllegalArgumentException("bad payload");
        byte[] iv = Base64.decode(payload.substring(0, separator), Base64.NO_WRAP);
        byte[] cipherText = Base64.decode(payload.substring(separator + 1), Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length here has to match the tag produced at encryption.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        try {
            return new String(cipher.doFinal(cipherText), "UTF-8");
        } catch (AEADBadTagException error) {
            // 只在 AEAD 标签校验失败时抛 TamperedException——caller（SecureStore）
            // 据此单独记一个"凭据被篡改"警告，而不是混进寻常的解密失败处理里。
            throw new TamperedException("凭据密文校验失败", error);
        }
    }

    /**
     * Loads the keystore on every call. If no secret key exists under the alias, it generates one
     * limited to GCM with no padding, so both cipher calls must keep using "AES/GCM/NoPadding".
     */
    private static SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        keyStore.load(null);
        KeyStore.Entry entry = keyStore.getEntry(KEY_ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
        generator.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    /**
     * A checked exception that keeps the AEADBadTagException as its cause.
     */
    static final class TamperedException extends Exception {
        private static final long serialVersionUID = 1L;

        TamperedException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
