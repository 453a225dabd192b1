package emulatorcheck;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Tells an emulator from a phone by the build properties and network operator that emulators
 * report.
 */
public final class SecurityChecks {

    private SecurityChecks() {
    }

    public static boolean isEmulator(Context context) {
        String hardware = Build.HARDWARE.toLowerCase();
        if (Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.PRODUCT.startsWith("sdk") || Build.PRODUCT.contains("emulator")
                || hardware.contains("goldfish") || hardware.contains("ranchu")) {
            return true;
        }
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // the emulators' radio reports "Android" as its operator
        return telephony != null && "android".equalsIgnoreCase(telephony.getNetworkOperatorName());
    }
}
