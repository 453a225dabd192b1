/*
 * Runs the screen for a TCP link through TCPClient. TcpConnectTask creates the client off the main
 * thread, and the client reports progress as ConnectionEvent codes sent to messageHandler, which
 * updates the connection icon and a transmit LED. A failed connection, or leaving with Back, stops
 * the client through closeSocket and returns to ComputerActivity; while the socket is connected,
 * Back asks for confirmation first. The screen stays on, and an audio hint can be toggled, with
 * its on/off choice saved in AutoPlayPrefs and replayed two seconds after start.
 */
package ir.co.quaberex.dastine;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

import connection.TCPClient;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import ir.co.quaberex.dastine.util.AutoPlayPrefs;

import io.github.inflationx.viewpump.ViewPump;

import ui.dialog.SuccessTwoButtonDialog;

import ui.dialog.StatusBarUtils;

import ui.feedback.SnackbarUtils;

import vkeyone.ConnectionEvent;

public class UsbActivity extends AppCompatActivity {
    ImageView transmitLedImage, connectionStatusImage;
    RelativeLayout usbRoot;
    private Handler handler;
    private Runnable hintRunnable;
    /**
     * Written on TcpConnectTask's worker thread and read on the main thread, hence volatile; null
     * until the task has built a client and again after closeSocket.
     */
    private volatile TCPClient tcpClient = null;
    private TcpConnectTask connectTask = null;

