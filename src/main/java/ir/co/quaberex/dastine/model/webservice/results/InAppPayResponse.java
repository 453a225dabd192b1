/*
 * Has the same three fields as InAppPaymentOtpResponse. orderId stays 0 and errorMessage stays
 * null when the reply leaves them out.
 */
package ir.co.quaberex.dastine.model.webservice.results;

/**
 * Reply to an in-app payment.
 */
public class InAppPayResponse {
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
