/*
 * Collects a health worker's profession, national id, mobile number, doctor id and card serial,
 * then fetches a certificate profile and the person's registered details before showing the
 * confirmation step. When the view is created, the form is prefilled from stored user data, and a
 * signed Retrofit request loads the person types that fill the profession dropdown. Pressing next,
 * or Done on the serial field, runs ordered field checks and then calls fetchCaProfile. Its Volley
 * listener picks the profile matching the profession and calls requestPersonInfo, which saves the
 * returned UserData and swaps in BehdashtConfirmationFragment. A hint sound toggled from the
 * activity's play icon also stores an autoplay preference, which a delayed auto-click reads.
 */
package ir.co.quaberex.dastine;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import ir.co.quaberex.dastine.model.CaProfileInfoList;
import ir.co.quaberex.dastine.model.Profile;
import ir.co.quaberex.dastine.model.webservice.ActivationApi;
import ir.co.quaberex.dastine.model.webservice.Body;
import ir.co.quaberex.dastine.model.webservice.Code;
import ir.co.quaberex.dastine.model.webservice.GetPersonInfoRequest;
import ir.co.quaberex.dastine.model.webservice.GetPersonTypesResponse;
import ir.co.quaberex.dastine.model.webservice.NewGetPersonInfoRequest;
import ir.co.quaberex.dastine.model.webservice.NewGetPersonInfoRequestBody;
import ir.co.quaberex.dastine.model.webservice.NewGetPersonInfoResponseBody;
import ir.co.quaberex.dastine.model.webservice.RItem;
import ir.co.quaberex.dastine.model.webservice.RetrofitHelper;
import ir.co.quaberex.dastine.util.AppConfig;
import ir.co.quaberex.dastine.util.AppStorage;
import ir.co.quaberex.dastine.util.AutoPlayPrefs;
import ir.co.quaberex.dastine.util.ViewUtils;
import ir.co.quaberex.dastine.util.ServerConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import ui.feedback.SnackbarUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import taldabex.RequestSingleton;

import vkeyone.CertificateProfile;
import vkeyone.UserData;

/**
 * Depends on its host being an IssueCertificateWizardActivity: every snackbar casts
 * requireActivity() to it for its drawerLayout, and showConfirmation writes its certificateToken.
 */
public class PersonInfoFragment extends Fragment {
    /**
     * Dropdown whose text doubles as the selected profession; its adapter holds only the titles
     * built by toTitleArray.
     */
    private AutoCompleteTextView professionList;
    /**
     * Stays null until requestPersonTypes succeeds; afterwards it holds the server's person types
     * minus those titled "سایر", in the same order as the dropdown titles.
     */
    private List<ir.co.quaberex.dastine.model.webservice.RItem> referenceItems;
    private ActivationApi activationApi;
    /**
     * Replaced by a new dialog on every showProgress call, so dismissProgress always cancels the
     * most recently shown one.
     */
    private ProgressDialog progressDialog;
    private Gson gson;
    private Button nextButton;
    private Button previousButton;
    /**
     * Set from the dropdown text each time validation runs; getCertificateTitle and
     * showConfirmation read it afterwards.
     */
    String profession;
    /**
     * Created once per view in onViewCreated and reused for every CA profile lookup, unlike
     * progressDialog.
     */
    ProgressDialog caProgressDialog;
    /**
     * Holds the last parsed CA profile response; fetchCaProfile overwrites it on each successful
     * lookup.
     */
    CaProfileInfoList caProfileInfoList;
    /**
     * Null until a CA profile whose name matches the profession is found; then it is saved to
     * AppStorage and passed to the confirmation fragment.
     */
    CertificateProfile certificateProfile = null;

    @NotEmpty(message = "فیلد اجباری می باشد")
    private EditText edtNationalId;
    @NotEmpty(message = "فیلد اجباری می باشد")
    private EditText edtPhoneNumber;
    /**
     * With min and max both 10, the serial must be exactly 10 characters.
     */
    @NotEmpty(message = "فیلد اجباری می باشد")
    @Length(min = 10, max = 10, message = "سریال کارت ملی باید 10 رقم باشد")
    private EditText edtDoctorNidSerial;
    @NotEmpty(message = "فیلد اجباری می باشد")
    private EditText edtDoctorId;

