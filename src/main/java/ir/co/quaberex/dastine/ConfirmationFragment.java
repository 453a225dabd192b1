/*
 * Shows the applicant's details and chosen certificate profile for confirmation, then registers
 * them with the issuing server and routes the certificate wizard based on the reply. Pressing Next
 * signs a string built from the activation body and national code, posts it with the person data,
 * and hands the JSON reply to an inner listener. That listener either keeps the returned address
 * data and moves on to payment, face auth, approval or issuance, or compares the returned CSR with
 * the locally stored one. A matching CSR is verified against the issued certificate, which is then
 * stored. The fields certificateProfile, userData, trackingCode, progressDialog and paymentManager
 * are shared across these steps, and the same arguments Bundle is filled and passed to each next
 * fragment.
 */
package ir.co.quaberex.dastine;

import android.app.ProgressDialog;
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

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import ir.co.quaberex.dastine.model.webservice.Body;
import ir.co.quaberex.dastine.model.webservice.PaymentIsValidResponse;
import ir.co.quaberex.dastine.util.AppStorage;
import ir.co.quaberex.dastine.util.AutoPlayPrefs;
import ir.co.quaberex.dastine.util.CertificateCodec;
import ir.co.quaberex.dastine.util.ViewUtils;
import ir.co.quaberex.dastine.util.ServerConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.NoSuchPaddingException;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import ui.feedback.SnackbarUtils;
import ui.dialog.ErrorDialog;
import ui.dialog.SuccessTwoButtonDialog;

import org.json.JSONException;
import org.json.JSONObject;

import vkeyone.CertUtils;
import vkeyone.CertificateProfile;
import vkeyone.CsrContainer;
import vkeyone.InactiveCertificates;
import vkeyone.TokenManager;
import vkeyone.TokenType;
import vkeyone.UserData;
import vkeyone.X509Certificate2;

/**
 * Implements LifecycleObserver so it can watch the process-wide lifecycle and record in started
 * and stopped whether the app is in the foreground.
 */
public class ConfirmationFragment extends Fragment implements LifecycleObserver {

    /**
     * Created anew by showProgress and cancelled by the response callbacks and
     * PaymentResultHandler, so showProgress must run before any of them.
     */
    ProgressDialog progressDialog;
    /**
     * Taken from the arguments if present, otherwise from AppStorage; read by every routing
     * decision below (face auth, approval, price, key length).
     */
    CertificateProfile certificateProfile;
    /**
     * Same sourcing as certificateProfile; updated in place with the address fields from a no-CSR
     * registration reply and then saved.
     */
    UserData userData;
    /**
     * Set only from a successful registration reply; later written into the outgoing Bundle and
     * into AppStorage.
     */
    private String trackingCode;
    private TextView caNameView, profileNameView, firstNameView, lastNameView, nationalCodeView, birthDateView, cardSerialView, postalCodeView, telNoView;
    private CheckBox confirmCheckBox;
    private Button previousButton, nextButton;
    /**
     * Assigned only in startPayment; the after-payment navigations read the payment code and id
     * from it, so they rely on startPayment having run first.
     */
    PaymentTokenManager paymentManager;
    /**
     * Stays null when the TokenManager constructor throws in onCreate; it is passed as-is to
     * certificate verification.
     */
    private TokenManager certificateStore;
    private Bundle argsBundle;
    /**
     * Set by the process lifecycle callbacks; both start false, and addObserver replays events up
     * to the current state, so they are updated as soon as the observer is added.
     */
    boolean started, stopped;
    /**
     * handler and hintRunnable schedule the automatic hint playback; onStop removes the pending
     * runnable.
     */
    private Handler handler;
    private Runnable hintRunnable;
    /**
     * Holds the same key text that proceedAfterRegistration writes as a literal, so both paths
     * fill the same Bundle entry.
     */
    public static String TRACKING_CODE_KEY = "TRACKING_CODE";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Any of the three checked exceptions is only printed, leaving certificateStore null
            // for the rest of the fragment's life.
            certificateStore = new TokenManager(requireActivity());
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the confirmation screen, fills it from the profile and user data, wires the
        // buttons and the hint icon, and schedules the automatic hint.
        View view = inflater.inflate(R.layout.fragment_confirmation, container, false);

