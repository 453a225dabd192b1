package vkeyone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import ir.co.quaberex.dastine.util.CertificateCodec;
import ir.co.quaberex.dastinelib.CertificateSerializer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TokenManagerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void wrongPinsCountDownToBlockedAndTheAdminKeyUnblocks() throws Exception {
        TokenManager token = new TokenManager(ctx);
        assertFalse(token.isInitialized());
        token.initialize("admin-key-1", "1234");
        assertTrue(new TokenManager(ctx).isRegistered());

        assertEquals(PinResult.SUCCESSFUL.getCode(), token.verifyPin("1234"));
        for (int left = GidsApplet.PIN_TRIES - 1; left > 0; left--) {
            assertEquals(90 + left, token.verifyPin("0000"));
        }
        assertEquals(PinResult.E_PIN_BLOCKED.getCode(), token.verifyPin("0000"));
        assertEquals(PinResult.E_PIN_BLOCKED.getCode(), token.verifyPin("1234"));

        assertEquals(94, token.unblockPin("not-the-key", "5678"));
        assertEquals(PinResult.SUCCESSFUL.getCode(), token.unblockPin("admin-key-1", "5678"));
        assertEquals(PinResult.SUCCESSFUL.getCode(), new TokenManager(ctx).verifyPin("5678"));
        assertEquals(PinResult.SUCCESSFUL.getCode(), token.changePin("5678", "4321"));
        assertEquals(PinResult.SUCCESSFUL.getCode(), token.verifyPin("4321"));
    }

    @Test
    public void issuedCertificateIsStoredReadBackSignsAndIsDeleted() throws Exception {
        TokenManager token = new TokenManager(ctx);
        token.initialize("admin-key-1", "1234");
        try {
            token.generateCsr("CN=0012345678", 1024);
            fail("a key needs the PIN");
        } catch (TokenException expected) {
        }
        token.verifyPin("1234");
        CsrContainer csr = token.generateCsr("CN=0012345678", 1024);

        KeyPair ca = keyPair();
        X509Certificate issued = issue(new JcaPKCS10CertificationRequest(CertUtils.decode(csr.getCsr())).getPublicKey(), ca);
        String issuedB64 = CertificateSerializer.serialize(issued);
        assertTrue(CertificateCodec.Companion.verifyCertificate(issuedB64, csr, token));
        X509Certificate foreign = issue(keyPair().getPublic(), ca);
        assertFalse(CertificateCodec.Companion.verifyCertificate(CertificateSerializer.serialize(foreign), csr, token));
        assertEquals((short) 0x6A88, token.activateCertificate(new X509Certificate2(TokenType.MKEYONE, "", foreign, false)));

        X509Certificate2 inactive = new X509Certificate2(TokenType.MKEYONE, CertUtils.keyIdToAlias(csr.getKeyId()), issued.getEncoded(), false);
        assertEquals(-28672, token.activateCertificate(inactive));

        List<X509Certificate> onToken = readAsCertificateActivity();
        assertEquals(1, onToken.size());
        assertArrayEquals(issued.getEncoded(), onToken.get(0).getEncoded());

        byte[] data = "revoke".getBytes(StandardCharsets.UTF_16LE);
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(new TokenManager(ctx).getPrivateKey(onToken.get(0)));
        signer.update(data);
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(onToken.get(0));
        verifier.update(data);
        assertTrue(verifier.verify(signer.sign()));

        token.resetUserPin();
        try {
            token.getPrivateKey(issued);
            fail("the key needs the PIN");
        } catch (InvalidKeyException expected) {
        }
        token.verifyPin("1234");
        token.deleteCertificate(inactive);
        assertEquals(0, readAsCertificateActivity().size());
        assertEquals((short) 0x6A88, token.activateCertificate(inactive));
    }

    /** The decoding of CertificateActivity.reloadCertificates. */
    private List<X509Certificate> readAsCertificateActivity() throws Exception {
        GidsApplet applet = GidsApplet.getInstance(ctx);
        applet.open();
        Record[] records = applet.readRecords((short) CertUtils.parseFileId("A010"));
        List<X509Certificate> certs = new ArrayList<>();
        assertTrue(records.length >= 3);
        for (Record record : records) {
            byte[] data = record.GetData();
            try {
                if (data[9] == 120) {
                    byte[] certData = CertUtils.copyOfRange(data, 9, data.length - 9);
                    int length = CertUtils.readShort(certData, (short) 2) + 4;
                    byte[] bArr = new byte[length];
                    System.arraycopy(certData, 0, bArr, 0, length);
                    certs.add((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bArr)));
                }
            } catch (Exception notACertificate) {
                // the random card id may hold 120 at offset 9; the activity skips such a record too
            }
        }
        return certs;
    }

    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    private static X509Certificate issue(PublicKey subjectKey, KeyPair ca) throws Exception {
        Date now = new Date();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                new X500Name("CN=Test CA"), BigInteger.valueOf(now.getTime()), now, new Date(now.getTime() + 86400000L),
                new X500Name("CN=0012345678 [Mobile Sign]"), subjectKey)
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())));
    }
}
