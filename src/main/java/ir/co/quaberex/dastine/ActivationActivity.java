/*
 * Runs the first-launch gate of the app. It stops the process on a signing-certificate mismatch
 * and closes on a rooted or emulated device or when the activity is not the root of its task. It
 * sends already-activated users straight to MKeyoneActivity. For new users it collects a mobile
 * number and a national id, validates them through Saripaar annotations and further checks, and
 * requires the overlay and notification permissions. It then obtains or creates the RSA_MASTER key
 * pair in AndroidKeyStore. The public key, a sysinfo hash, a GUID and the Firebase token go to the
 * activation server as JSON through Retrofit, or, when no token exists, as form-posted XML through
 * Volley. A reply is accepted only if its active key verifies against sysinfo; the license is then
 * stored and SMSVerifyActivity takes over.
 */
package ir.co.quaberex.dastine;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.security.KeyPairGeneratorSpec;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.toolbox.StringRequest;
import com.github.javiersantos.piracychecker.PiracyChecker;
import com.github.javiersantos.piracychecker.callbacks.DoNotAllowCallback;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;
import com.github.javiersantos.piracychecker.enums.PirateApp;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import ir.co.quaberex.dastine.model.webservice.ActivationApi;
import ir.co.quaberex.dastine.model.webservice.ActivationBody;
import ir.co.quaberex.dastine.model.webservice.ActivationOtpRequest;
import ir.co.quaberex.dastine.model.webservice.ActivationOtpResponse;
import ir.co.quaberex.dastine.model.webservice.Body;
import ir.co.quaberex.dastine.model.webservice.Code;
import ir.co.quaberex.dastine.model.webservice.RetrofitHelper;
import ir.co.quaberex.dastine.util.AppConfig;
import ir.co.quaberex.dastine.util.AppStorage;
import ir.co.quaberex.dastine.util.AutoPlayPrefs;
import ir.co.quaberex.dastine.util.BodyHelper;
import ir.co.quaberex.dastine.util.RootDetector;
import ir.co.quaberex.dastine.util.ViewUtils;
import ir.co.quaberex.dastine.util.ServerConfig;
import ir.hamsaa.persiandatepicker.PersianDatePickerDialog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.github.inflationx.viewpump.ViewPump;

import emulatorcheck.SecurityChecks;
import com.scottyab.rootbeer.RootBeer;

import permission.OverlayPermission;

import text.TextExtractor;

import retrofit2.Call;
import retrofit2.Callback;

import dateutil.DateTextBinder;
import dateutil.PersianDate;

import okhttp3.ResponseBody;

import ui.dialog.ErrorDialog;
import ui.dialog.StatusBarUtils;
import ui.dialog.SuccessTwoButtonDialog;
import ui.dialog.XiaomiPermissionDialog;

import ui.feedback.SnackbarUtils;

import taldabex.RequestSingleton;

import vkeyone.CertUtils;

/**
 * Implements Validator.ValidationListener, so validator.validate() reports back to this activity
 * through onValidationSucceeded or onValidationFailed.
 */
public class ActivationActivity extends AppCompatActivity implements Validator.ValidationListener {

    /**
     * Created in onCreate with this activity as both the annotated source and the listener, so it
     * checks the annotated EditText fields declared below.
     */
    Validator validator;
    /**
     * Empty input gets the NotEmpty message, otherwise the text must be exactly 11 characters
     * long; the 09 prefix is checked separately in onValidationSucceeded.
     */
    @NotEmpty(message = "فیلد اجباری می باشد")
    @Length(max = 11, min = 11, message = "شماره تلفن همراه باید 11 رقم باشد")
    EditText txtMobileNo;
    /**
     * Must be exactly 10 characters; the content itself is checked by NationalIdValidator.isValid
     * only after this length rule has passed.
     */
    @NotEmpty(message = "فیلد اجباری می باشد")
    @Length(max = 10, min = 10, message = "کد ملی باید 10 رقم باشد")
    EditText txtNationalId;
    TextView versionLabel;
    PersianDate persianDate;
    DateTextBinder dateTextBinder;
    /**
     * The picker, persianDate and dateTextBinder are wired together in onCreate; the picker's
     * listener is the only place that writes the date fields below.
     */
    PersianDatePickerDialog datePicker;
    /**
     * selectedDate and formattedDate stay null until the user confirms a date in the picker; both
     * request builders send an empty birth date regardless.
     */
    String selectedDate;
    String formattedDate;
    /**
     * Left null until computeSysInfo needs a fallback and no stored license supplies a sysinfo;
     * the value is then sent as GUID, and a new activity instance starts without one.
     */
    String guid;
    /**
     * Starts empty and is replaced only by a successful Firebase token task; startActivation
     * treats an empty or null value as no token and offers the XML fallback instead.
     */
    String googleToken = "";
    /**
     * Written by each getOrCreateMasterKey call (as the return value, and as a side effect when an
     * existing entry is found) and read by both request builders through encodePublicKey.
     */
    PublicKey publicKey;
    /**
     * Cache for computeSysInfo: once set, later calls return it unchanged, so the value sent in
     * the request and the value used to verify the active key match.
     */
    private String sysInfo;
    ProgressDialog progressDialog;
    BodyHelper helper;
    /**
     * Set only by requestActivationOtp; passed to SMSVerifyActivity as activationBody, and stays
     * null on the XML path unless an earlier OTP attempt set it.
     */
    ActivationOtpRequest activationRequest;
    /**
     * Set only by sendActivationRequest to the full XML text; forwarded to SMSVerifyActivity as
     * activationInfo.
     */
    String activationInfo;
    /**
     * Shared by onResume and checkOverlayPermission, so both reuse one overlay prompt and neither
     * stacks a second copy while one is showing.
     */
    SuccessTwoButtonDialog permissionDialog;

    /**
     * These five values are filled only when the launching intent carries launchedFromIntent=true,
     * and openMainActivity forwards them unchanged.
     */
    String owner = null;
    String url = null;
    String subject = null;
    String signingToken = null;
    String imgUrl = null;
    boolean launchedFromIntent = false;

    /**
     * Placed in the XML activation request and passed to SMSVerifyActivity on the XML success
     * path; the Retrofit path parses its own customercode from the reply.
     */
    private final String customerCode = "10570017867";
    /**
     * Used both as the SharedPreferences file name and as the key inside that file in isActivated.
     */
    public static String userActivatedKey = "USER_ACTIVATED";
    public String licenseKey = "APP_LICENSE";
    public String shouldActivateKey = "SHOULD_ACTIVATE";
    CoordinatorLayout rootLayout;

    XiaomiPermissionDialog xiaomiPermissionDialog = null;
    /**
     * Per-instance guard, so onResume offers the manufacturer permission prompt only on the first
     * resume.
     */
    boolean overlayPromptShown = false;
    private final int requestCode = 1;

    String tag = "ActivationActivity";
    /**
     * Per-instance flag, so the follow-up clip m1 plays only after the first time m0 completes.
     */
    boolean hintFinished = false;

