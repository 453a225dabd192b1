/*
 * Subclasses supply the texts, the length limit and the token call. submit checks the three fields
 * in order, opens a TokenManager, runs apply only on an initialized token and turns the result
 * code into a message. Errors leave the dialog open; only success dismisses it.
 */
package ir.co.quaberex.dastine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ir.co.quaberex.dastine.util.ViewUtils;

import ui.feedback.SnackbarUtils;

import vkeyone.PinResult;
import vkeyone.TokenManager;

/**
 * Base of the drawer's token secret dialogs: a current secret, a new one typed twice, and the
 * token call of the subclass. Results are read on the PinResult scale, as in CertificateActivity.
 */
abstract class TokenPinDialog extends DialogFragment {
    private EditText currentText, newText, confirmText;
    private View rootView;

    abstract String title();

    abstract String currentHint();

    /** Most characters of the new secret (the least is 4). */
    abstract int maxLength();

    /** Runs the token operation; returns its PinResult-scale result. */
    abstract int apply(TokenManager token, String current, String newSecret) throws Exception;

    abstract String successMessage();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept as the anchor for the error snackbars, which show while the dialog stays open.
        rootView = inflater.inflate(R.layout.dialog_token_pin, container, false);
        ((TextView) rootView.findViewById(R.id.txt_title)).setText(title());
        currentText = rootView.findViewById(R.id.et_oldpin);
        currentText.setHint(currentHint());
        newText = rootView.findViewById(R.id.et_newpin);
        confirmText = rootView.findViewById(R.id.et_confirmpin);
        Button okButton = rootView.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(v -> {
            ViewUtils.preventDoubleClick(v);
            submit();
        });
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(v -> dismiss());
        return rootView;
    }

    private void showError(String message) {
        SnackbarUtils.showSnackbar(requireActivity(), message, rootView, R.drawable.snackbar_red_bg);
    }

    private void submit() {
        // Both secrets go through ViewUtils.normalizeDigits before any comparison or length check,
        // and so does the confirmation below.
        String current = ViewUtils.normalizeDigits(currentText.getText().toString());
        String newSecret = ViewUtils.normalizeDigits(newText.getText().toString());
        // The confirmation is tested for emptiness in its raw form.
        if (current.isEmpty() || newSecret.isEmpty() || confirmText.getText().toString().isEmpty()) {
            showError("لطفا تمام اطلاعات ورودی را پر کنید");
        } else if (!newSecret.equals(ViewUtils.normalizeDigits(confirmText.getText().toString()))) {
            showError("عدم تطابق رمزهای جدید");
        } else if (newSecret.length() < 4 || newSecret.length() > maxLength()) {
            showError("حداقل طول رمز 4 و حداکثر " + maxLength() + " کاراکتر می باشد.");
        } else {
            int result;
            try {
                TokenManager token = new TokenManager(requireContext());
                // On an uninitialized token, apply is never called.
                if (!token.isInitialized()) {
                    showError("توکن بازنشانی اولیه نشده است!");
                    return;
                }
                result = apply(token, current, newSecret);
            } catch (Exception e) {
                e.printStackTrace();
                showError("عملیات با خطا مواجه شد");
                return;
            }
            if (result == PinResult.SUCCESSFUL.getCode()) {
                // Success is shown on the activity's content view because the dialog is dismissed
                // right after.
                SnackbarUtils.showSnackbar(requireActivity(), successMessage(),
                        requireActivity().findViewById(android.R.id.content), R.drawable.snackbar_green_bg);
                dismiss();
            } else if (result == PinResult.E_PIN_BLOCKED.getCode() || result % 10 == 0) {
                showError("رمز مسدود گردید");
            } else if (result / 10 == 9) {
                showError("رمز وارد شده صحیح نمی باشد. تعداد دفعات مجاز: " + result % 10);
            } else {
                showError("عملیات با خطا مواجه شد");
            }
        }
    }
}
