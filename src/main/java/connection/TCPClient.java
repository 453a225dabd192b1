package connection;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import vkeyone.CardException;
import vkeyone.CertUtils;
import vkeyone.ConnectionEvent;
import vkeyone.GidsApplet;
import vkeyone.PinResult;
import vkeyone.Record;
import vkeyone.TokenException;
import vkeyone.TokenManager;

/**
 * The phone's end of the mKeyOne link to a computer (Wi-Fi or, through adb forwarding, USB): it
 * listens on a TCP port and answers one computer at a time with the soft token (vkeyone). Each
 * message is one line of hex text: a command APDU from the computer, the response APDU (data and
 * status word) back. "FE" from either side ends the session. The screen's Handler gets
 * ConnectionEvent codes: SUCCESS when a computer connects, APDU_SENT when its APDU arrives,
 * APDU_RECIEVED when the answer is sent, FAILD when the session ends.
 * <p>
 * APDUs (GIDS-like): SELECT by AID (00 A4 04 00, the GIDS AID); GET DATA of file A010
 * (00 CB A0 10: the token's records, each as a 2-byte length and its bytes); VERIFY of the user PIN
 * (00 20 00 80, the PIN in ASCII; 63Cx gives the tries left, 6983 a blocked PIN); MSE SET of the
 * signing key (00 22 41 B6, 84 01 kr: key reference 0x81 + the index of the certificate among the
 * token's certificates); PSO COMPUTE DIGITAL SIGNATURE (00 2A 9E 9A, a DigestInfo, signed with
 * RSA PKCS#1 v1.5).
 */
public class TCPClient {
    /** the UDP port the computer listens on for the phone's pairing announcements */
    public static final int BROADCAST_PORT = 51360;
    /** a session with no message for this long is taken as a lost link and ended */
    static final long IDLE_TIMEOUT_MS = 5 * 60 * 1000;
    static final String END = "FE";
    private static final byte[] GIDS_AID = {(byte) 0xA0, 0x00, 0x00, 0x03, (byte) 0x97, 0x42, 0x54, 0x46, 0x59};

    private final Context context;
    private final Handler handler;
    /** session keys; the screens give none, so messages travel as plain hex */
    private final byte[] key1, key2;
    private final ServerSocket serverSocket;
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private final Timer timer = new Timer("TCPClient idle", true);
    private volatile Socket socket;
    private volatile boolean running = true;
    private volatile long lastMessage;
    private TokenManager token;
    private X509Certificate signingCertificate;

