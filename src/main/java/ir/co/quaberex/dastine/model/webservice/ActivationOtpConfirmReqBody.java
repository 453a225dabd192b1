package ir.co.quaberex.dastine.model.webservice;

/**
 * Confirmation of the SMS code: the licence and the code signed with the activation key
 * (SHA1withRSA, Base64).
 */
public class ActivationOtpConfirmReqBody {
    private String license;
    private String signature;

    public ActivationOtpConfirmReqBody(String license, String signature) {
        this.license = license;
        this.signature = signature;
    }
}
