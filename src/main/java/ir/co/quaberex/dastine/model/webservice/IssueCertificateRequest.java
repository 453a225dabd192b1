package ir.co.quaberex.dastine.model.webservice;

/**
 * The certificate request (PKCS#10, Base64) of a registration, sent by the issuing step.
 * The code names no path or type for it; CertificateApi names one.
 */
public class IssueCertificateRequest {
    private String trackingCode;
    private String csr;
    private String customercode;

    public IssueCertificateRequest(String trackingCode, String csr, String customercode) {
        this.trackingCode = trackingCode;
        this.csr = csr;
        this.customercode = customercode;
    }
}