    /**
     * The gates run before any UI wiring or network work: task-root check, then signature check,
     * then device checks. Each gate that rejects either finishes the activity and returns, or
     * exits the process.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int i=1;

        // 1 equals AppCompatDelegate.MODE_NIGHT_NO, so the light theme is used whatever the system
        // dark-mode setting is.
        AppCompatDelegate.setDefaultNightMode(i);

        super.onCreate(savedInstanceState);
        // setHideOverlayWindows exists from API 31, which is what SDK_INT > 30 selects; it hides
        // non-system overlay windows while this window is shown.
        if (Build.VERSION.SDK_INT>30) {
            getWindow().setHideOverlayWindows(true);
        }
        StatusBarUtils.setLightStatusBar(this, true);

        ViewPump.init(
                ViewPump.builder()
                        .addInterceptor(new CalligraphyInterceptor(
                                new CalligraphyConfig.Builder()
                                        .setDefaultFontPath("fonts/desired_font.ttf")
                                        .setFontAttrId(R.attr.fontPath)
                                        .build()))
                        .build());
        setContentView(R.layout.activity_activation);
        // A launch that lands on top of an existing task finishes at once; the return keeps the
        // rest of onCreate from running for that instance.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        // PiracyChecker compares the app's signing certificate with the value from
        // SecHelper.getSKey(); doNotAllow is reached only when they do not match.
        PiracyChecker checker = new PiracyChecker(this);
        checker.enableSigningCertificates(SecHelper.getSKey());
        checker.doNotAllowCallback(new DoNotAllowCallback() {
                    private static void exitApp() {
                        System.exit(0);
                    }

            @Override
            public void doNotAllow(PiracyCheckerError error, PirateApp app) {
                Toast.makeText(getApplicationContext(), "امضای برنامه معتبر نیست!", Toast.LENGTH_LONG).show();
                Handler handler = new Handler(getMainLooper());
                // The 200 ms delay lets the toast be queued before System.exit(0) ends the whole
                // process, not only this activity.
                handler.postDelayed(() -> exitApp(), 200);
            }
        }).start();

        // checkDeviceSecurity calls finish() when it rejects the device; isFinishing() is how
        // onCreate learns that and stops before any views are wired.
        checkDeviceSecurity();
        if (isFinishing()) {
            return;
        }

        Intent intent = getIntent();
        if (intent != null) {
             // Defaults to false when the extra is absent, and the other extras are read only when
             // it is true.
             launchedFromIntent = intent.getBooleanExtra("launchedFromIntent", false);
            new StringBuilder().append("launchedFromIntent: ").append(launchedFromIntent);
            if (launchedFromIntent) {
                owner = intent.getStringExtra("owner");
                new StringBuilder().append("Owner: ").append(owner);
                url = intent.getStringExtra("url");
                new StringBuilder().append("url in SignReqActivity: ").append(url);
                subject = intent.getStringExtra("subject");
                new StringBuilder().append("title: ").append(subject);
                imgUrl = intent.getStringExtra("img_url");
                new StringBuilder().append("imgUrl: ").append(imgUrl);
                signingToken = intent.getStringExtra("signing_token");
            }
        }

        rootLayout = findViewById(R.id.activation_root);
        helper = new BodyHelper();
        progressDialog = new ProgressDialog(this);
        txtMobileNo = findViewById(R.id.txtmobileNo);
        txtMobileNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on a non-empty field selects all of its text, so typing replaces the
                // earlier entry; an empty field has nothing to select.
                if (!txtMobileNo.getText().toString().isEmpty()) {
                    txtMobileNo.setSelection(0, txtMobileNo.getText().length());
                }
            }
        });
        // Any editor action on the mobile field (Done, Next, Enter) hides the keyboard and runs
        // validateForm; returning true consumes the action, so focus does not move on.
        txtMobileNo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                hideKeyboard(v);
                validateForm(v);
                return true;
            }
        });
        txtNationalId = findViewById(R.id.txtNationalId);
        txtNationalId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same select-all-on-tap behaviour as the mobile field, so a wrong national id can
                // be replaced in one go.
                if (!txtNationalId.getText().toString().isEmpty()) {
                    txtNationalId.setSelection(0, txtNationalId.getText().length());
                }
            }
        });
        validator = new Validator(this);
        validator.setValidationListener(this);
        versionLabel = findViewById(R.id.lblVersion);
        // An activated device skips the form: the stored license is put into MyApp and
        // openMainActivity starts the main screen and finishes this one. finish() does not end
        // onCreate, so the date picker, the help-link request and the hint timer below are still
        // set up.
        if (isActivated()) {
            Body body = AppStorage.restoreSecureLicense(this);
            MyApp.setBody(body);
            openMainActivity();
        } else {
            // The version label is filled only in the not-activated branch, the only case in which
            // this screen stays visible.
            versionLabel.setText("Version: 3.14.10-207");
            try {
                // sysInfo is computed early so it is ready before activation; a
                // NoSuchAlgorithmException is only logged here, and startActivation runs
                // initSysInfo again anyway.
                initSysInfo();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            try {
                // The token arrives asynchronously. Until storeGoogleToken receives a successful
                // task, googleToken stays empty, and an early activate tap goes to the token-error
                // path.
                FirebaseApp.initializeApp(getApplicationContext());
                FirebaseMessaging messaging = FirebaseMessaging.getInstance();
                messaging.getToken().addOnCompleteListener((task) -> {
                    storeGoogleToken((Task) task);
                });
            } catch (Exception exception) {
                exception.toString();
            }
        }
        persianDate = new PersianDate();
        dateTextBinder = new DateTextBinder();
        // The picker allows years 1300 to 1390, opens at 1360/1/1 in the library's calendar, and
        // is shown as a bottom sheet with the given button texts and sizes.
        datePicker = new PersianDatePickerDialog(this)
                .setPositiveString("تأیید")
                .setActionTextSize(20)
                .setNegativeTextSize(20)
                .setNegativeString("انصراف")
                .setMinYear(1300)
                .setMaxYear(1390)
                .setInitDate(1360, 1, 1)
                .setActionTextColor(getResources().getColor(R.color.black))
                .setTitleType(2)
                .setShowInBottomSheet(true)
                .setListener((date) -> {
                    int year = date.getYear();
                    int month = date.getMonth();
                    int day = date.getDay();
                    // Zero-padding is done in text here, for example year 1360, month 3 and day 7
                    // give 1360/03/07; values of 10 or more are appended as they are.
                    formattedDate = year + "/" + (month < 10 ? "0" + month : month) + "/" + (day < 10 ? "0" + day : day);
                    persianDate.setYear(year);
                    // padTwoDigits returns an int, so the Persian date keeps plain numbers; only
                    // formattedDate carries leading zeros.
                    persianDate.setMonth(padTwoDigits(month));
                    persianDate.setDay(padTwoDigits(day));
                    dateTextBinder.bind(persianDate);
                    selectedDate = persianDate.getYear() + "/" + persianDate.getMonth() + "/" + persianDate.getDay();
                    // After a date is confirmed, focus moves to the mobile field and its keyboard
                    // is opened through showKeyboardFor.
                    showKeyboardFor(this, txtMobileNo);
                });
        checkActivated();

        try {
            // The help link is requested on every launch, activated or not; requestManualLink
            // catches its own errors, so these catch blocks only cover its declared exceptions.
            requestManualLink();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }


        AppCompatImageView hintButton = findViewById(R.id.ivPlayHint);

        // The icon reflects the stored auto-play setting before any playback begins, so a user who
        // turned the hint off sees the muted icon.
        if (!AutoPlayPrefs.isAutoPlayEnabled(getApplicationContext())) {
            hintButton.setImageResource(R.drawable.volume_off);
        }

        // Auto-play the spoken hint once the screen has settled, if the user has not turned it off
        new Handler(Looper.getMainLooper())
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The two-second delay runs even after openMainActivity has finished this
                        // screen; the attachment check keeps a detached button from being clicked
                        // in that case.
                        if (versionLabel.isAttachedToWindow()) {
                            if (AutoPlayPrefs.isAutoPlayEnabled(getApplicationContext())) {
                                // performClick runs the hint button's click handler as if it were
                                // tapped, and ViewUtils.pulse draws attention to the button.
                                hintButton.performClick();
                                ViewUtils.pulse(hintButton);
                            }
                        }
                    }
                }, 2000);



    }


    /**
     * Prepared callback for the first clip; it ignores its argument and starts whatever player
     * SoundPlayer.getPlayer() returns.
     */
    private static void onHintPrepared(MediaPlayer mediaPlayer) {
        MediaPlayer p = SoundPlayer.getPlayer();
        p.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing the shared player here and in onPause stops the hint audio whenever the screen
        // is left.
        SoundPlayer.release();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1 && grantResults.length > 0) {
            int result = grantResults[0];
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SoundPlayer.release();
    }

