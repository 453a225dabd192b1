/*
 * Exercises the signing-request flow end to end against a StandInServer: the queue screen, one
 * request, the ISG signing screen, a push message, and the deep links that lead to
 * SignReqActivity. setUp points ServerConfig at the server through a system property and creates
 * an RSA_MASTER key. It registers the phone, stores the returned Body in MyApp, and queues two
 * requests; tearDown undoes each step. Server replies arrive asynchronously, so tests poll with
 * waitFor, which sleeps, runs the main looper and retries until a condition holds.
 */
package ir.co.quaberex.dastine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import ir.co.quaberex.dastine.model.webservice.Body;
import ir.co.quaberex.dastine.util.AutoPlayPrefs;
import ir.co.quaberex.dastine.util.ServerConfig;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Base64;
import java.util.Date;
import java.util.function.BooleanSupplier;

import standin.AndroidKeyStoreProvider;
import standin.Snackbars;
import standin.StandInServer;
import vkeyone.CertUtils;
import vkeyone.CsrContainer;
import vkeyone.TokenManager;
import vkeyone.TokenType;
import vkeyone.X509Certificate2;

/** The signing requests: queue, one request, signing page, push and deep link, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SignRequestsTest {
    /**
     * National id the phone is activated with. Every request in these tests is addressed to it.
     */
    private static final String NID = "0012345678";
    /**
     * Bytes each request asks to have signed. The signing test verifies the returned signature
     * over exactly these bytes.
     */
    private static final byte[] DATA = "document to sign".getBytes(StandardCharsets.UTF_8);
    private final Context ctx = RuntimeEnvironment.getApplication();
    private StandInServer server;
    /**
     * Ids of the two requests queued in setUp: first is Bank A's contract 7, second is Bank B's
     * loan 9.
     */
    private String first, second;

    @Before
    public void setUp() throws Exception {
        Snackbars.clear();
        AndroidKeyStoreProvider.install();
        // Port 0 lets the server take any free port. url() then gives the real address, which the
        // app reads through ServerConfig.PROPERTY.
        server = StandInServer.start(0);
        System.setProperty(ServerConfig.PROPERTY, server.url());
        AutoPlayPrefs.setAutoPlayEnabled(ctx, false);
        // the state activation leaves: the phone's RSA_MASTER key known to the server, the licence in MyApp
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        // Only the public half goes to the server, which activatedPhone ties to NID and the phone
        // number.
        generator.initialize(new KeyGenParameterSpec.Builder("RSA_MASTER", KeyProperties.PURPOSE_SIGN).setKeySize(1024).build());
        KeyPair master = generator.generateKeyPair();
        MyApp.setBody(new Gson().fromJson(server.activatedPhone(NID, "09120000001", master.getPublic()), Body.class));
        first = server.addSigningRequest(NID, "Bank A", "contract 7", DATA);
        second = server.addSigningRequest(NID, "Bank B", "loan 9", DATA);
    }

    @After
    public void tearDown() {
        // Each setUp step is undone so the next test starts with no property, no running server,
        // no Body and no provider.
        System.clearProperty(ServerConfig.PROPERTY);
        server.stop();
        MyApp.setBody(null);
        AndroidKeyStoreProvider.uninstall();
    }

    @Test
    public void queue_listsTheRequests_refreshes_swipeDeletes_tapOpensOne() throws Exception {
        ActivityController<SignQueueListActivity> screen = Robolectric.buildActivity(SignQueueListActivity.class).setup();
        SignQueueListActivity a = screen.get();
        RecyclerView list = a.findViewById(R.id.recycleView);
        // The adapter can still be null until the first response arrives, hence the null check
        // before the count.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        server.addSigningRequest(NID, "Bank C", "deed 3", DATA);
        // Requests added on the server appear without any action on the screen, and still do after
        // a pause and resume.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        // back from another screen, the list goes on refreshing
        screen.pause().resume();
        server.addSigningRequest(NID, "Bank D", "deed 4", DATA);
        waitFor(() -> list.getAdapter().getItemCount() == 4);

        // A size is given by hand so the list lays out its children. Without layout,
        // findViewHolderForAdapterPosition returns no holder.
        list.measure(0, 0);
        list.layout(0, 0, 320, 480);
        // Position 1 is the second request, so the started SignReqActivity carries Bank B's owner
        // and subject. Its url is SIGN_PAGE + second and its img_url is that url plus /image.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(SignReqActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Bank B", open.getStringExtra("owner"));
        assertEquals("loan 9", open.getStringExtra("subject"));
        assertEquals(StandInServer.SIGN_PAGE + second, open.getStringExtra("url"));
        assertEquals(StandInServer.SIGN_PAGE + second + "/image", open.getStringExtra("img_url"));

        // Swiping position 0 deletes first on the server. The list drops to three, and only first
        // leaves the queue.
        swipe(a, list, 0);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertFalse(server.queued(first));
        assertTrue(server.queued(second));
    }

    @Test
    public void queue_aRequestTheServerRemoved_showsTheServersMessage_anUnknownPhoneIsRefused() throws Exception {
        SignQueueListActivity a = Robolectric.buildActivity(SignQueueListActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.recycleView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // Withdrawing first on the server makes the later swipe fail, and the screen shows the
        // server's not-found message.
        server.withdraw(first);
        list.measure(0, 0);
        list.layout(0, 0, 320, 480);
        swipe(a, list, 0);
        waitFor(() -> "درخواست یافت نشد".equals(snackbar(a)));

        // This Body keeps NID but sets "unknown" as its seventh field. The server refuses the
        // phone, the snackbar says the device is not recognised, and the list gets no adapter.
        MyApp.setBody(new Body("", "", "", "", NID, "", "unknown", ""));
        SignQueueListActivity b = Robolectric.buildActivity(SignQueueListActivity.class).setup().get();
        waitFor(() -> "دستگاه شناخته نشد".equals(snackbar(b)));
        assertNull(((RecyclerView) b.findViewById(R.id.recycleView)).getAdapter());
    }

    @Test
    public void request_showsIt_acceptOpensSigning_rejectCancels_newIntentReplaces() throws Exception {
        // The five extras the request screen reads are owner, subject, the page url, signing_token
        // and img_url.
        Intent intent = new Intent(ctx, SignReqActivity.class).putExtra("owner", "Bank A").putExtra("subject", "contract 7")
                .putExtra("url", StandInServer.SIGN_PAGE).putExtra("signing_token", first)
                .putExtra("img_url", StandInServer.SIGN_PAGE + first + "/image");
        SignReqActivity a = Robolectric.buildActivity(SignReqActivity.class, intent).setup().get();
        assertEquals("Bank A", ((TextView) a.findViewById(R.id.txtSignOwner)).getText().toString());
        assertEquals("contract 7", ((TextView) a.findViewById(R.id.txtSignTitle)).getText().toString());
        ImageView image = a.findViewById(R.id.imgSignImage);
        // The image loads asynchronously. A BitmapDrawable in the view shows the download
        // finished.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);

        // Keeping the first drawable lets the wait detect that onNewIntent loaded a different
        // image instead of keeping the old one.
        Object firstImage = image.getDrawable();
        a.onNewIntent(new Intent().putExtra("owner", "Bank B").putExtra("subject", "loan 9").putExtra("url", StandInServer.SIGN_PAGE)
                .putExtra("signing_token", second).putExtra("img_url", StandInServer.SIGN_PAGE + second + "/image"));
        waitFor(() -> image.getDrawable() != firstImage);
        assertEquals("Bank B", ((TextView) a.findViewById(R.id.txtSignOwner)).getText().toString());
        assertEquals("loan 9", ((TextView) a.findViewById(R.id.txtSignTitle)).getText().toString());
        // Accepting starts ISGActivity with url built from SIGN_PAGE plus the token, here
        // SIGN_PAGE + second, and finishes the request screen.
        a.findViewById(R.id.btn_ok).performClick();
        Intent sign = shadowOf(a).getNextStartedActivity();
        assertEquals(ISGActivity.class.getName(), sign.getComponent().getClassName());
        assertEquals(StandInServer.SIGN_PAGE + second, sign.getStringExtra("url"));
        assertTrue(a.isFinishing());

        // A fresh screen for the first request checks that cancel finishes with RESULT_CANCELED.
        SignReqActivity b = Robolectric.buildActivity(SignReqActivity.class, intent).setup().get();
        b.findViewById(R.id.btn_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
        assertTrue(b.isFinishing());
    }

    @Test
    public void sign_wrongPinShowsTriesLeft_theRightOneSendsAVerifiedSignature() throws Exception {
        // Puts one certificate for NID into the token, with PIN 1234. The signing page must then
        // list exactly that one certificate.
        X509Certificate certificate = tokenWithOneCertificate();
        ISGActivity activity = Robolectric.buildActivity(ISGActivity.class,
                new Intent(ctx, ISGActivity.class).putExtra("url", StandInServer.SIGN_PAGE + first)).setup().get();
        TextView subject = activity.findViewById(R.id.txtIsgSubject);
        // The subject text appears once the signing page for first has been fetched.
        waitFor(() -> subject.getText().length() > 0);
        assertEquals("contract 7", subject.getText().toString());
        assertEquals(1, ((RadioGroup) activity.findViewById(R.id.rgCertificates)).getChildCount());

        TextView status = activity.findViewById(R.id.txtIsgStatus);
        ((EditText) activity.findViewById(R.id.edIsgPin)).setText("0000");
        activity.findViewById(R.id.btnIsgSign).performClick();
        waitFor(() -> status.getText().length() > 0);
        assertEquals(activity.getString(R.string.isg_wrong_pin, 4), status.getText().toString());
        assertNull(server.signature(first));

        ((EditText) activity.findViewById(R.id.edIsgPin)).setText("1234");
        // With PIN 1234 the activity signs, posts and finishes. The server's record is then
        // checked on its own terms: its certificate equals the token's, and SHA256withRSA
        // verification of DATA with that certificate accepts the posted signature.
        activity.findViewById(R.id.btnIsgSign).performClick();
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.isg_signed), status.getText().toString());
        JsonObject signed = server.signature(first);
        assertEquals(Base64.getEncoder().encodeToString(certificate.getEncoded()), signed.get("certificate").getAsString());
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(certificate);
        verifier.update(DATA);
        assertTrue(verifier.verify(Base64.getDecoder().decode(signed.get("signature").getAsString())));
        assertFalse("a signed request leaves the queue", server.queued(first));
    }

    @Test
    public void sign_aRequestTheServerRemoved_showsThePageError() throws Exception {
        // Withdrawing second before the signing screen opens makes its page fetch fail. The status
        // shows the page error and the sign button stays disabled.
        server.withdraw(second);
        ISGActivity activity = Robolectric.buildActivity(ISGActivity.class,
                new Intent(ctx, ISGActivity.class).putExtra("url", StandInServer.SIGN_PAGE + second)).setup().get();
        TextView status = activity.findViewById(R.id.txtIsgStatus);
        waitFor(() -> status.getText().length() > 0);
        assertEquals(activity.getString(R.string.isg_page_error), status.getText().toString());
        assertFalse(activity.findViewById(R.id.btnIsgSign).isEnabled());
    }

    @Test
    public void push_becomesANotificationThatOpensTheRequest() {
        // The push data carries owner, url and subject. The notification must show the owner, and
        // its content intent, read back from the PendingIntent shadow, must open a SignReqActivity
        // whose accept passes the same url on.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("owner", "Bank A")
                .addData("url", StandInServer.SIGN_PAGE + first).addData("subject", "contract 7").build());
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Bank A", shadowOf(notification).getContentText().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        SignReqActivity a = Robolectric.buildActivity(SignReqActivity.class, open).setup().get();
        assertEquals("contract 7", ((TextView) a.findViewById(R.id.txtSignTitle)).getText().toString());
        a.findViewById(R.id.btn_ok).performClick();
        assertEquals(StandInServer.SIGN_PAGE + first, shadowOf(a).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void deepLinks_forwardTheFiveExtrasToSignReqActivity() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.HIDE_OVERLAY_WINDOWS);
        // behind AuthenticationActivity's refusing checks: their exits are delayed and the clock is not moved
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("signapp://signreqpage")).putExtra("owner", "Bank A")
                .putExtra("url", StandInServer.SIGN_PAGE).putExtra("subject", "contract 7").putExtra("img_url", "i")
                .putExtra("signing_token", "tok1");
        assertForwarded(Robolectric.buildActivity(AuthenticationActivity.class, link).create().get(), ActivationActivity.class);
        // The web form carries the same five values as query parameters rather than extras.
        // assertForwarded finds them as extras on the next screen, so AuthenticationActivity
        // copies them over from the URI.
        Uri web = Uri.parse("signapp://websignreqpage").buildUpon().appendQueryParameter("owner", "Bank A")
                .appendQueryParameter("url", StandInServer.SIGN_PAGE).appendQueryParameter("subject", "contract 7")
                .appendQueryParameter("img_url", "i").appendQueryParameter("signing_token", "tok1").build();
        Intent toActivation = assertForwarded(Robolectric.buildActivity(AuthenticationActivity.class,
                new Intent(Intent.ACTION_VIEW, web)).create().get(), ActivationActivity.class);
        // This forwarded intent also carries launchedFromIntent=true and becomes
        // ActivationActivity's own launch intent below.
        assertTrue(toActivation.getBooleanExtra("launchedFromIntent", false));

        // With USER_ACTIVATED set to "0", ActivationActivity forwards to MKeyoneActivity in this
        // test.
        ctx.getSharedPreferences("USER_ACTIVATED", Context.MODE_PRIVATE).edit().putString("USER_ACTIVATED", "0").commit();
        // a phone with a radio, which the activation screen's device check asks for
        ShadowBuild.setRadioVersion("21.40.1");
        Intent toHome = assertForwarded(Robolectric.buildActivity(ActivationActivity.class, toActivation).create().get(), MKeyoneActivity.class);
        // SignReqActivity then signs url + signing_token (request_... test); no screen is shown here,
        // as showing one lets the clock reach the checks' exits
        assertForwarded(Robolectric.buildActivity(MKeyoneActivity.class, toHome).create().get(), SignReqActivity.class);
    }

    /**
     * Pops started activities until one targets the given class, skipping those with no component
     * or another class. If none is found, next ends null and the assert fails. It then checks all
     * five extras and returns the intent, so the next screen can be built from it.
     */
    private static Intent assertForwarded(Activity from, Class<?> to) {
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next != null && (next.getComponent() == null || !to.getName().equals(next.getComponent().getClassName()))) {
            next = shadowOf(from).getNextStartedActivity();
        }
        assertNotNull(to.getSimpleName() + " started", next);
        assertEquals("Bank A", next.getStringExtra("owner"));
        assertEquals("contract 7", next.getStringExtra("subject"));
        assertEquals(StandInServer.SIGN_PAGE, next.getStringExtra("url"));
        assertEquals("i", next.getStringExtra("img_url"));
        assertEquals("tok1", next.getStringExtra("signing_token"));
        return next;
    }

    /**
     * Reads ItemTouchHelper's private mCallback by reflection and calls onSwiped for a left swipe,
     * with no touch events. The list must already be laid out so the holder exists.
     */
    private static void swipe(SignQueueListActivity a, RecyclerView list, int position) throws Exception {
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(a.itemTouchHelper))
                .onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
    }

    private static String snackbar(Activity a) {
        return Snackbars.latest(a.getWindow().getDecorView());
    }

    /**
     * Tries up to 200 rounds, each sleeping 20 ms of real time, clearing recorded snackbars and
     * advancing the main looper 50 ms. That is about 4 s of wall time and 10 s of looper time
     * before the final assert. Because of the clearing, a snackbar condition matches only text
     * shown since the last round.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            Snackbars.clear();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Initializes a TokenManager with PIN 1234 and generates a 1024-bit CSR for CN=NID. It builds
     * a certificate for the CSR's key, signed by a fresh CA key and valid for 86400000 ms, which
     * is 24 hours.
     */
    private X509Certificate tokenWithOneCertificate() throws Exception {
        TokenManager token = new TokenManager(ctx);
        token.initialize("admin-key-1", "1234");
        token.verifyPin("1234");
        CsrContainer csr = token.generateCsr("CN=" + NID, 1024);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        generator.initialize(1024);
        Date now = new Date();
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                new X500Name("CN=Test CA"), BigInteger.ONE, now, new Date(now.getTime() + 86400000L),
                new X500Name("CN=" + NID), new JcaPKCS10CertificationRequest(CertUtils.decode(csr.getCsr())).getPublicKey())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(generator.generateKeyPair().getPrivate())));
        token.storeCertificate(new X509Certificate2(TokenType.MKEYONE, "", certificate, true));
        token.resetUserPin();
        return certificate;
    }
}
