package ir.co.quaberex.dastine.model.webservice.results;

/**
 * The e-KYC token, its signature and the address of the e-KYC server.
 */
public class CreateKycJWTResponse {
    private String jwt;
    private String sign;
    private String EKYC_API;

    public String getJwt() {
        return jwt;
    }

    public String getSign() {
        return sign;
    }

    public String getEKYC_API() {
        return EKYC_API;
    }
}