        // getArguments returns the fragment's own Bundle, so the keys put into it later by the
        // navigate methods travel to the next fragment in the same object.
        argsBundle = getArguments();

        // Installs a process-wide ViewPump with the default font each time this view is created.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/desired_font.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        // Paired with removeObserver in onDestroyView; without that removal the process lifecycle
        // would keep this fragment reachable.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);


        // Arguments win over stored values; each object falls back to AppStorage only if it is
        // still null after this block.
        if (argsBundle != null) {

            certificateProfile = (CertificateProfile) argsBundle.getSerializable("CERTIFICATE_PROFILE_TAG");
            userData = (UserData) argsBundle.getSerializable("USER_DATA");
        }

        // Both objects must be non-null after the fallbacks, since the setText calls below
        // dereference them directly.
        if (certificateProfile == null) {
            certificateProfile = AppStorage.getCertificateProfile(requireActivity());
        }
        if (userData == null) {
            userData = AppStorage.getUserData(requireActivity());
        }

        caNameView = view.findViewById(R.id.lblCaName);
        profileNameView = view.findViewById(R.id.lblProfileName);
        firstNameView = view.findViewById(R.id.lblFaFisrtName);
        lastNameView = view.findViewById(R.id.lblFaLastName);
        nationalCodeView = view.findViewById(R.id.lblNationalCode);
        birthDateView = view.findViewById(R.id.lblBirthDate);
        cardSerialView = view.findViewById(R.id.lblCardSerialNumber);
        postalCodeView = view.findViewById(R.id.lblPostalCode);
        telNoView = view.findViewById(R.id.lblTelNo);

        caNameView.setText(certificateProfile.getCaName());
        profileNameView.setText(certificateProfile.getProfileName());
        firstNameView.setText(userData.getFaFirstName());
        lastNameView.setText(userData.getFaLastName());
        nationalCodeView.setText(userData.getNationalCode());
        birthDateView.setText(userData.getFaBirthDate());
        // The flag is a string compared with "true" exactly, so any other text, such as "True",
        // shows the fixed label instead of the card serial.
        if (certificateProfile.getFaceAuth().equals("true")) {
            cardSerialView.setText(userData.getCardSerialNumber());
        } else {
            cardSerialView.setText("غیرفعال");
        }
        postalCodeView.setText(userData.getPostalCode());
        telNoView.setText(userData.getMobileNo());


        confirmCheckBox = view.findViewById(R.id.chkConfirm);
        previousButton = view.findViewById(R.id.btn_ConfirmPrevious);
        nextButton = view.findViewById(R.id.btn_ConfirmNext);

        // Registration runs only when the confirmation box is checked; otherwise a snackbar asks
        // the user to confirm.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disables the button for 500 ms so a quick double tap cannot send two
                // registrations.
                disableViewBriefly(v);

