package ir.co.quaberex.dastine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import ir.co.quaberex.dastine.util.ServerConfig;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import vkeyone.CertUtils;
import vkeyone.CsrContainer;
import vkeyone.TokenManager;
import vkeyone.TokenType;
import vkeyone.X509Certificate2;

@RunWith(RobolectricTestRunner.class)
public class ISGActivityTest {
    private static final byte[] DATA = "document to sign".getBytes(StandardCharsets.UTF_8);
    private final Context ctx = RuntimeEnvironment.getApplication();
    private HttpServer page;

    @After
    public void stop() {
        System.clearProperty(ServerConfig.PROPERTY);
        page.stop(0);
    }

    @Test
    public void wrongPinShowsTriesLeftAndTheRightOneSendsTheSignature() throws Exception {
        X509Certificate certificate = tokenWithOneCertificate();
        AtomicReference<JsonObject> posted = new AtomicReference<>();
        page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        page.createContext("/sign", exchange -> {
            JsonObject answer = new JsonObject();
            if ("POST".equals(exchange.getRequestMethod())) {
                posted.set(JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
                answer.addProperty("isSuccess", true);
            } else {
                answer.addProperty("subject", "contract 7");
                answer.addProperty("data", Base64.getEncoder().encodeToString(DATA));
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        page.start();
        System.setProperty(ServerConfig.PROPERTY, "http://127.0.0.1:" + page.getAddress().getPort());

        Intent intent = new Intent(ctx, ISGActivity.class).putExtra("url", "https://sign.vendor.example/sign?token=abc");
        ActivityController<ISGActivity> controller = Robolectric.buildActivity(ISGActivity.class, intent).setup();
        ISGActivity activity = controller.get();
        TextView subject = activity.findViewById(R.id.txtIsgSubject);
        waitFor(() -> subject.getText().length() > 0);
        assertEquals("contract 7", subject.getText().toString());
        assertEquals(1, ((RadioGroup) activity.findViewById(R.id.rgCertificates)).getChildCount());

        TextView status = activity.findViewById(R.id.txtIsgStatus);
        ((EditText) activity.findViewById(R.id.edIsgPin)).setText("0000");
        activity.findViewById(R.id.btnIsgSign).performClick();
        waitFor(() -> status.getText().length() > 0);
        assertEquals(activity.getString(R.string.isg_wrong_pin, 4), status.getText().toString());

        ((EditText) activity.findViewById(R.id.edIsgPin)).setText("1234");
        activity.findViewById(R.id.btnIsgSign).performClick();
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.isg_signed), status.getText().toString());
        assertEquals(Base64.getEncoder().encodeToString(certificate.getEncoded()), posted.get().get("certificate").getAsString());
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(certificate);
        verifier.update(DATA);
        assertTrue(verifier.verify(Base64.getDecoder().decode(posted.get().get("signature").getAsString())));
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    private X509Certificate tokenWithOneCertificate() throws Exception {
        TokenManager token = new TokenManager(ctx);
        token.initialize("admin-key-1", "1234");
        token.verifyPin("1234");
        CsrContainer csr = token.generateCsr("CN=0012345678", 1024);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        Date now = new Date();
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                new X500Name("CN=Test CA"), BigInteger.ONE, now, new Date(now.getTime() + 86400000L),
                new X500Name("CN=0012345678"), new JcaPKCS10CertificationRequest(CertUtils.decode(csr.getCsr())).getPublicKey())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(generator.generateKeyPair().getPrivate())));
        token.storeCertificate(new X509Certificate2(TokenType.MKEYONE, "", certificate, true));
        token.resetUserPin();
        return certificate;
    }
}
