package ir.co.quaberex.dastine.model.webservice;

import java.io.Serializable;

/**
 * Body of an activation request: the phone (sysinfo, GUID, FCM token), its RSA public key
 * (Base64 X.509) and the user. It travels inside an ActivationOtpRequest extra, hence Serializable.
 */
public class ActivationBody implements Serializable {
    private String email;
    private String sysinfo;
    private String googletoken;
    private String GUID;
    private String publickey;
    private String nationalid;
    private String tel;
    private String birthdate;
    private String otprequired;

    public ActivationBody(String email, String sysinfo, String googletoken, String GUID, String publickey, String nationalid, String tel, String birthdate, String otprequired) {
        this.email = email;
        this.sysinfo = sysinfo;
        this.googletoken = googletoken;
        this.GUID = GUID;
        this.publickey = publickey;
        this.nationalid = nationalid;
        this.tel = tel;
        this.birthdate = birthdate;
        this.otprequired = otprequired;
    }
}
