/*
 * Three text values, set once by the constructor. Unlike GetPaymentTokenRequest, orderId here is a
 * String, so an int order id must be turned into text first.
 */
package ir.co.quaberex.dastine.model.webservice;

/**
 * Confirmation of a gateway payment.
 */
public class PaymentConfirmRequest {
    private String amount;
    private String orderId;
    private String token;

    public PaymentConfirmRequest(String amount, String orderId, String token) {
        this.amount = amount;
        this.orderId = orderId;
        this.token = token;
    }
}
