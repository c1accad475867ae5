/*
 * Builds everything the DRM tests feed to the native code: RSA-1024 key pairs, X.509 certificates
 * via Bouncy Castle, a device PKCS#12 file, CO files laid out as sized boxes, and RO XML files.
 * device() and certificate() supply the keys that DRMAgentTest encrypts to and signs with. co()
 * encrypts the plaintext with AES-CTR and writes the boxes with sizes computed up front. RO.write
 * assembles the XML by string concatenation and appends either an RSA signature or an HMAC, then
 * can alter the text so the check fails.
 */
package com.quatetix.DRMAgent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Test fixtures: RSA-1024 keys, certificates, the device's PKCS#12 key file, CO and RO files. */
public class Fixtures {

    public static KeyPair rsaKeys() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // 1024 bits gives 128-byte RSA outputs, which is why the signature and ciphertext buffers
        // in MSDKeyTest are 128 bytes.
        g.initialize(1024);
        return g.generateKeyPair();
    }

    /** A certificate for key, signed by issuerKey; valid from yesterday for a year. */
    public static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey issuerKey,
            BigInteger serial) throws Exception {
        Date from = new Date(System.currentTimeMillis() - 86400000L);
        Date to = new Date(from.getTime() + 365L * 86400000L);
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), serial, from, to,
                new X500Name(subject), key);
        // Signed with SHA256withRSA by issuerKey. When subject and issuer are the same name and
        // key pair, the result is self-signed, as for the device and the CA root.
        return new JcaX509CertificateConverter()
                .getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    /** The device: its PKCS#12 key file (password: the PIN), the path its certificate goes to, its keys. */
    public static class Device {
        public File keyFile;
        /**
         * device() only sets this path and never writes the file; the agent receives it as its
         * certificate path.
         */
        public File certFile;
        public X509Certificate cert;
        public KeyPair keys;

        public DRMAgent agent() {
            // Each call constructs a new DRMAgent from the two paths.
            return new DRMAgent(certFile.getPath(), keyFile.getPath());
        }
    }

    public static Device device(File dir, String pin) throws Exception {
        Device d = new Device();
        d.keys = rsaKeys();
        d.cert = certificate("CN=Device", d.keys.getPublic(), "CN=Device", d.keys.getPrivate(),
                new BigInteger(64, new java.util.Random()).add(BigInteger.ONE));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty in-memory keystore so the entry can be added.
        ks.load(null, null);
        // The PIN is both the entry password and, when the store is written, the store password.
        ks.setKeyEntry("device", d.keys.getPrivate(), pin.toCharArray(), new Certificate[] { d.cert });
        d.keyFile = new File(dir, "device.p12");
        d.certFile = new File(dir, "device.der");
        try (FileOutputStream out = new FileOutputStream(d.keyFile)) {
            ks.store(out, pin.toCharArray());
        }
        return d;
    }

    /** A CO file of the method, its data AES-128-CTR encrypted under cek from iv for methods 1-3. */
    public static File co(File f, int method, String contentId, byte[] cek, byte[] iv, byte[] plain)
            throws Exception {
        // For method 0 the data stays as plaintext, and no IV is written further on.
        byte[] data = plain;
        if (method != 0) {
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cek, "AES"), new IvParameterSpec(iv));
            data = c.doFinal(plain);
        }
        byte[] type = "text/plain".getBytes(), cid = contentId.getBytes(), url = "ri".getBytes();
        // Box sizes are fixed header bytes plus payload. odhe is size, type, version and a length
        // byte: 13 + 10 for "text/plain" = 23. ohdr is 28 fixed bytes plus the CID and URL: 28 +
        // 18 + 2 = 48 for the test CID. odda is 20 header bytes, plus 16 for the IV when
        // encrypted, plus the data.
        int odhe = 13 + type.length, ohdr = 28 + cid.length + url.length;
        int odda = 20 + (method == 0 ? 0 : 16) + data.length;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        // The 16-byte ftyp box: size, "ftyp", brand "odcf" and a zero int.
        o.writeInt(16);
        o.writeBytes("ftypodcf");
        o.writeInt(0);
        // The odrm container's 12 header bytes plus its three child boxes.
        o.writeInt(12 + odhe + ohdr + odda);
        o.writeBytes("odrm");
        o.writeInt(0);
        o.writeInt(odhe);
        o.writeBytes("odhe");
        o.writeInt(0);
        o.writeByte(type.length);
        o.write(type);
        o.writeInt(ohdr);
        o.writeBytes("ohdr");
        o.writeInt(0);
        // Method byte and a zero byte, then the plaintext length as an 8-byte big-endian value
        // from DataOutputStream.
        o.writeByte(method);
        o.writeByte(0);
        o.writeLong(plain.length);
        o.writeShort(cid.length);
        o.writeShort(url.length);
        o.writeShort(0);
        o.write(cid);
        o.write(url);
        o.writeInt(odda);
        o.writeBytes("odda");
        o.writeInt(0);
        // CTR adds no padding, so the stored data length equals the plaintext length for every
        // method.
        o.writeLong(data.length);
        if (method != 0) {
            // The IV precedes the data only when it is encrypted, matching the 16 bytes added to
            // odda.
            o.write(iv);
        }
        o.write(data);
        Files.write(f.toPath(), bytes.toByteArray());
        return f;
    }

    public static byte[] sha1(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }

    static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] wrap(byte[] kek, byte[] key) throws Exception {
        // AES key wrap output is 8 bytes longer than its input, so a 16-byte CEK wraps to 24 bytes
        // and the 32-byte kmacAndKrek to 40.
        Cipher c = Cipher.getInstance("AESWrap");
        c.init(Cipher.WRAP_MODE, new SecretKeySpec(kek, "AES"));
        return c.wrap(new SecretKeySpec(key, "AES"));
    }

    /**
     * The encKey form's key chain from Z and C1: sets encKey (C1 + C2) and the MAC key, and
     * cipherValue to the CEK wrapped by KREK.
     */
    public static void encKey(RO ro, byte[] z, byte[] c1, byte[] cek, byte[] kmacAndKrek) throws Exception {
        byte[] zOctet = new byte[128];
        // Z is left-padded with zeros to 128 bytes, the RSA-1024 modulus length; with the 64-byte
        // Z from DRMAgentTest, the first 64 bytes are zeros.
        System.arraycopy(z, 0, zOctet, 128 - z.length, z.length);
        // The KEK is the first 16 bytes of SHA-1 over the padded Z followed by a 4-byte counter of
        // 1.
        byte[] kek = java.util.Arrays.copyOf(sha1(concat(zOctet, new byte[] { 0, 0, 0, 1 })), 16);
        // C1 from RSA-1024 is 128 bytes, so encKey is 128 + 40 = 168 bytes.
        ro.encKey = concat(c1, wrap(kek, kmacAndKrek));
        ro.kmac = java.util.Arrays.copyOf(kmacAndKrek, 16);
        // Replaces the RSA-encrypted CEK that ro() put in cipherValue with the CEK wrapped under
        // the KREK half.
        ro.cipherValue = wrap(java.util.Arrays.copyOfRange(kmacAndKrek, 16, 32), cek);
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** An RO; version 1.1 takes an RI signature (riCert, riKey) or the encKey form with a MAC (encKey, kmac). */
    public static class RO {
        public String version = "1.0", contentId, deviceCertID, start, end;
        public byte[] coHash, cipherValue, encKey, kmac;
        public X509Certificate riCert;
        public PrivateKey riKey;
        /** Alters the ro's text after it was signed or MACed. */
        public boolean tampered;

        public File write(File f) throws Exception {
            // The riID hash is SHA-1 of the RI serial in hex, or of the string "0" when there is
            // no RI certificate.
            String riSerial = riCert == null ? "0" : riCert.getSerialNumber().toString(16);
            // Optional elements are left out entirely when their field is null. The certificate ID
            // sits inside the key info, so it is dropped too when cipherValue is null.
            String ro = "<roap:ro version=\"" + version + "\">"
                + "<riID><keyIdentifier><hash>" + b64(sha1(riSerial.getBytes())) + "</hash></keyIdentifier></riID>"
                + (encKey == null ? "" : "<encKey><xenc:CipherData><xenc:CipherValue>" + b64(encKey)
                    + "</xenc:CipherValue></xenc:CipherData></encKey>")
                + "<rights><o-ex:agreement><o-ex:asset><o-ex:context><o-dd:uid>" + contentId
                + "</o-dd:uid></o-ex:context>"
                + (coHash == null ? "" : "<o-ex:digest><ds:DigestValue>" + b64(coHash) + "</ds:DigestValue></o-ex:digest>")
                + (cipherValue == null ? "" : "<ds:KeyInfo><xenc:EncryptedKey><xenc:CipherData><xenc:CipherValue>"
                    + b64(cipherValue) + "</xenc:CipherValue></xenc:CipherData>"
                    + (deviceCertID == null ? "" : "<ds:KeyInfo><certificate>" + deviceCertID + "</certificate></ds:KeyInfo>")
                    + "</xenc:EncryptedKey></ds:KeyInfo>")
                + "</o-ex:asset><o-ex:permission><o-dd:display><o-ex:constraint><o-dd:datetime>"
                + (start == null ? "" : "<o-dd:start>" + start + "</o-dd:start>")
                + (end == null ? "" : "<o-dd:end>" + end + "</o-dd:end>")
                + "</o-dd:datetime></o-ex:constraint></o-dd:display></o-ex:permission></o-ex:agreement></rights></roap:ro>";
            String tail = "";
            // The signature covers only the bytes of the ro string, not the roResponse wrapper or
            // the tail.
            if (riKey != null) {
                Signature sig = Signature.getInstance("SHA1withRSA");
                sig.initSign(riKey);
                sig.update(ro.getBytes());
                tail = "<signature><ds:SignatureValue>" + b64(sig.sign()) + "</ds:SignatureValue><extension>"
                    + "<xenc:EncryptedKey><ds:KeyValue>" + b64(riCert.getEncoded())
                    + "</ds:KeyValue></xenc:EncryptedKey></extension></signature>";
            }
            // The MAC tail carries both a SHA-1 digest and an HMAC-SHA1 of the ro bytes. When
            // riKey and kmac are both set, it replaces the signature tail.
            if (kmac != null) {
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(new SecretKeySpec(kmac, "HmacSHA1"));
                tail = "<mac><ds:SignedInfo><ds:Reference><ds:DigestValue>" + b64(sha1(ro.getBytes()))
                    + "</ds:DigestValue></ds:Reference></ds:SignedInfo><ds:SignatureValue>"
                    + b64(mac.doFinal(ro.getBytes())) + "</ds:SignatureValue></mac>";
            }
            // Applied after signing or MACing, so the written text differs from the signed bytes
            // by one space and the stored signature or MAC no longer matches.
            if (tampered) {
                ro = ro.replace("<rights>", "<rights >");
            }
            Files.write(f.toPath(), ("<roResponse>" + ro + tail + "</roResponse>").getBytes());
            return f;
        }
    }
}
