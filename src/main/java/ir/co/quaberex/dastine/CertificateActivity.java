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

public class CertificateActivity extends DrawerActivity {
    public static String hasNfcKey = "HAS_NFC";
    private TokenManager tokenManager;
    Button activationButton;
    AppCompatImageView hintImageView;
    Button revokeButton;
    X509Certificate2 selectedCertificate;
    View moreButton;
    DrawerLayout drawerLayout2;
    private GidsApplet gidsApplet;
    NavigationView navigationView2;
    GenericRecyclerAdapter certAdapter = new GenericRecyclerAdapter();
    RecyclerView certRecycler;
    String cardId = "A010";
    ProgressDialog progressDialog;
    ExtendedFloatingActionButton certFab;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    InactiveCertificates inactiveCerts = null;
    RevokedCerts revokedCerts = null;
    ProgressDialog loadingDialog;

    private void activateCertificate() throws IOException, CertificateEncodingException, DataFormatException, TokenException {
        // -28672 is the 0x9000 success status word of the token
        if (this.tokenManager.activateCertificate(this.selectedCertificate) == -28672) {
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
                    return;
                }
            }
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
        ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void showLoading(String str) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        this.loadingDialog = progressDialog;
        progressDialog.setCancelable(false);
        this.loadingDialog.setMessage(str);
        this.loadingDialog.setIndeterminate(true);
        if (this.loadingDialog.getWindow() != null) {
            this.loadingDialog.getWindow().setDimAmount(0.3f);
        }
        this.loadingDialog.show();
    }

    private String signData(PrivateKey privateKey, String str) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(privateKey);
        signature.update(CertUtils.decode(str));
        return CertUtils.encode(signature.sign());
    }

    private RevokedCerts loadRevokedCerts() throws IOException, ClassNotFoundException {
        return AppStorage.getRevokedCerts(this);
    }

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

    private boolean isRevoked(X509Certificate x509Certificate) {
        return this.revokedCerts.getCerts().contains(CertificateSerializer.serialize(x509Certificate));
    }

    private InactiveCertificates loadInactiveCerts() throws IOException, ClassNotFoundException {
        return AppStorage.getInactiveCertificates(this);
    }

    private CertItem createCertItem(final List list, final Context context) {
        return new CertItem(context, certificate -> selectCertificate(list, (X509Certificate2) certificate));
    }

    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private void verifyPin(TextInputEditText textInputEditText, Dialog dialog, final EditText editText, final int i, View view) {
        hideKeyboard(view);
        if (textInputEditText.getText().toString().length() == 0 || textInputEditText.getText().toString() == null || textInputEditText.getText().toString() == "") {
            SnackbarUtils.showSnackbar(this, "رمزکاربری وارد نشده است", this.drawerLayout2, R.drawable.snackbar_red_bg);
            return;
        }
        TokenManager tokenManager = null;
        try {
            tokenManager = new TokenManager(getApplicationContext());
            if (!tokenManager.isInitialized()) {
                SnackbarUtils.showSnackbar(this, "توکن بازنشانی اولیه نشده است!", this.drawerLayout2, R.drawable.snackbar_red_bg);
                dialog.dismiss();
                return;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e2) {
            e2.printStackTrace();
        } catch (IOException e3) {
            e3.printStackTrace();
        }
        int pinResult;
        try {
            pinResult = tokenManager.verifyPin(editText.getText().toString());
        } catch (Exception e4) {
            e4.printStackTrace();
            SnackbarUtils.showSnackbar(this, "عملیات با خطا مواجه شد", this.drawerLayout2, R.drawable.snackbar_red_bg);
            return;
        }
        if (pinResult == PinResult.SUCCESSFUL.getCode()) {
            SnackbarUtils.showSnackbar(this, "احراز صحت رمز کاربری با موفقیت انجام شد", this.drawerLayout2, R.drawable.snackbar_green_bg);
            dialog.dismiss();
            try {
                if (i == 1235) {
                    activateCertificate();
                } else if (i == 1236) {
                    removeCertificate();
                } else if (i == 1234) {
                    revokeCertificate();
                }
                return;
            } catch (Exception e5) {
                e5.printStackTrace();
                SnackbarUtils.showSnackbar(this, "عملیات با خطا مواجه شد", this.drawerLayout2, R.drawable.snackbar_red_bg);
                return;
            }
        }
        if (pinResult == PinResult.E_PIN_BLOCKED.getCode()) {
            SnackbarUtils.showSnackbar(this, "رمز کاربری مسدود گردید", this.drawerLayout2, R.drawable.snackbar_red_bg);
            return;
        }
        // the last digit holds the number of remaining tries
        int i2 = pinResult % 10;
        if (i2 == 0) {
            SnackbarUtils.showSnackbar(this, "رمز کاربری مسدود گردید", this.drawerLayout2, R.drawable.snackbar_red_bg);
            return;
        }
        if (pinResult / 10 == 9) {
            SnackbarUtils.showSnackbar(this, "رمز کاربری وارد شده صحیح نمی باشد. تعداد دفعات مجاز برای وارد کردن رمزکاربری : " + i2, this.drawerLayout2, R.drawable.snackbar_red_bg);
            return;
        }
        SnackbarUtils.showSnackbar(this, "عملیات با خطا مواجه شد", this.drawerLayout2, R.drawable.snackbar_red_bg);
    }

    public void issueCertificate(View view) {
        if (!this.gidsApplet.isInitialized()) {
            SnackbarUtils.showSnackbar(this, "ابتدا توکن را بازنشانی کنید!", this.drawerLayout2, R.drawable.snackbar_red_bg);
        } else if (!isNetworkAvailable()) {
            SnackbarUtils.showSnackbar(this, "لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید.!", this.drawerLayout2, R.drawable.snackbar_red_bg);
        } else {
            startActivity(new Intent(this, (Class<?>) IssueCertificateWizardActivity.class));
            finish();
        }
    }

    public void displayCertificates(final List list) {
        try {
            this.certAdapter.clearData();
            this.certRecycler.setVisibility(0);
            this.certAdapter.setSections(Section.CertItem(list));
            this.certAdapter.setCertItemProvider(context -> createCertItem(list, context));
        } catch (Exception unused) {
        }
    }

    public void revokeCertificate() throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateEncodingException, JSONException {
        String string = getString(R.string.revocation_assertion);
        UserData userData = AppStorage.getUserData(this);
        String holderName = userData != null ? userData.getFaFirstName() + " " + userData.getFaLastName() : CertUtils.getSubjectName(this.selectedCertificate.getCertificate()).replace("[Mobile Sign]", "");
        if (holderName != null && !holderName.equals("")) {
            string = string.replace("*", holderName);
        }
        String revokeText = string.replace("@", CertUtils.bytesToHex(CertUtils.serialToBytes(this.selectedCertificate.getCertificate().getSerialNumber())));
        String revokeSignature = signText(revokeText, this.selectedCertificate.getCertificate());
        String signature = signData(getPrivateKey2(), CertUtils.encode(this.selectedCertificate.getCertificate().getEncoded()));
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
        JSONObject jSONObject = new JSONObject();
        jSONObject.put("certificate", " " + CertUtils.encode(this.selectedCertificate.getCertificate().getEncoded()));
        jSONObject.put("signature", " " + signature);
        jSONObject.put("customercode", customercode + "-" + license);
        jSONObject.put("revokeCertReason", 2);
        jSONObject.put("revokerequest", revokeText);
        jSONObject.put("revokerequestsign", revokeSignature);
        showLoading(getResources().getString(R.string.loading_message));
        Request<JSONObject> revokeRequest = new JsonObjectRequest(1, ServerConfig.url("https://api.certservice.example/api/RevokeCertificate"), jSONObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jSONObject2) {
                StringBuilder sb = new StringBuilder();
                sb.append("onResponse: ");
                sb.append(jSONObject2.toString());
                try {
                    boolean z = jSONObject2.getBoolean("IsSuccess");
                    CertificateActivity.this.loadingDialog.cancel();
                    if (z) {
                        CertificateActivity certificateActivity = CertificateActivity.this;
                        certificateActivity.revokedCerts.add(CertificateSerializer.serialize(certificateActivity.selectedCertificate.getCertificate()));
                        CertificateActivity certificateActivity2 = CertificateActivity.this;
                        certificateActivity2.saveRevokedCerts(certificateActivity2.revokedCerts);
                        CertificateActivity.this.reloadCertificates();
                        CertificateActivity certificateActivity3 = CertificateActivity.this;
                        SnackbarUtils.showSnackbar(certificateActivity3, "گواهی با موفقیت باطل شد.", certificateActivity3.drawerLayout2, R.drawable.snackbar_green_bg);
                        return;
                    }
                    // 1114: the certificate is already revoked on the server
                    if (jSONObject2.getString("ErrorCode").equals("1114")) {
                        CertificateActivity certificateActivity5 = CertificateActivity.this;
                        certificateActivity5.revokedCerts.add(CertificateSerializer.serialize(certificateActivity5.selectedCertificate.getCertificate()));
                        CertificateActivity certificateActivity6 = CertificateActivity.this;
                        certificateActivity6.saveRevokedCerts(certificateActivity6.revokedCerts);
                        CertificateActivity.this.reloadCertificates();
                    }
                    CertificateActivity certificateActivity4 = CertificateActivity.this;
                    SnackbarUtils.showSnackbar(certificateActivity4, jSONObject2.getString("Description"), certificateActivity4.drawerLayout2, R.drawable.snackbar_green_bg);
                } catch (JSONException e) {
                    CertificateActivity certificateActivity7 = CertificateActivity.this;
                    SnackbarUtils.showSnackbar(certificateActivity7, "ابطال گواهی با خطا مواجه شد!عدم پاسخ صحیح از سمت سرور", certificateActivity7.drawerLayout2, R.drawable.snackbar_red_bg);
                    CertificateActivity.this.loadingDialog.cancel();
                    e.printStackTrace();
                } catch (Exception e2) {
                    CertificateActivity certificateActivity8 = CertificateActivity.this;
                    SnackbarUtils.showSnackbar(certificateActivity8, "ابطال گواهی با خطا مواجه شد!عدم پاسخ صحیح از سمت سرور", certificateActivity8.drawerLayout2, R.drawable.snackbar_red_bg);
                    CertificateActivity.this.loadingDialog.cancel();
                    e2.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                CertificateActivity certificateActivity = CertificateActivity.this;
                SnackbarUtils.showSnackbar(certificateActivity, "ابطال گواهی با خطا مواجه شد!از سمت سرور پاسخی دریافت نشد", certificateActivity.drawerLayout2, R.drawable.snackbar_red_bg);
                CertificateActivity.this.loadingDialog.cancel();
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
        revokeRequest.setRetryPolicy(new DefaultRetryPolicy(90000, 1, 1.0f));
        requestQueue.add(revokeRequest);
    }

    public void confirmRevoke(X509Certificate2 x509Certificate2) throws CertificateEncodingException {
        this.selectedCertificate = x509Certificate2;
        String string = getString(R.string.revocation_assertion);
        UserData userData = AppStorage.getUserData(this);
        String holderName = userData != null ? userData.getFaFirstName() + " " + userData.getFaLastName() : CertUtils.getSubjectName(this.selectedCertificate.getCertificate()).replace("[Mobile Sign]", "");
        if (holderName != null && !holderName.equals("")) {
            string = string.replace("*", holderName);
        }
        CertUtils.bytesToHex(CertUtils.serialToBytes(this.selectedCertificate.getCertificate().getSerialNumber()));
        String assertionText = string.replace("@", "").replace("به شماره سریال ", "");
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

    public void reloadCertificates() {
        try {
            this.inactiveCerts = loadInactiveCerts();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e2) {
            e2.printStackTrace();
        }
        try {
            this.revokedCerts = loadRevokedCerts();
        } catch (IOException e3) {
            e3.printStackTrace();
        } catch (ClassNotFoundException e4) {
            e4.printStackTrace();
        }
        ArrayList arrayList = new ArrayList();
        arrayList.addAll(this.inactiveCerts.getCerts());
        for (X509Certificate2 x509Certificate2 : (List<X509Certificate2>) arrayList) {
            x509Certificate2.setRevoked(isRevoked(x509Certificate2.getCertificate()));
        }
        try {
            try {
                try {
                    GidsApplet applet = GidsApplet.getInstance(this);
                    this.gidsApplet = applet;
                    applet.open();
                    Record[] records = this.gidsApplet.readRecords((short) CertUtils.parseFileId(this.cardId));
                    if (records.length > 3) {
                        for (Record record : records) {
                            if (record != null) {
                                try {
                                    byte[] data = record.GetData();
                                    // a certificate record; the certificate length is stored at offset 2
                                    if (data[9] == 120) {
                                        byte[] certData = CertUtils.copyOfRange(data, 9, data.length - 9);
                                        int length = CertUtils.readShort(certData, (short) 2) + 4;
                                        byte[] bArr = new byte[length];
                                        System.arraycopy(certData, 0, bArr, 0, length);
                                        X509Certificate x509Certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bArr));
                                        boolean zIsRevoked = isRevoked(x509Certificate);
                                        TokenType tokenType = TokenType.MKEYONE;
                                        arrayList.add(new X509Certificate2(tokenType, "", x509Certificate, true, zIsRevoked));
                                    }
                                } catch (Exception unused) {
                                }
                            }
                        }
                    }
                    displayCertificates(arrayList);
                } catch (IOException e5) {
                    e5.printStackTrace();
                }
            } catch (CardException e6) {
                e6.printStackTrace();
            }
        } catch (NoSuchAlgorithmException e7) {
            e7.printStackTrace();
        } catch (NoSuchPaddingException e8) {
            e8.printStackTrace();
        }
    }

    public String signText(String str, X509Certificate x509Certificate) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        return signData(this.tokenManager.getPrivateKey(x509Certificate), CertUtils.encode(str.getBytes(StandardCharsets.UTF_16LE)));
    }

    public void showPinDialog(final int i) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.activity_verify_pin);
        final EditText editText = (EditText) dialog.findViewById(R.id.et_pinToVerify);
        ((ImageView) dialog.findViewById(R.id.icon)).setImageResource(getResources().getIdentifier("logo", "drawable", getPackageName()));
        Button button = (Button) dialog.findViewById(R.id.btn_cancel);
        final Button button2 = (Button) dialog.findViewById(R.id.btn_ok);
        final TextInputEditText textInputEditText = (TextInputEditText) dialog.findViewById(R.id.et_pinToVerify);
        button.setOnClickListener(view -> dismissDialog(dialog, view));
        textInputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i2, KeyEvent keyEvent) {
                if (i2 != 6) {
                    return false;
                }
                button2.callOnClick();
                return true;
            }
        });
        button2.setOnClickListener(view -> verifyPin(textInputEditText, dialog, editText, i, view));
        if (dialog.getWindow() != null) {
            dialog.getWindow().setDimAmount(0.3f);
        }
        dialog.show();
    }

    public void confirmCertificateReceipt() {
        String certificateString = CertificateSerializer.serialize(this.selectedCertificate.getCertificate());
        String encodedCertificate = new ViewUtils().sign(CertUtils.decode(certificateString));
        String customerCode = AppConfig.DEFAULT.getBankId();
        String license2 = AppStorage.getLicense2(this);
        ((ActivationApi) RetrofitHelper.INSTANCE.getInstance().create(ActivationApi.class)).confirmReceivedCertificate(certificateString, "", encodedCertificate, customerCode + "-" + license2).enqueue(new Callback() {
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
        SnackbarUtils.showSnackbar(this, "گواهی با موفقیت حذف شد.", this.drawerLayout2, R.drawable.snackbar_green_bg);
        reloadCertificates();
    }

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

    public PrivateKey getPrivateKey2() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Enumeration<String> enumerationAliases = keyStore.aliases();
            while (enumerationAliases.hasMoreElements()) {
                String strNextElement = enumerationAliases.nextElement();
                StringBuilder sb = new StringBuilder();
                sb.append("Alias: ");
                sb.append(strNextElement);
                if (strNextElement.equals("RSA_MASTER")) {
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
        SnackbarUtils.showSnackbar(this, "تمدید گواهی پشتیبانی نمیشود", this.drawerLayout2, R.drawable.snackbar_red_bg);
    }

    public void saveRevokedCerts(RevokedCerts revokedCerts) {
        AppStorage.saveRevokedCerts(revokedCerts, this);
    }

    public void saveInactiveCerts(InactiveCertificates inactiveCertificates) {
        AppStorage.saveInactiveCertificates(inactiveCertificates, this);
    }

    public void confirmActivation(X509Certificate2 x509Certificate2) throws CertificateEncodingException {
        this.selectedCertificate = x509Certificate2;
        String str = "گواهی با مشخصات زیر برای شما فعال خواهد شد:\r\n<br />عنوان گواهی: <br /><b>" + CertUtils.getSubjectName(x509Certificate2.getCertificate()) + "</b>\r\n<br />صادر کننده: <br /><b>" + CertUtils.getIssuerName(this.selectedCertificate.getCertificate()) + "</b>\r\n<br />مشخصه یکتای گواهی: <br /><b>" + CertUtils.bytesToHex(CertUtils.serialToBytes(this.selectedCertificate.getCertificate().getSerialNumber())) + "</b>";
        new android.widget.TextView(this).setText(str);
        final SuccessTwoButtonDialog successTwoButtonDialog = new SuccessTwoButtonDialog(this, "فعال سازی", str.replaceAll("<br />", " ").replaceAll("</b>", " ").replaceAll("<b>", " ").replaceAll("<br />", " ").replaceAll("  ", " "), "خیر", "بله");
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
    public void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        if (i2 == -1 && i == 1234) {
            showPinDialog(1234);
            return;
        }
        if (i2 != -1 || i != 1235) {
            if (i2 != -1 || i != 1236) {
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
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(getApplicationContext(), (Class<?>) MKeyoneActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_certificate);
        super.initViews();
        ViewPump.init(ViewPump.builder().addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/desired_font.ttf").setFontAttrId(R.attr.fontPath).build())).build());
        StatusBarUtils.setLightStatusBar(this, true);
        this.certRecycler = (RecyclerView) findViewById(R.id.recycleView);
        ExtendedFloatingActionButton extendedFloatingActionButton = (ExtendedFloatingActionButton) findViewById(R.id.certFab);
        this.certFab = extendedFloatingActionButton;
        extendedFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = CertificateActivity.this.getSupportFragmentManager();
                CertChooserDialog.getInstance().show(fragmentManager, "");
            }
        });
        this.certRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        this.certRecycler.setAdapter(this.certAdapter);
        this.progressDialog = new ProgressDialog(this);
        this.activationButton = (Button) findViewById(R.id.btnActivation);
        this.revokeButton = (Button) findViewById(R.id.btnRevoke);
        this.activationButton.setOnClickListener(view -> { try { confirmActivation(this.selectedCertificate); } catch (CertificateEncodingException e) { e.printStackTrace(); } });
        this.revokeButton.setOnClickListener(view -> { try { confirmRevoke(this.selectedCertificate); } catch (CertificateEncodingException e) { e.printStackTrace(); } });
        findViewById(R.id.btnDelete).setOnClickListener(view -> confirmDelete(this.selectedCertificate));
        SharedPreferences sharedPreferences = getSharedPreferences(NationalIdValidator.PREFS_NAME, 0);
        this.preferences = sharedPreferences;
        this.preferencesEditor = sharedPreferences.edit();
        this.drawerLayout2 = (DrawerLayout) findViewById(R.id.drawer_layout);
        this.navigationView2 = (NavigationView) findViewById(R.id.navigationView);
        View viewFindViewById = findViewById(R.id.btn_more);
        this.moreButton = viewFindViewById;
        viewFindViewById.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CertificateActivity certificateActivity = CertificateActivity.this;
                certificateActivity.drawerLayout2.openDrawer(certificateActivity.navigationView2, true);
            }
        });
        AppCompatImageView appCompatImageView = (AppCompatImageView) findViewById(R.id.ivPlayHint);
        this.hintImageView = appCompatImageView;
        appCompatImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.preventDoubleClick(view);
                CertificateActivity.this.playOrStopHint(view);
            }
        });
        try {
            this.tokenManager = new TokenManager(this);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e2) {
            e2.printStackTrace();
        } catch (IOException e3) {
            e3.printStackTrace();
        }
        if (!AutoPlayPrefs.isAutoPlayEnabled(getApplicationContext())) {
            this.hintImageView.setImageResource(R.drawable.volume_off);
        }
        // start the audio hint automatically once the screen is shown
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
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

    public boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService("connectivity");
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
        } catch (Exception e) {
            e.getMessage();
            return false;
        }
    }

    public void refreshCertList(List list) {
        this.certAdapter.clearData();
        this.certAdapter.notifyDataSetChanged();
        this.certAdapter.setSections(Section.CertItem(list));
    }

    public void requestDeviceAuth(int i) {
        Intent intentCreateConfirmDeviceCredentialIntent = null;
        KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService("keyguard");
        if (keyguardManager.isKeyguardSecure()) {
            if (i == 1234) {
                intentCreateConfirmDeviceCredentialIntent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.dialog_title_auth), getString(R.string.dialog_revoke_auth));
            } else if (i == 1235) {
                intentCreateConfirmDeviceCredentialIntent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.dialog_title_auth), getString(R.string.dialog_activation_auth));
            } else if (i == 1236) {
                intentCreateConfirmDeviceCredentialIntent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.dialog_title_auth), getString(R.string.dialog_revoke_auth));
            }
            startActivityForResult(intentCreateConfirmDeviceCredentialIntent, i);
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

    public void playOrStopHint(View view) {
        AppCompatImageView appCompatImageView = (AppCompatImageView) view;
        if (!SoundPlayer.getPlayer().isPlaying()) {
            SoundPlayer.play(getApplicationContext(), this.certAdapter.getItemCount() > 0 ? "m3.mpeg" : "m40.mpeg", player -> startPlayer(player));
            appCompatImageView.setImageResource(R.drawable.volume_high);
            AutoPlayPrefs.setAutoPlayEnabled(getApplicationContext(), Boolean.TRUE);
        } else {
            SoundPlayer.resetPlayer();
            appCompatImageView.setImageResource(R.drawable.volume_off);
            AutoPlayPrefs.setAutoPlayEnabled(getApplicationContext(), Boolean.FALSE);
        }
    }
}
