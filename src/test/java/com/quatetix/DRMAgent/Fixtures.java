package com.quatetix.DRMAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Test fixtures: RSA-1024 keys, certificates and the device's PKCS#12 key file. */
public class Fixtures {

    public static KeyPair rsaKeys() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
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
        return new JcaX509CertificateConverter()
                .getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    /** The device: its PKCS#12 key file (password: the PIN), the path its certificate goes to, its keys. */
    public static class Device {
        public File keyFile;
        public File certFile;
        public X509Certificate cert;
        public KeyPair keys;

        public DRMAgent agent() {
            return new DRMAgent(certFile.getPath(), keyFile.getPath());
        }
    }

    public static Device device(File dir, String pin) throws Exception {
        Device d = new Device();
        d.keys = rsaKeys();
        d.cert = certificate("CN=Device", d.keys.getPublic(), "CN=Device", d.keys.getPrivate(),
                new BigInteger(64, new java.util.Random()).add(BigInteger.ONE));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("device", d.keys.getPrivate(), pin.toCharArray(), new Certificate[] { d.cert });
        d.keyFile = new File(dir, "device.p12");
        d.certFile = new File(dir, "device.der");
        try (FileOutputStream out = new FileOutputStream(d.keyFile)) {
            ks.store(out, pin.toCharArray());
        }
        return d;
    }
}
