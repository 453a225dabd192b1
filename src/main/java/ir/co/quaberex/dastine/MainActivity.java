/*
 * The app's launch screen. When the activity is the root of its task, onCreate first makes sure an
 * RSA key pair under the alias RSA_MASTER exists in the Android keystore, then builds the UI,
 * starts DastineServerService in the foreground, and wires two buttons that each open another
 * activity and finish this one. Each onResume may ask for the overlay/background permission
 * through a two-button dialog, then sets the switch and status text from whether the service is
 * running. Toggling the switch starts or stops the service through this class's listener. NFC
 * intents arriving through onNewIntent are passed to the NFC reader of the shared Crypto object.
 */
package ir.co.quaberex.dastine;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyInfo;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import ir.co.quaberex.dastinelib.Crypto;
import ir.co.quaberex.dastinemodule.App;
import ir.co.quaberex.dastinemodule.service.DastineServerService;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

import io.github.inflationx.viewpump.ViewPump;
import permission.OverlayPermission;
import ui.dialog.StatusBarUtils;
import ui.dialog.SuccessTwoButtonDialog;

public class MainActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener{
    /**
     * Taken from App.crypto in onCreate and used by processIntent to reach the NFC reader.
     */
    Crypto crypto ;
    /**
     * Kept so onResume can see whether this dialog is already showing and avoid stacking another;
     * null until the first time it is needed.
     */
    SuccessTwoButtonDialog backgroundPermissionDialog;
    /**
     * Same role as backgroundPermissionDialog, but for the manufacturer-specific path in onResume.
     */
    SuccessTwoButtonDialog popupPermissionDialog = null;
    private TextView statusText;
    private Button tokenButton;
    private TextView versionLabel;
    private Switch dastineSwitch;
    private Button smartcardButton;

