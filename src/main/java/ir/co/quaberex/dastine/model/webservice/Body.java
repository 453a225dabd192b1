package ir.co.quaberex.dastine.model.webservice;

/**
 * The licence record the activation service issues for a phone. Gson reads it from the
 * "body" of an activation reply and AppStorage keeps it the same way; the XML licence has the same
 * tags.
 */
public class Body {
    private String activekey;
    private String customercode;
    private String customertype;
    private String email;
    private String nationalid;
    private String tel;
    private String license;
    private String sysinfo;

    public Body(String activekey, String customercode, String customertype, String email, String nationalid, String tel, String license, String sysinfo) {
        this.activekey = activekey;
        this.customercode = customercode;
        this.customertype = customertype;
        this.email = email;
        this.nationalid = nationalid;
        this.tel = tel;
        this.license = license;
        this.sysinfo = sysinfo;
    }

    public String getActivekey() {
        return activekey;
    }

    public String getCustomercode() {
        return customercode;
    }

    public String getCustomertype() {
        return customertype;
    }

    public String getEmail() {
        return email;
    }

    public String getNationalid() {
        return nationalid;
    }

    public String getTel() {
        return tel;
    }

    public String getLicense() {
        return license;
    }

    public String getSysinfo() {
        return sysinfo;
    }
}
