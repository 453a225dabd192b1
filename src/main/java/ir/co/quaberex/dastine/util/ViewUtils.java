package ir.co.quaberex.dastine.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.view.View;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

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

    // group E
    /** Disables the view for 500 ms so a fast double tap runs its handler once. */
    public static void preventDoubleClick(final View view) {
        view.setEnabled(false);
        view.postDelayed(() -> view.setEnabled(true), 500);
    }

    /** Persian and Arabic-Indic digits as ASCII digits; other characters stay. */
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

    /**
     * Signs a request body with the device key RSA_MASTER (AndroidKeyStore), SHA1withRSA; the
     * signature in Base64 (with line breaks, which callers strip).
     */
    public String sign(byte[] data) throws UnrecoverableEntryException, NoSuchAlgorithmException, CertificateException,
            KeyStoreException, IOException, InvalidKeyException, SignatureException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        KeyStore.Entry entry = keyStore.getEntry("RSA_MASTER", null);
        if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
            throw new InvalidKeyException("no RSA_MASTER key pair");
        }
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(((KeyStore.PrivateKeyEntry) entry).getPrivateKey());
        signer.update(data);
        return Base64.encodeToString(signer.sign(), Base64.DEFAULT);
    }
}
