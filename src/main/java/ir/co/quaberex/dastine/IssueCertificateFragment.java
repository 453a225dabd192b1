/*
 * Asks the CA for a certificate whose key never leaves the token. issue checks the activation
 * license and the request data, verifies the PIN, has the token build the key pair and PKCS#10
 * request, stores the request by key length and sends it with Retrofit. On a successful answer
 * storeCertificate checks the certificate against the request's key, adds it to the inactive list,
 * clears the stored request and opens CertificateInfoFragment. Every failure shows a red snackbar
 * and stops there; no step retries.
 */
package ir.co.quaberex.dastine;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ir.co.quaberex.dastine.model.webservice.Body;
import ir.co.quaberex.dastine.model.webservice.CertificateApi;
import ir.co.quaberex.dastine.model.webservice.IssueCertificateRequest;
import ir.co.quaberex.dastine.model.webservice.RetrofitHelper;
import ir.co.quaberex.dastine.model.webservice.results.IssueCertificateResult;
import ir.co.quaberex.dastine.util.AppStorage;
import ir.co.quaberex.dastine.util.CertificateCodec;
import ir.co.quaberex.dastine.util.ViewUtils;

import javax.security.auth.x500.X500Principal;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ui.feedback.SnackbarUtils;

import vkeyone.CertUtils;
import vkeyone.CertificateProfile;
import vkeyone.CsrContainer;
import vkeyone.InactiveCertificates;
import vkeyone.PinResult;
import vkeyone.TokenManager;
import vkeyone.TokenType;
import vkeyone.UserData;
import vkeyone.X509Certificate2;

/**
 * The step that asks for the certificate: with the token PIN it makes a key pair of the profile's
 * length and a PKCS#10 request in the token, keeps the request (AppStorage.saveCsr / saveCsr2048),
 * and sends it with the tracking code to the CA. The issued certificate is checked against the key
 * behind the request, kept as inactive, and shown by CertificateInfoFragment.
 */
