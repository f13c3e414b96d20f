// Stand-in for the book DRM helper library (not served by any registry), following the project's DRM scheme: hex
// digests, and the AES/CBC decryption of a book copy's password with a key and IV from SHA-256(userId:bookId:epustakaId).
package com.example.drmlib;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AESCrypt {

    private AESCrypt() {
    }

    public static String SHA1(String text) {
        return hex(digest("SHA-1", text));
    }

    public static String SHA256(String text) {
        return hex(digest("SHA-256", text));
    }

    /** The password that the Base64 AES ciphertext password hides; IllegalStateException when it doesn't decrypt. */
    public static String decryptPass(String userId, String bookId, String epustakaId, String password) {
        byte[] d = digest("SHA-256", userId + ":" + bookId + ":" + epustakaId);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(d, 0, 16, "AES"), new IvParameterSpec(d, 16, 16));
            return new String(cipher.doFinal(Base64.decode(password, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("The book password does not decrypt for this user, book and library", e);
        }
    }

    private static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return sb.toString();
    }
}
