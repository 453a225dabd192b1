/*
 * Runs one signing request with network and token work off the main thread, and shows the results
 * on it. onCreate reads the extras and queues load on the single worker; load reads the token's
 * certificates, fetches the page and posts show, which fills the radio group and enables the sign
 * button. sign queues the PIN check, the signing and the POST on the same worker and posts
 * finishSigning, which shows the status. The screen closes only after a confirmed signature. The
 * data and certificates fields are filled on the main thread by show and read later by the sign
 * task.
 */
package ir.co.quaberex.dastine;

import android.os.Bundle;
import android.util.Base64;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ir.co.quaberex.dastine.util.ServerConfig;
import ir.co.quaberex.dastine.util.ViewUtils;

import java.io.IOException;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import ui.dialog.StatusBarUtils;

import vkeyone.CertUtils;
import vkeyone.GidsApplet;
import vkeyone.PinResult;
import vkeyone.TokenManager;

/**
 * The signing page of a request (extra "url"). GET url gives {"subject": ..., "data": Base64};
 * the user picks a certificate of the token and enters the PIN; the data is signed with that
 * certificate's key (SHA256withRSA) and POSTed back to url as {"certificate": Base64 DER,
 * "signature": Base64}; the answer is {"isSuccess": ..., "message": ...}. A wrong PIN shows the
 * tries left. launchedFromIntent: the request came from another app, which is shown again when
 * the signature is sent.
 */
