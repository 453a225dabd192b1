/*
 * Plays the computer side of a session with TCPClient. After one certificate is stored on a fresh
 * soft token, the test connects over loopback and sends APDU commands as hex text lines, reading
 * one hex reply line for each. It checks the status words for application selection, the
 * certificate file, PIN verification and signing, then verifies the signature against the
 * certificate. Handler messages are collected on the main looper, which the test idles while the
 * session ends after "FE".
 */
package connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import vkeyone.CertUtils;
import vkeyone.ConnectionEvent;
import vkeyone.CsrContainer;
import vkeyone.TokenManager;
import vkeyone.TokenType;
import vkeyone.X509Certificate2;

@RunWith(RobolectricTestRunner.class)
public class TCPClientTest {
    private static final int PORT = 51361;
    /**
     * DER prefix of a PKCS #1 DigestInfo for SHA-256: 19 bytes that precede the 32-byte hash in
     * the data to be signed.
     */
    private static final String SHA256_DIGEST_INFO = "3031300D060960864801650304020105000420";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private BufferedReader in;
    private Writer out;

    @Test
    public void computerReadsTheCertificateVerifiesThePinAndSigns() throws Exception {
        X509Certificate certificate = tokenWithOneCertificate("1234");
        List<Integer> events = new ArrayList<>();
        // The main-looper handler records each message's what code; under Robolectric that looper
        // runs on the test thread, so events is only touched there.
        TCPClient client = new TCPClient(ctx, PORT, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                events.add(msg.what);
            }
        }, null, null);
        try (Socket computer = new Socket(InetAddress.getLoopbackAddress(), PORT)) {
            in = new BufferedReader(new InputStreamReader(computer.getInputStream(), StandardCharsets.US_ASCII));
            out = new OutputStreamWriter(computer.getOutputStream(), StandardCharsets.US_ASCII);
            // Reading data before any application is selected answers 6985 and an unknown AID
            // answers 6A82, while the token's own AID answers 9000 (the ISO 7816-4 status words
            // for conditions not satisfied, not found and success).
            assertEquals("6985", apdu("00CBA010"));
            assertEquals("6A82", apdu("00A4040003A00000"));
            assertEquals("9000", apdu("00A4040009A00000039742544659"));

            // The reply is the file followed by the 9000 status word. Each record is a two-byte
            // big-endian length and then that many bytes: bytes 01 2C, for example, give a
            // 300-byte record.
            byte[] file = CertUtils.hexToBytes(apdu("00CBA010"));
            assertEquals("9000", CertUtils.bytesToHex(Arrays.copyOfRange(file, file.length - 2, file.length)));
            List<X509Certificate> read = new ArrayList<>();
            for (int i = 0; i < file.length - 2; ) {
                int length = (file[i] & 0xFF) << 8 | (file[i + 1] & 0xFF);
                byte[] record = Arrays.copyOfRange(file, i + 2, i + 2 + length);
                // Only records tagged "kxc" carry a certificate, whose DER is taken from offset 9
                // of the record through CertUtils.copyOfRange; the list must end up holding
                // exactly the stored certificate.
                if (new String(record, 0, 3, StandardCharsets.US_ASCII).equals("kxc")) {
                    read.add((X509Certificate) CertificateFactory.getInstance("X.509")
                            .generateCertificate(new ByteArrayInputStream(CertUtils.copyOfRange(record, 9, record.length - 9))));
                }
                i += 2 + length;
            }
            assertEquals(Arrays.asList(certificate), read);

            // MSE SET selecting key reference 81 succeeds before any PIN is given, but signing
            // then answers 6982, security status not satisfied.
            assertEquals("9000", apdu("002241B603840181"));
            String digestInfo = SHA256_DIGEST_INFO
                    + CertUtils.bytesToHex(MessageDigest.getInstance("SHA-256").digest("data".getBytes(StandardCharsets.UTF_8)));
            assertEquals("6982", apdu("002A9E9A33" + digestInfo));
            // A wrong four-byte ASCII PIN gets 63C4, four tries left under the 63Cx rule, and the
            // right one gets 9000.
            assertEquals("63C4", apdu("0020008004" + CertUtils.bytesToHex("0000".getBytes(StandardCharsets.US_ASCII))));
            assertEquals("9000", apdu("0020008004" + CertUtils.bytesToHex("1234".getBytes(StandardCharsets.US_ASCII))));
            // Key reference 82 answers 6A88, referenced data not found, on this one-key token;
            // selecting 81 again restores the environment for signing.
            assertEquals("6A88", apdu("002241B603840182"));
            assertEquals("9000", apdu("002241B603840181"));
            String answer = apdu("002A9E9A33" + digestInfo);
            assertTrue(answer.endsWith("9000"));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(certificate);
            verifier.update("data".getBytes(StandardCharsets.UTF_8));
            // The reply without its four hex status digits is the signature; SHA256withRSA checks
            // it over the plain bytes of "data" because the client signed the DigestInfo of their
            // hash.
            assertTrue(verifier.verify(CertUtils.hexToBytes(answer.substring(0, answer.length() - 4))));
            // READ BINARY answers 6D00, instruction not supported.
            assertEquals("6D00", apdu("00B0000000"));

            // "FE" ends the session. The loop then polls every 20 ms for up to 5 s, idling the
            // main looper so the client's posted messages reach the handler.
            out.write("FE\n");
            out.flush();
            long end = System.currentTimeMillis() + 5000;
            while (!events.contains(ConnectionEvent.FAILD.getCode()) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            client.stopClient();
        }
        // SUCCESS comes first on connecting, APDU traffic in between, and FAILD last, when the
        // session ends.
        assertEquals(ConnectionEvent.SUCCESS.getCode(), (int) events.get(0));
        assertTrue(events.contains(ConnectionEvent.APDU_SENT.getCode()));
        assertTrue(events.contains(ConnectionEvent.APDU_RECIEVED.getCode()));
        assertEquals(ConnectionEvent.FAILD.getCode(), (int) events.get(events.size() - 1));
        try {
            // getPrivateKey must now throw InvalidKeyException, because ending the session dropped
            // the PIN verified during it.
            new TokenManager(ctx).getPrivateKey(certificate);
            fail("the end of the session ends the PIN's status");
        } catch (InvalidKeyException expected) {
        }
    }

    /**
     * Sends one command line and blocks until the client's one-line reply arrives; both streams
     * are US-ASCII.
     */
    private String apdu(String command) throws Exception {
        out.write(command + "\n");
        out.flush();
        return in.readLine();
    }

    private X509Certificate tokenWithOneCertificate(String pin) throws Exception {
        // Sets up a token with a PIN and generates a 1024-bit key and CSR on it. A throwaway CA
        // key then signs a certificate for the CSR's public key, valid for one day (86400000 ms).
        TokenManager token = new TokenManager(ctx);
        token.initialize("admin-key-1", pin);
        token.verifyPin(pin);
        CsrContainer csr = token.generateCsr("CN=0012345678", 1024);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        Date now = new Date();
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                new X500Name("CN=Test CA"), BigInteger.ONE, now, new Date(now.getTime() + 86400000L),
                new X500Name("CN=0012345678"), new JcaPKCS10CertificationRequest(CertUtils.decode(csr.getCsr())).getPublicKey())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(generator.generateKeyPair().getPrivate())));
        token.storeCertificate(new X509Certificate2(TokenType.MKEYONE, "", certificate, true));
        // Resetting the user PIN after storing makes the computer verify the PIN itself, which is
        // why the first signing attempt answers 6982.
        token.resetUserPin();
        return certificate;
    }
}