    /**
     * Runs on every return to the screen, including the return from the settings page opened by
     * the overlay prompt, so the overlay state is read again each time.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The manufacturer-specific prompt is checked once per instance, before the overlay check,
        // because that check can return early.
        if (!overlayPromptShown) {
            overlayPromptShown = true;

            checkXiaomiPermission();

        }

        // Nothing more to do when OverlayPermission reports the feature unsupported or already
        // granted; otherwise Settings.canDrawOverlays decides between showing and closing the
        // prompt.
        if (!OverlayPermission.isSupported() || OverlayPermission.isGranted(ActivationActivity.this)) {
            return;
        }
        if (!Settings.canDrawOverlays(this)) {
            // A new dialog is built only when none is on screen, so repeated resumes never stack
            // prompts; the buttons open settings or simply dismiss.
            if (permissionDialog == null || !permissionDialog.isShowing()) {
                permissionDialog = new SuccessTwoButtonDialog(this,
                        "درخواست اجازه دسترسی",
                        "لطفاً اجازه اجرا در پس زمینه را بدهید.",
                        "انصراف", "باز کردن تنظیمات");
                permissionDialog.getOkButton().setOnClickListener(v -> {
                    ViewUtils.preventDoubleClick(v);
                    OverlayPermission.openSettings(this);
                    permissionDialog.dismiss();
                });
                permissionDialog.getCancelButton().setOnClickListener((View v) -> {
                    ViewUtils.preventDoubleClick(v);
                    permissionDialog.dismiss();
                });
                permissionDialog.show();
            }
        } else {
            // The permission was granted while the user was away, so any prompt still open is
            // closed.
            if (permissionDialog != null) {
                permissionDialog.dismiss();
            }
        }
    }

    /**
     * A failed task leaves googleToken at its previous value (empty at start), which later routes
     * activation to the token-error dialog and the XML path.
     */
    private void storeGoogleToken(Task task) {
        if (!task.isSuccessful()) {
            return;
        }
        // Get new FCM registration token
        String token = (String) task.getResult();
        googleToken = token;
    }

    /**
     * Only API 33 and later have the runtime notification permission; on older versions nothing is
     * requested. The request uses code 123.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 123);
            }
        }
    }

    /**
     * Takes a View like a click handler; the network check comes first, so an offline user gets a
     * snackbar instead of field errors.
     */
    public void validateForm(View view) {
        hideKeyboard(view);
        if (!isNetworkAvailable()) {
            SnackbarUtils.showSnackbar(this, "لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید.!", rootLayout, R.drawable.snackbar_red_bg);
        } else {
            // validate() checks the annotated fields and answers asynchronously through
            // onValidationSucceeded or onValidationFailed.
            validator.validate();
        }
    }

    /**
     * The annotations check only presence and length; the remaining rules run here in order, and
     * the first one that fails sets its error and stops the chain.
     */
    @Override
    public void onValidationSucceeded() {
        // Validation passed, proceed with the activation logic
        try {
            // Both fields are rewritten with ViewUtils.normalizeDigits first, so the checks below
            // and both request builders read the same normalized text.
            txtMobileNo.setText(ViewUtils.normalizeDigits(txtMobileNo.getText().toString()));
            txtNationalId.setText(ViewUtils.normalizeDigits(txtNationalId.getText().toString()));

            if (!NationalIdValidator.isValid(txtNationalId.getText().toString())) {
                txtNationalId.setError("فیلد کد ملی نامعتبر است!");
            } else if (!txtMobileNo.getText().toString().startsWith("09")) {
                txtMobileNo.setError("فیلد تلفن همراه نا معتبر است!");
            } else if (!ViewUtils.isNetworkAvailable(this)) {
                SnackbarUtils.showSnackbar(this, getResources().getString(R.string.connection_error), rootLayout, R.drawable.snackbar_red_bg);
            } else {
                startActivation();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Validation failed, handle errors
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this);
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else {
                SnackbarUtils.showSnackbar(this, message, rootLayout, R.drawable.snackbar_red_bg);
            }
        }
    }

