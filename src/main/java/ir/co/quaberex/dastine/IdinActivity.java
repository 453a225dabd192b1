/*
 * Activity that shows whether the device's NFC is missing, off or on, and links to the system NFC
 * settings and to the certificate list. It also offers a two-item speed-dial menu for PIN actions.
 * onCreate binds the views, the shared Crypto instance and the menu adapter. onResume refreshes
 * the NFC views only when the stored NFC flag is set. Each menu item opens a dialog whose OK
 * button checks the three fields, passes them to Crypto and turns the numeric result into a
 * success, blocked, attempts-left or generic-error snackbar over rootLayout.
 */
package ir.co.quaberex.dastine;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import ir.co.quaberex.dastinelib.Crypto;
import ir.co.quaberex.dastinemodule.App;

import java.util.ArrayList;

import io.github.inflationx.viewpump.ViewPump;

import ui.dialog.StatusBarUtils;
import ui.feedback.SnackbarUtils;


import uk.co.markormesher.android_fab.SpeedDialMenuItem;

import uk.co.markormesher.android_fab.FloatingActionButton;

import vkeyone.PinResult;

import ir.co.quaberex.dastine.util.AppStorage;

public class IdinActivity extends AppCompatActivity {

    private TextView versionLabel;
    private ImageView nfcStatusIcon;
    private TextView nfcDescription, nfcNotSupportedDescription;
    /**
     * Shared instance taken from App.crypto in onCreate; both PIN submit paths call into it.
     */
    Crypto crypto;
    FloatingActionButton fab;
    ConstraintLayout rootLayout;
    /**
     * Read once from AppStorage in onCreate and never updated here, so a change to the stored flag
     * only matters after the activity is created again.
     */
    private boolean nfcEnabled;
    /**
     * Reassigned on every updateNfcStatus call; getDefaultAdapter returns null on devices without
     * NFC hardware, which selects the not-supported state.
     */
    private NfcAdapter nfcAdapter = null;

    /**
     * Disables the button for half a second to absorb a double tap, then replays its layout
     * animation.
     */
    private void onFabClick(View v) {
        preventTwoClick(v);
        fab.startLayoutAnimation();
    }

