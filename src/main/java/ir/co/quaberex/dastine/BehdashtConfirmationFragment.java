/*
 * Shows the user and certificate-profile details for confirmation, then posts a signed
 * registration request with Volley once the confirm box is ticked. A reply that carries a CSR is
 * matched against the CSR stored for the profile's key length; on a match the certificate is
 * verified, saved as inactive and shown, and on a mismatch a duplicate-certificate dialog appears.
 * A reply without a CSR updates and stores the user data, then starts payment validation, whose
 * results come back as Messages to the inner handler. The handler picks the next screen:
 * registration, IPG or in-app payment. Every screen change replaces the content of
 * issueCertPlaceholder in the host activity. Process-wide start and stop events keep two flags, so
 * dialogs from network callbacks appear only while the app is visible.
 */
package ir.co.quaberex.dastine;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.muddz.styleabletoast.StyleableToast;

import ir.co.quaberex.dastine.model.webservice.Body;
import ir.co.quaberex.dastine.model.webservice.PaymentIsValidResponse;
import ir.co.quaberex.dastine.util.AppStorage;
import ir.co.quaberex.dastine.util.AutoPlayPrefs;
import ir.co.quaberex.dastine.util.CertificateCodec;
import ir.co.quaberex.dastine.util.ViewUtils;
import ir.co.quaberex.dastine.util.ServerConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.NoSuchPaddingException;

import ui.dialog.ErrorDialog;
import ui.dialog.SuccessDialog;
import ui.dialog.SuccessTwoButtonDialog;
import ui.feedback.SnackbarUtils;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import vkeyone.CertUtils;
import vkeyone.CertificateProfile;
import vkeyone.CsrContainer;
import vkeyone.InactiveCertificates;
import vkeyone.TokenManager;
import vkeyone.TokenType;
import vkeyone.UserData;
import vkeyone.X509Certificate2;

/**
 * Observes the process lifecycle, not its own: it is added in onCreateView and removed in
 * onDestroyView, and the two annotated private methods keep the foreground flags.
 */
public class BehdashtConfirmationFragment extends Fragment implements LifecycleObserver {

    /**
     * Built anew by each startPayment call; it reports its results to a PaymentResultHandler.
     */
    PaymentTokenManager paymentManager;

    /**
     * Created in onCreate and passed to certificate verification; it stays null if the
     * TokenManager constructor throws, because those exceptions are only printed.
     */
    private TokenManager certificateManager;

    /**
     * Shared by registerUser, showProgress and the payment handler; each new wait replaces it, and
     * callbacks cancel whichever dialog is current.
     */
    SweetAlertDialog progressDialog;

    /**
     * Filled in onCreateView from the arguments bundle, or from AppStorage when the bundle or the
     * key is missing; populateFields and registerUser need both userData and certificateProfile to
     * be non-null.
     */
    UserData userData;
    CertificateProfile certificateProfile;
    String idinSignature;
    /**
     * Copied from the host activity's certificateToken in onCreateView.
     */
    String certType;

    /**
     * Points at the same arguments bundle this fragment received, not at a copy.
     */
    Bundle savedState;
    /**
     * Set from a successful registration reply and saved to AppStorage; later used as the payment
     * token and put in bundles for the payment screens.
     */
    private String trackingCode;
    /**
     * Read from the host activity's flag; only the exact, case-sensitive text "true" sends
     * proceedWithRegistration to IssueCertificateFragment.
     */
    private String faceAuthFlag;

    private TextView caNameText, profileNameText, faFirstNameText, faLastNameText, enFirstNameText, nationalCodeText, cardSerialText, jobTitleText, doctorIdText, telNoText;
    private Button nextButton, previousButton;


    private CheckBox confirmCheckBox;

    /**
     * Passed as the callback to SoundPlayer.play in playOrStopHint; it starts the player held by
     * SoundPlayer.
     */
    private static void startPlayer(MediaPlayer player) {
        SoundPlayer.getPlayer().start();
    }