    /**
     * Walks ActivityManager.getRunningServices and compares fully qualified class names. Since API
     * 26 that call returns only the caller's own services, which is enough for a service that runs
     * inside this app.
     */
    private boolean isServiceRunning(Class serviceClass) {
        ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Changes both the JVM default locale and the application Resources configuration in place.
     * ensureRsaMasterKey uses it to switch to English and later to restore the saved locale.
     */
    private void setAppLocale(Locale locale) {
        Locale.setDefault(locale);
        Resources resources = getApplicationContext().getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
    private void stopDastineService() {
        // Stop the service using the current context
        Intent intent = new Intent(getApplicationContext(), DastineServerService.class);
        stopService(intent);
    }

    /**
     * ContextCompat uses startForegroundService on API 26 and above, which requires the service to
     * call startForeground soon after it starts; on older versions it is a plain startService.
     */
    private void startDastineService() {
        Intent intent = new Intent(getApplicationContext(), DastineServerService.class);
        ContextCompat.startForegroundService(getApplicationContext(), intent);
    }

    /**
     * Disables the view and posts a Runnable that re-enables it after 500 ms, so a fast double tap
     * cannot run a click handler twice. It is static and takes the view, so every listener here
     * can call it.
     */
    public static void preventTwoClick(final View view){
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
    }, 500);}

    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        // Forces the light theme for the app whatever the system night-mode setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        if (!isTaskRoot()) {
            // Not the root of its task: quietly finish and leave the task as it is
            finish();
            return;
        }

        // ensureRsaMasterKey catches Exception internally, so these handlers exist to satisfy its
        // throws clause. Any failure only prints a stack trace, and onCreate continues.
        try {
            ensureRsaMasterKey();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (UnrecoverableEntryException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        setContentView(R.layout.activity_main);
        StatusBarUtils.setLightStatusBar(this, true);
        // Sets up the static ViewPump with a Calligraphy interceptor that applies
        // fonts/desired_font.ttf from assets and reads per-view overrides from the fontPath
        // attribute. PassManagementActivity runs the same initialisation again.
        ViewPump.init(ViewPump.builder().
                addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/desired_font.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()))
                .build());
        versionLabel = findViewById(R.id.lblVersion);
        versionLabel.setText("Version: 3.14.10-207");
        dastineSwitch = findViewById(R.id.dastineSwitch);
        // The listener is attached before onResume runs, so the setChecked calls there trigger
        // onCheckedChanged whenever they change the switch's state.
        dastineSwitch.setOnCheckedChangeListener(this);
        statusText = findViewById(R.id.txtDastineStatus);

        try{
            crypto = App.crypto;
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        // Starts the service on every onCreate that passes the task-root check, whatever the
        // switch shows; onResume then copies the real service state onto the switch.
        Intent intent = new Intent(this, DastineServerService.class);
        ContextCompat.startForegroundService(this, intent);
        tokenButton = findViewById(R.id.btnToken);
        tokenButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each button opens its screen and finishes this activity, so it does not stay
                // behind in the back stack.
                preventTwoClick(v);
                Intent intent = new Intent(getApplicationContext(), IdinActivity.class);
                startActivity(intent);
                MainActivity.this.finish();
            }
        });

        smartcardButton = findViewById(R.id.btnSmartcard);
        smartcardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                preventTwoClick(v);
                Intent intent = new Intent(getApplicationContext(), ActivationActivity.class);
                startActivity(intent);
                MainActivity.this.finish();
            }
        });

    }

    /**
     * Makes the intent the activity's current one and returns whatever the Crypto NFC reader
     * reports for handling it. onNewIntent ignores that return value.
     */
    public boolean processIntent(Intent intent)
    {
        setIntent(intent);
        return crypto.getNfcReader().handleTagIntent(intent);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        processIntent(intent);
    }

    /**
     * Finds or creates a 2048-bit RSA key pair under RSA_MASTER in AndroidKeyStore. A new pair
     * comes with a self-signed certificate valid for one year and is built with the pre-API-23
     * KeyPairGeneratorSpec. Everything runs inside a catch of Exception that restores the locale,
     * so the declared checked exceptions do not escape in practice.
     */
    public void ensureRsaMasterKey() throws NoSuchProviderException,
            NoSuchAlgorithmException,
            InvalidAlgorithmParameterException,
            IOException,
            CertificateException,
            UnrecoverableEntryException,
            KeyStoreException
    {
        String RSA_KEY_ALIAS = "RSA_MASTER";
        // The locale in force on entry is saved so that the generation branch, the normal exit and
        // the catch can each restore it.
        Locale current = Locale.getDefault();
            try {
                // Switch to the English locale while working with the keystore.
                setAppLocale(Locale.ENGLISH);

                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                // AndroidKeyStore is loaded with a null parameter because it takes no stream or
                // password.
                ks.load(null);
                java.security.PrivateKey pvtKey = null;
                boolean keyExists = false;
                Enumeration<String> aliases = ks.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    new StringBuilder().append("Alias: ").append(alias);
                    // A matching alias always sets keyExists, even when the entry is not a
                    // PrivateKeyEntry. In that case no new pair is generated and pvtKey stays
                    // null, so the KeyFactory step ends in the outer catch, which restores the
                    // locale.
                    if (alias.equals(RSA_KEY_ALIAS)) {
                        // The protection parameter is null because AndroidKeyStore entries are not
                        // password-protected.
                        KeyStore.Entry entry = ks.getEntry(RSA_KEY_ALIAS, null);

                        if (entry instanceof KeyStore.PrivateKeyEntry) {
                            KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) entry;
                            pvtKey = pkEntry.getPrivateKey();
                            keyExists = true;
                            break;
                        }
                        keyExists = true;
                    }
                }

                if (!keyExists) {
                    // Because the generator comes from the AndroidKeyStore provider, the new
                    // private key is created inside the keystore and stored under the alias from
                    // the spec.
                    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                    Calendar start = Calendar.getInstance();
                    Calendar end = Calendar.getInstance();
                    // The validity runs from now to the same moment one calendar year later; for
                    // example, a key made mid-March expires mid-March of the following year.
                    end.add(Calendar.YEAR, 1);
                    KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(getApplicationContext())
                            .setAlias(RSA_KEY_ALIAS)
                            .setKeySize(2048)
                            .setSubject(new X500Principal("CN=RSA_MASTER"))
                            .setSerialNumber(BigInteger.valueOf(1337))
                            .setStartDate(start.getTime())
                            .setEndDate(end.getTime())
                            .build();
                    kpg.initialize(spec);
                    KeyPair kp = kpg.generateKeyPair();
                    setAppLocale(current);
                    pvtKey = kp.getPrivate();
                }

                // The KeyFactory is taken from AndroidKeyStore for the key's own algorithm, here
                // RSA. Asking it for KeyInfo.class is how that keystore exposes a key's
                // properties.
                KeyFactory factory = KeyFactory.getInstance(pvtKey.getAlgorithm(), "AndroidKeyStore");
                try {
                    KeyInfo keyInfo = (KeyInfo) factory.getKeySpec(pvtKey, KeyInfo.class);
                } catch (InvalidKeySpecException e) {
                    e.printStackTrace();
                }
                setAppLocale(current);
            }
            catch (Exception ex)
            {
                setAppLocale(current);
                ex.toString();
            }
    }

    @Override
    public void onResume(){
        super.onResume();

        Intent intent;
        // The check runs on every resume, so coming back from a settings screen checks the
        // permission again.
        if (OverlayPermission.isSupported() && !OverlayPermission.isGranted(this)) {
            // The manufacturer matched here gets its own permission editor screen and a message
            // listing two permissions. Every other device uses OverlayPermission.openSettings.
            if ("xiaomi".equals(Build.MANUFACTURER.toLowerCase(Locale.ROOT))) {
                // On the manufacturer path the overlay permission is checked once more; if it is
                // already granted, any earlier popup dialog is closed.
                if (!Settings.canDrawOverlays(this)) {
                    // A new dialog is built only when none is showing, so repeated resumes do not
                    // stack dialogs.
                    if (popupPermissionDialog == null || !popupPermissionDialog.isShowing()) {
                        // This explicit intent names a vendor permission editor by package and
                        // class and passes this app's package name. It is launched only when the
                        // user taps the dialog's OK button.
                        intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                        intent.putExtra("extra_pkgname", getPackageName());
                        popupPermissionDialog = new SuccessTwoButtonDialog(MainActivity.this,
                                "درخواست دو اجازه دسترسی",
                                "لطفاً مجوز دسترسی به تنظیمات ذیل را صادر نمایید تا امکان استفاده از گواهی دیجیتال برروی گوشی تلفن همراه شیائومی فعال شود:" +
                                        "\n" +
                                        " " + "\n" +
                                        "1- Display pop-up windows while running in the background" + "\n" +
                                        "2- Display popup window",
                                "انصراف",
                                "باز کردن تنظیمات");

                        popupPermissionDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                preventTwoClick(view);
                                MainActivity.this.startActivity(intent);
                                popupPermissionDialog.dismiss();
                            }
                        });

                        popupPermissionDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                preventTwoClick(view);
                                popupPermissionDialog.dismiss();
                            }
                        });
                        popupPermissionDialog.show();
                    }
                } else {
                    if (popupPermissionDialog != null) {
                        popupPermissionDialog.dismiss();
                    }
                }
            } else {
                // The generic path builds a new dialog whenever none is showing; its OK button
                // opens the settings screen chosen by OverlayPermission.openSettings.
                if (backgroundPermissionDialog == null || !backgroundPermissionDialog.isShowing()) {
                    backgroundPermissionDialog = new SuccessTwoButtonDialog(MainActivity.this,
                            "درخواست اجازه دسترسی",
                            "لطفاً اجازه اجرا در پس زمینه را بدهید.",
                            "انصراف",
                            "باز کردن تنظیمات");

                    backgroundPermissionDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            preventTwoClick(view);
                            OverlayPermission.openSettings(MainActivity.this);
                            backgroundPermissionDialog.dismiss();
                        }
                    });

                    backgroundPermissionDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            preventTwoClick(view);
                            backgroundPermissionDialog.dismiss();
                        }
                    });
                    backgroundPermissionDialog.show();
                } else {
                    // This branch runs only when the dialog exists and is showing, so resuming
                    // with it open closes it.
                    if (backgroundPermissionDialog != null) {
                        backgroundPermissionDialog.dismiss();
                    }
                }
            }
        }

        // Copies the real service state onto the switch. If the switch disagrees, the listener
        // runs: for example, a switch that is off while the service runs becomes on,
        // startDastineService is called again, and the same running text is written twice.
        if(isServiceRunning(DastineServerService.class)){
            dastineSwitch.setChecked(true);
            statusText.setText("سرویس دستینه در حالت اجراست.");
        } else {
            dastineSwitch.setChecked(false);
            statusText.setText("سرویس دستینه متوقف شده است.");
        }
    }

    @Override
    public void onBackPressed(){
        // Back opens a confirmation. Confirming calls moveTaskToBack(true), which sends the whole
        // task to the background without finishing the activity; the other button only closes the
        // dialog.
        SuccessTwoButtonDialog dialog = new SuccessTwoButtonDialog(MainActivity.this, "توجه", "مایل به خروج از برنامه هستید؟", "خیر", "بله");
        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preventTwoClick(view);
                dialog.dismiss();
                MainActivity.this.moveTaskToBack(true);
            }
        });

        dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preventTwoClick(view);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The status text changes right away, without checking that the service actually started
        // or stopped; the next onResume corrects it from the real state.
        if(isChecked) {
            startDastineService();
            statusText.setText("سرویس دستینه در حالت اجراست.");
        } else {
            stopDastineService();
            statusText.setText("سرویس دستینه متوقف شده است.");
        }
    }
}
