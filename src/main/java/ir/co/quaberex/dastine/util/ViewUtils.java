package ir.co.quaberex.dastine.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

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

    // group C
    /**
     * SHA1withRSA signature over data with the app key pair (RSA_MASTER, made at activation), in
     * Base64. The servers check it against the public key sent at activation.
     */
    public String sign(byte[] data) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(CertUtils.getPrivateKey());
            signature.update(data);
            return CertUtils.encodeToString(signature.sign());
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("signing with the app key failed", e);
        }
    }

    /** Disables the view for 500 ms so a quick second tap does nothing. */
    public static void onViewClicked(final View view) {
        view.setEnabled(false);
        view.postDelayed(() -> view.setEnabled(true), 500);
    }

    /** Hides the soft keyboard shown for the view's window. */
    public static void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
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

    /** The app's label, as the launcher shows it. */
    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