public class IssueCertificateFragment extends Fragment {
    /**
     * Read from the arguments, with any missing value taken from AppStorage; issue refuses to go
     * on if one is still null.
     */
    private CertificateProfile certificateProfile;
    private UserData userData;
    private String trackingCode;
    private EditText pinEdit;
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_issue_certificate, container, false);
        Bundle args = getArguments();
        if (args != null) {
            certificateProfile = (CertificateProfile) args.getSerializable("CERTIFICATE_PROFILE_TAG");
            userData = (UserData) args.getSerializable("USER_DATA");
            trackingCode = (String) args.getSerializable("TRACKING_CODE");
        }
        if (certificateProfile == null) {
            certificateProfile = AppStorage.getCertificateProfile(requireContext());
        }
        if (userData == null) {
            userData = AppStorage.getUserData(requireContext());
        }
        // Unlike the profile and user data, an empty tracking code also falls back to the stored
        // one.
        if (trackingCode == null || trackingCode.isEmpty()) {
            trackingCode = AppStorage.getTrackingCode(requireContext());
        }
        pinEdit = view.findViewById(R.id.edt_pin);
        Button issueButton = view.findViewById(R.id.btn_issue);
        issueButton.setOnClickListener(v -> {
            ViewUtils.preventDoubleClick(v);
            ViewUtils.hideKeyboard(v);
            // The PIN is passed as typed, with no trimming or digit conversion.
            issue(pinEdit.getText().toString());
        });
        return view;
    }

    /** Subject of the request: name, national code and country, as the profiles' DN policy lists them. */
    String subject() {
        // With both names blank, the CN becomes the national code; for example, empty first and
        // last names give CN equal to SERIALNUMBER.
        String name = (userData.getFaFirstName() + " " + userData.getFaLastName()).trim();
        // The parts are joined unescaped and parsed by X500Principal; getName returns its RFC 2253
        // string form.
        return new X500Principal("CN=" + (name.isEmpty() ? userData.getNationalCode() : name)
                + ", SERIALNUMBER=" + userData.getNationalCode() + ", C=IR").getName();
    }

    private void issue(String pin) {
        Body body = MyApp.getBody();
        // The activation license is checked first, because its customer code and license make up
        // the third field of the request.
        if (body == null || body.getCustomercode() == null || body.getLicense() == null) {
            showError("عدم اعتبار مجوز فعالسازی!");
            return;
        }
        if (certificateProfile == null || userData == null || trackingCode == null) {
            showError("اطلاعات درخواست گواهی یافت نشد.");
            return;
        }
        final TokenManager tokenManager;
        final CsrContainer csr;
        try {
            tokenManager = new TokenManager(requireContext());
            // The PIN must pass before generateCsr; a blocked PIN and a wrong PIN get separate
            // messages.
            int result = tokenManager.verifyPin(pin);
            if (result != PinResult.SUCCESSFUL.getCode()) {
                showError(result == PinResult.E_PIN_BLOCKED.getCode() ? "رمز توکن مسدود شده است." : "رمز توکن نادرست است.");
                return;
            }
            // subject() runs inside this try, so a subject that X500Principal rejects is reported
            // as a request-building error too.
            csr = tokenManager.generateCsr(subject(), certificateProfile.getKeyLength());
        } catch (Exception e) {
            showError("ساخت درخواست گواهی در توکن با خطا مواجه شد.");
            return;
        }
        // ConfirmationFragment reads the 1024 store only for 1024-bit profiles
        if (certificateProfile.getKeyLength() == 1024) {
            AppStorage.saveCsr(csr, requireContext());
        } else {
            // Any key length other than 1024 goes to the 2048 store.
            AppStorage.saveCsr2048(csr, requireContext());
        }

        showProgress();
        CertificateApi api = RetrofitHelper.INSTANCE.getInstance().create(CertificateApi.class);
        // The third field is customer code and license joined by a dash; for example, customer
        // code C1 and license L9 give "C1-L9".
        api.issueCertificate(new IssueCertificateRequest(trackingCode, csr.getCsr(), body.getCustomercode() + "-" + body.getLicense()))
                .enqueue(new Callback<IssueCertificateResult>() {
                    @Override
                    public void onResponse(@NonNull Call<IssueCertificateResult> call, @NonNull Response<IssueCertificateResult> response) {
                        // Retrofit delivers this callback on the main thread, so the dialog and
                        // snackbar can be used directly.
                        progressDialog.cancel();
                        IssueCertificateResult result = response.body();
                        // A non-2xx status or an empty body gives the generic error; a body with
                        // isSuccess false shows the server's own message.
                        if (!response.isSuccessful() || result == null) {
                            showError("صدور گواهی با خطا مواجه شد.");
                        } else if (!result.isSuccess()) {
                            showError(result.getErrorMessage());
                        } else {
                            storeCertificate(tokenManager, csr, result.getCertificate());
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<IssueCertificateResult> call, @NonNull Throwable t) {
                        // Transport failures, with no HTTP answer at all, get the connection
                        // message.
                        progressDialog.cancel();
                        showError("لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید!");
                    }
                });
    }

    /** Keeps the certificate as inactive (the token takes it once the user activates it) and clears the request. */
    private void storeCertificate(TokenManager tokenManager, CsrContainer csr, String certificateBase64) {
        // On a mismatch nothing is saved and the stored request is kept.
        if (!CertificateCodec.Companion.verifyCertificate(certificateBase64, csr, tokenManager)) {
            showError("گواهی صادر شده با کلید عمومی انطباق ندارد!");
            return;
        }
        // The alias is derived from the request's key id, so the certificate is tied to the token
        // key that generateCsr made.
        X509Certificate2 certificate = new X509Certificate2(TokenType.MKEYONE, CertUtils.keyIdToAlias(csr.getKeyId()),
                CertificateCodec.Companion.decodeBase64(certificateBase64), false);
        try {
            // Read, add and write back the whole inactive list; a failure here leaves the request
            // stored and the certificate unsaved.
            InactiveCertificates inactiveCertificates = AppStorage.getInactiveCertificates(requireContext());
            inactiveCertificates.add(certificate);
            AppStorage.saveInactiveCertificates(inactiveCertificates, requireContext());
        } catch (Exception e) {
            showError("ذخیره گواهی با خطا مواجه شد.");
            return;
        }
        // Clears the same store that issue wrote, chosen by the same key-length test.
        if (certificateProfile.getKeyLength() == 1024) {
            AppStorage.clearCsr(requireContext());
        } else {
            AppStorage.clearCsr2048(requireContext());
        }
        // The fragment's own arguments are reused, so the profile and other extras reach
        // CertificateInfoFragment along with the encoded certificate.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        args.putString("ISSUED_CERTIFICATE", CertUtils.encode(AppStorage.serializeCertificate(certificate)));
        Fragment certificateInfo = new CertificateInfoFragment();
        certificateInfo.setArguments(args);
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.issueCertPlaceholder, certificateInfo);
        transaction.commit();
    }

    private void showProgress() {
        progressDialog = new ProgressDialog(requireActivity());
        // Not cancelable; only the Retrofit callbacks close it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.loading_message));
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    private void showError(String message) {
        // The host must be IssueCertificateWizardActivity, whose drawerLayout anchors the
        // snackbar.
        SnackbarUtils.showSnackbar(requireActivity(), message,
                ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, R.drawable.snackbar_red_bg);
    }
}
