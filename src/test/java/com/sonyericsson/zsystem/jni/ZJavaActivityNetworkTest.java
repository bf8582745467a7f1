/*
 * Tests how ZJavaActivityNetwork reads CA certificates from the file named by
 * javax.net.ssl.trustStore. One test stores the same certificate under two aliases in a fresh key
 * store, then checks that LoadCACerts succeeds and that GetCACertsPEM gives one BEGIN/END block
 * per entry. The other points the property at a path with no file and expects false and a null
 * PEM. tearDown clears both system properties, since they are process-wide.
 */
package com.sonyericsson.zsystem.jni;

import android.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ZJavaActivityNetworkTest {
    /** A self-signed test certificate (CN=t), DER in base64. */
    private static final String CERTIFICATE = "MIIBMDCB16ADAgECAgh9Hy4Td9i1wTAKBggqhkjOPQQDAjAMMQowCAYDVQQDEwF0MCAXDTI2MTIxMjA1NDcxOFoYDzIxMjYxMTE4MDU0NzE4WjAMMQowCAYDVQQDEwF0MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEA8L5irs4Zkc8glC8TvXdvmOFyFiI9KYkaGMQPj/yHhH+3EWd8q4nOZY6LeRnT8ZpvGsMdCIxKJs5EkShiPbrrqMhMB8wHQYDVR0OBBYEFHEguE+BbAKD+IJ3GF4fsrMj+7jwMAoGCCqGSM49BAMCA0gAMEUCIHDpefdn3PCkrkkaN1KwUrHI+R/T3+vpsZm5xebTZsWXAiEAnQQEceYs4I0EbwpkM8GvxW+0ZGCVKEvxe+2c+9B5doY=";

    @After
    public void tearDown() {
        // Without clearing, later tests in the same JVM would read this test's temporary store and
        // certificate protection setting.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("keystore.pkcs12.certProtectionAlgorithm");
    }

    private static int count(String text, String part) {
        // Limit -1 keeps trailing empty strings, so a match at the very end still counts:
        // "aXbX".split("X", -1) has 3 parts, giving 2. The part is read as a regular expression,
        // so it must hold no metacharacters to be counted literally.
        return text.split(part, -1).length - 1;
    }

    @Test
    public void trustStoreBecomesPemOneBlockPerCertificate() throws Exception {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading from null makes an empty store ready for entries.
        store.load(null, null);
        byte[] der = Base64.decode(CERTIFICATE, Base64.DEFAULT);
        // Two aliases with identical contents; the expected count of 2 shows entries are not
        // merged when their certificates are the same.
        for (String alias : new String[] {"first", "second"}) {
            store.setCertificateEntry(alias, CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der)));
        }
        // a trust store's certificates are readable without its password, as the code reads them
        System.setProperty("keystore.pkcs12.certProtectionAlgorithm", "NONE");
        File file = File.createTempFile("trust", ".store");
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, "secret".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());

        ZJavaActivityNetwork network = new ZJavaActivityNetwork();
        assertTrue(network.LoadCACerts());
        String pem = new String(network.GetCACertsPEM(), "US-ASCII");
        assertEquals(2, count(pem, ZJavaActivityNetwork.BEGIN_CERT_PEM));
        assertEquals(2, count(pem, ZJavaActivityNetwork.END_CERT_PEM));
        // The first 60 base64 characters appear twice, so each block encodes this certificate.
        assertEquals(2, count(pem, CERTIFICATE.substring(0, 60)));
    }

    @Test
    public void missingTrustStoreGivesNoPem() {
        System.setProperty("javax.net.ssl.trustStore", "/nonexistent/trust.store");
        ZJavaActivityNetwork network = new ZJavaActivityNetwork();
        // A missing file yields false here, and then null rather than an empty array.
        assertFalse(network.LoadCACerts());
        assertNull(network.GetCACertsPEM());
    }
}
