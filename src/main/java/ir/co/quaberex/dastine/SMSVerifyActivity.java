/*
 * Runs the screen where the user types the activation code sent by text message. The code is
 * normalized, signed with the RSA_MASTER private key from the Android Keystore, and sent with the
 * license from the launching intent to confirmActivationOtp. A reply with code id 0 stores the
 * activated flag and opens MKeyoneActivity. A resend tap sends the stored OTP request again
 * through Retrofit and restarts a two-minute countdown that keeps the resend button disabled.
 * onCreate must run first, because it fills the intent fields, views and progress dialog that
 * every callback uses. A spoken hint can start two seconds after launch, driven by a stored
 * auto-play preference.
 */
package ir.co.quaberex.dastine;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import ir.co.quaberex.dastine.model.webservice.ActivationApi;
import ir.co.quaberex.dastine.model.webservice.ActivationOtpConfirmReqBody;
import ir.co.quaberex.dastine.model.webservice.ActivationOtpConfirmRequest;
import ir.co.quaberex.dastine.model.webservice.ActivationOtpRequest;
import ir.co.quaberex.dastine.model.webservice.ActivationOtpResponse;
import ir.co.quaberex.dastine.model.webservice.Body;
import ir.co.quaberex.dastine.model.webservice.Code;
import ir.co.quaberex.dastine.model.webservice.RetrofitHelper;
import ir.co.quaberex.dastine.model.webservice.results.ActivationOtpConfirmResponse;
import ir.co.quaberex.dastine.util.AppConfig;
import ir.co.quaberex.dastine.util.AppStorage;
import ir.co.quaberex.dastine.util.AutoPlayPrefs;
import ir.co.quaberex.dastine.util.ViewUtils;
import ir.co.quaberex.dastine.util.ServerConfig;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;

import text.TextExtractor;

import ui.dialog.StatusBarUtils;
import ui.feedback.SnackbarUtils;

import taldabex.RequestSingleton;

import vkeyone.CertUtils;

public class SMSVerifyActivity extends AppCompatActivity {
    EditText confirmationCodeInput;
    String requestUrl = "https://activation.example/api/activation/xmsrequest?requestdata=";
    ProgressDialog progressDialog;
    /**
     * Filled in onCreate from the text between the tel tags of activationInfo.
     */
    String activationTel;

    /**
     * Serializable request taken from the activationBody extra; each resend tap sends this same
     * object again.
     */
    ActivationOtpRequest activationRequest;
    /**
     * License read from the intent extras and sent, with the signature, to confirmActivationOtp.
     */
    String license;
    String email;
    /**
     * Phone number from the extras, replaced in onCreate by the tel of the Body held in MyApp when
     * one exists; only a masked form reaches the screen.
     */
    String tel;
    String customerCode;
    /**
     * Path passed to ServerConfig.url when createUserAgain posts.
     */
    String url;
    /**
     * Raw activation text from the extras; createUserAgain posts it as requestdata.
     */
    String activationInfo;
    TextView enterCodeLabel;
    String enterCodePrefix;
    String maskedTel;
    String enterCodeSuffix;
    AppCompatButton resendButton;
    /**
     * Holds the latest countdown so onDestroy can cancel it; onCreate starts the first one.
     */
    CountDownTimer resendTimer = null;
    ConstraintLayout rootLayout;
    TextView versionLabel;

    /**
     * Posts activationInfo as the form field requestdata through the shared Volley queue, to the
     * address ServerConfig.url builds from url. A reply whose code element with id 0 holds exactly
     * success shows a green snackbar. Any other reply shows a red snackbar with the first code
     * element's text. Only the error listener cancels the progress dialog.
     */
    public void createUserAgain(View view) {

        StringRequest mStringRequest = new StringRequest(Request.Method.POST, ServerConfig.url(url), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The start marker has a backslash before each quote, so it matches only replies
                // whose quotes arrive escaped. A missing marker gives null, which the null check
                // sends to the error branch.
                String code = TextExtractor.extractBetween(response, "<code id=\\\"0\\\">", "</code>");
                if (code != null && code.equals("success")) {
                    SnackbarUtils.showSnackbar(SMSVerifyActivity.this,"کد فعال سازی با موفقیت ارسال شد.", rootLayout, R.drawable.snackbar_green_bg);
                } else {
                    // Keeps the id attribute and message of the first code element as plain text:
                    // id=\"3\">msg becomes id=3 msg. A reply without one adds nothing.
                    String errorCode = Objects.toString(TextExtractor.extractBetween(response, "<code ", "</code>"), "")
                            .replaceAll("\\\\", "")
                            .replaceAll("\"", "").
                            replaceAll(">", " ");

                    SnackbarUtils.showSnackbar(SMSVerifyActivity.this,"خطا در ارسال کد فعال سازی\r\n" + errorCode, rootLayout, R.drawable.snackbar_red_bg);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.cancel();
                SnackbarUtils.showSnackbar(SMSVerifyActivity.this,"خطا در ارسال کد فعال سازی", rootLayout, R.drawable.snackbar_red_bg);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<String, String>();
                // Volley form-encodes this map into the POST body.
                MyData.put("requestdata", activationInfo);


                return MyData;
            }

        };

        RequestSingleton.getInstance(this).addToRequestQueue(mStringRequest);
    }

