/*
 * Tests MSDKey's static calls against a fixture device. Signing needs a verified PIN and a
 * prepared user certificate, and signatures verify against that certificate for both the SOFTCERT
 * and SDKEYCERT types. RSA encryption must round-trip through the private key, and the HMAC and
 * file hash must match Java's results.
 */
package com.quatetix.MSDKey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.quatetix.DRMAgent.Fixtures;
import com.quatetix.DRMAgent.GlobalNo;

@RunWith(RobolectricTestRunner.class)
public class MSDKeyTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final byte[] data = "data to sign and encrypt".getBytes();

    /** A device whose DRMAgent has been built, as an app does before it calls MSDKey. */
    private Fixtures.Device device() throws Exception {
        Fixtures.Device d = Fixtures.device(tmp.getRoot(), "1234");
        // The returned agent is discarded; only its construction matters here.
        d.agent();
        return d;
    }

    @Test
    public void signNeedsAPinThenVerifiesAgainstThePreparedCert() throws Exception {
        device();
        byte[] sig = new byte[128];
        // Before any PIN is verified, signing is expected to return -13.
        assertEquals(-13, MSDKey.Crypto_SignData(GlobalNo.SOFTCERT, data, data.length, sig));
        assertEquals(0, MSDKey.VerifyUserPIN("1234".getBytes(), GlobalNo.SOFTCERT));
        assertEquals(0, MSDKey.PrepareUserCert("1234".getBytes(), GlobalNo.SOFTCERT));
        // A length one past the end of the array is expected to give -6.
        assertEquals(-6, MSDKey.Crypto_SignData(GlobalNo.SOFTCERT, data, data.length + 1, sig));
        // Success returns the signature length, 128 bytes for the RSA-1024 device key.
        assertEquals(128, MSDKey.Crypto_SignData(GlobalNo.SOFTCERT, data, data.length, sig));
        assertEquals(0, MSDKey.Crypto_VerifySignature(GlobalNo.SOFTCERT, data, data.length, sig, 128));
        byte[] altered = data.clone();
        altered[0] ^= 1;
        // One flipped bit in the data is expected to make verification return -12.
        assertEquals(-12, MSDKey.Crypto_VerifySignature(GlobalNo.SOFTCERT, altered, altered.length, sig, 128));
    }

    @Test
    public void sdKeyCertTypeVerifiesAgainstTheCertPreparedAtItsPath() throws Exception {
        device();
        // Points SDKEYCERT at a file in the temporary folder before its PIN and certificate are
        // prepared.
        MSDKey.setSDKeyCertPath(new File(tmp.getRoot(), "sdkey.der").getPath());
        MSDKey.VerifyUserPIN("1234".getBytes(), GlobalNo.SDKEYCERT);
        assertEquals(0, MSDKey.PrepareUserCert("1234".getBytes(), GlobalNo.SDKEYCERT));
        byte[] sig = new byte[128];
        assertEquals(128, MSDKey.Crypto_SignData(GlobalNo.SDKEYCERT, data, data.length, sig));
        assertEquals(0, MSDKey.Crypto_VerifySignature(GlobalNo.SDKEYCERT, data, data.length, sig, 128));
    }

    @Test
    public void encryptByCertificateDecryptsWithThePrivateKey() throws Exception {
        device();
        MSDKey.VerifyUserPIN("1234".getBytes(), GlobalNo.SOFTCERT);
        MSDKey.PrepareUserCert("1234".getBytes(), GlobalNo.SOFTCERT);
        byte[] enc = new byte[128], dec = new byte[128];
        // The ciphertext fills 128 bytes, the modulus size. Decryption returns the original
        // 24-byte length, and the rest of dec is not compared.
        assertEquals(128, MSDKey.Crypto_EncryptDataByCertificate(GlobalNo.SOFTCERT, data, data.length, enc));
        assertEquals(data.length, MSDKey.Crypto_DecryptDataByPrivateKey(GlobalNo.SOFTCERT, enc, 128, dec));
        assertArrayEquals(data, Arrays.copyOf(dec, data.length));
    }

    @Test
    public void hmacAndFileHashMatchJava() throws Exception {
        Fixtures.Device d = device();
        byte[] key = "0123456789abcdef".getBytes(), hmac = new byte[20];
        // HMAC-SHA1 under a 16-byte key, returning the 20-byte MAC length.
        assertEquals(20, MSDKey.Crypto_HAMCBySKey(key, data, data.length, hmac));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        assertArrayEquals(mac.doFinal(data), hmac);

        byte[] file = Files.readAllBytes(d.keyFile.toPath());
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(file),
                MSDKey.getFileHash(d.keyFile.getPath(), GlobalNo.SOFTCERT));
        assertEquals(null, MSDKey.getFileHash(new File(tmp.getRoot(), "none").getPath(), GlobalNo.SOFTCERT));
    }
}
