/*
 * Collects a national ID and mobile number, then asks a remote service to activate this device by
 * posting an XML request that carries a device identifier (sysInfo), an RSA public key from the
 * Android Keystore and, when one is available, a Firebase token. Control runs from validateForm
 * through the Saripaar validator to onValidationSucceeded, then activateWithGoogleToken (or
 * startActivation when there is no token), then sendActivationRequest. The response's active key
 * is checked by verifyActiveKey before the raw response is stored and the user moves on to SMS
 * verification. onCreate first screens out rooted or emulated devices and jumps to the main screen
 * when a stored flag marks the user as activated. The methods share sysInfo, guid, publicKey,
 * activationRequestXml and progressDialog, so progressDialog must be created before any activation
 * path runs.
 */
package ir.dalvilia.special.dastine.activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageView;

import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.muddz.styleabletoast.StyleableToast;

import ir.co.quaberex.dastine.MKeyoneActivity;
import ir.co.quaberex.dastine.NationalIdValidator;
import ir.co.quaberex.dastine.R;
import ir.co.quaberex.dastine.SMSVerifyActivity;
import ir.co.quaberex.dastine.SoundPlayer;
import ir.co.quaberex.dastine.util.AppStorage;
import ir.co.quaberex.dastine.util.AutoPlayPrefs;
import ir.co.quaberex.dastine.util.RootDetector;
import ir.co.quaberex.dastine.util.ViewUtils;
import ir.co.quaberex.dastine.util.ServerConfig;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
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

import emulatorcheck.SecurityChecks;

import com.scottyab.rootbeer.RootBeer;

import io.github.inflationx.viewpump.ViewPump;

import ui.dialog.ErrorDialog;
import ui.dialog.SuccessDialog;
import ui.dialog.SuccessTwoButtonDialog;

import permission.OverlayPermission;

import ir.hamsaa.persiandatepicker.api.PersianPickerListener;
import ir.hamsaa.persiandatepicker.api.PersianPickerDate;

import text.TextExtractor;

import date.DateModel;
import date.DateTextBinder;

import vkeyone.CertUtils;

import taldabex.RequestSingleton;

/**
 * Registered as the validator's listener in onCreate, so validator.validate() reports back through
 * onValidationFailed or onValidationSucceeded. The rules come from the Saripaar annotations on the
 * fields below.
 */
public class ActivationActivity extends AppCompatActivity implements Validator.ValidationListener {

    Validator validator;

    /**
     * Min and max are both 10, so exactly ten characters pass. These rules run on the raw text;
     * digit normalization and the national ID checksum happen only afterwards, in
     * onValidationSucceeded.
     */
    @Length(max = 10, min = 10, message = "کد ملی باید 10 رقم باشد")
    @NotEmpty(message = "فیلد اجباری می باشد")
    EditText txtNationalId;
    /**
     * Exactly eleven characters are required here. The "09" prefix rule is checked separately
     * after validation succeeds.
     */
    @Length(max = 11, min = 11, message = "شماره تلفن همراه باید 11 رقم باشد")
    @NotEmpty(message = "فیلد اجباری می باشد")
    EditText txtMobileNo;
    /**
     * Shared by checkOverlayPermission and onResume. Both test isShowing on it before building a
     * new dialog, so two overlay prompts never stack.
     */
    SuccessTwoButtonDialog overlayDialog;
    /**
     * Written into the customercode element of the activation XML and forwarded to
     * SMSVerifyActivity.
     */
    private final String customerCode = "CUSTOMER_CODE_PLACEHOLDER";
    /**
     * Device identifier cached by refreshSysInfo. It is null until then, and no activation request
     * is sent while it is null or empty.
     */
    private String sysInfo;

