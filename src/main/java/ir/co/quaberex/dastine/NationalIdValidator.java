/*
 * Collects the applicant's details for the chosen profile and checks them in a fixed order on
 * Next. The fields are pre-filled from data passed in or stored earlier. The first failing check
 * shows in a snackbar. When all checks pass, the national code is remembered in this step's
 * preferences, a new UserData is stored with the profile through AppStorage, and both go to
 * ConfirmationFragment in its arguments. isValid is static and uses no fragment state.
 */
package ir.co.quaberex.dastine;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ir.co.quaberex.dastine.model.webservice.Body;
import ir.co.quaberex.dastine.util.AppStorage;
import ir.co.quaberex.dastine.util.ViewUtils;

import ui.feedback.SnackbarUtils;

import vkeyone.CertificateProfile;
import vkeyone.UserData;

/**
 * The national-code step of the issuance wizard: the applicant's national code, birth date, ID-card
 * serial, postal code and mobile number for the chosen profile. A valid national code opens
 * ConfirmationFragment with the profile and the data. Also holds the national-code rule.
 */
public class NationalIdValidator extends Fragment {
    /** Preferences of this step: the last national code entered. */
    public static final String PREFS_NAME = "NATIONAL_ID_VALIDATOR";
    /** The preferences file (and key) the applicant's data is kept under, as AppStorage writes it. */
    public static final String USER_DATA_PREFS = "USER_DATA";
    private static final String NATIONAL_CODE_KEY = "NATIONAL_CODE";

    private CertificateProfile certificateProfile;
    private UserData userData;
    private EditText nationalCodeEdit, birthDateEdit, cardSerialEdit, postalCodeEdit, phoneEdit;

    /**
     * Iranian national code: 10 digits, not all the same; the last digit is the check digit of
     * the sum of the first nine weighted 10..2 (mod 11: below 2 the remainder itself, else 11 minus it).
     */
    public static boolean isValid(String nationalCode) {
        // The patterns must match the whole string, so spaces or non-ASCII digits fail. A code of
        // one repeated digit is refused before the checksum because some such codes pass it: for
        // 1111111111 the sum is 54, 54 % 11 = 10, and 11 - 10 = 1 is the last digit.
        if (nationalCode == null || !nationalCode.matches("[0-9]{10}") || nationalCode.matches("(\\d)\\1{9}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 9; i++) {
            // Subtracting '0' gives the digit's value; the weight runs from 10 on the first digit
            // down to 2 on the ninth.
            sum += (nationalCode.charAt(i) - '0') * (10 - i);
        }
        int remainder = sum % 11;
        int check = nationalCode.charAt(9) - '0';
        // Example: 1234567891 weighs to 210 and 210 % 11 = 1. That is below 2, so the check digit
        // must be 1, and the code is valid.
        return remainder < 2 ? check == remainder : check == 11 - remainder;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_national_id, container, false);
        Bundle args = getArguments();
        // Arguments win; any value missing from them is read back from AppStorage, where onNext
        // saves it.
        if (args != null) {
            certificateProfile = (CertificateProfile) args.getSerializable("CERTIFICATE_PROFILE_TAG");
            userData = (UserData) args.getSerializable("USER_DATA");
        }
        if (certificateProfile == null) {
            certificateProfile = AppStorage.getCertificateProfile(requireContext());
        }
        if (userData == null) {
            userData = AppStorage.getUserData(requireContext());
        }
        TextView profileName = view.findViewById(R.id.lblProfileName);
        nationalCodeEdit = view.findViewById(R.id.edt_national_code);
        birthDateEdit = view.findViewById(R.id.edt_birth_date);
        cardSerialEdit = view.findViewById(R.id.edt_card_serial);
        postalCodeEdit = view.findViewById(R.id.edt_postal_code);
        phoneEdit = view.findViewById(R.id.edt_phone_number);
        // The profile may still be null here; the label then keeps its layout text and onNext
        // stops on the missing-profile error.
        if (certificateProfile != null) {
            profileName.setText(certificateProfile.getProfileName());
        }
        // Must follow the field lookups, since fillForm writes into them.
        fillForm();

        Button next = view.findViewById(R.id.btn_next_page);
        next.setOnClickListener(v -> {
            ViewUtils.preventDoubleClick(v);
            ViewUtils.hideKeyboard(v);
            onNext();
        });
        Button previous = view.findViewById(R.id.btn_previous_page);
        previous.setOnClickListener(v -> {
            ViewUtils.hideKeyboard(v);
            requireActivity().onBackPressed();
        });
        return view;
    }

