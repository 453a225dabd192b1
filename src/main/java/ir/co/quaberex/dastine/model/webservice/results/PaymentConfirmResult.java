/*
 * Its getter is getIsSuccess rather than isSuccess as in most results, and orderId comes back as
 * text.
 */
package ir.co.quaberex.dastine.model.webservice.results;

/**
 * Reply to a payment confirmation.
 */
public class PaymentConfirmResult {
    private boolean isSuccess;
    private String orderId;

    public boolean getIsSuccess() {
        return isSuccess;
    }

    public String getOrderId() {
        return orderId;
    }
}
