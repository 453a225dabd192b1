/*
 * Menu screen for password and token management. Three buttons open ChangePassActivity,
 * ChangeManagementPassActivity and UnblockPinActivity, each finishing this screen. A fourth button
 * asks for the device credential, and InitTokenDialog opens only after onActivityResult sees that
 * confirmation succeed with request code 1234. Other results are passed to the ZXing
 * IntentIntegrator, and a scanned value is opened as a VIEW intent. Back always goes to
 * MKeyoneActivity.
 */
package ir.co.quaberex.dastine;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import io.github.inflationx.viewpump.ViewPump;
import ui.dialog.StatusBarUtils;
import ui.dialog.SuccessOneButtonDialog;

public class PassManagementActivity extends AppCompatActivity {
    private TextView versionLabel;
    ConstraintLayout rootLayout;
    private Button changePassButton;
    private Button changeMgmtPassButton;
    private Button unblockPinButton;
    private Button initializeButton;


    /**
     * The same 500 ms disable-then-re-enable guard as MainActivity.preventTwoClick, used by every
     * click handler on this screen.
     */
    public static void preventTwoClick(final View view) {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 500);
    }
    /////////////////////////////////
    //        Device Credential
    /////////////////////////////////
    public void requestDeviceCredential(){
        // Declared before the branch and assigned only once, so the anonymous click listener can
        // capture it as effectively final.
        SuccessOneButtonDialog dialog;
        KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(KEYGUARD_SERVICE);
        // The confirmation screen is launched only when the lock screen is secured by a PIN,
        // pattern, password or SIM. Otherwise a one-button dialog shows the
        // ActivationMechanismMessage string.
        if (keyguardManager.isKeyguardSecure()) {
            Intent authenticationIntent = keyguardManager.createConfirmDeviceCredentialIntent(
                    getString(R.string.dialog_title_auth), getString(R.string.dialog_msg_auth));
            // This request code must match the one onActivityResult checks before opening
            // InitTokenDialog.
            startActivityForResult(authenticationIntent, 1234);
        }   else{
            dialog = new SuccessOneButtonDialog(PassManagementActivity.this, "توجه!", getResources().getString(R.string.ActivationMechanismMessage), "متوجه شدم");
            dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    preventTwoClick(view);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A confirmed credential opens the token initialization (as the drawer's does). Anything
        // else, including a cancelled confirmation, goes to the ZXing parser, which returns null
        // for request codes other than its own.
        if (resultCode == Activity.RESULT_OK && requestCode == 1234) {
            // The dialog is shown through the support fragment manager under the tag
            // initialize_token_dialog; the early return keeps this result away from the ZXing
            // parser.
            InitTokenDialog.newInstance(false).show(getSupportFragmentManager(), "initialize_token_dialog");
            return;
        }else {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

            if (result != null) {
                // ZXing returns a result with null contents when the scan was cancelled, and in
                // that case nothing is opened.
                if (result.getContents() != null) {
                    // The scanned text is parsed as a URI and passed to whichever activity handles
                    // ACTION_VIEW for it, whatever its scheme.
                    Intent qrIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.getContents()));
                    startActivity(qrIntent);
                }

            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }

        }
    }
    @Override
    public void onBackPressed(){
        // Back finishes this screen before starting MKeyoneActivity, so this screen is not left in
        // the back stack.
        Intent intent = new Intent(getApplicationContext(), MKeyoneActivity.class);
        this.finish();
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passmanagement);
        StatusBarUtils.setLightStatusBar(this, true);
        // Runs the same ViewPump and Calligraphy setup as MainActivity; calling it again replaces
        // the static instance with an equivalent one.
        ViewPump.init(ViewPump.builder().
                addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/desired_font.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        rootLayout = findViewById(R.id.root_passManagement);

        versionLabel = findViewById(R.id.lblVersion);
        // The version text is written into the layout here and is the same fixed string
        // MainActivity shows.
        versionLabel.setText("Version: 3.14.10-207");

        // Each navigation button finishes this activity after starting its target, so returning
        // requires the target to start this screen again.
        changePassButton = findViewById(R.id.btnchangepass);
        changePassButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                preventTwoClick(v);
                Intent intent = new Intent(getApplicationContext(), ChangePassActivity.class);
                PassManagementActivity.this.startActivity(intent);
                PassManagementActivity.this.finish();
            }
        });

        changeMgmtPassButton = findViewById(R.id.btnchangemngmtpass);
        changeMgmtPassButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                preventTwoClick(v);
                Intent intent = new Intent(getApplicationContext(), ChangeManagementPassActivity.class);
                PassManagementActivity.this.startActivity(intent);
                PassManagementActivity.this.finish();
            }
        });

        unblockPinButton = findViewById(R.id.btnunblockpin);
        unblockPinButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                preventTwoClick(v);
                Intent intent = new Intent(getApplicationContext(), UnblockPinActivity.class);
                PassManagementActivity.this.startActivity(intent);
                PassManagementActivity.this.finish();
            }
        });
        initializeButton = findViewById(R.id.btninitialize);
        initializeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                preventTwoClick(v);
                // Token initialization is gated behind the device credential; the dialog itself is
                // opened only from onActivityResult.
                requestDeviceCredential();
            }
        });
    }

}
