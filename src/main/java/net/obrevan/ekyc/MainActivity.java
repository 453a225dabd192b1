/*
 * Gathers caller code, national ID, card serial, birth date, phone number and server address from
 * a form, signs them as a JWT, and launches the StartFaEkyc flow once the server grants an intro
 * token. openSDK starts without an image, while openCamera opens a scan screen whose bitmap comes
 * back through onActivityResult into the same startEkyc path. startEkyc builds and signs the
 * payload, writes the server address into static EKYC_Application fields, and hands the intent to
 * verifyAndStart, which starts it only on a response code of 0. On each resume, a "token" extra on
 * the launching intent is decoded and its payload shown in a dialog.
 */
package net.obrevan.ekyc;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import ir.hamsaa.persiandatepicker.PersianDatePickerDialog;

import java.util.UUID;

import javax.crypto.SecretKey;

import net.obrevan.ekyc.ResponseUtils.ResultClass;

import ir.hamsaa.persiandatepicker.api.PersianPickerDate;
import ir.hamsaa.persiandatepicker.api.PersianPickerListener;

import common.ImageEncoder;
import ir.co.quaberex.dastine.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {


    TextInputEditText phoneInput, nationalIdInput, birthDayInput, serialInput, callerCodeInput, serverAddressInput;
    ImageView poweredByView, appLogoView;
    /**
     * Each showDatePicker call replaces this with a new dialog, so it holds only the most recently
     * shown picker.
     */
    PersianDatePickerDialog datePicker;

    /**
     * Builds and shows a new picker in a bottom sheet. It opens on year 1360, month 1, day 1,
     * allows 1290 as the earliest year and hides the today button. The button labels come from
     * string resources, so they follow the current locale.
     */
    private void showDatePicker() {
        (datePicker = new PersianDatePickerDialog(MainActivity.this)
                .setPositiveString(getResources().getString(R.string.ok))
                .setNegativeString(getResources().getString(R.string.cancel))
                .setTodayButtonVisible(false)
                .setMinYear(1290)
                .setMaxYear(-1)
                .setInitDate(1360, 1, 1).setActionTextColor(getResources().getColor(R.color.ekyc_primary)).setTitleType(1).setShowInBottomSheet(true)
                .setListener(new PersianPickerListener() {
                    @Override
                    public void onDateSelected(PersianPickerDate date) {
                        // Month and day are not zero-padded, so picking year 1365, month 7, day 3
                        // gives "1365/7/3". This text goes into the birthDate claim unchanged.
                        birthDayInput.setText(date.getYear() + "/" + date.getMonth() + "/" + date.getDay());
                        // Moving focus off the birthday field means that focusing it again fires
                        // the focus listener and reopens the picker.
                        phoneInput.requestFocus();
                    }
                })).show();

    }

    /**
     * Both listeners are needed. The focus listener opens the picker when the field gains focus,
     * and the click listener opens it when the field already has focus, because no focus change
     * happens then. Each opening builds a new dialog.
     */
    private void setupDateFieldListeners() {
        birthDayInput.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            showDatePicker();
                        }
                    }
                });
        birthDayInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
    }

    /**
     * Both openSDK and onActivityResult call this with a null view. It fills the claims from the
     * current field text, requires a national ID only when there is no image, signs the claims and
     * passes the intent to verifyAndStart.
     */
    public void startEkyc(View view, Bitmap image) {
        // This flag is cleared on every call, before the validation below can return early.
        App.localeChanged = false;


        // A new random HS256 key is generated on every call and is used only to sign this one
        // payload.
        SecretKey secretKey = Keys.secretKeyFor(SignatureAlgorithm.HS256);
        String compactJws;
        JSONObject payloadObject = new JSONObject();
        try {
            payloadObject.put("callerCode", callerCodeInput.getText());
            // Each call gets a new random UUID, so a retry with the same form data still carries a
            // different orderId.
            payloadObject.put("orderId", UUID.randomUUID().toString());
            payloadObject.put("nationalCode", nationalIdInput.getText());
            payloadObject.put("mobileNumber", phoneInput.getText());
            payloadObject.put("birthDate", birthDayInput.getText());
            // The {token} and {tokenSignature} placeholders go into the claim as literal text. The
            // resulting intent URI names "token" as its string extra, and onResume looks for that
            // same extra name.
            payloadObject.put("callbackURL", "intent:" +
                    "#Intent;" +
                    "action=net.obrevan.ekyc.MainActivity;" +
                    "category=android.intent.category.DEFAULT;" +
                    "category=android.intent.category.BROWSABLE;" +
                    "S.token={token};" + //passes callback token/value as a string
                    "S.tokenSignature={tokenSignature};" + //passes callback token signature/value as a string
                    "end");
            payloadObject.put("callbackType", 2);
            payloadObject.put("cardSerialNo", serialInput.getText());
            // With an image, the Base64 picture and its ImageType are nested in a customValue
            // object. If encoding or put throws, customValue is left out and the remaining claims
            // are still added.
            if (image != null) {
                try {
                    JSONObject customValue = new JSONObject();
                    customValue.put("GalleryImage", ImageEncoder.encodeToBase64(image));
                    customValue.put("ImageType", "Passport");
                    payloadObject.put("customValue", customValue);

                } catch (Exception e) {

                }
            }
            payloadObject.put("iat", ImageEncoder.getCurrentTime());
            payloadObject.put("exp", ImageEncoder.getExpirationTime());


        } catch (JSONException e) {
            // A JSONException stops filling at the failing claim and logs the trace. Execution
            // still reaches the check below, with whatever claims were added.
            e.printStackTrace();
        }
        // Only the image-less path needs the ID. For example, an ID of "  " trims to "", so the
        // tokenCantBeNull dialog is shown and nothing is sent. With a scanned image, an empty ID
        // is accepted.
        if (image == null && (nationalIdInput.getText().toString().trim() == null || nationalIdInput.getText().toString().trim().equals(""))) {


            App.showDialogById(R.string.tokenCantBeNull, MainActivity.this, false);

            return;


        } else {
            // This yields a compact header.payload.signature string, signed with the HS256 key
            // created above.
            compactJws = Jwts.builder()
                    .setPayload(payloadObject.toString())
                    .signWith(secretKey)
                    .compact();


        }

        // Both entry points lead to StartFaEkyc, so this screen always continues in the "fa"
        // locale flow.
        Intent intent = new Intent(MainActivity.this, StartFaEkyc.class);

        intent.putExtra("tokenValue", compactJws);
        intent.putExtra("tokenSignature", "YOUR_TOKEN_SIGNATURE");

        // These static fields are set before the request is made and stay set even if
        // verifyAndStart later fails.
        EKYC_Application.baseUrl = EKYC_Application.serverAddress = serverAddressInput.getText().toString();

        intent.putExtra("serverAddress", serverAddressInput.getText().toString());
        // The intent is not started here. verifyAndStart starts it only after the intro token
        // response reports code 0.
        verifyAndStart(intent);


    }

    /**
     * Only the result code is checked. The scan screen returns the image as bytes under
     * "SCAN_RESULT", which are decoded, passed through ImageEncoder.prepareBitmap and fed to
     * startEkyc with the image set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            byte[] byteArray = data.getByteArrayExtra("SCAN_RESULT");
            Bitmap image = ImageEncoder.prepareBitmap(BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length));

            startEkyc(null, image);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen mode and the hidden action bar are applied before setContentView, so the
        // layout is first inflated into the final window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }


        setContentView(R.layout.activity_main_ekyc);
        serverAddressInput = findViewById(R.id.serverAddress);
        callerCodeInput = findViewById(R.id.callerCode);
        nationalIdInput = findViewById(R.id.nationalId);
        serialInput = findViewById(R.id.serial);
        birthDayInput = findViewById(R.id.birthDay);
        // This runs right after birthDayInput is found, because the listeners need the view. The
        // picker's callback uses phoneInput, which is assigned a few lines later, before any
        // picker can open.
        setupDateFieldListeners();
        phoneInput = findViewById(R.id.phone);
        appLogoView = findViewById(R.id.appLogo);
        poweredByView = findViewById(R.id.powered_by);
        ConstraintLayout parentLayout = findViewById(R.id.parent);

        // Hide the logos while the soft keyboard takes up the screen
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        parentLayout.getWindowVisibleDisplayFrame(r);
                        // The root view height includes whatever covers the bottom of the window,
                        // so its difference from the visible frame's bottom edge measures that
                        // covered part.
                        int screenHeight = parentLayout.getRootView().getHeight();
                        int keypadHeight = screenHeight - r.bottom;
                        // The 15% threshold separates a keyboard from small bars. On a 2000 px
                        // root with r.bottom at 1200, the 800 px gap exceeds 300 and the logos
                        // hide. With r.bottom at 1900, the 100 px gap stays under 300 and the
                        // logos show.
                        if (keypadHeight > screenHeight * 0.15) {
                            appLogoView.setVisibility(View.GONE);
                            poweredByView.setVisibility(View.GONE);

                        } else {
                            appLogoView.setVisibility(View.VISIBLE);
                            poweredByView.setVisibility(View.VISIBLE);

                        }
                    }
                });
    }


    /**
     * Requests an intro token for the caller code with a fixed second argument. Code 0 stores the
     * token and starts the given intent, code 1 shows the server's message, and any other code
     * does nothing. A body that can't be read or parsed shows the generic error dialog.
     */
    private void verifyAndStart(Intent intent) {


        App.requestIntroToken(callerCodeInput.getText().toString(), "0200000,0800000").enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read fully as text, once. A null body, which Retrofit gives for
                    // non-2xx replies, throws, and the catch below handles it.
                    String aviabilityCheck = ((ResponseBody) response.body()).string();
                    Gson gson = new Gson();
                    ResultClass resultClass = gson.fromJson(aviabilityCheck, ResultClass.class);
                    if (resultClass.getRespnseCode() == 0) {

                        // The token is kept in a static field with a "Bearer " prefix before the
                        // next activity starts. A result of "abc" is stored as "Bearer abc".
                        EKYC_Application.authorizationToken = ("Bearer " + resultClass.getResult().toString());

                        startActivity(intent);

                    } else if (resultClass.getRespnseCode() == 1) {
                        App.showDialog(resultClass.getRespnseMessage(), MainActivity.this, false);

                    }

                } catch (Exception e) {
                    App.showDialogById(R.string.ErrorInGenerate2FactorAuthentication, MainActivity.this, false);
                }
            }

            @Override
            public void onFailure(Call call, Throwable throwable) {
                // The throwable's message is appended to the resource text with no separator.
                App.showDialog(MainActivity.this.getString(R.string.ErrorInGenerate2FactorAuthentication) + throwable.getMessage(), MainActivity.this, false);


            }
        });

    }


    /**
     * Holds the intent read on the latest resume.
     */
    Intent receivedIntent;

    /**
     * The check runs on every resume, not only on first launch, for as long as getIntent() carries
     * a "token" extra.
     */
    @Override
    protected void onResume() {
        super.onResume();
        receivedIntent = getIntent();

        if (receivedIntent != null && receivedIntent.getExtras() != null && receivedIntent.getExtras().getString("token") != null) {


            String jwtToken = receivedIntent.getExtras().getString("token");
            // Takes the middle segment of the dot-separated JWT, its payload. For "aaa.bbb.ccc"
            // this is "bbb".
            String base64Url = jwtToken.split("\\.")[1];
            String value;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Both branches decode the URL-safe Base64 alphabet. The bytes become text in the
                // platform default charset, which is UTF-8 on Android.
                value = new String(Base64.decode(base64Url, Base64.URL_SAFE));
            } else {
                value = new String(Base64.decode(base64Url, Base64.URL_SAFE));

            }

            try {
                JSONObject jsonObject = new JSONObject(value);

                // If the payload has no ResultMessage, getString throws a JSONException. The catch
                // below then logs it and no dialog appears.
                String resultMessage = jsonObject.getString("ResultMessage");

                // The dialog shows ResultMessage as its title and the whole decoded payload JSON
                // as its message. Its single button has a null listener, so it only dismisses the
                // dialog.
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(resultMessage)
                        .setMessage(value)
                        .setPositiveButton("\u062a\u0627\u06cc\u06cc\u062f", null)
                        .show();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Request code 602 marks this launch. The scan result returns through onActivityResult, which
     * hands the image to startEkyc.
     */
    public void openCamera(View view) {
        Intent intent = new Intent(MainActivity.this, LiveNessScanImageActivity.class);
        intent.putExtra("from", "main");
        startActivityForResult(intent, 602);

    }

    public void openpoweredBy(View view) {


    }

    /**
     * This path has no image, so an empty national ID stops the flow with a dialog.
     */
    public void openSDK(View view) {

        startEkyc(null, null);

    }
}
