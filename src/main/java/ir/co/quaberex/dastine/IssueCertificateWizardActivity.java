/*
 * Drives a certificate-issuing wizard by swapping fragments in the single issueCertPlaceholder
 * container according to how the activity is started or handed a new intent. onCreate and
 * onNewIntent look at the intent: an NFC tech-discovered action goes to the NFC reader, and an
 * intent with a "token" extra is parsed as a dot-separated token whose middle segment is Base64
 * JSON. That token is checked with SHA1withRSA against the certificate in the raw face resource,
 * and its ResultCode chooses the success or failure step. In onNewIntent, a placeholder signature
 * routes the token to a PaymentTokenManager, which answers through the main-looper handler. A
 * verified face result also posts a signed approval request with Volley.
 */
package ir.co.quaberex.dastine;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.navigation.NavigationView;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import ir.co.quaberex.dastine.model.webservice.results.GetPaymentTokenResult;
import ir.co.quaberex.dastine.util.AppConfig;
import ir.co.quaberex.dastine.util.AppStorage;
import ir.co.quaberex.dastine.util.ViewUtils;
import ir.co.quaberex.dastine.util.ServerConfig;
import ir.co.quaberex.dastinelib.Crypto;
import ir.co.quaberex.dastinelib.CertificateSerializer;
import ir.co.quaberex.dastinemodule.App;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import encoding.Base64Codec;

import ui.feedback.SnackbarUtils;

import ui.dialog.StatusBarUtils;
import ui.dialog.SuccessTwoButtonDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends DrawerActivity, whose initViews onCreate calls only after the layout is set, so the
 * drawer views exist when it runs.
 */
public class IssueCertificateWizardActivity extends DrawerActivity {
    /**
     * Built in onCreate on the main looper and passed to PaymentTokenManager, so payment answers
     * arrive on the UI thread.
     */
    Handler handler;
    /**
     * Shared transaction that onCreate, onNewIntent and each handler message begin anew;
     * showFaceAuthFragment, handleFaceAuthToken's error branch and onCreate's default branch
     * commit it, and a FragmentTransaction can be committed only once, so each of them needs a
     * fresh begin first.
     */
    FragmentTransaction fragmentTransaction;
    /**
     * Created lazily by handleFaceAuthToken on the first payment token and reused afterwards.
     */
    PaymentTokenManager paymentTokenManager;
    FaceAuthFragment faceAuthFragment;
    GetPaymentTokenResult paymentTokenResult = null;
    View moreButton;
    NavigationView navigationView;
    /**
     * Value of the hasNfcKey extra, taken from saved state on recreation or from the launch
     * intent; "false" when the launch intent has no extras.
     */
    private String source;
    DrawerLayout drawerLayout;
    public String flag = "false";
    FragmentManager fragmentManager;
    public String certificateToken;
    /**
     * Replaced on each showProgressDialog call, so dismissProgressDialog closes only the most
     * recent dialog.
     */
    ProgressDialog progressDialog;
    /**
     * App.crypto, read in onCreate; handleNfcIntent uses its NFC reader.
     */
    Crypto crypto;

    /**
     * Needs showProgressDialog to have run first, otherwise the field is still null; both Volley
     * listeners in sendRequestApprove call it.
     */
    private void dismissProgressDialog() {
        progressDialog.cancel();
    }

    /**
     * Turns the DER bytes from extractBase64Section into an X509Certificate; malformed bytes raise
     * CertificateException to the caller.
     */
    protected static X509Certificate parseCertificate(byte[] xmlResult) throws CertificateException {
        final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        return (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(xmlResult));
    }

