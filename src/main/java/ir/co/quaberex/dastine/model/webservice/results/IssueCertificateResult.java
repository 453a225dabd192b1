/*
 * CertificateCodec.decodeCertificate turns the certificate text into an X509Certificate, and
 * verifyCertificate checks it against the CSR. isSuccess stays false unless the reply sets it.
 */
package ir.co.quaberex.dastine.model.webservice.results;

/**
 * The certificate issued for a request (Base64 DER).
 */
public class IssueCertificateResult {
    private boolean isSuccess;
    private String certificate;
    private String errorMessage;

    public boolean isSuccess() {
        return isSuccess;
    }

    public String getCertificate() {
        return certificate;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
