/*
 * Covers DRMAgent's PIN and certificate-ID calls on a fixture device whose PKCS#12 password is the
 * PIN.
 */
package com.quatetix.DRMAgent;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevicePINTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void verifyPINAnswersEachCase() throws Exception {
        Fixtures.Device d = Fixtures.device(tmp.getRoot(), "1234");
        DRMAgent agent = d.agent();
        // A wrong PIN gives -327682, while a 17-byte PIN gets its own code, -327690.
        assertEquals(-327682, agent.DRM_VerifyPIN("4321".getBytes()));
        assertEquals(-327690, agent.DRM_VerifyPIN("12345678901234567".getBytes()));
        assertEquals(0, agent.DRM_VerifyPIN("1234".getBytes()));
        // A key file path that does not exist gives -327681.
        DRMAgent noKey = new DRMAgent(d.certFile.getPath(), new File(tmp.getRoot(), "none.p12").getPath());
        assertEquals(-327681, noKey.DRM_VerifyPIN("1234".getBytes()));
    }

    @Test
    public void changePINReplacesTheOldOne() throws Exception {
        Fixtures.Device d = Fixtures.device(tmp.getRoot(), "1234");
        DRMAgent agent = d.agent();
        // A wrong old PIN gives -327682 and leaves the PIN unchanged, so the change from 1234 then
        // succeeds. After it, the old PIN fails and the new one verifies.
        assertEquals(-327682, agent.DRM_ChangePIN("0000".getBytes(), "5678".getBytes(), 0));
        assertEquals(0, agent.DRM_ChangePIN("1234".getBytes(), "5678".getBytes(), 0));
        assertEquals(-327682, agent.DRM_VerifyPIN("1234".getBytes()));
        assertEquals(0, agent.DRM_VerifyPIN("5678".getBytes()));
    }

    @Test
    public void certIDIsTheDeviceSerialInHex() throws Exception {
        Fixtures.Device d = Fixtures.device(tmp.getRoot(), "1234");
        DRMAgent agent = d.agent();
        // Before any PIN is verified the ID is null and the last errno is -131076, the same code
        // DRM_OpenFile returns without a PIN.
        assertEquals(null, agent.DRM_GetCertID());
        assertEquals(-131076, agent.DRM_GetLastErrno());
        agent.DRM_VerifyPIN("1234".getBytes());
        assertEquals(d.cert.getSerialNumber().toString(16), agent.DRM_GetCertID());
        // The fixture's software device certificate reports type 0.
        assertEquals(0, agent.DRM_GetCertType());
    }
}
