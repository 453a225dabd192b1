/*
 * Drives CertificateActivity and RevokeDuplicateCertActivity under Robolectric against a
 * StandInServer started for each test, checking listing, activation, revocation, deletion and the
 * issue flow end to end. setUp installs an AndroidKeyStore provider holding an RSA_MASTER signing
 * key, points ServerConfig at the server through a system property, sets the customer Body on
 * MyApp and marks the keyguard secure; tearDown clears the property, stops the server and
 * uninstalls the provider. Most tests build the token state with twoCertificates, open the
 * activity, then drive it through rows, tap and the dialog helpers. Outcomes that arrive later are
 * awaited with waitFor, which polls while idling the main looper.
 */
package ir.co.quaberex.dastine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ir.co.quaberex.dastine.model.webservice.Body;
import ir.co.quaberex.dastine.util.AppStorage;
import ir.co.quaberex.dastine.util.ServerConfig;
import ir.co.quaberex.dastinelib.CertificateSerializer;
import ir.co.quaberex.dastinemodule.views.CertItem;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.AndroidKeyStoreProvider;
import standin.Snackbars;
import standin.StandInServer;
import taldabex.RequestSingleton;
import ui.dialog.SuccessTwoButtonDialog;
import vkeyone.CertUtils;
import vkeyone.CsrContainer;
import vkeyone.InactiveCertificates;
import vkeyone.TokenManager;
import vkeyone.TokenType;
import vkeyone.X509Certificate2;

/** The certificate list: list, activate, revoke, delete, issue a new one; RevokeDuplicateCertActivity. */
@RunWith(RobolectricTestRunner.class)
public class CertificateActivityTest {
    /**
     * The application context shared by the token, AppStorage and the keyguard shadow, so
     * activities opened later read the state the test wrote.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Its url() feeds both ServerConfig for the app and post for the test's own requests.
     */
    private StandInServer server;
    /**
     * Shared by twoCertificates and by tests that put extra certificates on the token before
     * opening the activity.
     */
    private TokenManager token;
    /** issued by the stand-in CA: on the token (active), and stored but not activated (inactive) */
    private X509Certificate active, inactive;

