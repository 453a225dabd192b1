package ir.co.quaberex.dastine.model.webservice;

/**
 * Asks for the token that starts the e-KYC (face check) for a tracking code.
 */
public class CreateKycJWTRequest {
    private String bankCode;
    private String francoCode;
    private String callbackUrl;
    private String cardSerialNumber;
    private String birthDate;

    public CreateKycJWTRequest(String bankCode, String francoCode, String callbackUrl, String cardSerialNumber, String birthDate) {
        this.bankCode = bankCode;
        this.francoCode = francoCode;
        this.callbackUrl = callbackUrl;
        this.cardSerialNumber = cardSerialNumber;
        this.birthDate = birthDate;
    }
}
