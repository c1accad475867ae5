/*
 * Runs the DRMAgent calls in an app's order on files named by system properties, printing each
 * return code. It verifies the PIN and stops if that fails, then reads the certificate ID with the
 * last errno and checks the CO against the RO. It opens, reads the whole plaintext and closes,
 * then decrypts the whole file into target/example.
 */
package example;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.quatetix.DRMAgent.DRMAgent;

/**
 * Plays the app's part: decrypts a content file with DRMAgent and prints each step's return code.
 * Run: mvn -q test -Dtest=DecryptExample [-Dpin=... -Dkey=... -Dco=... -Dro=...]
 */
@RunWith(RobolectricTestRunner.class)
public class DecryptExample {

    @Test
    public void run() throws Exception {
        String pin = System.getProperty("pin", "1234");
        String key = System.getProperty("key", "example/device.p12");
        String co = System.getProperty("co", "example/sample.dcf");
        String ro = System.getProperty("ro", "example/sample.ro.xml");
        new File("target/example").mkdirs();

        // The certificate path lies under target/example, created just above; the key file comes
        // from the key property.
        DRMAgent agent = new DRMAgent("target/example/device.der", key);
        int rv = agent.DRM_VerifyPIN(pin.getBytes());
        System.out.println("DRM_VerifyPIN: " + rv);
        if (rv != 0) {
            return;
        }
        String certId = agent.DRM_GetCertID();
        System.out.println("DRM_GetCertID: " + certId + " (" + agent.DRM_GetLastErrno() + ")");
        System.out.println("DRM_CheckFile: " + agent.DRM_CheckFile(co, ro));

        int length = agent.DRM_OpenFile(co, ro);
        System.out.println("DRM_OpenFile: " + length);
        // DRM_OpenFile returns the plaintext length on success or a negative code on failure, so
        // reading is skipped unless it is positive.
        if (length > 0) {
            byte[] text = new byte[length];
            int read = agent.DRM_ReadFile(text, length, 0);
            System.out.println("DRM_ReadFile: " + read);
            // A negative read result is clamped to zero so the String constructor gets a valid
            // length.
            System.out.print(new String(text, 0, Math.max(read, 0)));
            System.out.println("DRM_CloseFile: " + agent.DRM_CloseFile());
        }
        String out = "target/example/decrypted.txt";
        System.out.println("DRM_DecryptWholeFile: " + agent.DRM_DecryptWholeFile(co, ro, out) + " -> " + out);
    }
}
