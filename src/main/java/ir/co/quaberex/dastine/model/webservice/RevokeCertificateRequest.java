package ir.co.quaberex.dastine.model.webservice;

/**
 * Revocation of a certificate (Base64 DER) for a reason code, signed by the user.
 */
public class RevokeCertificateRequest {
    private String certificate;
    private int revokeCertReason;
    private String signature;
    private String customercode;

    public RevokeCertificateRequest(String certificate, int revokeCertReason, String signature, String customercode) {
        this.certificate = certificate;
        this.revokeCertReason = revokeCertReason;
        this.signature = signature;
        this.customercode = customercode;
    }
}
