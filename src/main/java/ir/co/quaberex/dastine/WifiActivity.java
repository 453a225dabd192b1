/*
 * Runs the Wi-Fi pairing screen. A ConnectTask builds a TCPClient on a pool thread and stores it
 * in the shared volatile tcpClient. The UI thread then uses that client to broadcast a connection
 * request, or a pairing message carrying the device's Wi-Fi IP, the listen port and the typed
 * code. The client reports back by posting ConnectionEvent codes to mMessageHandler, which updates
 * the status and transmit images, and on failure tears the client down and returns to
 * ComputerActivity. Teardown goes through disconnectClient, which stops the client, cancels the
 * task and clears both fields. A spoken hint plays through SoundPlayer, starting by itself two
 * seconds after creation when the auto-play preference is on; tapping its icon toggles playback
 * and stores the preference.
 */
package ir.co.quaberex.dastine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.Formatter;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

import connection.TCPClient;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import ir.co.quaberex.dastine.util.AppStorage;
import ir.co.quaberex.dastine.util.AutoPlayPrefs;
import ir.co.quaberex.dastine.util.ViewUtils;

import io.github.inflationx.viewpump.ViewPump;

import ui.dialog.StatusBarUtils;
import ui.dialog.SuccessTwoButtonDialog;
import ui.feedback.SnackbarUtils;

import vkeyone.ConnectionEvent;

public class WifiActivity extends AppCompatActivity {

    private Handler mHandler;
    private Runnable mTask;
    /**
     * Written on the ConnectTask worker thread and read on the UI thread, hence volatile. Null
     * means no usable client, so the button handlers return early.
     */
    private volatile TCPClient tcpClient = null;
    /**
     * Kept so disconnectClient can cancel the running task.
     */
    private ConnectTask connectTask = null;

    /**
     * Both keys are handed unchanged to the TCPClient constructor.
     */
    byte[] key1 = null;
    byte[] key2 = null;

    /**
     * Given to TCPClient and also written into every broadcast, so the peer is told the same port
     * the client was built with.
     */
    final int listenPort = 51362;
    final int writePort = 51360;

    EditText edPairingCode;
    Button btnPairingCode;
    Button btnRequestConnection;
    ImageView imgConnectionStatus;
    ImageView imLedTransmit;
    RelativeLayout wifi_root;
    TextView lblVersion;
    TextView txtIpAd;

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Starts the player held by SoundPlayer; it is called from the callback passed to
     * SoundPlayer.play.
     */
    private static void startHintPlayback(MediaPlayer player) {
        player = SoundPlayer.getPlayer();
        player.start();
    }

    /**
     * Does nothing when tcpClient is null. The client is stopped before the task is cancelled, and
     * both fields are cleared only after those steps succeed. An exception from either step is
     * swallowed and leaves both fields as they were.
     */
    private void disconnectClient() {
        {
            try {
                if (tcpClient != null) {
                    tcpClient.stopClient();
                    connectTask.cancel(true);
                    connectTask = null;
                    tcpClient = null;
                }

            } catch (Exception e) {

            }
        }

    }

    /**
     * Disables the view and posts its re-enable to the view's own queue 500 ms later. A second tap
     * within that window hits a disabled view and is ignored.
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


    /**
     * Builds the client off the UI thread. Its result is always null; the client is reached only
     * through the tcpClient field.
     */
    public class ConnectTask extends AsyncTask<String, String, TCPClient> {

