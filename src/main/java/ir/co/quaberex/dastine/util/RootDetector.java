package ir.co.quaberex.dastine.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Debug;

import java.io.File;

/**
 * Device checks the entry screens run before anything else: a rooted system, and a debugger or a
 * debuggable build.
 */
public final class RootDetector {

    /** Places where an su binary or a root manager is installed on rooted devices. */
    private static final String[] SU_PATHS = {
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/su/bin/su", "/system/xbin/daemonsu"};

    private RootDetector() {
    }

    /** True for a build signed with test keys or when an su binary is present. */
    public static boolean isDeviceRooted() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /** False when a debugger is attached or waited for, or the app is built debuggable. */
    public static boolean isEnvironmentSafe(Context context) {
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
            return false;
        }
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }
}