    /** Listens on port (all interfaces) and waits for a computer on a thread of its own. */
    public TCPClient(Context context, int port, Handler handler, byte[] key1, byte[] key2) throws IOException {
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.key1 = key1;
        this.key2 = key2;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(port));
        Thread listener = new Thread(this::listen, "TCPClient " + port);
        listener.setDaemon(true);
        listener.start();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Socket s = socket;
                if (s != null && System.currentTimeMillis() - lastMessage > IDLE_TIMEOUT_MS) {
                    close(s);
                }
            }
        }, 10000, 10000);
    }

    private void listen() {
        while (running) {
            Socket s;
            try {
                s = serverSocket.accept();
            } catch (IOException e) {
                return;
            }
            socket = s;
            session(s);
            socket = null;
        }
    }

    private void session(Socket s) {
        lastMessage = System.currentTimeMillis();
        signingCertificate = null;
        post(ConnectionEvent.SUCCESS);
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
            String line;
            while (running && (line = in.readLine()) != null) {
                lastMessage = System.currentTimeMillis();
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                if (END.equalsIgnoreCase(line)) {
                    break;
                }
                post(ConnectionEvent.APDU_SENT);
                String response;
                try {
                    response = CertUtils.bytesToHex(process(CertUtils.hexToBytes(line)));
                } catch (IllegalArgumentException e) {
                    response = "6700";
                }
                write(s, response, ConnectionEvent.APDU_RECIEVED);
            }
        } catch (IOException e) {
            // the computer went away
        } finally {
            if (token != null) {
                token.resetUserPin();
            }
            close(s);
            if (running) {
                post(ConnectionEvent.FAILD);
            }
        }
    }

    /** The response APDU for one command APDU. */
    byte[] process(byte[] apdu) {
        if (apdu.length < 4) {
            return sw(0x6700);
        }
        int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xFF))) : new byte[0];
        try {
            if (ins == 0xA4 && p1 == 0x04) {
                if (data.length < GIDS_AID.length || !Arrays.equals(Arrays.copyOf(data, GIDS_AID.length), GIDS_AID)) {
                    return sw(0x6A82);
                }
                token = new TokenManager(context);
                signingCertificate = null;
                return sw(0x9000);
            }
            if (token == null) {
                return sw(0x6985);
            }
            switch (ins) {
                case 0xCB:
                    return getData((short) (p1 << 8 | p2));
                case 0x20:
                    return verify(p2, data);
                case 0x22:
                    return manageSecurityEnvironment(p1, p2, data);
                case 0x2A:
                    return computeSignature(p1, p2, data);
                default:
                    return sw(0x6D00);
            }
        } catch (CardException | TokenException e) {
            return sw(statusOf(e.getMessage()));
        } catch (GeneralSecurityException | IOException e) {
            return sw(0x6F00);
        }
    }

    private byte[] getData(short fileId) throws CardException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Record record : applet().readRecords(fileId)) {
            byte[] bytes = record.GetData();
            out.write(bytes.length >> 8);
            out.write(bytes.length);
            out.write(bytes);
        }
        out.write(0x90);
        out.write(0x00);
        return out.toByteArray();
    }

    private byte[] verify(int reference, byte[] pin) throws TokenException, GeneralSecurityException, IOException {
        if (reference != 0x80) {
            return sw(0x6A88);
        }
        int result = token.verifyPin(new String(pin, StandardCharsets.US_ASCII));
        if (result == PinResult.SUCCESSFUL.getCode()) {
            return sw(0x9000);
        }
        if (result == PinResult.E_PIN_BLOCKED.getCode()) {
            return sw(0x6983);
        }
        return sw(0x63C0 | (result - 90));
    }

    private byte[] manageSecurityEnvironment(int p1, int p2, byte[] data) throws CardException, IOException, GeneralSecurityException {
        if (p1 != 0x41 || p2 != 0xB6 || data.length < 3 || data[0] != (byte) 0x84) {
            return sw(0x6A86);
        }
        int index = (data[2] & 0xFF) - 0x81;
        List<X509Certificate> certificates = applet().readCertificates();
        if (index < 0 || index >= certificates.size()) {
            return sw(0x6A88);
        }
        signingCertificate = certificates.get(index);
        return sw(0x9000);
    }

    private byte[] computeSignature(int p1, int p2, byte[] digestInfo) throws GeneralSecurityException {
        if (p1 != 0x9E || p2 != 0x9A) {
            return sw(0x6A86);
        }
        if (signingCertificate == null) {
            return sw(0x6985);
        }
        Signature signer = Signature.getInstance("NONEwithRSA");
        try {
            signer.initSign(token.getPrivateKey(signingCertificate));
        } catch (java.security.InvalidKeyException e) {
            return sw(statusOf(e.getMessage()));
        }
        signer.update(digestInfo);
        byte[] signature = signer.sign();
        byte[] out = Arrays.copyOf(signature, signature.length + 2);
        out[signature.length] = (byte) 0x90;
        return out;
    }

    private GidsApplet applet() throws IOException {
        try {
            GidsApplet applet = GidsApplet.getInstance(context);
            applet.open();
            return applet;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The status word at the start of a token error message ("6982: ..."), else 6985. */
    private static int statusOf(String message) {
        try {
            return Integer.parseInt(message.substring(0, 4), 16);
        } catch (RuntimeException e) {
            return 0x6985;
        }
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    private void post(ConnectionEvent event) {
        handler.sendEmptyMessage(event.getCode());
    }

    private void write(Socket s, String message, ConnectionEvent after) {
        // posted here, in the session's order, so it can't come after the session's FAILD
        if (after != null) {
            post(after);
        }
        writer.execute(() -> {
            try {
                OutputStream out = s.getOutputStream();
                out.write((message + "\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } catch (IOException e) {
                close(s);
            }
        });
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public boolean socketIsConnected() {
        Socket s = socket;
        return s != null && s.isConnected() && !s.isClosed();
    }

    /**
     * Sends a line to the connected computer, if any ("FE" ends the session). encrypt would need
     * the session keys, which this link does not have: the line goes as it is.
     */
    public void sendMessage(String message, boolean encrypt) {
        Socket s = socket;
        if (s != null) {
            write(s, message, null);
        }
    }

    /** Sends text once as a UDP broadcast on the Wi-Fi network, to BROADCAST_PORT. */
    public void sendBroadcast(String message, Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        if (dhcp == null) {
            return;
        }
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] address = {(byte) broadcast, (byte) (broadcast >> 8), (byte) (broadcast >> 16), (byte) (broadcast >> 24)};
        byte[] data = message.getBytes(StandardCharsets.US_ASCII);
        new Thread(() -> {
            try (DatagramSocket udp = new DatagramSocket()) {
                udp.setBroadcast(true);
                udp.send(new DatagramPacket(data, data.length, InetAddress.getByAddress(address), BROADCAST_PORT));
            } catch (IOException e) {
                // no network: the computer sees nothing and the user asks again
            }
        }, "TCPClient broadcast").start();
    }

    public void stopTimerTask() {
        timer.cancel();
    }

    /** Stops listening and ends the session; lines already given to sendMessage are sent first. */
    public void stopClient() {
        running = false;
        stopTimerTask();
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        Socket s = socket;
        if (s != null) {
            writer.execute(() -> close(s));
        }
        writer.shutdown();
    }
}