    /**
     * Created in onCreate. Several activation callbacks call cancel on it without a null check, so
     * they rely on onCreate having run first.
     */
    ProgressDialog progressDialog;
    PublicKey publicKey;
    /**
     * Random UUID created only when no stored license supplies a sysinfo value. When sysInfo comes
     * from the stored license, guid stays null and string concatenation writes the text null into
     * the GUID element.
     */
    String guid;
    TextView versionLabel;
    /**
     * The most recently built activation request, kept so goToSmsVerify can pass it on as
     * "activationInfo".
     */
    String activationRequestXml;
    /**
     * Base64 certificate text that verifyActiveKey hands to CertUtils.verifySignature when
     * checking the server's active key.
     */
    public String certificate = "MIIDqDCCApCgAwIBAgIIcSsdyaCppFkwDQYJKoZIhvcNAQELBQAwLzESMBAGA1UEAwwJVGVzdFN1YkNBMQwwCgYDVQQKDANQS0kxCzAJBgNVBAYTAklSMB4XDTIwMDQyNzA2MTE0NVoXDTIzMDQyNzA2MTE0NVowFzEVMBMGA1UEAwwMTVZSQWN0aXZhdG9yMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjKoOE1VKTudieKeoC7fSMZg93owbByWBfTJ9jsUOHpwrczaqBB/B5H2n5/WgmcqbU5aQQ+Icdorb3kCtZr5L/QdNvX/IyohwmnjEA0Vy9LD7XA9vYMm+NHV16e+AfjWLpGTF/+EeWxSfX5+lXgMTtlFLhLhgt6EtZq2MJ7/veM3nuyl/sXtc86D6IrjSBu1UOdUwftB4um/IY2ns2RghWrTmpBbRsqWsozYjSr+oKh91qQ/+klqiqSLkcJCifjgzRUW+MhFZ/KtF0g5xwfDLMLGAudDe4PCPhHKLbhnV73KwPO1R2Tl6RG3qYttTYmXeyCXmvIYGkFfWKDsVsmsvJwIDAQABo4HfMIHcMEAGCCsGAQUFBwEBBDQwMjAwBggrBgEFBQcwAYYkaHR0cDovL3ZhLnRyYWluaW5ncGthLnBraS5jby5pci9vY3NwMB0GA1UdDgQWBBTaGAHK8TidBU7Uf96LhttI+CoPezAMBgNVHRMBAf8EAjAAMB8GA1UdIwQYMBaAFDkmNnubyYi1/SBn/LLGsOU2WUogMDoGA1UdHwQzMDEwL6AtoCuGKWh0dHA6Ly92YS50cmFpbmluZ3BrYS5wa2kuY28uaXIvc3ViY2EuY3JsMA4GA1UdDwEB/wQEAwIGwDANBgkqhkiG9w0BAQsFAAOCAQEAK5I0dUEDaHYVN1xJhX15aBc6sGhWI3UFDYjsWn5P83xnd1tI1Itdcx1NI1M+/e7AF+0tbSUUl05S5oMFOPRNeUVIZEXVpex7DkImaXgC7dC+4OdrhbjIemAzGLnXhGzX7AFfwoyQ9iLbRr8bjgS7OTEMKszSdzoGoi82CLw3OMJLS7sfMokPVziwNaColU5LdEBLmOFhWnj094FmZTyUALVdE0dIVxAHpKd6GE+E12/r9rZT2dKGmP5/Xiy2h+Iu2HPr1BIFb0DNLKZWp3M0Y4AoPrfT9BvZxZ1X8G9IRfcC4cOG4dtUhyyMpRHRey8aWPP4yD1hzTAk66MoLIBCWw==";
    /**
     * Declared final with a constant initializer, which makes it a compile-time constant that the
     * switch in onRequestPermissionsResult can use as a case label.
     */
    private final int permissionRequestCode = 1;
    public String licenseKey = "APP_LICENSE";
    public String shouldActivateKey = "SHOULD_ACTIVATE";
    boolean permissionChecked = false;
    String vendorCode = "VENDOR";
    /**
     * Used both as the SharedPreferences file name and as the key inside it. isActivated treats
     * only the stored string "3" as activated.
     */
    public static String activatedFlagKey = "USER_ACTIVATED";
    /**
     * Makes the hint's completion listener start the second clip at most once per activity
     * instance. Once true, later completions return immediately and no longer re-enable auto-play.
     */
    boolean secondHintPlayed = false;
    DateTextBinder dateBinder;
    DateModel dateModel;
    String formattedDate, pickedDate;
    /**
     * pickedDate holds the chosen Persian date as year/MM/dd, while formattedDate is built from
     * the model's Gregorian getters; both are filled by the picker listener in onCreate.
     */
    ir.hamsaa.persiandatepicker.PersianDatePickerDialog datePicker;


    /**
     * Path taken when no Firebase token is available. It builds the same request as
     * activateWithGoogleToken, but with null concatenated into googletoken, which yields the
     * literal text null. It relies on sysInfo having been refreshed by the caller.
     */
    private void startActivation() {
        publicKey = getOrCreatePublicKey();

        // getOrCreatePublicKey returns null when the keystore throws, or when the RSA_MASTER alias
        // exists but holds no private-key entry.
        if (publicKey == null) {
            progressDialog.cancel();
            StyleableToast.makeText(ActivationActivity.this, "خطا در تولید کلید!", Toast.LENGTH_LONG, R.style.myToast_Is_Error).show();
            return;
        }

        // Values are spliced into the markup as they are. The national ID and mobile number have
        // passed validation and digit normalization before any caller reaches this point.
        activationRequestXml = "<request>\n" +
                "\t<application>8</application>\n" +
                "\t<action>activation</action>\n" +
                "\t<customercode>" + customerCode + "</customercode>\n" +
                "\t<body>\n" +
                "\t\t<email></email>\n" +
                "\t\t<sysinfo>" + sysInfo + "</sysinfo>\n" +
                "\t\t<googletoken>" + null + "</googletoken>\n" +
                "\t\t<GUID>" + guid + "</GUID>\n" +
                "\t\t<publickey>" + this.encodePublicKey(publicKey) + "</publickey>\n" +
                "\t\t<nationalid>" + txtNationalId.getText().toString() + "</nationalid>\n" +
                "\t\t<tel>" + txtMobileNo.getText().toString() + "</tel>\n" +
                "\t\t<birthdate></birthdate>\n" +
                "\t\t<otprequired>True</otprequired>\n" +
                "\t</body>\n" +
                "</request>";

        new StringBuilder().append("Activation: ").append(activationRequestXml);
        // An empty or missing identifier stops the request here, and the user is asked to grant
        // the requested permissions.
        if (sysInfo != null && !sysInfo.isEmpty()) {
            sendActivationRequest("https://activation.service.example/api/activation/xmlrequest", activationRequestXml);
            return;
        } else {
            progressDialog.cancel();
            StyleableToast.makeText(ActivationActivity.this, "لطفا دسترسی های درخواست شده را اعطا بفرمایید.", Toast.LENGTH_LONG, R.style.myToast_Is_Error).show();
        }
    }

