/*
 * An immutable query for an order's payment state, answered by PaymentIsValidResponse. token is a
 * boxed Long and may be null, while orderId is a primitive long and cannot be.
 */
package ir.co.quaberex.dastine.model.webservice;

/**
 * Asks whether an order has been paid.
 */
public class PaymentIsValidRequest {
    private Long token;
    private long orderId;
    private String callbackUrl;
    private String generalId;
    private String bankCode;

    public PaymentIsValidRequest(Long token, long orderId, String callbackUrl, String generalId, String bankCode) {
        this.token = token;
        this.orderId = orderId;
        this.callbackUrl = callbackUrl;
        this.generalId = generalId;
        this.bankCode = bankCode;
    }
}
