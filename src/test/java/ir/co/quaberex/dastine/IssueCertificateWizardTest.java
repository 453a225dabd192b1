/*
 * Robolectric tests that walk IssueCertificateWizardActivity through its fragment steps against
 * in-process HTTP servers: StandInServer for the CA and EkycServer for the identity check. The app
 * finds the CA through the ServerConfig system property. The test acts as host: it answers the
 * device-credential request, and it builds the e-KYC module's callback intent itself by posting to
 * EkycServer. Server calls finish on other threads, so await() polls a condition in real time
 * while draining the main looper, and awaitStep() waits for a given fragment in
 * issueCertPlaceholder. setUp creates the RSA_MASTER key and initializes the token with PIN 1234
 * before any wizard starts; tearDown stops the servers and clears the property.
 */
package ir.co.quaberex.dastine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.function.BooleanSupplier;

import ir.co.quaberex.dastine.model.webservice.Body;
import ir.co.quaberex.dastine.util.AppStorage;
import ir.co.quaberex.dastine.util.AutoPlayPrefs;
import ir.co.quaberex.dastine.util.ServerConfig;
import net.obrevan.ekyc.StartFaEkyc;
import ir.co.quaberex.dastine.model.RevokedCerts;
import standin.AndroidKeyStoreProvider;
import standin.IdCard;
import standin.NfcCardReader;
import standin.Snackbars;
import standin.EkycServer;
import standin.StandInServer;
import vkeyone.CertificateProfile;
import vkeyone.CsrContainer;
import vkeyone.TokenManager;

/** The certificate wizard against the stand-in servers; the test is the host (e-KYC module, lock screen). */
@RunWith(RobolectricTestRunner.class)
public class IssueCertificateWizardTest {
    /**
     * Registered on the server and placed in the Body in setUp; the national-code step accepts it
     * and refuses 0012345678.
     */
    private static final String NID = "0012345679";
    /**
     * Profile name shared by doctorProfile() and the direct RegisterInfo request in
     * issuedOnServer().
     */
    private static final String DOCTOR = "گواهی پزشک با احراز هویت";
    private StandInServer server;
    private EkycServer ekyc;
    private Context app;
    private TokenManager token;
    /**
     * Kept as a controller so tests can send newIntent() callbacks and run pause, stop and
     * destroy.
     */
    private ActivityController<IssueCertificateWizardActivity> wizard;

    @Before
    public void setUp() throws Exception {
        Snackbars.clear();
        AndroidKeyStoreProvider.install();
        // Creates a 1024-bit RSA signing key under alias RSA_MASTER in the installed keystore
        // provider before any screen runs.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        generator.initialize(new KeyGenParameterSpec.Builder("RSA_MASTER", KeyProperties.PURPOSE_SIGN).setKeySize(1024).build());
        generator.generateKeyPair();
        // Port 0 lets the system pick a free port; url() reports the address actually bound.
        server = StandInServer.start(0);
        System.setProperty(ServerConfig.PROPERTY, server.url());
        server.registerPerson(NID, "علی", "رضایی", "Ali", "Rezaei", "1990-01-31", "12345");
        app = RuntimeEnvironment.getApplication();
        // granted at install on a device
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.HIDE_OVERLAY_WINDOWS");
        // the state activation leaves: the licence body in memory
        MyApp.setBody(new Body("", "CC1", "", "", NID, "09120000000", "LIC1", ""));
        // the system starts the manifest's providers with the process
        Robolectric.setupContentProvider(InitializationProvider.class, "ir.co.quaberex.dastine.androidx-startup");
        // spoken hints off (the user's choice), so no screen plays one while a test waits
        AutoPlayPrefs.setAutoPlayEnabled(app, false);
        token = new TokenManager(app);
        // Every wizard in these tests starts with an initialized token whose PIN is 1234.
        token.initialize("admin-key-1", "1234");
    }

