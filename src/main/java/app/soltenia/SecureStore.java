/*
 * Keeps the login password and a cookie map in the "hermes_native" SharedPreferences file, and
 * writes both only as ciphertext produced by SecureStore23. A password is stored under "password"
 * as "enc1:" plus the cipher payload. Cookies are serialized to JSON and stored as "cenc1:" plus
 * the payload. When loading, a password without "enc1:" is read once and rewritten encrypted,
 * while a cookie value without "cenc1:" is deleted. Encryption and decryption failures are
 * recorded as boolean flags that callers can query, and a later successful save or clear() resets
 * them.
 */
package app.soltenia;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.soltenia.core.Json;

import java.util.LinkedHashMap;
import java.util.Map;

final class SecureStore {
    private static final String TAG = "SecureStore";

    private static final String KEY_COOKIES = "auth_cookies";
    /**
     * Package-visible flag keys, each holding a boolean in the same preferences file as the
     * credentials.
     */
    static final String KEY_PLAIN_WARN = "cred_plain_warn";
    static final String KEY_ENCRYPT_FAILED = "cred_encrypt_failed";
    static final String KEY_DECRYPT_FAILED = "cred_decrypt_failed";
    /**
     * The prefixes tell the loaders how a stored string was written: "enc1:" marks an encrypted
     * password, "plain:" a clear-text one, and "cenc1:" encrypted cookie JSON.
     */
    private static final String PREFIX_ENC = "enc1:";
    private static final String PREFIX_PLAIN = "plain:";
    private static final String PREFIX_CENC = "cenc1:";

    private SecureStore() {}

    /**
     * Returns false only when encryption throws. A null or empty password clears the stored value
     * and both failure flags, and returns true.
     */
    static boolean savePassword(Context context, String plain) {
        SharedPreferences preferences = context.getSharedPreferences("hermes_native", Context.MODE_PRIVATE);
        String value = plain == null ? "" : plain;
        if (value.isEmpty()) {
            preferences.edit()
                    .remove("password")
                    .remove(KEY_ENCRYPT_FAILED)
                    .remove(KEY_DECRYPT_FAILED)
                    .apply();
            return true;
        }
        try {
            // Encryption runs before the editor is opened, so a throw leaves nothing half-written.
            // The catch then removes any earlier password, so it is not kept alongside the failure
            // flag.
            String encoded = PREFIX_ENC + SecureStore23.encrypt(value);
            preferences.edit()
                    .putString("password", encoded)
                    .remove(KEY_ENCRYPT_FAILED)
                    .remove(KEY_DECRYPT_FAILED)
                    .remove(KEY_PLAIN_WARN)
                    .apply();
            return true;
        } catch (Throwable error) {
            // 加密失败绝不回退明文：丢弃本次凭据并记标志，提示用户重新输入。
            preferences.edit()
                    .remove("password")
                    .putBoolean(KEY_ENCRYPT_FAILED, true)
                    .apply();
            Log.w(TAG, "凭据加密失败，已拒绝保存明文", error);
            return false;
        }
    }

    /**
     * Returns the clear password, or "" when none is usable. Every failure path also deletes the
     * stored value, so a repeat call returns "" without trying to decrypt again.
     */
    static String loadPassword(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("hermes_native", Context.MODE_PRIVATE);
        String value = preferences.getString("password", "");
        if (value == null || value.isEmpty()) return "";
        if (value.startsWith(PREFIX_ENC)) {
            // AEAD 标签校验失败更像密文被篡改——单独抓 TamperedException 记一个 flag，
            // 而不是当成普通损坏处理掉。
            try {
                return SecureStore23.decrypt(value.substring(PREFIX_ENC.length()));
            } catch (SecureStore23.TamperedException error) {
                preferences.edit()
                        .remove("password")
                        .putBoolean(KEY_DECRYPT_FAILED, true)
                        .apply();
                Log.w(TAG, "凭据密文校验失败（可能被篡改）");
                return "";
            } catch (Throwable error) {
                // Any other failure, such as a payload without a '.' separator, deletes the value
                // but sets no flag.
                preferences.edit().remove("password").apply();
                Log.w(TAG, "凭据解密失败，已清除", error);
                return "";
            }
        }
        // An explicit "plain:" prefix and a value with no known prefix are both treated as clear
        // text. For example, stored "plain:abc" returns "abc" and is rewritten with the "enc1:"
        // prefix.
        if (value.startsWith(PREFIX_PLAIN)) return migrateLegacyPlaintext(preferences, value.substring(PREFIX_PLAIN.length()));
        // 兼容最早版本：密码裸存。一次性读出并升级成密文后清除明文（绝不长期留存）。
        return migrateLegacyPlaintext(preferences, value);
    }

