/*
 * Runs an in-app card payment as two asynchronous calls on PaymentTokenManager, whose outcomes
 * come back as messages to PaymentResultHandler on the main thread. requestOtp and pay check the
 * input, show a blocking progress dialog and start the call. The handler closes the dialog and
 * either enables paying, reports an error or moves on through continueAfterPayment. The profile,
 * user data and tracking code come from the arguments, falling back to AppStorage, and are used by
 * all three steps.
 */
package ir.co.quaberex.dastine;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ir.co.quaberex.dastine.util.AppStorage;
import ir.co.quaberex.dastine.util.ViewUtils;

import ui.feedback.SnackbarUtils;

import vkeyone.CertificateProfile;
import vkeyone.UserData;

/**
 * In-app card payment of the certificate's price (args TRACKING_CODE, USER_DATA): the card number
 * gets a one-time code from the payment service (PaymentTokenManager, results 1/2), the code pays
 * (3/4). A paid order goes on as a paid confirmation does: face auth, approval or issuance.
 */
public class InAppFragment extends Fragment {
    /**
     * Needed before the view is built, since its price is shown at once and is sent with both
     * payment calls.
     */
    private CertificateProfile certificateProfile;
    private UserData userData;
    private String trackingCode;
    private EditText cardNumberEdit, otpEdit;
    private Button payButton;
    /**
     * Only the dialog from the latest showProgress is held here; the handler cancels that one.
     */
    private ProgressDialog progressDialog;
    private PaymentTokenManager paymentManager;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_in_app, container, false);
        Bundle args = getArguments();
        if (args != null) {
            certificateProfile = (CertificateProfile) args.getSerializable("CERTIFICATE_PROFILE_TAG");
            userData = (UserData) args.getSerializable("USER_DATA");
            // Any of the three values missing from the arguments is read from AppStorage instead,
            // one by one.
            trackingCode = (String) args.getSerializable("TRACKING_CODE");
        }
        if (certificateProfile == null) {
            certificateProfile = AppStorage.getCertificateProfile(requireContext());
        }
        if (userData == null) {
            userData = AppStorage.getUserData(requireContext());
        }
        if (trackingCode == null) {
            trackingCode = AppStorage.getTrackingCode(requireContext());
        }
        // The manager reports back through this handler, whose messages arrive on the main thread.
        paymentManager = new PaymentTokenManager("MERCHANT_ID_PLACEHOLDER", requireActivity(), new PaymentResultHandler());

        TextView amount = view.findViewById(R.id.lblAmount);
        // The profile's price is shown as is, in rials, next to the label.
        amount.setText("مبلغ: " + certificateProfile.getPrice() + " ریال");
        cardNumberEdit = view.findViewById(R.id.edt_card_number);
        otpEdit = view.findViewById(R.id.edt_otp);
        payButton = view.findViewById(R.id.btn_pay);
        view.findViewById(R.id.btn_request_otp).setOnClickListener(v -> {
            ViewUtils.preventDoubleClick(v);
            requestOtp();
        });
        payButton.setOnClickListener(v -> {
            ViewUtils.preventDoubleClick(v);
            pay();
        });
        return view;
    }

    private void requestOtp() {
        String cardNumber = cardNumberEdit.getText().toString().trim();
        // After trimming, the card number must be exactly 16 ASCII digits; for example, a number
        // with spaces or 15 digits is refused here before any call.
        if (!cardNumber.matches("[0-9]{16}")) {
            showMessage("لطفا شماره کارت را به درستی وارد کنید.", false);
            return;
        }
        showProgress();
        try {
            // The result arrives later as message 1 or 2; only an exception thrown right here is
            // handled in place.
            paymentManager.requestInAppPaymentOtp("", cardNumber, trackingCode, certificateProfile.getPrice(),
                    userData.getNationalCode(), userData, trackingCode, certificateProfile);
        } catch (Exception e) {
            // Synchronous failures close the progress dialog here, because no handler message will
            // come for them.
            progressDialog.cancel();
            showMessage("خطا در درخواست رمز یکبار مصرف", false);
        }
    }

    private void pay() {
        String otp = otpEdit.getText().toString().trim();
        // Only emptiness is checked; the service judges whether the code is right and answers with
        // message 3 or 4.
        if (otp.isEmpty()) {
            showMessage("لطفا رمز یکبار مصرف را وارد کنید.", false);
            return;
        }
        showProgress();
        try {
            // The card number is read from the field again at pay time, trimmed as in requestOtp.
            paymentManager.payInApp(cardNumberEdit.getText().toString().trim(), trackingCode, otp,
                    userData.getNationalCode(), certificateProfile.getPrice());
        } catch (Exception e) {
            progressDialog.cancel();
            showMessage("خطا در فرایند پرداخت", false);
        }
    }

    /** Paid: the next step in the order a paid confirmation uses. */
    private void continueAfterPayment() {
        // The fragment's own arguments are reused, so the profile and any other extras carry
        // forward to the next step together with the payment code.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        args.putSerializable("PAYMENT_CODE", paymentManager.getPaymentCode());
        args.putSerializable("TRACKING_CODE", trackingCode);
        args.putSerializable("USER_DATA", userData);
        Fragment next;
        // Face auth is checked first, then approval. Each flag must be exactly the string "true";
        // null or any other value counts as off.
        if ("true".equals(certificateProfile.getFaceAuth())) {
            next = new FaceAuthFragment();
        } else if ("true".equals(certificateProfile.getRequireApproval())) {
            next = new ApprovalFragment();
        } else {
            next = new IssueCertificateFragment();
        }
        next.setArguments(args);
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        // The step replaces this fragment in the wizard's placeholder and is not added to the back
        // stack.
        transaction.replace(R.id.issueCertPlaceholder, next);
        transaction.commit();
    }

    private void showProgress() {
        progressDialog = new ProgressDialog(requireActivity());
        // Not cancelable, so it stays until the handler or a catch block closes it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.loading_message));
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    private void showMessage(String message, boolean success) {
        // The host must be IssueCertificateWizardActivity, whose drawerLayout anchors the
        // snackbar; the flag picks the green or red background.
        SnackbarUtils.showSnackbar(requireActivity(), message, ((IssueCertificateWizardActivity) requireActivity()).drawerLayout,
                success ? R.drawable.snackbar_green_bg : R.drawable.snackbar_red_bg);
    }

    /** Results of PaymentTokenManager: 1/2 one-time code sent or not, 3/4 paid or not. */
    private class PaymentResultHandler extends Handler {
        PaymentResultHandler() {
            // Bound to the main looper, so handleMessage runs on the UI thread and can touch
            // views.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message message) {
            // The dialog is closed before the isAdded check, so it does not stay on screen after
            // the fragment has left.
            if (progressDialog != null) {
                progressDialog.cancel();
            }
            // A detached fragment ignores the result, because requireActivity would throw.
            if (!isAdded()) {
                return;
            }
            switch (message.what) {
                case 1:
                    // Paying is enabled here once a one-time code has been sent.
                    payButton.setEnabled(true);
                    showMessage("رمز یکبار مصرف ارسال شد.", true);
                    break;
                case 3:
                    continueAfterPayment();
                    break;
                case 2:
                case 4:
                    // The error text is message.obj as a string; a null obj shows "null".
                    showMessage(String.valueOf(message.obj), false);
                    break;
                default:
                    break;
            }
        }
    }
}
