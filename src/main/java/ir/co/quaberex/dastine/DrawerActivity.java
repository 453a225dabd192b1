/*
 * Hosts the side-menu screen: onCreate inflates layout_side_menu, and initViews wires each drawer
 * button to a dialog, another activity or the exit prompt. The initialize button goes through
 * showDeviceCredentialPrompt, which starts the system credential screen under request code 1237.
 * onActivityResult opens the token initialization dialog after a successful check. Any other
 * result is handed to the ZXing parser, and a scanned code clears notifications and opens
 * ISGActivity with the text as its "url" extra. Apart from the view fields, passSubMenuVisible is
 * the only mutable state, and it must match the submenu's visibility.
 */
package ir.co.quaberex.dastine;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import ir.co.quaberex.dastine.util.ViewUtils;

import ir.cymeno.special.dastine.activities.AboutUsActivity;

import io.github.inflationx.viewpump.ViewPump;

import ui.dialog.SuccessOneButtonDialog;
import ui.dialog.SuccessTwoButtonDialog;
import ui.feedback.SnackbarUtils;

public class DrawerActivity extends AppCompatActivity {
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private AppCompatButton passManagementButton,
            aboutUserButton,
            aboutUsButton,
            logoutButton;
    private Button initializeButton, unblockPinButton,
            changePassButton, changeManagementPassButton;
    private View passSubMenuLayout;
    /**
     * Tracks whether passSubMenuLayout is shown. It starts false to match the GONE set in
     * initViews, and only the pass-management handler flips it, so changing that visibility
     * anywhere else would break the toggle.
     */
    private boolean passSubMenuVisible = false;

    ConstraintLayout drawerRootLayout;



