/*
 * Shows a dialog that collects an admin key and a user PIN, each typed twice, and uses them to
 * initialize the token through TokenManager. A shared text watcher enables the OK button once all
 * four fields hold text; pressing OK runs Saripaar validation, whose success callback normalizes
 * digits and hands off to submitForm for the matching, length and distinctness checks. If the
 * token is already initialized, a warning dialog must be confirmed before initialize runs;
 * otherwise it runs at once, and after a successful run the stored CSR is cleared and a follow-up
 * dialog offers the next step. A startup mode chosen in newInstance hides the cancel button and
 * turns the back key into an exit prompt, while a spoken hint uses the shared SoundPlayer with its
 * auto-play choice kept in AutoPlayPrefs.
 */
package ir.co.quaberex.dastine;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import ir.co.quaberex.dastine.util.AppStorage;
import ir.co.quaberex.dastine.util.AutoPlayPrefs;
import ir.co.quaberex.dastine.util.ViewUtils;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

import ui.feedback.SnackbarUtils;

import ui.dialog.SuccessTwoButtonDialog;
import ui.dialog.SuccessTwoButtonAltDialog;
import ui.dialog.SuccessDialog;

import vkeyone.TokenManager;

public class InitTokenDialog extends DialogFragment implements Validator.ValidationListener {

    /**
     * Assigned on each submit that passes the form checks; it is kept as a field, so a failed
     * construction leaves whatever an earlier submit stored.
     */
    private TokenManager token = null;

    /**
     * Saripaar finds these annotated fields on this object because the validator is built with new
     * Validator(this); an empty field yields a ValidationError that is passed to
     * onValidationFailed.
     */
    @NotEmpty(message = "فیلد اجباری می باشد")
    private EditText et_initAdminKey;

    @NotEmpty(message = "فیلد اجباری می باشد")
    private EditText et_initReAdminKey;
    @NotEmpty(message = "فیلد اجباری می باشد")
    private EditText etInitNewPin;
    @NotEmpty(message = "فیلد اجباری می باشد")
    private EditText etInitRePin;
    Button okButton;
    Button cancelButton;
    ConstraintLayout rootLayout;

    /**
     * Built in onCreateView; validate() reports back through onValidationSucceeded or
     * onValidationFailed, which this class implements.
     */
    Validator validator;

    /**
     * Read from the startup_dialog argument in onCreateView; it stays false when the fragment was
     * created without arguments.
     */
    boolean startupMode = false;

    AppCompatImageView playHintIcon;

    /**
     * Called only after initialize returns without throwing, in either branch of submitForm, so a
     * failed initialization leaves the stored CSR in place.
     */
    private void onTokenInitialized() {
        AppStorage.clearCsr(getActivity());
    }

