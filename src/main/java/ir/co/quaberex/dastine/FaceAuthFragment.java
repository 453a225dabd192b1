/*
 * Runs one step of the certificate-issuing wizard. It restores the user data, certificate profile
 * and tracking code, then asks a server whether that tracking code is approved; if it is, it
 * stacks IssueCertificateFragment on top. Otherwise the next button builds a KYC request, signs
 * its JSON with requestEncryptor, posts it through Retrofit and passes the returned JWT, signature
 * and service address to the StartFaEkyc activity. A hint sound plays through the shared
 * SoundPlayer, started and stopped by a hint image in the host activity. It starts on its own one
 * second after the view is built when the stored auto-play preference is on.
 */
package ir.co.quaberex.dastine;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ui.feedback.SnackbarUtils;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import ir.co.quaberex.dastine.model.webservice.CreateKycJWTRequest;
import ir.co.quaberex.dastine.model.webservice.KycApi;
import ir.co.quaberex.dastine.model.webservice.RetrofitHelper;
import ir.co.quaberex.dastine.model.webservice.results.CreateKycJWTResponse;
import ir.co.quaberex.dastine.util.AppConfig;
import ir.co.quaberex.dastine.util.AppStorage;
import ir.co.quaberex.dastine.util.AutoPlayPrefs;
import ir.co.quaberex.dastine.util.ViewUtils;
import ir.co.quaberex.dastine.util.ServerConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import net.obrevan.ekyc.StartFaEkyc;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import vkeyone.CertUtils;
import vkeyone.CertificateProfile;
import vkeyone.UserData;

public class FaceAuthFragment extends Fragment {
    /**
     * Created anew by showProgressDialog and cancelled by both Volley listeners in
     * checkApprovalStatus, so it exists only once that check has started.
     */
    ProgressDialog progressDialog;
    String activationUrl = "https://activation.service.example/api/activation/xmsrequest?requestdata=";
    /**
     * Filled from arguments, then stored preferences, then AppStorage. requestKycToken reads its
     * card serial number and birth date with no null check, so it must be set before the next
     * button is pressed.
     */
    UserData userData;
    String statusText = "";
    private CertificateProfile certificateProfile;
    private Gson gson;
    /**
     * Sent to the IsApproved endpoint and reused as the franco code of the KYC request. An empty
     * value is replaced from AppStorage in onCreateView.
     */
    private String trackingCode;
    /**
     * Its sign() output is sent next to the request so the server can check the JSON it was
     * computed over.
     */
    private ViewUtils requestEncryptor;
    private Button nextButton;
    private Button previousButton;
    /**
     * Posted to the main looper in onCreateView and cleared in onPause, so a pending auto-play
     * never fires after the fragment leaves the foreground.
     */
    private Handler handler;
    private Runnable hintRunnable;
    private final String defaultText = "";
    private String pendingText = defaultText;