    @Before
    public void setUp() throws Exception {
        // Clears messages left by an earlier test, so snackbar() only sees this test's messages.
        Snackbars.clear();
        // granted at install time on a device (a normal permission of the manifest)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.HIDE_OVERLAY_WINDOWS);
        // The provider must be installed before the "AndroidKeyStore" lookup below; otherwise
        // getInstance finds no such provider and throws.
        AndroidKeyStoreProvider.install();
        KeyPairGenerator master = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        // A 1024-bit RSA key usable only for signing, under the alias RSA_MASTER.
        master.initialize(new KeyGenParameterSpec.Builder("RSA_MASTER", KeyProperties.PURPOSE_SIGN).setKeySize(1024).build());
        master.generateKeyPair();
        // Port 0 lets the system pick a free port, which is why the URL is read from the started
        // server rather than fixed.
        server = StandInServer.start(0);
        // Cleared in tearDown so the override does not leak into other test classes.
        System.setProperty(ServerConfig.PROPERTY, server.url());
        // The national code 0012345678 matches the personData that serverIssued registers.
        MyApp.setBody(new Body("", "CUSTOMER", "", "", "0012345678", "09120000000", "lic-1", ""));
        KeyguardManager keyguard = ctx.getSystemService(KeyguardManager.class);
        // A secure keyguard makes the activity ask for the device lock; passLockAndPin answers
        // that request with RESULT_OK.
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);
        token = new TokenManager(ctx);
    }

    @After
    public void tearDown() {
        System.clearProperty(ServerConfig.PROPERTY);
        server.stop();
        AndroidKeyStoreProvider.uninstall();
    }

    /** The token with PIN 1234, one active and one inactive certificate for keys it generated. */
    private void twoCertificates() throws Exception {
        // Initializes with PIN 1234 and verifies it, so the CSR generation and activation that
        // follow run with the PIN accepted.
        token.initialize("admin-key-1", "1234");
        token.verifyPin("1234");
        // The profile name ("active" or "inactive") is sent with the registration for each
        // certificate.
        active = serverIssued(token.generateCsr("CN=Active Holder", 1024), "active");
        token.activateCertificate(new X509Certificate2(TokenType.MKEYONE, "", active, false));
        inactive = serverIssued(token.generateCsr("CN=Issued Holder", 1024), "inactive");
        // The second certificate is only saved to AppStorage and never activated on the token,
        // which is what makes it show as inactive.
        InactiveCertificates stored = new InactiveCertificates();
        stored.add(new X509Certificate2(TokenType.MKEYONE, "", inactive, false));
        AppStorage.saveInactiveCertificates(stored, ctx);
        // The refused-revoke test calls verifyPin again after this before using the token.
        token.resetUserPin();
    }

    /**
     * Issues a certificate in two requests: RegisterInfo returns a TrackingCode, which is sent
     * with the CSR to the issue endpoint. Its "certificate" string is decoded by CertUtils into
     * DER bytes and parsed as X.509.
     */
    private X509Certificate serverIssued(CsrContainer csr, String profile) throws Exception {
        JsonObject register = new JsonObject();
        register.add("personData", JsonParser.parseString("{\"NationalCode\":\"0012345678\"}"));
        register.addProperty("profileName", profile);
        JsonObject issue = new JsonObject();
        issue.addProperty("trackingCode", post("/api/RegisterInfo", register).get("TrackingCode").getAsString());
        issue.addProperty("csr", csr.getCsr());
        return parse(CertUtils.decode(post("/api/certificate/issue", issue).get("certificate").getAsString()));
    }

    /**
     * Sends the JSON body as UTF-8 and reads the whole response as one JSON object. An HTTP error
     * status makes getInputStream throw, so a rejected request fails the test at once.
     */
    private JsonObject post(String path, JsonObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static X509Certificate parse(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    /**
     * setup() runs the activity through create, start, resume and visible, so its views can be
     * found and clicked.
     */
    private static CertificateActivity open() {
        return Robolectric.buildActivity(CertificateActivity.class).setup().get();
    }

    /**
     * RecyclerView binds its rows only when measured and laid out, so the list is given an exact
     * 1080 x 1920 size first. Only rows attached after that layout are returned, which is enough
     * for the two or three rows these tests create.
     */
    private static List<CertItem> rows(CertificateActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycleView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<CertItem> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add((CertItem) list.getChildAt(i));
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the row whose subject holds name. */
    private static void tap(CertificateActivity activity, String name) {
        // Clicks every row whose subject contains the name, not just the first.
        for (CertItem row : rows(activity)) {
            if (text(row, R.id.tv_subject).contains(name)) row.performClick();
        }
        // Measures and lays out the list again after the clicks.
        rows(activity);
    }

    /** Confirms the latest two-button dialog, passes the device lock and types the PIN. */
    private static void confirmLockAndPin(CertificateActivity activity, String... pins) {
        ((SuccessTwoButtonDialog) ShadowDialog.getLatestDialog()).getOkButton().performClick();
        // The OK button is pressed before the device lock is answered, matching the order the
        // activity asks for them.
        passLockAndPin(activity, pins);
    }

    /**
     * Answers the device-lock activity that was started for a result with RESULT_OK, then types
     * each PIN in turn into the same latest dialog. Snackbars are cleared after each click and
     * before the looper idles, so afterwards snackbar() holds only what the last attempt posted.
     */
    private static void passLockAndPin(CertificateActivity activity, String... pins) {
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Dialog pinDialog = ShadowDialog.getLatestDialog();
        for (String pin : pins) {
            ((EditText) pinDialog.findViewById(R.id.et_pinToVerify)).setText(pin);
            pinDialog.findViewById(R.id.btn_ok).performClick();
            Snackbars.clear();
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Returns the latest message shown under this activity's decor view.
     */
    private static String snackbar(Activity activity) {
        return Snackbars.latest(activity.getWindow().getDecorView());
    }

    /**
     * Checks every 20 ms for up to 10 s, idling the main looper between checks so posted results
     * reach the activity; the final assert fails the test if the deadline passed first.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void listsTheTokensActiveAndTheStoredInactiveCertificates() throws Exception {
        twoCertificates();
        List<CertItem> rows = rows(open());
        assertEquals(2, rows.size());
        assertTrue(text(rows.get(0), R.id.tv_subject).contains("Issued Holder"));
        assertTrue(text(rows.get(1), R.id.tv_subject).contains("Active Holder"));
        assertTrue(text(rows.get(1), R.id.tv_issuer).contains("Stand-in CA"));
        assertFalse(text(rows.get(1), R.id.tv_valid_date).isEmpty());
    }

    @Test
    public void activate_wrongPinShowsTriesLeft_thenTheCertificateGoesOnTheToken() throws Exception {
        twoCertificates();
        CertificateActivity activity = open();
        tap(activity, "Issued Holder");
        // Before activation the inactive row offers no revoke.
        assertEquals(View.GONE, activity.findViewById(R.id.btnRevoke).getVisibility());
        activity.findViewById(R.id.btnActivation).performClick();
        confirmLockAndPin(activity, "0000");
        // The message is passed as the assertion text, so a failure shows what the snackbar said.
        assertTrue(snackbar(activity), snackbar(activity).endsWith(": 4"));
        assertEquals(1, AppStorage.getInactiveCertificates(ctx).getCerts().size());

        // After the wrong PIN the PIN dialog is still the latest one, so the retry types into it
        // directly.
        Dialog pinDialog = ShadowDialog.getLatestDialog();
        ((EditText) pinDialog.findViewById(R.id.et_pinToVerify)).setText("1234");
        pinDialog.findViewById(R.id.btn_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(AppStorage.getInactiveCertificates(ctx).getCerts().isEmpty());
        List<String> subjects = new ArrayList<>();
        for (CertItem row : rows(activity)) subjects.add(text(row, R.id.tv_subject));
        assertEquals(2, subjects.size());
        // Each subject is tapped in turn, and each must offer revoke.
        for (String subject : subjects) {
            tap(activity, subject);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.btnRevoke).getVisibility());
        }
    }

    @Test
    public void revoke_sendsTheSignedRequest_andStaysRevokedAfterARestart() throws Exception {
        twoCertificates();
        CertificateActivity activity = open();
        tap(activity, "Active Holder");
        activity.findViewById(R.id.btnRevoke).performClick();
        Dialog alert = ShadowDialog.getLatestDialog();
        ((CheckBox) alert.findViewById(R.id.chkConfirm)).setChecked(true);
        alert.findViewById(R.id.continoue_btn).performClick();
        passLockAndPin(activity, "1234");
        // The stored revoked list holds the serialized form, so the same serialization is used to
        // look the certificate up.
        String serialized = CertificateSerializer.serialize(active);
        waitFor(() -> AppStorage.getRevokedCerts(ctx).getCerts().contains(serialized));
        assertEquals("گواهی با موفقیت باطل شد.", snackbar(activity));

        CertificateActivity restarted = open();
        tap(restarted, "Active Holder");
        assertEquals(View.GONE, restarted.findViewById(R.id.btnRevoke).getVisibility());
        assertEquals(View.VISIBLE, restarted.findViewById(R.id.btnDelete).getVisibility());
    }

    @Test
    public void revokeRefusedByTheServer_leavesTheCertificateUnrevoked() throws Exception {
        twoCertificates();
        // a certificate for a token key from a CA the server does not know
        token.verifyPin("1234");
        CsrContainer csr = token.generateCsr("CN=Foreign Holder", 1024);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        java.security.KeyPair ca = generator.generateKeyPair();
        Date now = new Date();
        // The certificate carries the public key taken from the token's CSR, so it matches a token
        // key, but it is signed by a freshly generated CA key with serial 10, valid for one day
        // (86400000 ms).
        X509Certificate foreign = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                new X500Name("CN=Test CA"), BigInteger.TEN, now, new Date(now.getTime() + 86400000L), new X500Name("CN=Foreign Holder"),
                new JcaPKCS10CertificationRequest(CertUtils.decode(csr.getCsr())).getPublicKey())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())));
        token.activateCertificate(new X509Certificate2(TokenType.MKEYONE, "", foreign, false));
        token.resetUserPin();

        CertificateActivity activity = open();
        tap(activity, "Foreign Holder");
        activity.findViewById(R.id.btnRevoke).performClick();
        Dialog alert = ShadowDialog.getLatestDialog();
        ((CheckBox) alert.findViewById(R.id.chkConfirm)).setChecked(true);
        alert.findViewById(R.id.continoue_btn).performClick();
        passLockAndPin(activity, "1234");
        // Only the failure message is awaited; the revoked store must then still be empty.
        waitFor(() -> snackbar(activity).equals("گواهی یافت نشد"));
        assertTrue(AppStorage.getRevokedCerts(ctx).getCerts().isEmpty());
    }

    @Test
    public void delete_afterThePinRemovesTheCertificateFromTheToken() throws Exception {
        twoCertificates();
        CertificateActivity activity = open();
        tap(activity, "Active Holder");
        activity.findViewById(R.id.btnDelete).performClick();
        confirmLockAndPin(activity, "1234");
        List<CertItem> rows = rows(activity);
        assertEquals(1, rows.size());
        assertTrue(text(rows.get(0), R.id.tv_subject).contains("Issued Holder"));
        assertEquals(1, rows(open()).size());
    }

    @Test
    public void issueNew_refusedUntilTheTokenIsInitialized_thenStartsTheWizard() throws Exception {
        CertificateActivity activity = open();
        chooseIssue(activity);
        assertEquals("ابتدا توکن را بازنشانی کنید!", snackbar(activity));
        // getNextStartedActivity returns null when no activity was started.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        token.initialize("admin-key-1", "1234");
        chooseIssue(activity);
        assertEquals(IssueCertificateWizardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * The FAB shows a DialogFragment; executePendingTransactions commits it at once so it is the
     * last entry in the fragment list, whose OK button is then pressed.
     */
    private static void chooseIssue(CertificateActivity activity) {
        activity.findViewById(R.id.certFab).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        DialogFragment chooser = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(activity.getSupportFragmentManager().getFragments().size() - 1);
        chooser.requireView().findViewById(R.id.btn_ok).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void revokeDuplicate_sendsTheMobileCertificatesRequestForItsExtras() {
        AtomicReference<String> sent = new AtomicReference<>();
        RequestQueue queue = RequestSingleton.getInstance(ctx).getRequestQueue();
        RequestQueue.RequestEventListener listener = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) sent.set(request.getUrl());
        };
        queue.addRequestEventListener(listener);
        try {
            Robolectric.buildActivity(RevokeDuplicateCertActivity.class).setup();
            assertNull(sent.get());
            Intent intent = new Intent(ctx, RevokeDuplicateCertActivity.class).putExtra("caName", "CA 05").putExtra("nid", "0012345678");
            Robolectric.buildActivity(RevokeDuplicateCertActivity.class, intent).setup();
        } finally {
            // Removed in finally so the listener does not stay on the shared queue after this
            // test.
            queue.removeRequestEventListener(listener);
        }
        // The space in "CA 05" is form-encoded as '+', and the nid extra is sent as NationalCode.
        assertEquals(server.url() + "/api/GetAllMobileCert?caName=CA+05&NationalCode=0012345678", sent.get());
    }
}
