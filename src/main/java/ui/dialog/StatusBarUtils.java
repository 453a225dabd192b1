package ui.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.i2;
import androidx.core.view.t0;

public abstract class StatusBarUtils {

    /*draw edge-to-edge behind a transparent status bar*/
    public static void setLightStatusBar(Activity activity, boolean wantWhite) {
        Window window = activity.getWindow();

        // Content now lays out under the status bar, so screens must apply the insets themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);

        i2 windowInsetsController = t0.Oooo0o(window.getDecorView());
        // The controller can be null, so the call is skipped.
        if (windowInsetsController != null) {
            windowInsetsController.OooO00o(true);
        }
    }
}
