package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the vendor's servers (activation and licence, person registry, CA, signing queue,
 * e-KYC token, update information, hint sounds, payment) and the signing pages of the queued requests
 * on a loopback port. The app reaches it
 * when the system property dastine.server (util.ServerConfig) holds {@link #url()}; the paths are
 * the app's own. The one-time codes it "sends" by SMS go to its log only. Its own RSA key signs the
 * licences and the certificates it issues, so the app's check of the vendor's activation key
 * refuses them. Payment: every order is unpaid unless {@link #markPaid} was called.
 */
public final class StandInServer {
    private static final Gson GSON = new Gson();
    /** Base of the signing pages; a request's page is this plus its signing token. */
    public static final String SIGN_PAGE = "https://sign.vendor.example/sign/";
    /** 1x1 PNG, sent as a data URI for a request's image. */
    private static final String PIXEL = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final KeyPair caKey;
    private final X509Certificate caCert;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /** Activated or activating phones by licence: publickey, tel, otp, activated, body. */
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> persons = new ConcurrentHashMap<>();
    /** Registrations by tracking code: nationalCode, profileName, approved, csr, certificate. */
    private final Map<String, JsonObject> registrations = new ConcurrentHashMap<>();
    /** Issued certificates (Base64 DER) and whether they are revoked. */
    private final Map<String, Boolean> revoked = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> queues = new ConcurrentHashMap<>();
    /** Signing requests by token: subject, data (Base64) and, once signed, certificate and signature. */
    private final Map<String, JsonObject> requests = new ConcurrentHashMap<>();
    private final Set<String> paid = ConcurrentHashMap.newKeySet();
    private volatile String lastVersion = "3.14.207";
    private volatile String paymentMethod = "ipg";

    private StandInServer(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, random);
        caKey = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Stand-in CA");
        Date now = new Date();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, now,
                new Date(now.getTime() + 3650L * 86400000L), name, caKey.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        caCert = sign(builder);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port). */
    public static StandInServer start(int port) throws Exception {
        return new StandInServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    /** The value for dastine.server: "http://127.0.0.1:port". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public X509Certificate caCertificate() {
        return caCert;
    }

    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /** The last one-time code sent by SMS to tel, or null. */
    public String lastSms(String tel) {
        String prefix = "SMS to " + tel + ": ";
        String code = null;
        for (String line : log()) {
            if (line.startsWith(prefix)) code = line.substring(prefix.length());
        }
        return code;
    }

    /** Puts a person into the registry that the person-info service answers from. */
    public void registerPerson(String nationalCode, String name, String family, String enName, String enFamily,
                               String birthDate, String mcCode) {
        JsonObject info = new JsonObject();
        info.addProperty("McCode", mcCode);
        info.addProperty("NationalCode", nationalCode);
        info.addProperty("Name", name);
        info.addProperty("EnName", enName);
        info.addProperty("Family", family);
        info.addProperty("EnFamily", enFamily);
        info.addProperty("BirthDate", birthDate);
        persons.put(nationalCode, info);
    }

    /**
     * A phone as activation leaves it: activated, its key, a licence for nationalId and tel.
     * Returns the licence body.
     */
    public JsonObject activatedPhone(String nationalId, String tel, PublicKey key) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("publickey", Base64.getEncoder().encodeToString(key.getEncoded()));
        body.addProperty("nationalid", nationalId);
        body.addProperty("tel", tel);
        body.addProperty("sysinfo", hex(16));
        JsonObject user = newUser(body, "");
        user.addProperty("activated", true);
        return user.getAsJsonObject("body").deepCopy();
    }

    /**
     * Queues a request for a user (national code) to sign data; its page is SIGN_PAGE + token.
     * Returns the signing token.
     */
    public String addSigningRequest(String userId, String owner, String subject, byte[] data) {
        JsonObject item = new JsonObject();
        String token = hex(16);
        item.addProperty("signingToken", token);
        item.addProperty("id", random.nextInt(Integer.MAX_VALUE));
        item.addProperty("owner", owner);
        item.addProperty("singURL", SIGN_PAGE + token);
        item.addProperty("subject", subject);
        item.addProperty("imageURL", SIGN_PAGE + token + "/image");
        JsonObject request = new JsonObject();
        request.addProperty("userId", userId);
        request.addProperty("subject", subject);
        request.addProperty("data", Base64.getEncoder().encodeToString(data));
        requests.put(token, request);
        queues.computeIfAbsent(userId, k -> Collections.synchronizedList(new ArrayList<>())).add(item);
        return token;
    }

    /** The request's {certificate, signature} once a valid signature was sent, else null. */
    public JsonObject signature(String token) {
        JsonObject request = requests.get(token);
        return request == null || !request.has("signature") ? null : request;
    }

    /** Whether the request is still in its user's queue. */
    public boolean queued(String token) {
        for (List<JsonObject> queue : queues.values()) {
            for (JsonObject item : new ArrayList<>(queue)) if (token.equals(str(item, "signingToken"))) return true;
        }
        return false;
    }

    /** Removes a request as its owner would (withdrawn): the queue and its page forget it. */
    public void withdraw(String token) {
        requests.remove(token);
        for (List<JsonObject> queue : queues.values()) queue.removeIf(item -> token.equals(str(item, "signingToken")));
    }

    public void markPaid(String orderId) {
        paid.add(orderId);
    }

    /** How an unpaid order is to be paid: "ipg" (bank gateway, the default) or "inapp" (card and one-time code). */
    public void setPaymentMethod(String type) {
        paymentMethod = type;
    }

    public void setLastVersion(String version) {
        lastVersion = version;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/download/") && path.endsWith(".mpeg")) {
                // one silent MPEG-1 Layer III frame (128 kbit/s, 44.1 kHz)
                byte[] frame = new byte[417];
                frame[0] = (byte) 0xFF;
                frame[1] = (byte) 0xFB;
                frame[2] = (byte) 0x90;
                frame[3] = (byte) 0x64;
                reply(exchange, 200, "audio/mpeg", frame);
                return;
            }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject in = read(exchange, text);
            String device = String.valueOf(exchange.getRequestHeaders().getFirst("deviceId"));
            String signature = exchange.getRequestHeaders().getFirst("signature");
            if (path.startsWith("/api/notification/") && !signedByDevice(device, signature, text, str(in, "userId"))) {
                reply(exchange, 200, "application/json; charset=utf-8", GSON.toJson(result(false, "دستگاه شناخته نشد")).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.endsWith("/image") && path.startsWith("/sign/") && requests.containsKey(path.substring(6, path.length() - 6))) {
                reply(exchange, 200, "text/plain", ("data:image/png;base64," + PIXEL).getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject out = path.startsWith("/sign/") ? signPage(path.substring(6), in) : route(path, in);
            if (out == null) {
                reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 200, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            log.add("error on " + path + ": " + e);
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject route(String path, JsonObject in) throws Exception {
        switch (path) {
            case "/api/activation/otprequest": return activationRequest(in);
            case "/api/activation/otpconfirm": return activationConfirm(in);
            case "/api/activation/login": return login(in);
            case "/api/person/types": return personTypes(in);
            case "/api/person/info": return personInfo(in);
            case "/api/GetCAProfileInfo": return caProfiles();
            case "/api/RegisterInfo": return register(in);
            case "/api/certificate/issue": return issue(in);
            case "/api/certificate/confirmreceived": return result(revoked.containsKey(clean(str(in, "certificate"))), "unknown certificate");
            case "/api/certificate/revoke": return revoke(in, false);
            case "/api/RevokeCertificate": return revoke(in, true);
            case "/api/GetAllMobileCert": return mobileCerts(in);
            case "/api/kyc/token": return kycToken(in);
            case "/api/IsApproved": return isApproved(in);
            case "/api/RequestApprove": return requestApprove(in);
            case "/api/notification/list": return signingList(in);
            case "/api/notification/remove": return removeFromQueue(in);
            case "/api/Updater/GetLastVersion": return update(in);
            case "/payment/PaymentIsValid": return paymentIsValid(in);
            case "/payment/PaymentConfirm": return paymentConfirm(in);
            case "/payment/GetPaymentToken":
            case "/payment/InAppPaymentOtp":
            case "/payment/InAppPayment": return result(false, "پرداخت در این سرور ممکن نیست");
            default: return null;
        }
    }

    private JsonObject activationRequest(JsonObject in) throws Exception {
        JsonObject body = in.getAsJsonObject("body");
        String publicKey = str(body, "publickey");
        String tel = str(body, "tel");
        KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(publicKey)));
        if (tel.isEmpty() || str(body, "nationalid").isEmpty()) {
            return envelope(in, 1, "شماره همراه یا کد ملی خالی است", null);
        }
        JsonObject user = null;
        for (JsonObject u : users.values()) {
            if (publicKey.equals(str(u, "publickey"))) user = u;
        }
        if (user == null) user = newUser(body, str(in, "customercode"));
        String otp = String.valueOf(10000 + random.nextInt(90000));
        user.addProperty("otp", otp);
        log.add("SMS to " + tel + ": " + otp);
        return envelope(in, 0, "success", user.get("body"));
    }

    private JsonObject newUser(JsonObject body, String customerCode) throws Exception {
        String license = hex(16);
        JsonObject licence = new JsonObject();
        licence.addProperty("activekey", Base64.getEncoder().encodeToString(signWithCa(str(body, "sysinfo"))));
        licence.addProperty("customercode", customerCode);
        licence.addProperty("customertype", "");
        licence.addProperty("email", "");
        licence.addProperty("nationalid", str(body, "nationalid"));
        licence.addProperty("tel", str(body, "tel"));
        licence.addProperty("license", license);
        licence.addProperty("sysinfo", str(body, "sysinfo"));
        JsonObject user = new JsonObject();
        user.addProperty("publickey", str(body, "publickey"));
        user.addProperty("activated", false);
        user.add("body", licence);
        users.put(license, user);
        return user;
    }

    /**
     * The queue calls carry deviceId "bankId-licence" and the body signed (SHA1withRSA) with that
     * phone's key; the phone must be activated and the asked user (if any) its own.
     */
    private boolean signedByDevice(String device, String signature, String text, String userId) {
        JsonObject user = users.get(device.substring(device.lastIndexOf('-') + 1));
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey(user));
            verifier.update(text.getBytes(StandardCharsets.UTF_8));
            return user.get("activated").getAsBoolean() && verifier.verify(Base64.getMimeDecoder().decode(signature))
                    && (userId.isEmpty() || userId.equals(str(user.getAsJsonObject("body"), "nationalid")));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A request's signing page: GET gives {subject, data}; POST {certificate, signature} is kept
     * when the signature over data verifies with the certificate's key, and the request leaves
     * the queue. Unknown tokens: not found.
     */
    private JsonObject signPage(String token, JsonObject in) throws Exception {
        JsonObject request = requests.get(token);
        if (request == null) return null;
        if (!in.has("signature")) {
            JsonObject out = new JsonObject();
            out.addProperty("subject", str(request, "subject"));
            out.addProperty("data", str(request, "data"));
            return out;
        }
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(str(in, "certificate"))));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(certificate);
        verifier.update(Base64.getDecoder().decode(str(request, "data")));
        boolean valid;
        try {
            valid = verifier.verify(Base64.getMimeDecoder().decode(str(in, "signature")));
        } catch (Exception e) {
            valid = false;
        }
        JsonObject out = new JsonObject();
        out.addProperty("isSuccess", valid);
        out.addProperty("message", valid ? "امضا ثبت شد" : "امضا با گواهی همخوانی ندارد");
        if (valid) {
            request.addProperty("certificate", str(in, "certificate"));
            request.addProperty("signature", str(in, "signature"));
            log.add("signed " + token + " by " + certificate.getSubjectX500Principal().getName());
            for (List<JsonObject> queue : queues.values()) queue.removeIf(item -> token.equals(str(item, "signingToken")));
        }
        return out;
    }

    private JsonObject activationConfirm(JsonObject in) throws Exception {
        JsonObject body = in.getAsJsonObject("body");
        JsonObject user = users.get(str(body, "license"));
        if (user == null) return envelope(in, 2, "مجوز یافت نشد", null);
        String otp = str(user, "otp");
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(publicKey(user));
        verifier.update(otp.getBytes(StandardCharsets.UTF_8));
        boolean valid;
        try {
            valid = !otp.isEmpty() && verifier.verify(Base64.getMimeDecoder().decode(str(body, "signature")));
        } catch (Exception e) {
            valid = false;
        }
        if (!valid) return envelope(in, 1, "کد فعالسازی نادرست است", null);
        user.remove("otp");
        user.addProperty("activated", true);
        return envelope(in, 0, "success", null);
    }

    private JsonObject login(JsonObject in) {
        JsonObject body = in.getAsJsonObject("body");
        log.add("login " + str(body, "license") + " with push token " + str(body, "googletoken"));
        JsonObject user = users.get(str(body, "license"));
        if (user == null || !user.get("activated").getAsBoolean()) return envelope(in, 3, "مجوز فعال نیست", null);
        return envelope(in, 0, "success", user.get("body"));
    }

    private JsonObject personTypes(JsonObject in) {
        JsonArray r = new JsonArray();
        String[] titles = {"پزشک", "ماما", "پرستار", "سایر"};
        for (int i = 0; i < titles.length; i++) {
            JsonObject item = new JsonObject();
            item.addProperty("id", String.valueOf(i + 1));
            item.addProperty("title", titles[i]);
            item.addProperty("referenceTypeId", String.valueOf(i + 1));
            r.add(item);
        }
        JsonObject body = new JsonObject();
        body.add("r", r);
        return envelope(in, 0, "success", body);
    }

    private JsonObject personInfo(JsonObject in) {
        JsonObject info = persons.get(str(in.getAsJsonObject("body"), "nationalId"));
        if (info == null) return envelope(in, 4, "شخص یافت نشد", null);
        JsonObject body = new JsonObject();
        body.add("info", info);
        return envelope(in, 0, "success", body);
    }

    private JsonObject caProfiles() {
        JsonArray profiles = new JsonArray();
        for (String title : new String[]{"گواهی پزشک با احراز هویت", "گواهی ماما با احراز هویت", "گواهی پرستار با احراز هویت"}) {
            JsonObject p = new JsonObject();
            p.addProperty("ProfileName", title);
            p.addProperty("subjectDNConfig", "CN,SERIALNUMBER,C");
            p.addProperty("price", "100000");
            p.addProperty("faceAuth", "true");
            p.addProperty("approval", "false");
            p.addProperty("InputType", "1");
            p.addProperty("email", "");
            JsonObject ppc = new JsonObject();
            ppc.addProperty("functioncode", "1");
            p.add("ppc", ppc);
            profiles.add(p);
        }
        JsonObject out = new JsonObject();
        out.addProperty("IsSuccess", true);
        out.addProperty("profileType", "1");
        out.add("profile", profiles);
        return out;
    }

    private JsonObject register(JsonObject in) {
        JsonObject data = in.getAsJsonObject("personData");
        String nationalCode = str(data, "NationalCode");
        JsonObject out = new JsonObject();
        if (nationalCode.isEmpty()) {
            out.addProperty("IsSuccess", false);
            out.addProperty("Description", "کد ملی خالی است");
            return out;
        }
        String tracking = null;
        for (Map.Entry<String, JsonObject> e : registrations.entrySet()) {
            if (nationalCode.equals(str(e.getValue(), "nationalCode")) && str(in, "profileName").equals(str(e.getValue(), "profileName"))) {
                tracking = e.getKey();
            }
        }
        if (tracking == null) {
            tracking = String.valueOf(100000000L + (random.nextInt(Integer.MAX_VALUE) % 900000000L));
            JsonObject reg = new JsonObject();
            reg.addProperty("nationalCode", nationalCode);
            reg.addProperty("profileName", str(in, "profileName"));
            reg.addProperty("approved", false);
            registrations.put(tracking, reg);
        }
        JsonObject reg = registrations.get(tracking);
        JsonObject description = new JsonObject();
        // a revoked certificate no longer stands in the way of a new request
        boolean live = !Boolean.TRUE.equals(revoked.get(str(reg, "certificate")));
        description.addProperty("CSR", live ? str(reg, "csr") : "");
        description.addProperty("Certificate", live ? str(reg, "certificate") : "");
        description.addProperty("Address", "");
        description.addProperty("City", "");
        description.addProperty("ProvinceName", "");
        description.addProperty("AgencySN", str(data, "AgencySN"));
        out.addProperty("IsSuccess", true);
        out.addProperty("TrackingCode", tracking);
        out.addProperty("Description", GSON.toJson(description));
        return out;
    }

    private JsonObject issue(JsonObject in) throws Exception {
        JsonObject reg = registrations.get(str(in, "trackingCode"));
        if (reg == null) return result(false, "کد رهگیری یافت نشد");
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(str(in, "csr")));
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
            return result(false, "امضای درخواست گواهی نامعتبر است");
        }
        Date now = new Date();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(new X500Name(caCert.getSubjectX500Principal().getName()),
                new BigInteger(64, random), new Date(now.getTime() - 86400000L), new Date(now.getTime() + 730L * 86400000L),
                csr.getSubject(), csr.getSubjectPublicKeyInfo())
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        String certificate = Base64.getEncoder().encodeToString(sign(builder).getEncoded());
        reg.addProperty("csr", str(in, "csr"));
        reg.addProperty("certificate", certificate);
        revoked.put(certificate, false);
        JsonObject out = result(true, null);
        out.addProperty("certificate", certificate);
        return out;
    }

    private JsonObject revoke(JsonObject in, boolean volleyNames) throws Exception {
        String certificate = clean(str(in, "certificate"));
        Boolean state = revoked.get(certificate);
        int error = state == null ? 1001 : volleyNames && !revokeRequestSigned(in, certificate) ? 1002 : state ? 1114 : 0;
        String message = error == 1001 ? "گواهی یافت نشد" : error == 1002 ? "امضای درخواست ابطال نامعتبر است" : state ? "گواهی قبلا باطل شده است" : "گواهی باطل شد";
        if (error == 0) revoked.put(certificate, true);
        JsonObject out = new JsonObject();
        out.addProperty(volleyNames ? "IsSuccess" : "isSuccess", error == 0);
        out.addProperty(volleyNames ? "ErrorCode" : "errorCode", error);
        out.addProperty(volleyNames ? "Description" : "errorMessage", message);
        return out;
    }

    /** revokerequestsign: SHA1withRSA over the UTF-16LE revokerequest text with the certificate's key. */
    private static boolean revokeRequestSigned(JsonObject in, String certificate) throws Exception {
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certificate))));
        verifier.update(str(in, "revokerequest").getBytes(StandardCharsets.UTF_16LE));
        return verifier.verify(Base64.getMimeDecoder().decode(str(in, "revokerequestsign")));
    }

    private JsonObject mobileCerts(JsonObject in) {
        JsonArray certs = new JsonArray();
        for (JsonObject reg : registrations.values()) {
            if (str(in, "NationalCode").equals(str(reg, "nationalCode")) && !str(reg, "certificate").isEmpty()) {
                certs.add(str(reg, "certificate"));
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("IsSuccess", true);
        out.add("Certificates", certs);
        return out;
    }

    private JsonObject kycToken(JsonObject in) throws Exception {
        if (!registrations.containsKey(str(in, "francoCode"))) return new JsonObject();
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        JsonObject claims = new JsonObject();
        claims.addProperty("trackingCode", str(in, "francoCode"));
        claims.addProperty("callbackUrl", str(in, "callbackUrl"));
        claims.addProperty("exp", System.currentTimeMillis() / 1000 + 900);
        String unsigned = b64.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(GSON.toJson(claims).getBytes(StandardCharsets.UTF_8));
        String jwt = unsigned + "." + b64.encodeToString(signWithCa(unsigned));
        JsonObject out = new JsonObject();
        out.addProperty("jwt", jwt);
        out.addProperty("sign", Base64.getEncoder().encodeToString(signWithCa(jwt)));
        out.addProperty("EKYC_API", url() + "/ekyc");
        return out;
    }

    private JsonObject isApproved(JsonObject in) {
        JsonObject reg = registrations.get(str(in, "trackingCode"));
        JsonObject out = new JsonObject();
        out.addProperty("ResultCode", reg != null && reg.get("approved").getAsBoolean());
        return out;
    }

    private JsonObject requestApprove(JsonObject in) {
        JsonObject reg = registrations.get(str(in, "trackingCode"));
        boolean known = reg != null && str(reg, "nationalCode").equals(str(in, "nationalCode"));
        if (known) reg.addProperty("approved", true);
        JsonObject out = new JsonObject();
        out.addProperty("IsSuccess", known);
        return out;
    }

    private JsonObject signingList(JsonObject in) {
        JsonArray list = new JsonArray();
        for (JsonObject item : queues.getOrDefault(str(in, "userId"), Collections.emptyList())) {
            if (str(in, "signingToken").isEmpty() || str(in, "signingToken").equals(str(item, "signingToken"))) list.add(item);
        }
        JsonObject out = result(true, null);
        out.add("notificationList", list);
        return out;
    }

    private JsonObject removeFromQueue(JsonObject in) {
        String token = str(in, "signingToken");
        for (List<JsonObject> queue : queues.values()) {
            if (queue.removeIf(item -> token.equals(str(item, "signingToken")))) {
                requests.remove(token);
                return result(true, null);
            }
        }
        return result(false, "درخواست یافت نشد");
    }

    private JsonObject update(JsonObject in) {
        JsonObject out = new JsonObject();
        out.addProperty("tag", str(in, "applicationtag"));
        out.addProperty("lastVersion", lastVersion);
        out.addProperty("lastDescription", "");
        out.addProperty("currentVersion", str(in, "currentVersion"));
        out.addProperty("currentDescription", "");
        out.addProperty("attribute", "");
        return out;
    }

    private JsonObject paymentIsValid(JsonObject in) {
        // validatePaymentByOrderId sends the order id in generalId, validatePayment in orderId
        String order = str(in, "generalId").isEmpty() ? str(in, "orderId") : str(in, "generalId");
        JsonObject out = result(true, null);
        out.addProperty("state", paid.contains(order) ? "valid" : "notpaid");
        out.addProperty("orderId", order);
        if (!paid.contains(order)) {
            JsonObject method = new JsonObject();
            method.addProperty("type", paymentMethod);
            method.addProperty("provider", "standin");
            out.add("paymentMethod", method);
        }
        return out;
    }

    private JsonObject paymentConfirm(JsonObject in) {
        JsonObject out = result(paid.contains(str(in, "orderId")), "پرداخت انجام نشده است");
        out.addProperty("orderId", str(in, "orderId"));
        return out;
    }

    private static JsonObject envelope(JsonObject in, int id, String message, JsonElement body) {
        JsonObject out = new JsonObject();
        out.addProperty("application", str(in, "application"));
        out.addProperty("customercode", str(in, "customercode"));
        out.addProperty("action", str(in, "action"));
        JsonObject code = new JsonObject();
        code.addProperty("id", id);
        code.addProperty("message", message);
        out.add("code", code);
        out.add("body", body);
        return out;
    }

    private static JsonObject result(boolean success, String error) {
        JsonObject out = new JsonObject();
        out.addProperty("isSuccess", success);
        if (!success) out.addProperty("errorMessage", error);
        return out;
    }

    /** The JSON body, or the form fields and the query parameters as one object. */
    private static JsonObject read(HttpExchange exchange, String text) {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        JsonObject out = text.trim().startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
        String query = exchange.getRequestURI().getRawQuery();
        String form = (query == null ? "" : query) + (type.startsWith("application/x-www-form-urlencoded") ? "&" + text : "");
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.addProperty(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String clean(String base64) {
        return base64.replaceAll("\\s", "");
    }

    private static PublicKey publicKey(JsonObject user) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(str(user, "publickey"))));
    }

    private byte[] signWithCa(String text) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(caKey.getPrivate());
        signer.update(text.getBytes(StandardCharsets.UTF_8));
        return signer.sign();
    }

    private X509Certificate sign(X509v3CertificateBuilder builder) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())));
    }

    private String hex(int bytes) {
        return new BigInteger(bytes * 8, random).toString(16);
    }
}
