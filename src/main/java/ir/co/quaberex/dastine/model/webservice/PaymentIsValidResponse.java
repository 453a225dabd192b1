package ir.co.quaberex.dastine.model.webservice;

/**
 * Payment state of an order: paid when isSuccess and state is "valid"; otherwise paymentMethod
 * says how to pay ("ipg" with its provider, or "inapp").
 */
public class PaymentIsValidResponse {
    private boolean isSuccess;
    private String state;
    private String orderId;
    private PaymentMethod paymentMethod;

    public boolean isSuccess() {
        return isSuccess;
    }

    public String getState() {
        return state;
    }

    public String getOrderId() {
        return orderId;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public static class PaymentMethod {
        private String type;
        private String provider;

        public String getType() {
            return type;
        }

        public String getProvider() {
            return provider;
        }
    }
}
