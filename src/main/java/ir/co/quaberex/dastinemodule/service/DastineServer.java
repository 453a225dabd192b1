/*
 * Runs a WebSocket server bound to the loopback address that reports its lifecycle as a
 * ServerStatus to an optional listener and answers each text message with exactly one JSON reply.
 * startServer sets STARTING and starts the library's server; onStart later moves the status to
 * RUNNING, and a server-level error moves it to FAILED. The status and listener fields are
 * volatile because they are written from the server's callbacks and read or set by the owner on
 * other threads. Every secure instance in the process shares one TLS context, built once by a
 * static synchronized helper.
 */
package ir.co.quaberex.dastinemodule.service;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ir.co.quaberex.dastinelib.Crypto;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The Dastine service's local WebSocket server, on the loopback interface. The secure one speaks
 * TLS with a key pair and self-signed certificate (CN=localhost) made on the device once per
 * process. Clients send JSON commands ({"command": ..., "src": ..., "info": ...}); GetVersion is
 * answered with {"version": "Dastine/&lt;versionName&gt;", "clientId": Crypto.getClientId}, by
 * which the app tells its own server from another program on the port.
 */
public class DastineServer extends WebSocketServer {
    /**
     * Stays null until the first secure server is built, then holds the context that every later
     * secure server reuses, so the RSA key and certificate are generated only once per process.
     */
    private static SSLContext sslContext;

    private final Context context;
    private volatile ServerStatus status = ServerStatus.STARTING;
    private volatile OnServerStatusChangedListener listener;

    public DastineServer(boolean secure, int port, Context context) {
        // Binding to the loopback address means that only programs on the same device can connect.
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        // The application context is kept because it lives as long as the process, so the server
        // does not hold on to a shorter-lived context that was passed in.
        this.context = context.getApplicationContext();
        // Address reuse lets a replacement server bind the same port soon after a failed or closed
        // one.
        setReuseAddr(true);
        if (secure) {
            // sslContext() can throw IllegalStateException, so building a secure server can fail
            // before startServer is ever called.
            setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext()));
        }
    }

    public void startServer() {
        // STARTING is reported before start() because start() returns at once, and RUNNING or
        // FAILED only arrives later from onStart or onError.
        setStatus(ServerStatus.STARTING);
        start();
    }

    public ServerStatus getServerStatus() {
        return status;
    }

    public void setOnServerStatusChangedListener(OnServerStatusChangedListener listener) {
        OnServerStatusChangedListener old = this.listener;
        this.listener = listener;
        // the service sets its listener after startServer: a failure before that is told now
        if (listener != null && listener != old && status.needsRestart()) {
            listener.onServerStatusChanged(this, status);
        }
    }

    private void setStatus(ServerStatus status) {
        this.status = status;
        // The listener is read once into a local, so a concurrent change to null between the null
        // check and the call cannot throw.
        OnServerStatusChangedListener l = listener;
        if (l != null) {
            l.onServerStatusChanged(this, status);
        }
    }

    @Override
    public void onStart() {
        setStatus(ServerStatus.RUNNING);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JsonObject reply = new JsonObject();
        String command = null;
        try {
            // Bad JSON, a non-object, a missing "command" (get returns null, e.g. for "{}") or a
            // non-string value each throw a RuntimeException, and any of these leaves command
            // null.
            command = JsonParser.parseString(message).getAsJsonObject().get("command").getAsString();
        } catch (RuntimeException e) {
            // not a JSON command: answered as unknown below
        }
        // Putting the constant first makes a null command fall through to the error reply, e.g.
        // "hello" gets {"error":"unknown command"}.
        if ("GetVersion".equals(command)) {
            reply.addProperty("version", "Dastine/" + versionName());
            reply.addProperty("clientId", Crypto.getClientId(context));
        } else {
            reply.addProperty("error", "unknown command");
        }
        conn.send(reply.toString());
    }

    /** Errors of one connection close only that connection; an error of the server itself fails it. */
    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            setStatus(ServerStatus.FAILED);
        }
    }

    private String versionName() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives an empty name, so the reply's version becomes just
            // "Dastine/".
            return "";
        }
    }

    /**
     * Synchronized so that two servers built at once do not both generate keys; if setup throws,
     * sslContext stays null and the next call tries again.
     */
    private static synchronized SSLContext sslContext() {
        if (sslContext == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                X500Name name = new X500Name("CN=localhost");
                Date now = new Date();
                // Both the serial and the start date come from the current time in milliseconds;
                // the end date adds 3650 × 86,400,000 = 315,360,000,000 ms (about ten years), and
                // the long literal keeps this product from overflowing int.
                JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.getTime()),
                        now, new Date(now.getTime() + 3650L * 86400000L), name, pair.getPublic());
                // TLS clients that check the host name against the subject alternative name need
                // the dNSName localhost here; the CN alone does not satisfy them.
                builder.addExtension(Extension.subjectAlternativeName, false,
                        new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")));
                // The issuer and subject are the same name and the certificate is signed with its
                // own private key, so it is self-signed.
                Certificate certificate = new JcaX509CertificateConverter()
                        .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // load(null, null) creates an empty in-memory key store, and a store must be
                // loaded before setKeyEntry can be called.
                keyStore.load(null, null);
                // The empty password given here has to match the one passed to keyManagers.init
                // below, or the key cannot be recovered.
                keyStore.setKeyEntry("server", pair.getPrivate(), new char[0], new Certificate[]{certificate});
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(keyStore, new char[0]);
                SSLContext context = SSLContext.getInstance("TLS");
                // Null trust managers and a null random source select the provider defaults.
                context.init(keyManagers.getKeyManagers(), null, null);
                sslContext = context;
            } catch (Exception e) {
                throw new IllegalStateException("no TLS key for the local server", e);
            }
        }
        return sslContext;
    }
}
