/*
 * Wraps a LoginBody in the application, action and customercode envelope. GetPersonInfoRequest and
 * NewGetPersonInfoRequest use the same envelope, and only the body's type differs between them.
 */
package ir.co.quaberex.dastine.model.webservice;

/**
 * Login envelope; action "login".
 */
public class LoginRequest {
    private String application;
    private String action;
    private String customercode;
    private LoginBody body;

    public LoginRequest(String application, String action, String customercode, LoginBody body) {
        this.application = application;
        this.action = action;
        this.customercode = customercode;
        this.body = body;
    }
}
