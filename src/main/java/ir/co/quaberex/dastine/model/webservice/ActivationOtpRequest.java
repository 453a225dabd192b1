package ir.co.quaberex.dastine.model.webservice;

import java.io.Serializable;

/**
 * Activation request envelope; action "activation". The service answers with a Code and the
 * licence Body and sends the one-time code to the phone number by SMS.
 */
public class ActivationOtpRequest implements Serializable {
    private String application;
    private String action;
    private String customercode;
    private ActivationBody body;

    public ActivationOtpRequest(String application, String action, String customercode, ActivationBody body) {
        this.application = application;
        this.action = action;
        this.customercode = customercode;
        this.body = body;
    }
}