    public PersonInfoFragment() {
        // Required empty public constructor
    }

    /**
     * Cancels whichever dialog showProgress created last; calling it before any showProgress would
     * hit a null field.
     */
    private void dismissProgress() {
        progressDialog.cancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_get_person_info, container, false);
        // Installs a process-wide ViewPump with a Calligraphy interceptor that applies the default
        // font path to inflated views, and repeats this each time the view is created.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/desired_font.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        return view;
    }

    /**
     * Releases the shared SoundPlayer on pause and again on stop, so a hint started by
     * playOrStopHint is not left running once the fragment leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        SoundPlayer.release();
    }

    @Override
    public void onStop() {
        super.onStop();
        SoundPlayer.release();
    }

    /**
     * Calls equals on selectedTitle, so an item whose title is null simply does not match.
     */
    private static boolean matchesTitle(String selectedTitle, RItem it) {
        return selectedTitle.equals(it.getTitle());
    }

    /**
     * Ignores the MediaPlayer it is given and starts whatever SoundPlayer.getPlayer() returns; it
     * is passed to SoundPlayer.play as the callback in playOrStopHint.
     */
    private static void onHintPrepared(MediaPlayer mediaPlayer) {
        MediaPlayer player = SoundPlayer.getPlayer();
        player.start();
    }

    /**
     * Binds views and listeners, schedules the hint auto-play, then prefills the form and requests
     * person types; any exception from those last two steps is only printed.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        professionList = view.findViewById(R.id.drp_Profession_List);
        nextButton = view.findViewById(R.id.btn_next_page);
        previousButton = view.findViewById(R.id.btn_previous_page);
        edtDoctorId = view.findViewById(R.id.edt_doctorId);
        edtDoctorNidSerial = view.findViewById(R.id.edt_doctorNidSerial);
        edtNationalId = view.findViewById(R.id.edt_national_code);
        edtPhoneNumber = view.findViewById(R.id.edt_phone_number);
        // Needs the activity as its context because it is a dialog window; it is shown later by
        // fetchCaProfile.
        caProgressDialog = new ProgressDialog(requireActivity());
        activationApi = RetrofitHelper.INSTANCE.getInstance().create(ActivationApi.class);

        // The play icon lives in the activity layout, not in this fragment's view, so it is looked
        // up through requireActivity().
        AppCompatImageView ivPlayHint = requireActivity().findViewById(R.id.ivPlayHint);
        if(!AutoPlayPrefs.isAutoPlayEnabled(requireContext())) ivPlayHint.setImageResource(R.drawable.volume_off);
        ivPlayHint.setOnClickListener(this::playOrStopHint);
        // After two seconds, clicks the play icon for the user, but only if the next button is
        // still attached (the view has not been torn down) and autoplay is still enabled.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if(nextButton.isAttachedToWindow() && AutoPlayPrefs.isAutoPlayEnabled(requireContext())) requireActivity().findViewById(R.id.ivPlayHint).performClick();
            }
        },2000L);

        previousButton.setOnClickListener((view1) -> goBack(view1));

        professionList.setOnClickListener((view1) -> onProfessionClick(view1));

        nextButton.setOnClickListener((view1) -> onNextClick(view1));

        // The Done key on the serial field submits the form like the next button, with one
        // difference: the length checks here reject only values that are too short (fewer than 10
        // or 11 characters), while onNextClick requires exact lengths.
        edtDoctorNidSerial.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Consumes only the Done action; any other action returns false so the default
                // editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        ViewUtils.hideKeyboard(v);
                        profession = professionList.getText().toString();
                        // Checks run in a fixed order, and only the first failure is reported:
                        // profession, national id (at least 10 characters), phone (at least 11),
                        // doctor id, then serial (at least 10).
                        if (profession == null || profession.equals("حرفه مورد نظر را انتخاب کنید.")) {
                            SnackbarUtils.showSnackbar(requireActivity(),
                                    "لطفا حرفه مورد نظر را انتخاب کنید.",
                                    ((IssueCertificateWizardActivity) requireActivity()).drawerLayout,
                                    R.drawable.snackbar_red_bg);
                        } else if (edtNationalId.getText().toString().trim().equals("") || edtNationalId.getText().toString().trim().length() < 10) {
                            SnackbarUtils.showSnackbar(requireActivity(),
                                    "لطفا شماره ملی را به درستی وارد کنید.",
                                    ((IssueCertificateWizardActivity) requireActivity()).drawerLayout,
                                    R.drawable.snackbar_red_bg);
                        } else if (edtPhoneNumber.getText().toString().trim().equals("") || edtPhoneNumber.getText().toString().trim().length() < 11) {
                            SnackbarUtils.showSnackbar(requireActivity(),
                                    "لطفا شماره همراه را به درستی وارد کنید.",
                                    ((IssueCertificateWizardActivity) requireActivity()).drawerLayout,
                                    R.drawable.snackbar_red_bg);
                        } else if (edtDoctorId.getText().toString().trim().equals("")) {
                            SnackbarUtils.showSnackbar(requireActivity(),
                                    "لطفا شماره نظام پزشکی را به درستی وارد کنید.",
                                    ((IssueCertificateWizardActivity) requireActivity()).drawerLayout,
                                    R.drawable.snackbar_red_bg);
                        } else if (edtDoctorNidSerial.getText().toString().trim().equals("") || edtDoctorNidSerial.getText().toString().trim().length() < 10) {
                            SnackbarUtils.showSnackbar(requireActivity(),
                                    "لطفا سریال شناسنامه را به درستی وارد کنید.",
                                    ((IssueCertificateWizardActivity) requireActivity()).drawerLayout,
                                    R.drawable.snackbar_red_bg);
                        } else {
                            // All checks passed; starts the CA profile lookup, which chains into
                            // requestPersonInfo.
                            fetchCaProfile("05", requireActivity());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return true;
                }
                return false;
            }
        });

        //Fill data from previously requested Information: API Call & Persisted data
        try {
            fillForm();
            requestPersonTypes();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With a network connection, it requests person types only when they have not loaded yet.
     * Without a connection, it shows a connection snackbar instead.
     */
    private void onProfessionClick(View view) {
        if (ViewUtils.isNetworkAvailable(requireContext())) {
            try {
                // Skips the request when the list is already loaded, so repeated taps do not
                // refetch it; any exception here is swallowed.
                if (referenceItems == null) requestPersonTypes();

            } catch (Exception ex) {
            }
        } else
            SnackbarUtils.showSnackbar(requireActivity(),
                    "لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید.!",
                    ((IssueCertificateWizardActivity) requireActivity()).drawerLayout,
                    R.drawable.snackbar_red_bg);
    }

    /**
     * Validates the form in the same order as the Done handler, but with exact lengths. For
     * example, a national id of 10 characters passes, while 9 or 11 fail; the phone must be
     * exactly 11 characters and the serial exactly 10.
     */
    private void onNextClick(View view) {
        try {
            ViewUtils.hideKeyboard(view);
            profession = professionList.getText().toString();
            // Text that still equals the dropdown's prompt string means no profession was picked.
            if (profession == null
                    || profession.equals("حرفه مورد نظر را انتخاب کنید.")) {
                SnackbarUtils.showSnackbar(requireActivity(),
                        "لطفا حرفه مورد نظر را انتخاب کنید.",
                        ((IssueCertificateWizardActivity) requireActivity()).drawerLayout,
                        R.drawable.snackbar_red_bg);
            } else if (edtNationalId.getText().toString().trim().equals("") || edtNationalId.getText().toString().trim().length() != 10) {
                SnackbarUtils.showSnackbar(requireActivity(),
                        "لطفا شماره ملی را به درستی وارد کنید.",
                        ((IssueCertificateWizardActivity) requireActivity()).drawerLayout,
                        R.drawable.snackbar_red_bg);
            } else if (edtPhoneNumber.getText().toString().trim().equals("") || edtPhoneNumber.getText().toString().trim().length() != 11) {
                SnackbarUtils.showSnackbar(requireActivity(),
                        "لطفا شماره همراه را به درستی وارد کنید.",
                        ((IssueCertificateWizardActivity) requireActivity()).drawerLayout,
                        R.drawable.snackbar_red_bg);
            } else if (edtDoctorId.getText().toString().trim().equals("")) {
                SnackbarUtils.showSnackbar(requireActivity(),
                        "لطفا شماره نظام پزشکی را به درستی وارد کنید.",
                        ((IssueCertificateWizardActivity) requireActivity()).drawerLayout,
                        R.drawable.snackbar_red_bg);
            } else if (edtDoctorNidSerial.getText().toString().trim().equals("") || edtDoctorNidSerial.getText().toString().trim().length() != 10) {
                SnackbarUtils.showSnackbar(requireActivity(),
                        "لطفا سریال شناسنامه را به درستی وارد کنید.",
                        ((IssueCertificateWizardActivity) requireActivity()).drawerLayout,
                        R.drawable.snackbar_red_bg);
            } else {
                // Starts the CA profile lookup; the wizard only advances when that lookup and the
                // follow-up person info call both succeed.
                fetchCaProfile("05", requireActivity());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hides the keyboard first so it does not linger over the previous wizard step.
     */
    private void goBack(View view) {
        ViewUtils.hideKeyboard(view);
        requireActivity().onBackPressed();
    }

    /**
     * Maps the profession title to the CA profile name that fetchCaProfile searches for. For
     * example, "ماما" gives "گواهی ماما با احراز هویت".
     */
    private String getCertificateTitle(){
        if (profession.equals("پزشک"))
            return "گواهی پزشک با احراز هویت";
        if (profession.equals("ماما"))
            return "گواهی ماما با احراز هویت";
        if (profession.equals("پرستار"))
            return "گواهی پرستار با احراز هویت";
        // Any other profession yields an empty title, so only a profile with an empty name could
        // match it.
        return "";
    }

    /**
     * Builds the signed body for the person info call. It looks up the selected title in
     * referenceItems to get the person-type id and reference-type id; both stay null if no item
     * matches.
     */
    private NewGetPersonInfoRequestBody buildPersonInfoRequestBody() {
        ViewUtils utils = new ViewUtils();
        UserData userData = AppStorage.getUserData(requireActivity());
        String nationalId = edtNationalId.getText().toString();
        String phoneNumber = edtPhoneNumber.getText().toString();
        // The value sent in the card serial slot comes from the doctor id field, not from the
        // serial field.
        String nationalCardSerial = edtDoctorId.getText().toString();
        String consumerId = AppStorage.getLicense2(requireActivity());
        // The signature covers national id, then phone, then doctor id text, concatenated with no
        // separator and encoded as UTF-16LE bytes, so it changes if any of these fields or their
        // order changes.
        String messageForSign = nationalId + phoneNumber + nationalCardSerial;
        String signature = utils.sign(messageForSign.getBytes(StandardCharsets.UTF_16LE));
        String selectedTitle = professionList.getText().toString();
        String personTypeId = null, referenceTypeId = null;
        // Streams are only available from API 24. Below that, a plain loop does the same lookup.
        if (Build.VERSION.SDK_INT >= 24) {
            // The stream keeps the first item with a matching title.
            Optional<RItem> item = referenceItems.stream().filter(it -> matchesTitle(selectedTitle, it)).findFirst();
            if (item.isPresent()) {
                personTypeId = item.get().getId();
                referenceTypeId = item.get().getReferenceTypeId();
            }
        } else {
            // This loop runs to the end, so if titles repeat, the last matching item's ids win,
            // unlike the stream branch.
            for (int i = 0; i < referenceItems.size(); i++) {
                if (referenceItems.get(i).getTitle().equals(selectedTitle)) {
                    personTypeId = referenceItems.get(i).getId();
                    referenceTypeId = referenceItems.get(i).getReferenceTypeId();
                }
            }
        }
        NewGetPersonInfoRequestBody requestBody = new NewGetPersonInfoRequestBody(
                signature,
                consumerId,
                nationalCardSerial,
                nationalId,
                personTypeId,
                referenceTypeId,
                phoneNumber);
        return requestBody;
    }

    /**
     * Shows a non-cancelable, indeterminate dialog with a 0.3 background dim; only
     * dismissProgress, called from the request callbacks, closes it.
     */
    private void showProgress(String message) {
        progressDialog = new ProgressDialog(requireActivity());
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setDimAmount(0.3f);
        }
        progressDialog.show();
    }

    /**
     * Sends the mohme_getpersoninfo action. On success it stores a UserData merged from server and
     * form values and opens the confirmation step; on any failure it shows a snackbar and stays on
     * this step.
     */
    private void requestPersonInfo() {
        showProgress("در حال دریافت اطلاعات از سرور...");
        // HTML escaping is disabled so characters such as < or = are serialized literally; the
        // signature below is computed over exactly this JSON string.
        gson = new GsonBuilder().disableHtmlEscaping().create();
        AppConfig.ConfigValues configValues = AppConfig.DEFAULT;
        String bank = configValues.getBankCode();
        String customerCode = AppStorage.getCustomerCode(requireContext());
        NewGetPersonInfoRequest requestBody = new NewGetPersonInfoRequest(bank, "mohme_getpersoninfo", customerCode, buildPersonInfoRequestBody());
        String json = gson.toJson(requestBody);
        // Signed copy of the request, sent alongside it
        String data = new ViewUtils().sign(json.getBytes(StandardCharsets.UTF_8));
        // Strips line breaks and tabs from the signature so it is sent as a single unbroken
        // string.
        data = data.replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "");

        // The first argument joins the bank id and the stored license with a hyphen; the signature
        // and the request object follow it.
        activationApi.newGetPersonInfo(configValues.getBankId() + "-" + AppStorage.getLicense2(requireContext()), data, requestBody)
                .enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) {

                        // The progress dialog is dismissed before parsing, so it closes even if
                        // the body turns out to be malformed.
                        dismissProgress();
                        try {
                            if (response.isSuccessful()) {

                                ResponseBody responseBody = (ResponseBody) response.body();
                                // The raw body is parsed by hand as a JsonObject. A missing
                                // "application", "customercode" or "action" member makes get
                                // return null, and the resulting exception lands in the catch
                                // below.
                                String jsonString = responseBody.string();
                                Gson gson = new Gson();
                                JsonObject jsonObject = gson.fromJson(jsonString, JsonObject.class);
                                String applicationName = jsonObject.get("application").getAsString();
                                String customerCode = jsonObject.get("customercode").getAsString();
                                String action = jsonObject.get("action").getAsString();
                                Code code = new Gson().fromJson(jsonObject.get("code"), Code.class);
                                NewGetPersonInfoResponseBody body = null;
                                // The body is deserialized only when it is present, not JSON null,
                                // and an object; otherwise body stays null and the server's code
                                // message is shown instead.
                                if (jsonObject.has("body") &&
                                        !jsonObject.get("body").isJsonNull() &&
                                        jsonObject.get("body").isJsonObject()) {
                                    body = new Gson().fromJson(jsonObject.get("body"), NewGetPersonInfoResponseBody.class);
                                }
                                if (body != null) {

                                    String name = body.getInfo().getName();
                                    String enName = body.getInfo().getEnName();
                                    String family = body.getInfo().getFamily();
                                    String enfamily = body.getInfo().getEnFamily();
                                    String nidSerial = body.getInfo().getMcCode();
                                    String nationalCode = body.getInfo().getNationalCode();
                                    String birthdate = body.getInfo().getBirthDate();
                                    // Names, national code and birth date come from the server.
                                    // Phone, serial and doctor id come from the form fields, and
                                    // the server's McCode fills the slot after the serial. The
                                    // remaining slots are empty strings or "false".
                                    UserData userData = new UserData(
                                            "false",
                                            "",
                                            name,
                                            enName,
                                            family,
                                            enfamily,
                                            nationalCode,
                                            "",
                                            birthdate,
                                            "",
                                            "",
                                            "",
                                            "",
                                            "",
                                            "",
                                            edtPhoneNumber.getText().toString(),
                                            edtDoctorNidSerial.getText().toString(),
                                            nidSerial,
                                            edtDoctorId.getText().toString());
                                    // Saved before navigating, so fillForm can restore these
                                    // fields if the user comes back to this step.
                                    AppStorage.saveUserData(userData, requireActivity());
                                    showConfirmation(userData);

                                } else {
                                    // The server answered but returned no usable body; the error
                                    // is followed by the message from its code object.
                                    SnackbarUtils.showSnackbar(requireActivity(),
                                            "خطا در فرایند" + "\r\n" + code.getMessage(),
                                            ((IssueCertificateWizardActivity) requireActivity()).drawerLayout,
                                            R.drawable.snackbar_red_bg);
                                }
                            } else {
                                // HTTP-level failure; only a generic error is shown.
                                SnackbarUtils.showSnackbar(requireActivity(),
                                        "خطا در فرایند",
                                        ((IssueCertificateWizardActivity) requireActivity()).drawerLayout,
                                        R.drawable.snackbar_red_bg);
                            }

                        } catch (Exception e) {
                            // Any parse or cast error ends here with an invalid-data snackbar.
                            dismissProgress();
                            SnackbarUtils.showSnackbar(requireActivity(),
                                    "داده نامعتبر",
                                    ((IssueCertificateWizardActivity) requireActivity()).drawerLayout,
                                    R.drawable.snackbar_red_bg);
                        }
                    }

                    @Override
                    public void onFailure(Call call, Throwable t) {
                        // Network failures only close the dialog; no message is shown.
                        dismissProgress();
                    }
                });
    }

    // Opens the confirmation step with the retrieved user data
    public void showConfirmation(UserData userData) {
        // When this fragment had arguments, that same Bundle object is extended and handed to the
        // next fragment; otherwise a fresh one is used.
        Bundle bundle = getArguments();
        if (bundle == null) bundle = new Bundle();
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = new BehdashtConfirmationFragment();
        bundle.putSerializable("USER_DATA", userData);
        bundle.putSerializable("CERTIFICATE_PROFILE_TAG", certificateProfile);
        // the chosen profession names the certificate type the confirmation step labels by
        ((IssueCertificateWizardActivity) getActivity()).certificateToken = profession;
        fragment.setArguments(bundle);
        // Replaces rather than adds the fragment, so this fragment's view is torn down once the
        // transaction commits.
        fragmentTransaction.replace(R.id.issueCertPlaceholder, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Prefers previously saved UserData, filling all four text fields from it; without it, only
     * phone and national id are taken from the body MyApp.getBody() returns.
     */
    public void fillForm() {
        UserData userData = AppStorage.getUserData(requireActivity());
        if (userData != null) {
            Body body = MyApp.getBody();
            edtDoctorId.setText(userData.getDoctorId());
            edtDoctorNidSerial.setText(userData.getCardSerialNumber());
            edtNationalId.setText(userData.getNationalCode());
            edtPhoneNumber.setText(userData.getMobileNo());
        } else {
            Body body = MyApp.getBody();
            edtPhoneNumber.setText(body.getTel());
            edtNationalId.setText(body.getNationalid());
        }
    }

    /**
     * Fetches the CA profile list for the given CA name and, for each profile whose name equals
     * getCertificateTitle(), builds and saves a CertificateProfile and then calls
     * requestPersonInfo.
     */
    public void fetchCaProfile(String caName, Context context) throws UnsupportedEncodingException {
        // Declares UnsupportedEncodingException because of this call; with "05" the encoded value
        // is unchanged, since digits need no escaping.
        String encodeCaName = URLEncoder.encode(caName, "utf-8");
        String url = "https://api.issuer.example/api/GetCAProfileInfo?" + "caName=" + encodeCaName;
        caProgressDialog.setMessage("در حال دریافت اطلاعات مرکز صدور از سرور ...");
        // Shows the shared CA dialog; both the success listener and the error listener cancel it.
        caProgressDialog.show();
        StringRequest stringRequest = new StringRequest(StringRequest.Method.GET, ServerConfig.url(url),
                new Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            caProgressDialog.cancel();
                            caProgressDialog.dismiss();
                            JSONObject jsonObject = new JSONObject(response);
                            // A response without an "IsSuccess" boolean throws here and is
                            // reported as invalid data by the catch.
                            boolean isSuccess = jsonObject.getBoolean("IsSuccess");

                            if (isSuccess) {

                                Gson gson = new Gson();
                                caProfileInfoList = gson.fromJson(response, CaProfileInfoList.class);
                                for (Profile profile : caProfileInfoList.profile) {
                                    // Every matching profile triggers its own save and person info
                                    // request; the profile type is fixed to "05" and usage is left
                                    // empty.
                                    if (profile.ProfileName.equals(getCertificateTitle())) {
                                        String policy = profile.subjectDNConfig;
                                        String profileType = "05";
                                        String profileTitle = profile.ProfileName;
                                        String price = profile.price;
                                        String isVideo = profile.faceAuth;
                                        String isAuto = profile.approval;
                                        String usage = "";
                                        String listProfileType = caProfileInfoList.profileType;
                                        String inputType = profile.InputType;
                                        String isEmail = profile.email;
                                        String functionCode = profile.ppc.getFunctioncode();
                                        certificateProfile = new CertificateProfile(policy,
                                                profileType,
                                                profileTitle,
                                                price,
                                                isVideo,
                                                isAuto,
                                                usage,
                                                listProfileType,
                                                inputType,
                                                isEmail,
                                                functionCode);
                                        // Persisted before the person info call, so it is stored
                                        // even if that call later fails.
                                        AppStorage.saveCertificateProfile(certificateProfile, requireActivity());
                                        requestPersonInfo();
                                    }
                                }
                            }
                            // Runs whether or not IsSuccess was true, reporting a missing profile
                            // when no match has set the field.
                            if (certificateProfile == null)
                                SnackbarUtils.showSnackbar(requireActivity(),
                                        "پروفایل گواهی با احراز هویت یافت نشد!",
                                        ((IssueCertificateWizardActivity) requireActivity()).drawerLayout,
                                        R.drawable.snackbar_red_bg);
                        } catch (Exception e) {
                            e.getMessage();
                            // Closes progressDialog, the general dialog, rather than
                            // caProgressDialog, which was already cancelled at the top of the
                            // listener.
                            dismissProgress();
                            SnackbarUtils.showSnackbar(requireActivity(),
                                    "داده نامعتبر",
                                    ((IssueCertificateWizardActivity) requireActivity()).drawerLayout,
                                    R.drawable.snackbar_red_bg);
                        }
                    }
                }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley errors only close the dialog; no snackbar is shown.
                caProgressDialog.cancel();
            }
        });
        // Queues the request on the shared request queue; the listeners above run once it
        // completes.
        RequestSingleton.getInstance(context).addToRequestQueue(stringRequest);
    }

    /**
     * Builds a title array with the same length and order as the list, so dropdown position i
     * corresponds to items.get(i); an empty list yields an empty array.
     */
    String[] toTitleArray(List<ir.co.quaberex.dastine.model.webservice.RItem> items) {
        String[] strings = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            strings[i] = items.get(i).getTitle();
        }
        return strings;
    }

    /**
     * Loads the selectable person types with the signed mohme_getpersontypes action and a null
     * body; this fills referenceItems and the dropdown adapter.
     */
    void requestPersonTypes() {
        showProgress("در حال دریافت اطلاعات ...");
        gson = new GsonBuilder().disableHtmlEscaping().create();
        AppConfig.ConfigValues configValues = AppConfig.DEFAULT;
        String bank = configValues.getBankCode();
        String customerCode = AppStorage.getCustomerCode(requireContext());
        GetPersonInfoRequest requestBody = new GetPersonInfoRequest(
                bank,
                "mohme_getpersontypes",
                customerCode,
                null);
        String json = gson.toJson(requestBody);
        String data = new ViewUtils().sign(json.getBytes(StandardCharsets.UTF_8));
        // Same signing and line-break stripping as in requestPersonInfo, applied to this request's
        // JSON.
        data = data.replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "");
        activationApi.getPersonTypes(configValues.getBankId() + "-" + AppStorage.getLicense2(requireContext()), data, requestBody).enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Dismissed first, so the dialog closes on every response path, including a
                    // null or unsuccessful response.
                    dismissProgress();
                    if (response == null || !response.isSuccessful()) {

                        SnackbarUtils.showSnackbar(requireActivity(),
                                "خطا در فرایند بررسی مجوز",
                                ((IssueCertificateWizardActivity) requireActivity()).drawerLayout,
                                R.drawable.snackbar_red_bg);
                    } else {
                        GetPersonTypesResponse baseResponse = (GetPersonTypesResponse) response.body();
                        // A code id of 0 means success; any other id shows the server's own
                        // message, and referenceItems keeps its previous value.
                        if (baseResponse.getCode().getId() == 0) {
                            referenceItems = new ArrayList<>();
                            for (RItem r : baseResponse.getBody().getR()) {
                                // Entries titled "سایر" are dropped, so they never appear in the
                                // dropdown or match a selection.
                                if (!r.getTitle().equals("سایر"))
                                    referenceItems.add(r);
                            }
                            // The adapter gets a fresh array built from the filtered list, which
                            // keeps dropdown positions aligned with referenceItems.
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                    getActivity(),
                                    R.layout.list_1line_item,
                                    toTitleArray(referenceItems));
                            professionList.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        } else {
                            SnackbarUtils.showSnackbar(requireActivity(),
                                    baseResponse.getCode().getMessage(),
                                    ((IssueCertificateWizardActivity) requireActivity()).drawerLayout,
                                    R.drawable.snackbar_red_bg);
                        }
                    }

                } catch (Exception ex) {
                    // Reached, for example, when the body or its item list is null; the dialog is
                    // dismissed again and a license-check error is shown.
                    dismissProgress();
                    ex.printStackTrace();
                    SnackbarUtils.showSnackbar(requireActivity(),
                            "خطا در فرایند بررسی مجوز",
                            ((IssueCertificateWizardActivity) requireActivity()).drawerLayout,
                            R.drawable.snackbar_red_bg);
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                // A transport failure leaves referenceItems unchanged, so a later tap on the
                // dropdown retries while it is still null.
                dismissProgress();
            }

        });

    }

    /**
     * Toggles the hint sound and records the choice: stopping turns autoplay off and shows the
     * muted icon, while starting turns it on and shows the volume icon. The delayed auto-click in
     * onViewCreated then follows whichever choice was made last. Any exception is swallowed.
     */
    public void playOrStopHint(View view){
        try{
            // The cast assumes the clicked view is the AppCompatImageView play icon, as registered
            // in onViewCreated.
            AppCompatImageView ivPlayHint = (AppCompatImageView) view;
            MediaPlayer player = SoundPlayer.getPlayer();
            if (player.isPlaying()) {
                SoundPlayer.resetPlayer();
                ivPlayHint.setImageResource(R.drawable.volume_off);
                AutoPlayPrefs.setAutoPlayEnabled(requireContext(),false);

            } else {
                // Playback starts only when SoundPlayer invokes onHintPrepared, not at this call.
                SoundPlayer.play(requireContext(), "m42.mpeg", PersonInfoFragment::onHintPrepared);
                ivPlayHint.setImageResource(R.drawable.volume_high);
                AutoPlayPrefs.setAutoPlayEnabled(requireContext(),true);
            }
        }catch(Exception e){}
    }
}
