/*
 * Checks AESlib's AES-CTR routines against the javax AES/CTR/NoPadding cipher. Encrypting in place
 * must give the reference ciphertext, decrypting must restore the plaintext, and the IV array must
 * be unchanged afterwards. A second case expects a nonzero return and an untouched buffer when the
 * key or IV length is wrong.
 */
package com.quatetix.AESlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AESlibTest {

    @Test
    public void ctrMatchesJavaxBothWaysAndLeavesIvAlone() throws Exception {
        Random r = new Random(1);
        byte[] key = new byte[16], iv = new byte[16], plain = new byte[1000];
        r.nextBytes(key);
        r.nextBytes(iv);
        iv[15] = (byte) 0xF0; // the counter carries into the next byte within the buffer
        r.nextBytes(plain);
        Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] expected = c.doFinal(plain);
        // The copy is taken before AESlib runs so the final assertion can show that neither AesEnc
        // nor AesDec advances the caller's IV array in place.
        byte[] ivCopy = iv.clone();

        byte[] buffer = plain.clone();
        assertEquals(0, new AESlib().AesEnc(iv, key, buffer));
        assertArrayEquals(expected, buffer);
        assertEquals(0, new AESlib().AesDec(iv, key, buffer));
        assertArrayEquals(plain, buffer);
        assertArrayEquals(ivCopy, iv);
    }

    @Test
    public void wrongKeyOrIvLengthFails() {
        byte[] buffer = new byte[32];
        // A 24-byte key with a 16-byte IV, then a 16-byte key with an 8-byte IV; each call is
        // expected to fail with a nonzero code.
        assertNotEquals(0, new AESlib().AesDec(new byte[16], new byte[24], buffer));
        assertNotEquals(0, new AESlib().AesEnc(new byte[8], new byte[16], buffer));
        // Neither failing call may have written into the buffer, so it must still be all zeros.
        assertArrayEquals(new byte[32], buffer);
    }
}
