/*
 * Has no setters, so it cannot change once built. Only the code and the licence body can be read
 * back; application, customer code and action are kept but not exposed.
 */
package ir.co.quaberex.dastine.model.webservice;

/**
 * Activation reply, built by hand from the envelope the service returns.
 */
public class ActivationOtpResponse {
    private String application;
    private String customercode;
    private String action;
    private Code code;
    private Body body;

    public ActivationOtpResponse(String application, String customercode, String action, Code code, Body body) {
        this.application = application;
        this.customercode = customercode;
        this.action = action;
        this.code = code;
        this.body = body;
    }

    /**
     * Either getter returns null if the constructor was given null.
     */
    public Code getCode() {
        return code;
    }

    public Body getBody() {
        return body;
    }
}