    /**
     * Reached from the payment handler after asynchronous validation, so the checkbox is checked
     * again here; a null or non-"true" flag leads to FaceAuthFragment.
     */
    private void proceedWithRegistration() {
        if (confirmCheckBox.isChecked()) {
            if (faceAuthFlag != null && faceAuthFlag.equals("true")) {
                showPaymentFragment();
            } else {
                showRegisterFragment();
            }
        } else {
            SnackbarUtils.showSnackbar(requireActivity(), "لطفا صحت اطلاعات را تایید کنید!", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, R.drawable.snackbar_red_bg);
        }

    }

    /**
     * Writes into the fragment's own arguments bundle when one exists, so TRACKING_CODE and
     * USER_DATA also stay in this fragment's arguments.
     */
    private void openInAppPayment() {
        Bundle arguments = getArguments();
        if (arguments == null)
            arguments = new Bundle();

        arguments.putSerializable("TRACKING_CODE", trackingCode);
        arguments.putSerializable("USER_DATA", userData);

        showInAppFragment(arguments);
    }

    /**
     * Receives the encoded, serialized certificate from saveCertificate; any keys already in the
     * arguments bundle are passed on along with it.
     */
    private void showIssuedCertificate(String certificate) {
        Bundle arguments = getArguments();
        if (arguments == null)
            arguments = new Bundle();

        Fragment fragment = new CertificateInfoFragment();
        arguments.putString("ISSUED_CERTIFICATE", certificate);
        fragment.setArguments(arguments);

        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

        fragmentTransaction.replace(R.id.issueCertPlaceholder, fragment);
        fragmentTransaction.commit();
    }

    /**
     * The payment handler passes the payment provider here, and it is stored under ORDER_ID_TAG
     * for ErrorFragment.
     */
    private void showIpgPayment(String orderId) {
        Bundle arguments = getArguments();
        if (arguments == null)
            arguments = new Bundle();
        arguments.putString("ORDER_ID_TAG", orderId);

        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fr = new ErrorFragment();
        fr.setArguments(arguments);
        fragmentTransaction.replace(R.id.issueCertPlaceholder, fr);
        fragmentTransaction.commit();

    }