    /**
     * getEncoded on a public key returns its X.509 SubjectPublicKeyInfo bytes, which
     * CertUtils.encode turns into text for the publickey element. The method is static but is
     * invoked through this.
     */
    public static String encodePublicKey(PublicKey publicKey) {
        return CertUtils.encode(publicKey.getEncoded());
    }

    /**
     * Calls isActivated and discards the boolean it returns.
     */
    private void checkActivationStatus() {
        isActivated();
    }

    /**
     * Resolves the identifier in this order: the cached field; then the sysinfo element of the
     * stored raw license, which is cached when found; then a CertUtils hash of the guid's UTF-16LE
     * bytes, encoded as text. The hash branch leaves the field unassigned, and refreshSysInfo
     * stores it. guid is not persisted here, so a new activity instance without a stored license
     * derives a new value.
     */
    private String getOrCreateSysInfo() throws NoSuchAlgorithmException {
        String result = "";

        if (sysInfo == null) {
            // When the stored license has no sysinfo element, this assigns null, so the next call
            // tries the license again before falling back to the guid.
            sysInfo = TextExtractor.extractBetween(AppStorage.getRawLicense(this), "<sysinfo>", "</sysinfo>");

            if (sysInfo != null) {
                result = sysInfo;
            } else {
                // A null or empty guid is replaced with a fresh UUID. A guid that is already set
                // is kept, so repeated calls within one instance hash the same value.
                if (guid == null || guid.equals(""))
                    guid = UUID.randomUUID().toString();

                // The whole byte array is hashed from offset 0. For example, a 36-character UUID
                // string becomes 72 UTF-16LE bytes, and all 72 are passed with length 72.
                result = CertUtils.encode(CertUtils.hash(guid.getBytes(StandardCharsets.UTF_16LE), 0, (guid.getBytes(StandardCharsets.UTF_16LE)).length));
            }
        } else
            result = sysInfo;

        return result;
    }

    /**
     * Passes the license, email, customer code, the unmapped request URL and the last activation
     * XML to SMSVerifyActivity. It then cancels the progress dialog and finishes, so Back does not
     * return to this screen.
     */
    private void goToSmsVerify(String license, String email, String customerCode, String requestUrl) {
        Intent intent = new Intent(getApplicationContext(), SMSVerifyActivity.class);
        Bundle bundle = new Bundle();

        bundle.putSerializable("license", license);
        bundle.putSerializable("email", email);
        bundle.putSerializable("customerCode", customerCode);
        bundle.putSerializable("url", requestUrl);
        bundle.putSerializable("activationInfo", activationRequestXml);
        intent.putExtras(bundle);
        startActivity(intent);
        if (progressDialog != null) progressDialog.cancel();
        finish();
    }

    /**
     * Opens the main screen and finishes this activity so it leaves the back stack.
     */
    private void goToMainActivity() {
        Intent intent = new Intent(getApplicationContext(), MKeyoneActivity.class);
        startActivity(intent);
        if (progressDialog != null) progressDialog.cancel();
        finish();
    }

    /**
     * Prepared callback for the first hint clip. It starts the player held by SoundPlayer.
     */
    private static void startPlayback(MediaPlayer mp) {
        // Start the MediaPlayer
        SoundPlayer.getPlayer().start();
    }

