/*
 * Holds the seven values of the pay step, each set once by the constructor. orderId is an int,
 * like the int from InAppPaymentOtpResponse.getOrderId, so the order number from step 1 passes
 * straight through without conversion.
 */
package ir.co.quaberex.dastine.model.webservice;

/**
 * Step 2 of the in-app card payment, for the order the OTP step returned.
 */
public class InAppPayRequest {
    private String bankCode;
    private int orderId;
    private String token;
    private String tokenH;
    private String amountH;
    private String userId;
    private String signature;

    public InAppPayRequest(String bankCode, int orderId, String token, String tokenH, String amountH, String userId, String signature) {
        this.bankCode = bankCode;
        this.orderId = orderId;
        this.token = token;
        this.tokenH = tokenH;
        this.amountH = amountH;
        this.userId = userId;
        this.signature = signature;
    }
}
