/*
 * Drives the activation, SMS-code and deep-link screens under Robolectric against a local
 * StandInServer whose address reaches the app through the ServerConfig system property, with an
 * AndroidKeyStore provider installed for the test. setUp clears static app state (licence body,
 * push token, request queue, snackbars) so each test starts like a new process, and tearDown
 * undoes the provider, the property and the server. Tests fill in the fields, fire the editor's
 * done action, then poll with waitFor while answers arrive on background threads.
 */
package ir.co.quaberex.dastine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.security.KeyPairGeneratorSpec;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ir.co.quaberex.dastine.model.webservice.ActivationApi;
import ir.co.quaberex.dastine.model.webservice.ActivationBody;
import ir.co.quaberex.dastine.model.webservice.ActivationOtpRequest;
import ir.co.quaberex.dastine.model.webservice.Body;
import ir.co.quaberex.dastine.model.webservice.RetrofitHelper;
import ir.co.quaberex.dastine.util.AppConfig;
import ir.co.quaberex.dastine.util.AppStorage;
import ir.co.quaberex.dastine.util.AutoPlayPrefs;
import ir.co.quaberex.dastine.util.ServerConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import javax.security.auth.x500.X500Principal;

import ui.dialog.ErrorDialog;
import standin.AndroidKeyStoreProvider;
import standin.PushToken;
import standin.Snackbars;
import standin.StandInServer;
import taldabex.RequestSingleton;