    /**
     * Takes the text between the first start marker and the following end marker and
     * Base64-decodes it; for "-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----" the
     * body "\nMIIB\n" is decoded. With no start marker, split leaves one element and [1] throws
     * ArrayIndexOutOfBoundsException.
     */
    protected static byte[] extractBase64Section(byte[] buf, String start, String end) {
        // Bytes become text with the platform default charset; PEM text is ASCII, so any of the
        // usual defaults gives the same markers.
        String certPEM = new String(buf);
        String certificate = certPEM.split(start)[1].split(end)[0];
        // android.util.Base64 is used from API 26 on, the bundled codec before that
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Base64.decode(certificate, Base64.DEFAULT);
        } else {
            return Base64Codec.decode(certificate.getBytes());
        }
    }

    /**
     * Handles the payment-style token from onNewIntent: decodes the payload JSON, confirms the
     * payment when status is "0", and otherwise shows ErrorFragment through the shared
     * transaction, which onNewIntent has just begun.
     */
    private void handleFaceAuthToken(String token) {
        try {
            // split takes a regex, so the dot is escaped; an unescaped "." would match every
            // character and leave an empty array.
            String[] splitParts = token.split("\\.");
            Crypto.decodeSegment(splitParts[1]);
            byte[] decodedBytes;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The payload segment uses the URL-safe alphabet ('-' and '_'), hence URL_SAFE
                // rather than DEFAULT.
                decodedBytes = Base64.decode(splitParts[1], Base64.URL_SAFE);
            } else {
                decodedBytes = Base64Codec.decode(splitParts[1].getBytes());
            }
            String decodedString = new String(decodedBytes, StandardCharsets.UTF_8);
            JSONObject jsonObject = new JSONObject(decodedString);
            new StringBuilder().append("Face auth response: ").append(jsonObject);

            // The manager gets the activity and the handler, so its confirmPayment result comes
            // back as message 12 or another code.
            if (paymentTokenManager == null) {
                paymentTokenManager = new PaymentTokenManager("PAYMENT_CLIENT_ID", IssueCertificateWizardActivity.this, handler);
            }

            String paymentResultCode = jsonObject.getString("status");
            // Only the exact string "0" leads to confirmPayment; any other status, including a
            // missing-but-empty one, goes to ErrorFragment.
            if ("0".equals(paymentResultCode)) {
                // Price comes from the stored certificate profile; OrderId and Token must be in
                // the payload, or getString throws into the catch below.
                paymentTokenManager.confirmPayment(AppStorage.getCertificateProfile(this).getPrice(), jsonObject.getString("OrderId"), jsonObject.getString("Token"));
            } else {
                ErrorFragment errorFragment = new ErrorFragment();
                fragmentTransaction.replace(R.id.issueCertPlaceholder, errorFragment);
                fragmentTransaction.commit();
            }
        } catch (Exception e) {
            // Any failure in parsing (fewer than two segments, bad Base64, bad JSON, missing key)
            // leaves the wizard for CertificateActivity and closes it.
            startActivity(new Intent(getApplicationContext(), CertificateActivity.class));
            finish();
        }
    }

    /**
     * Builds a new non-cancelable, indeterminate dialog each call, dimming the window behind it to
     * 30%.
     */
    private void showProgressDialog(String message) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setDimAmount(0.3f);
        }
        progressDialog.show();
    }

    /**
     * Disables the tapped view for 500 ms, so a second tap within that window does nothing.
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
     * Commits the shared transaction, so the caller must begin it first; the handler and
     * onNewIntent do so just before calling.
     */
    public void showFaceAuthFragment() {
        faceAuthFragment = new FaceAuthFragment();
        fragmentTransaction.replace(R.id.issueCertPlaceholder, faceAuthFragment);
        fragmentTransaction.commit();
    }

    /**
     * Uses its own transaction, so it works whatever state the shared one is in; SOURCE and
     * HAS_CARD are passed as serializable strings.
     */
    public void showNfcFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment nfcFragment = new NfcFragment();
        Bundle args = new Bundle();
        args.putSerializable("SOURCE", "NFC_DETECTED");
        args.putSerializable("HAS_CARD", "true");
        nfcFragment.setArguments(args);
        fragmentTransaction.replace(R.id.issueCertPlaceholder, nfcFragment);
        fragmentTransaction.commit();
    }

    /**
     * Uses its own transaction, which is why error paths everywhere can call it after the shared
     * transaction is already committed.
     */
    public void showFailureFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        FailureFragment failureFragment = new FailureFragment();
        fragmentTransaction.replace(R.id.issueCertPlaceholder, failureFragment);
        fragmentTransaction.commit();
    }

    /**
     * Reads the raw face resource with one read into a 2048-byte buffer, so the PEM text has to
     * fit in that size.
     */
    public X509Certificate loadFaceCertificate() throws IOException, CertificateException {
        InputStream inputStream = App.context.getResources().openRawResource(R.raw.face);
        byte[] buffer = new byte[2048];
        inputStream.read(buffer);
        inputStream.close();
        String begin = "-----BEGIN CERTIFICATE-----";
        String end = "-----END CERTIFICATE-----";
        buffer = extractBase64Section(buffer, begin, end);
        return parseCertificate(buffer);
    }

    /**
     * Posts the approval for a verified face check, signing nationalId + OTC + approver; with
     * "123", "A9" and approver "X - 3.14.10" the signed text is "123A9X - 3.14.10".
     */
    public void sendRequestApprove(final String pNationalId, final String pOTC, final String pOrderId) throws JSONException {
        showProgressDialog("در حال ثبت وضعیت احراز هویت...");
        String url = "https://api.issuer.example" + "/api/RequestApprove";
        // The approver string is part of both the signed message and the body, so the two must
        // stay identical.
        String approver = ViewUtils.getApplicationName(getApplicationContext()) + " - 3.14.10";
        String messageToSign = pNationalId + pOTC + approver;
        new StringBuilder().append("messageToSign: ").append(messageToSign);
        byte[] messageToSignBytes = messageToSign.getBytes(StandardCharsets.UTF_8);
        ViewUtils viewUtils = new ViewUtils();
        // UTF-8 bytes of the concatenation are signed by ViewUtils.sign, and the result goes in
        // the "sign" field.
        String sign = viewUtils.sign(messageToSignBytes);
        // Each value is set on its own so that it is escaped inside the JSON body
        JSONObject requestBody = new JSONObject();
        // The customer code is the fixed prefix joined to the stored license value.
        requestBody.put("customercode", "CUSTOMER_CODE-" + AppStorage.getLicense2(this));
        requestBody.put("nationalCode", pNationalId);
        requestBody.put("trackingCode", pOTC);
        requestBody.put("approver", approver);
        requestBody.put("orderId", pOrderId);
        requestBody.put("sign", sign);
        new StringBuilder().append("requestApprove req: ").append(requestBody);
        // The raw Listener hands back an Object, so the response is cast to JSONObject before use.
        Request jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, ServerConfig.url(url), requestBody,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {

                        onRequestApproveResponse((JSONObject) response);
                    }

                    // Closes the progress dialog and reads nothing from the answer; the success
                    // step is already shown by the caller.
                    public void onRequestApproveResponse(JSONObject response) {
                        dismissProgressDialog();
                        new StringBuilder().append("onResponse requestApprove: ").append(response);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                // The identity check is not on record, so the success step gives way.
                showFailureFragment();
            }
        }) {

            @Override
            public Map getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json;charset=UTF-8");
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        // A new request queue is made for each call.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        jsonObjectRequest.toString();
        // 90-second timeout with one retry; Volley grows the timeout by the 1.0 multiplier, so the
        // retry waits up to 180 s before the error listener runs.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(90000, 1, 1.0f));
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Verifies the token text as UTF-16LE bytes passed through CertificateSerializer.encode
     * against the decoded signature with the certificate's public key; a mismatch returns false,
     * while a bad key or signature format throws.
     */
    public boolean verifySignature(String inbox, String sign, X509Certificate certificate) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        byte[] willCryptFileBuff = CertificateSerializer.encode(inbox.getBytes(StandardCharsets.UTF_16LE));
        byte[] signedFileBuff = CertificateSerializer.decode(sign);
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(certificate);
        sig.update(willCryptFileBuff);
        return sig.verify(signedFileBuff);
    }

    /**
     * Own transaction, as in the other show methods; onNewIntent uses it when there is no result
     * intent.
     */
    public void showIdentityFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        IdentityFragment nfcFragment = new IdentityFragment();
        fragmentTransaction.replace(R.id.issueCertPlaceholder, nfcFragment);
        fragmentTransaction.commit();
    }

    /**
     * setIntent comes first so that later getIntent calls see the tag intent; the return value is
     * the reader's verdict on the tag.
     */
    public boolean handleNfcIntent(Intent intent) {
        this.setIntent(intent);
        return crypto.getNfcReader().handleTagIntent(intent);
    }

    /**
     * finish follows startActivity, so the wizard leaves the back stack once the certificates
     * screen opens.
     */
    public void openIdinCertificates() {
        Intent intent = new Intent(this, IdinCertificates.class);
        startActivity(intent);
        finish();
    }

    /**
     * Back never leaves directly: a two-button dialog asks first, and only its OK button opens
     * CertificateActivity and finishes the wizard.
     */
    @Override
    public void onBackPressed() {
        // One-element holder lets the anonymous listeners below reach the dialog to dismiss it.
        final SuccessTwoButtonDialog[] d = new SuccessTwoButtonDialog[1];
        d[0] = new SuccessTwoButtonDialog(this, "توجه", "آیا مایلید به صفحه مدیریت گواهی ها منتقل شوید؟", "خیر", "بله");
        d[0].getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards the button against a double tap that would start CertificateActivity
                // twice.
                preventTwoClick(v);
                Intent intent = new Intent(getApplicationContext(), CertificateActivity.class);
                startActivity(intent);
                d[0].dismiss();
                IssueCertificateWizardActivity.this.finish();
            }
        });
        d[0].getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventTwoClick(v);
                d[0].dismiss();
            }
        });
        d[0].show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews and the findViewById calls below.
        setContentView(R.layout.activity_issue_certificate_wizard);
        StatusBarUtils.setLightStatusBar(this, true);
        super.initViews();
        // Installs the default font for inflated views through Calligraphy.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/desired_font.ttf")
                        .setFontAttrId(R.attr.fontPath).build())).build());
        drawerLayout = findViewById(R.id.drawerLayout);
        fragmentManager = getSupportFragmentManager();
        // Begun here for the default branch below, which commits it.
        fragmentTransaction = fragmentManager.beginTransaction();
        crypto = App.crypto;
        // confirmPayment's answer: 12 confirmed (on to the identity step), 11 not
        handler = new Handler(Looper.getMainLooper(), msg -> {
            // Each message begins its own transaction, since the previous one may already be
            // committed.
            fragmentTransaction = fragmentManager.beginTransaction();
            if (msg.what == 12) {
                showFaceAuthFragment();
            } else {
                fragmentTransaction.replace(R.id.issueCertPlaceholder, new ErrorFragment());
                fragmentTransaction.commit();
            }
            return true;
        });
        // On recreation the saved state wins over the intent extras.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                source = "false";
            } else {
                source = extras.getString(CertificateActivity.hasNfcKey);
            }
        } else {
            source = (String) savedInstanceState.getSerializable(CertificateActivity.hasNfcKey);
        }
        Intent intent = getIntent();
        try {
            // The NFC intent is handled first; only a tag the reader accepts opens the
            // certificates list and finishes this activity.
            if (getIntent().getAction() != null && getIntent().getAction().equals("android.nfc.action.TECH_DISCOVERED")) {
                if (handleNfcIntent(intent)) {
                    openIdinCertificates();
                }
            } else if (intent != null && IssueCertificateWizardActivity.class.getName().equals(intent.getAction())) {
                try {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        String token = extras.getString("token");
                        new StringBuilder().append("Returned token: ").append(token);
                        // A missing token or signature ends in the failure step before any
                        // decoding.
                        if (token == null) {
                            showFailureFragment();
                            return;
                        }
                        // Payload is segment [1]; a token without a dot throws here and the catch
                        // below shows failure.
                        String[] splitParts = token.split("\\.");
                        byte[] decodedBytes;
                        Crypto.decodeSegment(splitParts[1]);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            decodedBytes = Base64.decode(splitParts[1], Base64.URL_SAFE);
                        } else {
                            decodedBytes = Base64Codec.decode(splitParts[1].getBytes());
                        }
                        String decodedString = new String(decodedBytes, StandardCharsets.UTF_8);
                        JSONObject jsonObject = new JSONObject(decodedString);
                        String resultCode = jsonObject.getString("ResultCode");
                        String resultMessage = jsonObject.getString("ResultMessage");
                        String tokenSignature = extras.getString("tokenSignature");
                        if (tokenSignature == null) {
                            showFailureFragment();
                            return;
                        }
                        // The signature is checked over the whole token string, not only the
                        // decoded payload.
                        X509Certificate faceCertificate = loadFaceCertificate();
                        new StringBuilder().append("Certificate:").append(faceCertificate.toString());
                        boolean tokenVerificationResult = verifySignature(token, tokenSignature, faceCertificate);
                        new StringBuilder().append("tokenVerificationResult: ").append(tokenVerificationResult);
                        if (!tokenVerificationResult) {
                            SnackbarUtils.showSnackbar(IssueCertificateWizardActivity.this, "خطا در احراز صحت پیام", drawerLayout, R.drawable.snackbar_red_bg);
                            showFailureFragment();
                            return;
                        }

                        // Only ResultCode "1" counts as success; any other code shows its
                        // ResultMessage and the failure step.
                        if ("1".equals(resultCode)) {
                            showSuccessFragment();
                        } else {
                            SnackbarUtils.showSnackbar(IssueCertificateWizardActivity.this, resultMessage, drawerLayout, R.drawable.snackbar_red_bg);
                            showFailureFragment();
                        }
                    } else {
                        showFailureFragment();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showFailureFragment();
                }
            } else {
                // a new request starts with the person's data (its back leaves the wizard)
                fragmentTransaction.replace(R.id.issueCertPlaceholder, new PersonInfoFragment());
                fragmentTransaction.commit();
            }
        } catch (Exception e) {
            e.toString();
            showFailureFragment();
        }
        // The drawer wiring comes after routing, so the early returns in the token branch skip it.
        navigationView = findViewById(R.id.navigationView);
        moreButton = findViewById(R.id.btn_more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.openDrawer(navigationView, true);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
        new StringBuilder().append("On New INTENT: ").append(intent);
        fragmentManager = getSupportFragmentManager();
        // Fresh shared transaction for the branches below that commit it or call methods that do.
        fragmentTransaction = fragmentManager.beginTransaction();
        Intent resultIntent = getIntent();
        try {
            if (resultIntent != null) {
                try {
                    Bundle resultExtras = resultIntent.getExtras();
                    // Here an accepted tag shows the NFC fragment inside the wizard, unlike
                    // onCreate, which leaves for the certificates list.
                    if (getIntent().getAction() != null && getIntent().getAction().equals("android.nfc.action.TECH_DISCOVERED")) {
                        if (handleNfcIntent(intent)) {
                            showNfcFragment();
                        }
                    } else if (resultIntent.getExtras() != null && resultIntent.getExtras().getString("token") != null) {
                        String eKycToken = resultExtras.getString("token");
                        new StringBuilder().append("EKYC token: ").append(eKycToken);
                        String tokenSignature = resultExtras.getString("tokenSignature");
                        // A signature exactly equal to this literal marks a payment token, which
                        // goes to handleFaceAuthToken instead of the signature check.
                        String emptySign = "{tokenSignature}";
                        // A missing tokenSignature throws here and ends in the failure step
                        // through the catch below.
                        if (tokenSignature.equals(emptySign)) {
                            try {
                                handleFaceAuthToken(eKycToken);
                            } catch (Exception e) {
                                ErrorFragment errorFragment = new ErrorFragment();
                                fragmentTransaction.replace(R.id.issueCertPlaceholder, errorFragment);
                                fragmentTransaction.commit();
                            }
                            return;
                        }
                        if (eKycToken == null) {
                            FailureFragment failureFragment = new FailureFragment();
                            fragmentTransaction.replace(R.id.issueCertPlaceholder, failureFragment);
                            fragmentTransaction.commit();
                            return;
                        }
                        // Payload JSON must hold ResultCode, ResultMessage and Token, or getString
                        // throws into the catch.
                        String[] splitParts = eKycToken.split("\\.");
                        byte[] decodedBytes;
                        Crypto.decodeSegment(splitParts[1]);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            decodedBytes = Base64.decode(splitParts[1], Base64.URL_SAFE);
                        } else {
                            decodedBytes = Base64Codec.decode(splitParts[1].getBytes());
                        }
                        String decodedString = new String(decodedBytes, StandardCharsets.UTF_8);
                        JSONObject jsonObject = new JSONObject(decodedString);
                        new StringBuilder().append("Face auth response: ").append(jsonObject);
                        String resultCode = jsonObject.getString("ResultCode");
                        String resultMessage = jsonObject.getString("ResultMessage");
                        X509Certificate certificate = loadFaceCertificate();
                        // Verification comes before Token is read, so an unverified token never
                        // reaches the approval request.
                        boolean tokenVerificationResult = verifySignature(eKycToken, tokenSignature, certificate);
                        new StringBuilder().append("tokenVerificationResult: ").append(tokenVerificationResult);
                        if (!tokenVerificationResult) {
                            SnackbarUtils.showSnackbar(IssueCertificateWizardActivity.this, "خطا در احراز صحت پیام", drawerLayout, R.drawable.snackbar_red_bg);
                            FailureFragment failureFragment = new FailureFragment();
                            fragmentTransaction.replace(R.id.issueCertPlaceholder, failureFragment);
                            fragmentTransaction.commit();
                            return;
                        }
                        // Token is itself a dot-separated token; its payload carries the orderId
                        // sent with the approval.
                        String inboxToken = jsonObject.getString("Token");
                        String[] inboxParts = inboxToken.split("\\.");
                        byte[] inboxBytes;
                        Crypto.decodeSegment(inboxParts[1]);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            inboxBytes = Base64.decode(inboxParts[1], Base64.URL_SAFE);
                        } else {
                            inboxBytes = Base64Codec.decode(inboxParts[1].getBytes());
                        }
                        String inboxString = new String(inboxBytes, StandardCharsets.UTF_8);
                        JSONObject inboxJsonObj = new JSONObject(inboxString);
                        new StringBuilder().append("Inbox token: ").append(inboxJsonObj);
                        String orderId = inboxJsonObj.getString("orderId");
                        new StringBuilder().append("OrderId: ").append(orderId);
                        // Tracking code and national code come from storage saved by earlier steps
                        // and are the values signed in sendRequestApprove.
                        String trackingCode = AppStorage.getTrackingCode(this);
                        new StringBuilder().append("Tracking Code: ").append(trackingCode);
                        new StringBuilder().append("resultCode: ").append(resultCode);
                        if ("1".equals(resultCode)) {
                            String nationalId = AppStorage.getUserData(IssueCertificateWizardActivity.this).getNationalCode();
                            new StringBuilder().append("NID: ").append(nationalId);
                            new StringBuilder().append("trackingCode: ").append(trackingCode);
                            // The request runs asynchronously, so the success step below appears
                            // before the server answers; a request error later replaces it with
                            // the failure step.
                            sendRequestApprove(nationalId, trackingCode, orderId);
                            SuccessFragment successFragment = new SuccessFragment();
                            fragmentTransaction.replace(R.id.issueCertPlaceholder, successFragment);
                            fragmentTransaction.commit();

                        } else {
                            SnackbarUtils.showSnackbar(IssueCertificateWizardActivity.this, resultMessage, drawerLayout, R.drawable.snackbar_red_bg);
                            FailureFragment failureFragment = new FailureFragment();
                            fragmentTransaction.replace(R.id.issueCertPlaceholder, failureFragment);
                            fragmentTransaction.commit();
                        }

                    } else {
                        // No NFC action and no token: the wizard goes on to the face check.
                        showFaceAuthFragment();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showFailureFragment();
                }
            } else {
                showIdentityFragment();
            }
        } catch (Exception ex) {
            ex.toString();
            showFailureFragment();
        }
    }


    /**
     * Own transaction, as in the other show methods; onCreate's token branch calls it when
     * ResultCode is "1".
     */
    public void showSuccessFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        SuccessFragment successFragment = new SuccessFragment();
        fragmentTransaction.replace(R.id.issueCertPlaceholder, successFragment);
        fragmentTransaction.commit();
    }
}
