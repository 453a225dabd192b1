/*
 * Acts as the main home screen of the signing app: it checks activation, resets the token PINs,
 * binds the menu buttons to other screens, and watches a local web socket for a port conflict.
 * onCreate opens the socket first, forwards any sign request carried by the launch intent, and
 * starts a signing-certificate check. Only then does it send users who are not activated to
 * ActivationActivity. SocketListener callbacks run off the main thread and reach the UI by posting
 * Messages to messageHandler. onResume keeps asking for the overlay permission, with a separate
 * settings path on Xiaomi devices.
 */
package ir.co.quaberex.dastine;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.github.javiersantos.piracychecker.PiracyChecker;
import com.github.javiersantos.piracychecker.callbacks.DoNotAllowCallback;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;
import com.github.javiersantos.piracychecker.enums.PirateApp;
import com.google.android.material.navigation.NavigationView;
import com.google.zxing.integration.android.IntentIntegrator;

import connection.TCPClient;

import ir.co.quaberex.dastine.util.ViewUtils;
import ir.co.quaberex.dastinelib.Crypto;
import ir.co.quaberex.dastinemodule.service.DastineServerService;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.NoSuchPaddingException;

import net.obrevan.ekyc.App;

import permission.OverlayPermission;

import ui.dialog.StatusBarUtils;
import ui.dialog.SuccessDialog;
import ui.dialog.SuccessTwoButtonDialog;
import ui.feedback.SnackbarUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import vkeyone.ConnectionEvent;
import vkeyone.ConnectionType;
import vkeyone.TokenManager;

/**
 * Subclass of DrawerActivity; the drawer and navigation view are found in onCreate and then shared
 * by onBackPressed, the more button and every snackbar shown here.
 */
@SuppressWarnings("ALL")
public class MKeyoneActivity extends DrawerActivity {
    private Button qrConnectionButton;
    private Button computerButton;
    private Button safteButton;
    private Button pdfSignButton;
    private Button signQueueButton;
    private Button idinButton;
    private Button certsButton;
    private TextView versionLabel;
    private TokenManager cardManager;
    /**
     * stopTcpClient stops this only when it is non-null and then clears it, so calling stop twice
     * does nothing the second time.
     */
    private TCPClient tcpClient = null;
    private ConnectionType connectionType = ConnectionType.NETWORK;
    byte[] requestBytes = null;
    byte[] responseBytes = null;
    final int port = 51361;
    String statusText = "";
    int retryCount = 0;
    Crypto crypto;
    WebSocket webSocket;
    private OkHttpClient httpClient;
    View moreButton;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    /**
     * A compile-time false, so every Log.d guarded by it in this class is skipped.
     */
    private final boolean debugEnabled = false;
    /**
     * True only while the current intent carried the launchedFromIntent extra; the five sign
     * fields below are filled from that same intent and passed on to SignReqActivity.
     */
    boolean launchedFromIntent = false;
    String signOwner = null;
    String signUrl = null;
    String signSubject = null;
    String signingToken = null;
    String signImageUrl = null;
    /**
     * Both permission dialogs are kept in fields so onResume can skip making a second copy while
     * one is showing, and can close it once the permission has been granted.
     */
    SuccessTwoButtonDialog overlayDialog;
    SuccessTwoButtonDialog miuiPermissionDialog = null;
    /**
     * Used both as the SharedPreferences file name and as the key inside it, in isUserActivated
     * and in onCreate.
     */
    public static String userActivatedKey = "USER_ACTIVATED";