    /**
     * Runs after a confirmed activation. Finishing here takes this screen off the back stack, so
     * back from MKeyoneActivity cannot return to code entry.
     */
    public void goToMKeyoneActivity() {
        Intent intent = new Intent(getApplicationContext(), MKeyoneActivity.class);
        startActivity(intent);
        if (progressDialog != null)
            progressDialog.cancel();
        finish();
    }

    /**
     * Same steps as onBackPressed.
     */
    public void goToActivationActivity(View view) {
        Intent intent = new Intent(getApplicationContext(), ActivationActivity.class);
        startActivity(intent);
        if (progressDialog != null)
            progressDialog.cancel();
        finish();
    }

    /**
     * Back always opens ActivationActivity explicitly and finishes this screen, instead of
     * returning to whatever screen lies below.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), ActivationActivity.class);
        startActivity(intent);
        if (progressDialog != null)
            progressDialog.cancel();
        finish();
    }

    /**
     * Button entry point, mirroring the keyboard Done path set up in onCreate. The keyboard is
     * hidden through the tapped view's window token. Without a connection only a red snackbar
     * appears and nothing is signed or sent.
     */
    public void validateForm(View view) {
        hideKeyboard(view);
        if (!isNetworkAvailable()) {
            SnackbarUtils.showSnackbar(this,"لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید.!", rootLayout, R.drawable.snackbar_red_bg);
        } else {
            onValidationSucceeded();
        }
    }

    private static void startHintPlayback(MediaPlayer player) {
        SoundPlayer.getPlayer().start();
    }

    /**
     * Counts down 120000 ms in 1000 ms ticks. Each tick keeps the button disabled and shows the
     * whole seconds left, and onFinish re-enables it. Each call builds a new timer and stores only
     * the newest one in resendTimer.
     */
    private void startResendCountdown() {
        this.resendTimer = new CountDownTimer(120000L, 1000L) {
            @Override
            public void onFinish() {
                SMSVerifyActivity.this.resendButton.setText("> درخواست مجدد کد فعالسازی");
                SMSVerifyActivity.this.resendButton.setEnabled(true);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division drops the fraction: 45500 ms left shows 45.
                SMSVerifyActivity.this.resendButton.setText("درخواست مجدد کد فعالسازی " + (millisUntilFinished / 1000L) + " ثانیه");
                SMSVerifyActivity.this.resendButton.setEnabled(false);
            }
        }.start();
    }

    /**
     * Static form of hideKeyboard that needs no view from the caller, used by the Done key
     * handler.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With nothing focused, a new View that is not attached to any window is used, so its
        // window token is null.
        if (view == null)
            view = new View(activity);
        inputMethodManager.hideSoftInputFromWindow(
                view.getWindowToken(), 0);
    }

    /**
     * Sends activationRequest again and parses the JSON reply by hand with Gson. application,
     * customercode, action and code are required, and body is optional. On code id 0 the returned
     * Body is stored for later use, and on any other id the server message is shown.
     */
    private void requestActivationOtp() {
        AppConfig.ConfigValues configValues = AppConfig.DEFAULT;
        String bankCode= configValues.getBankCode();
        String bankId = configValues.getBankId();

        ActivationApi activationApi = RetrofitHelper.INSTANCE.getInstance()
                .create(ActivationApi.class);
        Call<ResponseBody> call = activationApi.activationOtpRequest(activationRequest);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, retrofit2.Response response) {
                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                }

