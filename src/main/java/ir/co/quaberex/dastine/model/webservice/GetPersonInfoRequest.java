package ir.co.quaberex.dastine.model.webservice;

/**
 * Envelope asking for the person types (action "mohme_getpersontypes"); it has no body.
 */
public class GetPersonInfoRequest {
    private String application;
    private String action;
    private String customercode;
    private Object body;

    public GetPersonInfoRequest(String application, String action, String customercode, Object body) {
        this.application = application;
        this.action = action;
        this.customercode = customercode;
        this.body = body;
    }
}
