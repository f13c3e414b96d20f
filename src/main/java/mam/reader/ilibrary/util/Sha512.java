package mam.reader.ilibrary.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests and the password decoding of the book DRM.
 */
public class Sha512 {

    /** Lowercase hex of the digest (e.g. "SHA-1", "SHA-256") of text's UTF-8 bytes. */
    public static String encrypt(String algorithm, String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : digest(algorithm, text)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static String encrypt(String algorithm, String text, int start, int end) {
        return encrypt(algorithm, text).substring(start, end);
    }

    /**
     * The book's password from its encoded form: Base64 of the password's UTF-8 bytes XOR the
     * SHA-512 bytes of (userId + ":" + bookId), repeated.
     */
    public static String decrypt(int userId, long bookId, String password) {
        byte[] data = Base64.decode(password, Base64.NO_WRAP);
        byte[] key = digest("SHA-512", userId + ":" + bookId);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
