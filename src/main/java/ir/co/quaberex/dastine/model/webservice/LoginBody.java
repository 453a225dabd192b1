package ir.co.quaberex.dastine.model.webservice;

/**
 * Body of the login sent at start: licence, signature over "bankId-licence-token", FCM token,
 * app version and name.
 */
public class LoginBody {
    private String license;
    private String signature;
    private String googletoken;
    private String version;
    private String appname;

    public LoginBody(String license, String signature, String googletoken, String version, String appname) {
        this.license = license;
        this.signature = signature;
        this.googletoken = googletoken;
        this.version = version;
        this.appname = appname;
    }
}
