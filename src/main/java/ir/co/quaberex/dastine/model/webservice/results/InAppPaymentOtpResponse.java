package ir.co.quaberex.dastine.model.webservice.results;

/**
 * Reply to the OTP step of an in-app payment.
 */
public class InAppPaymentOtpResponse {
    private boolean isSuccess;
    private int orderId;
    private String errorMessage;

    public boolean isSuccess() {
        return isSuccess;
    }

    public int getOrderId() {
        return orderId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