public class ISGActivity extends AppCompatActivity {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * One thread, so load and every sign task run strictly one after another and never at the same
     * time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Posts results from the worker back to the UI thread; views are touched only through it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Holds the certificates in the same order as the radio buttons, whose tags are indexes into
     * this list.
     */
    private final List<X509Certificate> certificates = new ArrayList<>();
    private String url;
    private boolean launchedFromIntent;
    private byte[] data;
    private TextView subjectText, statusText;
    private RadioGroup certificateGroup;
    private EditText pinEdit;
    private Button signButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_isg);
        StatusBarUtils.setLightStatusBar(this, true);
        url = getIntent().getStringExtra("url");
        launchedFromIntent = getIntent().getBooleanExtra("launchedFromIntent", false);
        subjectText = findViewById(R.id.txtIsgSubject);
        statusText = findViewById(R.id.txtIsgStatus);
        certificateGroup = findViewById(R.id.rgCertificates);
        pinEdit = findViewById(R.id.edIsgPin);
        signButton = findViewById(R.id.btnIsgSign);
        // Stays disabled until show finds at least one certificate, so sign cannot run before data
        // is set.
        signButton.setEnabled(false);
        signButton.setOnClickListener(this::sign);
        findViewById(R.id.btnIsgCancel).setOnClickListener(v -> finish());
        worker.execute(this::load);
    }

    @Override
    protected void onDestroy() {
        // Rejects further tasks and interrupts the one running when the screen goes away.
        worker.shutdownNow();
        super.onDestroy();
    }

    private void load() {
        try {
            // The token is read before the page is fetched; a token failure skips the request and
            // lands in the same page error.
            List<X509Certificate> found = tokenCertificates();
            JsonObject page;
            try (Response response = client.newCall(new Request.Builder().url(ServerConfig.url(url)).build()).execute()) {
                // A non-2xx answer is turned into an exception, so it also ends in the page error
                // below.
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                page = JsonParser.parseString(response.body().string()).getAsJsonObject();
            }
            // "data" is required: if it is missing or not Base64, the exception shows the page
            // error. "subject" is optional and becomes an empty string.
            byte[] pageData = Base64.decode(page.get("data").getAsString(), Base64.DEFAULT);
            String subject = page.has("subject") ? page.get("subject").getAsString() : "";
            // Results are passed as arguments and assigned on the main thread inside show.
            main.post(() -> show(subject, pageData, found));
        } catch (Exception e) {
            // Any failure, from the token, the network or the JSON, shows this one message, and
            // the sign button stays disabled.
            main.post(() -> statusText.setText(R.string.isg_page_error));
        }
    }

    private void show(String subject, byte[] pageData, List<X509Certificate> found) {
        data = pageData;
        subjectText.setText(subject);
        // Cleared before filling, so index i in the list matches the button tagged i.
        certificates.clear();
        certificates.addAll(found);
        for (int i = 0; i < found.size(); i++) {
            RadioButton button = new RadioButton(this);
            button.setId(View.generateViewId());
            // The index tag is how sign maps the checked button back to its certificate.
            button.setTag(i);
            button.setText(CertUtils.getSubjectName(found.get(i)));
            certificateGroup.addView(button);
            // The first certificate is checked by default, so a sign press always finds a
            // selection while the list is not empty.
            if (i == 0) {
                certificateGroup.check(button.getId());
            }
        }
        if (found.isEmpty()) {
            statusText.setText(R.string.isg_no_certificate);
        } else {
            signButton.setEnabled(true);
        }
    }

    private void sign(View v) {
        ViewUtils.preventDoubleClick(v);
        // With nothing checked the id is -1, no view is found and the press is ignored.
        View checked = certificateGroup.findViewById(certificateGroup.getCheckedRadioButtonId());
        if (checked == null) {
            return;
        }
        X509Certificate certificate = certificates.get((Integer) checked.getTag());
        // The PIN is read and passed through normalizeDigits on the main thread before the task is
        // queued, since the worker must not read views.
        String pin = ViewUtils.normalizeDigits(pinEdit.getText().toString());
        worker.execute(() -> {
            String status;
            boolean done = false;
            try {
                TokenManager token = new TokenManager(this);
                int result = token.verifyPin(pin);
                // Only a successful PIN check reaches the private key; every other code ends in
                // one of the two messages below.
                if (result == PinResult.SUCCESSFUL.getCode()) {
                    Signature signer = Signature.getInstance("SHA256withRSA");
                    signer.initSign(token.getPrivateKey(certificate));
                    // The key is already bound to the signer by initSign before resetUserPin runs;
                    // update and sign then use that signer.
                    token.resetUserPin();
                    signer.update(data);
                    JsonObject body = new JsonObject();
                    // Both values are Base64 without line breaks: the certificate's DER encoding
                    // and the raw signature.
                    body.addProperty("certificate", Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP));
                    body.addProperty("signature", Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
                    try (Response response = client.newCall(new Request.Builder().url(ServerConfig.url(url))
                            .post(RequestBody.create(body.toString(), JSON)).build()).execute()) {
                        JsonObject answer = JsonParser.parseString(response.body().string()).getAsJsonObject();
                        // Success needs both a 2xx status and isSuccess true; a body without
                        // isSuccess throws and is reported as a send error.
                        done = response.isSuccessful() && answer.get("isSuccess").getAsBoolean();
                        // On failure the server's message is preferred; without one the generic
                        // send error is shown.
                        status = done ? getString(R.string.isg_signed)
                                : answer.has("message") ? answer.get("message").getAsString() : getString(R.string.isg_send_error);
                    }
                } else if (result == PinResult.E_PIN_BLOCKED.getCode()) {
                    status = getString(R.string.isg_pin_blocked);
                } else {
                    // The message gets the result code less 90; for example, a result of 93 gives
                    // 3.
                    status = getString(R.string.isg_wrong_pin, result - 90);
                }
            } catch (Exception e) {
                status = getString(R.string.isg_send_error);
            }
            // Copied to effectively final locals because the lambda posted to the main thread
            // cannot capture the reassigned variables.
            String text = status;
            boolean signed = done;
            main.post(() -> finishSigning(text, signed));
        });
    }

    private void finishSigning(String text, boolean signed) {
        statusText.setText(text);
        // On failure the screen stays open with the status, the PIN field and the selection, so
        // the user can try again.
        if (signed) {
            signButton.setEnabled(false);
            if (launchedFromIntent) {
                // Moves the whole task behind other tasks, so the app that sent the request is
                // shown again.
                moveTaskToBack(true);
            }
            finish();
        }
    }

    /** The certificates in the token's file A010. */
    private List<X509Certificate> tokenCertificates() throws Exception {
        // The applet is opened before its certificates are read; on failure the exception reaches
        // load's catch.
        GidsApplet applet = GidsApplet.getInstance(this);
        applet.open();
        return applet.readCertificates();
    }
}