    /**
     * Callback given to SoundPlayer.play. It starts the player that SoundPlayer.getPlayer()
     * currently holds.
     */
    private static void startHintAudio(MediaPlayer player) {
        SoundPlayer.getPlayer().start();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gson = new GsonBuilder().disableHtmlEscaping().create();
        requestEncryptor = new ViewUtils();
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_face_auth, container, false);
        // Installs a process-wide font interceptor. Each new view of this fragment installs it
        // again.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/desired_font.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        nextButton = rootView.findViewById(R.id.btn_FaceAuthNext);
        // Arguments win when present. Each value is cast from getSerializable, so a wrong type
        // under a key throws ClassCastException here.
        Bundle arguments = getArguments();
        if (arguments != null) {
            userData = (UserData) arguments.getSerializable("USER_DATA");
            certificateProfile = (CertificateProfile) arguments.getSerializable("CERTIFICATE_PROFILE_TAG");
            trackingCode = (String) arguments.getSerializable("TRACKING_CODE");
        } else {
            // Without arguments, both objects are deserialized from stored preferences. Each
            // loader returns null on any failure instead of throwing.
            certificateProfile = loadCertificateProfile();
            try {
                userData = loadUserData();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            trackingCode = AppStorage.getTrackingCode(requireActivity());
        }

        // Also covers arguments that lack a key. For example, a bundle holding only TRACKING_CODE
        // still gets its userData from AppStorage.
        if (userData == null) {
            userData = AppStorage.getUserData(requireContext());
        }
        // An empty code is treated like null. "" is replaced by whatever AppStorage holds.
        if (trackingCode == null || trackingCode.equals("")) {
            trackingCode = AppStorage.getTrackingCode(requireContext());
        }

        // Debounces the tap, silences the hint so it does not overlap the next screen, then starts
        // the KYC request. Checked exceptions are only printed.
        nextButton.setOnClickListener(v -> {
            disableViewTemporarily(v);
            View ivPlayHint = rootView.findViewById(R.id.ivPlayHint);
            stopHintIfPlaying(ivPlayHint);
            try {
                startKycRequest();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnrecoverableEntryException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SignatureException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            }
        });

        previousButton = rootView.findViewById(R.id.btn_FaceAuthPre);
        // Opens IssueCertificateWizardActivity through an intent. It does not pop this fragment.
        previousButton.setOnClickListener(v -> {
            disableViewTemporarily(v);
            goToPreviousStep(v);
        });

        try {
            // Runs each time the view is created and shows a non-cancelable progress dialog until
            // the server answers or fails.
            checkApprovalStatus();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The hint image is found in the host activity's layout, not in rootView. Its icon changes
        // to muted only when auto-play is stored as off.
        AppCompatImageView playBtn = getActivity().findViewById(R.id.ivPlayHint);
        if (!AutoPlayPrefs.isAutoPlayEnabled(requireContext())) {
            playBtn.setImageResource(R.drawable.volume_off);
        }

        getActivity().findViewById(R.id.ivPlayHint).setOnClickListener(this::playOrStopHint);

        // Auto-play after short delay if enabled
        handler = new Handler(Looper.getMainLooper());
        // Simulates a tap so that auto-play goes through playOrStopHint. Because the player is
        // idle at this point, the tap starts the sound and keeps the preference on. The attachment
        // check skips it if the view was already detached.
        hintRunnable = new Runnable() {
            @Override
            public void run() {
                if (rootView.isAttachedToWindow() && AutoPlayPrefs.isAutoPlayEnabled(requireContext())) {
                    getActivity().findViewById(R.id.ivPlayHint).performClick(); // triggers the playOrStopHint logic
                }
            }
        };
        // Waits 1000 ms after view creation before trying to auto-play.
        handler.postDelayed(hintRunnable, 1000);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Releases any player left over from another screen before this one can start its own.
        SoundPlayer.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops a pending auto-play tap before releasing the sound, so the runnable cannot restart
        // playback afterwards.
        handler.removeCallbacks(hintRunnable);
        SoundPlayer.release();
    }

    /**
     * Builds the KYC request, signs its Gson JSON, and enqueues it through Retrofit. Callbacks
     * arrive on the Android main thread, where they can start an activity or show a snackbar.
     */
    private void requestKycToken() {
        // Bank code and bank id always come from the fixed default configuration, not from user
        // input.
        AppConfig.ConfigValues configValues = AppConfig.DEFAULT;
        String bankCode = configValues.getBankCode();
        String bankId = configValues.getBankId();
        String license2 = AppStorage.getLicense2(requireContext());

        String francoCode;

        francoCode = trackingCode;
        final String callBackUrlFinal;

        callBackUrlFinal = buildCallbackUrl();


        // Key header value. For example, bankId "12" and license2 "abc" give "12-abc".
        String formattedVKey = bankId + "-" + license2;


        CreateKycJWTRequest jwtRequest =
                new CreateKycJWTRequest(bankCode,
                        francoCode,
                        callBackUrlFinal,
                        userData.getCardSerialNumber(),
                        userData.getFaBirthDate()
                );

        String tempFreeCode = gson.toJson(jwtRequest);

        // Strips every line feed, carriage return and tab so the signature is a single line. For
        // example, "ab\ncd\r\n" becomes "abcd".
        String encrypt = requestEncryptor.sign(tempFreeCode.getBytes(StandardCharsets.UTF_8))
                .replaceAll("\n", "")
                .replaceAll("\r", "")
                .replaceAll("\t", "");


        // The request object is passed alongside its signature. The server can only verify it if
        // its own serialization matches the Gson JSON signed above.
        Call<CreateKycJWTResponse> call = RetrofitHelper.INSTANCE.getInstance().create(KycApi.class)
                .createKycJwtToken(formattedVKey,
                        encrypt,
                        jwtRequest);

        // The error paths cast the host to IssueCertificateWizardActivity and anchor the snackbar
        // on its drawerLayout, so this fragment must be hosted there.
        call.enqueue(new Callback<CreateKycJWTResponse>() {
            @Override
            public void onResponse(@NonNull Call<CreateKycJWTResponse> call,
                                   @NonNull Response<CreateKycJWTResponse> response) {
                // Only a 2xx response reaches here. Every other status shows the red error
                // snackbar below.
                if (response.isSuccessful()) {
                    try {
                        Intent intent = new Intent(getContext(), StartFaEkyc.class);

                        // URL-encodes the JWT as UTF-8, so "a+b=" becomes "a%2Bb%3D". The
                        // signature and service address are passed as received.
                        String jwtToken = URLEncoder.encode(response.body().getJwt(), "UTF-8");
                        "jwtToken: ".concat(String.valueOf(response.body().getJwt()));
                        intent.putExtra("tokenValue", jwtToken);
                        String jwtSignature = response.body().getSign();
                        "signedData: ".concat(String.valueOf(response.body().getSign()));
                        intent.putExtra("tokenSignature", jwtSignature);
                        String serviceUrl = response.body().getEKYC_API();
                        "serviceUrl: ".concat(String.valueOf(response.body().getEKYC_API()));
                        intent.putExtra("serverAddress", serviceUrl);

                        // Hands off to the eKYC activity. This fragment stays in place underneath.
                        startActivity(intent);
                    } catch (UnsupportedEncodingException e) {
                        // An encoding failure shows the same message as an unsuccessful response.
                        SnackbarUtils.showSnackbar(getActivity(),
                                "\u062e\u0637\u0627 \u062f\u0631 \u0634\u0631\u0648\u0639 \u0641\u0631\u0627\u06cc\u0646\u062f \u0627\u062d\u0631\u0627\u0632 \u0647\u0648\u06cc\u062a",
                                ((IssueCertificateWizardActivity) getActivity()).drawerLayout,
                                R.drawable.snackbar_red_bg);
                        e.printStackTrace();
                    }

                } else {
                    SnackbarUtils.showSnackbar(getActivity(),
                            "\u062e\u0637\u0627 \u062f\u0631 \u0634\u0631\u0648\u0639 \u0641\u0631\u0627\u06cc\u0646\u062f \u0627\u062d\u0631\u0627\u0632 \u0647\u0648\u06cc\u062a",
                            ((IssueCertificateWizardActivity) getActivity()).drawerLayout,
                            R.drawable.snackbar_red_bg);
                }
            }

            @Override
            public void onFailure(@NonNull Call<CreateKycJWTResponse> call, @NonNull Throwable t) {
                // Covers transport or conversion failures, such as a timeout or unparsable body.
                // These get a different retry message from a rejected response.
                t.printStackTrace();
                SnackbarUtils.showSnackbar(getActivity(),
                        "\u0639\u0645\u0644\u06cc\u0627\u062a \u0628\u0627 \u062e\u0637\u0627 \u0631\u0648\u0628\u0631\u0648 \u0634\u062f. \u0644\u0637\u0641\u0627\u064b \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646\u06cc\u062f",
                        ((IssueCertificateWizardActivity) getActivity()).drawerLayout,
                        R.drawable.snackbar_red_bg);
            }
        });
    }

    /**
     * Returns an Android intent URI whose action is the wizard activity's class name, with DEFAULT
     * and BROWSABLE categories. It carries two string extras whose values are left as the literal
     * placeholders {token} and {tokenSignature}.
     */
    public String buildCallbackUrl() {
        String callbackUrl = "intent:#Intent;action=" + IssueCertificateWizardActivity.class.getName()
                + ";category=android.intent.category.DEFAULT;category=android.intent.category.BROWSABLE;S.token={token};S.tokenSignature={tokenSignature};end";
        "Callback url: ".concat(callbackUrl);
        return callbackUrl;
    }

    /**
     * Disables the view for 500 ms and re-enables it on the UI thread, so a double tap fires only
     * one action.
     */
    public static void disableViewTemporarily(View view) {
        view.setEnabled(false);
        view.postDelayed(() -> view.setEnabled(true), 500);
    }

    public void goToPreviousStep(View view) {
        disableViewTemporarily(view);
        Intent intent = new Intent(requireActivity(), IssueCertificateWizardActivity.class);
        startActivity(intent);
    }

    /**
     * Resets the player only when it is playing. Unlike playOrStopHint, it leaves the icon and the
     * auto-play preference unchanged.
     */
    public void stopHintIfPlaying(View view) {
        AppCompatImageView playHintButton = (AppCompatImageView)view;
        if (SoundPlayer.getPlayer().isPlaying()) {
            SoundPlayer.resetPlayer();
        }
    }

    /**
     * Toggles playback and stores the choice, so stopping the hint also turns off auto-play on
     * later visits and starting it turns auto-play back on.
     */
    public void playOrStopHint(View view) {
        AppCompatImageView playHintButton = (AppCompatImageView)view;
        if (SoundPlayer.getPlayer().isPlaying()) {
            SoundPlayer.resetPlayer();
            playHintButton.setImageResource(R.drawable.volume_off);
            AutoPlayPrefs.setAutoPlayEnabled(requireContext(), false);
        } else {
            // The icon and preference are updated right away, without waiting for the callback
            // that starts playback.
            SoundPlayer.play(requireContext(), "m46.mpeg", player -> startHintAudio(player));
            playHintButton.setImageResource(R.drawable.volume_high);
            AutoPlayPrefs.setAutoPlayEnabled(requireContext(), true);
        }
    }

    /**
     * Passes the arguments this fragment received, or an empty bundle, to
     * IssueCertificateFragment. It uses add rather than replace, so this fragment remains beneath
     * it in issueCertPlaceholder.
     */
    private void openNextStep() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle();
        }

        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Fragment issueCertificateFragment = new IssueCertificateFragment();
        issueCertificateFragment.setArguments(arguments);