    // 升级/兼容老明文凭据：能加密就落盘密文并清除警告，否则干脆不保存（绝不留明文）。
    private static String migrateLegacyPlaintext(SharedPreferences preferences, String legacy) {
        // A bare "plain:" with nothing after it arrives here empty and is just removed.
        if (legacy == null || legacy.isEmpty()) {
            preferences.edit().remove("password").apply();
            return "";
        }
        try {
            String encoded = PREFIX_ENC + SecureStore23.encrypt(legacy);
            preferences.edit()
                    .putString("password", encoded)
                    .remove(KEY_PLAIN_WARN)
                    .remove(KEY_DECRYPT_FAILED)
                    .remove(KEY_ENCRYPT_FAILED)
                    .apply();
            Log.i(TAG, "已把遗留明文凭据升级为 Keystore 密文");
            // The caller still gets the clear value for this session, while only the ciphertext is
            // persisted.
            return legacy;
        } catch (Throwable error) {
            // If encryption fails, the credential is lost: the value is deleted, "" is returned
            // and the encrypt-failed flag tells the UI to ask again.
            preferences.edit()
                    .remove("password")
                    .remove(KEY_PLAIN_WARN)
                    .putBoolean(KEY_ENCRYPT_FAILED, true)
                    .apply();
            Log.w(TAG, "遗留明文凭据升级失败，已删除并要求重新输入", error);
            return "";
        }
    }

    /**
     * A null or empty map removes the stored cookies and counts as success. Returns false only
     * when serialization or encryption throws.
     */
    static boolean saveCookies(Context context, Map<String, String> cookies) {
        SharedPreferences preferences = context.getSharedPreferences("hermes_native", Context.MODE_PRIVATE);
        if (cookies == null || cookies.isEmpty()) {
            preferences.edit().remove(KEY_COOKIES).apply();
            return true;
        }
        try {
            // Copying into a LinkedHashMap keeps the input map's iteration order for
            // serialization.
            String json = Json.str(new LinkedHashMap<>(cookies));
            preferences.edit().putString(KEY_COOKIES, PREFIX_CENC + SecureStore23.encrypt(json)).apply();
            return true;
        } catch (Throwable error) {
            // 加密失败时直接丢弃 cookie，不写明文。
            preferences.edit().remove(KEY_COOKIES).apply();
            Log.w(TAG, "cookie 加密失败，已丢弃（不写明文）", error);
            return false;
        }
    }

    /**
     * Always returns a new mutable map, which is empty when nothing is stored or any step fails.
     */
    static Map<String, String> loadCookies(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("hermes_native", Context.MODE_PRIVATE);
        String value = preferences.getString(KEY_COOKIES, "");
        Map<String, String> cookies = new LinkedHashMap<>();
        if (value == null || value.isEmpty()) return cookies;
        if (!value.startsWith(PREFIX_CENC)) {
            // 拒绝回读任何非密文值——遗留的明文 cookie 一律清除。
            preferences.edit().remove(KEY_COOKIES).apply();
            return cookies;
        }
        try {
            Map<String, Object> values = Json.obj(SecureStore23.decrypt(value.substring(PREFIX_CENC.length())));
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                // Entries with null values are skipped, and other values are turned into strings
                // with String.valueOf.
                if (entry.getValue() != null) cookies.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        } catch (Throwable error) {
            preferences.edit().remove(KEY_COOKIES).apply();
            Log.w(TAG, "cookie 解密失败，已清除", error);
            // Clearing discards any entries added before the failure, so callers never get a
            // partial map.
            cookies.clear();
        }
        return cookies;
    }

    static void clearCookies(Context context) {
        context.getSharedPreferences("hermes_native", Context.MODE_PRIVATE).edit().remove(KEY_COOKIES).apply();
    }

    // 读取凭据相关的三个警告标志。
    static boolean plaintextWarning(Context context) {
        return context.getSharedPreferences("hermes_native", Context.MODE_PRIVATE).getBoolean(KEY_PLAIN_WARN, false);
    }

    static boolean encryptFailed(Context context) {
        return context.getSharedPreferences("hermes_native", Context.MODE_PRIVATE).getBoolean(KEY_ENCRYPT_FAILED, false);
    }

    static boolean decryptFailed(Context context) {
        return context.getSharedPreferences("hermes_native", Context.MODE_PRIVATE).getBoolean(KEY_DECRYPT_FAILED, false);
    }

    /**
     * Removes the password and all three flags but leaves cookies alone; clearCookies removes
     * those.
     */
    static void clear(Context context) {
        context.getSharedPreferences("hermes_native", Context.MODE_PRIVATE).edit()
                .remove("password")
                .remove(KEY_ENCRYPT_FAILED)
                .remove(KEY_DECRYPT_FAILED)
                .remove(KEY_PLAIN_WARN)
                .apply();
    }
}
