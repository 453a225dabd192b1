/*
 * Holds one certificate holder's identity and contact details as plain strings, set once through
 * the nineteen-argument constructor and read back through getters. Most fields are final; only
 * state, city, address and agencySerialNumber can be replaced afterwards, through their setters.
 * The class is Serializable, so an instance can be written and read whole with Java serialization.
 */
package vkeyone;

import java.io.Serializable;

/**
 * The person a certificate is issued to, as the wizard collects it. Flags are the text
 * "true"/"false", as the server wants them.
 */
public class UserData implements Serializable {
    /**
     * Java serialization compares this id when reading, so data written by one build reads in
     * another only while it stays 1L and the field types stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The text flags are stored as given and never checked here, so getIsForeign and getIsMan
     * return exactly the string the caller passed, which may be null or something other than
     * "true"/"false".
     */
    private final String isForeign;
    private final String isMan;
    private final String faFirstName;
    private final String laFirstName;
    private final String faLastName;
    private final String laLastName;
    private final String nationalCode;
    private final String birthCertificateId;
    private final String faBirthDate;
    private final String enBirthDate;
    private final String postalCode;
    private String state;
    private String city;
    private String address;
    private String agencySerialNumber;
    private final String mobileNo;
    private final String cardSerialNumber;
    private final String nidSerial;
    private final String doctorId;

    /**
     * Assigns each argument to the field of the same name, in declaration order; nothing is
     * checked or trimmed, so null or empty strings pass straight through to the getters.
     */
    public UserData(String isForeign, String isMan, String faFirstName, String laFirstName, String faLastName,
                    String laLastName, String nationalCode, String birthCertificateId, String faBirthDate,
                    String enBirthDate, String postalCode, String state, String city, String address,
                    String agencySerialNumber, String mobileNo, String cardSerialNumber, String nidSerial,
                    String doctorId) {
        this.isForeign = isForeign;
        this.isMan = isMan;
        this.faFirstName = faFirstName;
        this.laFirstName = laFirstName;
        this.faLastName = faLastName;
        this.laLastName = laLastName;
        this.nationalCode = nationalCode;
        this.birthCertificateId = birthCertificateId;
        this.faBirthDate = faBirthDate;
        this.enBirthDate = enBirthDate;
        this.postalCode = postalCode;
        this.state = state;
        this.city = city;
        this.address = address;
        this.agencySerialNumber = agencySerialNumber;
        this.mobileNo = mobileNo;
        this.cardSerialNumber = cardSerialNumber;
        this.nidSerial = nidSerial;
        this.doctorId = doctorId;
    }

    public String getIsForeign() {
        return isForeign;
    }

    public String getIsMan() {
        return isMan;
    }

    public String getFaFirstName() {
        return faFirstName;
    }

    public String getLaFirstName() {
        return laFirstName;
    }

    public String getFaLastName() {
        return faLastName;
    }

    public String getLaLastName() {
        return laLastName;
    }

    public String getNationalCode() {
        return nationalCode;
    }

    public String getBirthCertificateId() {
        return birthCertificateId;
    }

    public String getFaBirthDate() {
        return faBirthDate;
    }

    public String getEnBirthDate() {
        return enBirthDate;
    }

    public String getPostalCode() {
        return postalCode;
    }

    /**
     * Replaces the value given to the constructor; the other three setters work the same way, and
     * the final fields have no setters.
     */
    public void setState(String state) {
        this.state = state;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAgencySerialNumber(String agencySerialNumber) {
        this.agencySerialNumber = agencySerialNumber;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public String getCardSerialNumber() {
        return cardSerialNumber;
    }

    public String getDoctorId() {
        return doctorId;
    }
}
