/*
 * Runtime integrity checks: a native library supplies keys and checks, and Java helpers look for
 * any enabled accessibility service, an installed package or a VM-name marker, and verify the APK
 * signer. validateAppSignature reads the signers for the running API level and passes each one to
 * matchSignature. matchSignature hashes the signer and compares the result with the Base64 value
 * from getKey. The static initializer loads the native library when the class is first used,
 * before any native method can run.
 */
package ir.co.quaberex.dastine;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;
import android.view.accessibility.AccessibilityManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public abstract class SecHelper {

    static {
        // This runs once, when the class is first initialized; if the library cannot be found,
        // class initialization fails and no method here, native or not, can be used.
        System.loadLibrary("native-lib");
    }

    public static native String getKey();
    public static native String  getSKey();
    public static native String getAviationKey();
    public static native String getViolationReason();
    public static native boolean checkSignature(Context context);
    public static native void initProtection(Context context);

    public static boolean isDrozerRunning() {
        String vmName = System.getProperty("java.vm.name");
        // A missing property yields false rather than a NullPointerException.
        return vmName != null && vmName.contains("Drozer");
    }

    // Compares the SHA-256 digest of the signing certificate with the expected value from native code
    private static boolean matchSignature(Signature signature) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(signature.toByteArray());
        // Example: the 32-byte SHA-256 digest encodes to a 44-character string, and NO_WRAP keeps
        // it free of line breaks so it can be compared directly with the native value.
        String currentSignature = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
        String expectedSignature = SecHelper.getKey();

        // Because equals is called on the native value, a null from getKey throws here, and
        // validateAppSignature's catch turns that into false.
        boolean match = expectedSignature.equals(currentSignature);
        return match;
    }


    public static boolean isAccessibilityServiceEnabled(Context context) {
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> enabledServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        // FEEDBACK_ALL_MASK covers every feedback type, so one enabled service of any kind makes
        // this true.
        return enabledServices.size() > 0;
    }


    public static boolean isDrozerInstalled(Context context) {
        String drozerPackage = "com.mwr.dz";
        PackageManager packageManager = context.getPackageManager();
        try {
            // Only whether the lookup succeeds matters; the returned info is discarded.
            packageManager.getPackageInfo(drozerPackage, PackageManager.GET_ACTIVITIES);
            return true; // Drozer app is installed
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean validateAppSignature(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();

            // From API 28 the signers come from signingInfo; older releases only offer the
            // signatures array.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (packageInfo.signingInfo != null) {
                    Signature[] currentSignatures = packageInfo.signingInfo.getApkContentsSigners();
                    for (Signature signature : currentSignatures) {
                        boolean result = matchSignature(signature);
                        // One matching signer is enough, and any signers after it are not checked.
                        if (result) return true;
                    }
                }
            } else {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                if (packageInfo.signatures != null) {
                    for (Signature signature : packageInfo.signatures) {
                        boolean result = matchSignature(signature);
                        if (result) return true;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing hash algorithm or a null key from native code, ends
            // in the false below.
            e.printStackTrace();
        }
        return false;
    }

}
