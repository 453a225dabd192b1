package permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * The "display over other apps" permission, which the app needs to come to the front for a
 * signing request while it runs in the background.
 */
public final class OverlayPermission {

    private OverlayPermission() {
    }

    /** The permission exists (and is granted by the user) from Android 6.0. */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isGranted(Context context) {
        return !isSupported() || Settings.canDrawOverlays(context);
    }

    /** Opens this app's page of the overlay settings. */
    public static void openSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }
}
