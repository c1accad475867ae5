/*
 * Exercises DRMAgent end to end against files built by Fixtures: a fresh device key file and
 * certificate for each case, CO files in methods 0 to 3, and RO files in the 1.0 form and the two
 * 1.1 forms (RI signature, encKey with MAC). setUp verifies the PIN first, because opening needs
 * it. Each case then opens, reads, checks or inspects files, comparing against the known plaintext
 * or against an expected negative error code. Signed-RO cases write a CA root to a fixed system
 * path, which the @After method deletes.
 */
package com.quatetix.DRMAgent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DRMAgentTest {
    /**
     * Lies outside the temporary folder, so removeCARoot deletes it after every case; otherwise a
     * root written by one case would still be present for the next.
     */
    private static final File CA_ROOT = new File("/system/etc/security/CARoot.der");
    private static final String CID = "cid:content-1@test";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Seeded with 7 so the CEK, IV and plaintext are the same on every run. plain is 50000 bytes
     * so a 20000-byte read at offset 25000 stays inside it.
     */
    private final Random random = new Random(7);
    private final byte[] cek = new byte[16], iv = new byte[16], plain = new byte[50000];
    private Fixtures.Device device;
    private DRMAgent agent;

    @Before
    public void setUp() throws Exception {
        random.nextBytes(cek);
        random.nextBytes(iv);
        random.nextBytes(plain);
        // A new RSA key pair, a self-signed certificate and a PKCS#12 file whose password is the
        // PIN.
        device = Fixtures.device(tmp.getRoot(), "1234");
        agent = device.agent();
        // Verifying here unlocks this agent for every case. openNeedsAVerifiedPIN builds a second
        // agent to get one with no PIN verified.
        assertEquals(0, agent.DRM_VerifyPIN("1234".getBytes()));
    }

    @After
    public void removeCARoot() {
        CA_ROOT.delete();
    }

    private File co(int method) throws Exception {
        return Fixtures.co(tmp.newFile(), method, CID, cek, iv, plain);
    }

    private byte[] toDevice(byte[] data) throws Exception {
        // PKCS#1 v1.5 RSA under the device certificate's public key; used to send the CEK (method
        // 2) and Z (encKey form) to the device.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, device.cert.getPublicKey());
        return rsa.doFinal(data);
    }

    /** An RO 1.0 for the CO: the CEK in the clear (method 1) or encrypted to the device (2, 3). */
    private Fixtures.RO ro(File co, int method) throws Exception {
        Fixtures.RO ro = new Fixtures.RO();
        ro.contentId = CID;
        // The RO carries the SHA-1 of the whole CO file; checkFileComparesTheCOHash relies on this
        // digest.
        ro.coHash = Fixtures.sha1(Files.readAllBytes(co.toPath()));
        ro.cipherValue = method == 1 ? cek : toDevice(cek);
        // The device serial in lowercase hex with no leading zeros, the same form DRM_GetCertID is
        // expected to return.
        ro.deviceCertID = device.cert.getSerialNumber().toString(16);
        return ro;
    }

    /** An RO 1.1 for the CO, signed by an RI certificate from a CA whose root is on the device. */
    private Fixtures.RO signedRO(File co) throws Exception {
        KeyPair ca = Fixtures.rsaKeys(), ri = Fixtures.rsaKeys();
        Files.createDirectories(CA_ROOT.getParentFile().toPath());
        // The CA root is self-signed and stored as DER. The RI certificate is issued by it with
        // serial 0xABCDEF, and setting riKey makes RO.write append an SHA1withRSA signature plus
        // the RI certificate.
        Files.write(CA_ROOT.toPath(), Fixtures.certificate("CN=CA", ca.getPublic(), "CN=CA", ca.getPrivate(),
                BigInteger.ONE).getEncoded());
        // Built on the method 2 form, so the CEK is still RSA-encrypted to the device and the
        // signature is added on top.
        Fixtures.RO ro = ro(co, 2);
        ro.version = "1.1";
        ro.riCert = Fixtures.certificate("CN=RI", ri.getPublic(), "CN=CA", ca.getPrivate(), BigInteger.valueOf(0xABCDEF));
        ro.riKey = ri.getPrivate();
        return ro;
    }

    /** An RO 1.1 in the encKey form with a MAC, Z sent to the device's key. */
    private Fixtures.RO encKeyRO(File co) throws Exception {
        Fixtures.RO ro = ro(co, 2);
        ro.version = "1.1";
        // Z is 64 random bytes and becomes C1 once RSA-encrypted. k is 32 bytes: Fixtures.encKey
        // uses the first 16 as the MAC key and the last 16 as the KREK that wraps the CEK.
        byte[] z = new byte[64], k = new byte[32];
        random.nextBytes(z);
        random.nextBytes(k);
        Fixtures.encKey(ro, z, toDevice(z), cek, k);
        return ro;
    }

    private void assertOpensAndReads(File co, File ro) throws Exception {
        // DRM_OpenFile is expected to return the plaintext length. The second read starts at
        // 25000, which is 1562 blocks plus 8 bytes, so decryption must begin partway through a
        // counter block. DRM_CloseFile ends the session before the next open.
        assertEquals(plain.length, agent.DRM_OpenFile(co.getPath(), ro.getPath()));
        byte[] head = new byte[100], middle = new byte[20000];
        assertEquals(100, agent.DRM_ReadFile(head, 100, 0));
        assertArrayEquals(Arrays.copyOf(plain, 100), head);
        assertEquals(20000, agent.DRM_ReadFile(middle, 20000, 25000));
        assertArrayEquals(Arrays.copyOfRange(plain, 25000, 45000), middle);
        agent.DRM_CloseFile();
    }

    private static String time(long offsetMillis) {
        // The 'Z' is a literal but the date is formatted in the JVM's default zone. Callers offset
        // by a whole day, so a zone offset of a few hours cannot move the time across now.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(new Date(System.currentTimeMillis() + offsetMillis));
    }

    @Test
    public void opensAndReadsEachMethod() throws Exception {
        File co0 = co(0);
        // Method 0 stores the data in the clear, and its RO 0.0 has only a content ID, with no
        // hash or key. Method 1 puts the CEK in the clear, and method 2 encrypts it to the device.
        Fixtures.RO ro0 = new Fixtures.RO();
        ro0.version = "0.0";
        ro0.contentId = CID;
        assertOpensAndReads(co0, ro0.write(tmp.newFile()));
        File co1 = co(1);
        assertOpensAndReads(co1, ro(co1, 1).write(tmp.newFile()));
        File co2 = co(2);
        assertOpensAndReads(co2, ro(co2, 2).write(tmp.newFile()));
    }

    @Test
    public void opensRO11WithRISignatureAndWithEncKeyAndMAC() throws Exception {
        File co = co(2);
        assertOpensAndReads(co, signedRO(co).write(tmp.newFile()));
        assertOpensAndReads(co, encKeyRO(co).write(tmp.newFile()));
    }

    @Test
    public void decryptsWholeFile() throws Exception {
        File co = co(2), out = new File(tmp.getRoot(), "out");
        assertEquals(0, agent.DRM_DecryptWholeFile(co.getPath(), ro(co, 2).write(tmp.newFile()).getPath(), out.getPath()));
        assertArrayEquals(plain, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void counterCarriesAcrossPackagesWhateverItsTopBytes() throws Exception {
        // In the first IV the two low bytes start at zero, and 3125 blocks never carry out of
        // them, so the all-0xFF upper bytes stay as they are. In the second IV the low byte is
        // 0x00 and the next 14 are 0xFF, so after 256 blocks (4096 bytes) the carry runs through
        // all of them and turns the top byte 0x7F into 0x80.
        byte[][] counters = { { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0 },
            { 127, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0 } };
        for (byte[] counter : counters) {
            // iv is the shared field that co() encrypts with, so overwriting it changes the CO
            // built on this pass. The same out path serves both passes.
            System.arraycopy(counter, 0, iv, 0, 16);
            File co = co(1), out = new File(tmp.getRoot(), "out");
            assertEquals(0, agent.DRM_DecryptWholeFile(co.getPath(), ro(co, 1).write(tmp.newFile()).getPath(), out.getPath()));
            assertArrayEquals(plain, Files.readAllBytes(out.toPath()));
        }
    }

    @Test
    public void checkFileComparesTheCOHash() throws Exception {
        File co = co(1), ro = ro(co, 1).write(tmp.newFile());
        assertEquals(0, agent.DRM_CheckFile(co.getPath(), ro.getPath()));
        byte[] altered = Files.readAllBytes(co.toPath());
        // Flipping the last bit changes the file's SHA-1, so the hash stored in the RO no longer
        // matches and DRM_CheckFile is expected to return -196612.
        altered[altered.length - 1] ^= 1;
        Files.write(co.toPath(), altered);
        assertEquals(-196612, agent.DRM_CheckFile(co.getPath(), ro.getPath()));
    }

    @Test
    public void readsROAndCOInfo() throws Exception {
        File co = co(2);
        Fixtures.RO ro = ro(co, 2);
        // The window runs from a day ago to a day ahead. GetROInfo is expected to hand back both
        // strings exactly as written.
        ro.start = time(-86400000L);
        ro.end = time(86400000L);
        ROInfo roInfo = new ROInfo();
        assertEquals(0, agent.DRM_GetROInfo(ro.write(tmp.newFile()).getPath(), roInfo));
        assertEquals(CID, roInfo.getGuid());
        assertEquals(ro.deviceCertID, roInfo.getDeviceCertID());
        assertEquals(ro.start, roInfo.getDisplayStartTime());
        assertEquals(ro.end, roInfo.getDisplayEndTime());
        COInfo coInfo = new COInfo();
        assertEquals(0, agent.DRM_GetCOInfo(co.getPath(), coInfo));
        assertEquals(CID, coInfo.getGuid());
        // The method and plaintext length are the ones Fixtures.co wrote into the ohdr box.
        assertEquals(2, coInfo.getEncryptionMethod());
        assertEquals(plain.length, coInfo.getPlaintextLength());
    }

    @Test
    public void openNeedsAVerifiedPIN() throws Exception {
        File co = co(1);
        // device.agent() builds a fresh agent with no PIN verified, unlike the one from setUp.
        // -131076 is also the errno DRM_GetCertID leaves before verification.
        assertEquals(-131076, device.agent().DRM_OpenFile(co.getPath(), ro(co, 1).write(tmp.newFile()).getPath()));
    }

    @Test
    public void rejectsAnROForAnotherContentOrDeviceAndMethod3OnTheSoftCert() throws Exception {
        File co = co(2);
        Fixtures.RO ro = ro(co, 2);
        ro.contentId = "cid:other";
        // A content ID that differs from the CO's is expected to give -196609.
        assertEquals(-196609, agent.DRM_OpenFile(co.getPath(), ro.write(tmp.newFile()).getPath()));
        ro = ro(co, 2);
        // Not the device serial in hex, so the RO names another device and -196610 is expected.
        ro.deviceCertID = "123abc";
        assertEquals(-196610, agent.DRM_OpenFile(co.getPath(), ro.write(tmp.newFile()).getPath()));
        File co3 = co(3);
        // Method 3 is expected to be refused with -393217 on this software-certificate device,
        // even with an otherwise matching RO.
        assertEquals(-393217, agent.DRM_OpenFile(co3.getPath(), ro(co3, 3).write(tmp.newFile()).getPath()));
    }

    @Test
    public void enforcesTheDisplayWindow() throws Exception {
        File co = co(1);
        Fixtures.RO ro = ro(co, 1);
        ro.start = time(86400000L);
        // A start a day in the future gives -131073.
        assertEquals(-131073, agent.DRM_OpenFile(co.getPath(), ro.write(tmp.newFile()).getPath()));
        // The start is cleared so that only the end, a day in the past, can fail, giving -131074.
        ro.start = null;
        ro.end = time(-86400000L);
        assertEquals(-131074, agent.DRM_OpenFile(co.getPath(), ro.write(tmp.newFile()).getPath()));
    }

    @Test
    public void rejectsATamperedSignatureAndAMissingCARoot() throws Exception {
        File co = co(2);
        Fixtures.RO ro = signedRO(co);
        ro.tampered = true;
        // The tampered text no longer matches the RI signature, giving -196613.
        assertEquals(-196613, agent.DRM_OpenFile(co.getPath(), ro.write(tmp.newFile()).getPath()));
        // Written while the CA root exists, since signedRO writes a new root. Deleting the root
        // afterwards leaves the RI certificate with no chain to check, giving -196616.
        File untampered = signedRO(co).write(tmp.newFile());
        CA_ROOT.delete();
        assertEquals(-196616, agent.DRM_OpenFile(co.getPath(), untampered.getPath()));
    }

    @Test
    public void rejectsATamperedMAC() throws Exception {
        File co = co(2);
        Fixtures.RO ro = encKeyRO(co);
        ro.tampered = true;
        // The altered text no longer matches the HMAC, giving -262153.
        assertEquals(-262153, agent.DRM_OpenFile(co.getPath(), ro.write(tmp.newFile()).getPath()));
    }

    @Test
    public void rejectsACOWithAnUnknownBox() throws Exception {
        File co = co(1);
        byte[] bytes = Files.readAllBytes(co.toPath());
        // Bytes 4 to 7 hold the type of the first box, "ftyp"; renaming it "free" is expected to
        // make the CO parse fail with -65539.
        System.arraycopy("free".getBytes(), 0, bytes, 4, 4);
        Files.write(co.toPath(), bytes);
        assertEquals(-65539, agent.DRM_OpenFile(co.getPath(), ro(co, 1).write(tmp.newFile()).getPath()));
    }
}
