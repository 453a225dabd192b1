package vkeyone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import ir.co.quaberex.dastine.model.RevokedCerts;
import ir.co.quaberex.dastinelib.CertificateSerializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import standin.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class CodecsTest {
    private final byte[] data = "سلام, token".getBytes(java.nio.charset.StandardCharsets.UTF_8);

    @Before
    public void keyStore() throws Exception {
        AndroidKeyStoreProvider.install();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        generator.initialize(new KeyGenParameterSpec.Builder("RSA_MASTER", KeyProperties.PURPOSE_DECRYPT).setKeySize(1024).build());
        generator.generateKeyPair();
    }

    @After
    public void noKeyStore() {
        AndroidKeyStoreProvider.uninstall();
    }

    @Test
    public void codecPairsAreInverses() throws Exception {
        assertArrayEquals(data, CertUtils.decode(CertUtils.encode(data)));
        assertArrayEquals(data, CertUtils.decodeString(CertUtils.encodeBytes(data)));
        assertNull(CertUtils.decodeString(null));
        String secure = CertUtils.encodeBytesSecure(data);
        assertTrue(secure.matches("[0-9A-F]+"));
        assertArrayEquals(data, CertUtils.decodeStringSecure(secure));
        assertArrayEquals(data, CertificateSerializer.decode(new String(CertificateSerializer.encode(data), "US-ASCII")));
        byte[] long_ = new byte[200];
        assertArrayEquals(long_, CertUtils.decode(CertUtils.hardBase64Encode(long_).replaceAll("\n", "")));
    }

    @Test
    public void storedClassesSurviveSerialization() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        X509Certificate cert = (X509Certificate) keyStore.getCertificate("RSA_MASTER");

        InactiveCertificates inactive = new InactiveCertificates();
        inactive.add(new X509Certificate2(TokenType.MKEYONE, "A1", cert.getEncoded(), false));
        inactive = roundTrip(inactive);
        assertEquals(cert, inactive.getCerts().get(0).getCertificate());

        RevokedCerts revoked = new RevokedCerts();
        revoked.add(CertificateSerializer.serialize(cert));
        assertTrue(roundTrip(revoked).getCerts().contains(CertificateSerializer.serialize(cert)));

        CsrContainer csr = roundTrip(new CsrContainer("MIIB", new byte[]{1, 2}));
        assertEquals("MIIB", csr.getCsr());
        assertArrayEquals(new byte[]{1, 2}, csr.getKeyId());
        UserData user = roundTrip(new UserData("false", "true", "علی", "Ali", "رضایی", "Rezaei", "0012345678", "12",
                "1370/01/01", "1991-03-21", "1234567890", "", "", "", "", "09120000000", "S1", "N1", "D1"));
        assertEquals("0012345678", user.getNationalCode());
        assertEquals("S1", user.getCardSerialNumber());
        CertificateProfile profile = roundTrip(new CertificateProfile("CN=@NC, RSA2048", "05", "Silver", "0", "true",
                "false", "", "1", "1", "@ca.example", "F1"));
        assertEquals(2048, profile.getKeyLength());
        assertEquals("05", profile.getCaName());
    }

    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(T object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (T) in.readObject();
        }
    }
}