    /** Stored data first, then the licence (mobile and national code). */
    private void fillForm() {
        // Held user data fills all five fields, and nothing else is consulted.
        if (userData != null) {
            nationalCodeEdit.setText(userData.getNationalCode());
            birthDateEdit.setText(userData.getFaBirthDate());
            cardSerialEdit.setText(userData.getCardSerialNumber());
            postalCodeEdit.setText(userData.getPostalCode());
            phoneEdit.setText(userData.getMobileNo());
            return;
        }
        Body body = AppStorage.restoreSecureLicense(requireContext());
        SharedPreferences preferences = requireContext().getSharedPreferences(PREFS_NAME, 0);
        // A code saved by an earlier successful Next beats the licence's, which is used only when
        // that key is absent; with no licence the default is empty. Birth date, card serial and
        // postal code stay empty on this path.
        nationalCodeEdit.setText(preferences.getString(NATIONAL_CODE_KEY, body == null ? "" : body.getNationalid()));
        if (body != null) {
            phoneEdit.setText(body.getTel());
        }
    }

    private void onNext() {
        String nationalCode = nationalCodeEdit.getText().toString().trim();
        String birthDate = birthDateEdit.getText().toString().trim();
        String cardSerial = cardSerialEdit.getText().toString().trim();
        String postalCode = postalCodeEdit.getText().toString().trim();
        String phone = phoneEdit.getText().toString().trim();
        String error = null;
        // Only the first failing check sets the error; the profile comes first because the
        // card-serial check reads it.
        if (certificateProfile == null) {
            error = "نوع گواهی انتخاب نشده است.";
        } else if (!isValid(nationalCode)) {
            error = "لطفا کد ملی را به درستی وارد کنید.";
        } else if (!birthDate.matches("1[34][0-9]{2}/[0-9]{2}/[0-9]{2}")) {
            error = "لطفا تاریخ تولد را به صورت ۱۳۷۰/۰۱/۳۱ وارد کنید.";
        } else if ("true".equals(certificateProfile.getFaceAuth()) && cardSerial.length() != 10) {
            error = "لطفا سریال کارت ملی را به درستی وارد کنید.";
        } else if (postalCode.length() != 10) {
            error = "لطفا کد پستی را به درستی وارد کنید.";
        } else if (!phone.matches("09[0-9]{9}")) {
            error = "لطفا شماره همراه را به درستی وارد کنید.";
        }
        if (error != null) {
            // The host must be IssueCertificateWizardActivity, whose drawerLayout anchors the
            // snackbar; any other host throws ClassCastException.
            SnackbarUtils.showSnackbar(requireActivity(), error,
                    ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, R.drawable.snackbar_red_bg);
            return;
        }
        // Written only after every check passes, so fillForm offers the last accepted code.
        requireContext().getSharedPreferences(PREFS_NAME, 0).edit().putString(NATIONAL_CODE_KEY, nationalCode).apply();
        // the registry returns the names; the ones kept from an earlier step stay
        UserData data = new UserData("false", "",
                userData == null ? "" : userData.getFaFirstName(), userData == null ? "" : userData.getLaFirstName(),
                userData == null ? "" : userData.getFaLastName(), userData == null ? "" : userData.getLaLastName(),
                nationalCode, "", birthDate, "", postalCode, "", "", "", "", phone, cardSerial, "", "");
        // Stored so that onCreateView can restore both when no arguments carry them.
        AppStorage.saveUserData(data, requireContext());
        AppStorage.saveCertificateProfile(certificateProfile, requireContext());

        // This step's own Bundle is reused when present, so other extras travel on; the two keys
        // are overwritten with the current values.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        args.putSerializable("CERTIFICATE_PROFILE_TAG", certificateProfile);
        args.putSerializable("USER_DATA", data);
        Fragment confirmation = new ConfirmationFragment();
        confirmation.setArguments(args);
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.issueCertPlaceholder, confirmation);
        transaction.commit();
    }
}
