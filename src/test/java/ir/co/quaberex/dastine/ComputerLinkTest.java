/*
 * Drives ComputerActivity, WifiActivity and UsbActivity under Robolectric, using real loopback
 * sockets in place of the computer. setUp makes AsyncTasks run on the calling thread, turns
 * auto-play off and initializes the token with PIN 1234. The Wi-Fi test catches the UDP pairing
 * broadcast, then connects over TCP to port 51362; the USB test connects to port 51361. Two tests
 * hold those ports first to check that the screens give up and return to the chooser.
 */
package ir.co.quaberex.dastine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import connection.TCPClient;

import ir.co.quaberex.dastine.util.AppStorage;
import ir.co.quaberex.dastine.util.AutoPlayPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ui.dialog.SuccessTwoButtonDialog;
import vkeyone.TokenManager;

/** The phone as a token for a computer: the chooser, the Wi-Fi and the USB link screens. */
@RunWith(RobolectricTestRunner.class)
public class ComputerLinkTest {
    /**
     * The command line the Wi-Fi test sends; the screen must answer it with 9000.
     */
    private static final String SELECT = "00A4040009A00000039742544659";
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Used both for the reported Wi-Fi address and for every socket the test opens.
     */
    private final InetAddress loopback = InetAddress.getLoopbackAddress();

    @Before
    public void setUp() throws Exception {
        // the link screens open their TCPClient in an AsyncTask: run it in place
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AutoPlayPrefs.setAutoPlayEnabled(ctx, false);
        new TokenManager(ctx).initialize("admin-key-1", "1234");
    }

    @Test
    public void theChooserOpensWifiOrUsb() {
        ComputerActivity chooser = Robolectric.buildActivity(ComputerActivity.class).setup().get();
        chooser.findViewById(R.id.btnWifi).performClick();
        assertEquals(WifiActivity.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
        assertTrue(chooser.isFinishing());
        chooser = Robolectric.buildActivity(ComputerActivity.class).setup().get();
        chooser.findViewById(R.id.btnUsb).performClick();
        assertEquals(UsbActivity.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wifi_pairsByBroadcastThenServesTheComputerUntilItSendsFE() throws Exception {
        WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        byte[] ip = loopback.getAddress();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = (ip[0] & 0xFF) | (ip[1] & 0xFF) << 8 | (ip[2] & 0xFF) << 16 | (ip[3] & 0xFF) << 24;
        // With every mask bit set, ip | ~mask equals ip, so the broadcast is expected at the
        // loopback address where the computer socket listens.
        dhcp.netmask = -1;
        shadowOf(wifi).setDhcpInfo(dhcp);
        // The connection info reports loopback, which is what the IP label is expected to show.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(loopback);
        shadowOf(wifi).setConnectionInfo(info);

        WifiActivity screen = Robolectric.buildActivity(WifiActivity.class).setup().get();
        String phone = "ip:" + loopback.getHostAddress() + ":51362;";
        assertEquals("IP Address: " + loopback.getHostAddress(), ((TextView) screen.findViewById(R.id.txtIpAd)).getText().toString());
        // Listens where the broadcast is expected; the 5 s timeout makes a missing broadcast fail
        // instead of hang.
        try (DatagramSocket computer = new DatagramSocket(TCPClient.BROADCAST_PORT, loopback)) {
            computer.setSoTimeout(5000);
            ((EditText) screen.findViewById(R.id.edPairingCode)).setText("۴۸۲۷");
            screen.findViewById(R.id.btnPair).performClick();
            DatagramPacket packet = new DatagramPacket(new byte[256], 256);
            computer.receive(packet);
            assertEquals("mKeyOne;" + phone + "4827;", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII));
        }
        assertEquals("4827", AppStorage.getLastPairCode(ctx));

        try (Socket computer = new Socket(loopback, 51362)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(computer.getInputStream(), StandardCharsets.US_ASCII));
            Writer out = new OutputStreamWriter(computer.getOutputStream(), StandardCharsets.US_ASCII);
            // Waits for the connected icon before sending, so the command goes to a served
            // connection.
            await(() -> drawable(screen, R.id.imgConnectionStatus) == R.drawable.wifi_connected);
            out.write(SELECT + "\n");
            out.flush();
            assertEquals("9000", in.readLine());
            // After the reply the transmit LED must return to off.
            await(() -> drawable(screen, R.id.imLedTransmit) == R.drawable.led_off);
            // FE ends the session: the screen finishes, shows not connected and starts the
            // chooser.
            out.write("FE\n");
            out.flush();
            await(screen::isFinishing);
        }
        assertEquals(R.drawable.wifi_notconnected, drawable(screen, R.id.imgConnectionStatus));
        assertEquals(ComputerActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void usb_backWhileConnectedAsksThenSendsFEToTheComputer() throws Exception {
        UsbActivity screen = Robolectric.buildActivity(UsbActivity.class).setup().get();
        try (Socket computer = new Socket(loopback, 51361)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(computer.getInputStream(), StandardCharsets.US_ASCII));
            await(() -> drawable(screen, R.id.imgConnectionStatus) == R.drawable.usb_connected);
            screen.onBackPressed();
            SuccessTwoButtonDialog confirm = (SuccessTwoButtonDialog) ShadowDialog.getLatestDialog();
            confirm.getOkButton().performClick();
            assertEquals("FE", in.readLine());
        }
        assertTrue(screen.isFinishing());
        assertEquals(ComputerActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wifi_withItsPortTaken_ignoresTheButtonsAndGoesBackToTheChooser() throws Exception {
        try (ServerSocket other = bind(51362)) {
            WifiActivity screen = Robolectric.buildActivity(WifiActivity.class).setup().get();
            screen.findViewById(R.id.btnPair).performClick();
            screen.findViewById(R.id.btnRequestConnection).performClick();
            await(screen::isFinishing);
            assertEquals(ComputerActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void usb_withItsPortTaken_goesBack_andAClientMadeAfterTheScreenClosedIsStopped() throws Exception {
        try (ServerSocket other = bind(51361)) {
            UsbActivity screen = Robolectric.buildActivity(UsbActivity.class).setup().get();
            await(screen::isFinishing);
            assertEquals(ComputerActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        Robolectric.buildActivity(UsbActivity.class).setup().pause().stop().destroy();
        background.forEach(Runnable::run);
        try (ServerSocket free = bind(51361)) {
            assertEquals(51361, free.getLocalPort());
        }
    }

    /** Binds the port once its last listener has let it go (a closed listener frees it a moment later). */
    private static ServerSocket bind(int port) throws Exception {
        // Tries up to 101 times, 20 ms apart, about 2 s in all, then rethrows the last
        // BindException.
        for (int i = 0; ; i++) {
            try {
                return new ServerSocket(port);
            } catch (BindException e) {
                if (i == 100) throw e;
                Thread.sleep(20);
            }
        }
    }

    /**
     * The resource id the image's current drawable was created from, compared with R.drawable ids.
     */
    private static int drawable(Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Runs the screen's events until the condition holds (at most 10 s). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 s, idling the main looper so callbacks posted by the link
        // screens run; the final assert fails on timeout.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
