/*
 * The same envelope shape as LoginRequest, with a NewGetPersonInfoRequestBody as its body. The
 * caller supplies the action text, so the constructor does not enforce the action the class
 * comment names.
 */
package ir.co.quaberex.dastine.model.webservice;

/**
 * Envelope asking for a person's registry record; action "mohme_getpersoninfo".
 */
public class NewGetPersonInfoRequest {
    private String application;
    private String action;
    private String customercode;
    private NewGetPersonInfoRequestBody body;

    public NewGetPersonInfoRequest(String application, String action, String customercode, NewGetPersonInfoRequestBody body) {
        this.application = application;
        this.action = action;
        this.customercode = customercode;
        this.body = body;
    }
}
