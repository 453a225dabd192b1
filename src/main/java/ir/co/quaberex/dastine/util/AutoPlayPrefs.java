package ir.co.quaberex.dastine.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether the spoken hints play by themselves when a screen opens (on until the user stops one),
 * and the help link the server gives.
 */
public final class AutoPlayPrefs {
    private static final String PREFS = "AUTO_PLAY";
    private static final String AUTO_PLAY = "AUTO_PLAY";
    private static final String HELP_LINK = "HELP_LINK";

    private AutoPlayPrefs() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isAutoPlayEnabled(Context context) {
        return prefs(context).getBoolean(AUTO_PLAY, true);
    }

    public static void setAutoPlayEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(AUTO_PLAY, enabled).apply();
    }

    public static void saveHelpLink(Context context, String link) {
        prefs(context).edit().putString(HELP_LINK, link).apply();
    }
}
