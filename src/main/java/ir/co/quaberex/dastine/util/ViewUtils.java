package ir.co.quaberex.dastine.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Signature;

import vkeyone.CertUtils;

/**
 * Small helpers the screens share.
 */
public final class ViewUtils {

    /** True when the device has a connected network. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // group B
    /** Disables the view for 500 ms so a fast double tap cannot start the same action twice. */
    public static void onViewClicked(final View view) {
        view.setEnabled(false);
        view.postDelayed(() -> view.setEnabled(true), 500L);
    }

    /** Same as onViewClicked. */
    public static void onButtonClicked(View view) {
        onViewClicked(view);
    }

    /** Same as onViewClicked. */
    public static void onHintClicked(View view) {
        onViewClicked(view);
    }

    /** Same as onViewClicked. */
    public static void handleClick(View view) {
        onViewClicked(view);
    }

    /** Same as onViewClicked. */
    public static void disableTemporarily(View view) {
        onViewClicked(view);
    }

    /** Same as onViewClicked. */
    public static void preventDoubleClick(View view) {
        onViewClicked(view);
    }

    /** Persian and Arabic-Indic digits as ASCII digits, e.g. "۱۲٣4" gives "1234". */
    public static String normalize(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c >= '\u06F0' && c <= '\u06F9') {
                c = (char) ('0' + c - '\u06F0');
            } else if (c >= '\u0660' && c <= '\u0669') {
                c = (char) ('0' + c - '\u0660');
            }
            out.append(c);
        }
        return out.toString();
    }

    /**
     * SHA1withRSA signature of data with the app key pair (RSA_MASTER, made at activation), in
     * Base64; null when the key is missing or signing fails.
     */
    public String sign(byte[] data) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(CertUtils.getPrivateKey());
            signature.update(data);
            return CertUtils.encode(signature.sign());
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Same as sign. */
    public String signWithAppKey(byte[] data) {
        return sign(data);
    }

    /** Same as sign. */
    public String encode(byte[] data) {
        return sign(data);
    }
}