        @Override
        protected TCPClient doInBackground(String... message) {
            try {
                // Assigned straight to the shared field, so UI handlers can see the client as soon
                // as the constructor returns.
                tcpClient = new TCPClient(getApplicationContext(), listenPort, mMessageHandler, key1, key2);
                // A screen closed before the client was there could not stop it.
                if (isDestroyed()) {
                    tcpClient.stopClient();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // No client (the port is taken, say): the link has failed.
                mMessageHandler.sendEmptyMessage(ConnectionEvent.FAILD.getCode());
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

        }
    }

    public void showConnectedState() {
        imgConnectionStatus.setImageResource(R.drawable.wifi_connected);
    }

    public void showDisconnectedState() {
        imgConnectionStatus.setImageResource(R.drawable.wifi_notconnected);
        imLedTransmit.setImageResource(R.drawable.led_off);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread. So handleMessage runs on the UI thread even when the client posts from elsewhere.
     */
    final Handler mMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A successful link switches the status icon to connected and shows a green snackbar.
            if (msg.what == ConnectionEvent.SUCCESS.getCode())
            {
                showConnectedState();
                SnackbarUtils.showSnackbar(WifiActivity.this,
                        "اتصال با موفقیت برقرار شد.", wifi_root, R.drawable.snackbar_green_bg);

            } else if (msg.what == ConnectionEvent.FAILD.getCode()) {
                try {
                    // The timer is stopped first because disconnectClient nulls tcpClient; a client
                    // that could not be made has none. Any exception skips everything after it,
                    // including the return to ComputerActivity.
                    if (tcpClient != null) {
                        tcpClient.stopTimerTask();
                    }
                    showDisconnectedState();
                    disconnectClient();
                    finish();
                    Intent comp = new Intent(getApplicationContext(), ComputerActivity.class);
                    startActivity(comp);

                } catch (Exception ex) {
                }
            } else if ((msg.what == ConnectionEvent.CARD_REMOVED.getCode()) || (msg.what == ConnectionEvent.FILE_DOWNLOADED.getCode())) {
                // No UI change for these events

            } else if (msg.what == ConnectionEvent.APDU_SENT.getCode()) {
                // Sent and received events toggle the LED between yellow and off, so a lit LED
                // means an exchange has been sent and its reply has not yet arrived.
                imLedTransmit.setImageResource(R.drawable.led_yellow);
            } else if (msg.what == ConnectionEvent.APDU_RECIEVED.getCode()) {
                imLedTransmit.setImageResource(R.drawable.led_off);
            }
            // Every event, including ones that match no branch, is still passed to the base
            // Handler.
            super.handleMessage(msg);
        }
    };

    public String getLocalIpAddress() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        String ip = Formatter.formatIpAddress(ipAddress);
        return ip;
    }

    @Override
    public void onBackPressed() {
        // A live socket asks for confirmation first; otherwise the screen leaves at once.
        if (tcpClient != null && tcpClient.socketIsConnected()) {
            final SuccessTwoButtonDialog dialog = new SuccessTwoButtonDialog(this, "توجه",
                    "اتصال با رایانه از دست خواهد رفت، آیا مایل به ادامه فرایند هستید؟",
                    "خیر", "بله");
            dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    preventTwoClick(view);
                    // The "FE" message is sent while the socket is still open, because
                    // disconnectClient stops the client right after.
                    tcpClient.sendMessage("FE", false);
                    disconnectClient();
                    Intent intent = new Intent(getApplicationContext(), ComputerActivity.class);
                    startActivity(intent);
                    finish();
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
        } else {
        // When tcpClient is null the first call throws, and the catch performs the same return to
        // ComputerActivity without the teardown.
        try{
            tcpClient.stopTimerTask();
            disconnectClient();
            Intent intent = new Intent(getApplicationContext(), ComputerActivity.class);
            startActivity(intent);
            finish();
        }catch (Exception ex){
            Intent intent = new Intent(getApplicationContext(), ComputerActivity.class);
            startActivity(intent);
            finish();
        }

        }

    }

    public void onClickPair(View view) {
        preventTwoClick(view);
        // Nothing listens yet, or the client could not be made.
        if (tcpClient == null) {
            return;
        }
        // The normalized digits are written back into the field first, so the broadcast and the
        // saved code both use them.
        edPairingCode.setText(ViewUtils.normalizeDigits(edPairingCode.getText().toString()));
        hideKeyboard(this);
        String message = "mKeyOne;ip:" + getLocalIpAddress() + ":" + listenPort +
                ";" + edPairingCode.getText().toString() + ";";
        tcpClient.sendBroadcast(message, this);
        // Saved so onCreate can refill the field on the next visit.
        AppStorage.saveLastPairCode(edPairingCode.getText().toString(), this);

    }

