package ir.co.quaberex.dastine.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;

import ir.co.quaberex.dastine.UpdateMessageDialog;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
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

    /** Disables the view for 500 ms so a quick second tap does nothing (the update dialog's guard). */
    public static void preventDoubleClick(View view) {
        UpdateMessageDialog.disableBriefly(view);
    }

    /** Hides the soft keyboard shown for the view's window. */
    public static void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Persian and Arabic-Indic digits as ASCII digits, e.g. "۱۲٣4" gives "1234"; other characters stay. */
    public static String normalizeDigits(String text) {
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

    /** Grows the view by a fifth and back, twice, to draw the eye to it. */
    public static void pulse(View view) {
        ScaleAnimation animation = new ScaleAnimation(1f, 1.2f, 1f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(300);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(3);
        view.startAnimation(animation);
    }

    /** True when the device has a secure lock screen, so entering the app asks for it. */
    public static boolean isAuthenticationRequired(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager != null && keyguardManager.isKeyguardSecure();
    }

    /** The app's label, as the launcher shows it. */
    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * SHA1withRSA signature of data with the app key pair RSA_MASTER (AndroidKeyStore, made at
     * activation), in Base64. The servers check it against the public key sent at activation;
     * without that key it throws IllegalStateException.
     */
    public String sign(byte[] data) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            KeyStore.Entry entry = keyStore.getEntry("RSA_MASTER", null);
            if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                throw new InvalidKeyException("no RSA_MASTER key pair");
            }
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(((KeyStore.PrivateKeyEntry) entry).getPrivateKey());
            signature.update(data);
            return CertUtils.encode(signature.sign());
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("signing with the app key failed", e);
        }
    }
}