                try {
                    if (response != null && response.isSuccessful()) {
                        // OkHttp's ResponseBody.string() reads and closes the body, so it can be
                        // read only once.
                        String jsonString = ((ResponseBody) response.body()).string();

                        Gson gson = new Gson();
                        JsonObject jsonObject = gson.fromJson(jsonString, JsonObject.class);

                        // JsonObject.get returns null for an absent field, so getAsString then
                        // throws and the catch below shows the generic error.
                        String applicationId = jsonObject.get("application").getAsString();
                        String customerCode = jsonObject.get("customercode").getAsString();
                        String action = jsonObject.get("action").getAsString();

                        Code code = gson.fromJson(jsonObject.get("code"), Code.class);

                        Body body = null;
                        // The body field may be absent, JSON null or not an object; body then
                        // stays null and is still passed on when the id is 0.
                        if (jsonObject.has("body") && !jsonObject.get("body").isJsonNull() && jsonObject.get("body").isJsonObject()) {
                            JsonObject bodyJson = jsonObject.get("body").getAsJsonObject();
                            body = gson.fromJson(bodyJson, Body.class);
                        }

                        ActivationOtpResponse activationOtpResponse = new ActivationOtpResponse(applicationId, customerCode, action, code, body);

                        // Id 0 is the only success case. The Body is saved through AppStorage and
                        // kept in MyApp, where onCreate later reads tel from it.
                        if (activationOtpResponse.getCode().getId() == 0) {
                            AppStorage.saveLicense(body, SMSVerifyActivity.this);
                            MyApp.setBody(body);
                        } else {
                            SnackbarUtils.showSnackbar(SMSVerifyActivity.this, activationOtpResponse.getCode().getMessage(),
                                    rootLayout, R.drawable.snackbar_red_bg);
                        }
                    } else {
                        SnackbarUtils.showSnackbar(SMSVerifyActivity.this,"خطا در فرایند بررسی مجوز", rootLayout, R.drawable.snackbar_red_bg);
                    }
                } catch (Exception e) {
                    SnackbarUtils.showSnackbar(SMSVerifyActivity.this,"خطا در فرایند بررسی مجوز", rootLayout, R.drawable.snackbar_red_bg);
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                SnackbarUtils.showSnackbar(SMSVerifyActivity.this,"خطا در فرایند بررسی مجوز", rootLayout, R.drawable.snackbar_red_bg);
            }
        });
    }

    /**
     * Also reached from the Done key after the network check. An empty field only shows a prompt.
     * Otherwise the code is signed and sent; if the key lookup or signing yields null, nothing is
     * sent and no message appears.
     */
    public void onValidationSucceeded() {
        // Writes the normalizeDigits result back into the field, so the value signed next is the
        // one now shown.
        confirmationCodeInput.setText(ViewUtils.normalizeDigits(confirmationCodeInput.getText().toString()));
        String activationCode = confirmationCodeInput.getText().toString();
        if (activationCode.isEmpty()) {
            SnackbarUtils.showSnackbar(SMSVerifyActivity.this,"لطفاٌ کد تأیید را وارد نمایید", rootLayout, R.drawable.snackbar_red_bg);
        } else {
            String signature = null;
            // Looked up on each submit; null when the alias is absent or the keystore fails.
            PrivateKey privateKey = getPrivateKeyFromKeyStore();
            try {
                signature = signData(privateKey, activationCode);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (SignatureException e) {
                e.printStackTrace();
            }

            // Both must be present, so a failed key lookup or signing stops before any network
            // call.
            if (signature != null && privateKey != null) {
                confirmActivationOtp(license, signature);
            }
        }
    }

    /**
     * Uses the active network only; a null manager or any other exception counts as offline.
     */
    public boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return netInfo != null && netInfo.isAvailable() && netInfo.isConnected();
        } catch (final Exception e) {
            e.getMessage();
            return false;
        }
    }

    /**
     * Saves the activation state in shared preferences.
     */
    public void saveActivationState() {
        // The preferences file and the key share the name ActivationActivity.userActivatedKey.
        // commit writes synchronously, so the value is stored before goToMKeyoneActivity finishes
        // the screen.
        SharedPreferences pref = getApplicationContext().getSharedPreferences(
                ActivationActivity.userActivatedKey, 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(ActivationActivity.userActivatedKey, "0");
        editor.commit();
    }

    /**
     * Walks every alias instead of calling getEntry directly, so a missing RSA_MASTER alias just
     * ends the loop. Any keystore exception is swallowed and the method returns null.
     */
    public PrivateKey getPrivateKeyFromKeyStore() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore provider must be loaded, with a null parameter, before aliases
            // or entries can be read.
            keyStore.load(null);

            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();

                if (alias.equals("RSA_MASTER")) {
                    KeyStore.Entry entry = keyStore.getEntry("RSA_MASTER", null);
                    // Only an entry that carries a private key is accepted; any other entry type
                    // falls through to null.
                    if (entry instanceof KeyStore.PrivateKeyEntry) {
                        return ((KeyStore.PrivateKeyEntry)entry).getPrivateKey();
                    }
                }
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Signs the UTF-8 bytes of the message with SHA1withRSA and returns the signature encoded by
     * CertUtils.encode. Exceptions from the signing API reach the caller, which prints them and
     * sends nothing.
     */
    private String signData(PrivateKey privateKey, String message)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {

        byte[] data = message.getBytes(StandardCharsets.UTF_8);

        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(privateKey);

        signature.update(data);

        byte[] digitalSignature = signature.sign();

        return CertUtils.encode(digitalSignature);
    }

    /**
     * Sends license and signature under action activationotpconfirm with the configured bank code
     * and id. Retrofit converts the reply into ActivationOtpConfirmResponse. Code id 0 saves the
     * activated state before leaving for MKeyoneActivity, and any other id shows the server
     * message.
     */
    private void confirmActivationOtp(String license, String signature) {
        ActivationOtpConfirmReqBody body = new ActivationOtpConfirmReqBody(license, signature);
        AppConfig.ConfigValues configValues = AppConfig.DEFAULT;
        ActivationOtpConfirmRequest activationOtpConfirmRequest = new ActivationOtpConfirmRequest(
                configValues.getBankCode(), "activationotpconfirm",
                configValues.getBankId(), body);

        ActivationApi activationApi = RetrofitHelper.INSTANCE.getInstance()
                .create(ActivationApi.class);

        Call<ActivationOtpConfirmResponse> call = activationApi.activationOtpConfirm(activationOtpConfirmRequest);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, retrofit2.Response response) {
                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                }

                try {
                    if (response != null && response.isSuccessful()) {
                        ActivationOtpConfirmResponse activationOtpConfirmResponse =
                                (ActivationOtpConfirmResponse) response.body();

                        if (activationOtpConfirmResponse.getCode().getId() == 0) {
                            saveActivationState();
                            goToMKeyoneActivity();
                        } else {
                            SnackbarUtils.showSnackbar(SMSVerifyActivity.this,
                                    activationOtpConfirmResponse.getCode().getMessage(),
                                    rootLayout, R.drawable.snackbar_red_bg);
                        }
                    } else {
                        SnackbarUtils.showSnackbar(SMSVerifyActivity.this,"خطا در فرایند فعالسازی", rootLayout, R.drawable.snackbar_red_bg);
                    }
                } catch (Exception e) {
                    SnackbarUtils.showSnackbar(SMSVerifyActivity.this,"خطا در فرایند فعالسازی", rootLayout, R.drawable.snackbar_red_bg);
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                SnackbarUtils.showSnackbar(SMSVerifyActivity.this,"خطا در فرایند فعالسازی", rootLayout, R.drawable.snackbar_red_bg);
            }
        });
    }

    /**
     * Disables the view for 500 ms, then re-enables it from the view's message queue. A second tap
     * in that window is ignored, which keeps one tap from sending two OTP requests.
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

    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Builds views and reads the extras before any listener or timer can fire, because the
     * callbacks read rootLayout, progressDialog and the intent fields. The countdown starts right
     * away, so the first resend is possible only after 120 seconds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sms_verify);
        StatusBarUtils.setLightStatusBar(this, true);

        // ViewPump.init sets a process-wide font interceptor for the default font path, not one
        // scoped to this screen.
        ViewPump.init(ViewPump.builder().addInterceptor(
                new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/desired_font.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build())).build());

        rootLayout = findViewById(R.id.sms_verify_root);
        progressDialog = new ProgressDialog(this);

        versionLabel = findViewById(R.id.lblVersion);
        versionLabel.setText("Version: 3.14.10-207");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Each extra is read with getSerializable and cast to String; without extras all of
            // these fields stay null.
            license = (String) extras.getSerializable("license");
            email = (String) extras.getSerializable("email");
            tel = (String) extras.getSerializable("tel");
            customerCode = (String) extras.getSerializable("customerCode");
            url = (String) extras.getSerializable("url");
            activationInfo = (String) extras.getSerializable("activationInfo");
            // Extracts the text between the tel tags of activationInfo.
            activationTel = TextExtractor.extractBetween(activationInfo, "<tel>", "</tel>");
            activationRequest = (ActivationOtpRequest) extras.
                    getSerializable("activationBody");
        }

        confirmationCodeInput = findViewById(
                R.id.txtConfirmationCode2);
        // Returns true only for Done, which consumes that action. Other actions return false so
        // the default handling runs.
        confirmationCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeyboard(SMSVerifyActivity.this);
                    if (!isNetworkAvailable()) {
                        SnackbarUtils.showSnackbar(SMSVerifyActivity.this,"لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید.!", rootLayout, R.drawable.snackbar_red_bg);
                    } else {
                        onValidationSucceeded();
                    }
                    return true;
                }
                return false;
            }
        });


        // A Body stored by MyApp takes priority over the tel extra.
        Body body = MyApp.getBody();
        if (body != null) {
            tel = body.getTel();
        }
        enterCodeLabel = findViewById(R.id.lblEnterCode);
        enterCodePrefix = "لطفاً کد احراز هویت ارسال شده به شماره ";
        // only the last two and first four digits of the number are shown
        maskedTel = tel.substring(9, 11) + "****" + tel.substring(0, 4);
        enterCodeSuffix = " را وارد نمایید.";
        enterCodeLabel.setText(enterCodePrefix + maskedTel + enterCodeSuffix);

        resendButton = findViewById(R.id.btn_resend);
        // Each tap is debounced, sends the OTP request again and starts a new two-minute
        // countdown.
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventTwoClick(v);
                requestActivationOtp();
                startResendCountdown();
            }
        });
        startResendCountdown();

        AppCompatImageView playHintButton = findViewById(R.id.ivPlayHint);
        // Icon reflects the stored preference at start; playOrStopHint changes it later.
        if (!AutoPlayPrefs.isAutoPlayEnabled(getApplicationContext())) {
            playHintButton.setImageResource(R.drawable.volume_off);
        }
        (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
            @Override
            public void run() {
                // An attached version label means the screen is still on display when the 2000 ms
                // delay ends; otherwise nothing plays.
                if (versionLabel.isAttachedToWindow()) {
                    if (AutoPlayPrefs.isAutoPlayEnabled(getApplicationContext())) {
                        // Simulates a tap, so the button's own click handling starts the hint
                        // exactly as a user tap would.
                        playHintButton.performClick();
                    }
                }
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Released in both onPause and onDestroy, so audio stops as soon as the screen leaves the
        // foreground. The resend countdown ends with the screen.
        SoundPlayer.release();
        // Null only if onCreate stopped before the first countdown was stored.
        if (resendTimer != null) {
            resendTimer.cancel();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the hint whenever the screen is hidden, not only when it is destroyed.
        SoundPlayer.release();
    }

    /**
     * Toggles the hint and records the choice as the auto-play preference that the next onCreate
     * reads. A tap during playback resets the player, shows the muted icon and turns auto-play
     * off. Otherwise it plays m2.mpeg, shows the loud icon and turns auto-play on.
     */
    public void playOrStopHint(View clickedView) {
        AppCompatImageView playHintButton = (AppCompatImageView) clickedView;
        if (SoundPlayer.getPlayer().isPlaying()) {
            SoundPlayer.resetPlayer();
            playHintButton.setImageResource(R.drawable.volume_off);
            AutoPlayPrefs.setAutoPlayEnabled(getApplicationContext(), false);
        } else {
            // Playback starts in onPrepared, only after SoundPlayer has prepared the media.
            SoundPlayer.play(getApplicationContext(), "m2.mpeg",
                    new MediaPlayer.OnPreparedListener() {
                        public final void onPrepared(MediaPlayer mediaPlayer) {
                            startHintPlayback(mediaPlayer);
                        }
                    });
            playHintButton.setImageResource(R.drawable.volume_high);
            AutoPlayPrefs.setAutoPlayEnabled(getApplicationContext(), true);
        }
    }
}