    public void onClickRequest(View view) {
        preventTwoClick(view);
        if (tcpClient == null) {
            return;
        }
        // Normalizes the field, but unlike pairing it neither hides the keyboard nor saves the
        // code.
        edPairingCode.setText(ViewUtils.normalizeDigits(edPairingCode.getText().toString()));
        String message = "mKeyOne;ip:" + getLocalIpAddress() + ":" + listenPort +
                ";";
        tcpClient.sendBroadcast(message, this);
        SnackbarUtils.showSnackbar(WifiActivity.this,
                "کدی که بر روی رایانه شما نمایش داده شده را وارد نمایید و " +
                        "بر روی دکمه اتصال کلیک کنید.", wifi_root, R.drawable.snackbar_green_bg);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi);
        StatusBarUtils.setLightStatusBar(this, true);
        // Installs a global ViewPump whose Calligraphy interceptor uses fonts/desired_font.ttf as
        // the default font and reads per-view fonts from R.attr.fontPath.
        ViewPump.init(ViewPump.builder().addInterceptor(
                new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder().setDefaultFontPath("fonts/desired_font.ttf").setFontAttrId(R.attr.fontPath).build())
        ).build());

        wifi_root = findViewById(R.id.wifi_root);
        imgConnectionStatus = findViewById(R.id.imgConnectionStatus);
        imLedTransmit = findViewById(R.id.imLedTransmit);
        lblVersion = findViewById(R.id.lblVersion);
        txtIpAd = findViewById(R.id.txtIpAd);
        edPairingCode = findViewById(R.id.edPairingCode);
        // Keeps the display awake while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        try {
            // Clears any client still held before a new ConnectTask is started.
            disconnectClient();
        } catch (Exception ex) {

        }
        try {
            connectTask = new ConnectTask();
            // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of queuing
            // behind them on the serial default executor.
            connectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception ex) {
        }

        // Restores the code last stored by onClickPair.
        edPairingCode.setText(AppStorage.getLastPairCode(this));

        btnRequestConnection = findViewById(R.id.btnRequestConnection);
        btnRequestConnection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRequest(v);
            }
        });

        btnPairingCode = findViewById(R.id.btnPair);
        btnPairingCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPair(v);
            }
        });

        AppCompatImageView ivPlayHint = findViewById(R.id.ivPlayHint);
        // The icon is switched to muted only when auto-play is off; otherwise it keeps its layout
        // image.
        if (!AutoPlayPrefs.isAutoPlayEnabled(this.getApplicationContext())) {
            ivPlayHint.setImageResource(R.drawable.volume_off);
        }

        // Bound to the main looper, so mTask runs on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());

        // Auto-play the hint if it is still shown and auto-play is enabled
        mTask = new Runnable() {
            @Override
            public void run() {

                // The attachment check skips the click once the screen's views are gone.
                // performClick runs whatever click handler the hint icon has.
                if(btnRequestConnection.isAttachedToWindow() && AutoPlayPrefs.isAutoPlayEnabled(getApplicationContext()))
                    WifiActivity.this.findViewById(R.id.ivPlayHint).performClick();
            }
        };

        // Schedule the task to be executed after 2 seconds
        mHandler.postDelayed(mTask, 2000);

    }

    @Override
    public void onDestroy() {
        try {
            // When tcpClient is null this call throws, and the catch skips the teardown, which has
            // nothing to stop.
            tcpClient.sendMessage("FE", false);
            disconnectClient();
            finish();
        } catch (Exception ex) {
        }
        super.onDestroy();
        // Remove the task from the handler queue to avoid memory leaks
        mHandler.removeCallbacks(mTask);
        SoundPlayer.release();
    }

    @Override
    public void onPause() {
        // mTask is posted only in onCreate, so after a pause the hint does not auto-play again on
        // resume.
        super.onPause();
        // Remove the task from the handler queue to avoid memory leaks
        mHandler.removeCallbacks(mTask);
        SoundPlayer.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        String ipAddress = getLocalIpAddress();
        SpannableString spannableString = new SpannableString("IP Address: " + ipAddress);
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        spannableString.setSpan(boldSpan, 12, ipAddress.length() + 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtIpAd.setText(spannableString);
    }

    /**
     * A tap while the hint plays stops it and turns auto-play off. A tap otherwise plays the hint
     * and turns auto-play on. The choice is stored, so it governs the auto-play check in onCreate
     * on later visits.
     */
    public void playOrStopHint(View view) {

        AppCompatImageView ivPlayHint = (AppCompatImageView) view;

        if (SoundPlayer.getPlayer().isPlaying()) {
            SoundPlayer.resetPlayer();
            ivPlayHint.setImageResource(R.drawable.volume_off);
            AutoPlayPrefs.setAutoPlayEnabled(this.getApplicationContext(), Boolean.FALSE);
            return;
        }

        // Playback starts from the callback handed to SoundPlayer.play, at whatever point
        // SoundPlayer invokes it.
        SoundPlayer.play(this.getApplicationContext(), "m21.mpeg",
                player -> {
                    startHintPlayback(player);
                });
        ivPlayHint.setImageResource(R.drawable.volume_high);
        AutoPlayPrefs.setAutoPlayEnabled(this.getApplicationContext(), Boolean.TRUE);

    }

}
