package ir.co.quaberex.dastine.model.webservice;

/**
 * Asks for the signing requests waiting for a user; a null signingToken asks for all of them.
 */
public class GetSigningListRequest {
    private String userId;
    private String signingToken;

    public GetSigningListRequest(String userId, String signingToken) {
        this.userId = userId;
        this.signingToken = signingToken;
    }
}