    /**
     * Any exception from stopClient is swallowed. The field is cleared only if stopClient returns
     * normally, so a failed stop leaves the old client in place.
     */
    private void stopTcpClient() {
        try {
            if (tcpClient != null) {
                tcpClient.stopClient();
                tcpClient = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the battery dialog only while the app is still subject to battery optimizations, so an
     * exempt app never sees it again.
     */
    private void requestBatteryOptimizationExemption() {
        String packageName = getPackageName();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            showBatteryOptimizationDialog(packageName);
        }
    }

    /**
     * Called from onCreate with the launch intent and from onNewIntent with later ones. It reads
     * the sign-request extras and, if the flag is set, hands them straight to SignReqActivity and
     * closes this screen.
     */
    private void handleLaunchedFromIntent(Intent intent) {
        try {
            if (intent != null) {
                // The extra defaults to false, so an intent without it clears a flag left over
                // from an earlier intent.
                launchedFromIntent = intent.getBooleanExtra("launchedFromIntent", false);
                if (debugEnabled) {
                    Log.d("LIFECYCLE", "launchedFromIntent: " + launchedFromIntent);
                }
                if (launchedFromIntent) {
                    signOwner = intent.getStringExtra("owner");
                    if (debugEnabled) {
                        Log.d("LIFECYCLE", "Owner: " + signOwner);
                    }
                    signUrl = intent.getStringExtra("url");
                    if (debugEnabled) {
                        Log.d("LIFECYCLE", "url in SignReqActivity: " + signUrl);
                    }
                    signSubject = intent.getStringExtra("subject");
                    if (debugEnabled) {
                        Log.d("LIFECYCLE", "title: " + signSubject);
                    }
                    signImageUrl = intent.getStringExtra("img_url");
                    if (debugEnabled) {
                        Log.d("LIFECYCLE", "title: " + signImageUrl);
                    }
                    signingToken = intent.getStringExtra("signing_token");
                }
            }

            // This check uses the field, not the intent. With a null intent, a true value left
            // from an earlier call would forward the old sign fields again.
            if (launchedFromIntent) {
                if (debugEnabled) {
                    Log.d("LIFECYCLE", "launchedFromIntent in onRequestPermissionsResult: " + launchedFromIntent);
                }
                Intent signRequestIntent = new Intent(MKeyoneActivity.this, SignReqActivity.class);
                signRequestIntent.putExtra("owner", signOwner);
                signRequestIntent.putExtra("url", signUrl);
                signRequestIntent.putExtra("subject", signSubject);
                signRequestIntent.putExtra("img_url", signImageUrl);
                signRequestIntent.putExtra("signing_token", signingToken);
                startActivity(signRequestIntent);
                // Finishing here means back from SignReqActivity does not return to this screen.
                // Any exception in the forward is only printed.
                finish();
            }
        } catch (Exception e) {
            if (debugEnabled) {
                Log.d("LIFECYCLE", "exception in handleLaunchedFromIntent: " + e.getMessage());
            }
            e.printStackTrace();
        }
    }

    /**
     * The dialog's single button dismisses it and opens the system exemption request for this
     * package.
     */
    private void showBatteryOptimizationDialog(String packageName) {
        SuccessDialog dialog = new SuccessDialog(MKeyoneActivity.this,
                "توجه!",
                getResources().getString(R.string.battery_optimization_message),
                "تنظیمات باتری"
        );

        dialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.preventDoubleClick(v);
                dialog.dismiss();
                openBatterySettings(packageName);
            }
        });
        dialog.show();
    }

    /**
     * Cancel only dismisses the dialog. Exit clears every notification the app has posted and then
     * kills its own process, which stops it outright rather than finishing activities one by one.
     */
    private void showExitDialog(Context context) {
        SuccessTwoButtonDialog dialog = new SuccessTwoButtonDialog(context,
                "خروج از برنامه",
                "آیا مایلید از برنامه خارج شوید؟",
                "انصراف",
                "خروج"
        );

        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.preventDoubleClick(v);
                dialog.show();
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.preventDoubleClick(v);
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS needs a package: URI naming this app, built here
     * from the package name passed in.
     */
    private void openBatterySettings(String packageName) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + packageName));
        startActivity(intent);
    }

    /**
     * Finishes this screen so the unactivated user cannot come back to it with back.
     */
    public void openActivationActivity(){
        Intent activationIntent=new Intent(MKeyoneActivity.this,ActivationActivity.class);
        startActivity(activationIntent);
        finish();
    }

    /**
     * Returns true only when the stored string is exactly "0". A missing value, any other string,
     * or an exception while reading gives false.
     */
    public boolean isUserActivated(){
        try {
            SharedPreferences preferences = getSharedPreferences(userActivatedKey, MODE_PRIVATE);
            String userActivated = preferences.getString(userActivatedKey, null);
            if (debugEnabled) {
                Log.d("LIFECYCLE", "userIsActivated: " + userActivated);
            }
            if (userActivated == null) {
                return false;
            }
            else if (userActivated.equals("0")){
                return true;
            }

        }catch (Exception e){
            return false;
        }
        return false;
    }

    /**
     * Back first closes an open drawer. Only when it is closed does back ask whether to leave the
     * app.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(navigationView)) {
            drawerLayout.closeDrawer(navigationView, true);
        } else {
            showExitDialog(this);
        }
    }

    /**
     * The application context is enough to start ComputerActivity; this screen then finishes, as
     * the certificate and idin handlers also do.
     */
    public void onClickComputer(View v) {
        ViewUtils.preventDoubleClick(v);
        Intent computerIntent=new Intent(getApplicationContext(),ComputerActivity.class);
        startActivity(computerIntent);
        finish();
    }

    public void onClickmKeyOneCertificate (View v){
        ViewUtils.preventDoubleClick(v);
        Intent certIntent = new Intent(getApplicationContext(),CertificateActivity.class);
        startActivity(certIntent);
        finish();
    }


    /**
     * The order matters. The socket, intent forwarding, permission task and piracy check all run
     * before the activation check, so they happen even when the user is then sent to activation.
     * Views are bound only after that check passes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.debugMode = false;

        httpClient = new OkHttpClient();
        // The listener's callbacks run on OkHttp threads. onOpen sends a GetVersion request, and
        // onFailure starts the local server service.
        Request request = new Request.Builder().url("wss://localhost.signer.example:51357").build();
        SocketListener socketListener = new SocketListener();
        webSocket = httpClient.newWebSocket(request, socketListener);

        // Handle potential launch from intent
        handleLaunchedFromIntent(getIntent());

        // Requests the INTERNET permission with request code 1, which onRequestPermissionsResult
        // matches.
        new PermissionTask().execute();



        // Compares the app's signing certificate with the key from SecHelper. On a mismatch it
        // shows a long toast, then ends the process 200 ms later through the main looper instead
        // of exiting inside the callback.
        PiracyChecker checker = new PiracyChecker(this);
        checker.enableSigningCertificates(SecHelper.getSKey());
        checker.doNotAllowCallback(new DoNotAllowCallback() {
            @Override
            public void doNotAllow(PiracyCheckerError piracyCheckerError, PirateApp app) {
                Toast.makeText(getApplicationContext(), "امضای برنامه معتبر نیست!", Toast.LENGTH_LONG).show();
                new android.os.Handler(getMainLooper()).postDelayed(
                        () -> {
                            exitApp();
                        },
                        200);
            }
            private static void exitApp() {
                System.exit(0);
            }

        }).start();

        setContentView(R.layout.activity_mkeyone);
        // Mode 1 forces the light theme; the light status bar below matches it.
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(1);
        StatusBarUtils.setLightStatusBar(this,true);

        // Read here only for the debug log; isUserActivated reads the same value again for the
        // real decision.
        SharedPreferences preferences = getSharedPreferences(userActivatedKey, MODE_PRIVATE);
        String userActivated = preferences.getString(userActivatedKey, null);
        if (debugEnabled) {
            Log.d("LIFECYCLE", "onCreate: " + userActivated);
        }

        // Returning here leaves drawerLayout, navigationView and every button unbound for this
        // instance, while the web socket opened above stays live until onDestroy.
        if(!isUserActivated()){
            openActivationActivity();
            return;
        }

        drawerLayout = findViewById(R.id.drawerLayout);
        super.initViews();

        // Each failure in the TokenManager constructor is only printed, which leaves cardManager
        // null. The check below then turns that into an error snackbar.
        try {
            cardManager = new TokenManager(getApplicationContext());
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // An uninitialized token gets the setup dialog. Otherwise the user PIN and then the admin
        // PIN are reset, each in its own try, so a failure in the first still lets the second run
        // and each failure shows its own message. A token that could not be opened shows an error.
        if (cardManager == null) {
            SnackbarUtils.showSnackbar(MKeyoneActivity.this, "عملیات با خطا مواجه شد", drawerLayout, R.drawable.snackbar_red_bg);
        } else if (!cardManager.isInitialized()) {
            showInitializeTokenDialog(true);
        } else {
            try {
                cardManager.resetUserPin();
            } catch (Exception ex) {
                SnackbarUtils.showSnackbar(MKeyoneActivity.this, "خطا در فرایند بازنشانی رمز کاربری", drawerLayout, R.drawable.snackbar_red_bg);
            }
            try {
                cardManager.resetAdminPin();
            } catch (Exception ex) {
                SnackbarUtils.showSnackbar(MKeyoneActivity.this, "خطا در فرایند بازنشانی رمز مدیریتی", drawerLayout, R.drawable.snackbar_red_bg);
            }
        }

        versionLabel=findViewById(R.id.lblVersion);

        versionLabel.setText("Version: 3.14.10-207");

        // The scan result is delivered to the activity as a result, outside this listener.
        qrConnectionButton = findViewById(R.id.btnQRConnection);
        qrConnectionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.preventDoubleClick(v);
                startQrScan();
            }
        });

        computerButton = findViewById(R.id.btnComputerConnection);
        computerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickComputer(v);
            }
        });

        certsButton=findViewById(R.id.btnCerts);
        certsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickmKeyOneCertificate(v);
            }
        });

        // Unlike the computer, certificate and idin buttons, this one does not finish the screen,
        // so back from the sign queue returns here.
        signQueueButton = findViewById(R.id.btnSignQueue);
        signQueueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.preventDoubleClick(v);
                Intent prevIntent = new Intent(getApplicationContext(), SignQueueListActivity.class);
                startActivity(prevIntent);
            }
        });

        if (debugEnabled) {
            Log.d("LIFECYCLE", "inside if: "+ debugEnabled);
        }
            // The null check allows a layout without this button; when it exists, it opens the
            // login page in the browser.
            pdfSignButton=findViewById(R.id.btnPDFSign);
            if (pdfSignButton != null) {

                pdfSignButton.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         ViewUtils.preventDoubleClick(v);
                         Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                         browserIntent.setData(Uri.parse("https://my.ssaa.ir/usr/login"));
                         startActivity(browserIntent);
                     }
                 });
            }

        // Shows only an informational green snackbar and opens no screen.
        safteButton=findViewById(R.id.btnSafte);
        safteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.preventDoubleClick(v);
                SnackbarUtils.showSnackbar(MKeyoneActivity.this, "در حال توسعه", drawerLayout, R.drawable.snackbar_green_bg);
            }
        });

        idinButton=findViewById(R.id.btnIdin);
        idinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.preventDoubleClick(v);
                Intent idinIntent = new Intent(getApplicationContext(), IdinActivity.class);
                startActivity(idinIntent);
                finish();
            }
        });

        // Assigned after the button setup, but before any of these listeners can run, so the
        // drawer calls below always see it.
        navigationView = findViewById(R.id.navigationView);

        moreButton = findViewById(R.id.btn_more);
        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(navigationView, true);
            }
        });

        // Takes the Crypto instance held statically by the module's App class. An exception is
        // only printed and leaves crypto null.
        try {
            crypto = ir.co.quaberex.dastinemodule.App.crypto;
        }catch (Exception e){
            e.printStackTrace();
        }
        // Runs last, after the activation check, so only activated users are asked for the battery
        // exemption.
        requestBatteryOptimizationExemption();
    }

    /**
     * A null webSocket or a failed close throws into the catch and is printed, which still lets
     * super.onDestroy run.
     */
    @Override
    public void onDestroy() {
        try {
            // The TCP client and the web socket are stopped before super.onDestroy, and any error is
            // only printed, so the activity is always torn down.
            stopTcpClient();
            webSocket.close(1000, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onDestroy();
    }


    /**
     * The settings item is reported as handled but does nothing. Every other item goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



    /**
     * Uses the ZXing integrator limited to QR codes, with camera 0, a beep on success and the
     * barcode image saved. initiateScan starts the scanner activity.
     */
    public void startQrScan()
    {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setPrompt("Scan");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(true);
        integrator.setBarcodeImageEnabled(true);
        integrator.initiateScan();
    }


    /**
     * Issues the permission request from doInBackground with request code 1; onPostExecute adds
     * nothing beyond the superclass.
     */
    private class PermissionTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... param) {
            androidx.core.app.ActivityCompat.requestPermissions(MKeyoneActivity.this,new String[]{"android.permission.INTERNET"}, 1);
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }



    /**
     * Created on the main thread, so SocketListener can post events here from its OkHttp thread
     * and have them handled on the UI thread. Card-removed, file-downloaded and APDU-sent events
     * are received but do nothing.
     */
    final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ConnectionEvent.SUCCESS.getCode())
            {
                SnackbarUtils.showSnackbar(MKeyoneActivity.this, "اتصال با موفقیت صورت پذیرفت", drawerLayout, R.drawable.snackbar_green_bg);
            }
            else if (msg.what == ConnectionEvent.FAILD.getCode())
            {
                // A failed connection stops and clears the TCP client before showing the error, so
                // a later connection starts from a null client.
                stopTcpClient();
                SnackbarUtils.showSnackbar(MKeyoneActivity.this, "خطا در اتصال!!", drawerLayout, R.drawable.snackbar_red_bg);
            }
            else if (msg.what == ConnectionEvent.CARD_REMOVED.getCode())
            {
            }
            else if (msg.what == ConnectionEvent.FILE_DOWNLOADED.getCode())
            {

            }
            else if (msg.what == ConnectionEvent.APDU_SENT.getCode())
            {
            }
            else if (msg.what == 10)  {

                // Port is held by another application
                if(msg.obj != null){
                    // Keeps the text after the first colon-quote pair. For example "x:\"Other"
                    // gives index 1 and substring(3), which is "Other". With no match, indexOf
                    // gives -1 and only the first character is dropped.
                    String result = (String) msg.obj;
                    int index=result.indexOf(":\"");
                    result=result.substring(index+2).trim();
                    Toast.makeText(MKeyoneActivity.this,"پورت اشغال است، لطفا برنامه دیگر را ببندید: " + result, Toast.LENGTH_LONG).show();
                    SnackbarUtils.showSnackbar(MKeyoneActivity.this, "پورت اشغال است، لطفا برنامه دیگر را ببندید: " + result, drawerLayout, R.drawable.snackbar_red_bg);
                    // Removes this task and finishes every activity in the affinity, so the app
                    // closes while the other program holds the port.
                    finishAndRemoveTask();
                    finishAffinity();
                }
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Matches the request code used in PermissionTask; both the granted and the denied branch are
     * empty, so the result changes nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        if (requestCode == 1) {
            if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {

            }
            else {

            }
        }
    }

    /**
     * Holds the socket opened in onCreate. Only failure, text messages and open do work; close,
     * closing and binary messages just call the superclass.
     */
    private final class SocketListener extends WebSocketListener {
        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
        }

        /**
         * When the local socket cannot be reached, DastineServerService is started as a foreground
         * service through ContextCompat, which uses startForegroundService on newer platforms.
         */
        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            if (debugEnabled) {
                Log.d("LIFECYCLE", "Socket Failed: " + t.getMessage());
            }
            Intent intent = new Intent(MKeyoneActivity.this, DastineServerService.class);

            androidx.core.content.ContextCompat.startForegroundService(MKeyoneActivity.this, intent);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            if (debugEnabled) {
                Log.d("LIFECYCLE", "Message Recieved: " + text);
            }
            // A message containing this device's client id is ignored. Any other message is
            // treated as another app holding the port and sent to the handler with code 10.
            if (!text.contains(Crypto.getClientId(MKeyoneActivity.this))) {
                Message message = Message.obtain();
                message.what = 10;
                String[] msg = text.split("/");
                // The text before the first "/" becomes obj only when a "/" is present. Otherwise
                // obj stays null and the handler skips the warning and the close.
                if (msg.length > 1) {
                    message.obj = msg[0];
                }

                messageHandler.sendMessage(message);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, okio.ByteString bytes) {
            super.onMessage(webSocket, bytes);
        }

        /**
         * Sends a JSON GetVersion command naming this app as its source. A reply that lacks this
         * device's client id then triggers the port-conflict path in onMessage.
         */
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            webSocket.send("{\n" +
                    "\"command\": \"GetVersion\"," +
                    "\"src\": \"dastine.apk\"," +
                    "\"info\": \"<INFO_KEY>\"" +
                    "}");
        }
    }

    /**
     * Lets a sign request that arrives while this screen already exists be forwarded the same way
     * as one at launch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleLaunchedFromIntent(intent);
    }


    /**
     * Runs on every resume, so returning from the settings screen checks the overlay permission
     * again. Xiaomi devices are sent to the MIUI permission editor; others use
     * OverlayPermission.openSettings. A showing dialog blocks a duplicate, and a granted
     * permission dismisses it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (OverlayPermission.isSupported()) {
        if (!OverlayPermission.isGranted(this)) {
            if ("xiaomi".equals(Build.MANUFACTURER.toLowerCase(Locale.ROOT))) {
                if (!Settings.canDrawOverlays(this)) {
                    // Check if dialog is already showing to avoid duplicates
                    if (miuiPermissionDialog != null && miuiPermissionDialog.isShowing()) {
                        return;
                    }

                    // An explicit intent to the MIUI security center's permission editor, with
                    // this package passed in extra_pkgname so it opens this app's page.
                    final Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                    intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                    intent.putExtra("extra_pkgname", getPackageName());

                    miuiPermissionDialog = new SuccessTwoButtonDialog(MKeyoneActivity.this,
                            "درخواست دو اجازه دسترسی",
                          "لطفاً مجوز دسترسی به تنظیمات ذیل را صادر نمایید تا امکان استفاده از گواهی دیجیتال برروی گوشی تلفن همراه شیائومی فعال شود:" +
                                    "\n" +
                                    " " +
                                    "\n" +
                                    "1- Display pop-up windows while running in the background" +
                                    "\n" +
                                    "2- Display popup window",
                            "انصراف",
                            "باز کردن تنظیمات"
                    );

                    miuiPermissionDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ViewUtils.preventDoubleClick(v);
                            // Opens the editor before dismissing the dialog. The next onResume
                            // then dismisses it or shows it again, depending on the permission.
                            startActivity(intent);
                                    miuiPermissionDialog.dismiss();
                        }
                    });

                    miuiPermissionDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ViewUtils.preventDoubleClick(v);
                            miuiPermissionDialog.dismiss();
                        }
                    });

                    miuiPermissionDialog.show();
                } else {
                    // Close dialog if permission was granted while it was showing
                    if (miuiPermissionDialog != null) {
                        miuiPermissionDialog.dismiss();
                    }
                }
            }
            else if (!Settings.canDrawOverlays(this)) {
                // Returns early so repeated resumes never stack a second overlay dialog on the one
                // already showing.
                if (overlayDialog != null && overlayDialog.isShowing()) return;

                overlayDialog = new SuccessTwoButtonDialog(MKeyoneActivity.this,
                        "درخواست اجازه دسترسی",
                        "لطفاً اجازه اجرا در پس زمینه را بدهید.",
                        "انصراف",
                        "باز کردن تنظیمات"
                );
                overlayDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewUtils.preventDoubleClick(v);
                        OverlayPermission.openSettings(MKeyoneActivity.this);
                        overlayDialog.dismiss();
                    }
                });

                overlayDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewUtils.preventDoubleClick(v);
                        overlayDialog.dismiss();
                    }
                });

                overlayDialog.show();
            }
            else {
                    // Close dialog if permission was granted while it was showing
                    if (overlayDialog != null) {
                        overlayDialog.dismiss();
                    }
                }
        }
        }
    }
}
