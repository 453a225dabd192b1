/*
 * Runs as a foreground Android service that keeps DastineServer instances listening: a secure one
 * on PORT_WSS on every start, and a plain one on PORT_WS when the start intent enables it. Each
 * start command posts an ongoing notification. It then either shuts everything down for the close
 * command or creates any server that is missing or whose status asks for a restart. Status changes
 * come back through onServerStatusChanged, which schedules a delayed recheck on the handler, so a
 * failed server is rebuilt. The server references are static and so are shared by every instance
 * of the service in the process.
 */
package ir.co.quaberex.dastinemodule.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import ir.co.quaberex.dastine.MainActivity;
import ir.co.quaberex.dastine.R;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;

public class DastineServerService extends Service implements OnServerStatusChangedListener {
    public static final int PORT_WS = 51356;
    public static final int PORT_WSS = 51357;
    /**
     * Static and volatile, so a new service instance finds servers left by an earlier one; null
     * before the first start and after a completed stop.
     */
    volatile static DastineServer server;
    volatile static DastineServer serverWss;

    public static final String CHANNEL_ID = "DastineServerChannel";
    public static final String CMD = "cmd";
    public static final String CMD_CLOSE = "close";
    /**
     * Created on the thread that builds the service, which for an Android service is the main
     * thread, so restart checks run there.
     */
    final Handler handler = new Handler();
    /**
     * Kept as one Runnable instance so removeCallbacks can find and cancel a check that is already
     * queued.
     */
    final Runnable restartCheck = this::startServerIfNeeded;
    /**
     * Set from the ENABLE_WSS extra; it gates only the plain server on PORT_WS, while the secure
     * server is started regardless.
     */
    private boolean enableWS = false;

    private void createNotificationChannel() {
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel noti = new NotificationChannel(CHANNEL_ID, "Dastine Service Channel", NotificationManager.IMPORTANCE_MIN);
            getSystemService(NotificationManager.class).createNotificationChannel(noti);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        // Pending restart checks are dropped first; otherwise one queued before destruction could
        // start new servers afterwards.
        handler.removeCallbacksAndMessages(null);
        stopServerWs();
        stopServerWss();

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onServerStatusChanged(DastineServer srv, ServerStatus status) {
        // Debounces status changes: each change cancels the queued check and schedules a new one
        // 2000 ms later, so a burst of changes leads to one check 2 s after the last.
        handler.removeCallbacks(restartCheck);
        handler.postDelayed(restartCheck, 2000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Extras are read only when present; with no extras enableWS keeps the value from an
        // earlier start command.
        BaseBundle extras = intent.getExtras();
        if (extras != null) {
            enableWS = extras.getBoolean("ENABLE_WSS", false);
        }
        createNotificationChannel();

        // Tapping the notification opens MainActivity; FLAG_UPDATE_CURRENT refreshes an existing
        // PendingIntent for request code 0 instead of making a second one.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle("Dastine Server")
                        .setContentText("This is the server for Dastine")
                        .setSmallIcon(R.drawable.ic_notif)
                        .setContentIntent(pendingIntent)
                        .setOngoing(true)
                        .setAutoCancel(true)
                        .build();
        // From API 34 the call names the data sync foreground service type explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(1, notification);
        }

        // The notification and foreground state are set up before the command is checked, so a
        // close request also enters the foreground briefly before leaving it and stopping both
        // servers.
        if (CMD_CLOSE.equals(intent.getStringExtra(CMD))) {
            stopForeground(true);
            stopSelf();
            stopServerWs();
            stopServerWss();
            handler.removeCallbacksAndMessages(null);
        } else {
            startServerIfNeeded();
        }
        // The system will not recreate this service by itself after killing it; a new start intent
        // is needed.
        return START_NOT_STICKY;
    }

    /**
     * Reached from onStartCommand and from the delayed restartCheck. A server is rebuilt only when
     * it is absent or its status reports needsRestart; a running server is kept and only gets the
     * listener and reuse flag set again.
     */
    void startServerIfNeeded() {

        if (enableWS) {
            if (server == null || server.getServerStatus().needsRestart()) {
                // Stops any old instance first, so its listener is cleared and it cannot trigger a
                // further restart once replaced.
                stopServerWs();
                server = new DastineServer(false, PORT_WS, this);
                server.startServer();
            }
            server.setOnServerStatusChangedListener(this);
            server.setReuseAddr(true);
        }

        if (serverWss == null || serverWss.getServerStatus().needsRestart()) {
            stopServerWss();
            serverWss = new DastineServer(true, PORT_WSS, this);
            serverWss.startServer();

        }

        serverWss.setReuseAddr(true);
        serverWss.setOnServerStatusChangedListener(this);

    }

    /**
     * Stops the plain server whenever one runs, also after a later intent turned enableWS off. The
     * listener is removed first so that stopping does not schedule a restart. Any exception
     * leaves the rest of the stop undone.
     */
    void stopServerWs() {
        if (server != null) {
            server.setOnServerStatusChangedListener(null);
            try {
                for (WebSocket connection : server.getConnections()) {
                    connection.close(CloseFrame.NORMAL, "Server stopped");
                }
                if (server != null) {
                    server.stop();
                    server = null;
                }
            } catch (Exception e) {
                // errors while stopping the server are ignored
            }
        }
    }

    /**
     * Same steps as stopServerWs, applied to serverWss: listener cleared, open connections closed
     * with a normal close frame, then the server stopped and the field cleared. An exception skips
     * the remaining steps and leaves serverWss set.
     */
    void stopServerWss() {
        if (serverWss != null) {
            serverWss.setOnServerStatusChangedListener(null);
            try {
                for (WebSocket connection : serverWss.getConnections()) {
                    connection.close(CloseFrame.NORMAL, "Server stopped");
                }
                if (serverWss != null) {
                    serverWss.stop();
                    serverWss = null;
                }
            } catch (Exception e) {
                // errors while stopping the server are ignored
            }
        }
    }
}