    /**
     * Unlike the other navigation methods, this one does nothing when the fragment has no
     * arguments bundle, so the user stays on this screen.
     */
    private void showPaymentFragment() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment paymentFragment = new IssueCertificateFragment();
            arguments.putSerializable("TRACKING_CODE", trackingCode);
            paymentFragment.setArguments(arguments);
            fragmentTransaction.replace(R.id.issueCertPlaceholder, paymentFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Opens FaceAuthFragment with no arguments; anything it needs must come from the activity or
     * from storage.
     */
    private void showRegisterFragment() {

        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment registrationFragment = new FaceAuthFragment();
        fragmentTransaction.replace(R.id.issueCertPlaceholder, registrationFragment);
        fragmentTransaction.commit();
    }

    private void showInAppFragment(Bundle arguments) {
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment inAppFragment = new InAppFragment();
        inAppFragment.setArguments(arguments);
        fragmentTransaction.replace(R.id.issueCertPlaceholder, inAppFragment);
        fragmentTransaction.commit();
    }

    /**
     * Builds and sends the registration request. It needs both customercode and license from
     * MyApp.getBody(); otherwise it only shows a red snackbar. The text
     * "customercode-license-nationalCode" is encoded as UTF-16LE, two bytes per character, and
     * signed. For example, "C1-L1-123" gives 18 bytes. The request reads the userData field, not
     * the parameter.
     */
    private void registerUser(UserData userData) throws JSONException {
        Body body = MyApp.getBody();
        String customercode = null;
        String license = null;
        if (body != null) {
            customercode = body.getCustomercode();
            license = body.getLicense();
        }
        if (customercode != null && license != null) {
            String sign = customercode + "-" + license + "-" + this.userData.getNationalCode();

            String signature = new ViewUtils().sign(sign.getBytes(StandardCharsets.UTF_16LE));

            // Non-cancelable, so the user cannot dismiss it; only the success or error listener
            // closes it.
            progressDialog = new SweetAlertDialog(getActivity(), 5);
            progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
            progressDialog.setTitleText("ممکن است این فرایند چند دقیقه به طول انجامد. لطفا منتظر بمانید...");
            progressDialog.setCancelable(false);

            progressDialog.show();

            JSONObject personData = new JSONObject();
            // String.valueOf turns a null field into the text "null", so the key is still sent
            // rather than left out.
            personData.put("Name", String.valueOf(this.userData.getFaFirstName()));
            personData.put("LastName", String.valueOf(this.userData.getFaLastName()));
            personData.put("EnName", String.valueOf(this.userData.getLaFirstName()));
            personData.put("EnLastName", String.valueOf(this.userData.getLaLastName()));
            personData.put("NationalCode", String.valueOf(this.userData.getNationalCode()));
            personData.put("IsMan", String.valueOf(this.userData.getIsMan()));
            personData.put("PostalCode", String.valueOf(this.userData.getPostalCode()));
            personData.put("Telephone", String.valueOf(this.userData.getMobileNo()));
            // Parsing through JSONTokener sends IsForeign as a JSON literal: "true" becomes a
            // boolean rather than a quoted string.
            personData.put("IsForeign", new JSONTokener(String.valueOf(this.userData.getIsForeign())).nextValue());
            personData.put("BirthCertificateID", String.valueOf(this.userData.getBirthCertificateId()));
            personData.put("BirthDate", String.valueOf(this.userData.getEnBirthDate()));
            personData.put("AgencySN", String.valueOf(this.userData.getDoctorId()));
            if (certificateProfile.getEmail() != null && certificateProfile.getEmail().contains("@")) {
                personData.put("Email", this.userData.getNationalCode() + certificateProfile.getEmail());
            }

            JSONObject data = new JSONObject();
            data.put("caName", "05");
            data.put("profileName", String.valueOf(certificateProfile.getProfileName()));
            data.put("signature", String.valueOf(signature));
            data.put("customercode", customercode + "-" + license);
            data.put("personData", personData);

            Request<JSONObject> jor = new JsonObjectRequest(Request.Method.POST, ServerConfig.url("https://api.registry.example/api/RegisterInfo"), data,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Closes the wait dialog before anything else, so it closes even when
                            // parsing later throws.
                            progressDialog.cancel();
                            try {
                                // Description holds a second JSON document as a string; it is
                                // parsed again to get either CSR and Certificate, or the address
                                // fields.
                                if (response.getBoolean("IsSuccess")) {
                                    trackingCode = response.getString("TrackingCode");
                                    AppStorage.saveTrackingCode(trackingCode, getActivity());

                                    String descString = response.getString("Description");
                                    JSONObject certObj = new JSONObject(descString);

                                    String csrStr = certObj.getString("CSR");
                                    String certificateString = certObj.getString("Certificate");
                                    // A CSR longer than 10 characters marks the certificate-issued
                                    // branch; anything shorter falls through to the address-update
                                    // branch. getString throws on a missing key, and that lands in
                                    // the JSONException handler.
                                    if (csrStr != null && csrStr.length() > 10) {
                                        CsrContainer certSig = null;

                                        // The CSR store is chosen by key length: 1024 reads the
                                        // 1024 store, and every other length reads the 2048 store.
                                        if (certificateProfile.getKeyLength() == 1024) {
                                            certSig = AppStorage.getCsr(requireContext());

                                        } else {
                                            certSig = AppStorage.getCsr2048(requireContext());
                                        }

                                        // The certificate is accepted only for a CSR created on
                                        // this device. A missing or different local CSR means the
                                        // server returned a certificate for another request, so
                                        // the duplicate dialog is offered instead.
                                        if (certSig != null && csrStr.equals(certSig.getCsr())) {

                                            // Checks the returned certificate against the stored
                                            // key before saving. A mismatch only shows a red
                                            // snackbar and leaves the CSR stored.
                                            if (CertificateCodec.Companion.verifyCertificate(certificateString, certSig, certificateManager)) {
                                                saveCertificate(certSig, certificateString);

                                            } else {
                                                SnackbarUtils.showSnackbar(requireActivity(), "گواهی صادر شده با کلید عمومی انطباق ندارد!", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, R.drawable.snackbar_red_bg);

                                            }
                                        } else {
                                            showDuplicateCertDialog(certificateString);


                                        }
                                    } else {
                                        // The address, city, province and agency serial from the
                                        // reply are written into userData and saved, so later
                                        // screens and storage reads see them.
                                        BehdashtConfirmationFragment.this.userData.setAddress(certObj.getString("Address"));
                                        BehdashtConfirmationFragment.this.userData.setCity(certObj.getString("City"));
                                        BehdashtConfirmationFragment.this.userData.setState(certObj.getString("ProvinceName"));
                                        BehdashtConfirmationFragment.this.userData.setAgencySerialNumber(certObj.getString("AgencySN"));
                                        AppStorage.saveUserData(BehdashtConfirmationFragment.this.userData, getActivity());

                                        // Dialogs are shown only while the process is started; in
                                        // the background the user gets a snackbar instead, and
                                        // payment is not started.
                                        if (isInForeground && !isInBackground) {
                                            SuccessDialog successDialog = new SuccessDialog(getActivity(),
                                                    "توجه!", "فرایند بررسی مشخصات با موفقیت انجام شد.", "ادامه");

                                            successDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    disableViewBriefly(view);
                                                    successDialog.dismiss();

                                                    // Payment starts only from this button, using the
                                                    // tracking code just received and the profile's
                                                    // price.
                                                    startPayment(trackingCode, certificateProfile.getPrice());
                                                }
                                            });

                                            successDialog.show();
                                        } else {
                                            SnackbarUtils.showSnackbar(requireActivity(), "فرایند بررسی اولیه مشخصات با خطا روبرو نشد." +
                                                    "\r\nلطفاً به برنامه بازگشته و مجدد نلاش کنید.", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, R.drawable.snackbar_green_bg);
                                        }
                                    }
                                } else {
                                    // A reply with IsSuccess false shows its Description both as a
                                    // toast and as a snackbar.
                                    StyleableToast.makeText(getActivity(), response.getString("Description"), Toast.LENGTH_LONG, ResourceIds.myToast_Is_Error).show();
                                    SnackbarUtils.showSnackbar(requireActivity(), response.getString("Description"), ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, R.drawable.snackbar_red_bg);

                                    if (isInForeground && !isInBackground) {
                                        ErrorDialog errorDialog = new ErrorDialog(getActivity(), "پایان فرایند", "فرایند بررسی مشخصات با خطا مواجه شد.", "متوجه شدم");

                                        errorDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                disableViewBriefly(view);
                                                errorDialog.dismiss();
                                            }
                                        });
                                        errorDialog.show();
                                    }

                                }
                            } catch (JSONException e) {
                                SnackbarUtils.showSnackbar(requireActivity(), e.toString(), ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, R.drawable.snackbar_red_bg);
                                if (isInForeground && !isInBackground) {
                                    ErrorDialog errorDialog = new ErrorDialog(getActivity(), "پایان فرایند", "فرایند بررسی مشخصات با خطا مواجه شد.", "متوجه شدم");

                                    errorDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            disableViewBriefly(view);
                                            errorDialog.dismiss();
                                        }
                                    });
                                    errorDialog.show();
                                }
                                e.printStackTrace();
                            } catch (Exception e) {
                                SnackbarUtils.showSnackbar(requireActivity(), e.toString(), ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, R.drawable.snackbar_red_bg);
                                if (isInForeground && !isInBackground) {
                                    ErrorDialog errorDialog = new ErrorDialog(getActivity(), "پایان فرایند", "فرایند بررسی مشخصات با خطا مواجه شد.", "متوجه شدم");

                                    errorDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            disableViewBriefly(view);
                                            errorDialog.dismiss();
                                        }
                                    });
                                    errorDialog.show();
                                }
                                e.printStackTrace();
                            }
                        }


                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressDialog.cancel();
                    SnackbarUtils.showSnackbar(requireActivity(), error.toString(), ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, R.drawable.snackbar_red_bg);

                    if (isInForeground && !isInBackground) {
                        ErrorDialog errorDialog = new ErrorDialog(getActivity(), "پایان فرایند", "فرایند بررسی مشخصات با خطا مواجه شد.", "متوجه شدم");


                        errorDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                disableViewBriefly(view);
                                errorDialog.dismiss();


                            }
                        });
                        errorDialog.show();
                    }
                }
            }) {
                @Override
                public String getBodyContentType() {
                    return "application/json";
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json;charset=UTF-8");
                    return headers;
                }

            };

            // Each call gets its own queue. The finished listener stops it after its single
            // request, so its worker threads do not linger.
            RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
            // With Volley's defaults of one retry and a backoff multiplier of 1, the first attempt
            // waits up to 90000 ms and the retry up to 180000 ms.
            jor.setRetryPolicy(new DefaultRetryPolicy(90000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
            requestQueue.add(jor);
        } else {
            SnackbarUtils.showSnackbar(requireActivity(), "عدم اعتبار مجوز فعالسازی!", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, R.drawable.snackbar_red_bg);
        }
    }

    /**
     * Guards dialog and navigation buttons against double taps. The re-enable is posted to the
     * view, so it runs on the UI thread 500 ms later.
     */
    public static void disableViewBriefly(View view) {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 500);
    }

    /**
     * Wraps the issued certificate with the alias from the CSR's key id. It appends the
     * certificate to the stored inactive list and saves it, then encodes the serialized
     * certificate for CertificateInfoFragment.
     */
    private void saveCertificate(CsrContainer certSig, String responseStr) {
        X509Certificate2 certificate = new X509Certificate2(TokenType.MKEYONE, CertUtils.keyIdToAlias(certSig.getKeyId()),
                CertificateCodec.Companion.decodeCertificate(responseStr), false);

        try {
            InactiveCertificates inactiveCertificates = AppStorage.getInactiveCertificates(requireContext());
            inactiveCertificates.add(certificate);
            AppStorage.saveInactiveCertificates(inactiveCertificates, requireContext());

            String serializedCertificate = CertUtils.encode(AppStorage.serializeCertificate(certificate));


            // The CSR is cleared only for key lengths 1024 and 2048; for any other length the
            // stored CSR stays.
            if (certificateProfile.getKeyLength() == 1024) {
                AppStorage.clearCsr(requireContext());
            } else if (certificateProfile.getKeyLength() == 2048) {
                AppStorage.clearCsr2048(requireContext());
            }

            showIssuedCertificate(serializedCertificate);

        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces the shared progressDialog with a non-cancelable one at dim amount 0.3; the payment
     * handler or startPayment's catch must cancel it.
     */
    private void showProgress(String message) {
        progressDialog = new SweetAlertDialog(getActivity(), 5);
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        progressDialog.setCancelable(false);

        progressDialog.setTitleText(message);
        progressDialog.setCancelable(false);

        if (progressDialog.getWindow() != null)
            progressDialog.getWindow().setDimAmount(0.3f);

        progressDialog.show();
    }

    /**
     * The cancel button only dismisses, leaving the user here. The OK button carries the returned
     * certificate to DuplicateCertFragment.
     */
    private void showDuplicateCertDialog(String duplicateCert) {
        SuccessTwoButtonDialog duplicateCertDialog = new SuccessTwoButtonDialog(requireContext(), "خطا در صدور گواهی", getResources().getString(R.string.duplicate_cert_error), "خیر", "بله");

        duplicateCertDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.preventDoubleClick(view);
                duplicateCertDialog.dismiss();
            }
        });

        duplicateCertDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.preventDoubleClick(view);
                duplicateCertDialog.dismiss();
                showDuplicateCertFragment(duplicateCert);
            }

        });

        duplicateCertDialog.show();
    }

    private void showDuplicateCertFragment(String cert) {
        Bundle arguments = getArguments();
        if (arguments == null)
            arguments = new Bundle();

        Fragment fragment = new DuplicateCertFragment();
        // The key is used exactly as spelled; the receiving fragment must read the same key.
        arguments.putString("DUPPLICATE_CERT", cert);
        fragment.setArguments(arguments);
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.issueCertPlaceholder, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Validates payment for the tracking code. Long.parseLong throws on a null or non-numeric
     * price; for example, "250000" gives 250000L, but "25,000" throws. The catch then closes the
     * wait dialog and shows a snackbar, so no handler message follows.
     */
    private void startPayment(String paymentToken, String price) {

        PaymentResultHandler paymentResultHandler = new PaymentResultHandler();
        paymentManager = new PaymentTokenManager("YOUR_PAYMENT_CLIENT_ID", getActivity(), paymentResultHandler);
        showProgress("لطفا منتظر بمانید.");
        try {
            paymentManager.validatePaymentByOrderId(paymentToken,
                    Long.parseLong(price), userData.getNationalCode());
        } catch (Exception e) {
            if (progressDialog.isShowing())
                progressDialog.cancel();
            SnackbarUtils.showSnackbar(requireActivity(), "خطا در بررسی وضعیت پرداخت!", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, R.drawable.snackbar_red_bg);
        }
    }

    /**
     * A failure to build the TokenManager is only printed; certificate verification later receives
     * a null manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApp.getBody();
        try {
            certificateManager = new TokenManager(getActivity());
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The process-wide lifecycle would otherwise hold this fragment for the app's lifetime.
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
    }

    /**
     * Needs a host of type IssueCertificateWizardActivity; the casts below throw
     * ClassCastException for any other host.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_behdasht_confirmation, container, false);

        Bundle arguments = getArguments();


        // Sets the ViewPump configuration again on every view creation.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/desired_font.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        // Adding the observer brings it up to the current process state, so ON_START is delivered
        // at once when the app is visible; without that, both flags stay false.
        ProcessLifecycleOwner.get()
                .getLifecycle()
                .addObserver(this);

        certType=((IssueCertificateWizardActivity) getActivity()).certificateToken;
        faceAuthFlag=((IssueCertificateWizardActivity) getActivity()).flag;


        // Bundle values take priority; AppStorage is read when there is no bundle.
        if (arguments != null) {
            savedState = arguments;
            idinSignature = (String) arguments.getSerializable("IDIN_SIGNATURE");
            certificateProfile = (CertificateProfile) arguments.getSerializable("CERTIFICATE_PROFILE_TAG");
            userData = (UserData) arguments.getSerializable("USER_DATA");
        } else {
            certificateProfile = AppStorage.getCertificateProfile(getActivity());
            userData = AppStorage.getUserData(getActivity());
        }

        // A bundle that lacks the key still yields null, so storage is tried again here.
        if (certificateProfile == null) {
            certificateProfile = AppStorage.getCertificateProfile(requireContext());
        }

        if (userData == null) {
            userData = AppStorage.getUserData(requireContext());
        }

        caNameText = view.findViewById(R.id.lblCaName);
        profileNameText = view.findViewById(R.id.lblProfileName);
        faFirstNameText = view.findViewById(R.id.lblFaFisrtName);
        faLastNameText = view.findViewById(R.id.lblFaLastName);
        enFirstNameText = view.findViewById(R.id.lblEnFirstName);
        nationalCodeText = view.findViewById(R.id.lblNationalCode);
        cardSerialText = view.findViewById(R.id.lblCardSerialNumber);
        jobTitleText = view.findViewById(R.id.lblJobTitle);
        doctorIdText = view.findViewById(R.id.lblDoctorId);
        telNoText = view.findViewById(R.id.lblTelNo);

        confirmCheckBox = view.findViewById(R.id.chkConfirm);
        previousButton = view.findViewById(R.id.btn_ConfirmPrevious);
        nextButton = view.findViewById(R.id.btn_ConfirmNext);

        // The checkbox is checked here before the request; the payment handler checks it again
        // later. A JSONException from building the payload shows a generic error snackbar.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.preventDoubleClick(view);
                if (confirmCheckBox.isChecked()) {
                    try {
                        registerUser(userData);
                    } catch (JSONException e) {
                        SnackbarUtils.showSnackbar(requireActivity(), "فرایند بررسی مشخصات با خطا مواجه شد.", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, R.drawable.snackbar_red_bg);
                    }
                } else {
                    SnackbarUtils.showSnackbar(requireActivity(), "لطفا صحت اطلاعات را تایید کنید!", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, R.drawable.snackbar_red_bg);
                }

            }
        });

        // Goes back to PersonInfoFragment through openNextStep, after disabling the button for 500
        // ms.
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disableViewBriefly(view);
                openNextStep();

            }
        });


        // The hint icon belongs to the activity layout, not to this fragment's view. Its icon
        // starts in the off state when auto-play is disabled.
        AppCompatImageView ivPlayHint = requireActivity().findViewById(R.id.ivPlayHint);
        if (AutoPlayPrefs.isAutoPlayEnabled(requireContext()) == false) {
            ivPlayHint.setImageResource(R.drawable.volume_off);
        }
        requireActivity().findViewById(R.id.ivPlayHint).setOnClickListener(v ->
                playOrStopHint(v));

        mainHandler = new Handler(Looper.getMainLooper());

        // Auto-plays the hint once the screen has been shown for a moment
        hintRunnable = new Runnable() {
            @Override
            public void run() {
                // Checks that the view is still attached, so a run queued before the user left
                // does nothing.
                if (nextButton.isAttachedToWindow()) {
                    if (AutoPlayPrefs.isAutoPlayEnabled(requireContext())) {
                        // Calls performClick, so auto-play goes through playOrStopHint and also
                        // updates the icon and the preference.
                        requireActivity().findViewById(R.id.ivPlayHint).performClick();
                    }
                }
            }
        };

        // Delay of 2 * 1000 = 2000 ms; onPause removes the callback if the user leaves earlier.
        mainHandler.postDelayed(hintRunnable, 2 * 1000);



        String certificateType = ((IssueCertificateWizardActivity) getActivity()).certificateToken;
        // Picks the label for the member-number field by comparing the activity's certificate
        // token with the nurse string resource.
        if (certificateType != null && certificateType.equals(getString(R.string.Cert_Type_Nurse))) {
            jobTitleText.setText("شماره پرستاری:");
        }else{
            jobTitleText.setText("شماره نظام:");
        }

        populateFields();

        return view;
    }

    private Handler mainHandler;
    private Runnable hintRunnable;

    @Override
    public void onStop() {
        super.onStop();
        // Stops the hint sound when the fragment stops.
        SoundPlayer.resetPlayer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // mainHandler is created in onCreateView, so this depends on the view having been created.
        // It cancels a pending auto-play and resets the player.
        mainHandler.removeCallbacks(hintRunnable);
        SoundPlayer.resetPlayer();
    }

    /**
     * Needs non-null certificateProfile and userData. getFaceAuth().equals throws
     * NullPointerException when face auth is null.
     */
    public void populateFields() {
        caNameText.setText(R.string.CA_NAME);
        profileNameText.setText(certificateProfile.getProfileName());
        faFirstNameText.setText(userData.getFaFirstName());
        faLastNameText.setText(userData.getFaLastName());
        // Shows the Latin first and last names joined by one space, so "First" and "Last" become
        // "First Last".
        enFirstNameText.setText(userData.getLaFirstName() + " " + userData.getLaLastName());
        nationalCodeText.setText(userData.getNationalCode());
        doctorIdText.setText(userData.getDoctorId());
        // The card serial is shown only when the profile's face auth is exactly "true"; otherwise
        // a fixed placeholder text is shown.
        if(certificateProfile.getFaceAuth().equals("true")){
        cardSerialText.setText(userData.getCardSerialNumber());
        }else{
          cardSerialText.setText("غیرفعال");
        }

        telNoText.setText(userData.getMobileNo());

    }


    /**
     * Replaces this screen with a new PersonInfoFragment with no arguments; the previous button
     * calls it.
     */
    public void openNextStep() {
        getArguments();
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment personInfoFragment = new PersonInfoFragment();

        fragmentTransaction.replace(R.id.issueCertPlaceholder, personInfoFragment);
        fragmentTransaction.commit();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onAppBackgrounded() {
        isInForeground = false;
        isInBackground = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onAppForegrounded() {
        isInForeground = true;
        isInBackground = false;
    }

    /**
     * Both start false and are set only through the two process-lifecycle callbacks.
     */
    boolean isInForeground;
    boolean isInBackground;

    /**
     * Toggles the hint and stores the new state as the auto-play preference, which onCreateView
     * reads for the icon and the two-second auto-play. If a sound is playing, it is reset and
     * auto-play is turned off; otherwise "m43.mpeg" is played and auto-play is turned on.
     * Exceptions are swallowed.
     */
    public void playOrStopHint(View view) {

        try {
            AppCompatImageView volumeIcon = (AppCompatImageView) view;

            if (SoundPlayer.getPlayer().isPlaying()) {
                SoundPlayer.resetPlayer();

                volumeIcon.setImageResource(R.drawable.volume_off);
                AutoPlayPrefs.setAutoPlayEnabled(requireContext(), false);
            } else {
                SoundPlayer.play(requireContext(), "m43.mpeg",
                        mediaPlayer -> startPlayer(mediaPlayer));

                volumeIcon.setImageResource(R.drawable.volume_high);
                AutoPlayPrefs.setAutoPlayEnabled(requireContext(), true);
            }

        } catch (Exception e) {
        }

    }


    /**
     * Created in startPayment on the main thread; its no-argument Handler constructor binds it to
     * that thread's Looper, so messages run on the UI thread. Codes 6, 7, 8 and 5 each cancel the
     * progress dialog first. Any other what value is ignored and leaves the dialog showing.
     */
    public class PaymentResultHandler extends Handler {
        public PaymentResultHandler() {
        }

        @Override
        public void handleMessage(Message inputMessage) {
            switch (inputMessage.what) {

                // Code 6 goes on to proceedWithRegistration, which checks the checkbox again;
                // codes 7 and 8 only close the dialog.
                case 6:
                    progressDialog.cancel();
                    proceedWithRegistration();


                    break;
                case 7:
                    progressDialog.cancel();

                    break;
                case 8:
                    progressDialog.cancel();


                    break;

                // Code 5 carries a PaymentIsValidResponse in obj. Method type "ipg" goes to
                // showIpgPayment with the provider, and "inapp" goes to openInAppPayment. A null
                // method, a wrong obj type or any other value ends in the same red snackbar.
                case 5:
                    progressDialog.cancel();
                    try {
                        progressDialog.cancel();
                        PaymentIsValidResponse paymentIsValid = (PaymentIsValidResponse) inputMessage.obj;
                        String paymentMethod = paymentIsValid.getPaymentMethod().getType();
                        String paymentProvider = paymentIsValid.getPaymentMethod().getProvider();

                        if (paymentMethod.equals("ipg")) {
                            showIpgPayment(paymentProvider);
                        } else if (paymentMethod.equals("inapp")) {
                            openInAppPayment();
                        } else {
                            SnackbarUtils.showSnackbar(requireActivity(), "دریافت اطلاعات پرداخت با خطا مواجه شد، لطفا دوباره تلاش کنید.", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, R.drawable.snackbar_red_bg);
                        }

                    } catch (Exception e) {
                        SnackbarUtils.showSnackbar(requireActivity(), "دریافت اطلاعات پرداخت با خطا مواجه شد، لطفا دوباره تلاش کنید.", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, R.drawable.snackbar_red_bg);
                    }


                    break;

            }
        }
    }
}
