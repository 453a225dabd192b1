/*
 * Holds its four values only so they can be serialized into the request body under their field
 * names; there are no getters.
 */
package ir.co.quaberex.dastine.model.webservice;

/**
 * Envelope of the SMS code confirmation; action "activationotpconfirm".
 */
public class ActivationOtpConfirmRequest {
    private String application;
    private String action;
    private String customercode;
    private ActivationOtpConfirmReqBody body;

    /**
     * No value is checked; each is stored as given.
     */
    public ActivationOtpConfirmRequest(String application, String action, String customercode, ActivationOtpConfirmReqBody body) {
        this.application = application;
        this.action = action;
        this.customercode = customercode;
        this.body = body;
    }
}
