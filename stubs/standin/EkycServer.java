// Stand-in for the e-KYC server (the host the e-KYC module net.obrevan.ekyc talks to), on a loopback
// port: issues session tokens signed with its own RSA key (ekyc-server-key.pem; its certificate is
// the app's res/raw/face), checks them (and takes a caller's own token once that caller got an
// intro token), records the steps and stores the uploads of each session, and signs the callback
// info. Endpoints: the 11 of net.obrevan.ekyc.App.ApiService.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.jboss.aerogear.security.otp.Totp;
import org.jboss.aerogear.security.otp.api.Base32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class EkycServer {
    /** Shared second-factor secret of the callers (the value the module's App.getDualAuthCode uses). */
    public static final String DUAL_AUTH_SECRET = "DUAL_AUTH_SECRET_PLACEHOLDER";
    /** Lifetime of an issued session token, in seconds. */
    public static final long TOKEN_LIFETIME = 900;
    private static final String[] TEXTS = {"\u0627\u0645\u0631\u0648\u0632 \u0647\u0648\u0627 \u0622\u0641\u062a\u0627\u0628\u06cc \u0627\u0633\u062a",
            "\u062f\u0631 \u0645\u0635\u0631\u0641 \u0622\u0628 \u062f\u0642\u062a \u06a9\u0646\u06cc\u0645",
            "\u06a9\u062a\u0627\u0628 \u062f\u0648\u0633\u062a \u062e\u0648\u0628\u06cc \u0627\u0633\u062a"};

    /** One session, from SetToken to the callback. */
    public static final class Session {
        public final String callerCode;
        public final String orderId;
        public final String callbackUrl;
        /** issued, set, verified, done or aborted. */
        public volatile String state = "issued";
        public final Set<String> steps = new LinkedHashSet<>();
        public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
        public volatile JsonObject clientInfo;

        Session(String callerCode, String orderId, String callbackUrl) {
            this.callerCode = callerCode;
            this.orderId = orderId;
            this.callbackUrl = callbackUrl;
        }
    }

    private final HttpServer server;
    private final PrivateKey key;
    private final PublicKey publicKey;
    private final Map<String, JsonObject> providers = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Callers that were given an intro token: SetToken takes their own tokens. */
    private final Set<String> introduced = ConcurrentHashMap.newKeySet();
    private final Random random = new Random();

    /** Starts on 127.0.0.1 at the port (0: any free one). */
    public EkycServer(int port) throws IOException {
        try (InputStream in = EkycServer.class.getResourceAsStream("ekyc-server-key.pem")) {
            String pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII)
                    .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            KeyFactory rsa = KeyFactory.getInstance("RSA");
            key = rsa.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
            RSAPrivateCrtKey crt = (RSAPrivateCrtKey) key;
            publicKey = rsa.generatePublic(new RSAPublicKeySpec(crt.getModulus(), crt.getPublicExponent()));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Base address, e.g. http://127.0.0.1:PORT (the module's serverAddress). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Registers a caller and the steps it asks for. */
    public void provider(String callerCode, boolean signature, boolean selfie, boolean video) {
        JsonObject p = new JsonObject();
        p.addProperty("Id", providers.size() + 1);
        p.addProperty("ProviderName", "Provider " + callerCode);
        p.addProperty("CallerCode", callerCode);
        p.addProperty("SignaturePermission", signature);
        p.addProperty("SelfiePermission", selfie);
        p.addProperty("VideoPermission", video);
        p.addProperty("AdmittancePermission", false);
        p.addProperty("TokenExpirationSecounds", TOKEN_LIFETIME);
        providers.put(callerCode, p);
    }

    /** A session token for a registered caller: {tokenValue, tokenSignature}. */
    public String[] issueToken(String callerCode, String callbackUrl) {
        long now = System.currentTimeMillis() / 1000;
        String orderId = UUID.randomUUID().toString();
        JsonObject payload = new JsonObject();
        payload.addProperty("callerCode", callerCode);
        payload.addProperty("orderId", orderId);
        payload.addProperty("callbackURL", callbackUrl);
        payload.addProperty("callbackType", 2);
        payload.addProperty("iat", now);
        payload.addProperty("exp", now + TOKEN_LIFETIME);
        String token = jwt(payload);
        sessions.put(token, new Session(callerCode, orderId, callbackUrl));
        return new String[]{token, b64(sign("SHA256withRSA", token.getBytes(StandardCharsets.UTF_8)))};
    }

    /** The session of a token (null: not issued here). */
    public Session session(String token) {
        return sessions.get(token);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject answer;
        try {
            String path = exchange.getRequestURI().getPath();
            JsonObject body = "POST".equals(exchange.getRequestMethod())
                    ? JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()
                    : new JsonObject();
            switch (path) {
                case "/api/Inquiry/GetTokenProviderProperties": answer = providerProperties(body); break;
                case "/api/Inquiry/SetToken": answer = setToken(body); break;
                case "/api/Inquiry/GetClientInfo": answer = clientInfo(body); break;
                case "/api/Inquiry/SaveSignature": answer = upload(body, "signature", "SignaturePermission"); break;
                case "/api/Inquiry/SendProbImageByToken": answer = upload(body, "selfie", "SelfiePermission"); break;
                case "/api/Inquiry/SendProbVideoByToken": answer = upload(body, "video", "VideoPermission"); break;
                case "/api/media/GetRandomText": answer = randomText(exchange.getRequestURI().getQuery()); break;
                case "/api/Inquiry/VerifyToken": answer = verifyToken(body); break;
                case "/api/Inquiry/GenerateCallbackInfo": answer = callbackInfo(body); break;
                case "/api/Inquiry/AbortToken": answer = abortToken(body); break;
                case "/api/Authorization/GenerateIntroToken": answer = introToken(body); break;
                default:
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
            }
        } catch (RuntimeException e) {
            answer = error("Bad request: " + e.getMessage());
        }
        byte[] out = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject providerProperties(JsonObject body) {
        JsonObject provider = providers.get(text(body, "callerCode"));
        if (provider == null) {
            JsonObject answer = envelope(1, "Unknown caller code");
            answer.addProperty("Exception", "Unknown caller code");
            return answer;
        }
        JsonObject answer = envelope(0, "OK");
        answer.add("Result", provider);
        return answer;
    }

    private JsonObject setToken(JsonObject body) {
        String token = token(body, "tokenValue");
        String[] parts = token.split("\\.");
        Session session = sessions.get(token);
        JsonObject payload = parts.length == 3 ? payload(parts[1]) : null;
        // a token not issued here is the caller's own (signed with its key) when it names a caller given an intro token
        boolean own = session == null && payload != null && introduced.contains(text(payload, "callerCode"));
        if (own) {
            session = new Session(text(payload, "callerCode"), text(payload, "orderId"), text(payload, "callbackURL"));
        }
        if (session == null || !"issued".equals(session.state)) {
            return error(session == null ? "Token is not valid" : "Token is already used");
        }
        if (!own && !verify("SHA256withRSA", (parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII), Base64.getUrlDecoder().decode(parts[2]))) {
            return error("Token is not valid");
        }
        if (payload.get("exp").getAsLong() < System.currentTimeMillis() / 1000) {
            return error("Token has expired");
        }
        String signature = text(body, "tokenSignature");
        if (!own && !signature.isEmpty() && !verify("SHA256withRSA", token.getBytes(StandardCharsets.UTF_8), Base64.getDecoder().decode(signature))) {
            return error("Token signature is not valid");
        }
        session.state = "set";
        sessions.putIfAbsent(token, session);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        JsonObject result = new JsonObject();
        result.addProperty("CallerCode", session.callerCode);
        result.addProperty("OrderID", session.orderId);
        result.addProperty("Status", 1);
        result.addProperty("CallbackURL", session.callbackUrl);
        result.addProperty("CallbackType", 2);
        result.addProperty("RequestDateTime", iso.format(new Date(payload.get("iat").getAsLong() * 1000)));
        result.addProperty("ExpirationDateTime", iso.format(new Date(payload.get("exp").getAsLong() * 1000)));
        JsonObject answer = envelope(0, "OK");
        answer.add("Result", result);
        return answer;
    }

    private JsonObject clientInfo(JsonObject body) {
        Session session = active(body, "tokenValue");
        if (session == null) {
            return error("Token is not active");
        }
        session.clientInfo = body;
        return envelope(0, "OK");
    }

    private JsonObject upload(JsonObject body, String step, String permission) {
        Session session = active(body, "tokenValue");
        if (session == null) {
            return error("Token is not active");
        }
        if (!providers.get(session.callerCode).get(permission).getAsBoolean()) {
            return error("This step is not allowed for the caller");
        }
        JsonObject file = body.getAsJsonObject("fileData");
        byte[] content = file == null ? new byte[0] : Base64.getDecoder().decode(text(file, "content"));
        if (content.length == 0) {
            return error("No file was sent");
        }
        session.uploads.put(text(file, "fileName"), content);
        session.steps.add(step);
        return envelope(0, "OK");
    }

    private JsonObject randomText(String query) {
        int count = 1;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("count=")) {
                count = Math.max(1, Math.min(TEXTS.length, Integer.parseInt(pair.substring(6))));
            }
        }
        JsonArray texts = new JsonArray();
        for (int i = 0; i < count; i++) {
            texts.add(TEXTS[random.nextInt(TEXTS.length)]);
        }
        JsonObject answer = envelope(0, "OK");
        answer.add("Result", texts);
        return answer;
    }

    private JsonObject verifyToken(JsonObject body) {
        Session session = active(body, "tokenValue");
        if (session == null) {
            return error("Token is not active");
        }
        JsonObject provider = providers.get(session.callerCode);
        List<String> missing = new ArrayList<>();
        String[][] needed = {{"SignaturePermission", "signature"}, {"SelfiePermission", "selfie"}, {"VideoPermission", "video"}};
        for (String[] n : needed) {
            if (provider.get(n[0]).getAsBoolean() && !session.steps.contains(n[1])) {
                missing.add(n[1]);
            }
        }
        if (!missing.isEmpty()) {
            return envelope(1, "Steps not done: " + String.join(", ", missing));
        }
        session.state = "verified";
        return envelope(0, "Identity verified");
    }

    private JsonObject callbackInfo(JsonObject body) {
        String token = token(body, "Token");
        Session session = sessions.get(token);
        if (session == null || !("set".equals(session.state) || "verified".equals(session.state))) {
            return error("Token is not active");
        }
        boolean passed = "verified".equals(session.state) && body.get("ResultCode").getAsInt() == 1;
        JsonObject payload = new JsonObject();
        payload.addProperty("CallerCode", session.callerCode);
        payload.addProperty("OrderID", session.orderId);
        // the caller's own session token (its orderId), which the wizard reads back
        payload.addProperty("Token", token);
        payload.addProperty("ResultCode", passed ? "1" : "0");
        payload.addProperty("ResultMessage", text(body, "ResultMessage"));
        payload.addProperty("iat", System.currentTimeMillis() / 1000);
        String value = jwt(payload);
        // What the app checks it with (IssueCertificateWizardActivity.verifySignature): SHA1withRSA
        // over the Base64 text of the token's UTF-16LE bytes; the signature itself in Base64.
        byte[] signed = Base64.getEncoder().encode(value.getBytes(StandardCharsets.UTF_16LE));
        session.state = "done";
        JsonObject result = new JsonObject();
        result.addProperty("TokenValue", value);
        result.addProperty("TokenSignature", b64(sign("SHA1withRSA", signed)));
        result.addProperty("IsValid", passed);
        result.addProperty("ResultCode", passed ? 1 : 0);
        result.addProperty("ResultMessage", text(body, "ResultMessage"));
        JsonObject answer = envelope(0, "OK");
        answer.add("Result", result);
        return answer;
    }

    private JsonObject abortToken(JsonObject body) {
        Session session = active(body, "tokenValue");
        if (session == null) {
            return error("Token is not active");
        }
        session.state = "aborted";
        return envelope(0, "OK");
    }

    private JsonObject introToken(JsonObject body) {
        if (!providers.containsKey(text(body, "iss"))) {
            return envelope(1, "Unknown caller code");
        }
        Totp totp = new Totp(Base32.encode(DUAL_AUTH_SECRET.getBytes(StandardCharsets.UTF_8)));
        if (!totp.verify(text(body, "dualAuthCode"))) {
            return envelope(1, "Second factor is not valid");
        }
        introduced.add(text(body, "iss"));
        JsonObject answer = envelope(0, "OK");
        answer.addProperty("Result", UUID.randomUUID().toString());
        return answer;
    }

    /** The session of a token that SetToken accepted and that is not finished. */
    private Session active(JsonObject body, String name) {
        Session session = sessions.get(token(body, name));
        return session != null && ("set".equals(session.state) || "verified".equals(session.state)) ? session : null;
    }

    /** A token as sent: the caller may send it URL-encoded. */
    private static String token(JsonObject body, String name) {
        return URLDecoder.decode(text(body, name), StandardCharsets.UTF_8);
    }

    private static JsonObject payload(String part) {
        return JsonParser.parseString(new String(Base64.getUrlDecoder().decode(part), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String text(JsonObject body, String name) {
        return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : "";
    }

    private static JsonObject envelope(int code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("RespnseCode", code);
        answer.addProperty("RespnseMessage", message);
        return answer;
    }

    private static JsonObject error(String message) {
        JsonObject answer = envelope(1, message);
        JsonObject exception = new JsonObject();
        exception.addProperty("ErrorMessage", message);
        answer.add("Exception", exception);
        return answer;
    }

    /** JWT signed RS256 with the server's key. */
    private String jwt(JsonObject payload) {
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        String head = url.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + url.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        return head + "." + url.encodeToString(sign("SHA256withRSA", head.getBytes(StandardCharsets.US_ASCII)));
    }

    private byte[] sign(String algorithm, byte[] data) {
        try {
            Signature s = Signature.getInstance(algorithm);
            s.initSign(key);
            s.update(data);
            return s.sign();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean verify(String algorithm, byte[] data, byte[] signature) {
        try {
            Signature s = Signature.getInstance(algorithm);
            s.initVerify(publicKey);
            s.update(data);
            return s.verify(signature);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
