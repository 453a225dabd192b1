/*
 * Receives FCM messages. Whenever one arrives and the device is not interactive, the screen and
 * CPU are woken for ten seconds. A message with a data payload then becomes a high-priority
 * notification that opens SignReqActivity with the owner, url and subject values as extras.
 * Refreshed tokens are passed to saveToken.
 */
package ir.co.quaberex.dastine;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;

public class
MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Both wake locks use a 10000 ms timeout, so they release themselves after ten seconds
        // without an explicit release call. ACQUIRE_CAUSES_WAKEUP turns the screen on when the
        // lock is taken.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        //Check if the screen is off.
        if (!powerManager.isInteractive()) {
            //Wake up the screen for 10 seconds
            powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                    PowerManager.ON_AFTER_RELEASE, "MH24_SCREENLOCK")
                    .acquire(10000);
            //Wake up the CPU for 10 seconds
            powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MH24_SCREENLOCK")
                    .acquire(10000);
        }

        new StringBuilder().append("From: ").append(remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // Map.get returns null for a missing key, so the notification text and the intent
            // extras can be null when a sender leaves out owner, url or subject.
            showSignNotification(remoteMessage.getData().get("owner"),
                    remoteMessage.getData().get("url"),
                    remoteMessage.getData().get("subject"));

            new StringBuilder().append("Message data payload: ").append(remoteMessage.getData());
        }

    }

    private void saveToken(String token){
    }

    @Override
    public void onNewToken(String token) {
        new StringBuilder().append("Refreshed token: ").append(token);
        saveToken(token);
    }

    private void showSignNotification(String owner, String url, String subject){
        // Seconds since the epoch, modulo Integer.MAX_VALUE, so the value fits in an int. For
        // example, 1,700,000,000,000 ms becomes 1,700,000,000 s and stays the same after the
        // modulo. Two messages in the same second get the same id, so the second notification
        // replaces the first.
        int notificationId = (int)(new Date().getTime() / 1000L % Integer.MAX_VALUE);
        // All signing requests share the app's default channel. Creating a channel that already
        // exists keeps the settings the user gave it.
        String channelId = getString(R.string.default_notification_channel_id);
        Intent intent = new Intent(this, SignReqActivity.class);
        // CLEAR_TOP removes any activities above an existing SignReqActivity in the task instead
        // of stacking a new copy on top of them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("owner", owner);
        intent.putExtra("url", url);
        intent.putExtra("subject", subject);
        // The notification id doubles as the request code, so PendingIntents created in different
        // seconds stay separate and keep their own extras. ONE_SHOT allows a single use, and
        // IMMUTABLE sets the mutability that API 31 and above require.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // PRIORITY_HIGH only affects versions before O; from O onward the channel's importance,
        // IMPORTANCE_DEFAULT below, decides how the notification is shown.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_stat_sign)
                        .setContentTitle(getString(R.string.fcm_message))
                        .setContentText(owner)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManager notificationManager =(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }

        notificationManager.notify(notificationId /* ID of notification */,
                notificationBuilder.build());
    }
}
