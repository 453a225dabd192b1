/*
 * Gets a photographed signature and sends it to the server, then moves on to the next step.
 * takePhoto starts LiveNessScanImageActivity, and onActivityResult keeps the returned SCAN_RESULT
 * bytes, shows them and marks the signature as captured. next sends the token and the Base64 image
 * as JSON to SaveSignature through the app's Retrofit service. On a zero response code it goes on
 * to LiveNessEhrazActivity when SelfiePermission is set, otherwise to VideoCaptureActivity when
 * VideoPermission is set, otherwise to App.verifyToken. A submitting flag stops a second request
 * while one is pending.
 */
package net.obrevan.ekyc;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import net.obrevan.ekyc.ResponseUtils.ResultClass;

import ir.co.quaberex.dastine.R;

import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Call;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class LiveNessSignActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();
        setContentView(R.layout.activity_live_ness_sign);
        signView = this.findViewById(R.id.sign);
        processView = this.findViewById(R.id.process);
    }

    ImageView signView, processView;
    /**
     * Holds the SCAN_RESULT bytes from the latest RESULT_OK. next sends them as-is,
     * Base64-encoded.
     */
    byte[] signatureBytes;
    boolean signatureCaptured = false;

    public void takePhoto(View view) {
        Intent intent = new Intent(this, LiveNessScanImageActivity.class);
        intent.putExtras(getIntent());
        intent.putExtra("from", "sign");
        startActivityForResult(intent, 602);
    }

    public void cancel(View view) {
        // Goes through App.abortToken with the shared token instead of simply finishing this
        // screen.
        App.abortToken(EKYC_Application.tokenValue, this);
    }

    public void doSighn(View view) {
        Intent intent = new Intent(this, LiveNessDoSignActivity.class);
        intent.putExtras(getIntent());
        startActivityForResult(intent, 601);
    }

    /**
     * Set before the request and cleared on validation failure and in both callbacks. Taps that
     * arrive while a request is pending return at once.
     */
    boolean submitting = false;

    public void next(View view) {
        if (submitting) return;
        submitting = true;
        if (!signatureCaptured) {
            App.showErrorDialog(getResources().getString(R.string.checkSignPhoto), this);
            submitting = false;
            return;
        }
        App.ApiService fetchApi = App.getRetrofit().create(App.ApiService.class);
        // Resulting shape: {"tokenValue": …, "fileData": {"name": "FileData", "fileName":
        // "Signature.png", "content": <Base64 of signatureBytes>}}.
        JSONObject request = new JSONObject();
        try {
            request.put("tokenValue", EKYC_Application.tokenValue);
            JSONObject fileData = new JSONObject();
            fileData.put("name", "FileData");
            fileData.put("fileName", "Signature.png");
            // NO_WRAP keeps the Base64 text on one line with no line breaks.
            fileData.put("content", Base64.encodeToString(signatureBytes, Base64.NO_WRAP));
            request.put("fileData", fileData);
        } catch (Exception e) {
        }
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json"),
                request.toString());

        Call<ResponseBody> call = fetchApi.saveSignature(EKYC_Application.baseUrl + "/api/Inquiry/SaveSignature", "todobearerToken", body);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Cleared before the body is parsed, so every outcome below, error dialogs
                // included, leaves the user free to tap next again.
                submitting = false;
                try {
                    // Retrofit gives a null body for non-2xx responses. The resulting exception
                    // lands in the catch below and shows error_in_recive_data.
                    String val = response.body().string();
                    ResultClass result = (new Gson()).fromJson(val, ResultClass.class);
                    // Any non-zero code shows the server's message and keeps the user on this
                    // screen.
                    if (result.getRespnseCode() != 0) {
                        App.showErrorDialog(result.getRespnseMessage(), LiveNessSignActivity.this);
                        return;
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    String tmp = "sign/next/call.toString = " + call.toString() + "\n\n";
                    tmp += "Throwable = " + exception.getMessage() + "\n\n";
                    tmp += "Throwable.getStackTrace = " + exception.getStackTrace().toString() + "\n\n";
                    tmp += "Throwable.getLocalizedMessage = " + exception.getLocalizedMessage() + "\n\n";
                    App.showErrorById(R.string.error_in_recive_data, LiveNessSignActivity.this);
                    return;
                }
                try {
                    // SelfiePermission takes precedence over VideoPermission. Either way this
                    // screen finishes and passes its extras to the next activity.
                    if (getIntent().getBooleanExtra("SelfiePermission", false)) {
                        Intent intent = new Intent(LiveNessSignActivity.this, LiveNessEhrazActivity.class);
                        intent.putExtras(getIntent());
                        finish();
                        startActivity(intent);
                    } else {
                        if (getIntent().getBooleanExtra("VideoPermission", false)) {
                            Intent intent = new Intent(LiveNessSignActivity.this, VideoCaptureActivity.class);
                            intent.putExtras(getIntent());
                            finish();
                            startActivity(intent);
                        } else {
                            App.verifyToken(LiveNessSignActivity.this);
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                // Transport failures, as opposed to error responses, end here with the generic
                // network error message.
                submitting = false;
                String tmp = "sign/next//call.toString = " + call.toString() + "\n\n";
                tmp += "Throwable = " + throwable.getMessage() + "\n\n";
                tmp += "Throwable.getStackTrace = " + throwable.getStackTrace().toString() + "\n\n";
                tmp += "Throwable.getLocalizedMessage = " + throwable.getLocalizedMessage() + "\n\n";
                App.showErrorById(R.string.networkError, LiveNessSignActivity.this);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked, so a RESULT_OK from either the photo request (602) or the
        // doSighn request (601) is taken as the signature. Both are expected to carry SCAN_RESULT.
        if (resultCode == RESULT_OK) {
            byte[] bytes = data.getByteArrayExtra("SCAN_RESULT");
            signatureBytes = bytes;
            Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            signView.setImageBitmap(bm);
            // Switches the progress image to the one for this step once a signature image is in
            // place.
            processView.setImageDrawable(getDrawable(R.drawable.n4of10));
            signatureCaptured = true;
        }
    }
}
