/*
 * Robolectric tests that drive MKeyoneActivity and PassManagementActivity by tapping views, then
 * check what each screen starts, shows or stores. setUp builds a device with a secure lock and
 * animations off, installs the keystore provider and puts a licence body in MyApp. Tests that need
 * the home screen past activation call activated() first. The helpers read the next started intent
 * while skipping permission requests, tap a view and drain the main looper, answer the
 * device-credential request with RESULT_OK, and fill the token set-up dialog. Token state is
 * checked through TokenManager instances built on the same application, so they read what the
 * screens stored.
 */
package ir.co.quaberex.dastine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;


import ir.co.quaberex.dastine.model.webservice.Body;
import ir.co.quaberex.dastine.util.AppStorage;
import ir.co.quaberex.dastinemodule.service.DastineServerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;

import standin.AndroidKeyStoreProvider;
import standin.Snackbars;
import ui.dialog.SuccessTwoButtonAltDialog;
import ui.dialog.SuccessTwoButtonDialog;
import vkeyone.CsrContainer;
import vkeyone.PinResult;
import vkeyone.TokenManager;

/**
 * The home screen, the token set-up dialog, the drawer and the password menu. The home screen's
 * signature check refuses here and exits 200 ms later: the clock is never moved that far.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The single application context; preferences, the keyguard shadow and started services are
     * all read through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used for the test's own token set-up and checks; a fresh TokenManager(app) reads the same
     * stored token state.
     */
    private TokenManager token;

    @Before
    public void setUp() throws Exception {
        // Emptied so a later latest() call cannot return a snackbar left from an earlier test.
        Snackbars.clear();
        // a device with animations off: snackbar animations would move the clock past the exit
        android.animation.ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 0f);
        // Each choreographer frame moves the paused clock by only 1 ms, keeping the total far
        // below the 200 ms exit delay.
        ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(1));
        // A device grants this permission at install, so it is granted here by hand.
        shadowOf(app).grantPermissions(android.Manifest.permission.HIDE_OVERLAY_WINDOWS);
        // Paired with uninstall() in tearDown, so the provider is only present while a test runs.
        AndroidKeyStoreProvider.install();
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        // A secure lock lets the drawer's initialize ask for the device credential, which
        // passLock() then answers.
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);
        // Phone, email and licence set here are the values the about-user screen must show later.
        MyApp.setBody(new Body("", "CUSTOMER", "", "user@mail.example", "0012345678", "09120000000", "lic-1", ""));
        token = new TokenManager(app);
    }

    @After
    public void tearDown() {
        AndroidKeyStoreProvider.uninstall();
    }

    /** The state activation leaves. */
    private void activated() {
        // The home screen sends the user to ActivationActivity unless this key holds "0", as
        // notActivated_goesToActivation shows.
        app.getSharedPreferences("USER_ACTIVATED", 0).edit().putString("USER_ACTIVATED", "0").commit();
    }

    private static MKeyoneActivity home(Intent intent) {
        // setup() runs the lifecycle through resume and makes the views visible, so findViewById
        // and clicks work at once.
        return Robolectric.buildActivity(MKeyoneActivity.class, intent).setup().get();
    }

    /** The latest started intent, past the home screen's INTERNET permission request (made in the background). */
    private static Intent next(Activity activity) {
        Intent next;
        // Pops intents until one is not a permission request, or the queue is empty and null comes
        // back.
        do next = shadowOf(activity).getNextStartedActivity();
        while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()));
        return next;
    }

    private static String started(Activity activity) {
        Intent next = next(activity);
        // Explicit intents give their class name; implicit ones give the action and data, e.g.
        // ACTION_VIEW followed by the URL.
        return next == null ? null : next.getComponent() == null ? next.getAction() + " " + next.getDataString() : next.getComponent().getClassName();
    }

    private static Fragment shown(FragmentActivity activity) {
        // Runs pending transactions so a dialog just shown by a click is in the list; the last
        // fragment is taken as the top one, and an empty list throws.
        activity.getSupportFragmentManager().executePendingTransactions();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // A click may only post work; idling runs it so the next assertion sees the started intent
        // or dialog.
        ShadowLooper.idleMainLooper();
    }

    /** The latest intent started for a result with this action. */
    private static Intent asked(Activity activity, String action) {
        Intent asked;
        // Skips other for-result requests; if none matches, the queue runs out and the loop
        // throws.
        do asked = shadowOf(activity).getNextStartedActivityForResult().intent; while (!action.equals(asked.getAction()));
        return asked;
    }

    /** Passes the device lock the activity asked for. */
    private static void passLock(Activity activity) {
        // Delivered as if the credential screen returned OK; idling lets the activity go on to
        // show its dialog.
        shadowOf(activity).receiveResult(asked(activity, "android.app.action.CONFIRM_DEVICE_CREDENTIAL"), Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
    }

    /** Types the four fields of InitTokenDialog and taps OK; returns the snackbar shown, if any. */
    private static String initialize(DialogFragment dialog, String admin, String adminAgain, String pin, String pinAgain) {
        // Cleared so the returned text comes only from this tap, or is null when the input passes.
        Snackbars.clear();
        View view = dialog.requireView();
        ((EditText) view.findViewById(R.id.et_InitAdminKey)).setText(admin);
        ((EditText) view.findViewById(R.id.et_InitReAdminKey)).setText(adminAgain);
        ((EditText) view.findViewById(R.id.et_InitPin)).setText(pin);
        ((EditText) view.findViewById(R.id.et_InitRePin)).setText(pinAgain);
        view.findViewById(R.id.btn_Initok).performClick();
        ShadowLooper.idleMainLooper();
        // The snackbar is searched in the dialog's own window, not in the activity's.
        return Snackbars.latest(dialog.getDialog().getWindow().getDecorView());
    }

    @Test
    public void notActivated_goesToActivation() {
        MKeyoneActivity home = home(null);
        assertEquals(ActivationActivity.class.getName(), started(home));
        assertTrue(home.isFinishing());
    }

    @Test
    public void home_showsTheVersion_startsTheLocalServer_andOpensItsJobs() throws Exception {
        activated();
        token.initialize("admin-key-1", "1234");
        MKeyoneActivity home = home(null);
        assertEquals("Version: 3.14.10-207", ((TextView) home.findViewById(R.id.lblVersion)).getText().toString());
        // The token is already initialized, so no set-up dialog appears.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("initialize_token_dialog"));
        // nothing answers on the local signing port: the app starts its own server
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(app).peekNextStartedService() == null && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(DastineServerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Each started() call takes one intent off the queue, so every button is checked against
        // its own intent.
        click(home, R.id.btnQRConnection);
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", started(home));
        click(home, R.id.btnPDFSign);
        assertEquals(Intent.ACTION_VIEW + " https://my.ssaa.ir/usr/login", started(home));
        click(home, R.id.btnSignQueue);
        assertEquals(SignQueueListActivity.class.getName(), started(home));
        click(home, R.id.btnComputerConnection);
        assertEquals(ComputerActivity.class.getName(), started(home));
        click(home, R.id.btnCerts);
        assertEquals(CertificateActivity.class.getName(), started(home));
        click(home, R.id.btnIdin);
        assertEquals(IdinActivity.class.getName(), started(home));
    }

    @Test
    public void aSigningRequestIsForwardedToSignReqActivity() {
        activated();
        // launchedFromIntent with owner, url and signing_token makes the home screen forward all
        // three and finish.
        MKeyoneActivity home = home(new Intent(app, MKeyoneActivity.class).putExtra("launchedFromIntent", true)
                .putExtra("owner", "Notary").putExtra("url", "https://sign.vendor.example/r/1").putExtra("signing_token", "t1"));
        Intent next = next(home);
        assertEquals(SignReqActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Notary", next.getStringExtra("owner"));
        assertEquals("https://sign.vendor.example/r/1", next.getStringExtra("url"));
        assertEquals("t1", next.getStringExtra("signing_token"));
        assertTrue(home.isFinishing());
    }

    @Test
    public void newToken_setUpDialogChecksItsInput_thenInitializesAndClearsTheCsr() throws Exception {
        activated();
        // A CSR is stored while the token is not yet initialized.
        AppStorage.saveCsr(new CsrContainer("csr", new byte[]{1}), app);
        MKeyoneActivity home = home(null);
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("initialize_token_dialog");
        // On first set-up, cancel is hidden; from the drawer it is visible, as the drawer test
        // checks.
        assertEquals(View.GONE, dialog.requireView().findViewById(R.id.btn_InitCancel).getVisibility());

        // Every call refills all four fields. The cases are: admin mismatch, PIN mismatch, a
        // 3-character admin key, a 3-digit PIN, and admin key equal to PIN.
        assertEquals("عدم تطابق کلیدهای مدیریتی", initialize(dialog, "admin-key-1", "admin-key-2", "1234", "1234"));
        assertEquals("عدم تطابق رمزهای کاربری", initialize(dialog, "admin-key-1", "admin-key-1", "1234", "1235"));
        assertEquals("حداقل طول کلید مدیریتی 4 و حداکثر 24 کاراکتر می باشد.", initialize(dialog, "adm", "adm", "1234", "1234"));
        assertEquals("حداقل طول رمز کاربری 4 و حداکثر 16 کاراکتر می باشد.", initialize(dialog, "admin-key-1", "admin-key-1", "123", "123"));
        assertEquals("رمزهای کاربری و مدیریتی باید متفاوت باشند.", initialize(dialog, "1234", "1234", "1234", "1234"));
        // None of the refused inputs initialized the token.
        assertFalse(token.isInitialized());

        // The first PIN field uses Persian-script digits and the repeat uses ASCII; the pair is
        // accepted and "1234" verifies, so the digits are normalized before comparing.
        initialize(dialog, "admin-key-1", "admin-key-1", "۱۲۳۴", "1234");
        assertEquals(PinResult.SUCCESSFUL.getCode(), new TokenManager(app).verifyPin("1234"));
        // A successful initialize removes the stored CSR.
        assertNull(AppStorage.getCsr(app));
        // "issue a certificate?" No: the home screen
        ((SuccessTwoButtonAltDialog) ShadowDialog.getLatestDialog()).getCancelButton().performClick();
        assertEquals(MKeyoneActivity.class.getName(), started(home));
    }

    @Test
    public void drawer_initializeAfterTheDeviceLockWipesTheToken() throws Exception {
        activated();
        token.initialize("admin-key-1", "1234");
        token.verifyPin("1234");
        // The key id is kept so the test can check, after the wipe, that the key pair is gone.
        byte[] key = token.generateCsr("CN=Holder", 1024).getKeyId();
        MKeyoneActivity home = home(null);
        // Initialize from the drawer first asks for the device lock.
        click(home, R.id.btninitialize);
        passLock(home);
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("initialize_token_dialog");
        assertEquals(View.VISIBLE, dialog.requireView().findViewById(R.id.btn_InitCancel).getVisibility());
        initialize(dialog, "admin-key-2", "admin-key-2", "5678", "5678");
        // the warning that every certificate goes
        ((SuccessTwoButtonDialog) ShadowDialog.getLatestDialog()).getOkButton().performClick();
        TokenManager wiped = new TokenManager(app);
        // After the wipe the old key is gone, the old PIN gets a non-success code and the new PIN
        // verifies.
        assertNull(wiped.getPublicKey(key));
        assertEquals(90 + 4, wiped.verifyPin("1234"));
        assertEquals(PinResult.SUCCESSFUL.getCode(), wiped.verifyPin("5678"));
    }

    @Test
    public void drawer_pinMenuOpensTheTokenDialogs_andChangesThePin() throws Exception {
        activated();
        token.initialize("admin-key-1", "1234");
        MKeyoneActivity home = home(null);
        click(home, R.id.btn_passmanagement);
        // The password button opens its submenu in place instead of starting a screen.
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_passSubMenu).getVisibility());
        click(home, R.id.btnunblockpin);
        assertTrue(shown(home) instanceof UnblockPinDialog);
        ((DialogFragment) shown(home)).dismiss();
        click(home, R.id.btnchangemngmtpass);
        assertTrue(shown(home) instanceof ChangeManagementPassDialog);
        ((DialogFragment) shown(home)).dismiss();
        click(home, R.id.btnchangepass);
        TokenPinDialogsTest.fill((ChangePassDialog) shown(home), "1234", "5678", "5678");
        // The same token object sees the PIN that the dialog changed.
        assertEquals(90 + 4, token.verifyPin("1234"));
        assertEquals(PinResult.SUCCESSFUL.getCode(), token.verifyPin("5678"));
    }

    @Test
    public void drawer_aboutUser_aboutUs_scannedQr_andLogout() throws Exception {
        activated();
        token.initialize("admin-key-1", "1234");
        MKeyoneActivity home = home(null);
        click(home, R.id.btn_aboutuser);
        Intent aboutUser = next(home);
        assertEquals(AboutUserActivity.class.getName(), aboutUser.getComponent().getClassName());
        // Opened with the intent the drawer sent; its fields come from the Body set in setUp.
        AboutUserActivity user = Robolectric.buildActivity(AboutUserActivity.class, aboutUser).setup().get();
        assertEquals("09120000000", ((TextView) user.findViewById(R.id.tv_user_phone)).getText().toString());
        assertEquals("user@mail.example", ((TextView) user.findViewById(R.id.tv_user_email)).getText().toString());
        assertEquals("lic-1", ((TextView) user.findViewById(R.id.tv_user_license)).getText().toString());

        // A new home screen for each check, since the earlier one has already left to another
        // activity.
        home = home(null);
        click(home, R.id.btn_aboutus);
        assertEquals(ir.cymeno.special.dastine.activities.AboutUsActivity.class.getName(), started(home));

        home = home(null);
        click(home, R.id.btnQRConnection);
        // The QR button asks the scanner for a result; the scanned URL goes to ISGActivity in the
        // url extra.
        Intent scan = asked(home, "com.google.zxing.client.android.SCAN");
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://sign.vendor.example/sign?token=abc"));
        Intent isg = next(home);
        assertEquals(ISGActivity.class.getName(), isg.getComponent().getClassName());
        assertEquals("https://sign.vendor.example/sign?token=abc", isg.getStringExtra("url"));

        home = home(null);
        click(home, R.id.btn_logout);
        ((SuccessTwoButtonDialog) ShadowDialog.getLatestDialog()).getOkButton().performClick();
        // Confirming logout kills the app's own process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void passwordMenu_opensItsTasks_andChangesThePinFromOne() throws Exception {
        // No activated() here: the password menu works without the activation flag.
        token.initialize("admin-key-1", "1234");
        int[] buttons = {R.id.btnchangemngmtpass, R.id.btnunblockpin, R.id.btnchangepass};
        Class<?>[] targets = {ChangeManagementPassActivity.class, UnblockPinActivity.class, ChangePassActivity.class};
        Intent task = null;
        // A new menu is built in each round, because each task tap finishes the menu.
        for (int i = 0; i < buttons.length; i++) {
            PassManagementActivity menu = Robolectric.buildActivity(PassManagementActivity.class).setup().get();
            click(menu, buttons[i]);
            task = shadowOf(menu).getNextStartedActivity();
            assertEquals(targets[i].getName(), task.getComponent().getClassName());
            assertTrue(menu.isFinishing());
        }
        // After the loop, task holds the ChangePassActivity intent.
        ChangePassActivity change = Robolectric.buildActivity(ChangePassActivity.class, task).setup().get();
        TokenPinDialogsTest.fill((ChangePassDialog) shown(change), "1234", "5678", "5678");
        assertEquals(PinResult.SUCCESSFUL.getCode(), token.verifyPin("5678"));
        // After the change, the screen returns to the home screen.
        assertEquals(MKeyoneActivity.class.getName(), started(change));
    }

    @Test
    public void passwordMenu_initializeAsksTheDeviceLockThenInitializes() throws Exception {
        // The token is uninitialized here, so the dialog sets it up for the first time.
        PassManagementActivity menu = Robolectric.buildActivity(PassManagementActivity.class).setup().get();
        click(menu, R.id.btninitialize);
        passLock(menu);
        DialogFragment dialog = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("initialize_token_dialog");
        initialize(dialog, "admin-key-1", "admin-key-1", "1234", "1234");
        assertEquals(PinResult.SUCCESSFUL.getCode(), new TokenManager(app).verifyPin("1234"));
    }
}
