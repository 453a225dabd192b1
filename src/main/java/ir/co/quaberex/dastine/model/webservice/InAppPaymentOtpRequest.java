/*
 * Gathers the fifteen text values of the OTP step into one object, each set once by the
 * constructor and never changed. Its reply, InAppPaymentOtpResponse, carries the orderId that
 * InAppPayRequest then needs, so this step has to come back with an order before step 2 can be
 * built.
 */
package ir.co.quaberex.dastine.model.webservice;

/**
 * Step 1 of the in-app card payment: asks for the one-time code of the payment.
 */
public class InAppPaymentOtpRequest {
    private String merchantId;
    private String bankCode;
    private String customerCode;
    /**
     * amount and fee are plain strings; the constructor does no checking or conversion, so their
     * format is up to the caller.
     */
    private String amount;
    private String fee;
    private String mobile;
    private String nationalCode;
    private String anyData;
    private String description;
    private String fullName;
    private String callbackUrl;
    private String token;
    private String generalId;
    private String functionCode;
    private String signature;

    /**
     * Parameters follow the field order, and with fifteen Strings in a row two swapped arguments
     * still compile, so match each one by position.
     */
    public InAppPaymentOtpRequest(String merchantId, String bankCode, String customerCode, String amount, String fee, String mobile, String nationalCode, String anyData, String description, String fullName, String callbackUrl, String token, String generalId, String functionCode, String signature) {
        this.merchantId = merchantId;
        this.bankCode = bankCode;
        this.customerCode = customerCode;
        this.amount = amount;
        this.fee = fee;
        this.mobile = mobile;
        this.nationalCode = nationalCode;
        this.anyData = anyData;
        this.description = description;
        this.fullName = fullName;
        this.callbackUrl = callbackUrl;
        this.token = token;
        this.generalId = generalId;
        this.functionCode = functionCode;
        this.signature = signature;
    }
}