                if (confirmCheckBox.isChecked()) {
                    try {
                        // registerUser only builds and queues the request, so these catch blocks
                        // cover failures during signing and JSON building, not the server's reply.
                        registerUser(userData);
                    } catch (JSONException e) {
                        // Only JSONException is shown to the user; the crypto and IO exceptions
                        // below are printed and the screen stays as it was.
                        SnackbarUtils.showSnackbar(getActivity(), "فرایند بررسی مشخصات با خطا مواجه شد." , ((IssueCertificateWizardActivity)
                                getActivity()).drawerLayout, R.drawable.snackbar_red_bg);

                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (CertificateException e) {
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (InvalidKeyException e) {
                        e.printStackTrace();
                    } catch (UnrecoverableEntryException e) {
                        e.printStackTrace();
                    } catch (KeyStoreException e) {
                        e.printStackTrace();
                    } catch (SignatureException e) {
                        e.printStackTrace();
                    }
                } else {
                    SnackbarUtils.showSnackbar(getActivity(), "لطفا صحت اطلاعات را تایید کنید!" , ((IssueCertificateWizardActivity)
                            getActivity()).drawerLayout, R.drawable.snackbar_red_bg);
                }
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableViewBriefly(v);
                navigateToPrevious();
            }
        });

        // The hint icon lives in the activity's layout, not this fragment's view; its image starts
        // as off when autoplay is disabled in the saved preference.
        final AppCompatImageView hint = (AppCompatImageView) getActivity().findViewById(R.id.ivPlayHint);
        if (!AutoPlayPrefs.isAutoPlayEnabled(getContext())) {
            hint.setImageResource(R.drawable.volume_off);
        }
        // Re-set on each view creation, so the click always routes to this fragment instance's
        // playOrStopHint.
        getActivity().findViewById(R.id.ivPlayHint).setOnClickListener(this::playOrStopHint);


        // Bound to the main looper so the runnable can click a view.
        handler = new Handler(Looper.getMainLooper());
        hintRunnable = new Runnable() {
            @Override
            public void run() {
                // Checks previousButton is still attached as a sign that this view is on screen,
                // and respects the saved autoplay choice; performClick goes through
                // playOrStopHint, which also saves the preference as enabled.
                if (previousButton.isAttachedToWindow() && AutoPlayPrefs.isAutoPlayEnabled(getContext())) {
                    getActivity().findViewById(R.id.ivPlayHint).performClick();
                }
            }
        };
        // Plays the hint 2000 ms after the view is created unless onStop removes the callback
        // first.
        handler.postDelayed(hintRunnable, 2000);

        return view;
    }

    /**
     * Builds the signed registration request and queues it; the reply is handled asynchronously by
     * the listeners inside.
     */
    private void registerUser(UserData userData) throws JSONException, IOException, CertificateException,
            NoSuchAlgorithmException, InvalidKeyException, UnrecoverableEntryException,
            KeyStoreException, SignatureException {

        String msKey = null;
        String derMd5Hash = null;

        // Both values come from the activation body; if the body or either value is missing, the
        // method stops with a snackbar before any progress dialog is shown.
        Body body = MyApp.getBody();
        if (body != null) {
            msKey = body.getCustomercode();
            derMd5Hash = body.getLicense();
        }
        if (msKey == null || derMd5Hash == null) {
            SnackbarUtils.showSnackbar(getActivity(), "عدم اعتبار مجوز فعالسازی!" , ((IssueCertificateWizardActivity)
                    getActivity()).drawerLayout, R.drawable.snackbar_red_bg);
            return;
        }

        String nationalCode = userData.getNationalCode();
        String caName = certificateProfile.getCaName();
        String profileName = certificateProfile.getProfileName();

        String encryptedNationalCodeBase64;
        ViewUtils viewUtils = new ViewUtils();
        // The text is joined with dashes and encoded as UTF-16LE, so two bytes per character: for
        // parts "A", "B" and "123" the text "A-B-123" has 7 characters and yields 14 bytes to
        // sign.
        String textToBeSigned = msKey + "-" + derMd5Hash + "-" + nationalCode;
        // The result is sent in the request as "signature".
        encryptedNationalCodeBase64 = viewUtils.sign(textToBeSigned.getBytes(StandardCharsets.UTF_16LE));

        // Shown before the request is built; both the success and error listeners cancel it first
        // thing.
        showProgress(getResources().getString(R.string.loading_message));
        JSONObject personData = new JSONObject();
        personData.put("NationalCode", userData.getNationalCode());
        personData.put("PostalCode", userData.getPostalCode());
        personData.put("Telephone", userData.getMobileNo());
        personData.put("BirthDate", userData.getFaBirthDate());
        // Email is sent only when the profile value contains "@"; it is the national code placed
        // in front of the profile's value, which acts as the domain part.
        if (certificateProfile.getEmail() != null && certificateProfile.getEmail().contains("@")) {
            personData.put("Email", userData.getNationalCode() + certificateProfile.getEmail());
        }
        // The customer code is the first two parts of the signed text, without the national code.
        String customerCode = msKey + "-" + derMd5Hash;
        JSONObject registerBody = new JSONObject();
        registerBody.put("caName", caName);
        registerBody.put("profileName", profileName);
        registerBody.put("signature", encryptedNationalCodeBase64);
        registerBody.put("customercode", customerCode);
        registerBody.put("personData", personData);


        // POSTs registerBody as JSON; the anonymous listener below parses the reply and the error
        // listener handles transport failures.
        Request jsonObjectRequest = new JsonObjectRequest
                (Request.Method.POST, ServerConfig.url("https://api.issuer.example/api/RegisterInfo"), registerBody,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                handleRegisterResponse(response);
                            }

                            public void handleRegisterResponse(JSONObject response) {

                                // Cancelling before parsing means every outcome below, including
                                // exceptions, leaves no dialog open.
                                progressDialog.cancel();

                                try {
                                    // getBoolean throws if IsSuccess is missing, which lands in
                                    // the JSONException catch and shows the exception text.
                                    boolean isSuccess = response.getBoolean("IsSuccess");
                                    if (isSuccess) {
                                        String trackingCode = response.getString("TrackingCode");
                                        ConfirmationFragment.this.trackingCode = trackingCode;

                                        // Description holds a JSON document as a string, so it is
                                        // parsed a second time to reach CSR, Certificate and the
                                        // address fields.
                                        String description = response.getString("Description");
                                        JSONObject descriptionJson = new JSONObject(description);


                                        // getString throws for a missing key, so both CSR and
                                        // Certificate must be present even on the no-CSR path.
                                        String registerResponseCsrBase64 = descriptionJson.getString("CSR");
                                        String registerResponseIssuedCertBase64 = descriptionJson.getString("Certificate");

                                        // Without a CSR in the response, keep the returned user details and continue the wizard
                                        if (registerResponseCsrBase64 == null || registerResponseCsrBase64.length() <= 10) {

                                            // These four keys are required only on this path; any
                                            // missing one throws and skips saving and navigation.
                                            String address = descriptionJson.getString("Address");
                                            String city = descriptionJson.getString("City");
                                            String state = descriptionJson.getString("ProvinceName");
                                            String agencySn = descriptionJson.getString("AgencySN");
                                            userData.setAddress(address);
                                            userData.setCity(city);
                                            userData.setState(state);
                                            userData.setAgencySerialNumber(agencySn);

                                            // Saved before proceeding so the returned address data
                                            // and tracking code persist even if the later payment
                                            // step fails.
                                            AppStorage.saveUserData(userData, requireActivity());
                                            AppStorage.saveTrackingCode(trackingCode, requireActivity());

                                            proceedAfterRegistration();
                                            return;
                                        }

                                        CsrContainer selectedCsr;
                                        // A key length of exactly 1024 selects the 1024-bit CSR;
                                        // every other length, not only 2048, selects the 2048
                                        // store.
                                        if (certificateProfile.getKeyLength() == 1024) {
                                            selectedCsr = AppStorage.getCsr(getContext());
                                        } else {
                                            selectedCsr = AppStorage.getCsr2048(getContext());
                                        }

                                        // A CSR other than the locally stored one means a certificate was already issued
                                        if (selectedCsr == null || !registerResponseCsrBase64.equals(selectedCsr.getCsr())) {
                                            // Nothing is stored here; the dialog lets the user
                                            // open the server's certificate on the duplicate
                                            // screen.
                                            showDuplicateDialog(registerResponseIssuedCertBase64);
                                            return;
                                        }

                                        // Verify that the issued certificate matches the key pair behind the CSR
                                        boolean isCertValid = CertificateCodec.Companion.verifyCertificate(registerResponseIssuedCertBase64, selectedCsr, certificateStore);

                                        // On a mismatch the flow stops with a snackbar and the
                                        // local CSR stays stored.
                                        if (!isCertValid) {
                                            SnackbarUtils.showSnackbar(getActivity(), "گواهی صادر شده با کلید عمومی انطباق ندارد!", ((IssueCertificateWizardActivity)
                                                    getActivity()).drawerLayout, R.drawable.snackbar_red_bg);
                                            return;
                                        }

                                        storeCertificate(selectedCsr, registerResponseIssuedCertBase64);
                                    } else {
                                        // On failure the server's Description text is shown as-is
                                        // to the user.
                                        SnackbarUtils.showSnackbar(getActivity(), response.getString("Description"), ((IssueCertificateWizardActivity)
                                                getActivity()).drawerLayout, R.drawable.snackbar_red_bg);
                                    }

                                } catch (JSONException e) {
                                    // Also catches JSON errors from the nested Description parse,
                                    // showing the exception text.
                                    SnackbarUtils.showSnackbar(getActivity(), e.toString() , ((IssueCertificateWizardActivity)
                                            getActivity()).drawerLayout, R.drawable.snackbar_red_bg);
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    // Catches everything else, including the RuntimeException that
                                    // storeCertificate throws when storage fails.
                                    SnackbarUtils.showSnackbar(getActivity(), e.toString() , ((IssueCertificateWizardActivity)
                                            getActivity()).drawerLayout, R.drawable.snackbar_red_bg);
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Transport failures: NetworkError gets a connectivity message, every
                        // other VolleyError a generic retry message.
                        progressDialog.cancel();
                        if (error instanceof NetworkError) {
                            SnackbarUtils.showSnackbar(getActivity(), "لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید!" , ((IssueCertificateWizardActivity)
                                    getActivity()).drawerLayout, R.drawable.snackbar_red_bg);
                        } else {
                            SnackbarUtils.showSnackbar(getActivity(), "متاسفانه خطایی رخ داده است. لطفا دوباره تلاش کنید." , ((IssueCertificateWizardActivity)
                                    getActivity()).drawerLayout, R.drawable.snackbar_red_bg);
                        }

                        // Only show the dialog while the app is in the foreground
                        if (started && !stopped) {
                            // In the foreground the error also appears as a dialog whose only
                            // button dismisses it.
                            final ErrorDialog errorDialog = new ErrorDialog(requireActivity(), "پایان فرایند",
                                    "فرایند بررسی مشخصات با خطا مواجه شد.", "متوجه شدم");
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
                    // The body type and an explicit Content-Type header are both set; only the
                    // header carries the UTF-8 charset.
                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }

                    @Override
                    public Map getHeaders() {
                        Map headers = new HashMap();
                        headers.put("Content-Type", "application/json;charset=UTF-8");
                        return headers;
                    }
                };

        // A new RequestQueue is created for each registration attempt.
        RequestQueue queue = Volley.newRequestQueue(requireActivity());
        jsonObjectRequest.toString();
        // Allows 90000 ms per attempt, with Volley's default retry count and backoff multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(90000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonObjectRequest);

    }

    /**
     * Free path with face auth; does nothing when args is null.
     */
    private void navigateToFaceAuth(Bundle args) {
        if (args != null) {
            FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
            Fragment faceAuthFragment = new FaceAuthFragment();
            // "0" is the payment code on the free path. The paid paths put the code from
            // PaymentTokenManager instead.
            args.putSerializable("PAYMENT_CODE", "0");
            faceAuthFragment.setArguments(args);
            transaction.replace(R.id.issueCertPlaceholder, faceAuthFragment);
            transaction.commit();
        }
    }

    /**
     * Paid path to approval; reads the payment code and id from paymentManager, so it is only
     * valid after startPayment.
     */
    private void navigateToApprovalAfterPayment() {
        Bundle args = getArguments();
        if (args != null) {
            FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
            Fragment approvalFragment = new ApprovalFragment();
            args.putSerializable("PAYMENT_CODE", paymentManager.getPaymentCode());
            args.putSerializable("PAYMENT_Result", paymentManager.getPaymentId());
            approvalFragment.setArguments(args);
            transaction.replace(R.id.issueCertPlaceholder, approvalFragment);
            transaction.commit();
        }
    }

    /**
     * Paid path to face auth; same paymentManager dependency as the approval variant.
     */
    private void navigateToFaceAuthAfterPayment() {
        Bundle args = getArguments();
        if (args != null) {
            FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
            Fragment faceAuthFragment = new FaceAuthFragment();
            args.putSerializable("PAYMENT_CODE", paymentManager.getPaymentCode());
            args.putSerializable("PAYMENT_Result", paymentManager.getPaymentId());
            faceAuthFragment.setArguments(args);
            transaction.replace(R.id.issueCertPlaceholder, faceAuthFragment);
            transaction.commit();
        }
    }

    /**
     * Free path straight to issuance, marking the payment code as "0".
     */
    private void navigateToIssuance(Bundle args) {
        if (args != null) {
            FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
            Fragment issueCertificateFragment = new IssueCertificateFragment();
            args.putSerializable("PAYMENT_CODE", "0");
            issueCertificateFragment.setArguments(args);
            transaction.replace(R.id.issueCertPlaceholder, issueCertificateFragment);
            transaction.commit();
        }
    }

    /**
     * Paid path straight to issuance; passes the arguments on without adding any payment keys.
     */
    private void navigateToIssuanceWithArgs() {
        Bundle args = getArguments();
        if (args != null) {
            FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
            Fragment issueCertificateFragmentWithAuth = new IssueCertificateFragment();
            issueCertificateFragmentWithAuth.setArguments(args);
            transaction.replace(R.id.issueCertPlaceholder, issueCertificateFragmentWithAuth);
            transaction.commit();
        }
    }

    /**
     * Adds the tracking code and user data and opens InAppFragment through navigateToResult; the
     * arguments Bundle is used without a null check.
     */
    private void navigateToInAppPayment() {
        Bundle args = getArguments();
        args.putSerializable(TRACKING_CODE_KEY, trackingCode);
        args.putSerializable("USER_DATA", userData);
        navigateToResult(args);
    }

    /**
     * Creates a Bundle when the fragment has none and stores the provider name under ORDER_ID_TAG
     * before opening ErrorFragment.
     */
    private void navigateToIpgPayment(String providerName) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putString("ORDER_ID_TAG", providerName);
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        Fragment resultFragment = new ErrorFragment();
        resultFragment.setArguments(args);
        transaction.replace(R.id.issueCertPlaceholder, resultFragment);
        transaction.commit();
    }


    /**
     * Shared by the in-app payment route; replaces the wizard placeholder with InAppFragment.
     */
    private void navigateToResult(Bundle args){
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        Fragment resultFragment = new InAppFragment();
        resultFragment.setArguments(args);
        transaction.replace(R.id.issueCertPlaceholder, resultFragment);
        transaction.commit();
    }

    /**
     * Free path to approval; unlike the other free routes it also puts the tracking code under
     * TRACKING_CODE_KEY.
     */
    private void navigateToApproval(Bundle args) {
        if (args != null) {
            FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
            Fragment approvalFragment = new ApprovalFragment();
            args.putSerializable("PAYMENT_CODE", "0");
            args.putSerializable(TRACKING_CODE_KEY, trackingCode);
            approvalFragment.setArguments(args);
            transaction.replace(R.id.issueCertPlaceholder, approvalFragment);
            transaction.commit();
        }
    }

    /**
     * Chooses the next wizard step once registration returns no CSR; the price is compared as a
     * string, so only "0" takes the free branch.
     */
    private void proceedAfterRegistration() {
        Bundle nextBundle = getArguments();
        nextBundle.putSerializable("TRACKING_CODE", trackingCode);
        nextBundle.putSerializable("USER_DATA", userData);
        AppStorage.saveTrackingCode(trackingCode, requireActivity());

        // Face auth is checked before approval, so a free profile with both flags set goes to face
        // auth; with neither it goes to issuance.
        if (certificateProfile.getPrice().equals("0")) {
            if (certificateProfile.getFaceAuth().equals("true")) {
                navigateToFaceAuth(nextBundle);
            } else if (certificateProfile.getRequireApproval().equals("true")) {
                navigateToApproval(nextBundle);
            } else {
                navigateToIssuance(nextBundle);
            }
        } else {
            // A price like "50000" goes here and is parsed to 50000L in startPayment.
            startPayment(trackingCode, certificateProfile.getPrice());

        }
    }

    /**
     * Creates a PaymentTokenManager that reports back through the new PaymentResultHandler, and
     * asks it to validate the payment for this tracking code, price and national code.
     */
    private void startPayment(String trackingCode, String price) {
        PaymentResultHandler paymentResultHandler = new PaymentResultHandler();
        paymentManager = new PaymentTokenManager("MERCHANT_ID_PLACEHOLDER", requireActivity(), paymentResultHandler);
        showProgress("لطفا منتظر بمانید.");
        try {
            // Long.parseLong throws for a price that is not an integer; the catch closes the
            // progress dialog and shows a payment-status error.
            paymentManager.validatePaymentByOrderId(trackingCode, Long.parseLong(price), userData.getNationalCode());
        } catch (Exception e) {
            progressDialog.cancel();
            SnackbarUtils.showSnackbar(getActivity(), "خطا در بررسی وضعیت پرداخت!", ((IssueCertificateWizardActivity)
                    getActivity()).drawerLayout, R.drawable.snackbar_red_bg);
        }
    }

    /**
     * Goes back to NationalIdValidator with the same arguments; does nothing when there are none.
     */
    public void navigateToPrevious() {
        Bundle args = getArguments();
        if (args != null) {
            FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
            Fragment nidValidatorFragment = new NationalIdValidator();
            nidValidatorFragment.setArguments(args);
            transaction.replace(R.id.issueCertPlaceholder, nidValidatorFragment);
            transaction.commit();
        }
    }

    /**
     * Disables the view and re-enables it 500 ms later; the runnable is posted to the view itself,
     * so it runs on the UI thread.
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
     * Decodes the issued certificate, stores it with the inactive certificates under the alias of
     * the CSR's key, clears the CSR it answered, then opens the certificate screen.
     */
    private void storeCertificate(CsrContainer selectedCsr, String issuedCertBase64) {
        byte[] issuedCertBytes = CertificateCodec.Companion.decodeBase64(issuedCertBase64);
        // The certificate is stored under the alias of the key pair that produced the CSR

        String alias = CertUtils.keyIdToAlias(selectedCsr.getKeyId());
        X509Certificate2 certificate = new X509Certificate2(TokenType.MKEYONE, alias, issuedCertBytes, false);
        try {
            final InactiveCertificates inactiveCertificates = AppStorage.getInactiveCertificates(getContext());
            // The list is read, extended and saved back as a whole.
            inactiveCertificates.add(certificate);
            AppStorage.saveInactiveCertificates(inactiveCertificates, getContext());

            String encodedCertificate = CertUtils.encode(AppStorage.serializeCertificate(certificate));
            // Clearing the consumed CSR stops it from matching a later reply; a key length other
            // than 1024 or 2048 clears neither store.
            if (certificateProfile.getKeyLength() == 1024)
                AppStorage.clearCsr(getContext());
            else if (certificateProfile.getKeyLength() == 2048)
                AppStorage.clearCsr2048(getContext());
            navigateToIssuedCertificate(encodedCertificate);
        } catch (IOException e) {
            // Storage failures are rethrown unchecked; the registration listener's generic catch
            // turns them into a snackbar.
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Opens CertificateInfoFragment with the serialized certificate under ISSUED_CERTIFICATE,
     * creating a Bundle if the fragment has none.
     */
    private void navigateToIssuedCertificate(String issuedCertificateAsB64) {
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        Fragment issuedCertificateFragment = new CertificateInfoFragment();
        bundle.putString("ISSUED_CERTIFICATE", issuedCertificateAsB64);
        issuedCertificateFragment.setArguments(bundle);
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.issueCertPlaceholder, issuedCertificateFragment);
        transaction.commit();
    }

    /**
     * Opens DuplicateCertFragment with the server's certificate under the DUPPLICATE_CERT key,
     * creating a Bundle if needed.
     */
    private void navigateToDuplicate(String issuedCertificateAsB64) {
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        Fragment duplicateCertFragment = new DuplicateCertFragment();
        bundle.putString("DUPPLICATE_CERT", issuedCertificateAsB64);
        duplicateCertFragment.setArguments(bundle);
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.issueCertPlaceholder, duplicateCertFragment);
        transaction.commit();
    }

    //---- PaymentResultHandler Class: to receive and handle the responses of the requests sent to the payment center.

    public class PaymentResultHandler extends Handler {

        /**
         * Made with the no-argument constructor in startPayment, so messages are handled on that
         * thread's looper; codes other than 5, 6, 7 and 8 are ignored.
         */
        @Override
        public void handleMessage(Message inputMessage) {
            switch (inputMessage.what) {
                case 6:
                    // payment is already valid: continue the issuing flow
                    progressDialog.cancel();
                    // Same order as the free path: face auth first, then approval, then issuance,
                    // but carrying the payment code and id.
                    if (certificateProfile.getFaceAuth().equals("true")) {
                        navigateToFaceAuthAfterPayment();
                    } else if (certificateProfile.getRequireApproval().equals("true")) {

                        navigateToApprovalAfterPayment();
                    } else {

                        navigateToIssuanceWithArgs();
                    }

                    break;


                // Only closes the progress dialog; no message or navigation follows.
                case 7:
                    progressDialog.cancel();

                    break;

                case 5:
                    // payment still required: route by the returned payment method
                    try {
                        progressDialog.cancel();

                        // A wrong obj type or a null payment method throws and is caught below,
                        // showing the same error as an unknown method.
                        PaymentIsValidResponse paymentIsValidResponse = (PaymentIsValidResponse) inputMessage.obj;
                        String payMethod = paymentIsValidResponse.getPaymentMethod().getType();
                        String payMethodProvider = paymentIsValidResponse.getPaymentMethod().getProvider();

                        // Method names are matched exactly in lowercase: "ipg" opens the gateway
                        // route with the provider, "inapp" the in-app route.
                        if (payMethod.equals("ipg")) {

                            navigateToIpgPayment(payMethodProvider);

                        } else if (payMethod.equals("inapp")) {
                            navigateToInAppPayment();

                        } else {
                            SnackbarUtils.showSnackbar(getActivity(), "دریافت اطلاعات پرداخت با خطا مواجه شد، لطفا دوباره تلاش کنید.", ((IssueCertificateWizardActivity)
                                    getActivity()).drawerLayout, R.drawable.snackbar_red_bg);

                        }

                    } catch (Exception e) {
                        SnackbarUtils.showSnackbar(getActivity(), "دریافت اطلاعات پرداخت با خطا مواجه شد، لطفا دوباره تلاش کنید.", ((IssueCertificateWizardActivity)
                                getActivity()).drawerLayout, R.drawable.snackbar_red_bg);

                    }

                    break;
                // Like code 7, only closes the progress dialog.
                case 8:
                    progressDialog.cancel();
                    break;
            }
        }
    }

    /**
     * Builds a new non-cancelable, indeterminate dialog on each call and replaces the field, so
     * callers cancel whichever was shown last.
     */
    private void showProgress(String msg) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setMessage(msg);
        progressDialog.setIndeterminate(true);
        // Dims the background to 0.3 when the dialog has a window.
        if(progressDialog.getWindow()!=null)
            progressDialog.getWindow().setDimAmount(0.3f);
        progressDialog.show();
    }


    /**
     * Passed as the callback to SoundPlayer.play; starts the shared player.
     */
    private static void playHintAudio(MediaPlayer mp) {
        SoundPlayer.getPlayer().start();
    }

    /**
     * Toggles the hint: a playing hint is reset and autoplay saved as off; otherwise the asset is
     * played and autoplay saved as on, which decides whether hintRunnable plays it next time.
     */
    public void playOrStopHint(View view) {
        final AppCompatImageView hint = (AppCompatImageView) view;
        if (SoundPlayer.getPlayer().isPlaying()) {
            SoundPlayer.resetPlayer();
            hint.setImageResource(R.drawable.volume_off);
            AutoPlayPrefs.setAutoPlayEnabled(getContext(), Boolean.FALSE);
        } else {
            SoundPlayer.play(getContext(), "m43.mpeg", mp -> playHintAudio(mp));
            hint.setImageResource(R.drawable.volume_high);
            AutoPlayPrefs.setAutoPlayEnabled(getContext(), Boolean.TRUE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Releases any player left from a previous screen when this fragment starts.
        SoundPlayer.release();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels a pending automatic hint so it cannot fire after the fragment stops, then frees
        // the player.
        handler.removeCallbacks(hintRunnable);
        SoundPlayer.release();
    }

    /**
     * Runs on the process lifecycle's ON_STOP, not the fragment's, marking the whole app as
     * backgrounded.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onAppBackgrounded() {
        started = false;
        stopped = true;
    }

    /**
     * Runs on the process lifecycle's ON_START, marking the app as foregrounded so error dialogs
     * may be shown.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onAppForegrounded() {
        started = true;
        stopped = false;
    }

    /**
     * The cancel button only dismisses; the OK button dismisses and opens the duplicate screen
     * with the certificate from the reply.
     */
    private void showDuplicateDialog(final String registerResponseIssuedCertBase64) {
        final SuccessTwoButtonDialog duplicateCertDialog = new SuccessTwoButtonDialog(getContext(), "خطا در صدور گواهی",
                getResources().getString(R.string.duplicate_cert_error), "خیر", "بله");
        duplicateCertDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons use ViewUtils.preventDoubleClick so a repeated tap cannot act
                // twice.
                ViewUtils.preventDoubleClick(v);
                duplicateCertDialog.dismiss();
            }
        });
        duplicateCertDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.preventDoubleClick(v);
                duplicateCertDialog.dismiss();
                navigateToDuplicate(registerResponseIssuedCertBase64);
            }
        });
        duplicateCertDialog.show();
    }

}
