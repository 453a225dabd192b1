package ir.co.quaberex.dastine.model.webservice;

/**
 * Tells the CA that the phone has received and stored an issued certificate.
 */
public class ConfirmReceivedCertRequest {
    private String certificate;
    private String response;
    private String signature;
    private String licenseNumber;

    public ConfirmReceivedCertRequest(String certificate, String response, String signature, String licenseNumber) {
        this.certificate = certificate;
        this.response = response;
        this.signature = signature;
        this.licenseNumber = licenseNumber;
    }
}
