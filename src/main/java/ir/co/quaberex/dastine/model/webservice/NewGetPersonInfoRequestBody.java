package ir.co.quaberex.dastine.model.webservice;

/**
 * Who is asked for: national id, phone, card serial and the chosen person type, with a
 * signature over nationalId + phoneNumber + nationalCardSerial (UTF-16LE).
 */
public class NewGetPersonInfoRequestBody {
    private String signature;
    private String consumerId;
    private String nationalCardSerial;
    private String nationalId;
    private String personTypeId;
    private String referenceTypeId;
    private String phoneNumber;

    public NewGetPersonInfoRequestBody(String signature, String consumerId, String nationalCardSerial, String nationalId, String personTypeId, String referenceTypeId, String phoneNumber) {
        this.signature = signature;
        this.consumerId = consumerId;
        this.nationalCardSerial = nationalCardSerial;
        this.nationalId = nationalId;
        this.personTypeId = personTypeId;
        this.referenceTypeId = referenceTypeId;
        this.phoneNumber = phoneNumber;
    }
}