    // Quit on emulators or compromised devices
    private void checkEnvironment() {
        // Any exception while probing the device is treated as an unsupported device and closes
        // the activity. onCreate then checks isFinishing and stops its setup.
        try {
            RootBeer rootBeer = new RootBeer(getApplicationContext());

            String rVersion = android.os.Build.getRadioVersion();
            new StringBuilder().append("radioVersion: ").append(rVersion);

            String product = Build.PRODUCT;

            boolean isVirBox = product.contains("vbox");
            new StringBuilder().append("Build.PRODUCT: ").append(product);

            String fingerPrint = android.os.Build.FINGERPRINT;
            boolean isEmuDebug = fingerPrint.endsWith("test-keys");
            new StringBuilder().append("Build.FINGERPRINT: ").append(fingerPrint);

            String hardware = Build.HARDWARE;
            // The hardware name is lowercased before matching, so values such as "Intel" or "VBOX"
            // both match.
            boolean isVirEnv = hardware.toLowerCase().contains("intel") || hardware.toLowerCase().contains("vbox");
            new StringBuilder().append("Build.HARDWARE: ").append(hardware);

            String manufacturer = Build.MANUFACTURER;
            boolean isGenyMotion = manufacturer.equals("Genymotion");
            new StringBuilder().append("Build.MANUFACTURER: ").append(manufacturer);

            if (rootBeer.isRooted() ||
                    SecurityChecks.isEmulator(this) ||
                    rVersion == null ||
                    rVersion.isEmpty() ||
                    rVersion.equals("1.0.0.0") || isVirEnv || isEmuDebug && isGenyMotion || isVirBox || RootDetector.isDeviceRooted()) {

                StyleableToast.makeText(this, getString(R.string.execution_error), Toast.LENGTH_LONG, R.style.myToast_Is_Error).show();
                // finish only schedules the close, and the caller checks isFinishing to skip the
                // remaining setup.
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            StyleableToast.makeText(this, "امکان اجرای برنامه بر روی تلفن همراه شما وجود ندارد!", Toast.LENGTH_LONG, R.style.myToast_Is_Error).show();

            finish();
        }
    }

    /**
     * Focus is requested at once, and showSoftInput is posted on the view 200 ms later. Exceptions
     * are only printed, so a failure never reaches the caller.
     */
    public static void showKeyboard(final Context context, final EditText editText) {
        try {
            editText.requestFocus();
            editText.postDelayed(new Runnable() {


                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, 0);
                }


            }, 200);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes sysInfo from the cache or derives it. An empty identifier yields false without any
     * verification; otherwise the active key, sysInfo and the embedded certificate go to
     * CertUtils.verifySignature, whose boolean is returned. Checked exceptions from either step
     * propagate to the caller.
     */
    private boolean verifyActiveKey(String activeKey) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateException {
        //  در این مرحله بررسی کلید فعالسازی صورت می گیرد
        String s = getOrCreateSysInfo();
        boolean result = false;

        if (s.equals("")) {
        } else {
            result = CertUtils.verifySignature(activeKey, s, certificate);
        }

        return result;
    }

    /**
     * Kept as a field so a repeated call while the dialog is still showing does not open a second
     * one.
     */
    SuccessDialog miuiPermissionDialog = null;

    private void showXiaomiPermissionDialog() {
        try {
            // Locale.ROOT keeps the lowercasing independent of the user's locale; under a Turkish
            // default, for instance, "I" would not lowercase to "i". The dialog is shown only when
            // the manufacturer matches the vendor name checked here.
            if ("xiaomi".equals(android.os.Build.MANUFACTURER.toLowerCase(Locale.ROOT))) {
                // Check if our dialog is already showing to prevent showing it again
                if (miuiPermissionDialog == null || !miuiPermissionDialog.isShowing()) {
                    // This is for Xiaomi devices
                    Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                    // The intent targets a vendor permission-editor component and names this
                    // package through the extra_pkgname extra. It is started only when the user
                    // taps the dialog's button.
                    intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                    intent.putExtra("extra_pkgname", getPackageName());
                    // Any exception while building or showing this dialog is swallowed by the
                    // empty catch below.
                    miuiPermissionDialog = new SuccessDialog(
                            this, "درخواست اجازه دسترسی",
                            "لطفاً مجوز دسترسی به تنظیمات ذیل را صادر نمایید تا امکان استفاده از گواهی دیجیتال برروی گوشی تلفن همراه شیائومی فعال شود:" +
                                    "\n" + " " +
                                    "\n" + "- Display pop-up windows while running in the background" +
                                    "\n" + "- Display popup window",
                            "باز کردن تنظیمات");

                    miuiPermissionDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ViewUtils.preventDoubleClick(v);
                            startActivity(intent);
                            miuiPermissionDialog.dismiss();
                        }
                    });

                    miuiPermissionDialog.show();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Changes both the JVM default locale and the application resources' configuration, so
     * formatting and resource lookups follow the given locale.
     */
    private void applyLocale(Locale locale) {
        Locale.setDefault(locale);

        Context appContext = getApplicationContext();
        Resources resources = appContext.getResources();
        Configuration config = resources.getConfiguration();

        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Caches the result in the field, so later calls to getOrCreateSysInfo return the same value,
     * including a guid-derived one.
     */
    private void refreshSysInfo() throws NoSuchAlgorithmException {
        sysInfo = getOrCreateSysInfo();
    }


    /**
     * Disables the view and re-enables it 500 ms later through a runnable posted on that view,
     * which blocks a second tap in that window.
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
     * Returns false only when it has just shown the overlay dialog. It returns true when overlays
     * are unsupported or granted, and also when permission is missing but the dialog is already
     * showing. If drawing overlays has become possible, a leftover dialog is dismissed.
     */
    public boolean checkOverlayPermission() {
        if (OverlayPermission.isSupported()) {
            if (OverlayPermission.isGranted(this)) {
            } else if (!Settings.canDrawOverlays(this)) {
                if (overlayDialog == null || !overlayDialog.isShowing()) {
                    overlayDialog =
                            new SuccessTwoButtonDialog(this, "درخواست اجازه دسترسی", "لطفاً اجازه اجرا در پس زمینه را بدهید.", "انصراف", "باز کردن تنظیمات");

                    overlayDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivationActivity.preventTwoClick(v);
                            OverlayPermission.openSettings(ActivationActivity.this);
                            overlayDialog.dismiss();
                        }
                    });

                    overlayDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivationActivity.preventTwoClick(v);
                            overlayDialog.dismiss();
                        }
                    });

                    overlayDialog.show();
                    return false;
                }
            } else {
                if (overlayDialog != null) overlayDialog.dismiss();
            }
        }

        return true;
    }

    /**
     * Posts requestData as the form field requestdata to the URL after ServerConfig.url maps it.
     * On a success code it stores the text inside link through AutoPlayPrefs. Network errors and
     * parse exceptions are ignored apart from a printed stack trace.
     */
    public void requestHelpLink(String requestUrl, final String requestData) {
        // 1 = POST
        StringRequest stringRequest = new StringRequest(Request.Method.POST, ServerConfig.url(requestUrl), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The Java literal contains backslashes before the quotes, so it matches a
                    // response whose quotes arrive escaped. For example, <code
                    // id=\"0\">success</code> yields success.
                    String responseCode = TextExtractor.extractBetween(response, "<code id=\\\"0\\\">", "</code>");
                    if (responseCode != null && responseCode.equals("success")) {
                        String helpLink = TextExtractor.extractBetween(response, "<link>", "</link>");
                        AutoPlayPrefs.saveHelpLink(getApplicationContext(), helpLink);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("requestdata", requestData);
                return params;
            }
        };
        RequestSingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Sends the activation XML the same way as requestHelpLink. Every outcome cancels the progress
     * dialog: success continues to SMS verification, while a failure code, exception or network
     * error shows a toast.
     */
    public void sendActivationRequest(String requestUrl, final String requestData) {
        new StringBuilder().append("Activation request:").append(requestUrl);
        // 1 = POST
        StringRequest stringRequest = new StringRequest(Request.Method.POST, ServerConfig.url(requestUrl), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.cancel();
                new StringBuilder().append("Activation Response: ").append(response);
                try {
                    // The same escaped-quote marker as in requestHelpLink. Any other code, or a
                    // missing code element, goes to the error branch.
                    String responseCode = TextExtractor.extractBetween(response, "<code id=\\\"0\\\">", "</code>");
                    if (responseCode != null && responseCode.equals("success")) {
                        String activeKey = TextExtractor.extractBetween(response, "<activekey>", "</activekey>");
                        String license = TextExtractor.extractBetween(response, "<license>", "</license>");
                        new StringBuilder().append("activekey: ").append(activeKey);

                        // The raw response is saved only after the key verifies.
                        // getOrCreateSysInfo later reads the sysinfo element back from this stored
                        // response.
                        if (verifyActiveKey(activeKey)) {
                            AppStorage.saveRawLicense(response, ActivationActivity.this);

                            StyleableToast.makeText(ActivationActivity.this, "مجوز با موفقیت تایید شد", Toast.LENGTH_LONG, R.style.myToast_Is_Successfull).show();
                            // The email is passed empty, and requestUrl is the URL as given,
                            // before ServerConfig.url mapped it.
                            goToSmsVerify(license, "", customerCode, requestUrl);
                        } else {
                            StyleableToast.makeText(ActivationActivity.this, "کد مشتری نامعتبر است", Toast.LENGTH_LONG, R.style.myToast_Is_Error).show();
                        }
                    } else {
                        // The text starts after "<code ", so it includes the id attribute. For
                        // example, <code id=\"12\">bad</code> extracts id=\"12\">bad, which
                        // becomes id="12">bad without backslashes, id=12>bad without quotes and
                        // finally id=12 bad. If no code element is found, a null here makes
                        // replaceAll throw, and the catch below shows the generic message.
                        String errorMsg = TextExtractor.extractBetween(response, "<code ", "</code>");
                        // The regex \\ matches one literal backslash, so each backslash is
                        // removed.
                        errorMsg = errorMsg.replaceAll("\\\\", "");
                        errorMsg = errorMsg.replaceAll("\"", "");
                        errorMsg = errorMsg.replaceAll(">", " ");

                        StyleableToast.makeText(ActivationActivity.this, "خطا در فرایند بررسی مجوز" + "\r\n" + errorMsg, Toast.LENGTH_LONG, R.style.myToast_Is_Error).show();
                        ErrorDialog errorDialog = new ErrorDialog(ActivationActivity.this, "پایان فرایند", errorMsg, "متوجه شدم");
                        errorDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivationActivity.preventTwoClick(v);
                                errorDialog.dismiss();
                            }
                        });
                        errorDialog.show();
                    }
                } catch (Exception ex) {
                    StyleableToast.makeText(ActivationActivity.this, "خطا در فرایند بررسی مجوز", Toast.LENGTH_LONG, R.style.myToast_Is_Error).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.cancel();
                // A null error message is concatenated as the text null.
                StyleableToast.makeText(ActivationActivity.this, "خطا در فرایند بررسی مجوز" + "\r\n" + error.getMessage(), Toast.LENGTH_LONG, R.style.myToast_Is_Error).show();
                new StringBuilder().append("error: ").append(error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("requestdata", requestData);
                return params;
            }
        };
        new StringBuilder().append("Activation Request: ").append(requestData);
        RequestSingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    // Keys are generated under the English locale; the previous locale is restored afterwards
    public PublicKey getOrCreatePublicKey() {
        // The default locale is read before switching to English, and the catch restores it as
        // well as each return.
        Locale locale = Locale.getDefault();
        try {

            applyLocale(Locale.ENGLISH);

            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore instance must be loaded, here with no parameter, before its
            // aliases or entries can be read.
            keyStore.load(null);
            PrivateKey privateKey = null;
            Enumeration<String> aliasesEnum = keyStore.aliases();

            // Set only when RSA_MASTER exists but is not a private-key entry. The method then
            // returns null and does not generate a key under that alias.
            Boolean aliasFound = false;
            while (aliasesEnum.hasMoreElements()) {
                String alias = aliasesEnum.nextElement();
                new StringBuilder().append("Alias: ").append(alias);
                // An existing RSA_MASTER private-key entry is reused, so the same public key is
                // sent on every activation while the alias survives. This branch also assigns the
                // publicKey field directly.
                if (alias.equals("RSA_MASTER")) {
                    KeyStore.Entry entry = keyStore.getEntry("RSA_MASTER", null);

                    if (!(entry instanceof KeyStore.PrivateKeyEntry)) {

                        aliasFound = true;

                        continue;

                    }
                    privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
                    publicKey = ((KeyStore.PrivateKeyEntry) entry).getCertificate().getPublicKey();
                    KeyPair keyPair = new KeyPair(publicKey, privateKey);
                    applyLocale(locale);
                    return publicKey;
                }
            }

            if (aliasFound) {
                applyLocale(locale);
                return null;
            }

            // Creates a 2048-bit RSA pair inside the Android Keystore under RSA_MASTER, with a
            // certificate subject CN=RSA_MASTER, serial 1337 and a validity of one year from now.
            // Because the pair is stored under that alias, the next call takes the reuse branch
            // above.
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 1);

            keyPairGenerator.initialize(
                    new KeyPairGeneratorSpec.Builder(getApplicationContext())
                            .setAlias("RSA_MASTER")
                            .setKeySize(2048)
                            .setSubject(new X500Principal("CN=RSA_MASTER"))
                            .setSerialNumber(BigInteger.valueOf(1337))
                            .setStartDate(start.getTime())
                            .setEndDate(end.getTime())
                            .build());

            KeyPair kp = keyPairGenerator.generateKeyPair();

            PrivateKey priv = kp.getPrivate();
            PublicKey publ = kp.getPublic();
            applyLocale(locale);
            return publ;
        } catch (Exception ex) {
            applyLocale(locale);
            String stackTrace = ex.toString();
            return null;
        }
    }

    /**
     * Builds a gethelplink request with customer code 0 and id 5010 and hands it to
     * requestHelpLink. Exceptions are only printed.
     */
    public void requestManualLink() {
        try {
            String manualXml = "<request>\n" +
                    "\t<application>8</application>\n" +
                    "\t<action>gethelplink</action>\n" +
                    "\t<customercode>0</customercode>\n" +
                    "\t<body>\n" +
                    "\t\t<id>5010</id>\n" +
                    "\t</body>\n" +
                    "</request>";

            new StringBuilder().append("Manual: ").append(manualXml);

            String manualUrl = "https://activation.service.example/api/activation/xmlrequest";
            requestHelpLink(manualUrl, manualXml);
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true only when an active network exists and reports both available and connected. A
     * missing network or an exception gives false.
     */
    public boolean isNetworkAvailable() {
        boolean result = false;

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (networkInfo != null) {
                result = networkInfo.isAvailable() && networkInfo.isConnected();
            }
        } catch (Exception e) {
            e.getMessage();
        }

        return result;
    }

    /**
     * Order of steps: the overlay permission gate, then the progress dialog, then refreshSysInfo,
     * then a synchronous read of the Firebase token. A null or empty token is handed to
     * startActivation; otherwise the token is placed in the request. Any exception, including one
     * from refreshSysInfo, cancels the dialog and shows a grant error.
     */
    public void activateWithGoogleToken() {
        try {
            // Stops here only when checkOverlayPermission has just shown its dialog. The user must
            // tap the activate action again after returning from settings.
            if (!checkOverlayPermission()) return;

            progressDialog.setMessage("در حال فعالسازی ...");

            progressDialog.show();

            refreshSysInfo();

            String token = FirebaseInstanceId.getInstance().getToken();

            new StringBuilder().append("Google token: ").append(token);

            if (token == null || token == "") {
                progressDialog.cancel();
                startActivation();
                return;
            } else
                StyleableToast.makeText(ActivationActivity.this, "اتصال به سرور نوتیفیکیشن با موفقیت انجام شد!", Toast.LENGTH_LONG, R.style.myToast_Is_Successfull).show();

            new StringBuilder().append("Google Token: ").append(token);

            // Uses the same keystore lookup as startActivation: an existing RSA_MASTER key is
            // reused, and a new one is generated when the alias is absent.
            publicKey = getOrCreatePublicKey();

            if (publicKey == null) {
                progressDialog.cancel();
                StyleableToast.makeText(ActivationActivity.this, "خطا در تولید کلید!", Toast.LENGTH_LONG, R.style.myToast_Is_Error).show();
                return;
            }

            activationRequestXml = "<request>\n" +
                    "\t<application>8</application>\n" +
                    "\t<action>activation</action>\n" +
                    "\t<customercode>" + customerCode + "</customercode>\n" +
                    "\t<body>\n" +
                    "\t\t<email></email>\n" +
                    "\t\t<sysinfo>" + sysInfo + "</sysinfo>\n" +
                    "\t\t<googletoken>" + token + "</googletoken>\n" +
                    "\t\t<GUID>" + guid + "</GUID>\n" +
                    "\t\t<publickey>" + this.encodePublicKey(publicKey) + "</publickey>\n" +
                    "\t\t<nationalid>" + txtNationalId.getText().toString() + "</nationalid>\n" +
                    "\t\t<tel>" + txtMobileNo.getText().toString() + "</tel>\n" +
                    "\t\t<birthdate></birthdate>\n" +
                    "\t\t<otprequired>True</otprequired>\n" +
                    "\t</body>\n" +
                    "</request>";

            new StringBuilder().append("Activation: ").append(activationRequestXml);
            // The same sysInfo gate as in startActivation; an empty identifier ends with the
            // permission message instead of a request.
            if (sysInfo != null && !sysInfo.isEmpty()) {
                sendActivationRequest("https://activation.service.example/api/activation/xmlrequest", activationRequestXml);
                return;
            } else {
                progressDialog.cancel();
                StyleableToast.makeText(ActivationActivity.this, "لطفا دسترسی های درخواست شده را اعطا بفرمایید.", Toast.LENGTH_LONG, R.style.myToast_Is_Error).show();
            }
        } catch (Exception e) {
            progressDialog.cancel();
            StyleableToast.makeText(ActivationActivity.this, "خطا در فرایند اعطای مجوز", Toast.LENGTH_LONG, R.style.myToast_Is_Error).show();
        }
    }

    /**
     * Builds a two-digit string but returns an int. For example, 7 gives "07", which
     * Integer.parseInt turns back into 7, and 12 is returned directly as 12.
     */
    public int padTwoDigits(int mNum) {
        String num = Integer.toString(mNum);
        int result;
        if (mNum < 10) {
            num = "0" + num;
            result = Integer.parseInt(num);
        } else {
            num = Integer.toString(mNum);
            result = mNum;
        }
        return result;
    }

    /**
     * Reads activatedFlagKey from the preferences file of the same name. A missing value is null,
     * so equals throws, the empty catch swallows it and the result stays false. Only the exact
     * string "3" returns true.
     */
    public boolean isActivated() {
        boolean result = false;
        try {
            SharedPreferences myPrefs = this.getSharedPreferences
                    (activatedFlagKey, MODE_PRIVATE);
            String s = myPrefs.getString(activatedFlagKey, null);
            result = s.equals("3");
        } catch (Exception ex) {
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the activity is created with night mode already off.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);

        // Installs a process-wide ViewPump with a Calligraphy interceptor that applies the given
        // asset font path to views inflated after this point.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/desired_font.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build())).build());

        setContentView(R.layout.activity_activation);
        // When another activity lies below this one in its task, this instance closes at once and
        // the rest of setup is skipped.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        // checkEnvironment may call finish; isFinishing then stops onCreate before any further
        // setup.
        checkEnvironment();
        if (isFinishing()) {
            return;
        }

        // Must be created before any activation path, because their callbacks cancel it without a
        // null check.
        progressDialog = new ProgressDialog(this);

        txtMobileNo = findViewById(R.id.txtmobileNo);
        // Tapping a non-empty field selects all of its text, so typing replaces the old value.
        txtMobileNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!txtMobileNo.getText().toString().isEmpty()) {
                    txtMobileNo.setSelection(0, txtMobileNo.getText().length());
                }
            }
        });
        // Same select-all-on-tap behaviour as the mobile field.
        txtNationalId = findViewById(R.id.txtNationalId);
        txtNationalId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!txtNationalId.getText().toString().isEmpty()) {
                    txtNationalId.setSelection(0, txtNationalId.getText().length());
                }
            }
        });

        // Saripaar reads the annotations on this activity's fields. Both EditTexts are assigned
        // above, before validate can run.
        validator = new Validator(this);
        validator.setValidationListener(this);

        versionLabel = findViewById(R.id.lblVersion);
        // The code after this if/else still runs in both branches, including the date picker
        // setup, the help-link request and the hint timer.
        if (isActivated())
            goToMainActivity();
        else {
            versionLabel.setText("Version: 3.14.10-207");

            try {
                // Fills sysInfo early so the activation paths find it cached. A
                // NoSuchAlgorithmException is only printed.
                refreshSysInfo();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            // Notification channels exist only from API 26 (O); this one is created with low
            // importance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = getString(R.string.default_notification_channel_id);
                String channelName = getString(R.string.default_notification_channel_name);
                NotificationManager notificationManager =
                        getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                        channelName, NotificationManager.IMPORTANCE_LOW));
            }

            // Handle possible data accompanying notification message.
            if (getIntent().getExtras() != null) {
                for (String key : getIntent().getExtras().keySet()) {
                    Object value = getIntent().getExtras().get(key);
                    new StringBuilder().append("Key: ")
                            .append(key).append(" Value: ").append(value);
                }
            }

            // [START subscribe_topics]
            try {
                // Firebase is initialized before FirebaseMessaging is used. The topic subscription
                // shows a toast on completion, with a different message when it fails, and
                // initialization errors are swallowed.
                FirebaseApp.initializeApp(getApplicationContext());
                FirebaseMessaging.getInstance().subscribeToTopic("weather").addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                String msg = getString(R.string.msg_subscribed);

                                if (!task.isSuccessful()) {
                                    msg = getString(R.string.msg_subscribe_failed);
                                }

                                String name = vendorCode;

                                StyleableToast.makeText(ActivationActivity.this, msg, Toast.LENGTH_LONG, R.style.myToast_Is_Successfull).show();
                            }
                        });
            } catch (Exception ex) {
                String exception = ex.toString();
            }
            // [END subscribe_topics]
        }

        dateModel = new DateModel();
        dateBinder = new DateTextBinder();

        // The picker accepts Persian years 1300 to 1390, opens at 1360/1/1 and is shown as a
        // bottom sheet.
        datePicker = new ir.hamsaa.persiandatepicker.PersianDatePickerDialog(this)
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
                .setListener(new PersianPickerListener() {
                    @Override
                    public void onDateSelected(PersianPickerDate persianDate) {
                        int year = persianDate.getYear();
                        int month = persianDate.getMonth();
                        int day = persianDate.getDay();
                        // Month and day get a leading zero below 10, so 1365, 3, 7 becomes
                        // "1365/03/07".
                        pickedDate = year + "/" + (month < 10 ? ("0" + month) : month) + "/" + (day < 10 ? ("0" + day) : day);

                        dateModel.setYear(year);
                        // padTwoDigits returns an int, so the model receives plain numbers such as
                        // 3, not "03".
                        dateModel.setMonth(padTwoDigits(month));
                        dateModel.setDay(padTwoDigits(day));

                        dateBinder.format(dateModel);

                        // Built from the model's Gregorian getters after dateBinder.format has run
                        // on the model.
                        formattedDate = dateModel.getGregorianYear() + "/" + dateModel.getGregorianMonth() + "/" + dateModel.getGregorianDay();

                        // After a date is chosen, focus moves to the mobile number field and the
                        // keyboard opens.
                        ActivationActivity.showKeyboard(ActivationActivity.this, txtMobileNo);
                    }
                });

        checkActivationStatus();

        // Requests the help link on every onCreate. The response is stored asynchronously by
        // requestHelpLink.
        requestManualLink();

        AppCompatImageView imageView = findViewById(R.id.ivPlayHint);

        // The icon starts as muted when the auto-play preference is off.
        if (!AutoPlayPrefs.isAutoPlayEnabled(getApplicationContext())) {
            imageView.setImageResource(R.drawable.volume_off);
        }

        final Handler handler = new Handler(Looper.getMainLooper());

        // Two seconds later, if the version label is still attached to a window and auto-play is
        // enabled, the hint image is clicked programmatically and pulsed. Playback then depends on
        // the click handler bound to that image.
        handler.postDelayed(new Runnable() {


            @Override
            public void run() {
                if (versionLabel.isAttachedToWindow() && AutoPlayPrefs.isAutoPlayEnabled(getApplicationContext())) {
                    imageView.performClick();
                    ViewUtils.pulse(imageView);
                }
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing the shared player on destroy, and on pause below, stops the hint when the
        // screen is left.
        SoundPlayer.release();
    }


    @Override
    public void onPause() {
        super.onPause();
        SoundPlayer.release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case permissionRequestCode: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {

                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The vendor permission dialog is offered only on the first resume of this instance.
        if (!permissionChecked) {
            permissionChecked = true;
            showXiaomiPermissionDialog();
        }

        // Repeats checkOverlayPermission's logic on every resume, so a user returning from
        // settings with overlays allowed sees the dialog dismissed. Here the buttons use
        // ViewUtils.preventDoubleClick.
        if (OverlayPermission.isSupported()) {

            if (OverlayPermission.isGranted(this)) {
            } else if (!Settings.canDrawOverlays(this)) {
                if (overlayDialog == null || !overlayDialog.isShowing()) {
                    overlayDialog =
                            new SuccessTwoButtonDialog(this, "درخواست اجازه دسترسی", "لطفاً اجازه اجرا در پس زمینه را بدهید.", "انصراف", "باز کردن تنظیمات");

                    overlayDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ViewUtils.preventDoubleClick(v);
                            OverlayPermission.openSettings(ActivationActivity.this);
                            overlayDialog.dismiss();
                        }
                    });

                    overlayDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ViewUtils.preventDoubleClick(v);
                            overlayDialog.dismiss();
                        }
                    });

                    overlayDialog.show();
                }
            } else {
                if (overlayDialog != null) overlayDialog.dismiss();
            }

        }
    }


    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Each failing EditText gets an inline error; any other failing view produces a toast
        // instead.
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this);

            // Display error messages ;)
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else {
                StyleableToast.makeText(this, message, Toast.LENGTH_LONG, R.style.myToast_Is_Error).show();
            }
        }
    }

    @Override
    public void onValidationSucceeded() {
        // The normalized digits are written back into the fields, so the checks below and the
        // activation XML both use them.
        txtMobileNo.setText(ViewUtils.normalizeDigits(txtMobileNo.getText().toString()));
        txtNationalId.setText(ViewUtils.normalizeDigits(txtNationalId.getText().toString()));

        // After the 10-character rule, the national ID must also pass NationalIdValidator.
        if (!NationalIdValidator.isValid(txtNationalId.getText().toString())) {
            txtNationalId.setError("فیلد کد ملی نامعتبر است!");
            return;
        }

        // Together with the 11-character rule, this accepts numbers such as 09123456789.
        if (!txtMobileNo.getText().toString().startsWith("09")) {
            txtMobileNo.setError("فیلد تلفن همراه نا معتبر است!");
            return;
        }

        activateWithGoogleToken();
    }


    /**
     * If the shared player is playing, it is reset, the icon is muted and auto-play is turned off.
     * Otherwise m0.mpeg is loaded and its completion starts m1.mpeg once per instance and turns
     * auto-play on. The icon switches to the speaker image immediately, before either clip
     * finishes.
     */
    public void playOrStopHint(View view) {
        AppCompatImageView imageView = (AppCompatImageView) view;
        if (SoundPlayer.getPlayer().isPlaying()) {
            SoundPlayer.resetPlayer();
            imageView.setImageResource(R.drawable.volume_off);
            AutoPlayPrefs.setAutoPlayEnabled(getApplicationContext(), false);
        } else {
            SoundPlayer.loadSound(getApplicationContext(), "m0.mpeg", (mp) -> startPlayback(mp), new MediaPlayer.OnCompletionListener() {


                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (secondHintPlayed) return;
                    secondHintPlayed = true;
                    // The player is reset before m1.mpeg is loaded into it, and the new clip
                    // starts once SoundPlayer reports it prepared.
                    SoundPlayer.resetPlayer();
                    SoundPlayer.play(getApplicationContext(), "m1.mpeg", new MediaPlayer.OnPreparedListener() {


                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            SoundPlayer.getPlayer().start();
                        }
                    });
                    AutoPlayPrefs.setAutoPlayEnabled(getApplicationContext(), true);
                }
            });
            imageView.setImageResource(R.drawable.volume_high);
        }
    }

    /**
     * Checks for a network first, so an offline user gets a toast without running validation. A
     * successful validation continues in onValidationSucceeded.
     */
    public void validateForm(View view) {
        if (!isNetworkAvailable()) {
            StyleableToast.makeText(ActivationActivity.this, "لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید.!", Toast.LENGTH_LONG, R.style.myToast_Is_Error).show();
            return;
        }
        validator.validate();
    }
}
