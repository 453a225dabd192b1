package ir.co.quaberex.dastine.model.webservice.results;

/**
 * Reply to a payment token request.
 */
public class GetPaymentTokenResult {
    private boolean isSuccess;

    public boolean getIsSuccess() {
        return isSuccess;
    }
}
