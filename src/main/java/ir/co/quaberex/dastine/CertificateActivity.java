/*
 * Shows the certificates held on the token and in local storage, and drives activation, revocation
 * and deletion of the one the user taps. reloadCertificates merges stored, not-yet-active entries
 * with certificates parsed from token records, marks revoked ones and hands the list to the
 * recycler adapter, whose rows call selectCertificate. Each action follows the same chain: a
 * confirm dialog calls requestDeviceAuth with a request code (1234 revoke, 1235 activate, 1236
 * delete), a successful device-credential check comes back through onActivityResult, which opens
 * the PIN dialog, and verifyPin then runs the matching action. All steps act on the shared
 * selectedCertificate field, so it must be set before the chain starts.
 */
package ir.co.quaberex.dastine;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import ir.co.quaberex.dastine.model.GenericRecyclerAdapter;
import ir.co.quaberex.dastine.model.RevokedCerts;
import ir.co.quaberex.dastine.model.Section;
import ir.co.quaberex.dastine.model.webservice.ActivationApi;
import ir.co.quaberex.dastine.model.webservice.Body;
import ir.co.quaberex.dastine.model.webservice.RetrofitHelper;
import ir.co.quaberex.dastine.util.AppConfig;
import ir.co.quaberex.dastine.util.AppStorage;
import ir.co.quaberex.dastine.util.AutoPlayPrefs;
import ir.co.quaberex.dastine.util.ViewUtils;
import ir.co.quaberex.dastine.util.ServerConfig;
import ir.co.quaberex.dastinemodule.views.CertItem;
import ir.co.quaberex.dastinelib.CertificateSerializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;

import javax.crypto.NoSuchPaddingException;

import ui.dialog.ErrorDialog;
import ui.dialog.RevocationAlertDialog;
import ui.dialog.StatusBarUtils;
import ui.dialog.SuccessDialog;
import ui.dialog.SuccessOneButtonDialog;
import ui.dialog.SuccessTwoButtonDialog;
import ui.feedback.SnackbarUtils;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

import vkeyone.CardException;
import vkeyone.CertUtils;
import vkeyone.GidsApplet;
import vkeyone.InactiveCertificates;
import vkeyone.PinResult;
import vkeyone.Record;
import vkeyone.TokenException;
import vkeyone.TokenManager;
import vkeyone.TokenType;
import vkeyone.UserData;
import vkeyone.X509Certificate2;

/**
 * Holds the selection and the two stored certificate lists as fields, because the chain of dialogs
 * and activity results that carries out an action spans several callbacks.
 */
public class CertificateActivity extends DrawerActivity {
    public static String hasNfcKey = "HAS_NFC";
    private TokenManager tokenManager;
    Button activationButton;
    AppCompatImageView hintImageView;
    Button revokeButton;
    /**
     * The certificate the next activation, revocation or deletion acts on; set by
     * selectCertificate and again by each confirm method.
     */
    X509Certificate2 selectedCertificate;
    View moreButton;
    DrawerLayout drawerLayout;
    /**
     * Set on each reloadCertificates call; issueCertificate checks it to see whether the token is
     * initialized, so it relies on onResume having run first.
     */
    private GidsApplet gidsApplet;
    NavigationView navigationView;
    GenericRecyclerAdapter certAdapter = new GenericRecyclerAdapter();
    RecyclerView certRecycler;
    /**
     * Passed through CertUtils.parseFileId to choose which token file reloadCertificates reads
     * records from.
     */
    String cardId = "A010";
    ProgressDialog progressDialog;
    ExtendedFloatingActionButton certFab;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    /**
     * Stored entries that are listed alongside the token's own certificates; activation and
     * deletion remove the matching entry by serial number and save the list again.
     */
    InactiveCertificates inactiveCerts = null;
    /**
     * Serialized forms of certificates that the server confirmed as revoked; isRevoked checks
     * membership in this set.
     */
    RevokedCerts revokedCerts = null;
    /**
     * Replaced by every showLoading call; the revocation callbacks cancel whichever dialog was
     * shown last.
     */
    ProgressDialog loadingDialog;