    @After
    public void tearDown() {
        // ekyc is created only when identityResult() first runs, so it may be null here.
        if (ekyc != null) ekyc.stop();
        server.stop();
        // Cleared so that no later test points at a stopped server.
        System.clearProperty(ServerConfig.PROPERTY);
        AndroidKeyStoreProvider.uninstall();
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // The failure message adds the server log, the last snackbar and the current step.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; server: " + server.log()
                    + "; snackbar: " + snackbar() + "; step: " + step());
            Snackbars.clear();
            // Idling runs callbacks that worker threads posted; the sleep gives those threads time
            // to post.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private String snackbar() {
        ShadowLooper.idleMainLooper();
        // Returns null when no wizard has been started yet.
        return wizard == null ? null : Snackbars.latest(wizard.get().getWindow().getDecorView());
    }

    private Fragment step() {
        ShadowLooper.idleMainLooper();
        // The current step is whichever fragment sits in issueCertPlaceholder; it is null before
        // the first commit.
        return wizard.get().getSupportFragmentManager().findFragmentById(R.id.issueCertPlaceholder);
    }

    private <T extends Fragment> T awaitStep(Class<T> type) throws InterruptedException {
        await(() -> type.isInstance(step()));
        return type.cast(step());
    }

    private void click(Fragment fragment, int id) {
        Snackbars.clear();
        // No idling here; the caller's await() or snackbar() drains the looper.
        fragment.requireView().findViewById(id).performClick();
    }

    private void type(Fragment fragment, int id, String text) {
        ((EditText) fragment.requireView().findViewById(id)).setText(text);
    }

    private static CertificateProfile doctorProfile(String price) {
        // as PersonInfoFragment makes it from the CA's profile list
        return new CertificateProfile("CN,SERIALNUMBER,C", "05", DOCTOR, price, "true", "false", "", "1", "1", "", "1");
    }

    /** The wizard as the certificate list opens it. */
    private void startWizard() {
        CertificateActivity certificates = Robolectric.buildActivity(CertificateActivity.class).setup().get();
        // The wizard is started as the certificate list starts it, with a null view.
        certificates.issueCertificate(null);
        Intent started = shadowOf(certificates).getNextStartedActivity();
        assertEquals(IssueCertificateWizardActivity.class.getName(), started.getComponent().getClassName());
        wizard = Robolectric.buildActivity(IssueCertificateWizardActivity.class, started).setup();
    }

    /** First step: professions, the form, then the person's data (the CA profile lookup is pinned TLS, see README). */
    private BehdashtConfirmationFragment personData(String price) throws Exception {
        startWizard();
        PersonInfoFragment person = awaitStep(PersonInfoFragment.class);
        AutoCompleteTextView professions = person.requireView().findViewById(R.id.drp_Profession_List);
        // The profession list arrives asynchronously, so the test waits for the adapter, which
        // must hold 3 entries.
        await(() -> professions.getAdapter() != null);
        assertEquals(3, professions.getAdapter().getCount());
        professions.setText(professions.getAdapter().getItem(0).toString(), false);
        click(person, R.id.btn_next_page);
        // With no doctor number typed, the step refuses and shows a snackbar.
        assertEquals("لطفا شماره نظام پزشکی را به درستی وارد کنید.", snackbar());
        type(person, R.id.edt_doctorId, "12345");
        type(person, R.id.edt_doctorNidSerial, "1234567890");
        assertEquals(NID, ((EditText) person.requireView().findViewById(R.id.edt_national_code)).getText().toString());
        // Profession and profile are set directly, and requestPersonInfo is called by reflection,
        // skipping the lookup named above.
        person.profession = "پزشک";
        person.certificateProfile = doctorProfile(price);
        AppStorage.saveCertificateProfile(person.certificateProfile, app);
        Method lookUp = PersonInfoFragment.class.getDeclaredMethod("requestPersonInfo");
        lookUp.setAccessible(true);
        lookUp.invoke(person);
        return awaitStep(BehdashtConfirmationFragment.class);
    }

    /** Confirms and registers; returns the tracking code. */
    private String register(Fragment confirmation, int check, int next) throws Exception {
        ((CheckBox) confirmation.requireView().findViewById(check)).setChecked(true);
        click(confirmation, next);
        // Registration counts as done once a tracking code is stored.
        await(() -> AppStorage.getTrackingCode(app) != null);
        return AppStorage.getTrackingCode(app);
    }

    private Dialog awaitDialog() throws InterruptedException {
        // Waits until a dialog is actually showing, not just created.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static JsonObject post(String url, String json) throws Exception {
        // Sends a JSON POST and parses the body as an object; an HTTP error status makes
        // getInputStream() throw.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private boolean approved(String trackingCode) {
        try {
            // Any failure becomes an AssertionError, so it can be used inside an await()
            // condition.
            return post(server.url() + "/api/IsApproved", "{\"trackingCode\":\"" + trackingCode + "\"}").get("ResultCode").getAsBoolean();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The e-KYC module's part: a session for the hand-off's callback, then the signed callback intent. */
    private Intent identityResult(Intent handOff, int resultCode) throws Exception {
        // tokenValue holds a URL-encoded JWT; its middle segment is base64url-decoded to read the
        // callbackUrl claim.
        String jwt = URLDecoder.decode(handOff.getStringExtra("tokenValue"), "UTF-8");
        JsonObject claims = JsonParser.parseString(new String(Base64.decode(jwt.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8)).getAsJsonObject();
        if (ekyc == null) {
            ekyc = new EkycServer(0);
            // Provider C1 is registered once per test and reused by later calls.
            ekyc.provider("C1", false, false, false);
        }
        // issueToken returns the token at index 0 and its signature at index 1.
        String[] session = ekyc.issueToken("C1", claims.get("callbackUrl").getAsString());
        // SetToken, VerifyToken and then GenerateCallbackInfo run in this order; resultCode 1
        // passes the check and 0 fails it.
        post(ekyc.url() + "/api/Inquiry/SetToken", "{\"tokenValue\":\"" + session[0] + "\",\"tokenSignature\":\"" + session[1] + "\"}");
        post(ekyc.url() + "/api/Inquiry/VerifyToken", "{\"tokenValue\":\"" + session[0] + "\"}");
        JsonObject result = post(ekyc.url() + "/api/Inquiry/GenerateCallbackInfo",
                "{\"Token\":\"" + session[0] + "\",\"ResultCode\":" + resultCode + ",\"ResultMessage\":\"done\"}").getAsJsonObject("Result");
        // The callback intent carries TokenValue and TokenSignature as the token and
        // tokenSignature extras.
        return new Intent(app, IssueCertificateWizardActivity.class)
                .putExtra("token", result.get("TokenValue").getAsString())
                .putExtra("tokenSignature", result.get("TokenSignature").getAsString());
    }

    /** From the identity step to the e-KYC module's start; returns the hand-off intent. */
    private Intent handOff() throws Exception {
        FaceAuthFragment face = awaitStep(FaceAuthFragment.class);
        click(face, R.id.btn_FaceAuthNext);
        // The e-KYC start happens after a network round trip, so the test waits for it.
        await(() -> shadowOf(wizard.get()).peekNextStartedActivity() != null);
        Intent started = shadowOf(wizard.get()).getNextStartedActivity();
        assertEquals(StartFaEkyc.class.getName(), started.getComponent().getClassName());
        // The e-KYC address is the CA URL followed by /ekyc.
        assertEquals(server.url() + "/ekyc", started.getStringExtra("serverAddress"));
        return started;
    }

    /** A paid order registered from the person data, on to the e-KYC hand-off. */
    private Intent paidHandOff() throws Exception {
        // The order is marked paid under its tracking code before the wizard checks payment.
        server.markPaid(register(personData("100000"), R.id.chkConfirm, R.id.btn_ConfirmNext));
        awaitDialog().findViewById(R.id.continoue_btn).performClick();
        return handOff();
    }

    /** The lock screen is the host's: it is set, and the user unlocks it when the step asks. */
    private void unlock(Fragment fragment, int button) {
        // The device lock is made secure only when a step asks to be unlocked.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        click(fragment, button);
        Intent credential;
        // Skips other for-result requests until the credential request comes up.
        do {
            credential = shadowOf(wizard.get()).getNextStartedActivityForResult().intent;
        } while (!KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL.equals(credential.getAction()));
        shadowOf(wizard.get()).receiveResult(credential, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
    }

    /** Unlocks the step and leaves the wizard before the server answers; its failure comes after. */
    private void unlockAndLeaveBeforeTheAnswer(Fragment step, int button) throws Exception {
        // The socket accepts connections but never replies. The property is switched before
        // unlocking, so the step's request goes there and waits. Closing the socket at the end of
        // the try fails that request after the wizard is destroyed.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty(ServerConfig.PROPERTY, "http://127.0.0.1:" + silent.getLocalPort());
            unlock(step, button);
            wizard.pause().stop().destroy();
        }
        // 25 rounds of 20 ms let the late failure callback run on the main looper.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The CA already issued a certificate for this person's request; the CSR is kept on the device or not. */
    private String issuedOnServer(boolean csrOnDevice) throws Exception {
        // Registers directly through the API, makes a CSR for CN=NID with the token and has the CA
        // issue it; whitespace is stripped from the CSR so it fits in the JSON string.
        String tracking = post(server.url() + "/api/RegisterInfo", "{\"profileName\":\"" + DOCTOR
                + "\",\"personData\":{\"NationalCode\":\"" + NID + "\"}}").get("TrackingCode").getAsString();
        token.verifyPin("1234");
        CsrContainer csr = token.generateCsr("CN=" + NID, 1024);
        String certificate = post(server.url() + "/api/certificate/issue", "{\"trackingCode\":\"" + tracking
                + "\",\"csr\":\"" + csr.getCsr().replaceAll("\\s", "") + "\"}").get("certificate").getAsString();
        // With the CSR saved, the wizard can pair the issued certificate with it.
        if (csrOnDevice) AppStorage.saveCsr(csr, app);
        return certificate;
    }

    @Test
    public void fullRun_personDataToAnActiveCertificate_withATestPaidOrder() throws Exception {
        Intent handOff = paidHandOff();
        String trackingCode = AppStorage.getTrackingCode(app);
        // newIntent delivers the callback the way the e-KYC module would return it.
        wizard.newIntent(identityResult(handOff, 1));
        SuccessFragment success = awaitStep(SuccessFragment.class);
        // Approval reaches the server asynchronously, so the test polls the server.
        await(() -> approved(trackingCode));
        click(success, R.id.btn_ok);

        IssueCertificateFragment issue = awaitStep(IssueCertificateFragment.class);
        type(issue, R.id.edt_pin, "1234");
        click(issue, R.id.btn_issue);
        CertificateInfoFragment info = awaitStep(CertificateInfoFragment.class);
        // An issued certificate stays inactive until the device lock is passed.
        assertEquals(1, AppStorage.getInactiveCertificates(app).getCerts().size());

        unlock(info, R.id.unlockButton);
        // Unlocking removes it from the inactive list and opens the certificate list.
        assertEquals(0, AppStorage.getInactiveCertificates(app).getCerts().size());
        assertEquals(CertificateActivity.class.getName(), shadowOf(wizard.get()).getNextStartedActivity().getComponent().getClassName());
        CertificateActivity certificates = Robolectric.buildActivity(CertificateActivity.class).setup().get();
        assertEquals(1, ((RecyclerView) certificates.findViewById(R.id.recycleView)).getAdapter().getItemCount());
    }

    @Test
    public void identityConfirmedButTheApprovalNotSent_endsInTheFailureStep() throws Exception {
        Intent result = identityResult(paidHandOff(), 1);
        // The server is stopped before delivery, so the approval request fails.
        server.stop();
        wizard.newIntent(result);
        awaitStep(FailureFragment.class);
    }

    @Test
    public void unpaidOrder_goesToTheGatewayErrorStep() throws Exception {
        register(personData("100000"), R.id.chkConfirm, R.id.btn_ConfirmNext);
        awaitDialog().findViewById(R.id.continoue_btn).performClick();
        ErrorFragment error = awaitStep(ErrorFragment.class);
        // The error step receives the order id that the server reported.
        assertEquals("standin", error.requireArguments().getString("ORDER_ID_TAG"));
    }

    @Test
    public void unpaidInAppOrder_opensTheCardStep_whoseOneTimeCodeTheStandInRefuses() throws Exception {
        server.setPaymentMethod("inapp");
        register(personData("100000"), R.id.chkConfirm, R.id.btn_ConfirmNext);
        awaitDialog().findViewById(R.id.continoue_btn).performClick();
        InAppFragment inApp = awaitStep(InAppFragment.class);
        // A 4-digit card number is refused on the device; the full 16-digit one reaches the
        // server, which refuses payment.
        type(inApp, R.id.edt_card_number, "6037");
        click(inApp, R.id.btn_request_otp);
        assertEquals("لطفا شماره کارت را به درستی وارد کنید.", snackbar());
        type(inApp, R.id.edt_card_number, "6037991234567890");
        click(inApp, R.id.btn_request_otp);
        await(() -> "پرداخت در این سرور ممکن نیست".equals(snackbar()));
    }

    @Test
    public void certificateForTheStoredCsr_isKeptInactiveAndShown() throws Exception {
        issuedOnServer(true);
        register(personData("100000"), R.id.chkConfirm, R.id.btn_ConfirmNext);
        CertificateInfoFragment info = awaitStep(CertificateInfoFragment.class);
        assertEquals(1, AppStorage.getInactiveCertificates(app).getCerts().size());
        // The stored CSR is removed once its certificate is found.
        assertEquals(null, AppStorage.getCsr(app));

        // activated, the wizard closes; the confirmation's failure comes after it is gone
        unlockAndLeaveBeforeTheAnswer(info, R.id.unlockButton);
        // The certificate leaves the inactive list even though the confirmation fails.
        assertEquals(0, AppStorage.getInactiveCertificates(app).getCerts().size());
    }

    @Test
    public void duplicateCertificate_isRevokedThenTheNationalCodeStepRegistersAFreeRequest() throws Exception {
        String duplicate = issuedOnServer(false);
        // One earlier entry, so a count of 2 means exactly one revocation was added.
        RevokedCerts earlier = new RevokedCerts();
        earlier.add("EARLIER");
        AppStorage.saveRevokedCerts(earlier, app);
        register(personData("0"), R.id.chkConfirm, R.id.btn_ConfirmNext);
        awaitDialog().findViewById(R.id.btn_ok).performClick();
        DuplicateCertFragment duplicateStep = awaitStep(DuplicateCertFragment.class);
        unlock(duplicateStep, R.id.issueCertBtn);
        await(() -> AppStorage.getRevokedCerts(app).getCerts().size() == 2);
        // Stored revoked entries are compared with the certificate's whitespace removed.
        assertTrue(AppStorage.getRevokedCerts(app).getCerts().contains(duplicate.replaceAll("\\s", "")));
        awaitDialog().findViewById(R.id.continoue_btn).performClick();

        // back from the confirmation to the national-code step
        click(awaitStep(ConfirmationFragment.class), R.id.btn_ConfirmPrevious);
        NationalIdValidator nationalCode = awaitStep(NationalIdValidator.class);
        type(nationalCode, R.id.edt_national_code, "0012345678");
        type(nationalCode, R.id.edt_birth_date, "1369/11/11");
        type(nationalCode, R.id.edt_postal_code, "1234567890");
        click(nationalCode, R.id.btn_next_page);
        // 0012345678 differs from the registered NID and is refused.
        assertEquals("لطفا کد ملی را به درستی وارد کنید.", snackbar());
        type(nationalCode, R.id.edt_national_code, NID);
        click(nationalCode, R.id.btn_next_page);
        ConfirmationFragment confirmation = awaitStep(ConfirmationFragment.class);
        ((CheckBox) confirmation.requireView().findViewById(R.id.chkConfirm)).setChecked(true);
        click(confirmation, R.id.btn_ConfirmNext);
        // price "0": no payment check
        FaceAuthFragment face = awaitStep(FaceAuthFragment.class);
        assertEquals("0", face.requireArguments().getSerializable("PAYMENT_CODE"));
    }

    @Test
    public void aRevocationFailingAfterTheWizardClosed_isLeftUntold() throws Exception {
        issuedOnServer(false);
        register(personData("0"), R.id.chkConfirm, R.id.btn_ConfirmNext);
        awaitDialog().findViewById(R.id.btn_ok).performClick();
        DuplicateCertFragment duplicateStep = awaitStep(DuplicateCertFragment.class);
        unlockAndLeaveBeforeTheAnswer(duplicateStep, R.id.issueCertBtn);
        // Revocation did not finish, so nothing is added to the revoked list.
        assertEquals(0, AppStorage.getRevokedCerts(app).getCerts().size());
    }

    @Test
    public void aPriceThatIsNoWholeNumber_endsTheWaitWithTheError() throws Exception {
        startWizard();
        // The comma makes the price something other than a whole number.
        AppStorage.saveCertificateProfile(doctorProfile("10,000"), app);
        // Jumps straight to the national-code step, skipping the person-data step.
        wizard.get().getSupportFragmentManager().beginTransaction().replace(R.id.issueCertPlaceholder, new NationalIdValidator()).commitNow();
        NationalIdValidator nationalCode = awaitStep(NationalIdValidator.class);
        type(nationalCode, R.id.edt_national_code, NID);
        type(nationalCode, R.id.edt_birth_date, "1369/11/11");
        type(nationalCode, R.id.edt_postal_code, "1234567890");
        type(nationalCode, R.id.edt_card_serial, "1234567890");
        type(nationalCode, R.id.edt_phone_number, "09120000000");
        click(nationalCode, R.id.btn_next_page);
        register(awaitStep(ConfirmationFragment.class), R.id.chkConfirm, R.id.btn_ConfirmNext);
        await(() -> "خطا در بررسی وضعیت پرداخت!".equals(snackbar()));
        // The waiting dialog is closed when the error is shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failedOrForgedIdentityResult_opensTheFailureStep() throws Exception {
        Intent handOff = paidHandOff();
        Intent forged = identityResult(handOff, 1);
        // Flipping the lowest bit of the first signature byte makes signature checking fail.
        byte[] signature = Base64.decode(forged.getStringExtra("tokenSignature"), Base64.DEFAULT);
        signature[0] ^= 1;
        wizard.newIntent(forged.putExtra("tokenSignature", Base64.encodeToString(signature, Base64.NO_WRAP)));
        awaitStep(FailureFragment.class);
        assertEquals("خطا در احراز صحت پیام", snackbar());

        // A genuine result with code 0 leaves the failure step in place and sends no approval.
        wizard.newIntent(identityResult(handOff, 0));
        ShadowLooper.idleMainLooper();
        assertTrue(step() instanceof FailureFragment);
        assertFalse(approved(AppStorage.getTrackingCode(app)));
    }

    @Test
    public void gatewayCallback_confirmsThePaymentThenGoesOnToTheIdentityStep() throws Exception {
        startWizard();
        AppStorage.saveCertificateProfile(doctorProfile("100000"), app);
        // A three-part token whose middle segment is base64url JSON with status 0 and OrderId 77;
        // the signature field is a literal text.
        String payload = Base64.encodeToString("{\"status\":\"0\",\"OrderId\":\"77\",\"Token\":\"t\"}".getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP);
        Intent callback = new Intent(app, IssueCertificateWizardActivity.class)
                .putExtra("token", "h." + payload + ".s").putExtra("tokenSignature", "{tokenSignature}");
        wizard.newIntent(callback);
        // Order 77 is not yet paid, so the error step shows; once it is marked paid, the same
        // callback reaches the identity step.
        awaitStep(ErrorFragment.class);
        server.markPaid("77");
        wizard.newIntent(callback);
        awaitStep(FaceAuthFragment.class);
    }

    @Test
    public void idCardTag_opensTheCardStepAndItsCertificates() throws Exception {
        startWizard();
        // Sends the NFC tech-discovered intent produced by tapping a card.
        wizard.newIntent(NfcCardReader.techDiscovered(NfcCardReader.tap(new IdCard("Sara Ahmadi", "1234", "87654321"))));
        click(awaitStep(NfcFragment.class), R.id.btn_ok);
        assertEquals(IdinCertificates.class.getName(), shadowOf(wizard.get()).getNextStartedActivity().getComponent().getClassName());
    }
}

