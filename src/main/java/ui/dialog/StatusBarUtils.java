/*
 * Makes an activity draw edge-to-edge behind a transparent status bar and picks the status bar
 * icon appearance. It is a static helper, and callers pass the activity whose window is changed.
 */
package ui.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public abstract class StatusBarUtils {

    /*draw edge-to-edge behind a transparent status bar*/
    public static void setLightStatusBar(Activity activity, boolean wantWhite) {
        Window window = activity.getWindow();

        // Passing false lets content extend under the system bars, so the layout must handle
        // insets itself.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);

        WindowInsetsControllerCompat windowInsetsController = ViewCompat.getWindowInsetsController(window.getDecorView());
        // The controller can be null, and then the icon appearance is left unchanged. Passing true
        // requests the light appearance, which draws dark icons.
        if (windowInsetsController != null) {
            windowInsetsController.setAppearanceLightStatusBars(wantWhite);
        }
    }
}
