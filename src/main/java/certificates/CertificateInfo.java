package certificates;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Locale;

import vkeyone.CertUtils;

/** Display texts of a certificate row: names as vkeyone.CertUtils gives them, expiry, validity. */
public final class CertificateInfo {

    public static String getSubjectName(X509Certificate certificate) {
        return CertUtils.getSubjectName(certificate);
    }

    public static String getIssuerName(X509Certificate certificate) {
        return CertUtils.getIssuerName(certificate);
    }

    /** notAfter as yyyy/MM/dd, e.g. "2027/03/21". */
    public static String getExpiryDate(X509Certificate certificate) {
        return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(certificate.getNotAfter());
    }

    /** True while now lies between notBefore and notAfter. */
    public static boolean isValid(X509Certificate certificate) {
        try {
            certificate.checkValidity();
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }
}