    // Enables the OK button only while all four fields are filled in
    TextWatcher pinTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // One watcher is attached to all four fields, so it reads every field rather than only s;
        // the non-short-circuit | evaluates all four checks, but the result is the same as with
        // ||.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (TextUtils.isEmpty(et_initAdminKey.getText().toString()) |
                    TextUtils.isEmpty(et_initReAdminKey.getText().toString()) |
                    TextUtils.isEmpty(etInitNewPin.getText().toString()) |
                    TextUtils.isEmpty(etInitRePin.getText().toString())
            ) {
                // The gray drawable is the disabled look, and button_sms is used while enabled, so
                // the look and the enabled state change together.
                okButton.setBackground(androidx.core.content.ContextCompat.getDrawable(getActivity(), R.drawable.button_gray_green_ripple));
                okButton.setEnabled(false);
            } else {
                okButton.setBackground(androidx.core.content.ContextCompat.getDrawable(getActivity(), R.drawable.button_sms));
                okButton.setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Uses the window token of the tapped view; this works only while that view is attached.
     */
    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Reached only from the back-key listener in startup mode, where no cancel button is shown;
     * its exit action cancels every notification of this app and then ends the process.
     */
    private void showExitDialog(Context context) {
        SuccessTwoButtonDialog exitDialog = new SuccessTwoButtonDialog(
                context, "خروج از برنامه", "آیا مایلید از برنامه خارج شوید؟", "انصراف","خروج");

        exitDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.preventDoubleClick(view);
                exitDialog.show();
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
                android.os.Process.killProcess(android.os.Process.myPid());

            }
        });
        // Dismissing only the prompt leaves the init dialog open, so the user stays in the
        // required setup flow.
        exitDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.preventDoubleClick(v);
                exitDialog.dismiss();
            }
        });

        exitDialog.show();
    }

    /**
     * Creates the dialog. When startupDialog is set, the cancel button is hidden
     * and the back key asks whether to exit the app.
     */
    public static InitTokenDialog newInstance(boolean startupDialog) {
        // The flag goes into the argument Bundle instead of a field so that it outlives fragment
        // re-creation; onCreateView reads it back under the same key.
        InitTokenDialog dialog = new InitTokenDialog();
        Bundle args = new Bundle();
        args.putBoolean("startup_dialog", startupDialog);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops the back key and outside touches from dismissing the dialog, so in startup mode
        // the only ways out are a successful setup or the exit prompt.
        setCancelable(false);

    }

    /**
     * Passed to SoundPlayer.play as its callback and starts the shared player held by SoundPlayer.
     */
    private static void startPlayer(MediaPlayer player) {
        SoundPlayer.getPlayer().start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_initialize_token, container, false);
        // This must run before the button layout below, since startupMode decides which branch is
        // taken.
        if (getArguments() != null) {
            startupMode = getArguments().getBoolean("startup_dialog");
        }

        // The validator only reads the annotated fields when validate() is called, so it is fine
        // to create it before the views are looked up.
        validator = new Validator(this);
        validator.setValidationListener(this);
        et_initAdminKey = view.findViewById(R.id.et_InitAdminKey);
        et_initReAdminKey = view.findViewById(R.id.et_InitReAdminKey);
        etInitNewPin = view.findViewById(R.id.et_InitPin);
        etInitRePin = view.findViewById(R.id.et_InitRePin);

        et_initAdminKey.addTextChangedListener(pinTextWatcher);
        et_initReAdminKey.addTextChangedListener(pinTextWatcher);
        etInitNewPin.addTextChangedListener(pinTextWatcher);
        etInitRePin.addTextChangedListener(pinTextWatcher);

        okButton = view.findViewById(R.id.btn_Initok);
        cancelButton = view.findViewById(R.id.btn_InitCancel);
        rootLayout = view.findViewById(R.id.dialog_initialize_token_root);

        // The cast assumes the OK button's parent is a LinearLayout; a weight of 2.0 lets it take
        // the space of the hidden cancel button, and 1.0 shares the row equally.
        if (startupMode) {
            cancelButton.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) okButton.getLayoutParams();
            params.weight = 2.0f;
            okButton.setLayoutParams(params);
        } else {
            cancelButton.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) okButton.getLayoutParams();
            params.weight = 1.0f;
            okButton.setLayoutParams(params);
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.preventDoubleClick(v);
                hideKeyboard(v);
                // Validation runs before any form check, and submitForm is reached only through
                // onValidationSucceeded, after the fields have been normalized.
                validator.validate();
            }
        });

        playHintIcon = view.findViewById(R.id.ivPlayHint);
        playHintIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playOrStopHint(v);
            }
        });

        // Looks up the same view as playHintIcon; this reference is captured by the delayed
        // auto-play task below.
        AppCompatImageView hintPlay = view.findViewById(R.id.ivPlayHint);

        // The icon shows the stored auto-play choice when the dialog opens, because playOrStopHint
        // saves each user toggle to AutoPlayPrefs.
        if (!AutoPlayPrefs.isAutoPlayEnabled(requireContext())) {
            hintPlay.setImageResource(R.drawable.volume_off);
        }

        // After two seconds the hint starts by itself if auto-play is on; the isAttachedToWindow
        // check skips this once the dialog is gone, which also keeps requireContext from being
        // reached after detachment.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hintPlay.isAttachedToWindow()) {
                    if (AutoPlayPrefs.isAutoPlayEnabled(requireContext())) {
                        // Goes through the click listener, so auto-play uses the same
                        // playOrStopHint path as a user tap and sets the icon and preference in
                        // the same way.
                        hintPlay.performClick();
                    }
                }
            }
        }, 2000);

        // The Done action on the admin-key confirmation field submits through the OK button's
        // handler, with the same validation path as a tap.
        et_initReAdminKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(v);
                    okButton.callOnClick();
                    return true;
                }
                return false;
            }
        });

        // getDialog is null when the fragment is embedded instead of shown as a dialog, so the dim
        // amount and key listener are applied only in the dialog case.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setDimAmount(0.3f);
            }
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    // Only ACTION_UP of back is consumed, so one press opens one exit prompt;
                    // outside startup mode the key is not handled here, and setCancelable(false)
                    // still keeps it from closing the dialog.
                    if (startupMode && (keyCode == KeyEvent.KEYCODE_BACK)) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            showExitDialog(requireActivity());
                            return true;
                        }
                    }

                    return false;
                }
            });
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // This releases the shared hint player. The same release runs in onStop.
        SoundPlayer.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set in onResume because the dialog window exists by then; full width with wrap-content
        // height overrides the default dialog size.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onStop() {
        super.onStop();
        SoundPlayer.release();
    }

    /**
     * Checks run in a fixed order and only the first failure is shown: empty fields, admin-key
     * mismatch, PIN mismatch, admin-key length outside 4 to 24, PIN length outside 4 to 16, then
     * admin key equal to PIN. For example, admin key 1234 with PIN 1234 passes every length check
     * and stops at the last one.
     */
    public void submitForm() {

        if (et_initAdminKey.getText().toString().isEmpty() || et_initReAdminKey.getText().toString().isEmpty()
                || etInitNewPin.getText().toString().isEmpty() || etInitRePin.getText().toString().isEmpty()) {
            SnackbarUtils.showSnackbar(requireActivity(), "لطفا تمام اطلاعات ورودی را پر کنید", rootLayout, R.drawable.snackbar_red_bg);
        } else if (!et_initAdminKey.getText().toString().equals(et_initReAdminKey.getText().toString())) {
            SnackbarUtils.showSnackbar(requireActivity(), "عدم تطابق کلیدهای مدیریتی", rootLayout, R.drawable.snackbar_red_bg);
        } else if (!etInitNewPin.getText().toString().equals(etInitRePin.getText().toString())) {
            SnackbarUtils.showSnackbar(requireActivity(), "عدم تطابق رمزهای کاربری", rootLayout, R.drawable.snackbar_red_bg);
        } else if (et_initAdminKey.getText().toString().length() > 24 || et_initAdminKey.getText().toString().length() < 4) {
            SnackbarUtils.showSnackbar(requireActivity(), "حداقل طول کلید مدیریتی 4 و حداکثر 24 کاراکتر می باشد.", rootLayout, R.drawable.snackbar_red_bg);
        } else if (etInitNewPin.getText().toString().length() > 16 || etInitNewPin.getText().toString().length() < 4) {
            SnackbarUtils.showSnackbar(requireActivity(), "حداقل طول رمز کاربری 4 و حداکثر 16 کاراکتر می باشد.", rootLayout, R.drawable.snackbar_red_bg);
        } else if (et_initAdminKey.getText().toString().equals(etInitNewPin.getText().toString())) {
            SnackbarUtils.showSnackbar(requireActivity(), "رمزهای کاربری و مدیریتی باید متفاوت باشند.", rootLayout, R.drawable.snackbar_red_bg);
        } else {

            try {
                // Exceptions from the constructor are only printed; if token is still null
                // afterwards, the isInitialized call below throws, and the outer catch shows the
                // error snackbar.
                token = new TokenManager(getActivity());
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (token.isInitialized()) {
                    // The local copy fixes which manager the warning dialog's OK handler will
                    // initialize, even if a later submit reassigns the token field.
                    TokenManager tokenManager = token;
                    SuccessTwoButtonDialog warningDialog = new SuccessTwoButtonDialog(
                            getActivity(), "هشدار!", "باتوجه به آن که طی فرآیند بازنشانی، تمامی گواهی\u200cها و سایر اقلام موجود در توکن حذف خواهندشد و دیگر امکان استفاده از آن\u200cها میسر نمی\u200cباشد درخواست می\u200cشود پیش از شروع فرآیند نکات زیر را به دقت مطالعه نمایید:"
                            + "\n"
                            + "1 -درصورت داشتن گواهی فعال از میانی عام مرکز توسعه، ابتدا باید آن را باطل نمایید در غیر این صورت قادر به دریافت مجدد گواهی از آن مرکز نخواهید بود."
                            + "\n"
                            + "2- درصورتی که از گواهی\u200cهای صادر شده بروی توکن برای رمزنگاری اطلاعات استفاده نموده\u200cاید، از بازنشانی توکن خودداری نمایید."
                            , "انصراف", "بازنشانی اولیه");
                    // Initialization runs only if the user confirms the warning; the field values
                    // are read at the time of the click, not when the warning was built.
                    warningDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                tokenManager.initialize(
                                        et_initAdminKey.getText().toString()
                                        , etInitNewPin.getText().toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A failed reset keeps the stored CSR and shows no success.
                                warningDialog.dismiss();
                                SnackbarUtils.showSnackbar(requireActivity(), "عملیات با خطا مواجه شد", rootLayout, R.drawable.snackbar_red_bg);
                                return;
                            }
                            // The CSR is cleared before the success dialog is built, so it is
                            // already gone even if the user never presses continue.
                            onTokenInitialized();
                            warningDialog.dismiss();
                            SuccessDialog successDialog = new SuccessDialog(
                                    getActivity(), "توجه!", "عملیات بازنشانی با موفقیت انجام شد، در حفظ و نگه داری رمزهای خود کوشا باشید.", "ادامه");
                            successDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ViewUtils.preventDoubleClick(v);
                                    successDialog.dismiss();
                                    // The continue button closes both the success dialog and this
                                    // init dialog.
                                    dismiss();
                                }
                            });
                            successDialog.show();
                        }
                    });
                    warningDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ViewUtils.preventDoubleClick(v);
                            warningDialog.dismiss();
                        }
                    });
                    warningDialog.show();
                } else {
                    // With no prior initialization there is no warning step; an exception here
                    // skips onTokenInitialized and the dialogs and goes to the outer catch.
                    token.initialize(
                            et_initAdminKey.getText().toString()
                            , etInitNewPin.getText().toString());

                    onTokenInitialized();
                    SuccessTwoButtonAltDialog successTwoButtonAltDialog = new SuccessTwoButtonAltDialog(
                            getActivity(), "توجه", "بازنشانی توکن با موفقیت انجام شد، در حفظ و نگه داری رمزهای خود کوشا باشید."
                            + " "
                            + "آیا مایل به صدور گواهی هستید؟", "خیر", "بله");
                    // The positive answer opens FragLoadLocalDevice in the hosting activity's
                    // fragment manager and closes this dialog.
                    successTwoButtonAltDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ViewUtils.preventDoubleClick(v);
                            successTwoButtonAltDialog.dismiss();

                            SnackbarUtils.showSnackbar(requireActivity(), "عملیات با موفقیت انجام شد", rootLayout, R.drawable.snackbar_green_bg);
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            FragLoadLocalDevice dialog = FragLoadLocalDevice.newInstance();
                            dialog.show(fragmentManager, "");
                            dismiss();
                        }
                    });
                    // The negative answer starts MKeyoneActivity instead and also closes this
                    // dialog.
                    successTwoButtonAltDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ViewUtils.preventDoubleClick(v);
                            successTwoButtonAltDialog.dismiss();
                            Intent intent = new Intent(getActivity(), MKeyoneActivity.class);
                            startActivity(intent);
                            dismiss();
                        }
                    });
                    if (successTwoButtonAltDialog.getWindow() != null) {
                        successTwoButtonAltDialog.getWindow().setDimAmount(0.3f);
                    }
                    successTwoButtonAltDialog.show();
                    // This success snackbar appears while the follow-up dialog is open, and the
                    // positive button shows the same message again.
                    SnackbarUtils.showSnackbar(requireActivity(), "عملیات با موفقیت انجام شد", rootLayout, R.drawable.snackbar_green_bg);

                }
            } catch (Exception e) {
                SnackbarUtils.showSnackbar(requireActivity(), "عملیات با خطا مواجه شد", rootLayout, R.drawable.snackbar_red_bg);
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onValidationSucceeded() {

        // Each field is rewritten with its normalized digits before submitForm, so equality and
        // length checks use the normalized text, and setText also fires the shared text watcher.
        et_initAdminKey.setText(
                ViewUtils.normalizeDigits(et_initAdminKey.getText().toString()));

        et_initReAdminKey.setText(
                ViewUtils.normalizeDigits(et_initReAdminKey.getText().toString()));

        etInitNewPin.setText(
                ViewUtils.normalizeDigits(etInitNewPin.getText().toString()));

        etInitRePin.setText(
                ViewUtils.normalizeDigits(etInitRePin.getText().toString()));

        submitForm();

    }

    @Override
    public void onValidationFailed(List errors) {
        // Only the first error's view gets focus, so the user is taken to the first field that
        // failed.
        boolean indicateFlag = true;
        for (Object error : errors) {
            ValidationError validationError = (ValidationError) error;
            View view = validationError.getView();
            // The collated message combines every rule that failed on that view.
            String message = validationError.getCollatedErrorMessage(getActivity());

            // Display error messages
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else {
                // Fallback for any non-EditText view that fails; the four annotated fields are all
                // EditTexts, so their errors are shown inline.
                SnackbarUtils.showSnackbar(requireActivity(), message, rootLayout, R.drawable.snackbar_red_bg);
            }

            if (indicateFlag) {
                view.requestFocus();
                indicateFlag = false;
            }
        }
    }

    /**
     * Works as a toggle on the player's isPlaying state: stopping resets the shared player and
     * turns auto-play off, starting plays m4.mpeg and turns it on, so the next opening of the
     * dialog follows the last choice.
     */
    public void playOrStopHint(View view) {
        AppCompatImageView icon = (AppCompatImageView) view;
        if (SoundPlayer.getPlayer().isPlaying()) {
            SoundPlayer.resetPlayer();
            icon.setImageResource(R.drawable.volume_off);
            AutoPlayPrefs.setAutoPlayEnabled(requireContext(), false);
        } else {
            SoundPlayer.play(requireContext(), "m4.mpeg", InitTokenDialog::startPlayer);
            icon.setImageResource(R.drawable.volume_high);
            AutoPlayPrefs.setAutoPlayEnabled(requireContext(), true);
        }
    }
}
