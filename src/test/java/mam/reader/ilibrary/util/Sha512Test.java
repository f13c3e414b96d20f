/*
 * Encodes a password the way Sha512.decrypt undoes it, then checks decrypt, a known SHA-1 digest
 * and the substring form of encrypt.
 */
package mam.reader.ilibrary.util;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Test;

public class Sha512Test {

    @Test
    public void derivesZipPasswordFromXorEncodedPassword() throws Exception {
        String password = "book-pass-42";
        byte[] data = password.getBytes(StandardCharsets.UTF_8);
        // The XOR key is the SHA-512 of "7:42", matching the arguments 7 and 42L passed to
        // decrypt. A password longer than 64 bytes would reuse the key from its start.
        byte[] key = MessageDigest.getInstance("SHA-512").digest("7:42".getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        String encoded = Base64.getEncoder().encodeToString(data);

        assertEquals(password, Sha512.decrypt(7, 42L, encoded));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Sha512.encrypt("SHA-1", "abc"));
        assertEquals(Sha512.encrypt("SHA-1", password).substring(5, 33),
                Sha512.encrypt("SHA-1", Sha512.decrypt(7, 42L, encoded), 5, 33));
    }
}
