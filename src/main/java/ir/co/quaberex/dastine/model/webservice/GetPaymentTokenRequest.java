/*
 * Holds the nine values of a payment token request, each set once by the constructor and never
 * changed, since there are no setters or getters. The amount is text while the order id is an int,
 * so the amount must be formatted before it is passed in.
 */
package ir.co.quaberex.dastine.model.webservice;

/**
 * Asks the gateway for a payment token for an order.
 */
public class GetPaymentTokenRequest {
    private String merchantCode;
    private int orderId;
    private String amount;
    private String token;
    private String userId;
    private String customerCode;
    private String terminalId;
    private String customerName;
    private String customerLastName;

    public GetPaymentTokenRequest(String merchantCode, int orderId, String amount, String token, String userId, String customerCode, String terminalId, String customerName, String customerLastName) {
        this.merchantCode = merchantCode;
        this.orderId = orderId;
        this.amount = amount;
        this.token = token;
        this.userId = userId;
        this.customerCode = customerCode;
        this.terminalId = terminalId;
        this.customerName = customerName;
        this.customerLastName = customerLastName;
    }
}
