/* Standard Base64 with padding and no line breaks; java.util.Base64 needs API 26. */
package app.soltenia.core;

public final class B64 {
    private static final char[] A = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private B64() {}

    public static String encode(byte[] d) {
        // Each started group of three bytes becomes four characters. For example, 5 bytes give (5
        // + 2) / 3 * 4 = 8.
        StringBuilder sb = new StringBuilder((d.length + 2) / 3 * 4);
        for (int i = 0; i < d.length; i += 3) {
            // Packs up to three bytes into 24 bits, with absent bytes as zero; & 0xff keeps
            // negative bytes from sign-extending.
            int n = (d[i] & 0xff) << 16 | (i + 1 < d.length ? (d[i + 1] & 0xff) << 8 : 0) | (i + 2 < d.length ? d[i + 2] & 0xff : 0);
            sb.append(A[n >> 18 & 63]).append(A[n >> 12 & 63]);
            // One leftover byte ends in "==" and two leftover bytes end in "=".
            sb.append(i + 1 < d.length ? A[n >> 6 & 63] : '=').append(i + 2 < d.length ? A[n & 63] : '=');
        }
        return sb.toString();
    }
}