    /**
     * Activates the selected certificate on the token, then removes it from the stored inactive
     * list, reloads the view, reports receipt to the server and shows a success dialog; any other
     * status word from the token shows an error dialog instead.
     */
    private void activateCertificate() throws IOException, CertificateEncodingException, DataFormatException, TokenException {
        // -28672 is the 0x9000 success status word of the token
        if (this.tokenManager.activateCertificate(this.selectedCertificate) == -28672) {
            // Matches by serial number rather than by object identity, since the stored entry and
            // the selected one can be different objects. The loop breaks right after the removal,
            // because going on with an iterator after a direct list removal would throw
            // ConcurrentModificationException.
            Iterator<X509Certificate2> it = this.inactiveCerts.getCerts().iterator();
            while (true) {
                if (it.hasNext()) {
                    X509Certificate2 next = it.next();
                    if (this.selectedCertificate.getCertificate().getSerialNumber().equals(next.getCertificate().getSerialNumber())) {
                        this.inactiveCerts.getCerts().remove(next);
                        saveInactiveCerts(this.inactiveCerts);
                        break;
                    }
                } else {
                    // Reached when no stored entry has the selected serial; the method then ends
                    // without reloading, confirming receipt or showing a dialog.
                    return;
                }
            }
            // Reloads before confirmCertificateReceipt, which still reads selectedCertificate;
            // that field is not cleared by the reload.
            reloadCertificates();
            confirmCertificateReceipt();
            final SuccessDialog successDialog = new SuccessDialog(this, "پایان فرایند", "فعال سازی با موفقیت انجام شد.", "ادامه");
            successDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewUtils.preventDoubleClick(view);
                    successDialog.dismiss();
                }
            });
            successDialog.show();
            return;
        }
        final ErrorDialog errorDialog = new ErrorDialog(this, "پایان فرایند", "فعال سازی با خطا مواجه شد.", "متوجه شدم");
        errorDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.preventDoubleClick(view);
                errorDialog.dismiss();
            }
        });
        errorDialog.show();
    }

    private void hideKeyboard(View view) {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The dialog cannot be cancelled by the user, so every path that calls this has to cancel
     * loadingDialog itself.
     */
    private void showLoading(String message) {
        this.loadingDialog = new ProgressDialog(this);
        this.loadingDialog.setCancelable(false);
        this.loadingDialog.setMessage(message);
        this.loadingDialog.setIndeterminate(true);
        if (this.loadingDialog.getWindow() != null) {
            this.loadingDialog.getWindow().setDimAmount(0.3f);
        }
        this.loadingDialog.show();
    }

    /**
     * Decodes the input with CertUtils.decode, signs those bytes with SHA1withRSA under the given
     * key and returns the signature through CertUtils.encode.
     */
    private String signData(PrivateKey privateKey, String base64Data) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(privateKey);
        signature.update(CertUtils.decode(base64Data));
        return CertUtils.encode(signature.sign());
    }

    private RevokedCerts loadRevokedCerts() throws IOException, ClassNotFoundException {
        return AppStorage.getRevokedCerts(this);
    }

    /**
     * Row tap handler: records the selection, rebuilds the list sections from the same list and
     * shows only the action buttons that apply to the tapped certificate.
     */
    private void selectCertificate(List list, X509Certificate2 x509Certificate2) {
        this.selectedCertificate = x509Certificate2;
        refreshCertList(list);
        // the tapped row's actions: activate an issued one, revoke an active one not yet revoked, delete either
        this.activationButton.setVisibility(x509Certificate2.isActive() ? View.GONE : View.VISIBLE);
        this.revokeButton.setVisibility(x509Certificate2.isActive() && !x509Certificate2.isRevoked() ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnDelete).setVisibility(View.VISIBLE);
    }

    private static void startPlayer(MediaPlayer mediaPlayer) {
        SoundPlayer.getPlayer().start();
    }

    /**
     * Compares the certificate's serialized string against the stored revoked set, so revokedCerts
     * must be loaded before this is called.
     */
    private boolean isRevoked(X509Certificate x509Certificate) {
        return this.revokedCerts.getCerts().contains(CertificateSerializer.serialize(x509Certificate));
    }

    private InactiveCertificates loadInactiveCerts() throws IOException, ClassNotFoundException {
        return AppStorage.getInactiveCertificates(this);
    }

    /**
     * Builds a row view whose tap callback selects that row's certificate within the list it was
     * built from.
     */
    private CertItem createCertItem(final List list, final Context context) {
        return new CertItem(context, certificate -> selectCertificate(list, (X509Certificate2) certificate));
    }

    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Runs when OK is pressed in the PIN dialog. It checks for an empty PIN, checks that the token
     * is initialized, verifies the PIN, then maps the token's result code either to one of the
     * three actions or to a message.
     */
    private void verifyPin(TextInputEditText textInputEditText, Dialog dialog, final EditText editText, final int requestCode, View view) {
        hideKeyboard(view);
        // An empty PIN stops here with a snackbar and leaves the dialog open for another try.
        if (textInputEditText.getText().toString().length() == 0 || textInputEditText.getText().toString() == null || textInputEditText.getText().toString() == "") {
            SnackbarUtils.showSnackbar(this, "رمزکاربری وارد نشده است", this.drawerLayout, R.drawable.snackbar_red_bg);
            return;
        }
        TokenManager tokenManager = null;
        try {
            // A fresh TokenManager is made for the initialization check and PIN verification,
            // while the actions that follow use the instance created in onCreate.
            tokenManager = new TokenManager(getApplicationContext());
            if (!tokenManager.isInitialized()) {
                SnackbarUtils.showSnackbar(this, "توکن بازنشانی اولیه نشده است!", this.drawerLayout, R.drawable.snackbar_red_bg);
                dialog.dismiss();
                return;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        int pinResult;
        try {
            pinResult = tokenManager.verifyPin(editText.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
            SnackbarUtils.showSnackbar(this, "عملیات با خطا مواجه شد", this.drawerLayout, R.drawable.snackbar_red_bg);
            return;
        }
        // The PIN dialog is dismissed before the action runs, so an exception thrown by the action
        // only shows the error snackbar.
        if (pinResult == PinResult.SUCCESSFUL.getCode()) {
            SnackbarUtils.showSnackbar(this, "احراز صحت رمز کاربری با موفقیت انجام شد", this.drawerLayout, R.drawable.snackbar_green_bg);
            dialog.dismiss();
            try {
                // Dispatches on the request code carried through requestDeviceAuth,
                // onActivityResult and showPinDialog; any other code does nothing.
                if (requestCode == 1235) {
                    activateCertificate();
                } else if (requestCode == 1236) {
                    removeCertificate();
                } else if (requestCode == 1234) {
                    revokeCertificate();
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
                SnackbarUtils.showSnackbar(this, "عملیات با خطا مواجه شد", this.drawerLayout, R.drawable.snackbar_red_bg);
                return;
            }
        }
        if (pinResult == PinResult.E_PIN_BLOCKED.getCode()) {
            SnackbarUtils.showSnackbar(this, "رمز کاربری مسدود گردید", this.drawerLayout, R.drawable.snackbar_red_bg);
            return;
        }
        // the last digit holds the number of remaining tries
        int triesLeft = pinResult % 10;
        // For example, a result of 90 gives 90 % 10 = 0 tries left and is treated as a blocked
        // PIN.
        if (triesLeft == 0) {
            SnackbarUtils.showSnackbar(this, "رمز کاربری مسدود گردید", this.drawerLayout, R.drawable.snackbar_red_bg);
            return;
        }
        // Only results whose tens part is 9 count as a wrong PIN: 92 gives 92 / 10 = 9 and shows 2
        // remaining tries. A result such as 63 gives 6 and falls through to the generic error.
        if (pinResult / 10 == 9) {
            SnackbarUtils.showSnackbar(this, "رمز کاربری وارد شده صحیح نمی باشد. تعداد دفعات مجاز برای وارد کردن رمزکاربری : " + triesLeft, this.drawerLayout, R.drawable.snackbar_red_bg);
            return;
        }
        SnackbarUtils.showSnackbar(this, "عملیات با خطا مواجه شد", this.drawerLayout, R.drawable.snackbar_red_bg);
    }

    /**
     * Opens the issuance wizard and closes this screen, but only when the token is initialized and
     * a network is connected; otherwise it shows a red snackbar and stays put.
     */
    public void issueCertificate(View view) {
        if (!this.gidsApplet.isInitialized()) {
            SnackbarUtils.showSnackbar(this, "ابتدا توکن را بازنشانی کنید!", this.drawerLayout, R.drawable.snackbar_red_bg);
        } else if (!isNetworkAvailable()) {
            SnackbarUtils.showSnackbar(this, "لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید.!", this.drawerLayout, R.drawable.snackbar_red_bg);
        } else {
            startActivity(new Intent(this, IssueCertificateWizardActivity.class));
            finish();
        }
    }

    /**
     * Resets the adapter with sections built from the list and a row factory bound to that same
     * list; any exception is swallowed and the list simply isn't shown.
     */
    public void displayCertificates(final List list) {
        try {
            this.certAdapter.clearData();
            this.certRecycler.setVisibility(View.VISIBLE);
            this.certAdapter.setSections(Section.CertItem(list));
            this.certAdapter.setCertItemProvider(context -> createCertItem(list, context));
        } catch (Exception unused) {
        }
    }

    /**
     * Builds a signed revocation statement for the selected certificate and posts it to the
     * revocation service. Success, or the server reporting the certificate as already revoked,
     * adds it to the local revoked set and reloads the list.
     */
    public void revokeCertificate() throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateEncodingException, JSONException {
        String assertion = getString(R.string.revocation_assertion);
        UserData userData = AppStorage.getUserData(this);
        // Prefers the stored user's first and last name; without stored user data it falls back to
        // the certificate subject name with the "[Mobile Sign]" tag removed.
        String holderName = userData != null ? userData.getFaFirstName() + " " + userData.getFaLastName() : CertUtils.getSubjectName(this.selectedCertificate.getCertificate()).replace("[Mobile Sign]", "");
        if (holderName != null && !holderName.equals("")) {
            assertion = assertion.replace("*", holderName);
        }
        // The assertion text uses "*" for the holder name and "@" for the serial number, written
        // as hex of CertUtils.serialToBytes.
        String revokeText = assertion.replace("@", CertUtils.bytesToHex(CertUtils.serialToBytes(this.selectedCertificate.getCertificate().getSerialNumber())));
        // Signed with the certificate's own token key over the UTF-16LE bytes of the text; see
        // signText.
        String revokeSignature = signText(revokeText, this.selectedCertificate.getCertificate());
        // A second signature over the encoded certificate, made with the RSA_MASTER key from the
        // Android keystore.
        String signature = signData(getMasterPrivateKey(), CertUtils.encode(this.selectedCertificate.getCertificate().getEncoded()));
        Body body = MyApp.getBody();
        String customercode;
        String license;
        if (body != null) {
            customercode = body.getCustomercode();
            license = body.getLicense();
        } else {
            customercode = null;
            license = null;
        }
        JSONObject requestBody = new JSONObject();
        requestBody.put("certificate", " " + CertUtils.encode(this.selectedCertificate.getCertificate().getEncoded()));
        requestBody.put("signature", " " + signature);
        // Customer code and license are sent as one value joined by "-".
        requestBody.put("customercode", customercode + "-" + license);
        requestBody.put("revokeCertReason", 2);
        requestBody.put("revokerequest", revokeText);
        requestBody.put("revokerequestsign", revokeSignature);
        // Shown before the request is queued; each response and error path below cancels it.
        showLoading(getResources().getString(R.string.loading_message));
        Request<JSONObject> revokeRequest = new JsonObjectRequest(Request.Method.POST, ServerConfig.url("https://api.certservice.example/api/RevokeCertificate"), requestBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                StringBuilder sb = new StringBuilder();
                sb.append("onResponse: ");
                sb.append(response.toString());
                try {
                    // A response without IsSuccess throws JSONException before cancel is reached,
                    // so the catch blocks cancel the dialog themselves.
                    boolean isSuccess = response.getBoolean("IsSuccess");
                    loadingDialog.cancel();
                    if (isSuccess) {
                        // Records the revocation locally, saves it and reloads, so the row's
                        // revoked flag and revoke button reflect it right away.
                        revokedCerts.add(CertificateSerializer.serialize(selectedCertificate.getCertificate()));
                        saveRevokedCerts(revokedCerts);
                        reloadCertificates();
                        SnackbarUtils.showSnackbar(CertificateActivity.this, "گواهی با موفقیت باطل شد.", drawerLayout, R.drawable.snackbar_green_bg);
                        return;
                    }
                    // 1114: the certificate is already revoked on the server
                    if (response.getString("ErrorCode").equals("1114")) {
                        revokedCerts.add(CertificateSerializer.serialize(selectedCertificate.getCertificate()));
                        saveRevokedCerts(revokedCerts);
                        reloadCertificates();
                    }
                    // Every unsuccessful reply shows the server's Description text, including the
                    // already-revoked case handled above.
                    SnackbarUtils.showSnackbar(CertificateActivity.this, response.getString("Description"), drawerLayout, R.drawable.snackbar_green_bg);
                } catch (JSONException e) {
                    SnackbarUtils.showSnackbar(CertificateActivity.this, "ابطال گواهی با خطا مواجه شد!عدم پاسخ صحیح از سمت سرور", drawerLayout, R.drawable.snackbar_red_bg);
                    loadingDialog.cancel();
                    e.printStackTrace();
                } catch (Exception e) {
                    SnackbarUtils.showSnackbar(CertificateActivity.this, "ابطال گواهی با خطا مواجه شد!عدم پاسخ صحیح از سمت سرور", drawerLayout, R.drawable.snackbar_red_bg);
                    loadingDialog.cancel();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                SnackbarUtils.showSnackbar(CertificateActivity.this, "ابطال گواهی با خطا مواجه شد!از سمت سرور پاسخی دریافت نشد", drawerLayout, R.drawable.snackbar_red_bg);
                loadingDialog.cancel();
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public Map getHeaders() {
                HashMap map = new HashMap();
                map.put("Content-Type", "application/json;charset=UTF-8");
                return map;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        revokeRequest.toString();
        // A 90 s timeout with one retry; with a backoff multiplier of 1.0 Volley raises the
        // timeout to 180 s for the retry.
        revokeRequest.setRetryPolicy(new DefaultRetryPolicy(90000, 1, 1.0f));
        requestQueue.add(revokeRequest);
    }

    /**
     * Selects the certificate and shows the revocation warning along with the assertion text;
     * confirming starts device authentication with request code 1234.
     */
    public void confirmRevoke(X509Certificate2 x509Certificate2) throws CertificateEncodingException {
        this.selectedCertificate = x509Certificate2;
        String assertion = getString(R.string.revocation_assertion);
        UserData userData = AppStorage.getUserData(this);
        String holderName = userData != null ? userData.getFaFirstName() + " " + userData.getFaLastName() : CertUtils.getSubjectName(this.selectedCertificate.getCertificate()).replace("[Mobile Sign]", "");
        if (holderName != null && !holderName.equals("")) {
            assertion = assertion.replace("*", holderName);
        }
        CertUtils.bytesToHex(CertUtils.serialToBytes(this.selectedCertificate.getCertificate().getSerialNumber()));
        // Removes the "@" serial placeholder and a fixed phrase from the assertion, so the dialog
        // shows it without a serial number.
        String assertionText = assertion.replace("@", "").replace("به شماره سریال ", "");
        final RevocationAlertDialog revocationAlertDialog = new RevocationAlertDialog(this, "توجه", "در صورت ابطال گواهی امکان استفاده از گواهی از دست خواهد رفت. آیا مایل به ابطال گواهی هستید؟", assertionText, "خیر", "بله");
        revocationAlertDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.preventDoubleClick(view);
                CertificateActivity.this.requestDeviceAuth(1234);
                revocationAlertDialog.dismiss();
            }
        });
        revocationAlertDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.preventDoubleClick(view);
                revocationAlertDialog.dismiss();
            }
        });
        revocationAlertDialog.show();
    }

    /**
     * Rebuilds the list from scratch. It loads both stored lists, copies the inactive entries and
     * flags the revoked ones, then appends every certificate parsed from the token's records. A
     * failed load leaves the matching field at its previous value.
     */
    public void reloadCertificates() {
        try {
            this.inactiveCerts = loadInactiveCerts();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            this.revokedCerts = loadRevokedCerts();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Works on a copy, so adding token certificates never grows the stored inactive list.
        ArrayList<X509Certificate2> certificates = new ArrayList<>();
        certificates.addAll(this.inactiveCerts.getCerts());
        for (X509Certificate2 x509Certificate2 : certificates) {
            x509Certificate2.setRevoked(isRevoked(x509Certificate2.getCertificate()));
        }
        try {
            try {
                try {
                    // An exception while opening or reading skips displayCertificates, so the
                    // screen keeps whatever it showed before.
                    this.gidsApplet = GidsApplet.getInstance(this);
                    this.gidsApplet.open();
                    Record[] records = this.gidsApplet.readRecords((short) CertUtils.parseFileId(this.cardId));
                    // Records are parsed only when there are more than three; otherwise the list
                    // holds just the stored entries.
                    if (records.length > 3) {
                        for (Record record : records) {
                            if (record != null) {
                                try {
                                    byte[] data = record.GetData();
                                    // a certificate record; the certificate length is stored at offset 2
                                    if (data[9] == 120) {
                                        // Exceptions are caught per record, so one unreadable
                                        // record is skipped without losing the others.
                                        byte[] certData = CertUtils.copyOfRange(data, 9, data.length - 9);
                                        // Adds the 4 header bytes of a DER SEQUENCE with a
                                        // two-byte length to the content length stored at offset
                                        // 2; for example, a stored length of 1200 copies 1204
                                        // bytes.
                                        int length = CertUtils.readShort(certData, (short) 2) + 4;
                                        byte[] certBytes = new byte[length];
                                        System.arraycopy(certData, 0, certBytes, 0, length);
                                        X509Certificate x509Certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certBytes));
                                        // Certificates read from the token are built as active
                                        // entries, which selectCertificate uses to show revoke
                                        // instead of activate.
                                        certificates.add(new X509Certificate2(TokenType.MKEYONE, "", x509Certificate, true, isRevoked(x509Certificate)));
                                    }
                                } catch (Exception unused) {
                                }
                            }
                        }
                    }
                    displayCertificates(certificates);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (CardException e) {
                e.printStackTrace();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Signs the UTF-16LE bytes of the text with the token's private key for the given certificate;
     * the bytes pass through CertUtils.encode because signData decodes its input first.
     */
    public String signText(String text, X509Certificate x509Certificate) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        return signData(this.tokenManager.getPrivateKey(x509Certificate), CertUtils.encode(text.getBytes(StandardCharsets.UTF_16LE)));
    }

    /**
     * Shows the PIN entry dialog and forwards the request code to verifyPin, which uses it to
     * choose the action to run.
     */
    public void showPinDialog(final int requestCode) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.activity_verify_pin);
        // Both this and textInputEditText are looked up by the same id, so they refer to the same
        // field.
        final EditText editText = dialog.findViewById(R.id.et_pinToVerify);
        ((ImageView) dialog.findViewById(R.id.icon)).setImageResource(getResources().getIdentifier("logo", "drawable", getPackageName()));
        Button cancelButton = dialog.findViewById(R.id.btn_cancel);
        final Button okButton = dialog.findViewById(R.id.btn_ok);
        final TextInputEditText textInputEditText = dialog.findViewById(R.id.et_pinToVerify);
        cancelButton.setOnClickListener(view -> dismissDialog(dialog, view));
        // The keyboard's Done action behaves like tapping OK; other editor actions return false so
        // default handling goes on.
        textInputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId != EditorInfo.IME_ACTION_DONE) {
                    return false;
                }
                okButton.callOnClick();
                return true;
            }
        });
        okButton.setOnClickListener(view -> verifyPin(textInputEditText, dialog, editText, requestCode, view));
        if (dialog.getWindow() != null) {
            dialog.getWindow().setDimAmount(0.3f);
        }
        dialog.show();
    }

    /**
     * Sends the serialized certificate, a signature over its decoded bytes from ViewUtils.sign,
     * and the customer code joined to license2 by "-" to the activation service. Neither callback
     * changes any state, so the result does not affect the screen.
     */
    public void confirmCertificateReceipt() {
        String certificateString = CertificateSerializer.serialize(this.selectedCertificate.getCertificate());
        String encodedCertificate = new ViewUtils().sign(CertUtils.decode(certificateString));
        String customerCode = AppConfig.DEFAULT.getBankId();
        String license2 = AppStorage.getLicense2(this);
        RetrofitHelper.INSTANCE.getInstance().create(ActivationApi.class).confirmReceivedCertificate(certificateString, "", encodedCertificate, customerCode + "-" + license2).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, retrofit2.Response response) {
                if (response != null) {
                    response.body();
                }
            }

            @Override
            public void onFailure(Call call, Throwable th) {
            }
        });
    }

    /**
     * Deletes the selected certificate from the token and drops its stored inactive entry if one
     * has the same serial; the snackbar and reload follow whether or not an entry matched.
     */
    public void removeCertificate() throws CardException {
        this.tokenManager.deleteCertificate(this.selectedCertificate);
        Iterator<X509Certificate2> it = this.inactiveCerts.getCerts().iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            X509Certificate2 next = it.next();
            if (this.selectedCertificate.getCertificate().getSerialNumber().equals(next.getCertificate().getSerialNumber())) {
                this.inactiveCerts.getCerts().remove(next);
                saveInactiveCerts(this.inactiveCerts);
                break;
            }
        }
        SnackbarUtils.showSnackbar(this, "گواهی با موفقیت حذف شد.", this.drawerLayout, R.drawable.snackbar_green_bg);
        reloadCertificates();
    }

    /**
     * Selects the certificate and asks for confirmation; confirming starts device authentication
     * with request code 1236.
     */
    public void confirmDelete(X509Certificate2 x509Certificate2) {
        this.selectedCertificate = x509Certificate2;
        final SuccessTwoButtonDialog successTwoButtonDialog = new SuccessTwoButtonDialog(this, "توجه", "در صورت حذف گواهی دیگر به آن دسترسی نخواهید داشت و دیگر قادر به رمزگشایی فایل های خود نخواهید بود.", "خیر", "بله");
        successTwoButtonDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.preventDoubleClick(view);
                CertificateActivity.this.requestDeviceAuth(1236);
                successTwoButtonDialog.dismiss();
            }
        });
        successTwoButtonDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.preventDoubleClick(view);
                successTwoButtonDialog.dismiss();
            }
        });
        successTwoButtonDialog.show();
    }

    /**
     * Scans the Android keystore aliases for RSA_MASTER and returns its private key when the entry
     * is a private-key entry. A missing alias, another entry type or any exception yields null.
     */
    public PrivateKey getMasterPrivateKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                StringBuilder sb = new StringBuilder();
                sb.append("Alias: ");
                sb.append(alias);
                if (alias.equals("RSA_MASTER")) {
                    KeyStore.Entry entry = keyStore.getEntry("RSA_MASTER", null);
                    if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                        continue;
                    }
                    return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
                }
            }
        } catch (Exception unused) {
        }
        return null;
    }

    public void showNotSupported(X509Certificate2 x509Certificate2) {
        SnackbarUtils.showSnackbar(this, "تمدید گواهی پشتیبانی نمیشود", this.drawerLayout, R.drawable.snackbar_red_bg);
    }

    public void saveRevokedCerts(RevokedCerts revokedCerts) {
        AppStorage.saveRevokedCerts(revokedCerts, this);
    }

    public void saveInactiveCerts(InactiveCertificates inactiveCertificates) {
        AppStorage.saveInactiveCertificates(inactiveCertificates, this);
    }

    /**
     * Selects the certificate and shows its subject, issuer and hex serial for confirmation;
     * confirming starts device authentication with request code 1235.
     */
    public void confirmActivation(X509Certificate2 x509Certificate2) throws CertificateEncodingException {
        this.selectedCertificate = x509Certificate2;
        String details = "گواهی با مشخصات زیر برای شما فعال خواهد شد:\r\n<br />عنوان گواهی: <br /><b>" + CertUtils.getSubjectName(x509Certificate2.getCertificate()) + "</b>\r\n<br />صادر کننده: <br /><b>" + CertUtils.getIssuerName(this.selectedCertificate.getCertificate()) + "</b>\r\n<br />مشخصه یکتای گواهی: <br /><b>" + CertUtils.bytesToHex(CertUtils.serialToBytes(this.selectedCertificate.getCertificate().getSerialNumber())) + "</b>";
        new android.widget.TextView(this).setText(details);
        // The markup tags become spaces and double spaces are collapsed in one pass; a run of
        // three spaces therefore ends up as two.
        final SuccessTwoButtonDialog successTwoButtonDialog = new SuccessTwoButtonDialog(this, "فعال سازی", details.replaceAll("<br />", " ").replaceAll("</b>", " ").replaceAll("<b>", " ").replaceAll("<br />", " ").replaceAll("  ", " "), "خیر", "بله");
        successTwoButtonDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.preventDoubleClick(view);
                try {
                    ViewUtils.preventDoubleClick(view);
                    CertificateActivity.this.requestDeviceAuth(1235);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                successTwoButtonDialog.dismiss();
            }
        });
        successTwoButtonDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.preventDoubleClick(view);
                successTwoButtonDialog.dismiss();
            }
        });
        successTwoButtonDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK && requestCode == 1234) {
            showPinDialog(1234);
            return;
        }
        if (resultCode != RESULT_OK || requestCode != 1235) {
            if (resultCode != RESULT_OK || requestCode != 1236) {
                return;
            }
            try {
                showPinDialog(1236);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        try {
            showPinDialog(1235);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(getApplicationContext(), MKeyoneActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_certificate);
        super.initViews();
        ViewPump.init(ViewPump.builder().addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/desired_font.ttf").setFontAttrId(R.attr.fontPath).build())).build());
        StatusBarUtils.setLightStatusBar(this, true);
        this.certRecycler = findViewById(R.id.recycleView);
        this.certFab = findViewById(R.id.certFab);
        this.certFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = CertificateActivity.this.getSupportFragmentManager();
                CertChooserDialog.getInstance().show(fragmentManager, "");
            }
        });
        this.certRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        this.certRecycler.setAdapter(this.certAdapter);
        this.progressDialog = new ProgressDialog(this);
        this.activationButton = findViewById(R.id.btnActivation);
        this.revokeButton = findViewById(R.id.btnRevoke);
        // The button handlers read selectedCertificate when tapped, not when registered, so they
        // act on the latest row selection.
        this.activationButton.setOnClickListener(view -> { try { confirmActivation(this.selectedCertificate); } catch (CertificateEncodingException e) { e.printStackTrace(); } });
        this.revokeButton.setOnClickListener(view -> { try { confirmRevoke(this.selectedCertificate); } catch (CertificateEncodingException e) { e.printStackTrace(); } });
        findViewById(R.id.btnDelete).setOnClickListener(view -> confirmDelete(this.selectedCertificate));
        this.preferences = getSharedPreferences(NationalIdValidator.PREFS_NAME, MODE_PRIVATE);
        this.preferencesEditor = this.preferences.edit();
        this.drawerLayout = findViewById(R.id.drawer_layout);
        this.navigationView = findViewById(R.id.navigationView);
        this.moreButton = findViewById(R.id.btn_more);
        this.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.openDrawer(navigationView, true);
            }
        });
        this.hintImageView = findViewById(R.id.ivPlayHint);
        this.hintImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.preventDoubleClick(view);
                CertificateActivity.this.playOrStopHint(view);
            }
        });
        try {
            // Creation errors are only printed, leaving tokenManager null for the actions that use
            // it.
            this.tokenManager = new TokenManager(this);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The icon starts muted when auto-play is off; playOrStopHint keeps this preference in
        // step with the user's last toggle.
        if (!AutoPlayPrefs.isAutoPlayEnabled(getApplicationContext())) {
            this.hintImageView.setImageResource(R.drawable.volume_off);
        }
        // start the audio hint automatically once the screen is shown
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checking that moreButton is still attached skips the click if the activity's
                // views are gone within the 2 s delay.
                if (CertificateActivity.this.moreButton.isAttachedToWindow() && AutoPlayPrefs.isAutoPlayEnabled(CertificateActivity.this.getApplicationContext())) {
                    CertificateActivity.this.hintImageView.performClick();
                }
            }
        }, 2000L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SoundPlayer.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        SoundPlayer.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadCertificates();
    }

    /**
     * Returns true only when an active network exists and reports both available and connected;
     * any exception counts as no network.
     */
    public boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
        } catch (Exception e) {
            e.getMessage();
            return false;
        }
    }

    /**
     * Rebuilds the sections from the given list; the row factory set in displayCertificates stays
     * in place.
     */
    public void refreshCertList(List list) {
        this.certAdapter.clearData();
        this.certAdapter.notifyDataSetChanged();
        this.certAdapter.setSections(Section.CertItem(list));
    }

    /**
     * Starts the system credential check for the given request code when the device has a secure
     * lock screen; the result arrives in onActivityResult. Without a secure lock screen it shows
     * an info dialog and the action goes no further.
     */
    public void requestDeviceAuth(int requestCode) {
        Intent credentialIntent = null;
        KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(KEYGUARD_SERVICE);
        if (keyguardManager.isKeyguardSecure()) {
            if (requestCode == 1234) {
                credentialIntent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.dialog_title_auth), getString(R.string.dialog_revoke_auth));
            } else if (requestCode == 1235) {
                credentialIntent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.dialog_title_auth), getString(R.string.dialog_activation_auth));
            } else if (requestCode == 1236) {
                // Deletion reuses the revocation prompt text.
                credentialIntent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.dialog_title_auth), getString(R.string.dialog_revoke_auth));
            }
            startActivityForResult(credentialIntent, requestCode);
            return;
        }
        final SuccessOneButtonDialog successOneButtonDialog = new SuccessOneButtonDialog(this, "توجه!", getResources().getString(R.string.ActivationMechanismMessage), "متوجه شدم");
        successOneButtonDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.preventDoubleClick(view);
                successOneButtonDialog.dismiss();
            }
        });
        successOneButtonDialog.show();
    }

    /**
     * Toggles the audio hint and saves the new state as the auto-play preference. The clip depends
     * on whether the adapter has any items, so it differs between an empty list and a filled one.
     */
    public void playOrStopHint(View view) {
        AppCompatImageView hintIcon = (AppCompatImageView) view;
        if (!SoundPlayer.getPlayer().isPlaying()) {
            SoundPlayer.play(getApplicationContext(), this.certAdapter.getItemCount() > 0 ? "m3.mpeg" : "m40.mpeg", player -> startPlayer(player));
            hintIcon.setImageResource(R.drawable.volume_high);
            AutoPlayPrefs.setAutoPlayEnabled(getApplicationContext(), Boolean.TRUE);
        } else {
            SoundPlayer.resetPlayer();
            hintIcon.setImageResource(R.drawable.volume_off);
            AutoPlayPrefs.setAutoPlayEnabled(getApplicationContext(), Boolean.FALSE);
        }
    }
}