        fragmentTransaction.add(R.id.issueCertPlaceholder, issueCertificateFragment);
        // commit() is asynchronous; the new fragment appears on a later main-loop pass.
        fragmentTransaction.commit();
    }

    private void proceedToNextStep() {
        openNextStep();
    }

    /**
     * Posts the tracking code to the IsApproved endpoint and opens the next step only when
     * ResultCode is true. One Volley queue is created per call.
     */
    private void checkApprovalStatus() throws JSONException {
        String url = "https://api.service.example" + "/api/IsApproved";


        showProgressDialog(getResources().getString(R.string.loading_message));


        // JSONObject.quote escapes the code, so ab"c is sent as "ab\"c". A null code becomes the
        // text "null". org.json accepts the unquoted key.
        String jsonString = "{\n" +
                "trackingCode : " + JSONObject.quote(String.valueOf(trackingCode)) + "\n}";

        "Is Approved req: ".concat(jsonString);

        JSONObject jsonRequest = new JSONObject(jsonString);

        final Request request = new JsonObjectRequest(Request.Method.POST, ServerConfig.url(url), jsonRequest,
                new com.android.volley.Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((JSONObject) response);
                    }

                    public void handleResponse(JSONObject response) {
                        "isApprovedRequest: ".concat(String.valueOf(response));
                        // The dialog is cancelled before parsing, so it closes whether or not the
                        // body is usable.
                        progressDialog.cancel();
                        try {
                            Boolean status = false;
                            // getBoolean throws JSONException if the key is missing. It accepts a
                            // JSON boolean or the strings "true" and "false" in any case.
                            status = response.getBoolean("ResultCode");
                            if (status) {
                                // On false the user stays on this step and continues with the next
                                // button.
                                proceedToNextStep();
                            } else {
                                "Response: ".concat(String.valueOf(response));
                            }
                        } catch (JSONException e) {
                            ("JSONException: ").concat(e.toString());
                            e.printStackTrace();
                        } catch (Exception e) {
                            ("exception: ").concat(e.toString());
                            e.printStackTrace();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network or HTTP error only closes the dialog. The user stays on this
                        // step.
                        progressDialog.cancel();
                    }
                }) {
            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public Map getHeaders() {
                Map params = new HashMap();
                params.put("Content-Type", "application/json;charset=UTF-8");
                return params;
            }

        };

        // A new queue is created for each call and stopped once its request finishes.
        RequestQueue requestQueue = Volley.newRequestQueue(requireActivity());
        request.toString();
        // The first attempt gets a 90 s timeout and there is one retry. With multiplier 1.0, the
        // retry timeout is 90000 + 90000 × 1.0 = 180000 ms, about 270 s in the worst case.
        request.setRetryPolicy(new DefaultRetryPolicy(90000, 1, 1.0f));

        // The listener is registered before add, so the queue is stopped even if the request
        // finishes at once.
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        requestQueue.add(request);
    }

    /**
     * Builds a fresh dialog on each call that the user cannot dismiss. Only the Volley listeners
     * close it.
     */
    private void showProgressDialog(String message) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        if (progressDialog.getWindow() != null) {
            // The window is null-checked before the dim amount is set to 0.3.
            progressDialog.getWindow().setDimAmount(0.3f);
        }
        progressDialog.show();
    }

    /**
     * Declares the checked signing and keystore exceptions that the next button's listener
     * catches, and delegates to requestKycToken.
     */
    private void startKycRequest() throws UnsupportedEncodingException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException, KeyStoreException, IOException, SignatureException, InvalidKeyException {
        requestKycToken();
    }

    /**
     * Reads the string stored under a key equal to the preferences file name, decodes it with
     * CertUtils.decode and Java-deserializes it. A missing value or any decode, deserialize or
     * cast error returns null.
     */
    private UserData loadUserData() throws IOException, ClassNotFoundException {
        try {
            SharedPreferences sharedPreferences = requireActivity()
                    .getSharedPreferences(NationalIdValidator.USER_DATA_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            String encodedUserData = sharedPreferences.getString(NationalIdValidator.USER_DATA_PREFS, null);
            byte[] decodedUserData = CertUtils.decode(encodedUserData);
            ByteArrayInputStream inputUserData = new ByteArrayInputStream(decodedUserData);
            return (UserData) new ObjectInputStream(inputUserData).readObject();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Follows the same steps as loadUserData, using the certificate-profile preferences file and
     * key. It returns null on any failure.
     */
    private CertificateProfile loadCertificateProfile() {
        try {
            SharedPreferences sharedPreferences = requireActivity()
                    .getSharedPreferences(CertificateSettings.CERT_PROFILE_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            String encodedProfile = sharedPreferences.getString(CertificateSettings.CERT_PROFILE_PREFS, null);
            byte[] decodedProfile = CertUtils.decode(encodedProfile);
            ByteArrayInputStream inputProfileStream = new ByteArrayInputStream(decodedProfile);
            return (CertificateProfile) new ObjectInputStream(inputProfileStream).readObject();
        } catch (Exception ignored) {
            return null;
        }
    }


}
