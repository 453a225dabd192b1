package vkeyone;

import java.io.Serializable;

/**
 * A CA profile the user chose for a new certificate, as the profile list describes it. Flags are
 * the text "true"/"false"; price "0" is free.
 */
public class CertificateProfile implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String subjectDNConfig;
    private final String caName;
    private final String profileName;
    private final String price;
    private final String faceAuth;
    private final String requireApproval;
    private final String usage;
    private final String listProfileType;
    private final String inputType;
    private final String email;
    private final String functionCode;

    public CertificateProfile(String subjectDNConfig, String caName, String profileName, String price,
                              String faceAuth, String requireApproval, String usage, String listProfileType,
                              String inputType, String email, String functionCode) {
        this.subjectDNConfig = subjectDNConfig;
        this.caName = caName;
        this.profileName = profileName;
        this.price = price;
        this.faceAuth = faceAuth;
        this.requireApproval = requireApproval;
        this.usage = usage;
        this.listProfileType = listProfileType;
        this.inputType = inputType;
        this.email = email;
        this.functionCode = functionCode;
    }

    public String getCaName() {
        return caName;
    }

    public String getProfileName() {
        return profileName;
    }

    public String getPrice() {
        return price;
    }

    public String getFaceAuth() {
        return faceAuth;
    }

    public String getRequireApproval() {
        return requireApproval;
    }

    /** Suffix (with "@") the server's e-mail address is made of, after the national code. */
    public String getEmail() {
        return email;
    }

    public String getFunctionCode() {
        return functionCode;
    }

    /** RSA key length for this profile: 2048 when its subject DN policy names 2048, else 1024. */
    public int getKeyLength() {
        return subjectDNConfig != null && subjectDNConfig.contains("2048") ? 2048 : 1024;
    }
}
