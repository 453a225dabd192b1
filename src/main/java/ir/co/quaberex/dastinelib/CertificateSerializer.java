package ir.co.quaberex.dastinelib;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;

/** Base64 forms of certificates and bytes. */
public final class CertificateSerializer {
    private CertificateSerializer() {
    }

    /** Base64 of the certificate's DER: the key of a certificate in the revoked list. */
    public static String serialize(X509Certificate certificate) {
        try {
            return Base64.getEncoder().encodeToString(certificate.getEncoded());
        } catch (CertificateEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Base64 text of the bytes, as ASCII bytes. */
    public static byte[] encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    public static byte[] decode(String text) {
        return Base64.getMimeDecoder().decode(text);
    }

    public static String toBase64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