/**
 * Activation of the phone (ActivationActivity), the SMS code (SMSVerifyActivity) and the deep-link
 * entry (AuthenticationActivity) against the stand-in server. The screens' own PiracyChecker exit
 * is 200 ms of looper time away, so the tests advance the clock by 1 ms per poll only.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    /**
     * Both national codes pass the form's check; 0012345678 in
     * wrongNationalCodeOrMobileShowsTheErrorAndSendsNothing differs from NID_A only in its last
     * digit and is refused.
     */
    private static final String NID_A = "0012345679", TEL_A = "09120000001";
    private static final String NID_B = "0499370899", TEL_B = "09350000002";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        // With port 0 the system picks a free port. The app learns the actual address only from
        // the property set next, which tearDown clears.
        server = StandInServer.start(0);
        System.setProperty(ServerConfig.PROPERTY, server.url());
        // a phone with a radio, overlay and notification permission granted, no spoken hints
        ShadowBuild.setRadioVersion("21.40.1");
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.HIDE_OVERLAY_WINDOWS);
        AutoPlayPrefs.setAutoPlayEnabled(ctx, false);
        // Paused, the Choreographer runs frame callbacks only as the test advances looper time.
        ShadowChoreographer.setPaused(true);
        // each test is a new process: no licence, no push token, a new request queue and snackbars
        MyApp.setBody(null);
        PushToken.give(null);
        clear(RequestSingleton.class, "instance");
        Snackbars.clear();
    }

    /**
     * Sets a static field to null through reflection, past its access modifier. getDeclaredField
     * sees only fields declared on type itself and throws for a missing name, and Field.set throws
     * for a static final field.
     */
    private static void clear(Class<?> type, String staticField) throws Exception {
        Field field = type.getDeclaredField(staticField);
        field.setAccessible(true);
        field.set(null, null);
    }

    @After
    public void tearDown() {
        // Removed here so the next test's setUp can install it again.
        AndroidKeyStoreProvider.uninstall();
        System.clearProperty(ServerConfig.PROPERTY);
        server.stop();
    }

    @Test
    public void activateThisPhone_sendsTheSmsAndStopsAtTheVendorKeyCheck() throws Exception {
        PushToken.give("fcm-token-a");
        ActivationActivity a = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        assertFalse(a.isFinishing());
        // With valid input and a push token the form reaches the server, which records an SMS for
        // TEL_A; the licence check that follows fails with the text waited for here.
        submit(a, NID_A, TEL_A);
        waitFor(() -> onScreen(a, "خطا در فرایند بررسی مجوز"));
        assertNotNull(server.lastSms(TEL_A));
        // the stand-in's activation key is not the vendor's: no licence, the key is dropped
        assertFalse(keyStore().containsAlias("RSA_MASTER"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void wrongNationalCodeOrMobileShowsTheErrorAndSendsNothing() throws Exception {
        PushToken.give("fcm-token-a");
        ActivationActivity a = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        EditText nid = a.findViewById(R.id.txtNationalId), tel = a.findViewById(R.id.txtmobileNo);
        // Three refusals with three different errors: ten digits failing the code check, nine
        // digits failing the length rule, and a mobile number starting with 1 rather than 09.
        submit(a, "0012345678", TEL_A);
        assertEquals("فیلد کد ملی نامعتبر است!", String.valueOf(nid.getError()));
        submit(a, "001234567", TEL_A);
        assertEquals("کد ملی باید 10 رقم باشد", String.valueOf(nid.getError()));
        submit(a, NID_A, "19120000001");
        assertEquals("فیلد تلفن همراه نا معتبر است!", String.valueOf(tel.getError()));
        // An empty log shows that none of the three attempts reached the server.
        assertTrue(server.log().isEmpty());
    }

    @Test
    public void withoutPushTokenTheXmlFormIsTriedAfterTheTokenError() throws Exception {
        ActivationActivity a = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        submit(a, NID_A, TEL_A);
        // With no push token the submit stops at this error dialog, and its continue button
        // switches to the XML form of the request.
        ErrorDialog dialog = (ErrorDialog) ShadowDialog.getLatestDialog();
        assertTrue(onScreen(dialog.getWindow().getDecorView(), a.getString(R.string.google_token_error)));
        dialog.getContinueButton().performClick();
        // the XML form goes through the vendor's pinned https connection only
        waitFor(() -> startsOnScreen(a, "خطا در فرایند بررسی مجوز\r\n"));
        // activationInfo, read straight from the activity's field, holds the XML request built
        // from the entered national code.
        assertTrue(a.activationInfo.contains("<nationalid>" + NID_A + "</nationalid>"));
        assertTrue(server.log().isEmpty());
    }

    @Test
    public void activatedPhoneGoesStraightToTheMainScreenWithTheSigningRequest() throws Exception {
        // Sets up an activated phone: the RSA_MASTER key, a saved licence, and USER_ACTIVATED at
        // "0", the value rightSmsCodeActivatesThePhone waits for after a correct code.
        masterKey(2048);
        AppStorage.saveLicense(new Body("", "10", "", "", NID_A, TEL_A, "L-A", "S"), ctx);
        ctx.getSharedPreferences("USER_ACTIVATED", 0).edit().putString("USER_ACTIVATED", "0").commit();
        Intent intent = new Intent(ctx, ActivationActivity.class).putExtra("launchedFromIntent", true)
                .putExtra("signing_token", "t-1").putExtra("owner", "Bank");
        ActivationActivity a = Robolectric.buildActivity(ActivationActivity.class, intent).setup().get();
        // The screen passes signing_token and owner on to MKeyoneActivity, loads the saved licence
        // into MyApp and finishes.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MKeyoneActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("t-1", next.getStringExtra("signing_token"));
        assertEquals("Bank", next.getStringExtra("owner"));
        assertEquals("L-A", MyApp.getBody().getLicense());
        assertTrue(a.isFinishing());
    }

    @Test
    public void activatedPhoneOnAnEmulatorStopsAtTheDeviceCheck() throws Exception {
        masterKey(2048);
        AppStorage.saveLicense(new Body("", "10", "", "", NID_A, TEL_A, "L-A", "S"), ctx);
        ctx.getSharedPreferences("USER_ACTIVATED", 0).edit().putString("USER_ACTIVATED", "0").commit();
        ShadowBuild.setRadioVersion("1.0.0.0");
        ActivationActivity a = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(MyApp.getBody());
    }

    @Test
    public void rightSmsCodeActivatesThePhone() throws Exception {
        SMSVerifyActivity s = smsScreen();
        // The number is masked to its first four and last two digits; in this right-to-left
        // message the last two, 02, come first in the string and 0935 after the stars.
        assertEquals("لطفاً کد احراز هویت ارسال شده به شماره 02****0935 را وارد نمایید.",
                ((TextView) s.findViewById(R.id.lblEnterCode)).getText().toString());
        // The code comes from the server's record of the SMS it sent to TEL_B for smsScreen's
        // request.
        enterCode(s, server.lastSms(TEL_B));
        waitFor(() -> "0".equals(ctx.getSharedPreferences("USER_ACTIVATED", 0).getString("USER_ACTIVATED", null)));
        assertEquals(MKeyoneActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        assertTrue(s.isFinishing());
    }

    @Test
    public void wrongSmsCodeShowsTheServerError_resendAfter120s_changeNumberGoesBack() throws Exception {
        SMSVerifyActivity s = smsScreen();
        String sent = server.lastSms(TEL_B);
        // Any code except the one sent will do: 54321 is used only when the sent code happens to
        // be 12345.
        enterCode(s, sent.equals("12345") ? "54321" : "12345");
        waitFor(() -> onScreen(s, "کد فعالسازی نادرست است"));
        assertNull(ctx.getSharedPreferences("USER_ACTIVATED", 0).getString("USER_ACTIVATED", null));

        View resend = s.findViewById(R.id.btn_resend);
        assertFalse(resend.isEnabled());
        // Resend stays disabled for 120 s of looper time, which idleFor advances at once without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertTrue(resend.isEnabled());
        // Kept for an identity comparison: the resend's answer replaces MyApp's body with a new
        // object.
        Body first = MyApp.getBody();
        resend.performClick();
        // the resent request's answer (a new licence body) is taken before the next test starts
        waitFor(() -> MyApp.getBody() != first);
        // Two entries: the OTP request made in smsScreen, then the resend, whose entry begins with
        // the SMS to TEL_B.
        assertEquals(2, server.log().size());
        assertTrue(server.log().get(1).startsWith("SMS to " + TEL_B));

        // goToActivationActivity is a click handler taking a View, so any view serves as its
        // argument.
        s.goToActivationActivity(resend);
        assertEquals(ActivationActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deepLinkIsForwardedWithItsFiveExtras_pastTheRefusingSignatureCheck() {
        // %3A and %2F decode to ':' and '/'; the url and img_url assertions show the forwarded
        // values are the decoded ones.
        Uri link = Uri.parse("signapp://websignreqpage?owner=Bank&url=https%3A%2F%2Fsign.vendor.example%2Fr%2F7"
                + "&subject=Contract&img_url=https%3A%2F%2Fsign.vendor.example%2Fl.png&signing_token=t-7");
        AuthenticationActivity a = Robolectric.buildActivity(AuthenticationActivity.class,
                new Intent(Intent.ACTION_VIEW, link)).setup().get();
        // The signature check refuses this build and says so in toasts, yet the link is still
        // forwarded with all five extras.
        assertTrue(ShadowToast.showedToast("امضای برنامه معتبر نیست!"));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("برنامه تغییر کرده است"));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("launchedFromIntent", false));
        assertEquals("Bank", next.getStringExtra("owner"));
        assertEquals("https://sign.vendor.example/r/7", next.getStringExtra("url"));
        assertEquals("Contract", next.getStringExtra("subject"));
        assertEquals("https://sign.vendor.example/l.png", next.getStringExtra("img_url"));
        assertEquals("t-7", next.getStringExtra("signing_token"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void storedXmlLicenceMovesIntoAppStorage() throws Exception {
        masterKey(1024);
        // The stored text has characters before and after the response element and
        // backslash-escaped quotes in its code attribute, and the licence must still be found
        // inside it.
        ctx.getSharedPreferences("APP_LICENSE", 0).edit().putString("APP_LICENSE", "x<response><code id=\\\"0\\\">success</code>"
                + "<body><activekey>AK</activekey><customercode>10</customercode><customertype></customertype><email></email>"
                + "<nationalid>" + NID_A + "</nationalid><tel>" + TEL_A + "</tel><license>L-1</license><sysinfo>S</sysinfo>"
                + "</body></response>y").commit();
        Robolectric.buildActivity(AuthenticationActivity.class).setup();
        // Moved, not copied: the old preference key is gone, and the same licence comes back from
        // AppStorage and is loaded into MyApp.
        assertFalse(ctx.getSharedPreferences("APP_LICENSE", 0).contains("APP_LICENSE"));
        assertEquals("L-1", AppStorage.restoreSecureLicense(ctx).getLicense());
        assertEquals("L-1", MyApp.getBody().getLicense());
    }

    @Test
    public void behindTheGate_updateAnswerShowsTheDialog_elseTheLockScreenLeadsToActivation_theLoginRunsInANewProcess() throws Exception {
        AuthenticationActivity a = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        // When the server reports 3.14.208 as the latest version, the update dialog fragment
        // appears and nothing is started. With 3.14.207 below, no dialog appears and the flow goes
        // on to the lock screen.
        server.setLastVersion("3.14.208");
        a.checkForUpdate(a.getUpdateUrl());
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("UpdateMessageFragment") != null);
        assertNull(shadowOf(a).getNextStartedActivity());

        server.setLastVersion("3.14.207");
        // A secure keyguard makes the screen ask for the device credential through an activity
        // started for result; answering RESULT_OK leads to ActivationActivity.
        shadowOf((KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        a.checkForUpdate(a.getUpdateUrl());
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent unlock = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(unlock, Activity.RESULT_OK, null);
        assertEquals(ActivationActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // the background login in a new process, where the system has started FirebaseInitProvider
        masterKey(2048);
        // Earlier FirebaseApp instances are dropped first, so the provider can create the default
        // app again.
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "ir.co.quaberex.dastine.firebaseinitprovider");
        PushToken.give("fcm-token-a");
        // requestFirebaseToken is private, so it is reached by reflection; the login it sends
        // carries the push token given just before.
        Method requestFirebaseToken = AuthenticationActivity.class.getDeclaredMethod("requestFirebaseToken");
        requestFirebaseToken.setAccessible(true);
        requestFirebaseToken.invoke(a);
        waitFor(() -> server.log().stream().anyMatch(line -> line.startsWith("login ") && line.endsWith(" with push token fcm-token-a")));
    }

    @Test
    public void flavourCopyActivatesByTheXmlFormWithA2048BitKey() throws Exception {
        ir.dalvilia.special.dastine.activities.ActivationActivity d =
                Robolectric.buildActivity(ir.dalvilia.special.dastine.activities.ActivationActivity.class).setup().get();
        assertFalse(d.isFinishing());
        ((EditText) d.findViewById(R.id.txtNationalId)).setText(NID_B);
        ((EditText) d.findViewById(R.id.txtmobileNo)).setText(TEL_B);
        // validateForm takes the view as a click handler would and submits the form directly.
        d.validateForm(d.findViewById(R.id.txtmobileNo));
        // the XML form goes through the vendor's pinned https connection only
        // (StyleableToast shows its text in the toast's view)
        waitFor(() -> ShadowToast.getLatestToast() != null
                && ((TextView) ShadowToast.getLatestToast().getView()).getText().toString().startsWith("خطا در فرایند بررسی مجوز\r\n"));
        // The key left under RSA_MASTER must be 2048 bits, read as the bit length of its
        // certificate's RSA modulus.
        assertEquals(2048, ((java.security.interfaces.RSAKey) keyStore().getCertificate("RSA_MASTER").getPublicKey()).getModulus().bitLength());
        assertTrue(server.log().isEmpty());
    }

    /** The state ActivationActivity leaves for the SMS step: its key, the OTP request sent, the licence. */
    private SMSVerifyActivity smsScreen() throws Exception {
        masterKey(2048);
        AppConfig.ConfigValues cfg = AppConfig.DEFAULT;
        ActivationBody body = new ActivationBody("", "S", "fcm-token-b", "guid",
                ActivationActivity.encodePublicKey(keyStore().getCertificate("RSA_MASTER").getPublicKey()), NID_B, TEL_B, "", "True");
        ActivationOtpRequest request = new ActivationOtpRequest(cfg.getBankCode(), "activation", cfg.getBankId(), body);
        // execute() runs the call on the test thread and returns once the server answers; Gson
        // reads the reply's body element into the licence Body.
        JsonObject reply = JsonParser.parseString(RetrofitHelper.INSTANCE.getInstance().create(ActivationApi.class)
                .activationOtpRequest(request).execute().body().string()).getAsJsonObject();
        Body licence = new Gson().fromJson(reply.get("body"), Body.class);
        MyApp.setBody(licence);
        Bundle extras = new Bundle();
        extras.putSerializable("license", licence.getLicense());
        extras.putSerializable("email", "");
        extras.putSerializable("customerCode", cfg.getBankId());
        extras.putSerializable("url", "https://activation.signing-service.example/api/activation/xmlrequest");
        extras.putSerializable("activationInfo", null);
        extras.putSerializable("activationBody", request);
        return Robolectric.buildActivity(SMSVerifyActivity.class, new Intent(ctx, SMSVerifyActivity.class).putExtras(extras))
                .setup().get();
    }

    private static void submit(ActivationActivity a, String nationalId, String mobile) {
        ((EditText) a.findViewById(R.id.txtNationalId)).setText(nationalId);
        // After both fields are filled, the done action is fired on the mobile field, as pressing
        // done on the keyboard would; no button is clicked.
        EditText tel = a.findViewById(R.id.txtmobileNo);
        tel.setText(mobile);
        tel.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static void enterCode(SMSVerifyActivity s, String code) {
        EditText field = s.findViewById(R.id.txtConfirmationCode2);
        field.setText(code);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Creates RSA_MASTER in the AndroidKeyStore installed by setUp, with the given key size, valid
     * for one year from now.
     */
    private static void masterKey(int bits) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 1);
        generator.initialize(new KeyPairGeneratorSpec.Builder(RuntimeEnvironment.getApplication()).setAlias("RSA_MASTER")
                .setKeySize(bits).setSubject(new X500Principal("CN=RSA_MASTER")).setSerialNumber(BigInteger.valueOf(1337))
                .setStartDate(Calendar.getInstance().getTime()).setEndDate(end.getTime()).build());
        generator.generateKeyPair();
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore must be loaded, here with no parameters, before aliases or
        // certificates can be read.
        keyStore.load(null);
        return keyStore;
    }

    private static boolean onScreen(Activity a, String text) {
        return onScreen(a.getWindow().getDecorView(), text);
    }

    private static boolean startsOnScreen(Activity a, String prefix) {
        return find(a.getWindow().getDecorView(), prefix, true);
    }

    private static boolean onScreen(View v, String text) {
        return find(v, text, false);
    }

    /**
     * Searches the view tree depth first. A TextView matches on its exact text, or on its start
     * when prefix is set, and the search stops at the first match.
     */
    private static boolean find(View v, String text, boolean prefix) {
        if (v instanceof TextView) {
            String shown = ((TextView) v).getText().toString();
            if (prefix ? shown.startsWith(text) : shown.equals(text)) return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (find(((ViewGroup) v).getChildAt(i), text, prefix)) return true;
            }
        }
        return false;
    }

    /** Polls with 1 ms of looper time per step (answers arrive on background threads). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At 50 ms of sleep per 1 ms of looper time, the 10 s limit allows about 200 polls, so a
        // whole wait advances the looper clock by about 200 ms at most, the span before the
        // PiracyChecker exit named above.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            Snackbars.clear();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
        // Checked once more after the loop, so a timeout fails the test instead of returning
        // quietly.
        assertTrue(condition.getAsBoolean());
    }
}
