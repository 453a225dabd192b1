/*
 * Runs DastineServerService under Robolectric and talks to it as a WebSocket client over TLS on
 * the loopback address. One test starts the service with secure WebSocket enabled, checks its
 * foreground notification and the GetVersion reply, then sends the close command and expects both
 * fixed ports to refuse connections. The other test holds the secure port first, so the service's
 * server reports FAILED. Once the port is free, a server must answer again, and destroying the
 * service must close it. getVersion and assertRefused are the shared client side of both tests.
 */
package ir.co.quaberex.dastinemodule.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ir.co.quaberex.dastinelib.Crypto;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** The local signing server, as a web page's WebSocket client on this machine sees it. */
@RunWith(RobolectricTestRunner.class)
public class DastineServerServiceTest {
    /**
     * The request sent on every connection. The reply must carry "version" and "clientId".
     */
    private static final String GET_VERSION = "{\"command\":\"GetVersion\",\"src\":\"dastine.apk\",\"info\":\"\"}";
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test, including failed ones, so servers one test left listening are asked
     * to stop before the next test binds the same fixed ports.
     */
    @After
    public void stopServers() {
        new DastineServerService().stopServerWss();
        new DastineServerService().stopServerWs();
    }

    @Test
    public void aLoopbackClientGetsTheVersion_closeStopsTheService() throws Exception {
        ServiceController<DastineServerService> service = Robolectric.buildService(DastineServerService.class,
                new Intent(ctx, DastineServerService.class).putExtra("ENABLE_WSS", true)).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Dastine Server", notification.extras.getString(Notification.EXTRA_TITLE));

        JsonObject reply = JsonParser.parseString(getVersion()).getAsJsonObject();
        assertEquals("Dastine/3.14.10", reply.get("version").getAsString());
        // The reply's client id must equal the one Crypto derives for this context.
        assertEquals(Crypto.getClientId(ctx), reply.get("clientId").getAsString());

        // A second start command, with startId 2, carries CMD_CLOSE. The service must stop itself,
        // leave the foreground, and release both ports.
        service.withIntent(new Intent(ctx, DastineServerService.class)
                .putExtra(DastineServerService.CMD, DastineServerService.CMD_CLOSE)).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertRefused(DastineServerService.PORT_WSS);
        assertRefused(DastineServerService.PORT_WS);
    }

    @Test
    public void aServerThatCouldNotListenIsReplaced_stopServiceStopsIt() throws Exception {
        ServiceController<DastineServerService> service;
        // Binding PORT_WSS on loopback before the service starts makes the service's own listen
        // fail. The port is released when the try block ends.
        try (ServerSocket taken = new ServerSocket(DastineServerService.PORT_WSS, 50, InetAddress.getLoopbackAddress())) {
            service = start();
            // The status reaches FAILED on its own schedule, so it is polled every 20 ms for at
            // most ten seconds of wall time.
            long end = System.currentTimeMillis() + 10000;
            while (DastineServerService.serverWss.getServerStatus() != ServerStatus.FAILED && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertEquals(ServerStatus.FAILED, DastineServerService.serverWss.getServerStatus());
        }
        // After the port is freed, two seconds of main-looper time pass. getVersion then keeps
        // retrying for up to ten seconds until the replacement server answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(getVersion().contains("Dastine/"));

        // Destroying the service must close the secure port again.
        service.destroy();
        assertRefused(DastineServerService.PORT_WSS);
    }

    private ServiceController<DastineServerService> start() {
        return Robolectric.buildService(DastineServerService.class, new Intent(ctx, DastineServerService.class))
                .create().startCommand(0, 1);
    }

    /** Connects (retrying while the server starts), sends GetVersion and returns the reply. */
    private String getVersion() throws Exception {
        // The TLS context's trust manager checks nothing, so the service's self-made certificate
        // is accepted.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[]{new X509TrustManager() {
            // the user trusts the certificate the phone made for itself
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        // Retries for ten seconds of wall time, because the server may still be starting. Each
        // pass waits up to 5 s to connect and 100 ms between tries.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Each attempt gets a new client and queue, so no message from an earlier attempt can
            // be read as this one's reply.
            BlockingQueue<String> replies = new LinkedBlockingQueue<>();
            WebSocketClient client = new WebSocketClient(new URI("wss://localhost:" + DastineServerService.PORT_WSS)) {
                public void onOpen(ServerHandshake handshake) {
                    send(GET_VERSION);
                }

                public void onMessage(String message) {
                    replies.add(message);
                }

                public void onClose(int code, String reason, boolean remote) {
                }

                public void onError(Exception ex) {
                }
            };
            client.setSocketFactory(tls.getSocketFactory());
            if (client.connectBlocking(5, TimeUnit.SECONDS)) {
                try {
                    // Returns null if no reply comes within 5 s. The caller then fails when it
                    // parses or searches the result.
                    return replies.poll(5, TimeUnit.SECONDS);
                } finally {
                    client.closeBlocking();
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no server on port " + DastineServerService.PORT_WSS);
    }

    /**
     * Passes only when connecting to the loopback port throws IOException, as a refused connection
     * does. AssertionError from fail is not an IOException, so it still fails the test.
     */
    private static void assertRefused(int port) {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            fail("the server still listens");
        } catch (IOException expected) {
        }
    }
}
