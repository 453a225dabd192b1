package ir.co.quaberex.dastine.model.webservice;

/**
 * One person type (doctor, midwife, nurse ...) with the registry it belongs to.
 */
public class RItem {
    private String id;
    private String title;
    private String referenceTypeId;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getReferenceTypeId() {
        return referenceTypeId;
    }
}