    String certificatePem = "-----BEGIN CERTIFICATE-----\n" +
            "MIIEzjCCA7agAwIBAgIQJt3SK0bJxE1aaU05gH5yrTANBgkqhkiG9w0BAQsFADB+\n" +
            "MQswCQYDVQQGEwJQTDEiMCAGA1UEChMZVW5pemV0byBUZWNobm9sb2dpZXMgUy5B\n" +
            "LjEnMCUGA1UECxMeQ2VydHVtIENlcnRpZmljYXRpb24gQXV0aG9yaXR5MSIwIAYD\n" +
            "VQQDExlDZXJ0dW0gVHJ1c3RlZCBOZXR3b3JrIENBMB4XDTE0MDkxMTEyMDAwMFoX\n" +
            "DTI3MDYwOTEwNDYzOVowgYUxCzAJBgNVBAYTAlBMMSIwIAYDVQQKExlVbml6ZXRv\n" +
            "IFRlY2hub2xvZ2llcyBTLkEuMScwJQYDVQQLEx5DZXJ0dW0gQ2VydGlmaWNhdGlv\n" +
            "biBBdXRob3JpdHkxKTAnBgNVBAMTIENlcnR1bSBEb21haW4gVmFsaWRhdGlvbiBD\n" +
            "QSBTSEEyMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAoSVj343kIAfZ\n" +
            "VNHRBPYX4j5H+8N0JbjEvxISvOBw0TkFwhez94JwoE4H/hAq/9sNRl4klKOLRZ8Y\n" +
            "m85CxK7bgzO8wru0MLanN4d4e0jLJSyCuwpIEmB2ieyOzI8eUkjphgJawrCKfIU9\n" +
            "2f9gTzNspqGgheHXU/LqJz1lqXLBCIPMsCWcEUYk4D70p+/tUbFlk0K09uaGChB5\n" +
            "MjZYsmuo3NV6Hp0U7kDnskZMvZopwuz4MMFiAiriHINi0IU2GoPeEoQpZe/SMr4x\n" +
            "YEKoz/jd6tBWRx29dpYkE+e+2Zkr+jBk8Yo4eqbhKpYCsJ262I9tTnqUaX2wk6p0\n" +
            "5ZOQE/qimQIDAQABo4IBPjCCATowDwYDVR0TAQH/BAUwAwEB/zAdBgNVHQ4EFgQU\n" +
            "5TGtvzoRlvSDvFA81LeQm5Du3iUwHwYDVR0jBBgwFoAUCHbNywf/JPbFze27kLzi\n" +
            "hDdGdfcwDgYDVR0PAQH/BAQDAgEGMC8GA1UdHwQoMCYwJKAioCCGHmh0dHA6Ly9j\n" +
            "cmwuY2VydHVtLnBsL2N0bmNhLmNybDBrBggrBgEFBQcBAQRfMF0wKAYIKwYBBQUH\n" +
            "MAGGHGh0dHA6Ly9zdWJjYS5vY3NwLWNlcnR1bS5jb20wMQYIKwYBBQUHMAKGJWh0\n" +
            "dHA6Ly9yZXBvc2l0b3J5LmNlcnR1bS5wbC9jdG5jYS5jZXIwOQYDVR0gBDIwMDAu\n" +
            "BgRVHSAAMCYwJAYIKwYBBQUHAgEWGGh0dHA6Ly93d3cuY2VydHVtLnBsL0NQUzAN\n" +
            "BgkqhkiG9w0BAQsFAAOCAQEAur/w4d1NK0JDZFjfZPP/gBpfVr47qbJ291R6TDDB\n" +
            "mSRLctLK1PoIxpDeiBLt+JD5/KmE/ZLyeOXbySJXq0EwQmsLn9dzM/sBZxxCXI8n\n" +
            "Z8duBwONDpbLCgPMPviHPDUwzRiM1XHdzd1hsBOjZEZO/nFOa2XpFATyP6i9DDY9\n" +
            "Kl2eB/LCT5DFXk0YN9EnKICkNuXKk2plDviTua9SWEt6cdi68+/S8/ail+RdFAKa\n" +
            "y+WutpPhI5+bP0b37o6hAFtmwx5oI4YPXXe6U635UvtwFcV16895rUl88nZirkQv\n" +
            "xV9RNCVBahIKX46uEMRDiTX97P8x5uweh+k6fClQRUGjFA==\n" +
            "-----END CERTIFICATE-----";



    /**
     * Shows the token initialization dialog. onActivityResult calls this with false after a
     * successful device-credential check, and the flag goes unchanged to
     * InitTokenDialog.newInstance.
     */
    protected void showInitializeTokenDialog(boolean isTokenDefect) {
        FragmentManager ft = getSupportFragmentManager();

        InitTokenDialog initTokenDialog = InitTokenDialog.newInstance(isTokenDefect);
        initTokenDialog.show(ft, "initialize_token_dialog");


    }

    protected void showChangePassDialog() {
        FragmentManager ft = getSupportFragmentManager();
        ChangePassDialog dialogFragment = ChangePassDialog.newInstance();
        dialogFragment.show(ft, "");


    }

    protected void showUnblockPinDialog() {
        FragmentManager ft = getSupportFragmentManager();
        UnblockPinDialog dialogFragment = UnblockPinDialog.newInstance();
        dialogFragment.show(ft, "");


    }