    /**
     * Both stay null in this class and are handed unchanged to the TCPClient constructor.
     */
    byte[] pendingData = null, pendingResponse = null;
    /**
     * The no-argument Handler binds to the looper of the thread creating the activity, the main
     * thread, so every branch may touch views. msg.what is matched against ConnectionEvent values,
     * and unmatched codes only reach super.
     */
    final Handler messageHandler = new Handler()//Here getting messages from TCPClient class
    {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ConnectionEvent.SUCCESS.getValue()) {
                showConnectedIcon();
                SnackbarUtils.showSnackbar(UsbActivity.this, "\u0627\u062a\u0635\u0627\u0644 \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u0628\u0631\u0642\u0631\u0627\u0631 \u0634\u062f.", usbRoot, R.drawable.snackbar_green_bg);
            } else if (msg.what == ConnectionEvent.FAILD.getValue()) {
                // Exceptions are swallowed. tcpClient is null when the connect task could not
                // make it.
                try {
                    if (tcpClient != null) {
                        tcpClient.stopTimerTask();
                    }
                    // finish and the ComputerActivity start are reached only if stopping the timer
                    // threw nothing.
                    closeSocket();
                    finish();
                    Intent intent = new Intent(getApplicationContext(), ComputerActivity.class);
                    startActivity(intent);
                } catch (Exception ex) {
                    String message = ex.getMessage();
                }
            } else if (msg.what == ConnectionEvent.CARD_REMOVED.getValue()) {
                // nothing to do
            } else if (msg.what == ConnectionEvent.FILE_DOWNLOADED.getValue()) {
                // nothing to do
            } else if (msg.what == ConnectionEvent.APDU_SENT.getValue()) {
                // Yellow while an APDU is outstanding; the matching APDU_RECIEVED turns it off, so
                // the LED lights once per exchange.
                transmitLedImage.setImageResource(R.drawable.led_yellow);
            } else if (msg.what == ConnectionEvent.APDU_RECIEVED.getValue()) {
                transmitLedImage.setImageResource(R.drawable.led_off);
            }
            super.handleMessage(msg);
        }
    };

    // region Starts the hint sound player again
    private static void replayHint(MediaPlayer mediaPlayer) {
        // Passed as the callback to SoundPlayer.play in playOrStopHint; it ignores the MediaPlayer
        // argument and starts whatever player SoundPlayer.getPlayer() returns.
        MediaPlayer player = SoundPlayer.getPlayer();
        player.start();
    }
    // endregion
    // region Stops the TCP client and its connect task
    private void closeSocket() {
        // Stops the client before cancelling its task, then clears both fields so a second call
        // does nothing. Exceptions are only caught, so callers carry on.
        try {
            if (tcpClient != null) {
                tcpClient.stopClient();
                connectTask.cancel(true);
                connectTask = null;
                tcpClient = null;
            }
        } catch (Exception ex) {
            new StringBuilder().append("closeSocket: ").append(ex.getMessage());
        }
    }
    // endregion

    public static void preventTwoClick(final View view) {
        // Disables the view and re-enables it 500 ms later through the view's own queue, so a
        // quick second tap on a dialog button is ignored.
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            public void run() {
                view.setEnabled(true);
            }
        }, 500);
    }

    // region Used when the connection is established
    public void showConnectedIcon() {
        connectionStatusImage.setImageResource(R.drawable.usb_connected);
    }
    // endregion

    @Override
    public void onBackPressed() {
        // The confirmation appears only while the socket is connected; otherwise the link is torn
        // down and the user goes straight back.
        if (tcpClient != null && tcpClient.socketIsConnected()) {
            SuccessTwoButtonDialog successTwoButtonDialog = new SuccessTwoButtonDialog(this, "\u062a\u0648\u062c\u0647", "\u0627\u062a\u0635\u0627\u0644 \u0628\u0627 \u0631\u0627\u06cc\u0627\u0646\u0647 \u0627\u0632 \u062f\u0633\u062a \u062e\u0648\u0627\u0647\u062f \u0631\u0641\u062a\u060c \u0622\u06cc\u0627 \u0645\u0627\u06cc\u0644 \u0628\u0647 \u0627\u062f\u0627\u0645\u0647 \u0641\u0631\u0627\u06cc\u0646\u062f \u0647\u0633\u062a\u06cc\u062f\u061f", "\u062e\u06cc\u0631", "\u0628\u0644\u0647");
            successTwoButtonDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    preventTwoClick(view);
                    successTwoButtonDialog.dismiss();
                }
            });
            successTwoButtonDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    preventTwoClick(view);
                    // Must come before closeSocket, which sets tcpClient to null.
                    tcpClient.sendMessage("FE", false);
                    closeSocket();

                    Intent intent = new Intent(getApplicationContext(), ComputerActivity.class);
                    startActivity(intent);

                    UsbActivity.this.finish();
                }
            });
            successTwoButtonDialog.show();
        } else {
            closeSocket();
            Intent usbActivity = new Intent(getApplicationContext(), ComputerActivity.class);
            startActivity(usbActivity);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usb);
        StatusBarUtils.setLightStatusBar(this, true);

        ViewPump.init(ViewPump.builder().addInterceptor(new CalligraphyInterceptor(
                new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/desired_font.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build())).build());

        usbRoot = findViewById(R.id.usb_root);
        transmitLedImage = findViewById(R.id.imLedTransmit);
        connectionStatusImage = findViewById(R.id.imgConnectionStatus);
        // Keeps the display on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        try {
            closeSocket();
        } catch (Exception ignored) {
        }

        try {
            connectTask = new TcpConnectTask();
            // THREAD_POOL_EXECUTOR runs the connect in parallel instead of queuing it behind other
            // AsyncTasks on the default serial executor.
            connectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception ignored) {
        }

        AppCompatImageView hintPlayView = findViewById(R.id.ivPlayHint);
        // The hint icon mirrors the saved preference; the layout's own image stays when auto-play
        // is on.
        if (!AutoPlayPrefs.isAutoPlayEnabled(getApplicationContext())) {
            hintPlayView.setImageResource(R.drawable.volume_off);
        }

        handler = new Handler(Looper.getMainLooper());
        hintRunnable = new Runnable() {
            @Override
            public void run() {
                // Checked when the timer fires, since the screen may be gone or auto-play turned
                // off within the two seconds. performClick runs the view's click handler, the same
                // path as a tap.
                if (transmitLedImage.isAttachedToWindow() && AutoPlayPrefs.isAutoPlayEnabled(getApplicationContext())) {
                    findViewById(R.id.ivPlayHint).performClick();
                }
            }
        };

        handler.postDelayed(hintRunnable, 2000);
    }


    @Override
    public void onDestroy() {
        try {
            // Sends "FE" before closing, as the Back dialog does; exceptions are ignored so
            // super.onDestroy and the cleanup below still run.
            tcpClient.sendMessage("FE", false);
            closeSocket();
            finish();
        } catch (Exception ignored) {
        }
        super.onDestroy();

        // Removes a hint still pending so it cannot fire on a destroyed screen, then frees the
        // sound player.
        handler.removeCallbacks(hintRunnable);
        SoundPlayer.release();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The shared SoundPlayer is released on each pause as well as in onDestroy.
        SoundPlayer.release();
    }

    public class TcpConnectTask extends AsyncTask<String, String, TCPClient> {
        // region Creates the TCP client on port 51361
        @Override
        protected TCPClient doInBackground(String... message) {
            try {
                // The client gets messageHandler, so its ConnectionEvent reports come back on the
                // main thread; it is stored in the field before the destroyed check below.
                tcpClient = new TCPClient(getApplicationContext(), 51361, messageHandler, pendingData, pendingResponse);
                // A screen closed before the client was there could not stop it.
                if (isDestroyed()) {
                    tcpClient.stopClient();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // No client (the port is taken, say): the link has failed.
                messageHandler.sendEmptyMessage(ConnectionEvent.FAILD.getValue());
            }
            // The result is unused; the client is shared through the tcpClient field.
            return null;
        }
        // endregion

        // region Used when the task is cancelled
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
        // endregion

        // region Used when we have new updates, new strings
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        // endregion
    }

    /**
     * Toggles the hint: stopping it turns auto-play off and starting it turns auto-play on, so the
     * saved preference follows the last tap. The delayed auto-start in onCreate also goes through
     * this method.
     */
    public void playOrStopHint(View v) {
        AppCompatImageView hintPlayView = (AppCompatImageView) v;
        if (SoundPlayer.getPlayer().isPlaying()) {
            SoundPlayer.resetPlayer();
            hintPlayView.setImageResource(R.drawable.volume_off);
            AutoPlayPrefs.setAutoPlayEnabled(getApplicationContext(), false);
        } else {
            SoundPlayer.play(getApplicationContext(), "m22.mpeg", UsbActivity::replayHint);
            hintPlayView.setImageResource(R.drawable.volume_high);
            AutoPlayPrefs.setAutoPlayEnabled(getApplicationContext(), true);
        }
    }
}