    /**
     * Gates before network work: overlay permission, then notification permission on API 33+, then
     * token presence. The first two return before the progress dialog opens, so the user taps
     * activate again after granting.
     */
    public void startActivation() {
        try {
            // checkOverlayPermission returns false only when it has just shown the overlay dialog;
            // activation does not resume by itself after the user returns.
            if (!checkOverlayPermission()) {
                return;
            }

            // The explanation dialog only offers the system request; activation stops here
            // whatever the user chooses.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED && isNotificationPermissionMissing()) {
                showNotificationPermissionDialog();
                return;
            }

            // Indeterminate spinner with a light dim; the callbacks of each request path cancel it
            // when they finish.
            progressDialog.setMessage("در حال فعالسازی ...");
            progressDialog.setIndeterminate(true);
            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().setDimAmount(0.3f);
            }
            progressDialog.show();
            // Runs the sysinfo computation again in case the early call in onCreate failed; a
            // cached value is returned as it is.
            initSysInfo();
            new StringBuilder().append("Google token: ").append(googleToken);
            // No token: the progress dialog is closed and the error dialog's button leads to
            // sendActivationRequest, which does not need a token.
            if (googleToken == null || googleToken == "") {
                progressDialog.cancel();
                SnackbarUtils.showSnackbar(this, "خطا در اتصال به سرورهای نوتیفیکیشن!", rootLayout, R.drawable.snackbar_red_bg);
                showGoogleTokenError();
            } else {
                SnackbarUtils.showSnackbar(this, "اتصال به سرور نوتیفیکیشن با موفقیت انجام شد!", rootLayout, R.drawable.snackbar_green_bg);
                new StringBuilder().append("Google Token: ").append(googleToken);
                try {
                    // Reuses RSA_MASTER if the keystore already holds it, otherwise generates it.
                    // Any checked exception deletes the alias so a later attempt starts from a new
                    // pair.
                    publicKey = getOrCreateMasterKey();
                } catch (NoSuchProviderException e) {
                    e.printStackTrace();
                    deleteMasterKey();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    deleteMasterKey();
                } catch (InvalidAlgorithmParameterException e) {
                    e.printStackTrace();
                    deleteMasterKey();
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                    deleteMasterKey();
                } catch (CertificateException e) {
                    e.printStackTrace();
                    deleteMasterKey();
                } catch (IOException e) {
                    e.printStackTrace();
                    deleteMasterKey();
                } catch (UnrecoverableEntryException e) {
                    e.printStackTrace();
                    deleteMasterKey();
                }
                // Null comes from getOrCreateMasterKey when the alias holds a non-key entry or
                // when an error occurred inside it; the alias is deleted again for a clean retry.
                if (publicKey == null) {
                    progressDialog.cancel();
                    SnackbarUtils.showSnackbar(this, "خطا در تولید کلید!", rootLayout, R.drawable.snackbar_red_bg);
                    deleteMasterKey();
                } else {

                    requestActivationOtp();
                }
            }
        } catch (Exception e) {
            new StringBuilder().append("onClickActivate exception: ").append(e.getMessage());
            progressDialog.cancel();
            SnackbarUtils.showSnackbar(this, "خطا در فرایند اعطای مجوز", rootLayout, R.drawable.snackbar_red_bg);
            deleteMasterKey();
        }
    }

    /**
     * Fallback reached from the token-error dialog. It sends the same identity data as
     * requestActivationOtp, but as XML posted through postActivationXml, and keeps the text in
     * activationInfo for SMSVerifyActivity.
     */
    private void sendActivationRequest() {

        try {
            // In the token-missing branch startActivation never reaches the keystore, so the key
            // is looked up or created here; these failures do not delete the alias.
            publicKey = getOrCreateMasterKey();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (UnrecoverableEntryException e) {
            e.printStackTrace();
        }
        if (publicKey == null) {
            progressDialog.cancel();
            SnackbarUtils.showSnackbar(this, "خطا در تولید کلید!", rootLayout, R.drawable.snackbar_red_bg);
            return;
        }

        // Fixed values placed in the request: application 3, action activation, and empty email
        // and birth date.
        String Application = "3";
        String Action = "activation";
        String Email = "";
        String BirthDate = "";
        // This path runs after the token lookup failed, so no token is sent
        String GoogleToken = null;

        // Element order: application, action and customercode, then a body holding email, sysinfo,
        // googletoken, GUID, publickey, nationalid, tel, birthdate and otprequired=True.
        // postActivationXml reads the reply by tag name.
        String body = "<request>\n\t<application>" + Application + "</application>" +
                "\n\t<action>" + Action + "</action>" +
                "\n\t<customercode>" + customerCode + "</customercode>" +
                "\n\t<body>" +
                "\n\t\t<email>" + Email + "</email>" +
                "\n\t\t<sysinfo>" + sysInfo + "</sysinfo>" +
                "\n\t\t<googletoken>" + GoogleToken + "</googletoken>" +
                "\n\t\t<GUID>" + guid + "</GUID>" +
                "\n\t\t<publickey>" + encodePublicKey(publicKey) + "</publickey>" +
                "\n\t\t<nationalid>" + txtNationalId.getText().toString() + "</nationalid>" +
                "\n\t\t<tel>" + txtMobileNo.getText().toString() + "</tel>" +
                "\n\t\t<birthdate>" + BirthDate + "</birthdate>" +
                "\n\t\t<otprequired>" + "True" + "</otprequired>" +
                "\n\t</body>\n</request>";
        activationInfo = body;
        new StringBuilder().append("Activation: ").append(body);
        // Without sysInfo the request is not sent; the progress dialog closes and the user is
        // asked to grant the requested permissions.
        if (sysInfo != null && !sysInfo.isEmpty()) {
            try {
                postActivationXml("https://activation.signing-service.example/api/activation/xmlrequest", body);
            } catch (UnsupportedEncodingException e) {
                progressDialog.cancel();
                e.printStackTrace();
            }
        } else {
            progressDialog.cancel();
            SnackbarUtils.showSnackbar(this, "لطفا دسترسی های درخواست شده را اعطا بفرمایید.", rootLayout, R.drawable.snackbar_red_bg);
        }
    }

    /**
     * Primary activation path: builds an ActivationOtpRequest around an ActivationBody, posts it
     * through the shared Retrofit instance and parses the JSON reply by hand. Only code id 0 with
     * a verifying active key reaches SMSVerifyActivity; every other outcome shows an error and
     * deletes RSA_MASTER.
     */
    private void requestActivationOtp() {
        // Bank code and bank id come from AppConfig.DEFAULT; on success bankId is also passed to
        // SMSVerifyActivity in the customerCode slot.
        AppConfig.ConfigValues bankInfo = AppConfig.DEFAULT;
        String bankCode = bankInfo.getBankCode();
        String bankId = bankInfo.getBankId();

        String otpRequired = "True";
        String application = "activation";
        String vendorCode = "";
        String birthDate = "";

        // Constructor order: vendor code, sysinfo, token, GUID, encoded public key, national id,
        // mobile, birth date and OTP flag; startActivation has already checked publicKey for null.
        ActivationBody body = new ActivationBody(vendorCode, sysInfo, googleToken, guid, encodePublicKey(publicKey), txtNationalId.getText().toString(), txtMobileNo.getText().toString(), birthDate, otpRequired);
        activationRequest = new ActivationOtpRequest(bankCode, application, bankId, body);

        ActivationApi activationRequestApi = (ActivationApi) RetrofitHelper.INSTANCE.getInstance().create(ActivationApi.class);
        Call call = activationRequestApi.activationOtpRequest(activationRequest);

        // Retrofit delivers these callbacks on the main thread, so they can touch dialogs and
        // views directly.
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, retrofit2.Response response) {
                // The dialog is closed before any parsing, so it never stays up whatever happens
                // next.
                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                }

                try {
                    if (response != null && response.isSuccessful()) {
                        ResponseBody responseBody = (ResponseBody) response.body();

                        // string() reads the body once. The fields are then read one by one, so a
                        // missing application, customercode or action field throws and lands in
                        // the catch below.
                        String responseBodyString = responseBody.string();
                        JsonObject jsonObject = new Gson().fromJson(responseBodyString, JsonObject.class);

                        String application = jsonObject.get("application").getAsString();
                        String customerCode = jsonObject.get("customercode").getAsString();
                        String action = jsonObject.get("action").getAsString();
                        Code code = new Gson().fromJson(jsonObject.get("code"), Code.class);
                        Body body = null;
                        // body stays null unless the field is present, non-null and an object; a
                        // null body cannot pass the success branch, because getActivekey() on it
                        // throws into the catch.
                        if (jsonObject.has("body")) {
                            if (!jsonObject.get("body").isJsonNull()) {
                                if (jsonObject.get("body").isJsonObject()) {
                                    body = new Gson().fromJson(jsonObject.get("body"), Body.class);
                                }
                            }
                        }

                        ActivationOtpResponse activationOtpResponse = new ActivationOtpResponse(application, customerCode, action, code, body);

                            // Code id 0 is the only success value; any other id shows the message
                            // text from the reply and drops the key.
                            if (activationOtpResponse.getCode().getId() == 0) {
                                BodyHelper.handle(activationOtpResponse.getBody());
                                // The returned active key must verify against this device's
                                // sysInfo before anything is stored.
                                boolean verified = verifyActiveKey(activationOtpResponse.getBody().getActivekey());
                                if (verified) {
                                    // The license is saved and put into MyApp before navigation,
                                    // so SMSVerifyActivity starts with it in place.
                                    AppStorage.saveLicense(body, ActivationActivity.this);
                                    MyApp.setBody(body);
                                    openSmsVerify(activationOtpResponse.getBody().getLicense(), "", bankId, "https://activation.signing-service.example/api/activation/xmlrequest");

                                } else {
                                    SnackbarUtils.showSnackbar(ActivationActivity.this, "خطا در فرایند بررسی مجوز", rootLayout, R.drawable.snackbar_red_bg);
                                    deleteMasterKey();
                                }
                            } else {
                                SnackbarUtils.showSnackbar(ActivationActivity.this, activationOtpResponse.getCode().getMessage(), rootLayout, R.drawable.snackbar_red_bg);
                                deleteMasterKey();
                            }

                    } else {
                        // A non-2xx HTTP status or a missing response gets the generic error, and
                        // the key is dropped as in every other failure.
                        SnackbarUtils.showSnackbar(ActivationActivity.this, "خطا در فرایند بررسی مجوز", rootLayout, R.drawable.snackbar_red_bg);
                        deleteMasterKey();
                    }
                } catch (Exception exception) {
                    SnackbarUtils.showSnackbar(ActivationActivity.this, "خطا در فرایند بررسی مجوز", rootLayout, R.drawable.snackbar_red_bg);
                    deleteMasterKey();
                }

            }

            @Override
            public void onFailure(Call call, Throwable t) {
                String tag = ActivationActivity.this.tag;
                new StringBuilder().append("onFailure: ").append(t.getMessage());
                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                }

                SnackbarUtils.showSnackbar(ActivationActivity.this, "خطا در فرایند بررسی مجوز", rootLayout, R.drawable.snackbar_red_bg);
                deleteMasterKey();
            }
        });

    }

    /**
     * Explains the notification permission first; only the OK button triggers the system request,
     * and cancel just closes the dialog.
     */
    private void showNotificationPermissionDialog() {
        SuccessTwoButtonDialog dialog = new SuccessTwoButtonDialog(
                this,
                "دسترسی به اعلان ها",
                "اپلیکیشن امضا برای عملکرد صحیح، نیاز به اجازه ارسال اعلان دارد. در صورت عدم فعال سازی، ممکن است برخی قابلیت ها کار نکنند.",
                "انصراف", "فعال سازی"
        );
        dialog.getCancelButton().setOnClickListener(v -> dialog.dismiss());
        dialog.getOkButton().setOnClickListener(v -> {
            requestNotificationPermission();
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Repeats the permission check used in startActivation's condition; it is true whenever
     * POST_NOTIFICATIONS is not granted.
     */
    private boolean isNotificationPermissionMissing() {
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Passes the key's standard encoded form (X.509 SubjectPublicKeyInfo for RSA) to
     * CertUtils.encode; a null key throws, so callers check for null first.
     */
    public static String encodePublicKey(PublicKey publicKey) {
        return CertUtils.encode(publicKey.getEncoded());
    }

    private void checkActivated() {
        boolean isUserActivated = isActivated();
    }

    /**
     * Uses the given view's window token, so any view on this screen can close the keyboard.
     */
    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Focus is requested at once, but showSoftInput is posted 200 ms later on the view's queue so
     * that focus has settled first; exceptions are only logged.
     */
    public static void showKeyboardFor(Context context, EditText editText) {
        try {
            editText.requestFocus();
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, 0);
                }
            }, 200);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For 0 to 9 the text "0" plus the number is parsed back to an int, so 7 gives "07" and then 7
     * again; values of 10 or more are returned as they are.
     */
    public int padTwoDigits(int input) {
        if (input < 10)
            return Integer.parseInt("0" + Integer.toString(input));
        else
            return input;
    }

    /**
     * Returns false only when it opens a new overlay dialog here. Every other branch, including a
     * dialog already on screen or permission already granted, returns true and lets activation go
     * on.
     */
    public boolean checkOverlayPermission() {
        if (OverlayPermission.isSupported() && !OverlayPermission.isGranted(ActivationActivity.this)) {
            if (!Settings.canDrawOverlays(this)) {
                if (permissionDialog == null || !permissionDialog.isShowing()) {
                    permissionDialog = new SuccessTwoButtonDialog(this,
                            "درخواست اجازه دسترسی",
                            "لطفاً اجازه اجرا در پس زمینه را بدهید.",
                            "انصراف", "باز کردن تنظیمات");
                    permissionDialog.getOkButton().setOnClickListener(v -> {
                        preventTwoClick(v);
                        OverlayPermission.openSettings(this);
                        permissionDialog.dismiss();
                    });
                    permissionDialog.getCancelButton().setOnClickListener((View v) -> {
                        preventTwoClick(v);
                        permissionDialog.dismiss();
                    });
                    permissionDialog.show();
                    return false;
                }
            } else {
                if (permissionDialog != null) {
                    permissionDialog.dismiss();
                }
            }
        }
        return true;
    }

    /**
     * Shown when no Firebase token exists; its only button starts the XML activation path and
     * closes the dialog.
     */
    private void showGoogleTokenError() {
        ErrorDialog dialog = new ErrorDialog(this, "توجه", getResources().getString(R.string.google_token_error), "متوجه شدم");
        dialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventTwoClick(v);
                sendActivationRequest();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Disables the view for 500 ms so a fast double tap runs its handler once; re-enabling is
     * posted on the view's own queue.
     */
    public static void preventTwoClick(final View view) {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 500);
    }

    /**
     * Rejects the device when any root or emulator signal is found, showing a toast and calling
     * finish(); onCreate checks isFinishing() afterwards.
     */
    private void checkDeviceSecurity() {
        boolean exception = false;
        try {
            RootBeer rootBeer = new RootBeer(this.getApplicationContext());
            // Build.getRadioVersion() can be null; the isEmpty call below would then throw, so
            // that case ends in the catch, which also finishes the activity.
            String radioVersion = Build.getRadioVersion();
            new StringBuilder().append("radioVersion: ").append(radioVersion);
            boolean isProduced = Build.PRODUCT.contains("vbox");
            new StringBuilder().append("Build.PRODUCT: ").append(Build.PRODUCT);
            // This fingerprint test rejects only together with the manufacturer test below, never
            // on its own.
            boolean isEmulatorFingerprint = Build.FINGERPRINT.endsWith("test-keys");
            new StringBuilder().append("Build.FINGERPRINT: ").append(Build.FINGERPRINT);
            // The hardware name is lowercased first, so any casing of the two substrings matches.
            boolean isHardware = Build.HARDWARE.toLowerCase().contains("intel") || Build.HARDWARE.toLowerCase().contains("vbox");
            new StringBuilder().append("Build.HARDWARE: ").append(Build.HARDWARE);
            boolean isEmulatorManufacturer = Build.MANUFACTURER.equals("Genymotion");
            new StringBuilder().append("Build.MANUFACTURER: ").append(Build.MANUFACTURER);
            new StringBuilder().append("rootBeer: ").append(rootBeer.isRooted());
            new StringBuilder().append("EmulatorDetector: ").append(SecurityChecks.isEmulator(this));
            new StringBuilder().append("radioVersion null: ").append(radioVersion == null);
            new StringBuilder().append("radioVersion empty: ").append(radioVersion.isEmpty());
            new StringBuilder().append("radioVersion == 1.0.0.0: ").append(radioVersion.equals("1.0.0.0"));
            new StringBuilder().append("isHardware: ").append(isHardware);
            new StringBuilder().append("isEmulatorFingerprint: ").append(isEmulatorFingerprint);
            new StringBuilder().append("isEmulatorManufacturer: ").append(isEmulatorManufacturer);
            new StringBuilder().append("isProduced: ").append(isProduced);
            new StringBuilder().append("Security.isDeviceRooted(): ").append(RootDetector.isDeviceRooted());
            // Refuse to run on rooted devices and emulators
            exception = rootBeer.isRooted() ||
                    SecurityChecks.isEmulator(this) ||
                    radioVersion == null || radioVersion.isEmpty() ||
                    radioVersion.equals("1.0.0.0") ||
                    isHardware ||
                    (isEmulatorFingerprint && isEmulatorManufacturer) ||
                    isProduced ||
                    RootDetector.isDeviceRooted();
            // The toast is shown before finish() so the user sees why the screen closed; return
            // leaves the method immediately.
            if (exception) {
                Toast.makeText(this, getString(R.string.execution_error), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        } catch (Exception e) {
            // Any error while probing is treated like a rejection: a snackbar on the content view,
            // then finish().
            e.printStackTrace();
            SnackbarUtils.showSnackbar(this, "امکان اجرای برنامه بر روی تلفن همراه شما وجود ندارد!", findViewById(android.R.id.content), R.drawable.snackbar_red_bg);
            finish();
            return;
        }
    }

    /**
     * Posts the XML in a form field named requestdata through the shared Volley queue; errors are
     * ignored, so on failure no link is saved.
     */
    public void requestHelpLink(String url, String body) throws UnsupportedEncodingException {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                ServerConfig.url(url),
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((String) response);
                    }

                    public void handleResponse(String rawResponse) {
                        String processedResponse;
                        try {
                            // The start marker is the literal text <code id=\"0\"> with
                            // backslash-escaped quotes, so the text between it and </code> must be
                            // success before the link is read.
                            processedResponse = TextExtractor.extractBetween(rawResponse, "<code id=\\\"0\\\">", "</code>");
                            if (processedResponse != null && processedResponse.equals("success")) {
                                String manualLink = TextExtractor.extractBetween(rawResponse, "<link>", "</link>");
                                AutoPlayPrefs.saveHelpLink(getApplicationContext(), manualLink);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                })
        {
            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put("requestdata", body);
                return params;
            }
        };
        RequestSingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * XML activation request for the no-token path; the listener parses the reply by tag name,
     * verifies the active key, saves the license and opens SMSVerifyActivity.
     */
    public void postActivationXml(String url, String body) throws UnsupportedEncodingException {

        new StringBuilder().append("Activation request:").append(url);


        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                ServerConfig.url(url),
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((String) response);
                    }

                    public void handleResponse(String rawResponse) {
                        String processedResponse;
                        // The progress dialog is closed before parsing, so both the success and
                        // the failure branches leave the screen usable.
                        progressDialog.cancel();
                        new StringBuilder().append("Activation Response: ").append(rawResponse);
                        try {
                            // Same escaped <code id=\"0\"> marker as the help-link request; any
                            // other reply goes to the error branch.
                            processedResponse = TextExtractor.extractBetween(rawResponse, "<code id=\\\"0\\\">", "</code>");
                            if (processedResponse != null && processedResponse.equals("success")) {
                                String activekey = TextExtractor.extractBetween(rawResponse, "<activekey>", "</activekey>");
                                String customercode = TextExtractor.extractBetween(rawResponse, "<customercode>", "</customercode>");
                                String customertype = TextExtractor.extractBetween(rawResponse, "<customertype>", "</customertype>");
                                String email = TextExtractor.extractBetween(rawResponse, "<email>", "</email>");
                                String nationalid = TextExtractor.extractBetween(rawResponse, "<nationalid>", "</nationalid>");
                                String tel = TextExtractor.extractBetween(rawResponse, "<tel>", "</tel>");
                                String license = TextExtractor.extractBetween(rawResponse, "<license>", "</license>");
                                String sysinfo = TextExtractor.extractBetween(rawResponse, "<sysinfo>", "</sysinfo>");
                                // Tag values go into Body in constructor order: activekey,
                                // customercode, customertype, email, nationalid, tel, license and
                                // sysinfo.
                                Body body = new Body(activekey, customercode, customertype, email, nationalid, tel, license, sysinfo);
                                new StringBuilder().append("activekey: ").append(activekey);
                                // Without a verified active key nothing is saved and the user
                                // stays on the form.
                                boolean verified = verifyActiveKey(activekey);
                                if (verified) {
                                    AppStorage.saveLicense(body, ActivationActivity.this);
                                    MyApp.setBody(body);
                                    SnackbarUtils.showSnackbar(ActivationActivity.this, "مجوز با موفقیت تایید شد", rootLayout, R.drawable.snackbar_green_bg);
                                    // Unlike the Retrofit path, the customerCode passed on here is
                                    // the fixed field, and url is the address this request was
                                    // sent to.
                                    openSmsVerify(license, "", customerCode, url);
                                } else {
                                    SnackbarUtils.showSnackbar(ActivationActivity.this, "کد مشتری نامعتبر است", rootLayout, R.drawable.snackbar_red_bg);
                                }
                            } else {
                                // Keeps the code element's attributes and text, then strips
                                // backslashes and quotes and turns > into a space; for example
                                // id=\"12\">Invalid becomes id=12 Invalid.
                                String errorMessage = TextExtractor.extractBetween(rawResponse, "<code ", "</code>");
                                errorMessage = errorMessage.replaceAll("\\\\", "");
                                errorMessage = errorMessage.replaceAll("\"", "");
                                errorMessage = errorMessage.replaceAll(">", " ");
                            SnackbarUtils.showSnackbar(ActivationActivity.this, "خطا در فرایند بررسی مجوز\r\n" + errorMessage, rootLayout, R.drawable.snackbar_red_bg);
                            ErrorDialog dialog = new ErrorDialog(ActivationActivity.this, "پایان فرایند", errorMessage, "متوجه شدم");
                            dialog.getContinueButton().setOnClickListener((View v) -> {
                                preventTwoClick(v);
                                dialog.dismiss();
                            });
                            dialog.show();
                        }
                    } catch (Exception e) {
                            SnackbarUtils.showSnackbar(ActivationActivity.this, "خطا در فرایند بررسی مجوز", rootLayout, R.drawable.snackbar_red_bg);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressDialog.cancel();
                    SnackbarUtils.showSnackbar(ActivationActivity.this, "خطا در فرایند بررسی مجوز\r\n" + error.getMessage(), rootLayout, R.drawable.snackbar_red_bg);
                    new StringBuilder().append("error: ").append(error.getMessage());
                }
            })
        {
            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put("requestdata", body);
                return params;
            }
        };
        new StringBuilder().append("Activation Request: ").append(body);
        RequestSingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Scans the aliases and deletes RSA_MASTER when it is present, so the next
     * getOrCreateMasterKey call generates a new pair; keystore errors are swallowed.
     */
    public void deleteMasterKey() {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (alias.equals("RSA_MASTER")) {
                    ks.deleteEntry("RSA_MASTER");
                }
            }
        } catch (Exception exception) {
            exception.getMessage();
            new StringBuilder().append("exception in deleteMasterKey: ").append(exception.getMessage());
        }
    }

    /**
     * Three outcomes: an existing RSA_MASTER private-key entry returns its certificate's public
     * key; no such alias generates a new pair and returns its public half; an alias holding
     * another entry type, or any error, returns null. Errors inside the try delete the alias and
     * do not reach the caller.
     */
    public PublicKey getOrCreateMasterKey() throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, KeyStoreException, CertificateException, IOException, UnrecoverableEntryException {
        Locale current = Locale.getDefault();

        try {

            // The app is switched to English while the keystore is used. `current` holds the
            // previous locale so it can be put back on every way out.
            setAppLocale(Locale.ENGLISH);
            // Initializing a KeyStore named "AndroidKeyStore"
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

            // Loading the KeyStore
            keyStore.load(null);
            Enumeration<String> aliases = keyStore.aliases();
            // Set when RSA_MASTER exists but is not a private-key entry; it blocks generation, so
            // the method returns null rather than overwriting that entry.
            boolean alarm = false;
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                new StringBuilder().append("Alias: ").append(alias);
                if (alias.equals("RSA_MASTER")) {
                    PrivateKey privateKey;

                    // Retrieving the entry by alias "RSA_MASTER"
                    KeyStore.Entry entry = keyStore.getEntry("RSA_MASTER", null);

                    if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                        alarm = true;
                        continue;
                    } else {
                        // Initializing the private key
                        privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();

                        // Initializing the public key
                        publicKey = ((KeyStore.PrivateKeyEntry) entry).getCertificate().getPublicKey();
                        // Generate a KeyPair
                        new KeyPair(publicKey, privateKey);
                    }

                    // The locale is restored before this early return, because the cleanup at the
                    // end of the method is not reached from here.
                    setAppLocale(current);
                    return publicKey;
                }
            }

            if (!alarm) {
                // Create Keys if not created
                KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                        "RSA", "AndroidKeyStore");

                // Validity window of the self-signed certificate: from now until exactly one year
                // later.
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 1);

                // 2048-bit RSA under alias RSA_MASTER, with a self-signed certificate whose
                // subject is CN=RSA_MASTER and whose serial is fixed.
                kpg.initialize(new KeyPairGeneratorSpec.Builder(
                        getApplicationContext())
                        .setAlias("RSA_MASTER")
                        .setKeySize(2048)
                        .setSubject(new X500Principal("CN=" + "RSA_MASTER"))
                        .setSerialNumber(BigInteger.valueOf(1337))
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build());
                // The pair is created inside AndroidKeyStore under the alias; only the public half
                // is returned, and the private key stays in the keystore.
                KeyPair kp = kpg.generateKeyPair();
                setAppLocale(current);

                kp.getPrivate();
                return kp.getPublic();
            }


        } catch (Exception e) {
            // Any failure drops a possibly half-created alias and restores the locale; the result
            // is then null.
            deleteMasterKey();
            setAppLocale(current);
            e.toString();
        }

        // An alias holding another entry type ends here too, in the caller's locale.
        setAppLocale(current);
        return null;
    }

    /**
     * Builds the help-link request (action lowercased to gethelplink, customercode 0, id 5010) and
     * posts it; every exception is caught here, so the declared ones never reach the caller.
     */
    public void requestManualLink() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        try {
            String Application = "3";
            String Action = "getHelpLink";

            String body = "<request>" +
                    "\n\t<application>" + Application + "</application>" +
                    "\n\t<action>" + Action.toLowerCase() + "</action>" +
                    "\n\t<customercode>" + 0 + "</customercode>" +
                    "\n\t<body>" +
                    "\n\t\t<id>" + "5010" + "</id>" +
                    "\n\t</body>" +
                    "\n</request>";
            new StringBuilder().append("Manual: ").append(body);
            try {
                requestHelpLink("https://activation.signing-service.example/api/activation/xmlrequest", body);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when an active network exists and reports both available and connected; any
     * exception counts as offline.
     */
    public boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null &&
                    activeNetwork.isAvailable() &&
                    activeNetwork.isConnected();
        } catch (Exception e) {
            e.getMessage();
            return false;
        }
    }

    /**
     * Activated means the stored string equals "0". A missing value makes getString return null,
     * and the equals call then throws, which the catch turns into false.
     */
    public boolean isActivated() {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences(userActivatedKey, MODE_PRIVATE);
            boolean savedTimestamp = sharedPreferences.getString(userActivatedKey, null).equals("0");
            return savedTimestamp;

        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Toggle: a playing hint is stopped and auto-play is switched off; otherwise m0 is loaded and
     * started, and when it completes for the first time m1 follows and auto-play is switched back
     * on.
     */
    public void playOrStopHint(View view) {
        AppCompatImageView v = (AppCompatImageView) view;

        MediaPlayer p = SoundPlayer.getPlayer();
        // SoundPlayer.getPlayer() must return a player here, because isPlaying() is called on it
        // without a null check.
        if (p.isPlaying()) {
            SoundPlayer.resetPlayer();
            v.setImageResource(R.drawable.volume_off);
            AutoPlayPrefs.setAutoPlayEnabled(getApplicationContext(), false);
        } else {
            SoundPlayer.loadSound(
                    getApplicationContext(),
                    "m0.mpeg",
                    mediaPlayer -> onHintPrepared(mediaPlayer),
                    new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {

                            // Only the first completion of m0 in this instance chains to m1; later
                            // completions do nothing, because hintFinished is never reset.
                            if (!hintFinished) {
                                hintFinished = true;
                                SoundPlayer.resetPlayer();
                                SoundPlayer.play(getApplicationContext(),
                                        "m1.mpeg", new MediaPlayer.OnPreparedListener() {
                                            @Override
                                            public void onPrepared(MediaPlayer mp) {
                                                MediaPlayer p = SoundPlayer.getPlayer();
                                                p.start();
                                            }
                                        });
                                // Auto-play is re-enabled only after m0 has played to its end, not
                                // when playback merely starts.
                                AutoPlayPrefs.setAutoPlayEnabled(getApplicationContext(), true);
                            }
                        }
                    }

            );
            // The icon switches at once, before the clip has finished preparing.
            v.setImageResource(R.drawable.volume_high);
        }

    }

    /**
     * Hands the license and the request data to SMSVerifyActivity, closes any progress dialog and
     * finishes this screen, so back navigation does not return to the form.
     */
    private void openSmsVerify(String license, String customerType, String customerCode, String url) {
        Intent intent = new Intent(getApplicationContext(), SMSVerifyActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("license", license);
        // The email key carries the customerType argument; both callers pass an empty string.
        bundle.putSerializable("email", customerType);
        bundle.putSerializable("customerCode", customerCode);
        bundle.putSerializable("url", url);
        // Exactly what these two carry depends on the path: the XML path sets activationInfo and
        // the Retrofit path sets activationRequest.
        bundle.putSerializable("activationInfo", activationInfo);
        bundle.putSerializable("activationBody", activationRequest);
        intent.putExtras(bundle);
        startActivity(intent);
        // The dialog is cancelled before finish() so its window does not outlive the activity.
        Dialog dialog = progressDialog;
        if (dialog != null) {
            dialog.cancel();
        }
        finish();
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MKeyoneActivity.class);
        // The launch extras are forwarded only when this activity itself was started with
        // launchedFromIntent=true.
        if (launchedFromIntent==true) {
            intent.putExtra("launchedFromIntent", launchedFromIntent);
            intent.putExtra("owner", owner);
            intent.putExtra("url", url);
            intent.putExtra("subject", subject);
            intent.putExtra("img_url", imgUrl);
            intent.putExtra("signing_token", signingToken);
        }
        startActivity(intent);
        Dialog dialog = progressDialog;
        if (dialog != null) {
            dialog.cancel();
        }
        finish();
    }

    /**
     * Caches the computed value in sysInfo, including the GUID-hash fallback, which computeSysInfo
     * alone does not store.
     */
    private void initSysInfo() throws NoSuchAlgorithmException {
        sysInfo = computeSysInfo();
    }

    /**
     * Order of sources: the cached sysInfo, then the sysinfo of a license restored from
     * AppStorage, then a hash of a GUID created here. The restored license is also put into MyApp,
     * even when it is null.
     */
    private String computeSysInfo() throws NoSuchAlgorithmException {
        String result = sysInfo;
        if (result == null) {
            Body body = AppStorage.restoreSecureLicense(this);
            MyApp.setBody(body);
            if (body != null) {
                sysInfo = body.getSysinfo();
            }
            result = sysInfo;
            if (result == null) {
                if (guid == null || guid.equals("")) {
                    guid = UUID.randomUUID().toString();
                }
                // The GUID string is hashed as UTF-16LE bytes and encoded with CertUtils; the GUID
                // itself goes into the request as well.
                result = CertUtils.encode(CertUtils.hash(guid.getBytes(StandardCharsets.UTF_16LE), 0, guid.getBytes(StandardCharsets.UTF_16LE).length));
            }
        }
        return result;
    }

    /**
     * Recomputes or reuses sysInfo and checks activeKey against it with the certificate from
     * AppConfig.DEFAULT; an empty sysInfo fails at once.
     */
    private boolean verifyActiveKey(String activeKey) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateException {
        String sysInfo = computeSysInfo();
        if (sysInfo.equals("")) {
            return false;
        } else {
            return CertUtils.verifySignature(activeKey, sysInfo, AppConfig.DEFAULT.getCertificate());
        }
    }

    /**
     * Changes both the JVM default locale and the application resources' configuration, so
     * keystore code and resource lookups see the same locale.
     */
    private void setAppLocale(Locale locale) {
        Locale.setDefault(locale);
        Resources resources = getApplicationContext().getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Offers the manufacturer's app-permission editor once, for matching devices only; any
     * exception is swallowed, so this never blocks the screen.
     */
    private void checkXiaomiPermission() {
        try {

            String manufacturer = Build.MANUFACTURER;
            // Lowercasing with Locale.ROOT keeps the comparison independent of the current locale;
            // other manufacturers return here.
            if (!"xiaomi".equals(manufacturer.toLowerCase(Locale.ROOT)))
                return;
            XiaomiLaunchResult launchState = checkXiaomiPermissionState();
            // The prompt is shown only when checkXiaomiPermissionState confirms that the editor
            // activity can be launched, and never twice at once.
            if (launchState == XiaomiLaunchResult.OK) {
                if (xiaomiPermissionDialog != null && xiaomiPermissionDialog.isShowing())
                    return;

                Intent euiLaunchIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                euiLaunchIntent.setClassName("com.miui.securitycenter",
                        "com.miui.permcenter.permissions.PermissionsEditorActivity");
                // The editor is told which package to show through the extra_pkgname extra, set to
                // this app's own package name.
                euiLaunchIntent.putExtra("extra_pkgname", this.getPackageName());
                xiaomiPermissionDialog = new XiaomiPermissionDialog(this);
                xiaomiPermissionDialog.getOkButton().setOnClickListener(v -> {
                    ViewUtils.preventDoubleClick(v);
                    try {
                        startActivity(euiLaunchIntent);
                    } catch (Exception e) {
                        new StringBuilder().append("exception in startActivity in xiaomiPermission: ").append(e.getMessage());
                        e.printStackTrace();
                        return;
                    }
                    xiaomiPermissionDialog.dismiss();
                });
                xiaomiPermissionDialog.show();

            } else {
                new StringBuilder().append("getXiaomiExplicitLaunchResult() in xiaomiPermission: ").append(checkXiaomiPermissionState());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Checks in order: the component is missing, it is disabled, it is not exported to other
     * packages, or it needs a permission this app lacks; only when all pass is OK returned.
     */
    public XiaomiLaunchResult checkXiaomiPermissionState() {
        PackageManager pm = getPackageManager();
        try {
            ComponentName compName = new ComponentName("com.miui.securitycenter",
                    "com.miui.permcenter.permissions.PermissionsEditorActivity");
            ActivityInfo activityInfo = pm.getActivityInfo(compName, 0);
            if (!activityInfo.enabled) {
                return XiaomiLaunchResult.DISABLED;
            }
            if (!getPackageName().equals(activityInfo.packageName) && !activityInfo.exported) {
                return XiaomiLaunchResult.NOT_EXPORTED;
            }
            if (activityInfo.permission != null) {
                if (ContextCompat.checkSelfPermission(this, activityInfo.permission) != PackageManager.PERMISSION_GRANTED) {
                    return XiaomiLaunchResult.MISSING_PERMISSION;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            return XiaomiLaunchResult.NOT_Found;
        }
        return XiaomiLaunchResult.OK;
    }

}
