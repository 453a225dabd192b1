/*
 * Starts an identity-check session from the calling app's intent. onCreate clears the shared
 * EKYC_Application fields and reads the token, signature, bearer token and server address from the
 * extras. It then asks the server for the caller's provider properties, lists the allowed steps
 * and registers the token with SetToken. Only after SetToken succeeds is the start button shown.
 * Pressing it requests camera, internet and audio permissions, and once all are granted,
 * openNextActivity routes to the first step the provider allows.
 */
package net.obrevan.ekyc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;

import java.io.File;

import net.obrevan.ekyc.ResponseUtils.InnerResultOfProvider;
import net.obrevan.ekyc.ResponseUtils.ResultClass;
import net.obrevan.ekyc.ResponseUtils.ResultOfProvider;
import net.obrevan.ekyc.ResponseUtils.ResultOfSetToken;

import ir.co.quaberex.dastine.R;
import resources.TokenUtils;

import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Call;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public class firstStarterActivity extends App {
    TextView loadingText;
    Button firstButton;
    ProgressBar progressBar;
    TextView afterLoadingText;
    TextView titleText;
    TextView loadingLabel;
    TextView stepsText;

    /**
     * Gson parses untyped JSON numbers into LinkedTreeMap values as Double, so Status and
     * CallbackType are cast to Double and rounded to int; for example, 1.0 becomes 1. A missing
     * numeric key gives null, and unboxing it throws, which setToken's catch turns into an error
     * message.
     */
    private ResultOfSetToken parseSetTokenResult (LinkedTreeMap res) {
        ResultOfSetToken r = new ResultOfSetToken(
                (String) res.get("CallerCode"),
                (String) res.get("OrderID"),
                (int) Math.round((Double) res.get("Status")),
                (String) res.get("CallbackURL"),
                (int) Math.round((Double) res.get("CallbackType")),
                (String) res.get("RequestDateTime"),
                (String) res.get("ExpirationDateTime")
        );
        return r;
    }

    private void openNextActivity() {
        // Relies on providerResult having been filled by fetchTokenProviderProperties; any
        // exception here, such as one from a missing result, is only printed and the user stays on
        // this screen.
        Intent nextIntent = null;
        try {
            Bundle bundle = new Bundle();
            // All three flags are passed on to the next screen, so later steps can tell which of
            // the remaining steps they still have to run.
            bundle.putBoolean("VideoPermission", EKYC_Application.providerResult.getResult().isVideoPermission());
            bundle.putBoolean("SelfiePermission", EKYC_Application.providerResult.getResult().isSelfiePermission());
            bundle.putBoolean("SignaturePermission", EKYC_Application.providerResult.getResult().isSignaturePermission());
            // The order of checks sets the step order: signature first, then selfie, then video,
            // matching the first lines of the list built in showPermissionSteps.
            if (EKYC_Application.providerResult.getResult().isSignaturePermission()) {
                nextIntent = new Intent(firstStarterActivity.this, LiveNessSignActivity.class);
            } else if (EKYC_Application.providerResult.getResult().isSelfiePermission()) {
                nextIntent = new Intent(firstStarterActivity.this, LiveNessEhrazActivity.class);
            } else if (EKYC_Application.providerResult.getResult().isVideoPermission()) {
                nextIntent = new Intent(firstStarterActivity.this, VideoCaptureActivity.class);
            } else {
                // No step to record: the check ends here, as it does after the last step.
                App.verifyToken(firstStarterActivity.this);
                return;
            }
            // The incoming extras (token, signature, bearer token, server address) are copied
            // first and the permission flags are added after them, so on a key clash the flags
            // win.
            nextIntent.putExtras(getIntent());
            nextIntent.putExtras(bundle);
            // This activity is finished so that back navigation from the step screen does not
            // return here.
            finish();
            startActivity(nextIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readIntentExtras() {
        // The fields are cleared before reading, so the token always comes from the "tokenValue"
        // extra and EKYC_Application.token is kept equal to it.
        EKYC_Application.tokenValue = null;
        EKYC_Application.tokenSignature = null;
        Intent intent = getIntent();
        String tokenValue = EKYC_Application.tokenValue;
        if (tokenValue == null || tokenValue == "") {
            EKYC_Application.token = EKYC_Application.tokenValue = intent.getStringExtra("tokenValue");
            if (EKYC_Application.tokenValue == null || EKYC_Application.tokenValue.isEmpty()) {
                // Without a token nothing more is read and no request is sent; the screen keeps
                // its loading state behind the error.
                showErrorById(R.string.tokenCantBeNull, firstStarterActivity.this);
                return;
            }
        }
        String tokenSignature = intent.getStringExtra("tokenSignature");
        EKYC_Application.tokenSignature = tokenSignature;
        if (tokenSignature == null || tokenSignature == "") {
            EKYC_Application.tokenSignature = tokenSignature;
        }
        // onCreate has already cleared bearerToken, so in practice it is always taken from the
        // intent extra.
        if (EKYC_Application.bearerToken == null || EKYC_Application.bearerToken == "") {
            EKYC_Application.bearerToken = intent.getStringExtra("bearerToken");
        }
        // baseUrl and serverAddress are set to the same value, which every request in this class
        // uses as its URL prefix.
        EKYC_Application.baseUrl = EKYC_Application.serverAddress = intent.getStringExtra("serverAddress");
        if (EKYC_Application.serverAddress == null || EKYC_Application.serverAddress.isEmpty()) {
            showErrorById(R.string.errorInServerAddress, firstStarterActivity.this);
        } else {
            // The callerCode claim read from the decoded token selects which provider's properties
            // the server returns.
            fetchTokenProviderProperties( (String)
                    TokenUtils.decodeTokenFields(EKYC_Application.tokenValue)
                            .get("callerCode") );
        }
    }

    public void cancel(View view) {
        // Abandons the session for the current token; it is wired to the cancel control of the
        // layout.
        abortToken(EKYC_Application.tokenValue, this);
    }

    public void next(View view) {
        requestPermissions();
    }

    /**
     * String.valueOf turns a null code into the text "null" instead of failing before the request.
     */
    public void fetchTokenProviderProperties(String code) {
        JsonObject requestJson = new JsonObject();
        requestJson.addProperty("callerCode", String.valueOf(code));
        App.getRetrofit()
                .create(App.ApiService.class)
                .getTokenProviderProperties(
                        EKYC_Application.serverAddress + "/api/Inquiry/GetTokenProviderProperties",
                        EKYC_Application.bearerToken,
                        RequestBody.create(
                                MediaType.parse("application/json")
                                , requestJson.toString()
                        )
                )
                .enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            // A null body throws here, and the catch below reports it as a receive
                            // error.
                            String json = ((ResponseBody) response.body()).string();
                            EKYC_Application.providerResult = new Gson()
                                    .fromJson(json, ResultOfProvider.class);
                            // On success, control moves on to showPermissionSteps, which in turn
                            // sends SetToken, so the two requests always run one after the other
                            // and never in parallel.
                            showPermissionSteps(EKYC_Application.providerResult.getResult());
                        } catch (Exception error) {
                            error.printStackTrace();
                            StringBuilder sb = new StringBuilder();
                            sb.append("getTokenData");
                            sb.append("/");
                            sb.append("call.toString = ");
                            sb.append(call.toString());
                            sb.append("\n\n");
                            String callInfo = sb.toString();
                            String errorInfo = callInfo + "Throwable = " + error.getMessage() + "\n\n";
                            String stackInfo = errorInfo + "Throwable.getStackTrace = " + error.getStackTrace().toString() + "\n\n";
                            new StringBuilder().append(stackInfo).append("Throwable.getLocalizedMessage = ")
                                    .append(error.getLocalizedMessage()).append("\n\n");
                            // Only the resource message reaches the user; the exception itself
                            // goes to printStackTrace.
                            showErrorById(R.string.error_in_recive_data, firstStarterActivity.this);
                        }
                    }

                    @Override
                    public void onFailure(Call call, Throwable throwable) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("getTokenData");
                        sb.append("//");
                        sb.append("call.toString = ");
                        sb.append(call.toString());
                        sb.append("\n\n");
                        String callInfo = sb.toString();
                        String errorInfo = callInfo + "Throwable = " + throwable.getMessage() + "\n\n";
                        String stackInfo = errorInfo + "Throwable.getStackTrace = " + throwable.getStackTrace().toString() + "\n\n";
                        new StringBuilder().append(stackInfo).append("Throwable.getLocalizedMessage = ")
                                .append(throwable.getLocalizedMessage()).append("\n\n");
                        // A transport failure ends the flow here: no step list is shown and
                        // SetToken is never sent.
                        showErrorById(R.string.networkError, firstStarterActivity.this);
                    }
                });
    }

    public void requestPermissions() {
        // Request code 1 is the value that onRequestPermissionsResult checks before acting.
        ActivityCompat.requestPermissions(
                this,
                new String[]{
                        "android.permission.CAMERA",
                        "android.permission.INTERNET",
                        "android.permission.RECORD_AUDIO"
                },
                1
        );
    }


    public void showContent(boolean state) {
        try {
            // Swaps the loading view for the start button and texts; it runs only after a
            // successful SetToken, so the user cannot start before the token is registered.
            progressBar.setVisibility(View.GONE);
            firstButton.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.GONE);
            afterLoadingText.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.VISIBLE);
        } catch (Exception e) {

        }
    }

    // Builds the numbered list of steps the provider allows
    public void showPermissionSteps(InnerResultOfProvider providerResult) {
        // Each allowed permission adds one line, and the number increases only for lines actually
        // added. For example, with signature off and selfie and video on, the lines come out as 1
        // for selfie and 2 for video.
        String stepsTexResult = "";
        int stepNumber = 1;

        if (providerResult.isSignaturePermission()) {
            stepsTexResult += "" + (stepNumber++) + "- \u0627\u062e\u0630 \u0627\u0645\u0636\u0627 \n";
        }

        if (providerResult.isSelfiePermission()) {
            stepsTexResult += "" + (stepNumber++) + "- \u0627\u062e\u0630 \u062a\u0635\u0648\u06cc\u0631 \u0633\u0644\u0641\u06cc \n";
        }

        if (providerResult.isVideoPermission()) {
            stepsTexResult += "" + (stepNumber++) + "- \u0627\u062e\u0630 \u0648\u06cc\u062f\u06cc\u0648 \u0633\u0644\u0641\u06cc \n";
        }


        // Admittance appears in the list, but openNextActivity only routes on signature, selfie
        // and video.
        if (providerResult.isAdmittancePermission()) {
            stepsTexResult += "" + (stepNumber++) + "- \u0627\u062e\u0630 \u0648\u06cc\u062f\u06cc\u0648 \u0627\u0642\u0631\u0627\u0631 \n";
        }

        stepsText.setText(stepsTexResult);
        // The SetToken request is sent only from here, after the provider properties have been
        // received.
        setToken(EKYC_Application.tokenValue, EKYC_Application.tokenSignature, EKYC_Application.serverAddress);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_first_starter);
        // 1024 = fullscreen window flag
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.hide();
        }
        // loadingText and loadingLabel are both bound to R.id.loading, so they refer to the same
        // view.
        this.stepsText = (TextView) findViewById(R.id.listSteps);
        this.firstButton = (Button) findViewById(R.id.firstButton);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.loadingText = (TextView) findViewById(R.id.loading);
        this.afterLoadingText = (TextView) findViewById(R.id.afterLoading);
        this.titleText = (TextView) findViewById(R.id.titleText);
        this.loadingLabel = (TextView) findViewById(R.id.loading);
        // Files cached by an earlier session are removed so that later steps cannot pick up stale
        // captures; a failed delete is ignored.
        try {
            new File(getCacheDir(),"vid.mp4").delete();
        } catch (Exception e) {

        }
        try {
            new File(getCacheDir(),"pic.mp4").delete();
        } catch (Exception e) {

        }
        // Shared static fields are reset so that nothing from a previous session leaks into this
        // one before readIntentExtras fills them again.
        EKYC_Application.serverAddress = null;
        EKYC_Application.bearerToken = null;
        EKYC_Application.tokenSignature = null;
        EKYC_Application.tokenValue = null;
        readIntentExtras();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            int index = 0;
            // A zero value means granted. One denied permission stops the flow with a dialog, and
            // an empty result array, as when the request is interrupted, is also treated as a
            // denial.
            if (grantResults.length > 0) {
                while (index < grantResults.length) {
                    if (grantResults[index] != 0) {
                        showDialogById(R.string.toContinueNeedAccessGranted, this, false);
                        return;
                    }
                    index++;
                }
                // Reached only when every requested permission was granted.
                openNextActivity();
                return;
            }
            showDialogById(R.string.toContinueNeedAccessGranted, this, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void setToken(String token, String signture, String serverAddress) {
        String token2 = token;
        JsonObject requestJson = new JsonObject();
        requestJson.addProperty("tokenValue", String.valueOf(token));
        // A null signature is sent as an empty string, while a null token would go out as the text
        // "null".
        requestJson.addProperty("tokenSignature", signture == null ? "" : signture);
        App.getRetrofit()
                .create(App.ApiService.class)
                .setToken(
                        serverAddress + "/api/Inquiry/SetToken",
                        EKYC_Application.bearerToken,
                        RequestBody.create(
                                MediaType.parse("application/json"),
                                requestJson.toString()
                        )
                )
                .enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            LinkedTreeMap linkedTreeMap = null;
                            String json = ((ResponseBody) response.body()).string();
                            ResultClass resultClass = (ResultClass) new Gson().fromJson(json, ResultClass.class);
                            // A response code of 0 means success: the Result map is parsed into
                            // tokenResult and the start button is revealed. Any other code shows
                            // the server's ErrorMessage from the Exception map instead.
                            if (resultClass.getRespnseCode() == 0) {
                                LinkedTreeMap tokenFields = (LinkedTreeMap) resultClass.getResult();
                                tokenResult = parseSetTokenResult(tokenFields);
                                showContent(true);
                            } else {
                                linkedTreeMap = (LinkedTreeMap) resultClass.getException();
                                String errorMessage = (String) linkedTreeMap.get("ErrorMessage");
                                showErrorDialog(errorMessage, firstStarterActivity.this);
                            }
                        } catch (Exception error) {
                            error.printStackTrace();
                            StringBuilder sb = new StringBuilder();
                            sb.append("setnewToken");
                            sb.append("/");
                            sb.append("call.toString = ");
                            sb.append(call.toString());
                            sb.append("\n\n");
                            String errorAsString = sb.toString();
                            String errorAsString2 = errorAsString + "Throwable = " + error.getMessage() + "\n\n";
                            String errorAsString3 = errorAsString2 + "Throwable.getStackTrace = " + error.getStackTrace().toString() + "\n\n";
                            new StringBuilder().append(errorAsString3).append("Throwable.getLocalizedMessage = ")
                                    .append(error.getLocalizedMessage()).append("\n\n");
                            showErrorById(R.string.error_in_recive_data, firstStarterActivity.this);
                        }
                        // Runs after success, a server error or a parse failure alike, but not
                        // after onFailure, because a network failure never reaches onResponse.
                        sendClientInfo(token2, firstStarterActivity.this);
                    }

                    @Override
                    public void onFailure(Call call, Throwable throwable) {
                        // On a network failure neither the start button nor client info follows,
                        // so the user only sees the error.
                        showErrorById(R.string.networkError, firstStarterActivity.this);
                    }
                });

    }
}