    /**
     * Blocks repeat taps: the view is disabled at once and re-enabled by a Runnable posted to run
     * 500 ms later on the view's own queue. Taps in that window are ignored by the disabled view.
     */
    public static void preventTwoClick(final View view) {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            public void run() {
                view.setEnabled(true);
            }
        }, 500L);
    }

    /**
     * Picks one of three display states. With no adapter, only the not-supported text shows. With
     * NFC enabled, both texts are hidden and the "on" icon is shown. With NFC disabled, only the
     * enable hint shows. Each branch sets both texts, so no stale text survives a state change.
     */
    public void updateNfcStatus(){
        nfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
        if (nfcAdapter == null){
            nfcDescription.setVisibility(View.GONE);
            nfcNotSupportedDescription.setVisibility(View.VISIBLE);
            nfcStatusIcon.setImageResource(R.drawable.nfc_nosupport);
        }
        else {
            if(nfcAdapter.isEnabled()){
                nfcDescription.setVisibility(View.GONE);
                nfcNotSupportedDescription.setVisibility(View.GONE);
                nfcStatusIcon.setImageResource(R.drawable.nfc_on);
            }
            else {
                nfcNotSupportedDescription.setVisibility(View.GONE);
                nfcDescription.setVisibility(View.VISIBLE);
                nfcStatusIcon.setImageResource(R.drawable.nfc_off);
            }
        }
    }


    /**
     * Only the view's window token is used, so any view inside a dialog closes the keyboard of
     * that dialog's window; a missing service is skipped silently.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Replaces this screen with the certificate list. IdinCertificates.onBackPressed starts this
     * activity again and finishes itself, so only one of the two stays on the back stack.
     */
    public void ocClickIdinCerts(View view) {
        preventTwoClick(view);
        startActivity(new Intent(getApplicationContext(), IdinCertificates.class));
        finish();
    }

    /**
     * Back always goes to MKeyoneActivity and finishes this screen instead of popping to whatever
     * launched it.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(getApplicationContext(), MKeyoneActivity.class));
        finish();
    }

    /**
     * Opens the system NFC settings; when the user returns, onResume runs updateNfcStatus again if
     * the stored flag is set.
     */
    public void onClickNfc(View view) {
        preventTwoClick(view);
        startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_idin);
        StatusBarUtils.setLightStatusBar(this, true);
        // ViewPump.init installs a process-wide font configuration; IdinCertificates repeats the
        // same setup in its own onCreate.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/desired_font.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        rootLayout =findViewById(R.id.idin_root);
        nfcDescription =findViewById(R.id.nfcDescription);
        nfcNotSupportedDescription =findViewById(R.id.nfcNotSupportedDescription);
        fab = findViewById(R.id.iDinFab);
        fab.setContentCoverEnabled(true);

        nfcEnabled = AppStorage.isNfcEnabled(this);
        new StringBuilder().append("nfcStatus in IdinActivity: ").append(nfcEnabled);

        // A method reference keeps onFabClick private while still serving as the listener.
        fab.setOnClickListener(this::onFabClick);
        crypto = App.crypto;
        // The position in this list is the index onMenuItemClick dispatches on: 0 opens the
        // unblock dialog and 1 the change dialog, so reordering the adds swaps what each icon
        // opens.
        ArrayList<SpeedDialMenuItem> speedDialItems = new ArrayList<SpeedDialMenuItem>();
        SpeedDialMenuItem uim = new SpeedDialMenuItem(this, R.drawable.unlock, "رفع انسداد رمز");
        SpeedDialMenuItem cim = new SpeedDialMenuItem(this, R.drawable.lock_reset, "تغییر رمز");
        speedDialItems.add(uim);
        speedDialItems.add(cim);
        fab.setSpeedDialMenuAdapter(new SpeedDialMenuAdapter(speedDialItems));
        versionLabel = findViewById(R.id.lblVersion);
        versionLabel.setText("Version: 3.14.10-207");

        nfcStatusIcon = findViewById(R.id.imNfcStatus);
        nfcStatusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickNfc(v);
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
        // When the flag is false, updateNfcStatus never runs: nfcAdapter stays null and the icon
        // and both texts keep whatever the layout defines.
        if (nfcEnabled){
            updateNfcStatus();
        }
    }


    /**
     * Serves the speed-dial items and maps a tap to a PIN dialog; as an inner class it uses the
     * activity's crypto, rootLayout and hideKeyboard.
     */
    class SpeedDialMenuAdapter extends uk.co.markormesher.android_fab.SpeedDialMenuAdapter {

        ArrayList items = new ArrayList<SpeedDialMenuItem>();

        public SpeedDialMenuAdapter(ArrayList items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public SpeedDialMenuItem getMenuItem(Context context, int position) {
            return (SpeedDialMenuItem) items.get(position);
        }


        @Override
        public boolean onMenuItemClick(int position) {

            // Any position other than 0 or 1 opens nothing, but every tap still reaches the
            // superclass handler, whose result is returned.
            if (position == 0) {
                showUnblockPinDialog();
            } else if (position == 1) {
                showChangePinDialog();
            }
            return super.onMenuItemClick(position);
        }

        /**
         * Builds a new dialog on every call, so the fields always start empty. Pressing Done on
         * the confirm field runs the same handler as the OK button.
         */
        public void showChangePinDialog() {

            Dialog dialog = new Dialog(IdinActivity.this);
            dialog.setContentView(R.layout.dialog_change_pass);


            final EditText et_oldPin = (EditText) dialog
                    .findViewById(R.id.et_oldpin);
            final EditText et_newPin = (EditText) dialog
                    .findViewById(R.id.et_newpin);
            final EditText et_confirmPin = (EditText) dialog
                    .findViewById(R.id.et_confirmpin);
            final Button btnOk = dialog.findViewById(R.id.btn_ok);

            et_confirmPin.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Returning true consumes the Done action; any other action returns false and
                    // keeps its default behaviour.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        btnOk.callOnClick();

                        return true;
                    }
                    return false;
                }


            });

            Button btnCancel = dialog.findViewById(R.id.btn_cancel);

            btnCancel.setOnClickListener(v -> dismissChangePinDialog(dialog,v));
            btnOk.setOnClickListener(v -> submitChangePin(et_confirmPin, et_oldPin, et_newPin, dialog, v));
            dialog.show();

        }


        /**
         * Checks run in order: all three fields filled, then new PIN equals confirmation, then the
         * Crypto call. Only a successful result dismisses the dialog, so every error leaves the
         * entered values in place for a retry.
         */
        private void submitChangePin(EditText et_confirmPin, EditText et_oldPin, EditText et_newPin, Dialog dialog, View v) {
            if (et_confirmPin.getText().toString().isEmpty() || et_oldPin.getText().toString().isEmpty()  || et_newPin.getText().toString().isEmpty() ) {

                SnackbarUtils.showSnackbar(IdinActivity.this,  "لطفا تمام اطلاعات ورودی را پر کنید", rootLayout, R.drawable.snackbar_red_bg);
            } else {
                if (et_newPin.getText().toString().equals(et_confirmPin.getText().toString())) {
                    // Stays 0 only when the call below throws, and that path returns before the
                    // result is compared.
                    int puk = 0;

                    try {
                        // The PIN manager answers with a numeric string; a non-numeric answer
                        // makes parseInt throw and is reported like any other failure.
                        puk = Integer.parseInt(crypto.pinManager.changePin(et_oldPin.getText().toString(), et_newPin.getText().toString()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        SnackbarUtils.showSnackbar(IdinActivity.this,  "عملیات با خطا مواجه شد", rootLayout, R.drawable.snackbar_red_bg);
                        return;

                    }
                    if (puk == PinResult.SUCCESSFUL.getValue()) {
                        SnackbarUtils.showSnackbar(IdinActivity.this,   "عملیات با موفقیت انجام شد", rootLayout, R.drawable.snackbar_green_bg);
                        dialog.dismiss();
                    } else if (puk == PinResult.E_PIN_BLOCKED.getValue()) {
                        SnackbarUtils.showSnackbar(IdinActivity.this,   "عملیات با خطا مواجه شد: رمز کاربری مسدود شده است", rootLayout, R.drawable.snackbar_red_bg);
                    } else {
                        // the last digit of the result holds the remaining attempts
                        int attemps = puk % 10;
                        // Zero remaining attempts is tested before the tens check. So 90 reports a
                        // blocked PIN, while 93 (93 / 10 == 9, 93 % 10 == 3) reports three
                        // attempts left. Other codes such as 57 get the generic error, as do
                        // negatives, where Java's % yields a negative digit.
                        if (attemps == 0) {
                            SnackbarUtils.showSnackbar(IdinActivity.this,   "رمزکاربری مسدود شده است", rootLayout, R.drawable.snackbar_red_bg);
                        } else if (puk / 10 == 9) {
                            SnackbarUtils.showSnackbar(IdinActivity.this,  "خطا در عملیات، تعداد دفعات مجاز برای وارد کردن رمز کاربری: " + attemps, rootLayout, R.drawable.snackbar_red_bg);
                        } else {
                            SnackbarUtils.showSnackbar(IdinActivity.this,   "عملیات با خطا مواجه شد", rootLayout, R.drawable.snackbar_red_bg);
                        }
                    }
                } else {
                    SnackbarUtils.showSnackbar(IdinActivity.this,  "عدم تطابق رمزهای کاربری", rootLayout, R.drawable.snackbar_red_bg);
                }
            }
        }

        private static void dismissChangePinDialog(Dialog dialog, View v) {
            dialog.dismiss();
        }

        /**
         * Same shape as the change dialog, but the window is widened to the full screen width. The
         * OK handler takes the PUK field in place of the old PIN.
         */
        public void showUnblockPinDialog() {

            Dialog dialog = new Dialog(IdinActivity.this);
            dialog.setContentView(R.layout.dialog_unblock_pin);
            // The layout is set after setContentView, so it applies to the dialog's inflated
            // content window.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT
                    , WindowManager.LayoutParams.WRAP_CONTENT);

            final EditText et_puk = dialog.findViewById(R.id.et_puk);
            final EditText et_newPin = (EditText) dialog
                    .findViewById(R.id.et_newpin);
            final EditText et_confirmPin = (EditText) dialog
                    .findViewById(R.id.et_confirmpin);
            final Button btnOk = dialog.findViewById(R.id.btn_ok);

            et_confirmPin.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId== EditorInfo.IME_ACTION_DONE){
                        btnOk.callOnClick();
                        return true;
                    }
                    return false;
                }
            });


            Button btnCancel = dialog.findViewById(R.id.btn_cancel);

            btnCancel.setOnClickListener(v -> dismissUnblockPinDialog(dialog,v));
            btnOk.setOnClickListener(v -> submitManagementPin(et_confirmPin, et_puk, et_newPin, dialog, v));
            dialog.show();
        }

        /**
         * Closes the keyboard before any check, so the snackbar of every outcome shows with the
         * keyboard already down.
         */
        private void submitManagementPin(EditText et_confirmPin, EditText et_puk, EditText et_newPin, Dialog dialog, View v) {
            hideKeyboard(v);
            if (et_confirmPin.getText().toString().isEmpty() || et_puk.getText().toString().isEmpty()  || et_newPin.getText().toString().isEmpty() ) {
                SnackbarUtils.showSnackbar(IdinActivity.this,  "لطفا تمام اطلاعات ورودی را پر کنید", rootLayout, R.drawable.snackbar_red_bg);
            } else {
                if (et_newPin.getText().toString().equals(et_confirmPin.getText().toString())) {
                    int puk = 0;
                    try {
                        // Unlike the change path, this calls Crypto.unblockPin directly rather
                        // than going through pinManager.
                        puk = Integer.parseInt(crypto.unblockPin(et_puk.getText().toString(), et_newPin.getText().toString()));
                    } catch (Exception e) {
                        SnackbarUtils.showSnackbar(IdinActivity.this,  "عملیات با خطا مواجه شد", rootLayout, R.drawable.snackbar_red_bg);
                        e.printStackTrace();
                        return;
                    }
                    if (puk == PinResult.SUCCESSFUL.getValue()) {
                        SnackbarUtils.showSnackbar(IdinActivity.this,   "عملیات با موفقیت انجام شد", rootLayout, R.drawable.snackbar_green_bg);
                        dialog.dismiss();
                    } else if (puk == PinResult.E_PIN_BLOCKED.getValue()) {
                        SnackbarUtils.showSnackbar(IdinActivity.this,   "عملیات با خطا مواجه شد: رمز مدیریتی مسدود شده است", rootLayout, R.drawable.snackbar_red_bg);
                    } else {
                        // There is no separate zero-remaining branch here. 90 reports a count of 0
                        // and 92 a count of 2. Any code whose tens value is not 9 gets the generic
                        // error.
                        if (puk / 10 == 9) {

                            SnackbarUtils.showSnackbar(IdinActivity.this,  "خطا در عملیات، تعداد دفعات مجاز برای وارد کردن رمز مدیریتی: " + (puk % 10), rootLayout, R.drawable.snackbar_red_bg);
                        } else {
                            SnackbarUtils.showSnackbar(IdinActivity.this,   "عملیات با خطا مواجه شد", rootLayout, R.drawable.snackbar_red_bg);
                        }
                    }

                } else {
                    SnackbarUtils.showSnackbar(IdinActivity.this,  "عدم تطابق رمزهای مدیریتی", rootLayout, R.drawable.snackbar_red_bg);
                }
            }
        }

        private static void dismissUnblockPinDialog(Dialog dialog, View v) {
            dialog.dismiss();
        }

    }

}
