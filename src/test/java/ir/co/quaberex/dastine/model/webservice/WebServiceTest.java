/*
 * Runs the app's Retrofit APIs, taken from RetrofitHelper, against a StandInServer that each test
 * starts on a free port. setUp points ServerConfig at that server and tearDown clears it.
 * Activation sends a fresh RSA public key with an OTP request, reads the SMS code back through
 * server.lastSms, signs it with the private key and confirms. It then logs in with the returned
 * license. The certificate tests register the national id, send a CSR for the same key, and revoke
 * the result. In the envelope replies, code id 0 is what the tests take as success.
 */
package ir.co.quaberex.dastine.model.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ir.co.quaberex.dastine.model.webservice.results.ActivationOtpConfirmResponse;
import ir.co.quaberex.dastine.model.webservice.results.IssueCertificateResult;
import ir.co.quaberex.dastine.model.webservice.results.PaymentApi;
import ir.co.quaberex.dastine.model.webservice.results.RevokeCertificateResult;
import ir.co.quaberex.dastine.util.ServerConfig;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import retrofit2.Retrofit;
import standin.StandInServer;

/** The app's Retrofit interfaces against the stand-in server, through RetrofitHelper. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    private static final String TEL = "09120000001";
    private static final String NID = "0012345678";
    private StandInServer server;
    private Retrofit retrofit;
    private KeyPair phoneKey;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        System.setProperty(ServerConfig.PROPERTY, server.url());
        // getInstance is called after the property is set because the base URL comes from
        // ServerConfig. The last test shows that a later call reads the property again.
        retrofit = RetrofitHelper.INSTANCE.getInstance();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // The 2048-bit pair is the phone key in every step. The public half goes into the OTP
        // request and the CSR, and the private half signs the SMS code and the CSR.
        generator.initialize(2048);
        phoneKey = generator.generateKeyPair();
    }

    @After
    public void tearDown() {
        System.clearProperty(ServerConfig.PROPERTY);
        server.stop();
    }

    private String requestOtp() throws Exception {
        // The public key is sent as its X.509 encoding in Base64. The arguments are positional, so
        // NID and TEL must stay in their places for lastSms(TEL) to find the code.
        ActivationBody body = new ActivationBody("", "sys", "fcm", "guid",
                Base64.getEncoder().encodeToString(phoneKey.getPublic().getEncoded()), NID, TEL, "", "True");
        String reply = retrofit.create(ActivationApi.class)
                .activationOtpRequest(new ActivationOtpRequest("bank", "activation", "10", body)).execute().body().string();
        JsonObject envelope = JsonParser.parseString(reply).getAsJsonObject();
        assertEquals(0, envelope.getAsJsonObject("code").get("id").getAsInt());
        // The SMS code must not appear in the reply. The tests get it only from the server's SMS
        // record.
        assertFalse(reply.contains(server.lastSms(TEL)));
        return envelope.getAsJsonObject("body").get("license").getAsString();
    }

    private int confirm(String license, String code) throws Exception {
        // The code's UTF-8 bytes are signed with SHA1withRSA by the key sent in requestOtp.
        // Confirmation succeeds for the right code, and the next test shows a wrong code is
        // refused.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(phoneKey.getPrivate());
        signature.update(code.getBytes(StandardCharsets.UTF_8));
        ActivationOtpConfirmReqBody body = new ActivationOtpConfirmReqBody(license,
                Base64.getEncoder().encodeToString(signature.sign()));
        ActivationOtpConfirmResponse reply = retrofit.create(ActivationApi.class)
                .activationOtpConfirm(new ActivationOtpConfirmRequest("bank", "activationotpconfirm", "10", body)).execute().body();
        // Returns the reply's code id, 0 on success.
        return reply.getCode().getId();
    }

    private int login(String license) throws Exception {
        LoginRequest request = new LoginRequest("bank", "login", "10", new LoginBody(license, "sig", "fcm", "3.14.10", "Security"));
        // The reply is read as a raw string, and only code.id is taken from it.
        String reply = retrofit.create(ActivationApi.class).loginRequest(request).execute().body().string();
        return JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("code").get("id").getAsInt();
    }

    @Test
    public void smsCodeFromTheLogActivatesThePhone() throws Exception {
        String license = requestOtp();
        assertEquals(0, confirm(license, server.lastSms(TEL)));
        assertEquals(0, login(license));
    }

    @Test
    public void wrongSmsCodeIsRefused() throws Exception {
        String license = requestOtp();
        // Picks a code that always differs from the real one: "54321" if the real code is "12345",
        // otherwise "12345".
        String wrong = server.lastSms(TEL).equals("12345") ? "54321" : "12345";
        assertNotEquals(0, confirm(license, wrong));
        // After a failed confirmation, login with the license is refused too, so requesting an OTP
        // alone does not activate the license.
        assertNotEquals(0, login(license));
    }

    private X509Certificate issue() throws Exception {
        // registration as ConfirmationFragment posts it
        String register = "{\"caName\":\"05\",\"profileName\":\"p\",\"customercode\":\"10-l\",\"personData\":{\"NationalCode\":\"" + NID + "\"}}";
        // Posts the registration JSON to /api/RegisterInfo. Its TrackingCode is required by the
        // issue request below.
        String reply = new OkHttpClient().newCall(new Request.Builder().url(server.url() + "/api/RegisterInfo")
                .post(RequestBody.create(register, MediaType.get("application/json"))).build()).execute().body().string();
        String tracking = JsonParser.parseString(reply).getAsJsonObject().get("TrackingCode").getAsString();
        // The CSR subject carries the registered NID as SERIALNUMBER. It is signed with
        // SHA256withRSA by the phone's private key, as PKCS#10 requires of its subject key.
        byte[] csr = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=Test, SERIALNUMBER=" + NID), phoneKey.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(phoneKey.getPrivate())).getEncoded();
        IssueCertificateResult result = retrofit.create(CertificateApi.class)
                .issueCertificate(new IssueCertificateRequest(tracking, Base64.getEncoder().encodeToString(csr), "10-l")).execute().body();
        assertTrue(result.isSuccess());
        // The certificate comes back as Base64 DER and is decoded by the X.509 CertificateFactory.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(result.getCertificate())));
    }

    @Test
    public void certificateIsIssuedForTheKeyOfTheCsr() throws Exception {
        X509Certificate certificate = issue();
        assertEquals(phoneKey.getPublic(), certificate.getPublicKey());
        // verify throws unless the certificate was signed with the key of server.caCertificate(),
        // so it needs no assertion.
        certificate.verify(server.caCertificate().getPublicKey());
    }

    @Test
    public void certificateIsRevokedOnce() throws Exception {
        // Revocation takes the issued certificate as Base64 DER, re-encoded here from the parsed
        // object.
        String certificate = Base64.getEncoder().encodeToString(issue().getEncoded());
        CertificateApi api = retrofit.create(CertificateApi.class);
        assertTrue(api.revokeCertificate(new RevokeCertificateRequest(certificate, 2, "sig", "10-l")).execute().body().isSuccess());
        // The same certificate is sent again. The second request must fail with error code 1114.
        RevokeCertificateResult again = api.revokeCertificate(new RevokeCertificateRequest(certificate, 2, "sig", "10-l")).execute().body();
        assertFalse(again.isSuccess());
        assertEquals(1114, (int) again.getErrorCode());
    }

    @Test
    public void unpaidOrderIsNotValid() throws Exception {
        PaymentIsValidResponse reply = retrofit.create(PaymentApi.class)
                .paymentIsValid("10-l", "sig", new PaymentIsValidRequest(null, 100000L, "certificate", "order-1", "bank")).execute().body();
        assertTrue(reply.isSuccess());
        assertNotEquals("valid", reply.getState());
        assertNotNull(reply.getPaymentMethod().getType());
    }

    @Test
    public void unsetServerKeepsTheCodesUrl() {
        // The API base is the server URL plus "/api/". After the property is cleared, a new
        // getInstance returns the built-in base, so the URL is not fixed at first use.
        assertEquals(server.url() + "/api/", retrofit.baseUrl().toString());
        System.clearProperty(ServerConfig.PROPERTY);
        assertEquals("https://api.vendor.example/api/", RetrofitHelper.INSTANCE.getInstance().baseUrl().toString());
    }
}