    /**
     * Looks up every drawer view and attaches the click handlers. It must run after a layout
     * holding these ids has been set, because each findViewById result is used without a null
     * check. The submenu is hidden here so that it agrees with passSubMenuVisible starting as
     * false.
     */
    protected void initViews() {

        drawerLayout = findViewById(R.id.drawerLayout);
        navigationView = findViewById(R.id.navigationView);
        passSubMenuLayout = findViewById(R.id.ll_passSubMenu);
        passSubMenuLayout.setVisibility(View.GONE);

        passManagementButton = findViewById(R.id.btn_passmanagement);
        aboutUserButton = findViewById(R.id.btn_aboutuser);
        aboutUsButton = findViewById(R.id.btn_aboutus);
        logoutButton = findViewById(R.id.btn_logout);
        changePassButton = findViewById(R.id.btnchangepass);
        unblockPinButton = findViewById(R.id.btnunblockpin);
        changeManagementPassButton = findViewById(R.id.btnchangemngmtpass);
        initializeButton = findViewById(R.id.btninitialize);


        passManagementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles the submenu: the first tap shows it, the next hides it, and the flag is
                // updated together with the visibility.
                if (passSubMenuVisible) {

                    passSubMenuLayout.setVisibility(View.GONE);
                    passSubMenuVisible = false;

                } else {

                    passSubMenuLayout.setVisibility(View.VISIBLE);
                    passSubMenuVisible = true;
                }
            }
        });
        aboutUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closes the drawer with animation before moving on. This activity then finishes,
                // so back does not return to it.
                if (drawerLayout != null) {
                    drawerLayout.closeDrawer(navigationView, true);
                }

                Intent intent = new Intent(getApplicationContext(), AboutUserActivity.class);
                startActivity(intent);
                finish();
            }
        });

        aboutUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Unlike the about-user handler, this one does not close the drawer first; it only
                // launches AboutUsActivity and finishes.
                Intent intent = new Intent(getApplicationContext(), AboutUsActivity.class);
                startActivity(intent);
                finish();

            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Asks the user to confirm exiting. Only the OK button ends the app, while cancel
                // just dismisses the dialog.
                SuccessTwoButtonDialog dialog = new SuccessTwoButtonDialog(DrawerActivity.this, "خروج از برنامه", "آیا مایلید از برنامه خارج شوید؟", "انصراف", "خروج");
                dialog.getOkButton().setOnClickListener(onViewClick -> {
                    ViewUtils.preventDoubleClick(onViewClick);
                    dialog.dismiss();
                    // Every notification this app has posted is removed first, so none stay in the
                    // shade once the process is gone.
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancelAll();
                    // Kills the process outright instead of finishing activities, so lifecycle
                    // callbacks such as onDestroy are not guaranteed to run.
                    android.os.Process.killProcess(android.os.Process.myPid());
                });
                dialog.getCancelButton().setOnClickListener(onViewClick -> {
                    ViewUtils.preventDoubleClick(onViewClick);
                    dialog.dismiss();
                });
                dialog.show();


            }
        });

        changePassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.preventDoubleClick(v);
                showChangePassDialog();



            }
        });

        changeManagementPassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ViewUtils.preventDoubleClick(v);
                showChangeManagementPassDialog();


            }
        });

        unblockPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.preventDoubleClick(v);
                showUnblockPinDialog();



            }
        });

        initializeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ViewUtils.preventDoubleClick(v);
                // Token initialization is gated by the lock-screen check instead of opening the
                // dialog directly. The dialog appears only from onActivityResult once the user
                // confirms their credential.
                showDeviceCredentialPrompt();

            }
        });

    }

    protected void showChangeManagementPassDialog() {
        FragmentManager ft = getSupportFragmentManager();
        ChangeManagementPassDialog dialogFragment = ChangeManagementPassDialog.newInstance();
        dialogFragment.show(ft, "");
    }

    /**
     * Takes a scanned code's text. It clears all notifications, then passes the text to
     * openIsgActivity, which finishes this activity.
     */
    public void onQrCodeScanned(String url) {

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        openIsgActivity(url);

    }

    /**
     * Hands url to ISGActivity under the extra key "url" and finishes this activity, so back from
     * ISGActivity does not come here.
     */
    public void openIsgActivity(String url) {

        Intent intent = new Intent(getApplicationContext(), ISGActivity.class);
        Bundle bundle = new Bundle();

        bundle.putString("url", url);

        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    public void showDeviceCredentialPrompt() {

        KeyguardManager mKeyguardManager = (KeyguardManager)
                getApplicationContext().getSystemService(KEYGUARD_SERVICE);

        // createConfirmDeviceCredentialIntent returns null when no secure lock is set. This check
        // therefore keeps startActivityForResult from ever receiving a null intent.
        if (mKeyguardManager.isKeyguardSecure()) {
            Intent authIntent = mKeyguardManager.createConfirmDeviceCredentialIntent(
                    getString(R.string.dialog_title_auth),
                    getString(R.string.dialog_msg_auth));

            // Request code 1237 is what onActivityResult matches: RESULT_OK opens the
            // initialization dialog, and RESULT_CANCELED shows the authentication error snackbar.
            startActivityForResult(
                    authIntent,
                    1237);
        } else {

            // Without a secure lock, the user is told to set a PIN, pattern, password or
            // fingerprint lock in settings and then return. Nothing else happens until they tap
            // initialize again.
            SuccessOneButtonDialog oneDialog = new SuccessOneButtonDialog(DrawerActivity.this, "توجه!", "ابتدا از قسمت تنظیمات گوشی تلفن همراه، قفل صفحه را برروی یکی از حالت های امن پین، الگو، رمز عبور و یا اثر انگشت قرار دهید و سپس  به اپلیکیشن بازگردید و فرآیند موردنظر را تکمیل نمایید.", "متوجه شدم");
            oneDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewUtils.preventDoubleClick(view);
                    oneDialog.dismiss();
                }
            });
            oneDialog.show();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both conditions are needed. A successful result for any other request code falls through
        // to the QR parsing branch.
        if (resultCode == RESULT_OK && requestCode == 1237) {
            // User authenticated with device credentials.

            showInitializeTokenDialog(false);

        } else {
            IntentResult result;
            Log.d("RC_QR-resultCode", "resultCode in onActivityResult: " + resultCode);
            // parseActivityResult returns null when requestCode is not the scanner's own, so
            // results from other screens, including a cancelled 1237, reach the inner else. A
            // non-null result with null contents means no code was scanned, and it is ignored.
            result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

            if (result != null) {
                if (result.getContents() != null) {
                    onQrCodeScanned(result.getContents());
                }
            } else {

                super.onActivityResult(requestCode, resultCode, data);

            }
        }

        // This runs independently of the branches above. A cancelled credential prompt (1237), or
        // a cancellation with 1234, 1235 or 1236, shows the red authentication-error snackbar
        // after the parsing step has run.
        if (resultCode == RESULT_CANCELED && (requestCode == 1237 ||  requestCode == 1234 || requestCode == 1235 || requestCode == 1236)) {

            SnackbarUtils.showSnackbar(DrawerActivity.this, "خطا در فرایند احراز هویت", findViewById(android.R.id.content), R.drawable.snackbar_red_bg);

        }

        // For request code 9999 the raw result Intent is only logged.
        if (requestCode == 9999) {
            Log.d("9999", "onActivityResult: " + data);
        }


    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_side_menu);

        // setHideOverlayWindows exists from API 31. With it, non-system overlay windows of other
        // apps are hidden while this window is shown.
        if (Build.VERSION.SDK_INT >= 31) {


            getWindow().setHideOverlayWindows(true);


        }


        // When this instance is not the root of its task, it finishes at once and skips the rest
        // of setup. Only a task-root instance goes on to set up fonts and views.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        // Sets fonts/desired_font.ttf as the default, with R.attr.fontPath naming the attribute
        // that picks a different one.
        ViewPump.init(
                ViewPump.builder()
                        .addInterceptor(
                                new CalligraphyInterceptor(
                                        new CalligraphyConfig.Builder()
                                                .setDefaultFontPath("fonts/desired_font.ttf")
                                                .setFontAttrId(R.attr.fontPath)
                                                .build()))
                        .build());


        drawerRootLayout = findViewById(R.id.drawer_activity_root);



    }


}
